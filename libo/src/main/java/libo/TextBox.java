/*
 * Adds a shared snippet buffer to a MIDP text box. The user can copy the whole text into the
 * buffer, open the buffer as a list, and insert, delete or edit its entries. One static list
 * serves every instance and is filled once through MIDlet.loadCutList. Each box handles commands
 * from itself, the list and any edit box it opens, and passes commands it does not handle to the
 * listener stored by setCommandListener.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TextBox extends javax.microedition.lcdui.TextBox implements CommandListener {
	private CommandListener commandListener;
	public static final List list = new List("Буфер", List.IMPLICIT);
	private static final Command openBufferCommand = new Command("Буфер", Command.OK, 1),
			backCommand = new Command("Назад", Command.BACK, 1),
			insertCommand = new Command("Вставить", Command.EXIT, 1),
			editCommand = new Command("Изменить", Command.OK, 1),
			saveCommand = new Command("Сохранить", Command.OK, 1),
			cancelCommand = new Command("Отменить", Command.CANCEL, 1),
			addedCommand = new Command("Добавлено", Command.OK, 1),
			copyCommand = new Command("Копировать", Command.OK, 1),
			deleteCommand = new Command("Удалить", Command.SCREEN, 1),
			clearCommand = new Command("Очистить", Command.CANCEL, 1);

	static {
		MIDlet.loadCutList(list);
		list.addCommand(insertCommand);
		list.setSelectCommand(insertCommand);
		list.addCommand(deleteCommand);
		list.addCommand(editCommand);
		list.addCommand(backCommand);
	}

	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		// Registering with super directly keeps this box as the real listener, because the
		// override below only stores the caller's listener.
		super.setCommandListener(this);
		super.addCommand(openBufferCommand);
		super.addCommand(copyCommand);
		super.addCommand(clearCommand);
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	public void commandAction(Command c, Displayable d) {
		int ind;
		String item;
		if (c == clearCommand) {
			setString("");
			return;
		}
		if (c == openBufferCommand) {
			// The list is shared, so it is pointed at this instance each time it opens; inserts
			// and Back then return to the box that opened it.
			list.setCommandListener(this);
			MIDlet.display.setCurrent(list);
			return;
		}
		if (c == insertCommand) {
			if (list.size() > 0 && list.getSelectedIndex() >= 0) {
				try {
					// Exceptions are swallowed, for example when the insert would exceed the box's
					// maximum size, and the box is shown again anyway.
					insert(list.getString(list.getSelectedIndex()), getCaretPosition());
				} catch (Exception e) {
				}
			}
			MIDlet.display.setCurrent(this);
			return;
		}
		if (c == deleteCommand) {
			if (list.size() > 0 && (ind = list.getSelectedIndex()) >= 0) {
				MIDlet.updateCutEntry(list.getString(ind), null);
				list.delete(ind);
			}
			return;
		}
		if (c == backCommand) {
			MIDlet.display.setCurrent(this);
			return;
		}
		if (c == copyCommand) {
			MIDlet.addCutEntry(item = getString());
			// New entries go to index 0, so the newest is listed first.
			list.insert(0, item, null);
			return;
		}
		if (c == editCommand) {
			if (list.size() > 0 && (ind = list.getSelectedIndex()) >= 0) {
				item = list.getString(ind);
				javax.microedition.lcdui.TextBox tb = new javax.microedition.lcdui.TextBox("Изменить", item,
						item.length() + 4096, TextField.ANY);
				tb.addCommand(saveCommand);
				tb.addCommand(cancelCommand);
				tb.addCommand(addedCommand);
				tb.setCommandListener(this);
				MIDlet.display.setCurrent(tb);
			}
			return;
		}
		if (c == saveCommand) {
			ind = list.getSelectedIndex();
			// item first holds the list text and then the edited text; the entry is updated only
			// when the two differ.
			if (!(item = list.getString(ind)).equals(item = ((javax.microedition.lcdui.TextBox) d).getString())) {
				MIDlet.updateCutEntry(list.getString(ind), item);
				list.set(ind, item, null);
			}
			MIDlet.display.setCurrent(list);
			return;
		}
		if (c == addedCommand) {
			// The edited text is stored as a new entry and the original is kept.
			MIDlet.addCutEntry(item = ((javax.microedition.lcdui.TextBox) d).getString());
			list.insert(0, item, null);
			MIDlet.display.setCurrent(list);
			return;
		}
		if (c == cancelCommand) {
			MIDlet.display.setCurrent(list);
			return;
		}
		// Commands are forwarded only if a listener was set.
		if (commandListener != null)
			commandListener.commandAction(c, d);
	}
}
