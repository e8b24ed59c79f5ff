package unnamed;

/**
 * Picks colours for the colour-drifting transition.
 */
public final class ColorPicker {

	/**
	 * A random 0xRRGGBB colour whose channels are each at most the matching channel of max:
	 * pickColor(0xFFFFFF) can give any colour.
	 */
	public static int pickColor(int max) {
		// The +1 makes the limit itself reachable: a channel of 0x80 gives 0..128, and a channel
		// of 0 always gives 0.
		int r = Chance.nextInt((max >> 16 & 0xFF) + 1);
		int g = Chance.nextInt((max >> 8 & 0xFF) + 1);
		int b = Chance.nextInt((max & 0xFF) + 1);
		return r << 16 | g << 8 | b;
	}
}
