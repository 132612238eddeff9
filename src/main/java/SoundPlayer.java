import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds /s<id>.wav, one at a time. A sound that cannot play (no audio line) is
 * skipped; with the sound option off nothing plays.
 */
public final class SoundPlayer
{
    private Player player;
    private int current = -1;

    /**
     * @param loops -1 repeats until stop
     */
    public void play(int id, int loops)
    {
        // Only one sound plays at a time: any current one stops first.
        stop();
        // The option is read on every call, so turning sound off needs no other check.
        if (GameMenu.recordData[0] == 0) {
            return;
        }
        try {
            // A missing file also ends in the catch.
            player = Manager.createPlayer(getClass().getResourceAsStream("/s" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            // Set only after start succeeds. A failed sound leaves current at -1.
            current = id;
        } catch (Throwable e) {
            // no audio line: the sound is skipped
            stop();
        }
    }

    public void stop()
    {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
        current = -1;
    }

    /**
     * @return the id of the sound playing, -1 when none
     */
    public int currentSound()
    {
        // A sound that has ended counts as none.
        if (player == null || player.getState() != Player.STARTED) {
            return -1;
        }
        return current;
    }
}
