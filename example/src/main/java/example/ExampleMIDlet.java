/*
 * Starts on the canvas and sends every command through one listener: the canvas's address command
 * switches to a text box, and either text box command switches back, with open also passing the
 * entered address to platformRequest and reporting the outcome on the canvas.
 */
package example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// A small game written against plain MIDP 2.0; the build patches it to run on libo.
public class ExampleMIDlet extends MIDlet {
	private final Command textCommand = new Command("Адрес", Command.SCREEN, 1);
	private final Command openCommand = new Command("Открыть", Command.OK, 1);
	private final Command backCommand = new Command("Назад", Command.BACK, 1);
	private final ExampleCanvas canvas = new ExampleCanvas();
	private final TextBox textBox = new TextBox("Адрес", "http://", 256, TextField.ANY);

	protected void startApp() {
		canvas.addCommand(textCommand);
		// The listener field is declared below but initialised at construction, before startApp
		// runs, so it is not null here.
		canvas.setCommandListener(listener);
		textBox.addCommand(openCommand);
		textBox.addCommand(backCommand);
		textBox.setCommandListener(listener);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// the game's commands: a commandAction of the MIDlet's own would take libo's settings commands
	private final CommandListener listener = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			if (c == textCommand) {
				Display.getDisplay(ExampleMIDlet.this).setCurrent(textBox);
				return;
			}
			// Every command but the address one lands here, so back only returns to the canvas.
			Display.getDisplay(ExampleMIDlet.this).setCurrent(canvas);
			if (c == openCommand) {
				try {
					platformRequest(textBox.getString());
					canvas.show("Открыто: " + textBox.getString());
				} catch (Exception e) {
					canvas.show("Запрос: " + e);
				}
			}
		}
	};
}
