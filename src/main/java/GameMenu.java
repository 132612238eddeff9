/*
 * Runs the whole program on one canvas. A loop thread calls step, which either updates the running
 * game screen or applies the last key to the current menu, and drawScreen paints the game, or the
 * green background, with the menu box on top. A menu is plain data set by showStringMenu, and
 * choose acts on it according to menuId. The game screens, the statistics and the options all
 * share the static recordData array, which loadSettings fills at construction and saveSettings
 * writes back as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The program's one canvas. It shows the main menu and the menus over a game, and its loop runs
 * the game screen in GameCanvas.overlay. currentScreen is 2 while a game runs and 3 while a menu
 * is shown; the game under a menu is drawn but not updated.
 */
public final class GameMenu extends GameCanvas implements Runnable
{
    /** Height of the bar at the bottom of the screen: the soft keys of a touch phone. */
    static final int BAR_HEIGHT = 30;
    /**
     * Menu ids kept in menuId; choose and back switch on them, and showGameChoice uses the
     * Freecell and Spider ids to pick the menu title.
     */
    private static final int MAIN = 0;
    private static final int FREECELL = 1;
    private static final int SPIDER = 2;
    private static final int MINESWEEPER = 3;
    private static final int STATISTICS = 4;
    private static final int OPTIONS = 5;
    private static final int IN_GAME = 6;
    private static final int WIN = 8;
    /**
     * Record store that holds recordData as its record 1.
     */
    private static final String settingsName = "Settings";
    static Image backgroundImage;
    /** Screen-sized image the game screens draw their scene into. */
    static Image sceneImage;
    static int cursorX;
    static int cursorY;
    static GameFont font;
    static SoundPlayer soundPlayer;
    /** The play area: x, y, width and height, below the title line and above the bottom bar. */
    static int[] layoutBounds = new int[4];
    /**
     * The settings record: 0 sound on, 1 animation on, then the statistics the screens count.
     */
    static int[] recordData = new int[22];
    /**
     * Filled once, by the first getText call, and never reloaded, even when loading failed.
     */
    private static Hashtable texts;
    /**
     * Taken from hasPointerEvents; when true, the bottom bar is kept free of the play area and a
     * tap on it opens the in-game menu.
     */
    boolean touchSupport;
    /**
     * run keeps looping only while this field points at its own thread, so stop ends the loop
     * after the current frame and start can then make a new thread.
     */
    private Thread loop;
    private int menuId;
    private String menuTitle;
    private String[] menuLines;
    private String[] menuOptions;
    /**
     * Index of the highlighted option: step moves it, handleAction sets it, and showStringMenu
     * resets it to 0.
     */
    private int selected;
    /** Top of the first option and the height of a row, as last drawn. */
    private int optionTop;
    private int rowHeight;
    /** Mode of the first option of the Freecell and Spider menus: 0 Continue, 1 a new game. */
    private int firstMode;

