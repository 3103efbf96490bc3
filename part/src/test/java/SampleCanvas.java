/*
 * A MIDP Canvas subclass whose fields, arrays and method signatures name MIDP classes in several
 * shapes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

// A game's canvas as javac compiles it against MIDP, for the remapper's tests.
public class SampleCanvas extends Canvas {
	/**
	 * Both the long and the double constants take two constant pool slots each.
	 */
	long ticks = 1234567890123L;
	double speed = 2.5e300;
	TextBox box;
	/**
	 * A two-dimensional array of a MIDP class.
	 */
	GameCanvas[][] layers;
	String last;

	protected void paint(Graphics g) {
		g.drawString(last, 0, 0, 20);
	}

	protected void keyPressed(int key) {
		last = "down " + key;
	}

	protected void keyReleased(int key) {
		last = "up " + key;
	}

	Canvas[][] grid() {
		return new Canvas[2][3];
	}

	Object boxes() {
		return new TextBox[] { box };
	}

	/**
	 * Both the parameter and the return type are MIDP classes.
	 */
	GameCanvas layer(TextBox b, int i) {
		return layers[i][0];
	}
}
