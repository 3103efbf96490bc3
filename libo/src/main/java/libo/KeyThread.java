/*
 * Waits 700 ms, then marks the panel's menu open; if interrupted sooner, sends a press and release
 * of Panel.key instead.
 */
package libo;

public class KeyThread extends Thread{
private Panel panel;
KeyThread(Panel panel){
this.panel = panel;
}
public void run() {
try{
Thread.sleep(700);
panel.menuOpen=true;
panel.repaint();
}catch(InterruptedException e){
panel.DOWN(Panel.key);
panel.UP(Panel.key);
}
}
}
