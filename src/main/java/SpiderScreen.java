/*
 * Runs a Spider solitaire game screen over 104 card sprites, ten column piles, a six-row stock and
 * eight foundation slots. startLevel either restores a game from the record store or deals a new
 * one, positions every card and saves. After that, update runs once per frame. It waits for card
 * animations to settle and then does the end-of-move work: win check, relayout, flipping the new
 * top card and finding completed runs. It then steps the current phase, which is dealing a stock
 * row, sending a run home, or reading keys. render paints a cached scene, while handlePointer
 * turns touches into key presses, pickOrDrop or moveRun calls. Most state lives in the selection
 * bytes, which every method reads and writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SpiderScreen extends BaseScreen {
   /**
    * Every card of the game, indexed by its id, so saved ids map straight back to objects.
    */
   private CardSprite[] cards;
   /**
    * Ten piles, each ordered from the bottom card at index 0 to the top card at the end.
    */
   private Vector[] columns;
   /**
    * Six rows of ten cards each, dealt from row stockRow upward. Dealt rows keep their references
    * so saveGame can still write all 60 ids.
    */
   private CardSprite[][] stock;
   /**
    * One slot per completed run, filled in order. Each slot holds the last card sent home, which
    * is the run's king.
    */
   private CardSprite[] foundation;
   /**
    * Number of stock rows already dealt (0 to 6), which is also the index of the next row to deal.
    */
   private int stockRow;
   private int completedCount;
   private int columnSpacing;
   private int cardGap = 6;
   private int stockStep = 8;
   private int originX;
   private int columnTop = this.cardGap;
   /**
    * Suit mode passed to initCards (1, 2 or 3). Its value minus one offsets the per-level entries
    * in GameMenu's settings and records.
    */
   private int level;
   public static String storeName = "Spider";
   private int score;
   private int moves;
   private String scoreLabel;
   private String movesLabel;
   /**
    * 0 while a stock row is being dealt, 1 while a completed run flies to the foundation; any
    * other value means player input is handled.
    */
   private byte phase;
   /**
    * Cursor column. While dealing, it is the column receiving the next stock card, and it counts 0
    * to 10.
    */
   private byte selectedColumn;
   /**
    * During phase 1, the index of the next run card to send home. Across a deal, it keeps the
    * cursor column so it can be restored afterwards.
    */
   private byte selectedIndex;
   /**
    * Column holding the picked-up run, or -1 when nothing is picked. It stays set after a drop or
    * a completed run so that update's settle check can process that column.
    */
   private byte pickedColumn;
   /**
    * Index in the picked column of the first card of the picked run; the run always extends to the
    * top of the pile.
    */
   private byte pickedStart;
   private Image scoreImage;
   private int labelX;
   private int labelY;
   private int lineOffset;
   /**
    * Frames left in the empty-column flash; while it is above zero, keys are ignored.
    */
   private int flashTimer;
   private int flashColumn;
   /**
    * Set while cards are animating; cleared once the end-of-move check in update has run.
    */
   private boolean pendingCheck = false;
   /**
    * Paces phases 0 and 1 so that one card moves every fourth frame.
    */
   private int frameCounter = 0;

   public SpiderScreen(GameMenu menu, String title) {
      super(menu, title);
      CardSprite.loadImages();
      screenId = 2;
      this.cards = new CardSprite[104];
      this.columns = new Vector[10];

      for (int column = 0; column < 10; ++column) {
         this.columns[column] = new Vector();
      }

      this.stock = new CardSprite[6][10];
      this.foundation = new CardSprite[8];
      this.scoreLabel = (new StringBuffer()).append(GameMenu.getText("LBL_SCORE")).append(": ").toString();
      this.movesLabel = (new StringBuffer()).append(GameMenu.getText("LBL_MOVES")).append(": ").toString();
      this.scoreImage = GameMenu.getImage("score");
      // The score and moves labels are centred horizontally and sit at the bottom of the layout
      // area, one score image height above its lower edge.
      this.labelX = GameCanvas.screenWidth >> 1;
      this.labelY = GameMenu.layoutBounds[1] + GameMenu.layoutBounds[3] - this.scoreImage.getHeight() - 1;
      // Without the score image, the moves line goes one font height below the score line;
      // otherwise it goes half the image height below.
      if (Config.simpleGraphics) {
         this.lineOffset = GameMenu.font.getHeight() + 1;
      } else {
         this.lineOffset = this.scoreImage.getHeight() >> 1;
      }

   }

   public final void deleteSavedGame() {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
      }

   }

   /**
    * Builds all 104 cards as eight 13-card sets of ranks 0 to 12, with the card id equal to the
    * array index. One suit uses suit 0 throughout. Two suits switches between 0 and 3 after every
    * 13 cards, giving four sets each; for example, index 13 becomes suit 3, rank 0. Three cycles
    * suits 0 to 3, giving two sets of each suit. Any other value leaves the array untouched.
    */
   private void initCards(int suitCount) {
      int suit = 0;
      int rank = 0;
      int index;
      switch(suitCount) {
      case 1:
         for(index = 0; index < 104; ++index) {
            this.cards[index] = new CardSprite();
            this.cards[index].configure(0, rank, index);
            ++rank;
            if (rank > 12) {
               rank = 0;
            }
         }
         break;
      case 2:
         for(index = 0; index < 104; ++index) {
            this.cards[index] = new CardSprite();
            this.cards[index].configure(suit, rank, index);
            ++rank;
            if (rank > 12) {
               rank = 0;
               suit = suit == 0 ? 3 : 0;
            }
         }
         break;
      case 3:
         for(index = 0; index < 104; ++index) {
            this.cards[index] = new CardSprite();
            this.cards[index].configure(suit, rank, index);
            ++rank;
            if (rank > 12) {
               rank = 0;
               ++suit;
               if (suit > 3) {
                  suit = 0;
               }
            }
         }
         break;
      default:
      }

   }

   /**
    * Mode 0 restores the saved game, modes 1 to 3 start a new game with that suit setting, and
    * mode 4 redeals with the current level and existing card objects. Every mode then positions
    * the stock, the foundation and the columns. New deals are saved at once, and in phase 2 the
    * cursor is placed.
    */
   public final void startLevel(int mode) {
      if (mode == 0) {
         RecordStore store = null;
         ByteArrayInputStream input = null;
         DataInputStream data = null;

         try {
            // Reads in the same order saveGame writes: level, score, moves, stockRow,
            // completedCount, three bytes, foundation ids, the 6x10 stock ids, then each column.
            store = RecordStore.openRecordStore(storeName, false);
            input = new ByteArrayInputStream(store.getRecord(1));
            data = new DataInputStream(input);
            // The level must be read first, because initCards rebuilds the card objects that every
            // later id is looked up in.
            this.level = data.readInt();
            this.initCards(this.level);
            this.score = data.readInt();
            this.moves = data.readInt();
            this.stockRow = data.readInt();
            this.completedCount = data.readInt();
            this.selectedColumn = data.readByte();
            this.pickedColumn = data.readByte();
            this.phase = data.readByte();
            int count = this.foundation.length;

            byte cardId;
            for(int slot = 0; slot < count; ++slot) {
               cardId = data.readByte();
               // An id of -1 marks an empty foundation slot, matching what saveGame writes for
               // null.
               if (cardId != -1) {
                  this.foundation[slot] = this.cards[cardId];
                  this.foundation[slot].faceUp = true;
               } else {
                  this.foundation[slot] = null;
               }
            }

            for(int row = 0; row < 6; ++row) {
               for(int column = 0; column < 10; ++column) {
                  cardId = data.readByte();
                  this.stock[row][column] = this.cards[cardId];
               }
            }

            // Starts at 0 so that a column with only enlarged cards gives a run starting at its
            // bottom card.
            this.pickedStart = 0;
            for(int column = 0; column < 10; ++column) {
               Vector pile = this.columns[column];
               byte size = data.readByte();

               for(int index = 0; index < size; ++index) {
                  cardId = data.readByte();
                  pile.addElement(this.cards[cardId]);
                  this.cards[cardId].faceUp = data.readBoolean();
                  this.cards[cardId].raised = data.readBoolean();
                  this.cards[cardId].enlarged = data.readBoolean();
                  // A picked-up run is the enlarged cards on top of the picked column.
                  if (column == this.pickedColumn && !this.cards[cardId].enlarged) {
                     // After the loop this holds one past the last non-enlarged card. For example,
                     // in a pile of 7 whose top 3 cards are enlarged, it ends at 4.
                     this.pickedStart = (byte)(index + 1);
                  }
               }
            }

            // A drop that was still landing gets its end-of-move check, and a completed run that
            // was on its way home is sent again from its top card.
            this.pendingCheck = this.pickedColumn >= 0 && this.pickedStart == this.columns[this.pickedColumn].size();
            if (this.phase == 1) {
               // Restarts sending from the top card. Run cards already sent before saving were not
               // yet removed from the pile, so they are all still in it.
               this.selectedIndex = (byte)(this.columns[this.selectedColumn].size() - 1);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (store != null) {
               try {
                  store.closeRecordStore();
                  if (data != null) {
                     data.close();
                  }

                  if (input != null) {
                     input.close();
                  }
               } catch (Exception closeError) {
               }
            }

            // Runs whether or not the load succeeded; a failed load leaves whatever fields were
            // read before the exception.
            System.gc();
         }
      } else if (mode < 4) {
         this.level = mode;
         this.initCards(this.level);
         // Counts one more game for this level in settings entries 13 to 15. Mode 4 skips this,
         // and newGame counts that case.
         GameMenu.incrementSetting(13 + this.level - 1);
      }

      if (mode > 0) {
         this.moves = 0;
         this.score = 500;

         // "raised" marks cards already dealt into the stock while dealing
         for(byte row = 5; row >= 0; --row) {
            for(byte column = 0; column < 10; ++column) {
               byte cardId = (byte) RandomUtil.nextInt(0, 103);
               if (this.cards[cardId].raised) {
                  while(cardId < 104 && this.cards[cardId].raised) {
                     ++cardId;
                  }

                  if (cardId == 104) {
                     for(cardId = 0; cardId < 104 && this.cards[cardId].raised; ++cardId) {
                     }
                  }
               }

               this.stock[row][column] = this.cards[cardId];
               this.cards[cardId].raised = true;
               this.cards[cardId].faceUp = false;
            }
         }

         byte column = 0;

         // The 44 cards left over are dealt round robin, so columns 0 to 3 get five cards and
         // columns 4 to 9 get four. Phase 0 then deals stock row 0 on top, for 54 cards in play
         // and 50 left in the stock.
         for(byte cardId = 0; cardId < 104; ++cardId) {
            if (!this.cards[cardId].raised) {
               this.columns[column].addElement(this.cards[cardId]);
               this.cards[cardId].faceUp = false;
               ++column;
               if (column > 9) {
                  column = 0;
               }
            }

            // Clears the dealing mark on every card, including stock cards, so raised again means
            // only a blocked column.
            this.cards[cardId].raised = false;
         }

         for(byte slot = 0; slot < 8; ++slot) {
            this.foundation[slot] = null;
         }

         this.stockRow = 0;
         this.completedCount = 0;
         this.selectedColumn = 0;
         this.pickedColumn = -1;
         this.selectedIndex = this.selectedColumn;
         GameMenu.soundPlayer.play(0, -1);
         this.phase = 0;
      }

      // The stock sits at the bottom right of the layout area as overlapping 34x50 cards. Row 5 is
      // rightmost, and each earlier row is stockStep pixels further left.
      int stockX = GameMenu.layoutBounds[0] + GameMenu.layoutBounds[2] - this.stockStep - 34;
      int stockY = GameMenu.layoutBounds[1] + GameMenu.layoutBounds[3] - this.cardGap - 50;

      for(byte row = 5; row >= this.stockRow; --row) {
         // A saved deal that had begun keeps the cards it dealt in the columns.
         for(byte column = (byte)(this.phase == 0 && row == this.stockRow ? this.selectedColumn : 0); column < 10; ++column) {
            CardSprite card = this.stock[row][column];
            card.faceUp = false;
            card.setPosition(stockX, stockY);
         }

         stockX -= this.stockStep;
      }

      if (mode == 0) {
         for(byte slot = 0; slot < this.completedCount; ++slot) {
            // Matches the x position that phase 1 sends each completed run to, so restored
            // foundation cards land where they would have flown.
            int slotX = GameMenu.layoutBounds[0] + this.stockStep * (slot + 1);
            this.foundation[slot].setPosition(slotX, stockY);
         }
      }

      // Spreads the width left over after ten 34-pixel cards across nine gaps. For example, a
      // 400-pixel area gives (400 - 340) / 9 = 6, so columns are 40 pixels apart.
      this.columnSpacing = GameMenu.layoutBounds[2] - 340;
      this.columnSpacing /= 9;
      this.originX = GameMenu.layoutBounds[0];
      if (GameCanvas.screenWidth < 128) {
         this.originX = 0;
      }

      this.columnSpacing += 34;
      this.columnTop = this.cardGap + GameMenu.layoutBounds[1];
      int columnX = this.originX;

      for(byte column = 0; column < 10; ++column) {
         int cardY = this.columnTop;
         Vector pile = this.columns[column];
         byte size = (byte)pile.size();
         if (size != 0) {
            for(byte index = 0; index < size; ++index) {
               CardSprite card = (CardSprite)pile.elementAt(index);
               card.setPosition(columnX, cardY);
               cardY += this.cardGap;
            }

            // New deals leave every card face down, which layoutColumn would not move. Restored
            // and redealt piles are respread so face-up cards fit.
            if (mode == 0 || mode == 4) {
               this.layoutColumn(column);
            }
         }

         columnX += this.columnSpacing;
      }

      // Mode 0 is not saved again here, because the state was just read from the store.
      if (mode > 0) {
         this.saveGame();
      }

      if (this.phase == 2) {
         this.placeCursor();
      }

      needsRedraw = true;
   }

   public final void update() {
      // While updateAll reports true, animation is still running, so the end-of-move check is
      // postponed and the scene redrawn.
      if (CardSprite.updateAll()) {
         this.pendingCheck = true;
         needsRedraw = true;
      } else if (this.pendingCheck) {
         GameMenu.soundPlayer.stop();
         // A non-negative picked column means a drop or a sent run has just landed; otherwise the
         // settle came from a deal or a load.
         if (this.pickedColumn >= 0) {
            boolean allDone = true;

            for(int slot = 0; slot < 8; ++slot) {
               if (this.foundation[slot] == null) {
                  allDone = false;
                  break;
               }
            }

            // A win needs all eight foundation slots filled. The best score for this level sits at
            // record 19 onward and is replaced when it was 0 or lower than the current score.
            // Record 16 onward counts wins.
            if (allDone) {
               int best = GameMenu.recordData[19 + this.level - 1];
               if (best == 0 || best < this.score) {
                  GameMenu.recordData[19 + this.level - 1] = this.score;
               }

               GameMenu.recordData[16 + this.level - 1]++;
               GameMenu.saveSettings();
               // The record message is shown only when a previous best existed and was beaten, not
               // for a first win.
               boolean newBest = best != 0 && best < this.score;

               String message = "WIN_MSG";
               if (newBest) {
                  message = "WIN_MSG_MS";
               }

               GameMenu.soundPlayer.play(13, 1);
               canvas.showStringMenu(8, null, GameMenu.font.wrapText(GameMenu.getText(message), GameMenu.layoutBounds[2]), new String[]{GameMenu.getText("OK")});
            }

            // Respreads the source and target columns, clears highlights and blocked marks, then
            // turns the source's newly exposed card face up.
            if (!allDone) {
               this.layoutColumn(this.pickedColumn);
               this.layoutColumn(this.selectedColumn);
               this.markMovable(false, null);
               Vector source = this.columns[this.pickedColumn];
               if (source.size() != 0) {
                  CardSprite top = (CardSprite)source.lastElement();
                  if (!top.faceUp) {
                     top.faceUp = true;
                     top.moveInPlace(4);
                  }
               }

               this.pickedColumn = -1;
               boolean found = false;

               // look for a column ending in a full same-suit run from king down to ace
               for(int column = 0; column < 10; ++column) {
                  Vector pile = this.columns[column];
                  boolean complete = false;
                  int size = pile.size();
                  // The run must have the ace (rank 0) on top and climb one rank per card, same
                  // suit and face up, until it reaches the king (rank 12).
                  if (size != 0 && size >= 13) {
                     CardSprite card = (CardSprite)pile.lastElement();
                     if (card.rank == 0) {
                        int suit = card.suit;
                        int rank = card.rank;

                        for(int index = size - 2; index >= 0; --index) {
                           card = (CardSprite)pile.elementAt(index);
                           if (!card.faceUp || card.suit != suit || card.rank - rank != 1) {
                              break;
                           }

                           rank = card.rank;
                           if (card.rank == 12) {
                              complete = true;
                              break;
                           }
                        }
                     }
                  }

                  // Only the first column, from left to right, with a complete run is handled per
                  // check; another one is found on the check after its run has landed.
                  found = complete;
                  if (complete) {
                     this.selectedColumn = (byte)column;
                     break;
                  }
               }

               if (found) {
                  GameMenu.soundPlayer.play(0, -1);
                  this.phase = 1;
                  this.selectedIndex = (byte)(this.columns[this.selectedColumn].size() - 1);
                  this.frameCounter = 0;
               }
            } else {
               return;
            }
         } else {
            // After a deal or a load, every column is respread to fit its new face-up cards.
            for(int column = 0; column < 10; ++column) {
               this.layoutColumn(column);
            }
         }

         this.placeCursor();
         this.pendingCheck = false;
         needsRedraw = true;
      }

      CardSprite card;
      switch(this.phase) {
      case 0:
         // Deals the current stock row one card at a time, left to right, one card per four
         // frames. An empty column takes the card at cardGap.
         if (this.frameCounter % 4 == 0) {
            ++this.frameCounter;
            card = this.stock[this.stockRow][this.selectedColumn];
            int cardY;
            if (this.columns[this.selectedColumn].size() == 0) {
               cardY = this.cardGap;
            } else {
               cardY = ((CardSprite)this.columns[this.selectedColumn].lastElement()).posY + this.cardGap;
            }

            this.columns[this.selectedColumn].addElement(card);
            card.moveWithMode(this.originX + this.selectedColumn * this.columnSpacing, cardY, 2);
            card.faceUp = true;
            ++this.selectedColumn;
            // When the tenth card has been dealt, the cursor column saved in selectedIndex comes
            // back, play resumes, and the row counts as used.
            if (this.selectedColumn == 10) {
               this.frameCounter = 0;
               this.selectedColumn = this.selectedIndex;
               this.phase = 2;
               ++this.stockRow;
               GameMenu.soundPlayer.stop();
            } else if (this.selectedColumn == 1) {
               GameMenu.soundPlayer.play(0, -1);
            }

            needsRedraw = true;
         } else {
            ++this.frameCounter;
         }
         break;
      case 1:
         // Sends the completed run home card by card, from the ace on top downward, every four
         // frames. When 13 cards have been sent (size - selectedIndex == 13), the last one is the
         // king. It is stored in the foundation, the pile is cut below it, and 100 points are
         // scored.
         if (this.frameCounter % 4 == 0) {
            ++this.frameCounter;
            Vector pile = this.columns[this.selectedColumn];
            card = (CardSprite)pile.elementAt(this.selectedIndex);
            card.moveWithMode(GameMenu.layoutBounds[0] + this.stockStep * (this.completedCount + 1), GameMenu.layoutBounds[1] + GameMenu.layoutBounds[3] - this.cardGap - 50, 3);
            if (this.columns[this.selectedColumn].size() - this.selectedIndex == 13) {
               this.frameCounter = 0;
               this.foundation[this.completedCount] = card;
               ++this.completedCount;
               // Setting pickedColumn makes the next settle check flip the column's newly exposed
               // top card.
               this.pickedColumn = this.selectedColumn;
               pile.setSize(this.selectedIndex);
               this.score += 100;
               this.phase = 2;
            } else {
               --this.selectedIndex;
               GameMenu.soundPlayer.play(0, 1);
            }
         } else {
            ++this.frameCounter;
         }
         break;
      default:
         if (this.flashTimer > 0) {
            --this.flashTimer;
         } else {
            switch(canvas.mapKey(GameCanvas.lastKey)) {
            case 1:
               // Deals are allowed only while stock rows remain and no move is still settling.
               if (!this.pendingCheck && this.stockRow < 6) {
                  boolean canDeal = true;

                  // dealing is refused while any column is empty; that column flashes
                  for(int column = 0; column < 10; ++column) {
                     if (this.columns[column].size() == 0) {
                        // The empty column is outlined by render for 7 frames, alternating
                        // colours, while keys are ignored.
                        this.flashTimer = 7;
                        this.flashColumn = column;
                        canDeal = false;
                        break;
                     }
                  }

                  if (canDeal) {
                     // Saves the cursor column for after the deal. A held run is put back by
                     // calling pickOrDrop on its own column, which clears the pick.
                     this.selectedIndex = this.selectedColumn;
                     if (this.pickedColumn != -1) {
                        this.selectedColumn = this.pickedColumn;
                        this.pickOrDrop();
                     }

                     GameMenu.soundPlayer.play(0, -1);
                     this.selectedColumn = 0;
                     this.phase = 0;
                  }
               }
               break;
            case 2:
               if (!this.pendingCheck && this.pickedColumn >= 0) {
                  this.moveRun(0);
               }
               break;
            case 3:
               if (!this.pendingCheck && this.pickedColumn >= 0) {
                  this.moveRun(1);
               }
               break;
            case 4:
               this.scrollColumn(2);
               break;
            case 5:
               this.scrollColumn(3);
               break;
            case 10:
               if (!this.pendingCheck) {
                  this.pickOrDrop();
               }
               break;
            case 12:
            case 13:
               if (!this.pendingCheck) {
                  canvas.showRestartMenu();
               }
            }

            // Marks the key as consumed, so one press acts once.
            GameCanvas.lastKey = 999999;
         }
      }

   }

   /**
    * The scene image is rebuilt only when needsRedraw is set; otherwise the cached scene is copied
    * as is. The flash outline and cursor or bottom bar are then drawn straight onto the screen
    * each call.
    */
   public final void render(Graphics graphics) {
      if (needsRedraw) {
         needsRedraw = false;
         Graphics buffer = GameMenu.sceneImage.getGraphics();
         buffer.drawImage(GameMenu.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         GameMenu.font.drawString(buffer, title, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
         if (!Config.simpleGraphics) {
            buffer.drawImage(this.scoreImage, this.labelX, this.labelY, Graphics.TOP | Graphics.HCENTER);
         }

         GameMenu.font.drawString(buffer, (new StringBuffer()).append(this.scoreLabel).append(this.score).toString(), this.labelX, this.labelY + 4, Graphics.TOP | Graphics.HCENTER);
         GameMenu.font.drawString(buffer, (new StringBuffer()).append(this.movesLabel).append(this.moves).toString(), this.labelX, this.labelY + this.lineOffset + 1, Graphics.TOP | Graphics.HCENTER);

         int index;
         int size;
         // All cards of a stock row share one position, so only the first card of each undealt row
         // is drawn.
         for(index = this.stock.length - 1; index >= this.stockRow; --index) {
            this.stock[index][0].draw(buffer);
         }

         // Foundation slots fill in order, so drawing stops at the first empty slot.
         for(index = 0; index < this.foundation.length && this.foundation[index] != null; ++index) {
            if (!this.foundation[index].isMoving()) {
               this.foundation[index].draw(buffer);
            }
         }

         for(index = 0; index < 10; ++index) {
            Vector pile = this.columns[index];
            size = pile.size();
            if (size != 0) {
               for(int position = 0; position < size; ++position) {
                  CardSprite card = (CardSprite)pile.elementAt(position);
                  // Moving cards are skipped here; CardSprite.drawAll is drawn last, over the
                  // piles.
                  if (!card.isMoving()) {
                     card.draw(buffer);
                  }
               }
            }
         }

         CardSprite.drawAll(buffer);
      }

      graphics.drawImage(GameMenu.sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.flashTimer > 0) {
         // Odd timer values draw the outline in red and even values in white.
         int color = 16777215;
         if (this.flashTimer % 2 == 1) {
            color = 16711680;
         }

         graphics.setColor(color);
         graphics.drawRect(this.originX + this.columnSpacing * this.flashColumn, this.columnTop, 34, 50);
      }

      if (canvas.touchSupport) {
         canvas.drawBottomBar(graphics, GameMenu.getText("MENU"));
      } else {
         GameMenu.drawCursor(graphics);
      }

   }

   public final void refreshCursor() {
      this.placeCursor();
   }

   /**
    * Clears the stock, columns and foundation. Mode 0 redeals the current level with the same card
    * objects (startLevel(4)). Any other mode drops the cards and reloads the saved game
    * (startLevel(0)). Both paths then count a game for the level.
    */
   public final void newGame(int mode) {
      int row;
      int index;
      for(row = 5; row >= 0; --row) {
         for(int column = 0; column < 10; ++column) {
            this.stock[row][column] = null;
         }
      }

      for(index = 0; index < 10; ++index) {
         this.columns[index].removeAllElements();
      }

      for(index = 0; index < 8; ++index) {
         this.foundation[index] = null;
      }

      if (mode == 0) {
         // Clears the marks the redeal relies on: raised drives the stock deal and enlarged the
         // picked run.
         for(index = 0; index < 104; ++index) {
            this.cards[index].raised = false;
            this.cards[index].enlarged = false;
         }

         System.gc();
         this.startLevel(4);
      } else {
         for(index = 0; index < 104; ++index) {
            this.cards[index] = null;
         }

         System.gc();
         this.startLevel(0);
      }

      GameMenu.incrementSetting(13 + this.level - 1);
   }

   /**
    * Saves before dropping every reference and the card images, so the game can be restored later
    * with startLevel(0).
    */
   public final void release() {
      this.saveGame();

      int index;
      for(index = 0; index < 104; ++index) {
         this.cards[index] = null;
      }

      this.cards = null;

      for(index = 0; index < 10; ++index) {
         this.columns[index].removeAllElements();
         this.columns[index] = null;
      }

      this.columns = null;
      this.stock = null;
      this.foundation = null;
      this.scoreImage = null;
      CardSprite.releaseImages();
      System.gc();
   }

   /**
    * Writes the whole game to record 1 in the order startLevel reads it. Ids fit in a byte because
    * they run 0 to 103, and -1 marks an empty foundation slot. The record is 20 + 3 + 8 + 60 + 10
    * bytes plus 4 bytes per column card. The first save adds the record and later saves overwrite
    * it.
    */
   private void saveGame() {
      RecordStore store = null;
      ByteArrayOutputStream output = null;
      DataOutputStream data = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         output = new ByteArrayOutputStream();
         data = new DataOutputStream(output);
         data.writeInt(this.level);
         data.writeInt(this.score);
         data.writeInt(this.moves);
         data.writeInt(this.stockRow);
         data.writeInt(this.completedCount);
         data.writeByte(this.selectedColumn);
         data.writeByte(this.pickedColumn);
         data.writeByte(this.phase);
         int count = this.foundation.length;

         int index;
         for(index = 0; index < count; ++index) {
            if (this.foundation[index] == null) {
               data.writeByte(-1);
            } else {
               data.writeByte(this.foundation[index].id);
            }
         }

         for(index = 0; index < 6; ++index) {
            for(int column = 0; column < 10; ++column) {
               // Every stock cell is written, dealt or not, so every cell must hold a card before
               // any save.
               data.writeByte(this.stock[index][column].id);
            }
         }

         for(index = 0; index < 10; ++index) {
            Vector pile = this.columns[index];
            int size = pile.size();
            data.writeByte(size);

            for(int position = 0; position < size; ++position) {
               CardSprite card = (CardSprite)pile.elementAt(position);
               data.writeByte(card.id);
               data.writeBoolean(card.faceUp);
               data.writeBoolean(card.raised);
               data.writeBoolean(card.enlarged);
            }
         }

         byte[] record = output.toByteArray();
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
      } catch (Exception e) {
         // save errors are ignored
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
               if (data != null) {
                  data.close();
               }

               if (output != null) {
                  output.close();
               }
            } catch (Exception closeError) {
            }
         }

         System.gc();
      }
   }

   // face-down cards keep their place; face-up cards are spread to fit above the score label
   private void layoutColumn(int column) {
      Vector pile = this.columns[column];
      if (pile.size() == 0) {
         return;
      }

      // Face-down cards keep their y position. The first face-up card goes cardGap below the last
      // face-down one, or at columnTop when none is face down.
      int cardY = this.columnTop;
      int firstFaceUp = 0;

      CardSprite card;
      while(firstFaceUp < pile.size()) {
         card = (CardSprite)pile.elementAt(firstFaceUp);
         if (card.faceUp) {
            if (firstFaceUp > 0) {
               cardY += this.cardGap;
            }
            break;
         }

         cardY = card.posY;
         ++firstFaceUp;
      }

      int count = pile.size() - firstFaceUp;
      if (count < 1) {
         return;
      }

      // The face-up cards share the height down to the label, clamped to 8 to 25 pixels each. For
      // example, 254 pixels over 12 cards gives 21; over 40 cards it gives 6, which is raised to
      // 8.
      int step = (this.labelY - this.columnTop) / count;
      if (step > 25) {
         step = 25;
      }

      if (step < 8) {
         step = 8;
      }

      for(int index = firstFaceUp; index < pile.size(); ++index) {
         card = (CardSprite)pile.elementAt(index);
         card.posY = cardY;
         cardY += step;
      }

   }

   /**
    * Moves the cursor left (2) or right (3) to the next column that can be chosen. An empty column
    * qualifies only while a run is held. A non-empty column qualifies if its top card is face up
    * and not raised, or if its top is face down and nothing is held. When no column is found
    * before the edge, the cursor wraps by restarting the search from just past the far edge.
    */
   private void scrollColumn(int direction) {
      boolean moved = false;
      int column;
      CardSprite top;
      switch(direction) {
      case 2:
         if (this.selectedColumn > 0) {
            for(column = this.selectedColumn - 1; column >= 0; --column) {
               if (this.columns[column].size() == 0) {
                  if (this.pickedColumn != -1) {
                     this.selectedColumn = (byte)column;
                     this.placeCursor();
                     moved = true;
                     break;
                  }
               } else if (!(top = (CardSprite)this.columns[column].lastElement()).raised && top.faceUp || this.pickedColumn == -1 && !top.faceUp) {
                  this.selectedColumn = (byte)column;
                  this.placeCursor();
                  moved = true;
                  break;
               }
            }
         }

         if (!moved) {
            this.selectedColumn = 10;
            this.scrollColumn(2);
         }
         break;
      case 3:
         if (this.selectedColumn < 9) {
            for(column = this.selectedColumn + 1; column < 10; ++column) {
               if (this.columns[column].size() == 0) {
                  if (this.pickedColumn != -1) {
                     this.selectedColumn = (byte)column;
                     this.placeCursor();
                     moved = true;
                     break;
                  }
               } else if (!(top = (CardSprite)this.columns[column].lastElement()).raised && top.faceUp || this.pickedColumn == -1 && !top.faceUp) {
                  this.selectedColumn = (byte)column;
                  this.placeCursor();
                  moved = true;
                  break;
               }
            }
         }

         if (!moved) {
            this.selectedColumn = -1;
            this.scrollColumn(3);
         }
      }

   }

   /**
    * Centres the cursor on the top card, or on the empty slot, using half the 34x50 card size.
    */
   private void placeCursor() {
      if (this.columns[this.selectedColumn].size() == 0) {
         GameMenu.setCursorPosition(this.originX + this.columnSpacing * this.selectedColumn + 17, this.columnTop + 25);
      } else {
         CardSprite top = (CardSprite)this.columns[this.selectedColumn].lastElement();
         GameMenu.setCursorPosition(top.posX + 17, top.posY + 25);
      }

   }

   /**
    * With nothing held, this picks up the top card of the cursor column and extends the run upward
    * over face-up cards one rank higher each; suits are not compared. For example, a pile ending
    * 9, 8, 7 picks all three. Pressing on the held column again cancels the pick. On any other
    * column, it drops the run there.
    */
   private void pickOrDrop() {
      Vector target = this.columns[this.selectedColumn];
      Vector source;
      if (this.pickedColumn == -1) {
         int size = target.size();
         if (size == 0) {
            return;
         }

         CardSprite head = (CardSprite)target.lastElement();
         if (size == 1) {
            head.enlarged = true;
            this.pickedStart = 0;
         } else {
            int index = target.size() - 2;

            // extend the selection upwards over face-up cards one rank higher each
            while(index >= 0) {
               CardSprite above = (CardSprite)target.elementAt(index);
               if (above.rank - head.rank != 1 || !above.faceUp) {
                  break;
               }

               head = above;
               --index;
            }

            this.pickedStart = (byte)(index + 1);
         }

         this.pickedColumn = this.selectedColumn;
         this.markMovable(true, head);
         needsRedraw = true;
         return;
      }

      if (this.selectedColumn == this.pickedColumn) {
         this.markMovable(false, null);
         this.pickedColumn = -1;
         needsRedraw = true;
         return;
      }

      source = this.columns[this.pickedColumn];
      int cardY = this.columnTop;
      int cardX = this.originX + this.columnSpacing * this.selectedColumn;
      // Dropped cards go 25 pixels below the target's top card, or at columnTop on an empty
      // column.
      if (target.size() > 0) {
         cardY = ((CardSprite)target.lastElement()).posY + 25;
      }

      CardSprite card;
      int delay = 0;

      for(int index = this.pickedStart; index < source.size(); ++index) {
         card = (CardSprite)source.elementAt(index);
         card.enlarged = false;
         // Each card starts 3 ticks after the previous one, so the run moves in sequence.
         card.moveTo(cardX, cardY, 0, delay);
         this.columns[this.selectedColumn].addElement(card);
         cardY += 25;
         delay += 3;
      }

      // pickedColumn is left set, so the settle check in update respreads both piles and flips the
      // exposed card. Each drop costs one point.
      this.columns[this.pickedColumn].setSize(this.pickedStart);
      ++this.moves;
      --this.score;
   }

   /**
    * Direction 0 grows the held run by the card above it, but only when that card is face up and
    * exactly one rank higher. Direction 1 shrinks it from its lower end, never below one card.
    * Both recompute the blocked columns against the new head card.
    */
   private void moveRun(int direction) {
      Vector pile = this.columns[this.pickedColumn];
      CardSprite card;
      switch(direction) {
      case 0:
         if (this.pickedStart != 0) {
            card = (CardSprite)pile.elementAt(this.pickedStart);
            --this.pickedStart;
            // pickedStart is stepped down first to read the card above, then restored if that card
            // cannot join.
            CardSprite above = (CardSprite)pile.elementAt(this.pickedStart);
            if (above.faceUp && above.rank - card.rank == 1) {
               this.markMovable(true, above);
               needsRedraw = true;
               this.selectedColumn = this.pickedColumn;
               this.placeCursor();
            } else {
               ++this.pickedStart;
            }
         }
         break;
      case 1:
         if (this.pickedStart != pile.size() - 1) {
            card = (CardSprite)pile.elementAt(this.pickedStart);
            card.enlarged = false;
            ++this.pickedStart;
            card = (CardSprite)pile.elementAt(this.pickedStart);
            this.markMovable(true, card);
            needsRedraw = true;
            this.selectedColumn = this.pickedColumn;
            this.placeCursor();
         }
      }

   }

   // highlights the picked run and raises the face-up cards of columns that cannot take it
   private void markMovable(boolean movable, CardSprite head) {
      // Does nothing while no run is held.
      if (this.pickedColumn < 0) {
         return;
      }

      Vector pile = this.columns[this.pickedColumn];
      CardSprite card;
      int size = pile.size();
      for(int index = this.pickedStart; index < size; ++index) {
         card = (CardSprite)pile.elementAt(index);
         card.enlarged = movable;
      }

      for(int column = 0; column < 10; ++column) {
         // Only non-empty columns other than the held one with a face-up top are marked. Blocked
         // means the top rank is not exactly one above the head; for example, a head of rank 4
         // fits only under rank 5. Marking walks down from the top until the first face-down card.
         // Clearing (movable false) lowers them all.
         if ((pile = this.columns[column]).size() != 0 && column != this.pickedColumn && (card = (CardSprite)pile.lastElement()).faceUp) {
            boolean blocked = false;
            if (movable) {
               blocked = card.rank - head.rank != 1;
            }

            for(int index = pile.size() - 1; index >= 0; --index) {
               card = (CardSprite)pile.elementAt(index);
               if (!card.faceUp) {
                  break;
               }

               card.raised = blocked;
            }
         }
      }

   }

   public final boolean handlePointer(int x, int y) {
      // Half of the gap between neighbouring columns, added on both sides of a column's hit area.
      int margin = (this.columnSpacing - 34) / 2;
      if (super.handlePointer(x, y)) {
         return true;
      }

      // The hit box spans from the next stock row's card on the left to row 5's card on the right,
      // and a touch there is sent as the pound key.
      if (this.stockRow < 6) {
         int left = this.stock[this.stockRow][0].posX;
         int top = this.stock[this.stockRow][0].posY;
         int right = this.stock[this.stock.length - 1][0].posX + 34;
         int bottom = this.stock[this.stock.length - 1][0].posY + 50;
         if (x > left && x < right && y > top && y < bottom) {
            canvas.keyPressed(Canvas.KEY_POUND);
            return true;
         }
      }

      for(byte column = 0; column < 10; ++column) {
         Vector pile = this.columns[column];
         if (pile.size() == 0) {
            // An empty column takes touches from columnTop down to half of labelY. Touch devices
            // select and act at once; otherwise the first touch moves the cursor and a second
            // touch on the same column acts.
            if (x >= this.originX + this.columnSpacing * column - margin && x <= this.originX + this.columnSpacing * column + 34 + margin && y >= this.columnTop && y <= this.labelY / 2) {
               if (canvas.touchSupport) {
                  this.selectedColumn = column;
                  canvas.keyPressed(Canvas.KEY_NUM5);
               } else if (this.selectedColumn == column) {
                  canvas.keyPressed(Canvas.KEY_NUM5);
               } else {
                  this.selectedColumn = column;
                  this.placeCursor();
               }

               return true;
            }
         } else {
            CardSprite last = (CardSprite)pile.lastElement();
            if (x >= last.posX - margin && x <= last.posX + 34 + margin) {
               if (canvas.touchSupport) {
                  // On touch devices, a touch anywhere from columnTop to 75 pixels below the top
                  // card's top picks or drops, unless the column is blocked.
                  if (y > this.columnTop && y <= last.posY + 50 + 25) {
                     if (last.raised) {
                        return false;
                     }

                     this.selectedColumn = column;
                     this.pickOrDrop();
                     // After a fresh pick, the card pairs are walked from the bottom until the
                     // touch lies between one card's y and the next. Each enlarged card passed is
                     // dropped from the run with moveRun(1), so the run starts at the touched
                     // card. Running past the top keeps the run as it is.
                     if (this.selectedColumn == this.pickedColumn && pile.size() > 1) {
                        int next = 2;
                        CardSprite upper = (CardSprite)pile.elementAt(0);
                        CardSprite lower = (CardSprite)pile.elementAt(1);

                        // shrink the picked run until it starts at the touched card
                        while(y < upper.posY || y > lower.posY) {
                           if (upper.enlarged) {
                              this.moveRun(1);
                           }

                           upper = lower;
                           if (next >= pile.size()) {
                              return true;
                           }

                           lower = (CardSprite)pile.elementAt(next);
                           ++next;
                        }

                        return true;
                     }

                     return true;
                  }

                  return false;
               }

               // Without touch support, a touch within 25 pixels above to 75 pixels below the top
               // card works like the empty-column case: the first touch moves the cursor and the
               // second acts.
               if (y >= last.posY - 25 && y <= last.posY + 50 + 25) {
                  if (!last.raised) {
                     if (this.selectedColumn == column) {
                        canvas.keyPressed(Canvas.KEY_NUM5);
                     } else {
                        this.selectedColumn = column;
                        this.placeCursor();
                     }

                     return true;
                  }

                  return false;
               }

               // Touches further away on a held column resize the run: above it grows it by one
               // card, and below it shrinks it by one.
               if (last.enlarged) {
                  if (y <= last.posY - 25) {
                     this.moveRun(0);
                  } else {
                     this.moveRun(1);
                  }
               }
            }
         }
      }

      return false;
   }

   public final void onHide() {
   }
}
