/*
 * Tests libo's settings form, which is opened as item 2 of libo's menu before each test. It checks
 * the form's three fields (backup path, save path and menu key) and which values survive a
 * restart. It also covers the cookie manager, whose cookies are sent with downloads to their host,
 * and the backup and import of record stores. One TestGame and one Server are shared across the
 * class, and restarts run in a child JVM that reports back through properties.
 */
package libo;

import static libo.Phone.command;
import static libo.Phone.current;
import static libo.Phone.field;
import static libo.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	static TestGame game;
	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		server = new Server();
	}

	@Before
	public void showSettingsTest() throws Exception {
		showSettings();
	}

	static void showSettings() throws Exception {
		Phone.showGame();
		Phone.menu(2);
		until(() -> current() instanceof Form);
	}

	@Test
	public void settingsAreSavedAndBackAfterRestart() throws Exception {
		// Field 0 is the backup path, field 1 the save path and field 2 the menu key, which starts
		// at 48.
		assertEquals(DownLoad.backupPath, field(0).getString());
		assertEquals(DownLoad.savepath, field(1).getString());
		assertEquals("48", field(2).getString());
		// Leaving with Назад returns to the game, after which the form is opened again for
		// editing.
		command("Назад");
		until(() -> current() == game.panel);
		Phone.menu(2);
		until(() -> current() instanceof Form);
		field(0).setString("file:///E:/saved.rms");
		field(1).setString("file:///E:/old");
		field(2).setString("42");
		command("Сохранить");
		until(() -> current() == game.panel);
		// Saving applies the new key at once, with no restart needed.
		assertEquals(42, Panel.key);
		showSettings();
		field(1).setString("file:///E:/files");
		field(2).setString(""); // no key: the paths are saved, the key stays
		command("Сохранить");
		until(() -> current() == game.panel);
		assertEquals(42, Panel.key);
		// The child JVM reads what was stored: the backup path from the first save, and the save
		// path and key from the second.
		Properties restarted = Phone.restart();
		assertEquals("42", restarted.getProperty("key"));
		assertEquals("file:///E:/saved.rms", restarted.getProperty("path"));
		assertEquals("file:///E:/files", restarted.getProperty("savepath"));
	}

	// fills the cookie editor; returns the cookie it showed
	static String editCookie(String host, String cookie) throws Exception {
		until(() -> "Изменить Cookie".equals(current().getTitle()));
		// The value is read before it is overwritten, so it is the cookie the editor loaded for
		// the entry.
		String shown = field(1).getString();
		field(0).setString(host);
		field(1).setString(cookie);
		command("OK");
		until(() -> current() instanceof List);
		return shown;
	}

	@Test
	public void cookiesAreEditedSavedAndSentToTheirHost() throws Exception {
		command("Управление Cookie");
		until(() -> current() instanceof List);
		List list = (List) current();
		// Each added entry is appended, so "other" ends up at index 0 and the server's host at
		// index 1.
		command("Добавлено");
		editCookie("other", "x=1");
		command("Добавлено");
		editCookie(server.host(), "sid=1");
		list.setSelectedIndex(1, true);
		command("Изменить");
		// The editor for index 1 loaded sid=1 and replaces it with sid=2.
		assertEquals("sid=1", editCookie(server.host(), "sid=2"));
		list.setSelectedIndex(0, true);
		command("Удалить");
		assertEquals(1, list.size());
		assertEquals(server.host(), list.getString(0));
		command("Сохранить");
		command("Назад");
		until(() -> current() == game.panel);
		Phone.fetch("http://" + server.host() + "/c", "c");
		// "sid=2 null" means the download sent the cookie for its host and no Range.
		assertEquals("sid=2 null", server.requests.lastElement());
		// The host property tells the child which cookie to report, which shows the cookie was
		// stored.
		assertEquals("sid=2", Phone.restart("--propertiesjad", Phone.jad("host: " + server.host() + "\n")).getProperty("cookie"));
	}

	static String alert() throws Exception {
		until(() -> current() instanceof Alert);
		Thread.sleep(300); // a second alert would be shown by now
		return current().getTitle();
	}

	@Test
	public void backupAndImportRestoreAllRecordStores() throws Exception {
		RecordStore store = RecordStore.openRecordStore("game", true);
		// This adds one record holding the 7 bytes of "level 7" to a store named game.
		store.addRecord("level 7".getBytes(), 0, 7);
		store.closeRecordStore();
		command("Резервное копирование записей");
		assertEquals("ok", alert());
		// The backup is written as a file at DownLoad.backupPath.
		assertTrue(Phone.file(DownLoad.backupPath).length() > 0);
		RecordStore.deleteRecordStore("game");
		showSettings();
		command("Импорт Backup");
		assertEquals("ok", alert());
		// The store was deleted, and import brings it back with its one record.
		assertEquals("level 7", new String(RecordStore.openRecordStore("game", false).getRecord(1)));

		// A short hand-made file overwrites the backup, and importing it has to end in a failure
		// alert.
		Files.write(Phone.file(DownLoad.backupPath).toPath(), new byte[] { 0, 4, 'g', 'a', 'm', 'e', 0, 0 });
		showSettings();
		command("Импорт Backup");
		assertTrue(alert().startsWith("fail"));
	}
}
