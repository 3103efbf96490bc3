/*
 * Drives libo's download manager end to end, using a TestGame started once in MicroEmulator
 * through Phone and a local Server that always serves the same 64 KB block. Before each test the
 * game panel is shown again and the server's delay is set back to zero. Tests then open downloads
 * through qlatformRequest or through the loader's menus by key code, and poll with until while the
 * task list or the saved files change. Tasks are looked up by URL through Phone.info, and saved
 * files are read from the emulator's file-system root and compared with server.data. Server fields
 * such as disposition, ranges and cut are set for one fetch and put back, because every test
 * shares the server.
 */
package libo;

import static libo.Phone.command;
import static libo.Phone.current;
import static libo.Phone.info;
import static libo.Phone.keys;
import static libo.Phone.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownLoadTest {
	static TestGame game;
	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		server = new Server();
	}

	@Before
	public void showGame() throws Exception {
		// A test that slows the server leaves delay set, so it is cleared here to keep later
		// fetches fast.
		server.delay = 0;
		Phone.showGame();
	}

	String url(String path) {
		// Uses host(), so the address carries the port the server was given when it started.
		return "http://" + server.host() + "/" + path;
	}

	static File saved(String name) {
		return Phone.file(DownLoad.savepath + "/" + name);
	}

	// Загрузчик, with its list scrolled back to the top and folded
	static void loader() throws Exception {
		// Replacing the shared view drops the state left by an earlier test; this has to happen
		// before menu(0) opens it.
		DownLoadView.instance = new DownLoadView();
		DownLoadView.instance.setSize(game.panel.getWidth(), game.panel.getHeight());
		Phone.menu(0);
		until(() -> game.panel.inLoaderView);
	}

	@Test
	public void newAddressDownloadsThroughTheNameBox() throws Exception {
		loader();
		keys(-6, -5); // menu on Загрузка: Новые файлы
		until(() -> "Ввод адреса".equals(current().getTitle()));
		((TextBox) current()).setString(server.host() + "/new");
		command("Загрузить");
		until(() -> "Сохранить".equals(current().getTitle()));
		((TextBox) current()).setString("");
		// An empty name is refused: 300 ms after the command the name box is still the current
		// screen.
		command("\u041e\u041a");
		Thread.sleep(300);
		assertEquals("Сохранить", current().getTitle());
		((TextBox) current()).setString("new.bin");
		command("\u041e\u041a");
		// info is null until the task is registered, so null is checked before finished.
		until(() -> info(url("new")) != null && info(url("new")).finished);
		assertArrayEquals(server.data, Files.readAllBytes(saved("new.bin").toPath()));

		server.disposition = "attachment; filename=\"report.txt\"";
		// The name is null here, so nothing is typed, and the file name comes from the
		// Content-Disposition filename.
		assertEquals("report.txt", Phone.fetch(url("cd"), null).fileName);
		server.disposition = null;
		assertTrue(saved("report.txt").exists());

		server.ranges = "none";
		// A server that answers Accept-Ranges: none gives a task that is not resumable.
		assertFalse(Phone.fetch(url("none"), "none").resumable);
		server.ranges = "bytes";
		server.cut = 1024; // the connection closes before the end
		// The server stops 1024 bytes short and drops the connection; fetch still sees the task as
		// finished, and its message ends with the network-failure text.
		assertTrue(Phone.fetch(url("cut"), "cut").message.endsWith("Сбой сети"));
		server.cut = 0;
	}

	@Test
	public void runningTaskPausesResumesAfterRestartAndRestarts() throws Exception {
		// A completed task, so the restarted game holds one finished task and one paused task.
		Phone.fetch(url("done"), "done");
		// 64 chunks of 1024 bytes at 50 ms each take about 3.2 s, which leaves time to pause the
		// task partway.
		server.delay = 50;
		String url = url("run");
		Phone.begin(url, "run");
		DownLoadInfo info = info(url);
		until(() -> info.downloadedSize > 0);
		loader();
		keys(-5, -2, -6, -5); // Загрузка, its task, menu: Чтобы приостановить задачу
		Thread.sleep(500);
		int paused = info.downloadedSize;
		Thread.sleep(300);
		// The size stays the same over 300 ms and is short of the whole file, so the task has
		// really stopped.
		assertTrue(paused == info.downloadedSize && paused < server.data.length);

		// The child JVM reads the resume property, resumes this URL in its own copy of the game
		// and waits until it finishes.
		Properties restarted = Phone.restart("--propertiesjad", Phone.jad("resume: " + url + "\n"));
		assertEquals("done true", restarted.getProperty(url("done")));
		assertEquals("run true", restarted.getProperty(url));
		// The resumed request has no cookie and a Range from a nonzero offset, so it went on from
		// where the pause stopped instead of starting over.
		assertTrue((String) server.requests.lastElement(), ((String) server.requests.lastElement()).matches("null bytes=[1-9]\\d*-"));
		assertArrayEquals(server.data, Files.readAllBytes(saved("run").toPath()));

		// In this JVM the task is still paused; the same menu item resumes it here.
		keys(-6, -5); // menu: Перейти на скачать
		until(() -> info.finished);
		assertArrayEquals(server.data, Files.readAllBytes(saved("run").toPath()));

		String again = url("again");
		Phone.begin(again, "again");
		until(() -> info(again).downloadedSize > 0);
		keys(-6, -2, -2, -5); // its menu: Перезагрузить
		until(() -> "Сохранить".equals(current().getTitle()));
		// While the name box is shown, the restarted task stays in the list, not finished.
		assertFalse(info(again).finished); // the restarted task is in the list
		command("\u041e\u041a");
		until(() -> info(again).downloadedSize > 0);
		// The last request has no cookie and no Range: the file is fetched again from byte zero.
		assertEquals("null null", server.requests.lastElement()); // the whole file again
		keys(-6, -2, -2, -2, -5); // menu: Удалить задачу
		until(() -> info(again) == null);
	}

	@Test
	public void finishedEntriesShowInfoRestartAndAreDeleted() throws Exception {
		server.delay = 50;
		// With the delay set, the task is still running when Удалить все clears the Загрузка
		// group.
		Phone.begin(url("all"), "all");
		loader();
		keys(-6, -2, -5); // menu on Загрузка: Удалить все
		until(() -> info(url("all")) == null);
		server.delay = 0;
		Phone.fetch(url("kept"), "kept");
		// One press down moves to the Скачаны group, whose own Удалить все removes finished tasks.
		keys(-2, -6, -2, -5); // menu on Скачаны: Удалить все
		until(() -> info(url("kept")) == null);

		String url = url("entry");
		Phone.fetch(url, "entry.txt");
		keys(-5, -2, -5, -6, -2, -6, -7); // open Скачаны, its entry, info: copy the name, then the address
		until(() -> TextBox.list.size() > 1 && url.equals(TextBox.list.getString(0)));
		// The address was copied after the name, and it is at index 0, so the newest buffer entry
		// comes first.
		assertEquals("entry.txt", TextBox.list.getString(1));
		keys(-6, -5); // menu: Удаление файлов
		// Only the saved file is deleted; the entry stays so it can be restarted next.
		until(() -> !saved("entry.txt").exists());
		keys(-6, -2, -2, -5); // menu: Перезагрузить
		until(() -> "Сохранить".equals(current().getTitle()));
		command("\u041e\u041a"); // the name from the address
		until(() -> info(url) != null && info(url).finished);
		// The name suggested from the address path is "entry", so the file is saved without the
		// ".txt" it had before.
		assertArrayEquals(server.data, Files.readAllBytes(saved("entry").toPath()));
		keys(-6, -2, -2, -2, -5); // menu: Удалить задачу
		until(() -> info(url) == null);
	}

	@Test
	public void qlatformRequestSendsHttpToTheDownloadManager() throws Exception {
		assertTrue(Phone.fetch(url("q"), "q").finished);
		// A tel: URL returns false, and 300 ms later no name box has opened: the game panel is
		// still current.
		assertFalse(game.qlatformRequest("tel:123"));
		Thread.sleep(300);
		assertTrue(current() == game.panel);
	}
}
