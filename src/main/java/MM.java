import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows GameMenu, the program's one canvas, and runs its loop.
 */
public class MM extends MIDlet
{
    GameMenu gameMenu;

    protected void startApp()
    {
        // startApp runs again after a pause. The canvas is built only once, so the game and menu
        // survive.
        if (gameMenu == null) {
            // Set before the canvas is built, since its menu exits through midlet.
            GameCanvas.midlet = this;
            gameMenu = new GameMenu();
        }
        Display.getDisplay(this).setCurrent(gameMenu);
        gameMenu.start();
    }

    protected void pauseApp()
    {
        gameMenu.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        // The loop stops first, so leaveGame's save is not raced by a frame.
        gameMenu.stop();
        gameMenu.leaveGame();
        GameMenu.saveSettings();
    }

    /** Exit from the main menu. */
    void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
