package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet instance;

    /*
     * The canvas the game draws on.
     */
    public static GameCanvas screen;

    /*
     * The game logic object.
     */
    public static MainMenu game;

    /*
     * Constructor. Just allocate the objects we will use here.
     */
    public cMIDlet() {
        instance = this;
        screen = new GameCanvas();
        game = new MainMenu();
    }

    public void startApp() {
        // The first start begins the canvas loop, and later starts resume it through showNotify.
        if (!BaseCanvas.initialized) {
            screen.start2();
        } else {
            screen.showNotify();
        }
    }

    public void pauseApp() {
        // Only hides the canvas while BaseCanvas is still uninitialised.
        if (!BaseCanvas.initialized) {
            screen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Stops the canvas before the platform is told the MIDlet is done.
        screen.stop();
        notifyDestroyed();
    }
}
