package unnamed;

import java.util.Random;

/** The game's one shared random number generator. */
public final class RandomGen {

    public static Random random = new Random();

    public RandomGen(final byte seed) {
        random.setSeed(seed);
    }

    /** A number from 0 to |n| - 1. */
    public static int next(final int n) {
        return random.nextInt(Math.abs(n));
    }
}
