/**
 * Build switches for the look of the games.
 */
public final class Config
{
    /** Minesweeper draws its counters in plain boxes instead of the ms_text image. */
    static boolean showCounterBoxes = true;
    /** Spider draws its score without the score image. */
    static boolean simpleGraphics = false;
}
