import javax.microedition.lcdui.Graphics;

/**
 * A game that GameMenu runs on its canvas. The loop calls update about 20 times a second and
 * render on every repaint; the other members answer the in-game menu and the phone's events.
 */
public abstract class BaseScreen
{
    /** The canvas that runs this screen and shows its menus. */
    GameMenu canvas;
    String title;
    /** Set when the scene must be drawn again into GameMenu.sceneImage. */
    boolean needsRedraw;
    /** 0 Minesweeper, 1 Freecell, 2 Spider. */
    int screenId;

    public BaseScreen(GameMenu canvas, String title)
    {
        this.canvas = canvas;
        this.title = title;
    }

    public abstract void update();

    public abstract void render(Graphics g);

    /** Leaves the game; Freecell and Spider save it first. */
    public abstract void release();

    /**
     * @param mode 0 starts a new game, 1 plays the same game again
     */
    public abstract void newGame(int mode);

    /** Back in the game after a menu. */
    public abstract void refreshCursor();

    /** The canvas was hidden. */
    public abstract void onHide();

    /** The canvas is shown again. */
    public void startTimer()
    {
    }

    /**
     * Does nothing here. GameMenu calls it after a win, once release has run, so a save made by
     * release is removed too.
     */
    public void deleteSavedGame()
    {
    }

    /**
     * On a touch phone a tap on the bottom bar is the left soft key, which opens the in-game menu.
     * @return true when the tap was used
     */
    public boolean handlePointer(int x, int y)
    {
        // The bar exists only on a touch phone. It is the last BAR_HEIGHT rows: on a 320-pixel
        // screen, taps at y 290 and below.
        if (canvas.touchSupport && y >= GameCanvas.screenHeight - GameMenu.BAR_HEIGHT) {
            canvas.keyPressed(GameCanvas.softKeyLeft);
            // The tap is taken as the left soft key, so it never reaches the screen's own
            // handling.
            return true;
        }
        return false;
    }
}
