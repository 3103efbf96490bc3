package libo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs TestGame on libo in MicroEmulator, headless, and works it the way the phone does.
class Phone {
	static File home;
	static int menuSelection;

	// starts the game in a new home: its record stores and its file-system root E:
	static TestGame start(String... extra) throws Exception {
		home = Files.createTempDirectory("phone").toFile();
		// E: is made in advance so that the file-system root the game uses exists.
		new File(home, ".microemulator/filesystem/E:").mkdirs();
		return startIn(home, extra);
	}

	static TestGame startIn(File dir, String... extra) throws Exception {
		// The emulator's record stores and file system go under user.home, so this sends them into
		// dir.
		System.setProperty("user.home", dir.getPath());
		String[] args = { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file" };
		String[] all = new String[args.length + extra.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		// The MIDlet class name has to be last. With two extra options the array holds 5 + 2 + 1 =
		// 8 strings, and libo.TestGame goes at index 7.
		all[all.length - 1] = "libo.TestGame";
		Headless.main(all);
		// Headless.main can return before startApp has run, so this waits for TestGame.game to be
		// set and its panel shown.
		until(() -> TestGame.game != null && current() == TestGame.game.panel);
		return TestGame.game;
	}

	// starts the game again in a new JVM on the same home; returns what it loaded
	static Properties restart(String... extra) throws Exception {
		String[] command = new String[extra.length + 5];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-Djava.awt.headless=true";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = "libo.Phone";
		System.arraycopy(extra, 0, command, 5, extra.length);
		// The child runs with the same class path, and its working directory is home, which report
		// reads back as user.dir.
		Process p = new ProcessBuilder(command).directory(home).inheritIO().start();
		// A child that runs past 60 s or exits non-zero (main exits with 1 on any throwable) fails
		// the test.
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			p.destroy();
			throw new AssertionError("restart failed");
		}
		Properties report = new Properties();
		report.load(new FileReader(new File(home, "report")));
		return report;
	}

	// the restarted game: resumes its first unfinished download if asked, reports what it holds
	public static void main(String[] args) {
		try {
			report(args);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void report(String[] args) throws Exception {
		home = new File(System.getProperty("user.dir"));
		startIn(home, args);
		// The resume property comes from a jad passed through --propertiesjad.
		String resume = MIDlet.instance.getAppProperty("resume");
		if (resume != null) {
			menu(0);
			keys(-5, -2, -6, -5); // open Загрузка, its first task, menu: Перейти на скачать
			// The wait for the finish means the report already lists this task as finished.
			until(() -> info(resume).finished);
		}
		Properties report = new Properties();
		report.put("key", String.valueOf(Panel.key));
		report.put("path", DownLoad.backupPath);
		report.put("savepath", DownLoad.savepath);
		String host = MIDlet.instance.getAppProperty("host");
		// The cookie is only reported when the jad names a host; otherwise the value is the text
		// "null".
		report.put("cookie", String.valueOf(host == null ? null : MIDlet.getCookie(host)));
		for (Enumeration e = DownLoadView.getInfoElements(); e.hasMoreElements();) {
			DownLoadInfo info = (DownLoadInfo) e.nextElement();
			// Each task is keyed by its URL, with its file name and finished flag joined by a
			// space.
			report.put(info.url, info.fileName + " " + info.finished);
		}
		for (int i = 0; i < TextBox.list.size(); i++) {
			// The buffer entries are written in list order as cut0, cut1, and so on.
			report.put("cut" + i, TextBox.list.getString(i));
		}
		report.store(new FileOutputStream(new File(home, "report")), null);
	}

	// a jad file of application properties, for --propertiesjad
	static String jad(String properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		// The jad is a MIDlet-Name line followed by the given properties, encoded in UTF-8.
		Files.write(jad.toPath(), ("MIDlet-Name: game\n" + properties).getBytes("UTF-8"));
		return jad.getPath();
	}

	static void showGame() throws Exception {
		// The loader-view flag is reset by hand before the panel is shown again.
		TestGame.game.panel.inLoaderView = false;
		MIDlet.display.setCurrent(TestGame.game.panel);
		until(() -> current() == TestGame.game.panel);
		// Clearing the log leaves only the current test's key events in it.
		TestGame.game.events.removeAllElements();
	}

	// an http:// link the game opens: libo's download manager asks for the name and saves the file
	static DownLoadInfo fetch(String url, String name) throws Exception {
		begin(url, name);
		until(() -> info(url) != null && info(url).finished);
		return info(url);
	}

	static void begin(String url, String name) throws Exception {
		try {
			TestGame.game.qlatformRequest(url);
			// AssertionError is an Error, not an Exception, so the catch below does not swallow it
			// when the request returns normally.
			throw new AssertionError("no exception");
		} catch (Exception expected) {
		}
		until(() -> current() != null && "Сохранить".equals(current().getTitle()));
		// A null name leaves the name the box suggests.
		if (name != null) {
			((TextBox) current()).setString(name);
		}
		command("\u041e\u041a");
	}

	static DownLoadInfo info(String url) {
		// A linear search by exact URL that returns the first match, or null when no task has that
		// URL.
		for (Enumeration e = DownLoadView.getInfoElements(); e.hasMoreElements();) {
			DownLoadInfo info = (DownLoadInfo) e.nextElement();
			if (info.url.equals(url)) {
				return info;
			}
		}
		return null;
	}

	static File file(String url) {
		return new File(home, ".microemulator/filesystem/" + url.substring(8));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(TestGame.game).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void keys(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			// Each key is released right after it is pressed, with no pause in between.
			display().keyPressed(keyCodes[i]);
			display().keyReleased(keyCodes[i]);
		}
	}

	static void hold(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		// 900 ms is long enough to count as a hold, which PanelTest relies on to open the menu.
		Thread.sleep(900);
		display().keyReleased(keyCode);
	}

	// opens libo's menu with the menu key and chooses its item: 0 Загрузчик, 1 Свернуть, 2 Настройки
	static void menu(int item) throws Exception {
		hold(Panel.key);
		until(() -> TestGame.game.panel.menuOpen);
		// Down presses wrap after three items: going from item 2 to item 1 takes two presses, 2 to
		// 0 and then 0 to 1.
		for (; menuSelection != item; menuSelection = (menuSelection + 1) % 3) {
			keys(-2);
		}
		keys(-5);
	}

	// sends the current screen's command with this label
	static void command(String label) throws Exception {
		Displayable d = current();
		// Displayable has no public getter for its commands, so the non-public getCommands is
		// called through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector v = (Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			// The first command with an equal label is sent through the display; if none matches,
			// the error names the screen's title.
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	static TextField field(int index) {
		return (TextField) ((Form) current()).get(index);
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s, then checks once more; a timeout names the
		// title of the current screen.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		if (!condition.call()) {
			throw new AssertionError("timed out on " + current().getTitle());
		}
	}
}
