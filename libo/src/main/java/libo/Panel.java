/*
 * Full-screen canvas that adds a three-item pop-up menu over whatever a subclass draws in draw.
 * Key presses go first to the download view when it is active, then to the open menu. Otherwise
 * the configured menu key starts a KeyThread, and other keys reach the subclass hooks DOWN and UP.
 * paint resets translation and clip, then either hands off to the download view or draws the
 * subclass content with the menu on top.
 */
package libo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Panel extends Canvas {

    /**
     * When true, keys move through the menu and paint draws it over the content.
     */
    boolean menuOpen;
    /**
     * When true, keys and painting go to DownLoadView.instance and the menu is bypassed.
     */
    boolean inLoaderView = false;
    private int menuX, menuY,menuWidth, menuHeight, menuSelection;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Sizes DownLoadView to the full-screen canvas. The menu box is as wide as the middle item's
     * label plus 6 and three text lines plus 6 high, centred on screen.
     */
    public Panel() {
        super.setFullScreenMode(true);
        int w = super.getWidth();
        int h = super.getHeight();
        DownLoadView.instance.setSize(w,h);

        menuWidth = font.stringWidth("Свернуть")+6;//ширина панели меню
        menuHeight = (font.getHeight()*3)+6;   //высота
        // Shift binds more loosely than subtraction, so this is (w - menuWidth) / 2; w 240 and
        // menuWidth 60 give 90.
        menuX = w-menuWidth >> 1;       //Центральный
        menuY = h-menuHeight >> 1;
    }
	//ключ
    public static int key = 48; //0x0030
    /**
     * Started when the menu key is pressed and interrupted when it is released.
     */
    private Thread keyThread;

    protected void keyPressed(int keyCode) {

        if (inLoaderView) {
            DownLoadView.instance.keyPressed(keyCode,this);
            return;
        }
        if (menuOpen) {
                // UP and DOWN wrap among items 0, 1 and 2; any other game action closes the menu.
                switch (getGameAction(keyCode)) {
                    default:
                        menuOpen = false;
                        break;
                    case Canvas.UP:

                        if (menuSelection > 0) {
                            menuSelection--;
                        } else {
                            menuSelection = 2;
                        }                     
                        break;
                    case Canvas.FIRE:                 //Средний ключ
                        menuOpen = false;
                        switch (menuSelection) {
                            default:
                                break;
                            case 0:                     //Загрузчик
                                inLoaderView = true;
                                repaint();
                                return;
                            case 1:
                                // Clearing the current screen and calling notifyPaused sends the
                                // application to the background.
                                MIDlet.display.setCurrent(null);
                                MIDlet.instance.notifyPaused();
                                repaint();
                                return;
                            case 2:                     //Настройки
                                MIDlet.showSettings(this);
                                repaint();
                                return;
                        }
                        break;
                    case Canvas.DOWN:
                        if (menuSelection < 2) {
                            menuSelection++;
                        } else {
                            menuSelection = 0;
                        }
                        break;
                }
                repaint();
            return;
        }

        // The menu key is never passed to DOWN or UP.
        if (keyCode == key) {         //клавиша меню
            keyThread = new KeyThread(this);
            keyThread.start();
            return;
        }
            DOWN(keyCode);
    }


    protected void UP(int keyCode) {
    }

    protected void DOWN(int keyCode) {
    }


    protected void draw(Graphics g) {
    }

    protected void keyReleased(int keyCode) {
        if (menuOpen || inLoaderView) //меню влиять не будет...
        {
            return;
        }
        // Releasing the menu key interrupts the thread started when it was pressed.
        if (key == keyCode && keyThread!=null) {
            keyThread.interrupt();
            return;
        }
        UP(keyCode);
    }


    protected void paint(Graphics g) {
        // Translation is reset first, so drawing starts at the screen origin whatever earlier
        // painting left.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, super.getWidth(), super.getHeight());
        if (inLoaderView) {
            DownLoadView.instance.paint(g);
            return;
        }
        draw(g);
        if (menuOpen) {
            // The menu draws in its own box: clip and origin move to menuX, menuY, so the
            // coordinates below are relative to the box.
            g.translate(-g.getTranslateX(),-g.getTranslateY());
            g.setClip(menuX,menuY,menuWidth,menuHeight);
            g.translate(menuX,menuY);
            g.setFont(font);
            g.setColor(0x000000);
            g.fillRect(0, 0, menuWidth, menuHeight);
            int offset = font.getHeight()+1;
            g.setColor(0x999911);
            // Each row is the font height plus 1 high, and the highlight sits on row
            // menuSelection; selection 2 with a 12-pixel font starts at y 27.
            g.fillRoundRect(0, (offset * menuSelection)+1, menuWidth, offset, 10, offset);
            g.setColor(0xFFFFFF);
            g.drawString("Загрузчик", menuWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Свернуть", menuWidth >> 1, offset+1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Настройки", menuWidth >> 1, (offset<<1)+1, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
