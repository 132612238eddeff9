/*
 * Drives GameMenu through the helpers of GameTestSupport: keys go in through press and choose,
 * frames are run with settle and frame, and private fields are read with get. Deals are compared
 * through columnIds, statistics through recordData and the Statistics menu lines, and persistence
 * through restartProgram together with saved Freecell and Spider games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The in-game menu, saved games, the win message with the statistics, the options and the phone's
 * own events.
 */
public class GameMenuTest extends GameTestSupport
{
    /**
     * Calls settle, opens the in-game menu with key -6, checks the canvas is in menu state 3,
     * chooses the option by its text key and calls settle again, so the chosen action has run by
     * the time it returns.
     */
    private static void inGameMenu(String key) throws Exception
    {
        settle();
        press(-6);
        assertEquals(3, GameCanvas.currentScreen);
        choose(key);
        settle();
    }

    @Test
    public void freecellNewGameAndRestart() throws Exception
    {
        // A new game counts one more played game in recordData[11] and deals other cards. Restart
        // brings back the same deal and puts movingFrom back to -1 after the 5 key (53) picked a
        // card from column 0.
        choose("FREECELL");
        choose("NEW_GAME");
        String first = columnIds();
        int played = GameMenu.recordData[11];
        inGameMenu("NEW_GAME");
        assertEquals(played + 1, GameMenu.recordData[11]);
        String deal = columnIds();
        assertFalse(deal.equals(first));
        press(53);
        assertEquals(new Byte((byte)0), get(screen(), "movingFrom"));
        inGameMenu("RESTART");
        assertEquals(deal, columnIds());
        assertEquals(new Byte((byte)-1), get(screen(), "movingFrom"));
    }

    @Test
    public void spiderNewGameAndRestartAtTheSameLevel() throws Exception
    {
        // SUIT_2 with no save gives mode 1 + 1 = 2 in GameMenu.choose. The test checks that New
        // game keeps that level and leaves no card enlarged, even though a run was picked up.
        choose("SPIDER");
        choose("SUIT_2");
        settle();
        String first = columnIds();
        // New game while a run is picked up
        press(53);
        inGameMenu("NEW_GAME");
        String deal = columnIds();
        assertFalse(deal.equals(first));
        assertEquals(new Integer(2), get(screen(), "level"));
        CardSprite[] cards = (CardSprite[])get(screen(), "cards");
        for (int i = 0; i < cards.length; i++) {
            assertFalse(cards[i].enlarged);
        }
        press(53);
        inGameMenu("RESTART");
        assertEquals(deal, columnIds());
        assertEquals(new Byte((byte)-1), get(screen(), "pickedColumn"));
    }

    @Test
    public void minesweeperRestartKeepsTheMinesAndNewGameLaysNewOnes() throws Exception
    {
        choose("MINESWEEPER");
        choose("EXPERT");
        // The mines array is read once, so both comparisons look at the array the screen held when
        // the board was laid.
        boolean[][] mines = (boolean[][])get(screen(), "mines");
        String layout = Arrays.deepToString(mines);
        press(53);
        settle();
        // The first -7 opens the menu (state 3) and the second goes back into the game (state 2)
        // through GameMenu.back.
        press(-7);
        assertEquals(3, GameCanvas.currentScreen);
        press(-7);
        assertEquals(2, GameCanvas.currentScreen);
        inGameMenu("RESTART");
        assertEquals(layout, Arrays.deepToString(mines));
        byte[][] states = (byte[][])get(screen(), "cellStates");
        // After Restart the first cell is back in state 0, though the mines stay where they were.
        assertEquals(0, states[0][0]);
        inGameMenu("NEW_GAME");
        assertFalse(layout.equals(Arrays.deepToString(mines)));
    }

