/*
 * Checks libo's Panel. The menu key comes from the menukey application property and falls back to
 * 48 without it. A short press of that key reaches the game, while a long hold opens libo's menu
 * instead. Also covered are the menu's Свернуть item and GamePanel's drawing after flushGraphics.
 * One game is started for the class with menukey 35 in a jad, and each test begins on the game
 * panel with the event log empty.
 */
package libo;

import static libo.Phone.current;
import static libo.Phone.keys;
import static libo.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PanelTest {
	static TestGame game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start("--propertiesjad", Phone.jad("menukey: 35\n"));
	}

	@Before
	public void showGame() throws Exception {
		Phone.showGame();
	}

	@Test
	public void startTakesTheMenuKeyFromThePropertyElse48() throws Exception {
		assertEquals(35, Panel.key);
		Properties restarted = Phone.restart();
		// The restarted JVM has no jad, so the key falls back to 48, and both paths take their
		// defaults.
		assertEquals("48", restarted.getProperty("key"));
		assertEquals("file:///E:/opera5.rms", restarted.getProperty("path"));
		assertEquals("file:///E:/Download", restarted.getProperty("savepath"));
	}

	@Test
	public void menuKeyLongPressOpensTheMenuShortPressReachesTheGame() throws Exception {
		keys(35);
		// A short press on the menu key still reaches the game as a DOWN and an UP, just like any
		// other key.
		until(() -> game.events.size() == 2);
		keys(53);
		until(() -> game.events.size() == 4);
		assertEquals("[DOWN 35, UP 35, DOWN 53, UP 53]", game.events.toString());
		// A 900 ms hold counts as long; it opens the menu and, as the count of four below shows,
		// adds no game events.
		Phone.hold(35);
		assertTrue(game.panel.menuOpen);
		keys(-1, -2, -2, -1, -5); // up wraps to Настройки, down wraps to Загрузчик, down, up, fire
		until(() -> game.panel.inLoaderView);
		assertEquals(4, game.events.size());
		// The right soft key leaves the loader view.
		keys(-7);
		until(() -> !game.panel.inLoaderView);
	}

	@Test
	public void svernutClosesTheMenuAndPausesTheMIDlet() throws Exception {
		// MicroEmulator takes setCurrent(null) and notifyPaused() as no-ops: the game stays shown
		Phone.menu(1);
		until(() -> !game.panel.menuOpen);
		Thread.sleep(200);
		assertTrue(current() == game.panel && !game.panel.inLoaderView);
	}

	@Test
	public void gamePanelShowsWhatTheGameDrawsAfterFlush() throws Exception {
		GamePanel screen = new GamePanel(false);
		MIDlet.display.setCurrent(screen);
		until(() -> current() == screen);
		Graphics g = screen.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 10, 10);
		// After the flush, the display is painted into an image and the pixel at (5,5) is read; it
		// lies inside the red 10×10 square, and alpha is masked off.
		screen.flushGraphics();
		Image shown = Image.createImage(screen.getWidth(), screen.getHeight());
		Phone.display().paint(shown.getGraphics());
		int[] pixel = new int[1];
		shown.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}
