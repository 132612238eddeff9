import java.util.Random;

public final class RandomUtil
{
    private static Random random = new Random();

    /**
     * @return a number from min to max, both included
     */
    public static int nextInt(int min, int max)
    {
        // >>> 1 clears the sign bit, so the remainder is never negative. For (0, 3) the remainder
        // is 0 to 3. max must not be below min.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }
}
