import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen for Freecell. Slots 0 to 3 are the free cells and slots 4 to 7 are the foundations,
 * one per suit, indexed as 4 + suit. The eight columns hold the tableau, and the last element of
 * each column is its top card.
 */
public final class FreecellScreen extends BaseScreen
{
    private CardSprite[] cards;
    private CardSprite[] slots;
    private int[] columnX;
    /** Saves for each free cell if it is possible to move a card there. */
    private boolean[] slotEnabled;
    /**
     * True while a multi-card stack is picked up. Free cells are then drawn as disabled and pointer
     * presses on the top row are ignored.
     */
    private boolean multiCardStack;
    private Vector[] columns;
    /**
     * True when the cursor is in the free cell and foundation row (cursorColumn applies). False
     * when it is in the columns (selectedColumn applies).
     */
    private boolean inTopRow;
    private byte selectedColumn;
    private byte cursorColumn;
    /**
     * Source of the picked-up cards: a slot index when stackMove is false, a column index when it
     * is true, and -1 when nothing is picked up.
     */
    private byte movingFrom = -1;
    private boolean stackMove;
    /**
     * Index in the source column of the first picked-up card; every card from here to the column
     * end moves together.
     */
    private byte stackStart;
    private int movingCount;
    private int columnsLeft;
    private int columnTop;
    private int columnSpacing;
    private int cardSpacing;
    /**
     * Name of the record store that holds the saved game in record 1.
     */
    public static String recordName = "Solitaire";
    private Image freeCellImage;
    /**
     * Largest stack that fits into an empty column and onto a card; both are set by updateCounts.
     */
    private int maxToEmptyColumn;
    private int maxToCard;
    /**
     * Rank that may go to the foundations next; sendFinishedCardsHome recomputes it.
     */
    private int foundationRank;
    private boolean pendingAutoMove = false;
    private boolean won = false;
    /**
     * Cards flying to a foundation; they enter their foundation slot only after all animations
     * finish.
     */
    private Vector foundationQueue = new Vector();

/**
 * Creates the cards and computes the positions of the free cells and columns.
 */
    public FreecellScreen(GameMenu gameMenu, String subTitle)
    {
        super(gameMenu, subTitle);
        // Card images must be loaded before any CardSprite is configured or drawn.
        CardSprite.loadImages();
        freeCellImage = GameMenu.getImage("free_cell");
        // create all 52 cards
        int suit = 0;
        int rank = 0;
        screenId = 1;
        cards = new CardSprite[52];
        for (int c = 0; c < 52; c++) {
            cards[c] = new CardSprite();
            cards[c].configure(suit, rank, c);
            rank++;
            if (rank > 12) {
                rank = 0;
                suit++;
            }
        }
        // create card positions for all columns
        slots = new CardSprite[8];
        columns = new Vector[8];
        for (int c = 0; c < 8; c++) {
            columns[c] = new Vector();
        }
        // 544 is eight columns of two card widths (34 px each). On wider screens the column pitch
        // is fixed at 68 and the whole block is centred.
        if (544 < GameMenu.layoutBounds[2]) {
            columnSpacing = 272;
            columnSpacing = CardSprite.divideRounded(columnSpacing, 8);
            columnsLeft = (GameMenu.layoutBounds[2] - 544) / 2 + (columnSpacing >> 1);
            columnSpacing += 34;
        } else {
            // On narrower screens the free width beyond eight cards is split into eight gaps. For
            // example, a width of 320 gives (320 - 272) / 8 = 6, so the pitch is 40 and the first
            // column starts 3 px in.
            columnSpacing = GameMenu.layoutBounds[2] - 272;
            columnSpacing = CardSprite.divideRounded(columnSpacing, 8);
            columnsLeft = GameMenu.layoutBounds[0] + (columnSpacing >> 1);
            columnSpacing += 34;
        }
        // Columns start below the top row: one card height (50) plus an 8 px gap.
        columnTop = GameMenu.layoutBounds[1] + 50 + 8;
        columnX = new int[8];
        slotEnabled = new boolean[8];
        int columnXLeft = columnsLeft;
        // Free cells are packed from the left edge at 36 px steps, so they do not follow the
        // column pitch.
        for (int i = 0; i < 4; i++) {
            columnX[i] = columnXLeft;
            columnXLeft += 36;
        }
        // Foundations are packed from the last column's x leftwards, so slot 7 lines up with
        // column 7.
        int columnXRight = columnsLeft + columnSpacing * 7;
        for (int i = 7; i > 3; i--) {
            columnX[i] = columnXRight;
            columnXRight -= 36;
        }
        
        GameMenu.soundPlayer.stop();
    } 

    /**
     * Restores a saved game or deals a new game.
     * @param mode 0 restores the saved game, 1 deals a new game
     */

