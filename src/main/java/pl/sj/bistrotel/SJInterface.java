package pl.sj.bistrotel;

/**
 * Interfejs zawiera zmienne do obslugi transakcji na bazei danych
 *
 */
public interface SJInterface {
	/**
	 * Transakcja nie powiodla sie
	 */
	public final static int BLAD   = 0;
	
	/**
	 * Transakcja powiodla sie
	 */
	public final static int OK     = 1;
	
	/**
	 * Brak danych do wykonania transakcji
	 */
	public final static int BRAK   = -1;
}
