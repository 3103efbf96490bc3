/*
 * Draws into an off-screen image created at panel size on the first getGraphics call;
 * flushGraphics requests a repaint and draw copies the image to the screen.
 */
package libo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GamePanel extends Panel
{

	private static Image backBuffer;

	public int getKeyStates()
	{
		return 0;
	}

	protected Graphics getGraphics()
	{
		if (backBuffer == null)
		{
			backBuffer = Image.createImage(super.getWidth(), super.getHeight());
		}
		return backBuffer.getGraphics();
	}

	public void flushGraphics()
	{
		repaint();
	}

	public void flushGraphics(int x, int y, int width, int height)
	{
		repaint(x, y, width, height);
	}

	public void draw(Graphics g)
	{
		if (backBuffer != null)
		{
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public GamePanel(boolean suppressKeys)
	{
	}
}
