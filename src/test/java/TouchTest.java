/*
 * Plays Freecell, Spider and Minesweeper on the default 360x640 touch device through taps placed
 * from sprite positions and board fields read by reflection, then checks columns, cell states and
 * menu fields. tapCard aims inside the top card of a column. Minesweeper taps first pick a tool in
 * the row 32 px above the board, then a 32 px cell. The last test walks the main menu and the
 * in-game menu opened from the bottom bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On the touch phone the games and the menus are played with taps.
 */
public class TouchTest extends GameTestSupport
{
    /**
     * Hits 17 px right of and 25 px below the card's top-left corner, so the tap falls inside the
     * card.
     */
    private static void tapCard(int column) throws Exception
    {
        CardSprite top = (CardSprite)column(column).lastElement();
        tap(top.posX + 17, top.posY + 25);
    }

    @Test
    public void freecellCardIsMovedByTaps() throws Exception
    {
        assertTrue(menu.touchSupport);
        saveFreecell(new int[] {-1, -1, -1, -1, -1, -1, -1, -1},
                new int[][] {{5}, {32}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        tapCard(0);
        tapCard(1);
        settle();
        assertEquals(0, column(0).size());
        assertEquals(5, topId(1));
    }

    @Test
    public void spiderRunIsMovedByTapsAndTheStockDealsOnATap() throws Exception
    {
        int[][] columns = {{7, 5}, {6}, {20}, {21}, {22}, {23}, {24}, {33}, {34}, {35}};
        saveSpider(new int[0], columns, new int[] {40, 41, 42, 43, 44, 45, 46, 47, 48, 49}, 0);
        choose("SPIDER");
        choose("CONTINUE");
        tapCard(0);
        tapCard(1);
        settle();
        assertEquals(5, topId(1));
        // Taps the first card of stock row 5; saveSpider puts the one remaining row at the end of
        // its 60 stock slots, so the deal puts its last id, 49, on column 9.
        CardSprite stock = ((CardSprite[][])get(screen(), "stock"))[5][0];
        tap(stock.posX + 17, stock.posY + 25);
        settle();
        assertEquals(49, topId(9));
    }

    @Test
    public void minesweeperToolsFlagAndRevealAndEdgeTapsScroll() throws Exception
    {
        choose("MINESWEEPER");
        choose("EXPERT");
        int boardX = ((Integer)get(screen(), "boardX")).intValue();
        int boardY = ((Integer)get(screen(), "boardY")).intValue();
        // Tool buttons start 16 px into a 160 px strip centred on the screen: (360 - 160) / 2 + 16
        // = 116 on this phone, with tools 64 px apart.
        int toolX = (GameCanvas.screenWidth - 160) / 2 + 16;
        boolean[][] mines = (boolean[][])get(screen(), "mines");
        byte[][] states = (byte[][])get(screen(), "cellStates");
        // flag tool, then cell (0, 0)
        tap(toolX + 128, boardY - 32);
        tap(boardX + 16, boardY + 16);
        settle();
        assertEquals(3, states[0][0]);
        int col = 1;
        while (mines[0][col]) {
            col++;
        }
        // reveal tool, then the first cell without a mine right of it
        tap(toolX, boardY - 32);
        tap(boardX + 32 * col + 16, boardY + 16);
        settle();
        assertEquals(1, states[0][col]);
        int viewWidth = ((Integer)get(screen(), "viewWidthPx")).intValue();
        // This tap lands 8 px past the right edge of the visible cells, and the assert expects it
        // to scroll the view to column 1.
        tap(boardX + viewWidth + 8, boardY + 16);
        assertEquals(new Integer(1), get(screen(), "viewCol"));
    }

    @Test
    public void minesweeperQuestionMarkAndRemovedFlagOnMinesStillLetTheGameBeWon() throws Exception
    {
        startBeginnerWithKnownMines();
        int boardX = ((Integer)get(screen(), "boardX")).intValue();
        int boardY = ((Integer)get(screen(), "boardY")).intValue();
        int toolX = (GameCanvas.screenWidth - 160) / 2 + 16;
        // question mark on the mine (9, 5); flag and unflag the mine (9, 6)
        tap(toolX + 64, boardY - 32);
        // A cell is hit at its centre, boardX + 32 * col + 16 and boardY + 32 * row + 16; here row
        // 9, column 5.
        tap(boardX + 32 * 5 + 16, boardY + 32 * 9 + 16);
        settle();
        tap(toolX + 128, boardY - 32);
        tap(boardX + 32 * 6 + 16, boardY + 32 * 9 + 16);
        settle();
        // A second flag-tool tap on the flagged mine is expected to return it to state 0.
        tap(boardX + 32 * 6 + 16, boardY + 32 * 9 + 16);
        settle();
        byte[][] states = (byte[][])get(screen(), "cellStates");
        assertEquals(2, states[9][5]);
        assertEquals(0, states[9][6]);
        // With only a question mark left on a mine, revealing (0, 0) opens every safe cell, and
        // the test expects menuId 8.
        tap(toolX, boardY - 32);
        tap(boardX + 16, boardY + 16);
        settle();
        assertEquals(new Integer(8), get(menu, "menuId"));
    }

    @Test
    public void menuBarOpensTheInGameMenuAndATapChoosesAnOption() throws Exception
    {
        frame();
        int optionTop = ((Integer)get(menu, "optionTop")).intValue();
        int rowHeight = ((Integer)get(menu, "rowHeight")).intValue();
        // Minesweeper is the third option of the main menu
        tap(GameCanvas.screenWidth / 2, optionTop + 2 * rowHeight + 2);
        // Read again because the next menu lays out its own option rows.
        optionTop = ((Integer)get(menu, "optionTop")).intValue();
        tap(GameCanvas.screenWidth / 2, optionTop + 2);
        assertTrue(screen() instanceof MinesweeperScreen);
        // 5 px above the bottom edge hits the menu bar.
        tap(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 5);
        assertEquals(3, GameCanvas.currentScreen);
        optionTop = ((Integer)get(menu, "optionTop")).intValue();
        // Main menu, the last of four
        tap(GameCanvas.screenWidth / 2, optionTop + 3 * rowHeight + 2);
        assertEquals(null, screen());
    }
}
