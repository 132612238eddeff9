/*
 * Turns soft-key commands, touches and key codes into the key presses and action codes that
 * subclasses act on. Touches are matched against a static table of fourteen rectangles, each tied
 * to a key code. On screen 3 they can instead hit the soft-key strip, pick a quadrant slot, go to
 * handleAction or turn into drag directions, and in most cases are replayed through keyPressed.
 * keyPressed only records the last key code, mapKey turns codes into action numbers, and
 * subclasses supply drawScreen and handleAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements CommandListener {
    /**
     * Codes the soft keys send; keyAltLeft and keyAltRight are extra codes that mapKey treats the
     * same way.
     */
    static int softKeyLeft = -6;
    static int softKeyRight = -7;
    static int keyAltLeft = 0;
    static int keyAltRight = 0;
    /**
     * openUrl refuses every request until this is set.
     */
    static boolean platformRequestSupported = false;
    /**
     * 999999 means no key is held; mapKey uses the same number for an unknown key.
     */
    static int lastKey = 999999;
    static boolean swapSoftKeys = false;
    /**
     * The OK and SCREEN commands stand for the soft keys; commandAction maps them back to the soft
     * key codes.
     */
    static Command leftCommand = new Command(" ", Command.OK, 1);
    static Command rightCommand = new Command(" ", Command.SCREEN, 2);
    public static int screenWidth = 0;
    public static int screenHeight;
    static MM midlet;
    /**
     * On screen 3, touchMode 1 turns taps into picks among four quadrant slots.
     */
    protected int touchMode = -1;
    /**
     * On screen 3, 0 passes the tap's y to handleAction, 1 turns vertical drags into up and down
     * keys, and other values use the touch regions.
     */
    protected int inputMode;
    /**
     * 0 is top left, 1 top right, 2 bottom left and 3 bottom right.
     */
    int selectedSlot;
    boolean pointerHeld = false;
    public static int currentScreen = -1;
    protected BaseScreen overlay = null;
    /**
     * Each row holds left, right, top and bottom, matched with strict comparisons, so a point on
     * an edge misses and a row with zero width or height never matches; row i presses
     * regionKeys[i].
     */
    public static final int[][] touchRegions = new int[14][4];
    private static int[] regionKeys = {KEY_STAR, KEY_POUND, KEY_NUM0, KEY_NUM5, softKeyLeft, softKeyRight, KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    /**
     * 0 means no drag is under way.
     */
    private int lastPointerY = 0;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        this.drawScreen(g);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the caller goes on only after the
     * frame is drawn.
     */
    public final void flushRepaint() {
        this.repaint();
        this.serviceRepaints();
    }

    public abstract void drawScreen(Graphics g);

    public abstract void handleAction(int pointerY);

    /**
     * Returns false when requests are off or platformRequest throws; otherwise it returns
     * platformRequest's own result.
     */
    static final boolean openUrl(String url) {
        if (!platformRequestSupported) {
            return false;
        } else {
            try {
                return midlet.platformRequest(url);
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * OK presses the left soft key and SCREEN the right one; swapSoftKeys exchanges them, and
     * other command types are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            if (!swapSoftKeys) {
                this.keyPressed(softKeyLeft);
                return;
            }
        } else {
            if (command.getCommandType() != Command.SCREEN) {
                return;
            }

            if (swapSoftKeys) {
                this.keyPressed(softKeyLeft);
                return;
            }
        }

        this.keyPressed(softKeyRight);
    }

    /**
     * Each branch replays at most one key, and the return after each keeps a tap from also
     * matching the region table below.
     */
    protected void pointerPressed(int x, int y) {
        int region;
        if (currentScreen == 3) {
            if (y > screenHeight - 30) {
                // bottom strip acts as the soft keys
                if (x < screenWidth >> 1) {
                    this.keyPressed(regionKeys[4]);
                    return;
                }
                this.keyPressed(regionKeys[5]);
                return;
            } else if (this.touchMode == 1) {
                // The screen is split at its half width and half height into the four slots.
                int previousSlot = this.selectedSlot;
                if (x < screenWidth >> 1) {
                    if (y < screenHeight >> 1) {
                        this.selectedSlot = 0;
                    } else {
                        this.selectedSlot = 2;
                    }
                } else if (y < screenHeight >> 1) {
                    this.selectedSlot = 1;
                } else {
                    this.selectedSlot = 3;
                }

                // A second tap on the slot already chosen confirms it with the 5 key.
                if (previousSlot == this.selectedSlot) {
                    this.keyPressed(regionKeys[3]);
                }

                this.pointerHeld = true;
                return;
            }

            if (this.inputMode == 0) {
                this.handleAction(y);
                this.pointerHeld = true;
                return;
            }

            if (this.inputMode == 1) {
                // The first touch only records y; it then falls through to the region scan below.
                if (this.lastPointerY == 0) {
                    this.lastPointerY = y;
                } else {
                    // Moving up presses 2 and moving down presses 8, one key per event however far
                    // the pointer moved.
                    if (y < this.lastPointerY) {
                        this.keyPressed(KEY_NUM2);
                    } else if (y > this.lastPointerY) {
                        this.keyPressed(KEY_NUM8);
                    }

                    this.lastPointerY = y;
                    return;
                }
            } else {
                for(region = 0; region < 14; ++region) {
                    if (x > touchRegions[region][0] && x < touchRegions[region][1] && y > touchRegions[region][2] && y < touchRegions[region][3]) {
                        this.keyPressed(regionKeys[region]);
                        return;
                    }
                }
            }
        } else if (currentScreen == 2 && this.overlay != null && this.overlay.handlePointer(x, y)) {
            return;
        }

        for(region = 0; region < 14; ++region) {
            if (x > touchRegions[region][0] && x < touchRegions[region][1] && y > touchRegions[region][2] && y < touchRegions[region][3]) {
                this.keyPressed(regionKeys[region]);
                return;
            }
        }

    }

    /**
     * Each drag event on screen 3 in drag mode goes through pointerPressed and can emit one key.
     */
    protected void pointerDragged(int x, int y) {
        if (currentScreen == 3 && this.inputMode == 1) {
            this.pointerPressed(x, y);
        }

    }

    protected void pointerReleased(int x, int y) {
        if (currentScreen == 3 && this.inputMode == 1) {
            this.lastPointerY = 0;
        }

    }

    /**
     * Width and height are turned into right and bottom edges. For the soft-key rows it copies the
     * current soft-key codes, because regionKeys took their values when the class loaded.
     */
    public static void setTouchRegion(int index, int left, int top, int width, int height) {
        if (index == 4 || index == 5) {
            regionKeys[4] = softKeyLeft;
            regionKeys[5] = softKeyRight;
        }

        touchRegions[index][0] = left;
        touchRegions[index][1] = left + width;
        touchRegions[index][2] = top;
        touchRegions[index][3] = top + height;
    }

    /**
     * Region 3 (key 5) is the box at (0, top) of the given size; 6 and 7 lie above and below it,
     * and 9, 11 and 13 lie to its right. Extents given as screen sizes reach past the screen edge,
     * so the far edge never limits a tap.
     */
    static void setupRegions(int layoutId, int top, int width, int height) {
        setTouchRegion(2, 0, 0, 0, 0);
        setTouchRegion(3, 0, top, width, height);
        setTouchRegion(6, 0, 0, width, top);
        setTouchRegion(7, 0, top + height, width, screenHeight);
        setTouchRegion(8, 0, top, 0, height);
        setTouchRegion(9, width, top, screenWidth, height);
        setTouchRegion(10, 0, 0, 0, top);
        setTouchRegion(11, width, 0, screenWidth, top);
        setTouchRegion(12, 0, top + height, 0, screenHeight);
        setTouchRegion(13, width, top + height, screenWidth, screenHeight);
    }

    static void clearRegions() {
        for(int row = 0; row < 14; ++row) {
            for(int col = 0; col < 4; ++col) {
                touchRegions[row][col] = 0;
            }
        }

    }

    /**
     * Soft keys give 12 and 13, digits, star and pound give fixed numbers, and arrows and fire
     * reuse the numbers of 2, 4, 5, 6 and 8; for example, UP and KEY_NUM2 both give 2, and any
     * other key gives 999999.
     */
    public final int mapKey(int keyCode) {
        int gameAction = 0;
        int action = 999999;
        if (keyCode == softKeyLeft || keyCode == keyAltLeft) {
            return 12;
        } else if (keyCode == softKeyRight || keyCode == keyAltRight) {
            return 13;
        } else {
            // A code that getGameAction rejects leaves gameAction at 0, which matches no game
            // action below.
            try {
                gameAction = this.getGameAction(keyCode);
            } catch (Exception ex) {
            }

            // Digit, star and pound codes are checked before game actions, so a key that is both
            // uses its digit mapping.
            if (keyCode == KEY_STAR) {
                action = 0;
            } else if (keyCode == KEY_POUND) {
                action = 1;
            } else if (keyCode == KEY_NUM0) {
                action = 11;
            } else if (keyCode == KEY_NUM1) {
                action = 6;
            } else if (keyCode == KEY_NUM2) {
                action = 2;
            } else if (keyCode == KEY_NUM3) {
                action = 7;
            } else if (keyCode == KEY_NUM4) {
                action = 4;
            } else if (keyCode == KEY_NUM5) {
                action = 10;
            } else if (keyCode == KEY_NUM6) {
                action = 5;
            } else if (keyCode == KEY_NUM7) {
                action = 8;
            } else if (keyCode == KEY_NUM8) {
                action = 3;
            } else if (keyCode == KEY_NUM9) {
                action = 9;
            } else if (gameAction == UP) {
                action = 2;
            } else if (gameAction == LEFT) {
                action = 4;
            } else if (gameAction == FIRE) {
                action = 10;
            } else if (gameAction == RIGHT) {
                action = 5;
            } else if (gameAction == DOWN) {
                action = 3;
            }

            return action;
        }
    }

    /**
     * Touches and soft-key commands also arrive here through direct calls, so a subclass override
     * sees them as key codes.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        lastKey = 999999;
    }
}