    @Test
    public void leftGamesContinueAfterTheProgramIsClosed() throws Exception
    {
        // The Freecell game is saved when it is left for the main menu, while the Spider game is
        // still running at restartProgram. Both must come back through Continue.
        choose("FREECELL");
        choose("NEW_GAME");
        settle();
        String freecell = columnIds();
        inGameMenu("MAIN_MENU");
        choose("SPIDER");
        choose("SUIT_1");
        settle();
        String spider = columnIds();
        restartProgram();
        choose("SPIDER");
        choose("CONTINUE");
        settle();
        assertEquals(spider, columnIds());
        inGameMenu("MAIN_MENU");
        choose("FREECELL");
        choose("CONTINUE");
        assertEquals(freecell, columnIds());
    }

    @Test
    public void spiderRunPickedUpWhenLeftIsDroppedAfterContinue() throws Exception
    {
        // Column 0 holds cards 7 and 5, and column 1 holds card 6.
        int[][] columns = {{7, 5}, {6}, {20}, {21}, {22}, {23}, {24}, {33}, {34}, {35}};
        saveSpider(new int[0], columns, new int[] {40, 41, 42, 43, 44, 45, 46, 47, 48, 49}, 0);
        choose("SPIDER");
        choose("CONTINUE");
        settle();
        press(53);
        inGameMenu("MAIN_MENU");
        choose("SPIDER");
        choose("CONTINUE");
        // If the run picked up before leaving were still held after Continue, these keys would act
        // on it. The assertions instead expect card 5 to move from column 0 onto column 1.
        press(54);
        press(53);
        settle();
        assertEquals(1, column(0).size());
        assertEquals(5, topId(1));
    }

    /** Runs the frames, closes the program as the phone does, starts it again and continues. */
    private static void closeAfterFramesAndContinue(int frames, String game) throws Exception
    {
        // The frame count decides how far the deal, drop or run going home has got when the
        // program closes.
        for (int i = 0; i < frames; i++) {
            frame();
        }
        restartProgram();
        choose(game);
        choose("CONTINUE");
        settle();
    }

    @Test
    public void spiderClosedDuringADealADropOrARunGoingHomeGoesOn() throws Exception
    {
        // the cards a deal had dealt stay face up
        choose("SPIDER");
        choose("SUIT_1");
        // Twelve frames into the first deal.
        closeAfterFramesAndContinue(12, "SPIDER");
        for (int i = 0; i < 10; i++) {
            assertTrue(((CardSprite)column(i).lastElement()).faceUp);
        }
        inGameMenu("MAIN_MENU");
        // a drop ends
        saveSpider(new int[0], new int[][] {{7, 5}, {6}, {20}, {21}, {22}, {23}, {24}, {33}, {34}, {35}}, new int[0], 0);
        choose("SPIDER");
        choose("CONTINUE");
        settle();
        press(53);
        press(54);
        press(53);
        // One frame after the drop starts, so the pick-up must be cleared in the saved game.
        closeAfterFramesAndContinue(1, "SPIDER");
        assertEquals(new Byte((byte)-1), get(screen(), "pickedColumn"));
        inGameMenu("MAIN_MENU");
        // a completed run goes home
        saveSpider(new int[] {25, 38, 51, 64, 77, 90},
                new int[][] {{40, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1}, {0}, {}, {}, {}, {}, {}, {}, {}, {}}, new int[0], 1);
        choose("SPIDER");
        choose("CONTINUE");
        settle();
        press(53);
        press(52);
        press(53);
        closeAfterFramesAndContinue(30, "SPIDER");
        assertEquals(new Integer(7), get(screen(), "completedCount"));
    }

