package main;

/**
 * Unit state flag, set again by every game reset.
 */
public final class UnitInfo {

	/**
	 * It is static, so a single value is shared by all units.
	 */
	public static boolean enabled = true;
}
