import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each game started from the main menu answers a key move.
 */
public class KeyPlayTest extends GameTestSupport
{
    @Test
    public void freecellCardIsPickedAndDroppedOnAnotherColumn() throws Exception
    {
        // a 6 of kind 0 on column 0, a 7 of kind 2 on column 1
        saveFreecell(new int[] {-1, -1, -1, -1, -1, -1, -1, -1},
                new int[][] {{5}, {32}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        assertTrue(screen() instanceof FreecellScreen);
        press(53);
        press(54);
        press(53);
        settle();
        assertEquals(0, column(0).size());
        assertEquals(2, column(1).size());
        assertEquals(5, topId(1));
    }

    @Test
    public void spiderRunIsDroppedOnAnotherColumn() throws Exception
    {
        saveSpider(new int[0], new int[][] {{5}, {6}, {}, {}, {}, {}, {}, {}, {}, {}}, new int[0], 0);
        choose("SPIDER");
        choose("CONTINUE");
        assertTrue(screen() instanceof SpiderScreen);
        press(53);
        press(54);
        press(53);
        settle();
        assertEquals(0, column(0).size());
        assertEquals(5, topId(1));
        assertEquals(new Integer(1), get(screen(), "moves"));
    }

    @Test
    public void minesweeperCellIsRevealed() throws Exception
    {
        choose("MINESWEEPER");
        choose("BEGINNER");
        assertTrue(screen() instanceof MinesweeperScreen);
        boolean[][] mines = (boolean[][])get(screen(), "mines");
        int col = 0;
        while (mines[0][col]) {
            col++;
        }
        for (int i = 0; i < col; i++) {
            press(54);
        }
        press(53);
        settle();
        byte[][] states = (byte[][])get(screen(), "cellStates");
        assertEquals(1, states[0][col]);
    }
}