    public GameMenu()
    {
        // Kept in the GameCanvas statics, which drawMenu, drawBottomBar and drawCursor read.
        screenWidth = getWidth();
        screenHeight = getHeight();
        touchSupport = hasPointerEvents();
        font = new GameFont();
        soundPlayer = new SoundPlayer();
        // Runs before anything reads recordData, which also sets CardSprite.animated from the
        // stored option.
        loadSettings();
        backgroundImage = Image.createImage(screenWidth, screenHeight);
        Graphics g = backgroundImage.getGraphics();
        g.setColor(0x006020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        sceneImage = Image.createImage(screenWidth, screenHeight);
        // Example: a 240 by 320 touch screen with a 16 pixel font gives x 0, y 16, width 240,
        // height 320 - 16 - 30 = 274.
        layoutBounds[1] = font.getHeight();
        layoutBounds[2] = screenWidth;
        layoutBounds[3] = screenHeight - layoutBounds[1];
        if (touchSupport) {
            layoutBounds[3] -= BAR_HEIGHT;
        }
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
        // Leaves currentScreen at 3, so the first frames treat keys as menu input.
        showMainMenu();
    }

    void start()
    {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    void stop()
    {
        loop = null;
    }

    public void run()
    {
        while (loop == Thread.currentThread()) {
            long frameStart = System.currentTimeMillis();
            step();
            flushRepaint();
            // Aims at one frame every 45 ms, about 22 a second: a step taking 15 ms is followed by
            // a 30 ms sleep, and a step longer than 45 ms gets no sleep.
            long rest = 45 - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame: the game is updated, or the menu takes the last key.
     */
    synchronized void step()
    {
        // While a game runs, keys stay in lastKey for the screen to read, and the menu ignores
        // them.
        if (currentScreen == 2) {
            overlay.update();
            return;
        }
        int key = mapKey(lastKey);
        // 999999 marks that no key is waiting; lastKey is cleared only after a key has been taken.
        if (key == 999999) {
            return;
        }
        lastKey = 999999;
        // In the values mapKey returns, 2 moves up, 3 moves down, 10 or 12 chooses and 13 goes
        // back; the selection stops at both ends rather than wrapping.
        if (key == 2 && selected > 0) {
            selected--;
        } else if (key == 3 && selected < menuOptions.length - 1) {
            selected++;
        } else if (key == 10 || key == 12) {
            choose(selected);
        } else if (key == 13) {
            back();
        }
    }

    /**
     * Synchronized on the canvas like step, so a tap is never handled in the middle of a frame.
     */
    protected synchronized void pointerPressed(int x, int y)
    {
        super.pointerPressed(x, y);
    }

    private void choose(int index)
    {
        switch (menuId) {
        case MAIN:
            // Indexes follow the option order built in showMainMenu.
            if (index == 0) {
                showGameChoice(FREECELL, FreecellScreen.recordName, new String[] {getText("NEW_GAME")});
            } else if (index == 1) {
                showGameChoice(SPIDER, SpiderScreen.storeName,
                        new String[] {getText("SUIT_1"), getText("SUIT_2"), getText("SUIT_4")});
            } else if (index == 2) {
                showStringMenu(MINESWEEPER, getText("MINESWEEPER"), null, new String[] {getText("BEGINNER"),
                        getText("INTERMEDIATE"), getText("EXPERT"), getText("CUSTOM")});
            } else if (index == 3) {
                showStatistics();
            } else if (index == 4) {
                showOptions();
            } else {
                midlet.exit();
            }
            break;
        case FREECELL:
            FreecellScreen freecell = new FreecellScreen(this, getText("FREECELL"));
            // The mode is 0 for Continue and 1 for a new game: with a save, Continue is index 0
            // and New game index 1; without one, firstMode 1 turns New game at index 0 into 1.
            freecell.restoreOrDeal(index + firstMode);
            play(freecell);
            break;
        case SPIDER:
            SpiderScreen spider = new SpiderScreen(this, getText("SPIDER"));
            // The mode is 0 for Continue, then 1, 2 and 3 for the SUIT_1, SUIT_2 and SUIT_4
            // options. For example, SUIT_2 without a save is index 1 + 1 = 2.
            spider.startLevel(index + firstMode);
            play(spider);
            break;
        case MINESWEEPER:
            MinesweeperScreen minesweeper = new MinesweeperScreen(this, getText("MINESWEEPER"));
            // Index 0 to 3 stands for Beginner, Intermediate, Expert and Custom.
            minesweeper.setDifficulty(index);
            play(minesweeper);
            break;
        case OPTIONS:
            // Index 0 is sound and 1 is animation, the same as the first two slots of recordData,
            // so the chosen row flips its own setting between 0 and 1.
            recordData[index] = 1 - recordData[index];
            CardSprite.animated = recordData[1] != 0;
            // Stops any sound already playing; SoundPlayer.play checks recordData[0] before it
            // starts a sound.
            soundPlayer.stop();
            saveSettings();
            showOptions();
            // showOptions reset the selection to 0, so it is set back to keep the toggled row
            // highlighted.
            selected = index;
            break;
        case IN_GAME:
            // Order: Resume, New game, Restart, Main menu; index 1 and 2 become newGame modes 0
            // and 1.
            if (index == 0) {
                back();
            } else if (index < 3) {
                // Set before newGame, so the following frames update the fresh game.
                currentScreen = 2;
                overlay.newGame(index - 1);
            } else {
                leaveGame();
                showMainMenu();
            }
            break;
        case WIN:
            // Keeps the screen because leaveGame clears overlay. Its release saves Freecell and
            // Spider, so the save is deleted after that; otherwise the won game would come back as
            // Continue.
            BaseScreen finished = overlay;
            leaveGame();
            finished.deleteSavedGame();
            showMainMenu();
            break;
        default:
            // The Statistics menu, whose one option is OK, lands here.
            showMainMenu();
        }
    }

    /**
     * The right soft key: back in the game from the in-game menu, back to the main menu from the
     * others.
     */
    private void back()
    {
        // Leaves without a menu change in MAIN and WIN, which drawMenu shows without a Back label;
        // WIN must be confirmed with Select.
        if (menuId == IN_GAME) {
            currentScreen = 2;
            overlay.refreshCursor();
        } else if (menuId != MAIN && menuId != WIN) {
            showMainMenu();
        }
    }

    private void play(BaseScreen screen)
    {
        // From the next step on, the loop updates this screen instead of handling menu keys.
        overlay = screen;
        currentScreen = 2;
    }

    /**
     * Releases the running game, which saves Freecell and Spider.
     */
    synchronized void leaveGame()
    {
        if (overlay != null) {
            overlay.release();
            // Once overlay is null, drawScreen paints the plain background.
            overlay = null;
        }
        soundPlayer.stop();
    }

    void showMainMenu()
    {
        showStringMenu(MAIN, null, null, new String[] {getText("FREECELL"), getText("SPIDER"),
                getText("MINESWEEPER"), getText("STATISTICS"), getText("OPTIONS"), getText("EXIT")});
    }

    /**
     * Shows the options of a card game, with Continue first when its record store holds a saved
     * game.
     */
    private void showGameChoice(int id, String storeName, String[] options)
    {
        // listRecordStores returns null when the MIDlet has no record stores at all, which the
        // loop condition allows for.
        firstMode = 1;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName)) {
                firstMode = 0;
            }
        }
        // Example for Spider: with a save, 3 + 1 - 0 = 4 choices start with Continue; without one,
        // 3 choices, and the array copy at offset 0 overwrites Continue with SUIT_1.
        String[] choices = new String[options.length + 1 - firstMode];
        choices[0] = getText("CONTINUE");
        System.arraycopy(options, 0, choices, 1 - firstMode, options.length);
        showStringMenu(id, getText(id == FREECELL ? "FREECELL" : "SPIDER"), null, choices);
    }

    private void showStatistics()
    {
        // One header line, one Freecell line, then three Spider lines and three Minesweeper lines.
        // The counts sit in recordData: Freecell played 11 and won 12; Spider level i played 13 +
        // i, won 16 + i and best 19 + i; Minesweeper level i played 2 + i, won 5 + i and best 8 +
        // i.
        String[] lines = new String[8];
        lines[0] = getText("PLAYED_WON_BEST");
        lines[1] = getText("FREECELL") + ": " + recordData[11] + " / " + recordData[12];
        String[] suits = {"SUIT_1", "SUIT_2", "SUIT_4"};
        String[] levels = {"BEGINNER", "INTERMEDIATE", "EXPERT"};
        for (int i = 0; i < 3; i++) {
            lines[2 + i] = getText("SPIDER") + " " + getText(suits[i]) + ": " + recordData[13 + i] + " / " + recordData[16 + i] + " / "
                    + bestText(recordData[19 + i]);
            lines[5 + i] = getText(levels[i]) + ": " + recordData[2 + i] + " / " + recordData[5 + i] + " / "
                    + bestText(recordData[8 + i]);
        }
        showStringMenu(STATISTICS, getText("STATISTICS"), lines, new String[] {getText("OK")});
    }

    private static String bestText(int best)
    {
        // A best of 0 means none has been recorded yet.
        return best == 0 ? getText("NONE") : String.valueOf(best);
    }

    private void showOptions()
    {
        showStringMenu(OPTIONS, getText("OPTIONS"), null, new String[] {
                getText("SOUND") + ": " + getText(recordData[0] != 0 ? "ON" : "OFF"),
                getText("ANIMATION") + ": " + getText(recordData[1] != 0 ? "ON" : "OFF")});
    }

    /**
     * Shows a menu over the screen: the title and the lines as text, then the options to choose.
     */
    public void showStringMenu(int id, String title, String[] lines, String[] options)
    {
        menuId = id;
        menuTitle = title;
        menuLines = lines;
        menuOptions = options;
        selected = 0;
        // State 3 stops game updates, though the game stays drawn under the menu.
        currentScreen = 3;
        // Drops any pending key, so the key that opened this menu does not also choose in it.
        lastKey = 999999;
    }

    public void showRestartMenu()
    {
        showStringMenu(IN_GAME, getText("MENU"), null, new String[] {getText("RESUME"), getText("NEW_GAME"),
                getText("RESTART"), getText("MAIN_MENU")});
    }

    /**
     * A tap on a menu option chooses it.
     */
    public void handleAction(int pointerY)
    {
        // Uses the geometry of the last drawMenu. Example: with optionTop 100 and rowHeight 22, a
        // tap at y 150 gives 50 / 22 = 2, the third option.
        int index = (pointerY - optionTop) / rowHeight;
        if (pointerY >= optionTop && index < menuOptions.length) {
            selected = index;
            // Feeds the 5 key through keyPressed, so the choice is made by step through the same
            // path as a real key press.
            keyPressed(KEY_NUM5);
        }
    }

    public void drawScreen(Graphics g)
    {
        // overlay is read once, so the null test and render use the same screen even if leaveGame
        // clears it from another thread.
        BaseScreen screen = overlay;
        if (screen != null) {
            screen.render(g);
        } else {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (currentScreen == 3) {
            drawMenu(g);
        }
    }

    private void drawMenu(Graphics g)
    {
        // Resets the clip, which a screen's render may have narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = font.getHeight();
        rowHeight = lineHeight + 6;
        // Height is the option rows plus 6 pixels of margin at top and bottom, one more row for a
        // title, and the text lines plus a 6 pixel gap. Example: 6 options with 22 pixel rows give
        // 144.
        int height = menuOptions.length * rowHeight + 12;
        if (menuTitle != null) {
            height += rowHeight;
        }
        if (menuLines != null) {
            height += menuLines.length * lineHeight + 6;
        }
        // Centres the box above the bottom bar; on a 320 pixel screen the 144 pixel box starts at
        // (320 - 30 - 144) / 2 = 73, and a box taller than the screen starts at 0.
        int y = (screenHeight - BAR_HEIGHT - height) / 2;
        if (y < 0) {
            y = 0;
        }
        int centre = screenWidth >> 1;
        g.setColor(0x202050);
        g.fillRect(4, y, screenWidth - 8, height);
        g.setColor(0xFFFFFF);
        g.drawRect(4, y, screenWidth - 9, height - 1);
        y += 6;
        if (menuTitle != null) {
            font.drawString(g, menuTitle, centre, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
        if (menuLines != null) {
            for (int i = 0; i < menuLines.length; i++) {
                font.drawString(g, menuLines[i], centre, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
            y += 6;
        }
        // Saved for handleAction, which maps a tap back to an option row.
        optionTop = y;
        for (int i = 0; i < menuOptions.length; i++) {
            if (i == selected) {
                g.setColor(0x4060C0);
                g.fillRect(8, y, screenWidth - 16, rowHeight);
            }
            font.drawString(g, menuOptions[i], centre, y + 3, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
        drawBottomBar(g, null);
        // Centres the text in the bar: with a 16 pixel font, 320 - (30 + 16) / 2 = 297, so the
        // text fills 297 to 313 of the bar's 290 to 320.
        int labelY = screenHeight - (BAR_HEIGHT + lineHeight) / 2;
        font.drawString(g, getText("SELECT"), 4, labelY, Graphics.TOP | Graphics.LEFT);
        // Back is left out where back() does nothing.
        if (menuId != MAIN && menuId != WIN) {
            font.drawString(g, getText("BACK"), screenWidth - 4, labelY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the bottom bar of a touch phone with the label in its middle; a tap on it is the left
     * soft key (BaseScreen.handlePointer).
     */
    public void drawBottomBar(Graphics g, String label)
    {
        // Resets the clip, so the bar is drawn even when a screen left a smaller clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202050);
        g.fillRect(0, screenHeight - BAR_HEIGHT, screenWidth, BAR_HEIGHT);
        if (label != null) {
            font.drawString(g, label, screenWidth >> 1, screenHeight - (BAR_HEIGHT + font.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void setCursorPosition(int x, int y)
    {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Draws the pointer of a phone without touch: an arrow with its tip at the cursor.
     */
    static void drawCursor(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFF00);
        // A 14 pixel yellow arrow with a black outline, so it shows on light and dark cards.
        g.fillTriangle(cursorX, cursorY, cursorX + 14, cursorY + 6, cursorX + 6, cursorY + 14);
        g.setColor(0);
        g.drawLine(cursorX, cursorY, cursorX + 14, cursorY + 6);
        g.drawLine(cursorX + 14, cursorY + 6, cursorX + 6, cursorY + 14);
        g.drawLine(cursorX + 6, cursorY + 14, cursorX, cursorY);
    }

    protected void hideNotify()
    {
        // Ends the loop and silences sound first, then lets the screen pause; the Minesweeper test
        // checks that hidden time is not counted.
        stop();
        soundPlayer.stop();
        if (overlay != null) {
            overlay.onHide();
        }
    }

    protected void showNotify()
    {
        // The screen's timer restarts before the loop thread runs frames again.
        if (overlay != null) {
            overlay.startTimer();
        }
        start();
    }

    /**
     * @return the text of the key in /texts.txt, or the key itself when it has none
     */
    static String getText(String key)
    {
        if (texts == null) {
            texts = new Hashtable();
            try {
                // A missing resource gives null, and the read then throws into the catch below,
                // which leaves the table empty.
                InputStream input = GameMenu.class.getResourceAsStream("/texts.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = input.read(); b != -1; b = input.read()) {
                    bytes.write(b);
                }
                input.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    // trim also drops the carriage return of Windows line ends. A line needs a key
                    // before its first '='; lines without one, or starting with '=', are skipped,
                    // and a repeated key keeps its last value.
                    String line = all.substring(start, end).trim();
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        texts.put(line.substring(0, equals), line.substring(equals + 1));
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
                // without the texts every label shows its key
            }
        }
        String text = (String)texts.get(key);
        // An unknown key is shown as the key itself.
        return text == null ? key : text;
    }

    static Image getImage(String name)
    {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            // Turns any failure into an unchecked error that names the image.
            throw new RuntimeException("image " + name + ": " + e);
        }
    }

    /**
     * Sound and animation start on; a stored record replaces the defaults.
     */
    private static void loadSettings()
    {
        // Defaults to on; a stored record overwrites them.
        recordData[0] = 1;
        recordData[1] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(settingsName, false);
            // getRecord returns a copy of the bytes, so the store can be closed before they are
            // read.
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // A record shorter than 22 ints stops at the EOFException; the ints read so far stay,
            // and the rest keep their defaults.
            for (int i = 0; i < recordData.length; i++) {
                recordData[i] = data.readInt();
            }
        } catch (Exception e) {
            // no settings stored yet
        }
        // Runs with or without a stored record, so the cards always follow the animation option.
        CardSprite.animated = recordData[1] != 0;
    }

    static void saveSettings()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (int i = 0; i < recordData.length; i++) {
                data.writeInt(recordData[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(settingsName, true);
            // The first record added to a new store gets id 1, which loadSettings and later saves
            // use.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the settings are not saved if the record store fails
        }
    }

    static void incrementSetting(int index)
    {
        // Counts a statistic and stores it at once, so the count survives if the program is
        // killed.
        recordData[index]++;
        saveSettings();
    }
}
