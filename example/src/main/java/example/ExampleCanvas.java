package example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// The game's screen: draws the last key it got.
public class ExampleCanvas extends Canvas {
	private String text = "Нажмите клавишу";
	private Command command;
	private CommandListener listener;

	public void addCommand(Command c) {
		super.addCommand(c);
		command = c;
	}

	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		listener = l;
	}

	void show(String s) {
		text = s;
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0x003366);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		// in full-screen mode the left soft key reaches the canvas: it fires the command
		if (keyCode == -6 && listener != null) {
			listener.commandAction(command, this);
			return;
		}
		show("keyPressed " + keyCode);
	}

	protected void keyReleased(int keyCode) {
		show("keyReleased " + keyCode);
	}
}
