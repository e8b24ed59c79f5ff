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
    public static GameMenu game;

    /*
     * Constructor. Just allocate the objects we will use here.
     */
    public cMIDlet() {
        instance = this;
        screen = new GameCanvas();
        game = new GameMenu();
    }

    public void startApp() {
        // The first start begins the canvas loop, and later starts resume it through showNotify.
        if (!GameScreen.initialized) {
            screen.start();
        } else {
            screen.showNotify();
        }
    }

    public void pauseApp() {
        // Hides the canvas once it has been started; startApp resumes it through showNotify.
        if (GameScreen.initialized) {
            screen.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Stops the canvas before the platform is told the MIDlet is done.
        screen.stop();
        notifyDestroyed();
    }
}
