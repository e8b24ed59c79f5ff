package unnamed;

public final class Slot {
	int value = 0;
	
	/**
	 * The stage argument is not kept; only the value is stored.
	 */
	public Slot(Stage stage, int value) {
		this.value = value;
	}
}
