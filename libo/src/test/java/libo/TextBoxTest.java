/*
 * Tests libo's TextBox and the shared buffer list TextBox.list. It covers the commands the box
 * adds, such as copy, clear, buffer and insert, and checks that a command the game adds still
 * reaches the game's own listener. It also covers editing, adding and deleting buffer entries, and
 * checks that the buffer survives a restart.
 */
package libo;

import static libo.Phone.command;
import static libo.Phone.current;
import static libo.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class TextBoxTest {

	/**
	 * Opens the edit box for the selected buffer entry, sets the text, ends with the given command
	 * and waits to be back on the list.
	 */
	static void edit(String text, String command) throws Exception {
		command("Изменить");
		until(() -> "Изменить".equals(current().getTitle()));
		((javax.microedition.lcdui.TextBox) current()).setString(text);
		command(command);
		until(() -> current() == TextBox.list);
	}

	@Test
	public void bufferCopiesInsertsEditsAndKeepsItsEntries() throws Exception {
		TestGame game = Phone.start();
		TextBox box = new TextBox("Адрес", "hello", 100, 0);
		box.addCommand(new Command("Готово", Command.OK, 1));
		box.setCommandListener(game.listener);
		MIDlet.display.setCurrent(box);
		until(() -> current() == box);
		command("Копировать");
		command("Очистить");
		assertEquals("", box.getString());
		command("Готово");
		// The game's own command reaches game.listener, which logs its label as the only event.
		assertEquals("[Готово]", game.events.toString());
		command("Буфер");
		until(() -> current() == TextBox.list);
		command("Вставить");
		until(() -> current() == box);
		// Вставить puts the copied "hello" back into the cleared box.
		assertEquals("hello", box.getString());

		command("Буфер");
		until(() -> current() == TextBox.list);
		edit("hello2", "Сохранить");
		edit("new", "Добавлено");
		edit("dropped", "Отменить");
		// Сохранить replaced hello with hello2, Добавлено put "new" in front, and Отменить kept
		// nothing.
		assertEquals("new, hello2", TextBox.list.getString(0) + ", " + TextBox.list.getString(1));
		TextBox.list.setSelectedIndex(1, true);
		command("Удалить");
		assertEquals(1, TextBox.list.size());
		Properties restarted = Phone.restart();
		// After hello2 is deleted, only "new" is left in the child's buffer.
		assertEquals("new", restarted.getProperty("cut0"));
		assertNull(restarted.getProperty("cut1"));
	}
}
