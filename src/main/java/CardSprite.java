/*
 * Draws playing cards from shared sprite sheets and animates their moves across the table.
 * configure and reset set a card's identity and rest state. moveTo picks a motion mode, step sizes
 * and a sound, then registers the card in a static table keyed by id. On each tick, updateAll
 * calls advance on every registered card, which counts down a delay, moves the card, steps its
 * animation frame and reports when the card has finished so it can be dropped; drawAll paints the
 * cards still registered. loadImages must run before any draw, and the static animated flag makes
 * moves snap to their targets instead.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardSprite {
    public int suit;
    public int rank;
    public int id;
    /**
     * Only used when the card is at rest; a card in motion draws an animation frame whichever side
     * is up.
     */
    public boolean faceUp;
    public boolean raised;
    /**
     * Shifts the whole face 4 pixels left and 6 up; it has no effect on the back or on moving
     * frames.
     */
    public boolean enlarged;
    /**
     * Top-left corner of the card; during a teleport it stays at the start until the last frame.
     */
    int posX;
    int posY;
    /**
     * Destination of the current move; the teleport draw also uses it to place the arriving copy.
     */
    private int targetX;
    private int targetY;
    /**
     * Pixels added per tick on each axis; a step of zero makes moveTo settle that axis at once.
     */
    private int stepX;
    private int stepY;
    /**
     * Ticks to wait before the move starts; meanwhile the card stays registered and usually draws
     * frame 0 of its mode at the old place, because moveTo has already cleared the reached flags.
     */
    private int delay;
    /**
     * A card counts as at rest only when both flags are set; draw and isMoving test them together.
     */
    private boolean reachedX;
    private boolean reachedY;
    /**
     * 1 slides with a bounce, 2 jumps, 3 slides while spinning, 4 spins in place and 5 teleports;
     * advance can switch between 2 and 3 in the middle of a move.
     */
    private int moveMode;
    /**
     * Index into the current mode's frame table, set back to 0 by moveTo and on each mode switch.
     */
    private int frame;
    /**
     * Shared by all cards and indexed in imageNames order; null until loadImages runs and again
     * after releaseImages.
     */
    private static Image[] images;
    private static String[] imageNames = {"card_back", "card", "card_d", "masti", "nominal", "moves", "rotation", "jumping", "teleport"};
    /**
     * Each table maps a tick to a sheet column; draw shifts the sheet left by the column times the
     * cell width.
     */
    private static int[] bounceFrames = {0, 1, 2, 3, 2, 1};
    private static int[] spinFrames = {0, 1, 2, 3, 4, 5, 6, 7};
    private static int[] jumpFrames = {0, 1, 2, 1, 0};
    private static int[] teleportFrames = {0, 1, 2, 3};
    private static int suitWidth;
    private static int suitHeight;
    private static int rankWidth;
    private static int rankHeight;
    private static int suitHalfHeight;
    private static int rankHalfHeight;
    private static int rankQuarterHeight;
    private static int movesHalfWidth;
    private static int movesHalfHeight;
    private static int teleportHalfHeight;
    private static int jumpHalfHeight;
    private static int jumpHalfWidth;
    /**
     * Picks the right half of the jump sheet.
     */
    private boolean bounceRight;
    /**
     * Set when stepY is not positive: a jump then hands over to a spinning slide, and a spinning
     * slide ends without a jump. When clear, a slide ends in a jump, and a jump ends by snapping
     * to the target.
     */
    private boolean bounceBack;
    /**
     * Cards in motion keyed by id, so moving a card twice keeps one entry and two cards with the
     * same id replace each other.
     */
    private static Hashtable activeCards = new Hashtable();
    public static GameMenu loader;
    /**
     * When false, moveTo snaps each card to its target and advance finishes at once.
     */
    public static boolean animated = true;

    /**
     * Clears the side, raise and motion flags but keeps the position and enlarged.
     */
    public final void configure(int suit, int rank, int id) {
        this.suit = suit;
        this.rank = rank;
        this.id = id;
        this.reset();
    }

    /**
     * Marks both axes reached so the card draws at rest; it does not remove the card from
     * activeCards.
     */
    public final void reset() {
        this.faceUp = false;
        this.raised = false;
        this.reachedX = true;
        this.reachedY = true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * At rest, paints the card body and then four clipped sheet cells: rank and suit at the top
     * corner, suit and rank near the bottom. Otherwise paints the back, or, while moving, one cell
     * of the mode's animation sheet. Every branch that clips restores the full-screen clip at its
     * end.
     */
    public final void draw(Graphics g) {
        if (this.reachedX && this.reachedY) {
            if (this.faceUp) {
                int x = this.posX;
                int y = this.posY;
                if (this.enlarged) {
                    x -= 4;
                    y -= 6;
                }

                int cardFrame = 0;
                if (this.raised) {
                    cardFrame = 1;
                }

                // Index 1 is the plain card and index 2 the raised one, so
                // cardFrame is offset by one past the back image at index 0.
                g.drawImage(images[cardFrame + 1], x, y, Graphics.TOP | Graphics.LEFT);
                // The top corner cells start 2 pixels right of and 4 below the card's drawn
                // corner.
                x += 2;
                y += 4;
                // Each sheet is drawn shifted left and up by the wanted cell so the clip shows one
                // cell; rank picks a column of 13 and raised moves to the lower half.
                g.setClip(x, y, rankWidth, rankHeight);
                int yOffset = 0;
                int extraOffset = 0;
                if (this.raised) {
                    yOffset = rankHalfHeight;
                }

                // Suits 0 and 1 take rows a quarter sheet further down than suits 2 and 3.
                if (this.suit == 0 || this.suit == 1) {
                    extraOffset = rankQuarterHeight;
                }

                // For rank 3 of suit 0, not raised, the sheet is drawn 3 cell widths left and a
                // quarter sheet up, so the clip shows column 3 of that row.
                g.drawImage(images[4], x - rankWidth * this.rank, y - yOffset - extraOffset, Graphics.TOP | Graphics.LEFT);
                int suitOffset = 0;
                if (this.raised) {
                    suitOffset = suitHalfHeight;
                }

                // The suit cell sits right after the rank cell, and its sheet has one column for
                // each of the 4 suits.
                int suitX = x + rankWidth;
                g.setClip(suitX, y, suitWidth, suitHeight);
                g.drawImage(images[3], suitX - suitWidth * this.suit, y - suitOffset, Graphics.TOP | Graphics.LEFT);
                // bottomY is 44 pixels below posY, and the bottom clips end at it, so the lower
                // cells extend upward from there.
                int bottomX = this.posX + 2;
                int bottomY = this.posY + 50 - 6;
                if (this.enlarged) {
                    bottomX -= 4;
                    bottomY -= 6;
                }

                g.setClip(bottomX, bottomY - suitHeight, suitWidth, suitHeight);
                int bottomSuitOffset = suitHeight;
                if (this.raised) {
                    bottomSuitOffset = suitHeight + suitHalfHeight;
                }

                // The extra suitHeight places this corner one row below the top one, so each
                // half of the sheet has an upright row and a second row.
                g.drawImage(images[3], bottomX - suitWidth * this.suit, bottomY - bottomSuitOffset - suitHeight, Graphics.TOP | Graphics.LEFT);
                // The bottom rank goes to the right of the bottom suit, the reverse of the top
                // corner's order.
                int bottomRankX = bottomX + suitWidth;
                g.setClip(bottomRankX, bottomY - rankHeight, rankWidth, rankHeight);
                int rankOffset = rankHeight;
                int rankExtraOffset = 0;
                if (this.raised) {
                    rankOffset = rankHeight + rankHalfHeight;
                }

                if (this.suit == 0 || this.suit == 1) {
                    rankExtraOffset = rankQuarterHeight;
                }

                g.drawImage(images[4], bottomRankX - rankWidth * this.rank, bottomY - rankOffset - rankExtraOffset - rankHeight, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                // The back is drawn unclipped at the exact position; enlarged is ignored here.
                g.drawImage(images[0], this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int animOffsetX = 0;
            int animOffsetY = 0;
            int srcX;
            int srcY;
            switch(this.moveMode) {
                case 1:
                    // A rightward slide (stepX > 0) uses the right half of the sheet, and suits 2
                    // and 3 use its lower half.
                    if (this.stepX > 0) {
                        animOffsetX = movesHalfWidth;
                    }

                    // frame picks a 34-pixel column: at frame 4, bounceFrames gives 2, so the
                    // sheet shifts 68 pixels left.
                    srcX = this.posX - animOffsetX - bounceFrames[this.frame] * 34;
                    if (this.suit == 2 || this.suit == 3) {
                        animOffsetY = movesHalfHeight;
                    }

                    srcY = this.posY - animOffsetY;
                    g.setClip(this.posX, this.posY, 34, 64);
                    g.drawImage(images[5], srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    if (this.suit == 2 || this.suit == 3) {
                        animOffsetY = jumpHalfHeight;
                    }

                    // Jump cells are 46 wide; a rightward jump adds half the sheet width to the
                    // shift.
                    srcX = this.posX - jumpFrames[this.frame] * 46;
                    if (this.bounceRight) {
                        srcX -= jumpHalfWidth;
                    }

                    srcY = this.posY - animOffsetY;
                    g.setClip(this.posX, this.posY, 46, 42);
                    g.drawImage(images[7], srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                // Mode 4 shares the spin sheet, and because it finishes after frame 3 it only
                // shows the first four columns.
                case 4:
                    srcX = this.posX - spinFrames[this.frame] * 34;
                    if (this.suit == 2 || this.suit == 3) {
                        animOffsetY = movesHalfHeight;
                    }

                    srcY = this.posY - animOffsetY;
                    g.setClip(this.posX, this.posY, 34, 64);
                    g.drawImage(images[6], srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    if (this.suit == 2 || this.suit == 3) {
                        animOffsetY = teleportHalfHeight;
                    }

                    srcX = this.posX - teleportFrames[this.frame] * 38;
                    g.setClip(this.posX, this.posY, 38, 50);
                    g.drawImage(images[8], srcX, this.posY - animOffsetY, Graphics.TOP | Graphics.LEFT);
                    // the arriving copy plays the teleport frames in reverse
                    int secondX = this.targetX - teleportFrames[teleportFrames.length - this.frame - 1] * 38;
                    g.setClip(this.targetX, this.targetY, 38, 50);
                    g.drawImage(images[8], secondX, this.targetY - animOffsetY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

    }

    /**
     * Loads the sheets once; later calls do nothing until releaseImages. Cell sizes come from the
     * sheet grids, so a sheet 4 suits wide and 4 rows tall gives suitWidth = width/4.
     */
    public static void loadImages() {
        if (images == null) {
            images = new Image[imageNames.length];

            for(int index = 0; index < images.length; ++index) {
                images[index] = GameMenu.getImage(imageNames[index]);
            }

            suitWidth = images[3].getWidth() / 4;
            rankWidth = images[4].getWidth() / 13;
            suitHalfHeight = images[3].getHeight() / 2;
            rankHalfHeight = images[4].getHeight() / 2;
            rankQuarterHeight = images[4].getHeight() / 4;
            // The suit sheet has 4 rows, split into halves for raised cards with two rows in each
            // half for the two corners. The rank sheet adds a split by suit pair, giving 2 × 2 × 2
            // = 8 rows.
            suitHeight = images[3].getHeight() / 4;
            rankHeight = images[4].getHeight() / 8;
            movesHalfWidth = images[5].getWidth() / 2;
            movesHalfHeight = images[5].getHeight() / 2;
            jumpHalfWidth = images[7].getWidth() / 2;
            jumpHalfHeight = images[7].getHeight() / 2;
            teleportHalfHeight = images[8].getHeight() / 2;
        }
    }

    /**
     * Clearing the array makes the next loadImages call fetch every sheet again; draw must not run
     * until that call has been made.
     */
    public static void releaseImages() {
        if (images != null) {
            int total = images.length;

            for(int index = 0; index < total; ++index) {
                images[index] = null;
            }

            images = null;
            System.gc();
        }
    }

    /**
     * With a zero mode, it picks a teleport when the card must travel more than 136 pixels across
     * or more than 50 up or down, and a bounce slide otherwise.
     */
    public final void moveTo(int x, int y, int mode, int delay) {
        this.targetX = x;
        this.targetY = y;
        this.delay = delay;
        if (!animated) {
            this.posX = x;
            this.posY = y;
            this.reachedX = true;
            this.reachedY = true;
            // The card is registered even when it snaps, so the next updateAll reports activity
            // once and then drops it.
            activeCards.put(new Integer(this.id), this);
        } else {
            if (mode != 0) {
                this.moveMode = mode;
            } else if (Math.abs(x - this.posX) > 136 || Math.abs(y - this.posY) > 50) {
                this.moveMode = 5;
            } else {
                this.moveMode = 1;
            }

            this.reachedX = false;
            this.reachedY = false;
            switch(this.moveMode) {
                case 1:
                    // The sliding sound loops (-1) and is not restarted if it is already playing;
                    // the other modes play their sound once.
                    if (GameMenu.soundPlayer.currentSound() != 6) {
                        GameMenu.soundPlayer.play(6, -1);
                    }

                    // The step starts at a sixth of the distance and is capped near 8: for dx =
                    // 100, clampStep gives 5.
                    this.stepX = clampStep(x - this.posX, 6, 8);
                    if (this.stepX == 0) {
                        this.reachedX = true;
                        this.posX = x;
                        this.reachedY = true;
                        this.posY = y;
                    } else {
                        // The number of ticks is dx / stepX, and stepY spreads dy over them: from
                        // (0,0) to (100,30) that is 20 ticks and divideRounded(30, 20) = 2, so Y
                        // arrives first and snaps to the target.
                        this.stepY = divideRounded(y - this.posY, divideRounded(x - this.posX, this.stepX));
                        if (this.stepY == 0) {
                            this.reachedY = true;
                            this.posY = y;
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (GameMenu.soundPlayer.currentSound() != 0 && GameMenu.soundPlayer.currentSound() != 1) {
                        GameMenu.soundPlayer.play(1, 1);
                    }

                    // Jumps and spinning slides use larger steps, starting from an eighth of the
                    // distance and capped near 30.
                    this.stepX = clampStep(x - this.posX, 8, 30);
                    if (this.stepX == 0) {
                        this.reachedX = true;
                        this.posX = x;
                    }

                    // With no horizontal travel, the vertical step is sized on its own; otherwise
                    // it is scaled so both axes take about the same number of ticks.
                    if (this.stepX == 0) {
                        this.stepY = clampStep(y - this.posY, 8, 30);
                    } else {
                        this.stepY = divideRounded(y - this.posY, divideRounded(x - this.posX, this.stepX));
                    }

                    if (this.stepY == 0) {
                        this.reachedY = true;
                        this.posY = y;
                    }

                    // A downward move clears bounceBack and faces the jump the way X travels; any
                    // other move sets bounceBack and faces the jump the other way.
                    if (this.stepY > 0) {
                        this.bounceRight = this.stepX > 0;
                        this.bounceBack = false;
                    } else {
                        this.bounceRight = this.stepX < 0;
                        this.bounceBack = true;
                    }
                    break;
                case 4:
                case 5:
                    if (GameMenu.soundPlayer.currentSound() != 7) {
                        GameMenu.soundPlayer.play(7, 1);
                    }
                    break;
            }

            // Starting again at frame 0 and putting the card back in the table lets a new move
            // replace one already under way.
            this.frame = 0;
            activeCards.put(new Integer(this.id), this);
        }

    }

    public final void moveWithMode(int x, int y, int mode) {
        this.moveTo(x, y, mode, 0);
    }

    /**
     * Spins the card in place (mode 4) with no delay, keeping its position.
     */
    public final void moveInPlace(int value) {
        this.moveTo(this.posX, this.posY, 4, 0);
    }

    /**
     * Returns whether the card was already at rest before this tick. A card that arrives now
     * therefore stays registered for one more tick, and drawAll paints it once at its final place
     * before updateAll drops it.
     */
    private boolean advance() {
        if (!animated) {
            return true;
        } else if (this.delay > 0) {
            --this.delay;
            return false;
        } else {
            boolean wasDone = this.reachedX && this.reachedY;
            switch(this.moveMode) {
                case 1:
                    if (!this.reachedX) {
                        // Within one step of the target, the axis snaps to it, so an uneven step
                        // never overshoots.
                        if (Math.abs(this.targetX - this.posX) <= Math.abs(this.stepX)) {
                            this.posX = this.targetX;
                            this.reachedX = true;
                        } else {
                            this.posX += this.stepX;
                        }
                    }

                    if (!this.reachedY) {
                        if (Math.abs(this.targetY - this.posY) <= Math.abs(this.stepY)) {
                            this.posY = this.targetY;
                            this.reachedY = true;
                        } else {
                            this.posY += this.stepY;
                        }
                    }

                    ++this.frame;
                    if (this.frame >= bounceFrames.length) {
                        this.frame = 0;
                    }
                    break;
                case 2:
                    ++this.frame;
                    if (this.frame >= jumpFrames.length) {
                        if (this.bounceBack) {
                            this.moveMode = 3;
                            this.frame = 0;
                            // Advancing again at once starts the slide on this same tick, so no
                            // tick is lost between the jump and the slide.
                            this.advance();
                        } else {
                            this.reachedX = true;
                            this.reachedY = true;
                            // With no slide after it, the jump ends by snapping to the target.
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                        }
                    }
                    break;
                case 3:
                    if (!this.reachedX) {
                        if (Math.abs(this.targetX - this.posX) <= Math.abs(this.stepX)) {
                            this.posX = this.targetX;
                            this.reachedX = true;
                        } else {
                            this.posX += this.stepX;
                        }
                    }

                    if (!this.reachedY) {
                        if (Math.abs(this.targetY - this.posY) <= Math.abs(this.stepY)) {
                            this.posY = this.targetY;
                            this.reachedY = true;
                        } else {
                            this.posY += this.stepY;
                        }
                    }

                    ++this.frame;
                    if (this.frame >= spinFrames.length) {
                        this.frame = 0;
                    }

                    // A slide with bounceBack clear goes on to a jump at the target; clearing the
                    // reached flags keeps the card registered.
                    if (this.reachedX && this.reachedY && !this.bounceBack) {
                        this.frame = 0;
                        this.moveMode = 2;
                        this.reachedX = false;
                        this.reachedY = false;
                    }
                    break;
                case 4:
                    ++this.frame;
                    // Finishes once frame reaches 4, so the in-place spin lasts four ticks.
                    if (this.frame > spinFrames.length / 2 - 1) {
                        this.reachedX = true;
                        this.reachedY = true;
                    }
                    break;
                case 5:
                    ++this.frame;
                    // After 4 ticks the card snaps to its target.
                    if (this.frame >= teleportFrames.length) {
                        this.reachedX = true;
                        this.reachedY = true;
                        this.posX = this.targetX;
                        this.posY = this.targetY;
                    }
            }

            return wasDone;
        }
    }

    /**
     * Advances every registered card and drops the finished ones. With animation on, it returns
     * true only if some card is still left. With animation off, it returns true whenever any card
     * was registered, so one call reports the snapped moves and the next returns false.
     */
    public static boolean updateAll() {
        Enumeration enumeration = activeCards.keys();
        boolean hasCards = false;

        while(enumeration.hasMoreElements()) {
            hasCards = true;
            Object key = enumeration.nextElement();
            CardSprite card = (CardSprite)activeCards.get(key);
            if (card.advance()) {
                activeCards.remove(key);
            }
        }

        boolean result = hasCards;
        if (hasCards) {
            if (!animated) {
                result = true;
            } else {
                result = activeCards.size() > 0;
            }
        }

        return result;
    }

    public static void drawAll(Graphics g) {
        Enumeration enumeration = activeCards.keys();

        while(enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            CardSprite card = (CardSprite)activeCards.get(key);
            card.draw(g);
        }

    }

    /**
     * For 100 with divisor 6: divideRounded gives 17, which is over a limit of 8, so it is halved
     * to 9 and then to 5.
     */
    private static int clampStep(int distance, int divisor, int limit) {
        int ratio;

        // halve the step until it fits within the limit
        for(ratio = divideRounded(distance, divisor); Math.abs(ratio) > limit; ratio = divideRounded(ratio, 2)) {
        }

        return ratio;
    }

    /**
     * Rounds half up for a positive value and positive divisor: 100/6 is 16 remainder 4, which is
     * above the threshold 2, so the result is 17. For 30/20 the remainder 10 is above 9, giving 2.
     * A negative value keeps Java's truncation toward zero, because its remainder is never
     * positive.
     */
    public static int divideRounded(int value, int divisor) {
        int quotient = value / divisor;
        int remainder = value % divisor;
        if (remainder > (divisor >> 1) - (divisor + 1) % 2) {
            ++quotient;
        }

        return quotient;
    }

    /**
     * Also true while a card waits out its delay, since moveTo clears both flags before the wait.
     */
    public final boolean isMoving() {
        return !(this.reachedX && this.reachedY);
    }
}
