package unnamed;

import java.util.Random;

/**
 * Random numbers for gameplay, effects and transitions, from one shared java.util.Random.
 */
public final class Chance {

	/**
	 * Unseeded and created once at class load, so every caller draws from one sequence that
	 * differs between runs.
	 */
	private static final Random random = new Random();

	/** A value in 0..n-1; n must be positive. */
	public static int nextInt(int n) {
		return random.nextInt(n);
	}

	/** A value in -n..n, for a drift that may go either way. */
	public static int nextRange(int n) {
		// nextRange(2) draws 0..4 and shifts it to -2..2; n must not be negative.
		return random.nextInt(2 * n + 1) - n;
	}

	/** True with the given chance in percent: roll(30) holds 30 times in 100. */
	public static boolean roll(int percent) {
		// A percent of 0 or less never holds; 100 or more always holds.
		return random.nextInt(100) < percent;
	}
}
