import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// A game's MIDlet as javac compiles it against MIDP, for the remapper's tests.
public class SampleMIDlet extends MIDlet {
	protected void startApp() {
		// getDisplay takes this as a MIDlet; that parameter type must stay.
		Display.getDisplay(this).setCurrent(null);
		try {
			// An inherited call the remapper renames to qlatformRequest.
			platformRequest("http://localhost/");
		} catch (Exception e) {
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
