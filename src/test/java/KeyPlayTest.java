/*
 * Drives Freecell, Spider and Minesweeper on the emulator's keypad device with key codes alone,
 * then checks columns, counters or cell states read by reflection. Key codes are the MIDP digit,
 * star and hash codes (53 is 5, 54 is 6, 42 is star, 35 is hash). Each press runs one frame, and
 * settle lets a move finish before the asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * On the keypad phone each game started from the main menu shows GameMenu's cursor and answers
 * the keys.
 */
public class KeyPlayTest extends GameTestSupport
{
    String[] device()
    {
        return new String[] {"--device", "org/microemu/device/default/keypad.xml"};
    }

    private static void assertCursorShown()
    {
        // Paints a fresh frame and samples the pixel 6 px inside the cursor's top-left corner; the
        // alpha byte is masked off, so only the yellow RGB must match.
        Image image = frame();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, GameMenu.cursorX + 6, GameMenu.cursorY + 6, 1, 1);
        assertEquals(0xFFFF00, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void freecellCardIsPickedAndDroppedOnAnotherColumn() throws Exception
    {
        assertFalse(menu.touchSupport);
        // a 6 of kind 0 on column 0, a 7 of kind 2 on column 1
        saveFreecell(new int[] {-1, -1, -1, -1, -1, -1, -1, -1},
                new int[][] {{5}, {32}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        assertTrue(screen() instanceof FreecellScreen);
        // With 5, 6, 5 the asserts below expect the 6 of kind 0 (id 5) to end on the 7 of kind 2
        // (id 32) in column 1, leaving column 0 empty.
        press(53);
        press(54);
        press(53);
        settle();
        assertEquals(0, column(0).size());
        assertEquals(2, column(1).size());
        assertEquals(5, topId(1));
        CardSprite top = (CardSprite)column(1).lastElement();
        assertEquals(top.posX + 17, GameMenu.cursorX);
        assertCursorShown();
    }

    @Test
    public void freecellStackKeysLeaveACardFromAFreeCellAlone() throws Exception
    {
        // a 6 of kind 0 in free cell 0; column 0 ends in a 5 of kind 2, column 1 in a 7 of kind 2
        saveFreecell(new int[] {5, -1, -1, -1, -1, -1, -1, -1},
                new int[][] {{20, 30}, {32}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        settle();
        // After 2, 5, 8, 9, 5 the card from free cell 0 (id 5) must end on column 1, while column
        // 0's top card, a 5 of kind 2 that fits there too, must not be left enlarged.
        press(50);
        press(53);
        press(56);
        press(57);
        press(53);
        settle();
        assertEquals(5, topId(1));
        assertFalse(((CardSprite)column(0).lastElement()).enlarged);
    }

    @Test
    public void spiderRunIsDroppedAndHashDeals() throws Exception
    {
        int[][] columns = {{7, 5}, {6}, {20}, {21}, {22}, {23}, {24}, {33}, {34}, {35}};
        int[] stock = {40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
        saveSpider(new int[0], columns, stock, 0);
        choose("SPIDER");
        choose("CONTINUE");
        assertTrue(screen() instanceof SpiderScreen);
        press(53);
        press(54);
        press(53);
        settle();
        assertEquals(7, topId(0));
        assertEquals(5, topId(1));
        assertEquals(new Integer(1), get(screen(), "moves"));
        assertCursorShown();
        // Hash deals the stock: the last stock id, 49, lands on column 9, and stockRow goes from 6
        // - 10 / 10 = 5, as saveSpider wrote it, to 6.
        press(35);
        settle();
        assertEquals(49, topId(9));
        assertEquals(new Integer(6), get(screen(), "stockRow"));
    }

    @Test
    public void minesweeperCellIsRevealedAndMarked() throws Exception
    {
        choose("MINESWEEPER");
        choose("BEGINNER");
        assertTrue(screen() instanceof MinesweeperScreen);
        byte[][] states = (byte[][])get(screen(), "cellStates");
        press(42);
        settle();
        assertEquals(3, states[0][0]);
        press(49);
        settle();
        assertEquals(2, states[0][0]);
        press(49);
        settle();
        assertEquals(0, states[0][0]);
        boolean[][] mines = (boolean[][])get(screen(), "mines");
        int col = 0;
        // The mines are random here, so the cursor moves right to the first cell of row 0 without
        // a mine before 5 reveals it.
        while (mines[0][col]) {
            col++;
        }
        for (int i = 0; i < col; i++) {
            press(54);
        }
        press(53);
        settle();
        assertEquals(1, states[0][col]);
        assertCursorShown();
    }
}
