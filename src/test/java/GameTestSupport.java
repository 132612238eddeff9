import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;

/**
 * Boots the real MIDlet once per test JVM (surefire forks one a class) on a 360x640 touch phone and
 * stops its loop, so that each test runs the loop's frames itself.
 */
public abstract class GameTestSupport
{
    /**
     * Shared by every test in the JVM, so each test starts by resetting it to the main menu rather
     * than booting again.
     */
    static GameMenu menu;

    /**
     * Boots only on the first call; later calls return at once and ignore deviceArgs, so one JVM
     * can serve one phone only.
     */
    static void boot(String[] deviceArgs) throws Exception
    {
        if (menu != null) {
            return;
        }
        // Three more slots than the phone's arguments: two for the class loader option in front
        // and the MIDlet name last.
        String[] args = new String[deviceArgs.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(deviceArgs, 0, args, 2, deviceArgs.length);
        args[args.length - 1] = "MM";
        org.microemu.app.Headless.main(args);
        // Waits up to 200 x 20 ms = 4 s for the MIDlet and its menu to exist.
        for (int i = 0; i < 200 && (GameCanvas.midlet == null || GameCanvas.midlet.gameMenu == null); i++) {
            Thread.sleep(20);
        }
        menu = GameCanvas.midlet.gameMenu;
        // Lets the loop run briefly before stopping it, so tests alone call step and drawScreen.
        Thread.sleep(300);
        menu.stop();
    }

    /** The emulator's arguments for the phone. */
    String[] device()
    {
        return new String[] {"--resizableDevice", "360", "640"};
    }

    @Before
    public void startAtMainMenu() throws Exception
    {
        boot(device());
        // Statics outlive each test, so whatever game the last test left is closed here.
        menu.leaveGame();
        menu.showMainMenu();
        // animation on, as on a new phone
        GameMenu.recordData[1] = 1;
        CardSprite.animated = true;
    }

    /** A key press as the phone sends it, then one frame of the loop. */
    static void press(int keyCode)
    {
        menu.keyPressed(keyCode);
        frame();
    }

    static void tap(int x, int y)
    {
        menu.pointerPressed(x, y);
        frame();
    }

    /** One frame: the loop's step and a repaint into a screen-sized image, which is returned. */
    static Image frame()
    {
        menu.step();
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        menu.drawScreen(image.getGraphics());
        return image;
    }

    /** Runs frames until no card moves and nothing waits for the end of a move. */
    static void settle()
    {
        // A fixed 400 frames with no check; a move that takes longer would still be in motion
        // after this returns.
        for (int i = 0; i < 400; i++) {
            frame();
        }
    }

    /** Picks the menu option with the text of the key, with the keys 2, 8 and 5. */
    static void choose(String key) throws Exception
    {
        String[] options = (String[])get(menu, "menuOptions");
        int index = 0;
        // A key whose text is not among the options ends in ArrayIndexOutOfBoundsException.
        while (!options[index].equals(GameMenu.getText(key))) {
            index++;
        }
        // Pressing 2 once per option reaches the first option from anywhere only if the cursor
        // stops at the top instead of wrapping.
        for (int i = 0; i < options.length; i++) {
            press(50);
        }
        for (int i = 0; i < index; i++) {
            press(56);
        }
        press(53);
    }

    /** Closes the program as the phone does and starts it again. */
    static void restartProgram() throws Exception
    {
        GameCanvas.midlet.destroyApp(true);
        // a new start has no cards in motion
        Field moving = CardSprite.class.getDeclaredField("activeCards");
        moving.setAccessible(true);
        ((Hashtable)moving.get(null)).clear();
        GameCanvas.midlet.gameMenu = null;
        GameCanvas.midlet.startApp();
        // Read back after startApp, since the old menu was dropped above.
        menu = GameCanvas.midlet.gameMenu;
        menu.stop();
    }

    /** The card ids of every column, bottom first. */
    static String columnIds() throws Exception
    {
        // One "|" ends each column, e.g. "5 |32 ||||||||" for ids 5 and 32 on the first two of
        // eight columns.
        StringBuffer ids = new StringBuffer();
        Vector[] columns = (Vector[])get(screen(), "columns");
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < columns[i].size(); j++) {
                ids.append(((CardSprite)columns[i].elementAt(j)).id).append(' ');
            }
            ids.append('|');
        }
        return ids.toString();
    }

    /**
     * Starts Minesweeper Beginner with its 12 mines on row 9 and the first two cells of row 8, so a
     * reveal at (0, 0) opens every other cell.
     */
    static void startBeginnerWithKnownMines() throws Exception
    {
        choose("MINESWEEPER");
        choose("BEGINNER");
        boolean[][] mines = (boolean[][])get(screen(), "mines");
        // Overwrites the mines the new board placed: 10 on row 9 plus 2 on row 8 makes 12; &&
        // binds before ||.
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                mines[row][col] = row == 9 || row == 8 && col < 2;
            }
        }
    }

    static BaseScreen screen()
    {
        return menu.overlay;
    }

    static Object get(Object target, String name) throws Exception
    {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Field findField(Class type, String name) throws Exception
    {
        try {
            // Walks up to superclasses; a name found in none ends in NullPointerException once the
            // walk passes Object.
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return findField(type.getSuperclass(), name);
        }
    }

    static Vector column(int index) throws Exception
    {
        return ((Vector[])get(screen(), "columns"))[index];
    }

    static int topId(int index) throws Exception
    {
        Vector column = column(index);
        // An empty column throws NoSuchElementException.
        return ((CardSprite)column.lastElement()).id;
    }

    static void writeRecord(String storeName, ByteArrayOutputStream bytes) throws Exception
    {
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        // The store keeps one record, with id 1 once it exists.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /**
     * Saves a Freecell game in the layout of FreecellScreen.saveGame: slots 0 to 7 (free cells,
     * then foundations; -1 empty) and the columns, by card id (kind id / 13, variant id % 13).
     */
    static void saveFreecell(int[] slots, int[][] columns) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int free = 0;
        int empty = 0;
        for (int i = 0; i < 4; i++) {
            // Only slots 0 to 3 count as free cells.
            free += slots[i] < 0 ? 1 : 0;
        }
        for (int i = 0; i < 8; i++) {
            empty += columns[i].length == 0 ? 1 : 0;
        }
        data.writeBoolean(false);
        data.writeBoolean(false);
        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(-1);
        data.writeByte(0);
        data.writeInt(0);
        // With all four cells free and six empty columns this writes 5 x 6 = 30, then 5 x 7 = 35.
        data.writeInt((free + 1) * empty);
        data.writeInt((free + 1) * (empty + 1));
        data.writeInt(0);
        data.writeBoolean(false);
        for (int i = 0; i < 8; i++) {
            // writeByte keeps the low 8 bits, so -1 is stored as 0xFF; only a filled slot is
            // followed by card flags.
            data.writeByte(slots[i]);
            if (slots[i] >= 0) {
                writeCard(data, true);
            }
        }
        for (int i = 0; i < 8; i++) {
            data.writeBoolean(true);
        }
        for (int i = 0; i < 8; i++) {
            data.writeByte(columns[i].length);
            for (int j = 0; j < columns[i].length; j++) {
                data.writeByte(columns[i][j]);
                writeCard(data, true);
            }
        }
        writeRecord(FreecellScreen.recordName, bytes);
    }

    /**
     * Saves a one-suit Spider game in the layout of SpiderScreen.saveGame, in play (phase 2) with
     * the cursor on column selected: foundation and column cards by id (variant id % 13), all face
     * up, and stockRows rows of ten cards left in the stock.
     */
    static void saveSpider(int[] foundation, int[][] columns, int[] stock, int selected) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(1);
        data.writeInt(500);
        data.writeInt(0);
        // Ten stock cards give 6 - 1 = 5, and one deal raises it to 6.
        data.writeInt(6 - stock.length / 10);
        int completed = 0;
        // Counts only the leading non-negative entries; the first -1 ends the count.
        while (completed < foundation.length && foundation[completed] >= 0) {
            completed++;
        }
        data.writeInt(completed);
        data.writeByte(selected);
        data.writeByte(-1);
        data.writeByte(2);
        for (int i = 0; i < 8; i++) {
            data.writeByte(i < foundation.length ? foundation[i] : -1);
        }
        for (int i = 0; i < 60; i++) {
            // Places the stock at the end of the 60 bytes: ten cards fill bytes 50 to 59 in order,
            // and bytes 0 to 49 are 0.
            int fromEnd = 60 - 1 - i;
            data.writeByte(fromEnd < stock.length ? stock[stock.length - 1 - fromEnd] : 0);
        }
        for (int i = 0; i < 10; i++) {
            data.writeByte(columns[i].length);
            for (int j = 0; j < columns[i].length; j++) {
                data.writeByte(columns[i][j]);
                writeCard(data, true);
            }
        }
        writeRecord(SpiderScreen.storeName, bytes);
    }

    private static void writeCard(DataOutputStream data, boolean faceUp) throws Exception
    {
        // Three bytes per card: face up, then two false flags.
        data.writeBoolean(faceUp);
        data.writeBoolean(false);
        data.writeBoolean(false);
    }
}
