package pl.sj.bistrotel;

/**
 * Takes no arguments and returns nothing, so implementers must reach their own data.
 */
public interface UwagiCallback {
	/**
	 * Metoda ustawia uwagi
	 */
	public void ustawUwagi();
}