    @Test
    public void freecellClosedWhileACardGoesHomeKeepsIt() throws Exception
    {
        // an ace of kind 0 under a 5 of kind 2, which goes onto the 6 of kind 1
        saveFreecell(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, new int[][] {{0, 30}, {18}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        settle();
        press(53);
        press(54);
        press(53);
        closeAfterFramesAndContinue(12, "FREECELL");
        // Slot 4 is the first of the slots that the Freecell win test fills as foundations.
        assertEquals(0, ((CardSprite[])get(screen(), "slots"))[4].id);
    }

    @Test
    public void minesweeperCustomBoardKeepsFewerMinesThanCells() throws Exception
    {
        // this seed draws a 10 by 9 board and, without the cap, 95 mines
        Field random = RandomUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(624));
        // the Custom choice of the Minesweeper menu, on a thread of its own so that a hang fails
        final MinesweeperScreen custom = new MinesweeperScreen(menu, "");
        Thread start = new Thread() {
            public void run()
            {
                custom.setDifficulty(3);
            }
        };
        start.setDaemon(true);
        start.start();
        // Waits up to 5 seconds; a thread still alive fails the test instead of hanging it.
        start.join(5000);
        assertFalse(start.isAlive());
        int cells = ((Integer)get(custom, "rows")).intValue() * ((Integer)get(custom, "cols")).intValue();
        // 10 by 9 gives 90 cells, and the mine count must stay below that.
        assertEquals(90, cells);
        assertTrue(((Integer)get(custom, "mineCount")).intValue() < cells);
    }

    private static void assertWonAndCounted(int statisticsLine, String counts) throws Exception
    {
        // Menu id 8 is WIN. The 5 key confirms it, which leaves the game (screen becomes null),
        // and the chosen line of the Statistics menu must then show the counts.
        assertEquals(new Integer(8), get(menu, "menuId"));
        press(53);
        assertEquals(null, screen());
        choose("STATISTICS");
        String[] lines = (String[])get(menu, "menuLines");
        assertTrue(lines[statisticsLine], lines[statisticsLine].contains(counts));
    }

    @Test
    public void freecellWinIsShownCountedAndDropsTheSavedGame() throws Exception
    {
        // three kings and a queen on the foundations, the last king on column 0
        saveFreecell(new int[] {-1, -1, -1, -1, 12, 25, 38, 50}, new int[][] {{51}, {}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        settle();
        assertWonAndCounted(1, " / 1");
        // The win deletes the save after release has written it, so no Continue is offered.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(FreecellScreen.recordName));
    }

    @Test
    public void spiderWinIsShownAndCountedWithItsScore() throws Exception
    {
        // seven runs done; column 0 holds king to two, column 1 the ace
        saveSpider(new int[] {25, 38, 51, 64, 77, 90, 103},
                new int[][] {{12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1}, {0}, {}, {}, {}, {}, {}, {}, {}, {}}, new int[0], 1);
        choose("SPIDER");
        choose("CONTINUE");
        press(53);
        press(52);
        press(53);
        settle();
        assertWonAndCounted(2, " / 1 / 599");
    }

    @Test
    public void minesweeperWinIsShownAndCounted() throws Exception
    {
        startBeginnerWithKnownMines();
        press(53);
        settle();
        assertWonAndCounted(5, " / 1 / ");
    }

    @Test
    public void optionsTurnSoundAndAnimationOffAndSurviveARestart() throws Exception
    {
        choose("OPTIONS");
        // These presses must turn both sound and animation off, as the checks after the restart
        // show through recordData and CardSprite.animated.
        press(53);
        press(56);
        press(53);
        assertFalse(CardSprite.animated);
        restartProgram();
        assertEquals(0, GameMenu.recordData[0]);
        assertEquals(0, GameMenu.recordData[1]);
        assertFalse(CardSprite.animated);
        saveFreecell(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, new int[][] {{5}, {32}, {}, {}, {}, {}, {}, {}});
        choose("FREECELL");
        choose("CONTINUE");
        press(53);
        press(54);
        press(53);
        CardSprite card = (CardSprite)column(1).lastElement();
        // With animation off, the moved card lands 25 pixels below the first card of its column at
        // once, without moving there.
        assertEquals(((CardSprite)column(1).firstElement()).posY + 25, card.posY);
        assertFalse(card.isMoving());
    }

    @Test
    public void minesweeperTimerSkipsTheTimeTheCanvasIsHidden() throws Exception
    {
        choose("MINESWEEPER");
        choose("BEGINNER");
        press(53);
        menu.hideNotify();
        // Sleeps more than a second while the canvas is hidden.
        Thread.sleep(1100);
        menu.showNotify();
        // Stops the loop thread, so only the test's own frame runs; elapsedSeconds must still be
        // 0.
        menu.stop();
        frame();
        assertEquals(new Integer(0), get(screen(), "elapsedSeconds"));
    }
}
