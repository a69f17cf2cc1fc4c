/*
 * MIDlet entry point: the constructor builds the single GameCanvas, keeps it in a static field and
 * makes it the current display. startApp and pauseApp pass lifecycle events to it, and quit drops
 * the reference before telling the platform it is destroyed.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class Main extends MIDlet {

    public static GameCanvas gameCanvas;

    public Main() {
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void startApp() throws MIDletStateChangeException {
        gameCanvas.showNotify();
    }

    public void pauseApp() {
        gameCanvas.paused = true;
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    final public void quit() {
        gameCanvas = null;
        notifyDestroyed();
    }
}