    public final void restoreOrDeal(int mode)
    {
        // Both branches rebuild all columns, so callers need not clear them first.
        won = false;
        if (mode == 0) {
            // remove all cards from columns
            for (byte col = 0; col < 8; col++) {
                columns[col].removeAllElements();
            }
            
            // open record store
            RecordStore recordStore = null;
            ByteArrayInputStream byteInput = null;
            DataInputStream dataInput = null;

            try {
                // The record layout must match saveGame field by field and in the same order. Any
                // change there must be mirrored here, or saves from the other layout will be read
                // wrongly.
                recordStore = RecordStore.openRecordStore(recordName, false);
                byteInput = new ByteArrayInputStream(recordStore.getRecord(1));
                dataInput = new DataInputStream(byteInput);
                // read and restore state variables
                multiCardStack = dataInput.readBoolean();
                inTopRow = dataInput.readBoolean();
                selectedColumn = dataInput.readByte();
                cursorColumn = dataInput.readByte();
                movingFrom = dataInput.readByte();
                stackStart = dataInput.readByte();
                movingCount = dataInput.readInt();
                maxToEmptyColumn = dataInput.readInt();
                maxToCard = dataInput.readInt();
                foundationRank = dataInput.readInt();
                stackMove = dataInput.readBoolean();
                // read and restore free cells
                for (int i = 0; i < 8; i++) {
                    // -1 marks an empty slot, and no card flags follow it in the stream.
                    byte cardId = dataInput.readByte();
                    if (cardId == -1) {
                        slots[i] = null;
                    } else {
                        slots[i] = cards[cardId];
                        slots[i].setPosition(columnX[i], GameMenu.layoutBounds[1]);
                        slots[i].faceUp = dataInput.readBoolean();
                        slots[i].raised = dataInput.readBoolean();
                        slots[i].enlarged = dataInput.readBoolean();
                    }
                }
                // read and restore slot enabled array
                for (int i = 0; i < 8; i++) {
                    slotEnabled[i] = dataInput.readBoolean();
                }
                // read and restore column cards
                for (int i = 0; i < 8; i++) {
                    Vector localColumn = columns[i];
                    // A stored count of 0 leaves the column empty.
                    byte cardCount = dataInput.readByte();
                    for (int j = 0; j < cardCount; ++j) {
                        byte cardId = dataInput.readByte();
                        localColumn.addElement(cards[cardId]);
                        cards[cardId].faceUp = dataInput.readBoolean();
                        cards[cardId].raised = dataInput.readBoolean();
                        cards[cardId].enlarged = dataInput.readBoolean();
                    }
                }
            } catch (Exception e) {
                // a missing or damaged record keeps what has been read so far
            } finally {
                // clean up streams and record store
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                        if (dataInput != null) {
                            dataInput.close();
                        }
                        if (byteInput != null) {
                            byteInput.close();
                        }
                    } catch (Exception ex) {}
                }
                System.gc();
            } 
            // Card positions are not saved; they are rebuilt from the column order.
            layoutCards();
            // changeRow returns at once when inTopRow already matches the target row. The flag
            // is therefore flipped first, so the call really places the cursor in the restored
            // row.
            if (inTopRow) {
                inTopRow = false;
                changeRow(0);
            } else {
                inTopRow = true;
                changeRow(1);
            }
        } else if (mode == 1) {
            // clear free cells
            for (byte i = 0; i < 8; i++) {
                slots[i] = null;
                slotEnabled[i] = true;
            }
            multiCardStack = false;
            // remove all cards from columns
            for (byte col = 0; col < 8; col++) {
                columns[col].removeAllElements();
            }
            // reset all cards
            for (byte i = 0; i < 52; i++) {
                // raised is cleared here because the deal below uses it as a "card already dealt"
                // mark.
                cards[i].reset();
                cards[i].enlarged = false;
            } 
            System.gc();
            // deal 6 random cards to each column, "raised" marks the dealt cards
            for (byte col = 0; col < 8; col++) {
                for (byte row = 0; row < 6; row++) {
                    // If the drawn card is taken, probe upwards for a free one and wrap to index 0
                    // at the end. With 52 cards and only 48 drawn, a free card always exists.
                    byte index = (byte) RandomUtil.nextInt(0, 51);
                    if (cards[index].raised) {
                        while ((index < 52) && cards[index].raised) {
                            index++;
                        }
                        if (index == 52) {
                            index = 0;
                            while ((index < 52) && cards[index].raised) {
                                index++;
                            }
                        }
                    }
                    columns[col].addElement(cards[index]);
                    cards[index].raised = true;
                }
            }
            // deal remaining 4 cards to the first 4 columns
            byte col = 0;
            for (byte i = 0; i < 52; i++) {
                if (!cards[i].raised) {
                    columns[col].addElement(cards[i]);
                    col++;
                    if (col > 7) {
                        col = 0;
                    }
                }
                // Clears the dealt mark on every card, whether it was dealt just now or before.
                cards[i].raised = false;
            }
            selectedColumn = 0;
            // set cursor column
            cursorColumn = 0;
            movingFrom = -1;
            layoutCards();    
            updateCounts();
            // start with the cursor in the columns
            inTopRow = true;
            changeRow(1);
            // The new deal is saved at once, so it can be restored even if the game ends abruptly.
            saveGame();
            GameMenu.incrementSetting(11);
        }        
        // Deals and restores can already have finished cards on top; they start flying home
        // immediately.
        needsRedraw = true;
        // make sure that all finished cards are returned immediately home
        sendFinishedCardsHome();
    } 

    /**
     * Renders the game screen.
     * @param g
     */
    public final void render(Graphics g)
    {
        if (needsRedraw) {
            needsRedraw = false;
            // The scene is drawn into the off-screen scene image only when needsRedraw is set;
            // otherwise the previous frame is reused.
            final Graphics gb = GameMenu.sceneImage.getGraphics();
            gb.drawImage(GameMenu.backgroundImage, 0 , 0, Graphics.LEFT|Graphics.TOP);
            GameMenu.font.drawString(gb, title, (GameCanvas.screenWidth >> 1), 0, Graphics.TOP|Graphics.HCENTER);
            // draw free cells and moving cards
            int topY = GameMenu.layoutBounds[1];
            for (int i = 0; i < 8; i++) {
                // A card that is animating is skipped here and drawn by CardSprite.drawAll on top
                // of everything else.
                if (slots[i] != null && !slots[i].isMoving()) {
                    slots[i].draw(gb);
                } else {
                    // The free cell image is a strip of 34 px frames. The clip window plus a
                    // negative x offset selects one frame.
                    gb.setClip(columnX[i], topY, 34, 50);
                    if (i < 4) {
                        // Free cells use frame 1 while usable (no stack picked up, or the cell
                        // enabled) and frame 0 otherwise.
                        int frame = 0;
                        if (!multiCardStack || slotEnabled[i]) {
                            frame++;
                        }
                        gb.drawImage(freeCellImage, columnX[i] - frame * 34, topY, Graphics.LEFT|Graphics.TOP);
                    } else {
                        // Empty foundations use frames 2 to 5, one per slot.
                        gb.drawImage(freeCellImage, columnX[i] - (2 + i - 4) * 34, topY, Graphics.LEFT|Graphics.TOP);
                    }
                    gb.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
            // draw card columns
            for (int col = 0; col < 8; col++) {
                int count = columns[col].size();
                if (count != 0) {
                    Vector localColumn = columns[col];
                    for (int row = 0; row < count; row++) {
                        CardSprite card = (CardSprite)localColumn.elementAt(row);
                        if (!card.isMoving()) {
                            card.draw(gb);
                        }
                    }
                }
            }
            CardSprite.drawAll(gb);
        }
        g.drawImage(GameMenu.sceneImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (canvas.touchSupport) {
            canvas.drawBottomBar(g, GameMenu.getText("MENU"));
        } else {
            // draw the menu cursor
            GameMenu.drawCursor(g);
        }
    } 

    public final void release()
    {
        // The game is saved before the references are dropped, so leaving the screen keeps the
        // position.
        saveGame();
        for (int i = 0; i < 8; i++) {
            columns[i].removeAllElements();
            columns[i] = null;
        }
        columns = null;
        slots = null;
        slotEnabled = null;
        cards = null;
        CardSprite.releaseImages();
        freeCellImage = null;
        System.gc();
    } 
    
    /**
     * Computes the vertical card spacing and places all cards in all columns.
     */

    private void layoutCards()
    {
        int maxCount = 0;
        for (int col = 0; col < 8; col++) {
            if (maxCount < columns[col].size()) {
                maxCount = columns[col].size();
            }
        }
        if (maxCount > 0) {
            // Spacing is fitted so the longest column reaches the bottom of the layout area, then
            // clamped to 8..25 px. With an empty board it is 25.
            cardSpacing = (GameMenu.layoutBounds[3] - columnTop) / maxCount;
        } else {
            cardSpacing = 25;
        }
        if (cardSpacing > 25) {
            cardSpacing = 25;
        }
        if (cardSpacing < 8) {
            cardSpacing = 8;
        }
        int columnX = columnsLeft;
        byte col = 0;
        while (col < 8) {
            int count = columns[col].size();
            if (count != 0) {
                Vector localColumn = columns[col];
                int y = columnTop;
                int row = 0;
                while (row < count) {
                    CardSprite card = (CardSprite)localColumn.elementAt(row);
                    card.setPosition(columnX, y);
                    // Every card in a column is shown face up; the game has no hidden cards.
                    card.faceUp = true;
                    row++;
                    y += cardSpacing;
                }
            }
            col++;
            columnX += columnSpacing;
        }
    } 
    
    /**
     * Moves the cursor between the free cell row and the columns.
     * @param row 0 moves to the free cell row, 1 moves to the columns
     */

    private void changeRow(int row)
    {
        boolean moveIsPossible = false;
        switch (row) {
        // move to the free cell row
        case 0:
            // Entering the top row is refused while already there, or while a multi-card stack is
            // picked up, because such a stack cannot go into a free cell.
            if (inTopRow || multiCardStack) {
                return;
            }
            inTopRow = true;
            // an empty disabled free cell or a raised card cannot take the cursor
            if (slots[cursorColumn] == null && !slotEnabled[cursorColumn]
                    || slots[cursorColumn] != null && slots[cursorColumn].raised) {
                int cursorX = GameMenu.cursorX;
                int cursorY = GameMenu.cursorY;
                byte column = cursorColumn;
                // search the first usable slot from the left
                cursorColumn = -1;
                moveCursor(3, true);
                if (cursorX == GameMenu.cursorX && cursorY == GameMenu.cursorY) {
                    // no usable slot, stay in the columns
                    cursorColumn = column;
                    inTopRow = false;
                    return;
                }
                return;
            }
            GameMenu.setCursorPosition(columnX[cursorColumn] + 17, GameMenu.layoutBounds[1] + 25);
            return;

        // move to the columns
        case 1:
            if (!inTopRow) {
                return;
            }
            inTopRow = false;
            // An empty column is a target only when nothing is picked up or the stack fits into an
            // empty column (movingCount <= maxToEmptyColumn).
            if (columns[selectedColumn].size() == 0) {
                // selected column is empty
                if (movingFrom == -1 || movingCount <= maxToEmptyColumn) {

                    moveIsPossible = true;
                }
            } else {
                // selected column is not empty
                // it is possible to place a card or stack when top card is not raised
                if (!((CardSprite)columns[selectedColumn].lastElement()).raised) {
                    moveIsPossible = true;
                }
            }
            if (moveIsPossible) {

                showSelection();
                return;
            } else {
                int cursorX = GameMenu.cursorX;
                int cursorY = GameMenu.cursorY;
                byte column = selectedColumn;
                // search the first usable column from the left
                selectedColumn = -1;
                moveCursor(3, true);
                if (cursorX == GameMenu.cursorX && cursorY == GameMenu.cursorY) {
                    // no usable column, stay in the free cell row
                    selectedColumn = column;
                    inTopRow = true;
                }
            }
        } 
    } 

    /**
     * Moves the cursor to the next usable free cell or column.
     * @param direction 2 moves left, 3 moves right
     * @param noWrap if false the search wraps around at the end
     */
    private void moveCursor(int direction, boolean noWrap)
    {
        boolean moveIsPossible = false;
        switch (direction) {
        // cursor/selection left
        case 2:
            if (inTopRow) {
                for (int col = cursorColumn - 1; col >= 0; col--) {
                    // A slot qualifies when it is an enabled empty free cell, or any slot whose
                    // card is not raised. Empty foundations are never cursor targets.
                    if ((col < 4 || (col >= 4 && slots[col] != null)) && slots[col] == null && slotEnabled[col] || 
                        slots[col] != null && !slots[col].raised) {
                        cursorColumn = (byte)col;
                        GameMenu.setCursorPosition(columnX[col] + 17, GameMenu.layoutBounds[1] + 25);
                        moveIsPossible = true;
                        break;
                    }
                }
            } else {
                if (selectedColumn > 0) {
                    for (int col = selectedColumn - 1; col >= 0; col--) {
                        if (columns[col].size() == 0) {
                            // selected column is empty
                            if (movingFrom == -1 || movingCount <= maxToEmptyColumn) {
                                selectedColumn = (byte)col;
                                showSelection();
                                moveIsPossible = true;
                                break;
                            }
                        } else {
                            // selected column is not empty
                            // select when top card is not raised
                            if (!((CardSprite)columns[col].lastElement()).raised) {
                                selectedColumn = (byte)col;
                                showSelection();
                                moveIsPossible = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Wrap-around sets the index just past the far end and searches again with
            // noWrap true, so it recurses at most once.
            if (!moveIsPossible && !noWrap) {
                if (inTopRow) {
                    // 8 is one past the last slot, so the leftward search starts at slot 7.
                    cursorColumn = 8;
                } else {
                    selectedColumn = 8;
                }
                // wrap around and search from the right end
                moveCursor(2, true);
            }
            break;
        // cursor/selection right
        case 3:
            if (inTopRow) {
                for (int col = cursorColumn + 1; col < 8; col++) {
                    if ((col < 4 || (col >= 4 && slots[col] != null)) && slots[col] == null && slotEnabled[col] || 
                        slots[col] != null && !slots[col].raised) {
                        cursorColumn = (byte)col;
                        GameMenu.setCursorPosition(columnX[col] + 17, GameMenu.layoutBounds[1] + 25);
                        moveIsPossible = true;
                        break;
                    }
                }
            } else {
                if (selectedColumn < 7) {
                    for (int col = selectedColumn + 1; col < 8; col++) {
                        if (columns[col].size() == 0) {
                            // selected column is empty
                            if (movingFrom == -1 || movingCount <= maxToEmptyColumn) {
                                selectedColumn = (byte)col;
                                showSelection();
                                moveIsPossible = true;
                                break;
                            }
                        } else {
                            // selected column is not empty
                            // select when top card of column is not raised
                            if (!((CardSprite)columns[col].lastElement()).raised) {
                                selectedColumn = (byte)col;
                                showSelection();
                                moveIsPossible = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!moveIsPossible && !noWrap) {
                if (inTopRow) {
                    // -1 is one before the first slot, so the rightward search starts at slot 0.
                    cursorColumn = -1;
                } else {
                    selectedColumn = -1;
                }
                // wrap around and search from the left end
                moveCursor(3, true);
            }
            break;

        }
    } 

    
    /**
     * Places the cursor on the selected column.
     */
    private void showSelection()
    {
        if (inTopRow) {
            return;
        }
        // 17 and 25 are half a card's width and height, so the cursor sits on the card centre.
        if (columns[selectedColumn].size() == 0) {
            // selected column is empty
            GameMenu.setCursorPosition(columnsLeft + columnSpacing * selectedColumn + 17,
                                  columnTop + 25);
            return;
        }
        // selected column is not empty
        CardSprite lastCard = (CardSprite)columns[selectedColumn].lastElement();
        GameMenu.setCursorPosition(lastCard.posX + 17, lastCard.posY + 25);
    } 
    
    /**
     * Advances the card animations and handles the last key press.
     */
    public final void update()
    {
        // cards are still moving
        if (CardSprite.updateAll()) {
            pendingAutoMove = true;
            needsRedraw = true;
        } else if (pendingAutoMove) {
            GameMenu.soundPlayer.stop();
            // place the cards that arrived at the foundations
            if (foundationQueue.size() > 0) {
                // Queued cards become foundation slots only now, so the foundation image stays
                // visible until the card lands on it.
                for (int i = foundationQueue.size() - 1; i >= 0; i--) {
                    CardSprite card = (CardSprite)foundationQueue.elementAt(i);
                    slots[4 + card.suit] = card;
                } 
                foundationQueue.removeAllElements();
            } 
            // A win stops further processing, and the message below is shown only once the last
            // cards have landed.
            if (sendFinishedCardsHome()) {
                won = true;
                needsRedraw = true;
                pendingAutoMove = false;
                return;
            } 
            // drop the selection and recompute the possible moves
            movingFrom = -1;
            boolean wasInTopRow = inTopRow;
            // inTopRow is forced to true so updateMoveState clears all marks instead of returning
            // early, because movingFrom is already -1. The real value is then restored.
            inTopRow = true;
            updateMoveState(false, null);
            inTopRow = wasInTopRow;
            layoutCards();
            updateCounts();
            showSelection();
            pendingAutoMove = false;
            needsRedraw = true;
        } 
        // The win menu is shown in place of handling a key in this frame.
        if (won && !pendingAutoMove) {
            GameMenu.soundPlayer.play(13, 1);
            String[] choices = {GameMenu.getText("OK")};
            canvas.showStringMenu(
                    8,
                    null,
                    GameMenu.font.wrapText(GameMenu.getText("WIN_MSG"), GameMenu.layoutBounds[2]),
                    choices);
            GameMenu.incrementSetting(12);
            return;
        }
        int keyCode = canvas.mapKey(GameCanvas.lastKey);
        switch (keyCode) {
        case 2:
            changeRow(0);
            break;
        case 3:
            changeRow(1);
            break;
        case 4:
            moveCursor(2, false);
            break;
        case 5:
            moveCursor(3, false);
            break;
        case 6:
        case 7:
            // Stack growing or shrinking only applies to a stack picked up from a column.
            if (!pendingAutoMove && !inTopRow && movingFrom >= 0 && stackMove) {
                stepStack(0);
            } 
            break;
        case 8:
        case 9:
            if (!pendingAutoMove && !inTopRow && movingFrom >= 0 && stackMove) {
                stepStack(1);
            } 
            break;
        case 10:
            if (!pendingAutoMove) {
                if (inTopRow) {
                    if (slots[cursorColumn] == null) {
                        // cursor in empty slot
                        if (movingFrom != -1) {
                            // A one-card stack from a column goes into the free cell. A multi-card
                            // stack never gets here, because the cells are disabled for it.
                            if (stackMove) {
                                CardSprite card = (CardSprite)columns[movingFrom].lastElement();
                                columns[movingFrom].removeElementAt(columns[movingFrom].size() - 1);
                                slots[cursorColumn] = card;
                                card.moveWithMode(columnX[cursorColumn], GameMenu.layoutBounds[1], 2);
                                card.enlarged = false;
                            } else {
                                slots[movingFrom].enlarged = false;
                                slots[movingFrom].moveWithMode(columnX[cursorColumn], GameMenu.layoutBounds[1], 1);
                                slots[cursorColumn] = slots[movingFrom];
                                slots[movingFrom] = null;
                            }
                            needsRedraw = true;
                            movingFrom = -1;
                        }
                    } else {
                        // cursor in occupied slot
                        if (movingFrom == -1 && cursorColumn < 4) {
                            movingFrom = cursorColumn;
                            slots[cursorColumn].enlarged = true;
                            stackMove = false;
                            updateMoveState(true, slots[cursorColumn]);
                            needsRedraw = true;
                        } else if (movingFrom != -1) {
                            // Choosing the same free cell again without a stack drops the
                            // selection (else branch). Any other target in the top row is only
                            // acted on if it is a foundation.
                            if (cursorColumn != movingFrom || stackMove) {
                                // move card to finished stack
                                if (cursorColumn > 3) {
                                    if (stackMove) {
                                        CardSprite card = (CardSprite)columns[movingFrom].lastElement();
                                        columns[movingFrom].removeElementAt(columns[movingFrom].size() - 1);
                                        card.moveWithMode(columnX[cursorColumn], GameMenu.layoutBounds[1], 2);
                                        card.enlarged = false;
                                        // The card is removed from its source now, but it is
                                        // stored in its foundation slot only after the animation,
                                        // in update.
                                        foundationQueue.addElement(card);
                                        movingFrom = -1;
                                    } else {
                                        slots[movingFrom].enlarged = false;
                                        slots[movingFrom].moveWithMode(columnX[cursorColumn], GameMenu.layoutBounds[1], 0);
                                        foundationQueue.addElement(slots[movingFrom]);
                                        slots[movingFrom] = null;
                                        movingFrom = -1;
                                    }
                                }
                            } else {
                                slots[cursorColumn].enlarged = false;
                                updateMoveState(false, null);
                                movingFrom = -1;
                            }
                            needsRedraw = true;
                        }
                    } 
                } else {
                    moveSelectedCards();
                }
            }
            break;
        case 12:
        case 13:
            if (!pendingAutoMove) {
                canvas.showRestartMenu();
            } 
            break;
        }
        // Marks the key as consumed so it is not handled again next frame.
        GameCanvas.lastKey = 999999;
    } 
    
    /**
     * Saves the current game state.
     */

    private void saveGame()
    {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteOutput = null;
        DataOutputStream dataOutput = null;
        try {
            // The store is created if missing. The field order here defines the record layout read
            // by restoreOrDeal.
            recordStore = RecordStore.openRecordStore(recordName, true);
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            // write state variables
            dataOutput.writeBoolean(multiCardStack);
            dataOutput.writeBoolean(inTopRow);
            dataOutput.writeByte(selectedColumn);
            dataOutput.writeByte(cursorColumn);
            dataOutput.writeByte(movingFrom);
            dataOutput.writeByte(stackStart);
            dataOutput.writeInt(movingCount);
            dataOutput.writeInt(maxToEmptyColumn);
            dataOutput.writeInt(maxToCard);
            dataOutput.writeInt(foundationRank);
            dataOutput.writeBoolean(stackMove);
            // cards on their way home are saved on their foundations
            for (int i = 0; i < foundationQueue.size(); i++) {
                CardSprite card = (CardSprite)foundationQueue.elementAt(i);
                slots[4 + card.suit] = card;
            }
            // write free cells
            for (int i = 0; i < 8; i++) {
                if (slots[i] == null) {
                    // -1 marks an empty slot; card ids are 0 to 51, so they never collide with it.
                    dataOutput.writeByte(-1);
                } else {
                    dataOutput.writeByte(slots[i].id);
                    dataOutput.writeBoolean(slots[i].faceUp);
                    dataOutput.writeBoolean(slots[i].raised);
                    dataOutput.writeBoolean(slots[i].enlarged);
                }
            }
            // write state of empty cells
            for (int i = 0; i < 8; i++) {
                dataOutput.writeBoolean(slotEnabled[i]);
            }
            // write column cards
            for (int col = 0; col < 8; col++) {
                Vector localColumn = columns[col];
                int size = localColumn.size();
                // Sizes and ids are written as bytes; at most 52 cards can be in a column, which
                // fits.
                dataOutput.writeByte(size);
                for (int row = 0; row < size; row++) {
                    CardSprite card = (CardSprite)localColumn.elementAt(row);                    
                    dataOutput.writeByte(card.id);
                    dataOutput.writeBoolean(card.faceUp);
                    dataOutput.writeBoolean(card.raised);
                    dataOutput.writeBoolean(card.enlarged);
                }
            }
            // add or update record
            byte[] record = byteOutput.toByteArray();
            // The first save adds record 1, and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            // the game is not saved if the record store fails
        } finally {
            // clean up streams and record store
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                    if (dataOutput != null) {
                        dataOutput.close();
                    }
                    if (byteOutput != null) {
                        byteOutput.close();
                    }
                } catch (Exception ex) {}
            }
            System.gc();
        } 
    } 

    public final void newGame(int action)
    {
        // Action 0 deals a new game; any other action restores the saved one.
        if (action == 0) {
            restoreOrDeal(1);
        } else {
            restoreOrDeal(0);
            GameMenu.incrementSetting(11);
        }
    } 


    public final void refreshCursor()
    {
        showSelection();            
    }

    public final void deleteSavedGame()
    {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ex) {
        }
    } 

    private void moveSelectedCards()
    {
        Vector newColumn = columns[selectedColumn];
        if (movingFrom == -1) {
            // nothing picked up yet: pick up the longest movable stack of the selected column
            int count = newColumn.size();
            if (count == 0) {
                return;
            }
            CardSprite movedCard = (CardSprite)newColumn.lastElement();
            if (count == 1) {
                movedCard.enlarged = true;
                stackStart = 0;
            } else {
                int row = newColumn.size() - 2;
                while (row >= 0) {
                    CardSprite card = (CardSprite)newColumn.elementAt(row);
                    if (!canStack(card, movedCard)) {
                        break;
                    }
                    row--;
                    movedCard = card;
                }
                // The loop stops one below the run, so row is moved back to its first card.
                row++;
                // set stack start index
                stackStart = (byte)row;
            }
            movingFrom = selectedColumn;
            stackMove = true;
            updateMoveState(true, movedCard);
            needsRedraw = true;
            return;
        }
        if (stackMove) {
            // Selecting the source column again puts the stack back down.
            if (selectedColumn == movingFrom) {
                updateMoveState(false, null);
                movingFrom = -1;
            } else {
                Vector oldColumn = columns[movingFrom];
                int moveToY = columnTop;
                // The destination is not checked here, because raised top cards and empty-column
                // limits have already kept the selection away from illegal targets.
                int moveToX = columnsLeft + columnSpacing * selectedColumn;
                if (newColumn.size() > 0) {
                    // moveTo last card in destination column
                    CardSprite lastCard = (CardSprite)newColumn.lastElement();
                    // Each card overlaps the one below it by 25 px, its animation target.
                    // layoutCards later rebuilds the final spacing.
                    moveToY = lastCard.posY + 25;
                }
                int moveDelay = 0;
                int row = stackStart;
                while (row < oldColumn.size()) {
                    CardSprite card = (CardSprite)oldColumn.elementAt(row);
                    card.enlarged = false;
                    card.moveTo(moveToX, moveToY, 0, moveDelay);
                    columns[selectedColumn].addElement(card);
                    // calculate moveTo of next card
                    moveToY += 25;
                    row++;
                    // A 3-step delay per card makes the stack follow its first card in sequence
                    // rather than all at once.
                    moveDelay += 3;
                }
                // Truncating the source column removes exactly the cards that were appended to the
                // destination.
                columns[movingFrom].setSize(stackStart);
            }
            needsRedraw = true;
            return;
        }
        int moveToY = columnTop;
        int moveToX = columnsLeft + columnSpacing * selectedColumn;
        if (newColumn.size() > 0) {
            // moveTo last card in destination column
            CardSprite lastCard = (CardSprite)newColumn.lastElement();
            moveToY = lastCard.posY + 25;
        }
        // Reached when the picked-up card comes from a free cell.
        CardSprite card = slots[movingFrom];
        card.enlarged = false;
        slots[movingFrom] = null;
        newColumn.addElement(card);
        card.moveWithMode(moveToX, moveToY, 3);
        needsRedraw = true;
    } 

    
    /**
     * Sets the mark state on the moving cards and raises all places where they cannot be put.
     *
     * @param marked if cards must be marked
     * @param basedOn compare all cards with this card
     */

    private void updateMoveState(boolean marked, CardSprite basedOn)
    {
        // From the top row only one card ever moves. From a column, everything above stackStart
        // moves and is marked.
        if (inTopRow) {
            movingCount = 1;
        } else {
            if (movingFrom < 0) {
                return;
            }
            // count cards that will be moved
            Vector localColumn = columns[movingFrom];
            int count = localColumn.size();
            movingCount = count - stackStart;
            for (int i = stackStart; i < count; i++) {
                CardSprite card = (CardSprite)localColumn.elementAt(i);
                // only change mark state
                card.enlarged = marked;
            }
        } 
        boolean raised;
        if (marked) {
            // more than one card can not be put into a free cell
            raised = (movingCount > 1);
            // a multi-card stack disables the top row in render, changeRow and pointer handling
            multiCardStack = (movingCount > 1);
        } else {
            raised = false;
            multiCardStack = false;
        } 
        // raise or lower free cells
        for (int col = 0; col < 8; col++) {
            if (slots[col] == null) {
                // empty free cell is enabled unless several cards are moving
                slotEnabled[col] = !raised;
            } else {
                // While marking, foundations are raised unless the card is the next rank of
                // their suit and only one card moves. For example, a suit 1 rank 4 card fits on
                // a suit 1 rank 3 foundation.
                if (marked && col >= 4) {
                    // a foundation accepts only the next card of its suit
                    slots[col].raised = (movingCount > 1 || basedOn.suit != slots[col].suit || basedOn.rank != slots[col].rank + 1);
                } else {
                    // The picked-up free cell card keeps its state.
                    if (slots[col].enlarged) {
                        continue;
                    }
                    if (marked) {
                        slots[col].raised = true;
                    } else {
                        slots[col].raised = raised;
                    }
                }
            }
        }
        // set mark state for all cards in all columns
        for (int col = 0; col < 8; col++) {
            Vector localColumn = columns[col];
            if (localColumn.size() == 0) {
                // empty column does not have to be marked
                continue;
            }
            if (col == movingFrom && !inTopRow) {
                // the source column keeps its state
                continue;
            }
            CardSprite card = (CardSprite)localColumn.lastElement();
            if (marked) {
                // raise the column if the moving cards cannot be put on its top card
                raised = !canStack(card, basedOn) || movingCount > maxToCard;
            } else {
                // all cards in all columns are not marked
                raised = false;
            } 
            for (int row = localColumn.size() - 1; row >= 0; row--) {
                card = (CardSprite)localColumn.elementAt(row);
                // No card is ever face down after layoutCards, so in practice the whole column
                // takes the column's state.
                if (!card.faceUp) {
                    // stop as soon as a face down card is encountered
                    break;
                }
                card.raised = raised;
            }
        } 
    } 


    /**
     * Computes how many cards can be moved at once into an empty column (maxToEmptyColumn)
     * and onto a card (maxToCard) from the free cells and empty columns.
     */

    private void updateCounts()
    {
        // first count number free cells
        int freeCount = 0;
        int emptyCount = 0;
        for (int i = 0; i < 4; i++) {
            if (slots[i] == null) {
                freeCount++;
            }
        } 
        // then count empty columns
        for (int i = 0; i < 8; i++) {
            if (columns[i].size() == 0) {
                emptyCount++;
            }
        } 
        
        // Each free cell doubles nothing; each empty column multiplies capacity. For example, with
        // 2 free cells and 1 empty column, maxToEmptyColumn is 3 and maxToCard is 6.
        maxToEmptyColumn = (freeCount + 1) * emptyCount;
        
        maxToCard = (freeCount + 1) * (emptyCount + 1);
    } 

    /**
     * Sends any finished card home.
     *
     * @return true when all cards are home
     */
    private boolean sendFinishedCardsHome()
    {
        // determine the rank that can be sent home next
        if (slots[4] != null && 
            slots[4 + 1] != null &&
            slots[4 + 2] != null && 
            slots[4 + 3] != null) {
            int i = 1;
            while (i <= 12) {
                if (slots[4].rank < i ||
                    slots[4 + 1].rank < i ||
                    slots[4 + 2].rank < i ||
                    slots[4 + 3].rank < i) {
                    // If every foundation shows rank 12, no i matches and the previous rank
                    // stays.
                    foundationRank = i;
                    break;
                }
                i++;
            }
        } else {
            // With any foundation empty, only rank 0 cards are sent home.
            foundationRank = 0;
        }
        
        boolean won = true;
        // move cards in free cells home
        for (int i = 0; i < 4; i++) {
            if (slots[i] != null) {
                // won is cleared by any card still outside the foundations, even one sent home in
                // this same call, so a win is reported one call later.
                won = false;
                // Any suit of the current rank is sent home, and it lands on the foundation of its
                // own suit.
                if (slots[i].rank == foundationRank) {
                    slots[i].moveWithMode(columnX[4 + slots[i].suit], GameMenu.layoutBounds[1], 0);
                    foundationQueue.addElement(slots[i]);
                    slots[i] = null;
                }
            }
        }
        // move top cards of columns home
        for (byte column = 0; column < 8; column++) {
            if (columns[column].size() > 0) {
                won = false;
                CardSprite card = (CardSprite)columns[column].lastElement();
                if (card.rank == foundationRank) {
                    card.moveWithMode(columnX[4 + card.suit], GameMenu.layoutBounds[1], 2);
                    foundationQueue.addElement(card);
                    columns[column].removeElementAt(columns[column].size() - 1);
                }
            }
        }
        return won;
    }

    /**
     * Changes the moving cards selection by adding or removing one card.
     * @param mode 0 adds the card above the stack, 1 removes the first card of the stack
     */

    private void stepStack(int mode)
    {
        Vector localColumn = columns[movingFrom];
        switch (mode) {
        case 0:
            // select one card more
            if (stackStart == 0) {
                return;
            }
            // check if card above can be stacked
            CardSprite card = (CardSprite)localColumn.elementAt(stackStart);
            stackStart--;
            CardSprite prevCard = (CardSprite)localColumn.elementAt(stackStart);
            // Growing is undone if the card above does not continue the alternating descending
            // run.
            if (canStack(prevCard, card)) {
                updateMoveState(true, prevCard);
                needsRedraw = true;
                selectedColumn = movingFrom;
                showSelection();
            } else {
                stackStart++;
            }
            break;
        case 1:
            // select one card less
            if (stackStart == localColumn.size() - 1) {
                return;
            }
            card = (CardSprite)localColumn.elementAt(stackStart);
            card.enlarged = false;
            stackStart++;
            updateMoveState(true, (CardSprite)localColumn.elementAt(stackStart));
            needsRedraw = true;
            selectedColumn = movingFrom;
            showSelection();
            break;
        } 
    } 

    /**
     * Checks if topCard can be put on bottomCard: other colour and one rank lower.
     * @return true when topCard can be placed upon bottomCard
     */
    private static boolean canStack(CardSprite bottomCard, CardSprite topCard)
    {

        // Suits 0 and 1 form one colour and suits 2 and 3 the other.
        if (!bottomCard.faceUp) {
            return false;
        } 
        if (((bottomCard.suit < 2 && topCard.suit >= 2) || 
            (bottomCard.suit >= 2 && topCard.suit < 2)) && 
            (bottomCard.rank - topCard.rank == 1)) {
            return true;
        } 
        return false;
    } 

    public final boolean handlePointer(int x, int y)
    {
        // Half the gap between cards; presses in it count for the nearer column.
        int halfSpacing = (columnSpacing - 34) / 2;
        if (super.handlePointer(x, y)) {
            // already handled
            return true;
        }
        
        // check for click in lower area
        for (byte column = 0; column < 8; column++) {
            Vector localColumn = columns[column];
            if (localColumn.size() == 0) {
                // empty column was clicked check if x is okay
                if (x >= columnsLeft + columnSpacing * column - halfSpacing &&
                    x <= columnsLeft + columnSpacing * column + 34 + halfSpacing) {
                    if (y >= columnTop) {
                        if (canvas.touchSupport) {
                            // search from a neighbour column whether the empty column can be selected
                            // Probing from a neighbour with a one-step search tells whether the
                            // empty column is a usable target. If it is not, and the press came
                            // from the top row, the press is ignored.
                            if (column < 3) {
                                selectedColumn = (byte)(column + 1);
                                moveCursor(2, true);
                            } else {
                                selectedColumn = (byte)(column - 1);
                                moveCursor(3, true);
                            }
                            boolean moveIsPossible = (selectedColumn == column);
                            if (!moveIsPossible && !inTopRow) {
                                return false;
                            }
                            inTopRow = false;
                            // Key 53 is fed to the canvas as if pressed, so the select action runs
                            // through update like a key press.
                            selectedColumn = column;
                            canvas.keyPressed(Canvas.KEY_NUM5);
                        } else if (selectedColumn == column && !inTopRow) {
                            canvas.keyPressed(Canvas.KEY_NUM5);
                        } else {
                            inTopRow = false;
                            selectedColumn = column;
                            showSelection();
                        }
                        return true;
                    } 
                } 
            } else {
                // non-empty column was clicked check if x is okay
                CardSprite lastCard = (CardSprite)localColumn.lastElement();
                if (x >= lastCard.posX - halfSpacing &&
                    x < lastCard.posX + 34 + halfSpacing) {
                    if (canvas.touchSupport) {
                        // On touch screens the first press selects and picks up or drops at once.
                        // The hit area reaches 25 px below the top card.
                        if (y > columnTop && y <= lastCard.posY + 50 + 25) {
                            // check marked state
                            if (lastCard.raised) {
                                return false;
                            }
                            // First: select column
                            inTopRow = false;
                            selectedColumn = column;
                            // Second: pick up or drop the cards
                            moveSelectedCards();
                            // Third: shorten the picked up stack to the clicked card
                            if (selectedColumn == movingFrom && localColumn.size() > 1) {
                                CardSprite currentCard = (CardSprite)localColumn.elementAt(0);
                                CardSprite nextCard = (CardSprite)localColumn.elementAt(1);
                                int i = 2;
                                while (y < currentCard.posY || y > nextCard.posY) {
                                    if (currentCard.enlarged) {
                                        stepStack(1);
                                    }
                                    currentCard = nextCard;
                                    if (i >= localColumn.size()) {
                                        return true;
                                    }
                                    nextCard = (CardSprite)localColumn.elementAt(i);
                                    i++;
                                }
                                return true;
                            } else {
                                return true;
                            }
                        }
                        // A touch press in this column's x range but outside its y range ends the
                        // column search without checking the top row.
                        break;
                    }
                    // non-touch interface
                    if (y >= lastCard.posY - 25 &&
                        y <= lastCard.posY + 50 + 25) {
                        if (!lastCard.raised) {
                            if (selectedColumn == column && !inTopRow) {
                                canvas.keyPressed(Canvas.KEY_NUM5);
                            } else {
                                inTopRow = false;
                                selectedColumn = column;
                                showSelection();
                            }
                            return true;
                        } 
                        return false;
                    }
                    // Presses above or below the top card's band grow or shrink the picked-up
                    // stack.
                    if (lastCard.enlarged) {
                        // step through one card at a time
                        if (y <= lastCard.posY - 25) {
                            stepStack(0);
                        } else {
                            stepStack(1);
                        }
                    }
                }
            } 
        } 
        
        // check for click in upper area
        int topY = GameMenu.layoutBounds[1];
        // The top row cannot be used while a multi-card stack is picked up.
        if (multiCardStack) {
            // no use to continue
            return false;
        }
        for (byte i = 0; i < 8; i++) {
            if (slots[i] == null) {
                // empty slot was clicked check if x is okay
                if (x >= columnX[i] &&
                    x <= columnX[i] + 34) {
                    // check if y is okay
                    if (y >= topY &&
                        y <= topY + 50) {
                        if (i >= 4) {
                            // empty foundation cannot be selected
                            return true;
                        }
                        if (canvas.touchSupport) {
                            // move selection to Free Cell
                            inTopRow = true;
                            cursorColumn = i;
                            canvas.keyPressed(Canvas.KEY_NUM5);
                        } else {
                            if (cursorColumn == i && inTopRow) {
                                canvas.keyPressed(Canvas.KEY_NUM5);
                            } else {
                                inTopRow = true;
                                cursorColumn = i;
                                GameMenu.setCursorPosition(columnX[cursorColumn] + 17, 
                                        topY + 25);
                            }
                        } 
                        return true;
                    } 
                } 
            } else {
                // occupied slot was clicked check if x is okay
                CardSprite card = slots[i];
                if (x >= card.posX &&
                    x <= card.posX + 34) {
                    // check if y is okay
                    if (y >= card.posY &&
                        y <= card.posY + 50) {
                        // check marked state
                        if (card.raised) {
                            return false;
                        }
                        if (canvas.touchSupport) {
                            // move selection to the slot
                            inTopRow = true;
                            cursorColumn = i;
                            canvas.keyPressed(Canvas.KEY_NUM5);
                        } else {
                            if (cursorColumn == i && inTopRow) {
                                canvas.keyPressed(Canvas.KEY_NUM5);
                            } else {
                                inTopRow = true;
                                cursorColumn = i;
                                GameMenu.setCursorPosition(columnX[cursorColumn] + 17, 
                                        topY + 25);
                            }
                        } 
                        return true;
                    } 
                } 
            } 
        } 
        return false;
    }

    public final void onHide() {
    }

}
