package unnamed;

public final class Slot {
	int value = 0;
	
	/**
	 * The stage argument is not kept; only the colour is stored.
	 */
	public Slot(Stage stage, int slotColor) {
		value = slotColor;
	}
}
