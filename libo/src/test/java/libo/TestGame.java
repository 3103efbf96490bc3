package libo;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// The game's part, as a patched game joins libo: a MIDlet on libo.MIDlet with a Panel.
public class TestGame extends MIDlet {
	/**
	 * Static so tests can reach the instance that startApp registers.
	 */
	static TestGame game;
	final Vector events = new Vector();
	final Panel panel = new Panel() {
		// Runs in place of keyPressed(int), which ClassFileRemapper renames to DOWN; UP likewise
		// replaces keyReleased.
		protected void DOWN(int keyCode) {
			events.addElement("DOWN " + keyCode);
		}

		protected void UP(int keyCode) {
			events.addElement("UP " + keyCode);
		}
	};

	protected void startApp() {
		game = this;
		display.setCurrent(panel);
	}

	protected void pauseApp() {
		events.addElement("paused");
	}

	protected void destroyApp(boolean unconditional) {
	}

	// the game's own listener, for the commands it adds to its screens
	final CommandListener listener = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			events.addElement(c.getLabel());
		}
	};
}
