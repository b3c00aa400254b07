package pl.sj.bistrotel;

import android.content.Context;

/**
 * All state is static and shared across the process; the fields are public, so the setters are not
 * the only writers.
 */
public class ZmienneGlobalne {
	
	/**
	 * Identyfikator aktywacji 
	 */
	public static int m_aktywacja;
	
	/**
	 * Nip dla ktorego wykonano aktywacje.
	 */
	public static String  m_nipAktywacja;
	 
		
	/**
	 * Opis ostatniego bledu
	 */
	public static final StringBuffer m_opisBledu = new StringBuffer();
	
	/**
	 * Metoda ustawia identyfikator aktywacji
	 * @param _a identyfikator aktywacji
	 */
	public static void setAktywacja(int _a)
	{
		m_aktywacja = _a;
	}

	/**
	 * Metoda zwraca identyfikator aktywacji
	 * @return identyfikator aktywacji
	 */
	public static int getAktywacja()
	{
		return m_aktywacja;
	}

	/**
	 * Metoda ustawia nip dla ktorego wykonano aktywacje.
	 * @param _nip	nip dla ktorego wykonano aktywacje.
	 */
	public static void setNIPAktywacja(String _nip)
	{
		m_nipAktywacja = _nip;
	}

	/**
	 * Metoda zwraca nip dla ktorego wykonano aktywacje.
	 * @return nip dla ktorego wykonano aktywacje.
	 */
	public static String getNIPAktywacja()
	{
		return m_nipAktywacja;
	} 
	 
	
	
	/**
	 * Metoda odczytujaca zmienne globalne.
	 * @param ctx 		kontekst przekazywany do odczytu danych aktywacji
	 * @param aktCtx 	kontekst, z ktorym tworzony jest obiekt Akt
	 * @return zawsze 1
	 */
	public static int OdczytajZmienneGlobalne(Context ctx,Context aktCtx)
	{
		Akt akt;
		
		// A new Akt is built on every call from aktCtx, while ctx is what the two reads receive.
		akt = new Akt(aktCtx);
		
		setAktywacja(akt.sA(ctx));	
		setNIPAktywacja(akt.sN(ctx));
		
		// Always 1, the same value as SJInterface.OK.
		return 1;
	}
}
