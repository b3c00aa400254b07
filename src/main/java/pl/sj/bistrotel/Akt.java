/*
 * Checks and records a local program activation that pairs a ten-character NIP with a six-digit
 * code computed from it. `sA` reads both values from the "P_A" preferences and reports -1, 0 or 1.
 * It also leaves the read values in `m_n` and `activationCode`, which `pD` then puts into the
 * dialog's fields. `pD` shows the activation dialog and starts `ActivationTask`. That task
 * compares the code in the background, stores the result in preferences and `ZmienneGlobalne`, and
 * then asks the host screen to redraw its notes through `UwagiCallback`.
 */
package pl.sj.bistrotel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Akt implements SJInterface
{
	public StringBuffer m_n				= new StringBuffer();
	StringBuffer		activationCode	= new StringBuffer();

	String	prefsName	= "P_A";
	String	nipKey		= "P_F_1";
	String	codeKey		= "P_F_2";

	String				defaultMarker	= "BRK";
	SharedPreferences	m_preferences;
	ProgressDialog		m_progressDialog;

	private UwagiCallback m_uwagiCallback;

	public Akt(Context thisContext)
	{
		try
		{
			// The callback is optional: if the context does not implement `UwagiCallback`, the
			// field stays null and `onPostExecute` skips the refresh.
			m_uwagiCallback = (UwagiCallback) thisContext;
		}
		catch (final ClassCastException e)
		{

		}
	}

	/**
	 * Needs at least ten characters, or `charAt(9)` throws. Each output digit comes from one NIP
	 * digit, XORed with a constant or an earlier result, then offset, made non-negative and
	 * reduced mod 10. This gives six digits in the order 1,3,5,7,9,10. `cyf5` must come before
	 * `cyf1`, and `cyf1` before `cyf7`. For example, digit 7 at index 4 gives (7^4)-3 = 0, so
	 * `cyf5` is 0.
	 */
	String computeCheckCode(String NIP)
	{
		final int cyf5 = Math.abs( (Character.getNumericValue(NIP.charAt(4)) ^ 4) - 3) % 10;
		final int cyf1 = Math.abs( (Character.getNumericValue(NIP.charAt(0)) ^ cyf5) - 1) % 10;
		final int cyf3 = Math.abs( (Character.getNumericValue(NIP.charAt(2)) ^ 5) + 2) % 10;
		final int cyf7 = Math.abs( (Character.getNumericValue(NIP.charAt(6)) ^ cyf1) + 4) % 10;
		final int cyf9 = Math.abs( (Character.getNumericValue(NIP.charAt(8)) ^ 2) - 5) % 10;
		final int cyf10 = Math.abs( (Character.getNumericValue(NIP.charAt(9)) ^ 1) + 1) % 10;

		return String.format("%d%d%d%d%d%d", cyf1, cyf3, cyf5, cyf7, cyf9, cyf10);
	}

	int saveActivation(String nip, String code, Context context)
	{
		m_preferences = context.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor editor = m_preferences.edit();

		editor.putString(nipKey, nip);
		editor.putString(codeKey, code);
		// `commit` writes synchronously. That is acceptable here because the only caller in this
		// document runs on the task's background thread.
		editor.commit();

		return 1;
	}

	// -1: brak aktywacji, 0: bledna aktywacja, 1: aktywacja OK
	public int sA(Context context)
	{
		int ret = 0;

		m_preferences = context.getSharedPreferences(prefsName, 0);

		m_n.setLength(0);
		m_n.append(m_preferences.getString(nipKey, defaultMarker));

		// A NIP key that was never written returns the marker. After a failed activation, the
		// empty string is stored instead, so the length check below returns 0 rather than -1.
		if (m_n.toString().compareTo(defaultMarker) == 0) return -1; // aktywacja nie wykonana

		activationCode.setLength(0);
		activationCode.append(m_preferences.getString(codeKey, defaultMarker));

		if (activationCode.toString().compareTo(defaultMarker) == 0) return 0;

		if (m_n.toString().length() < 10) return 0;

		if (activationCode.toString().length() < 6) return 0;

		// sprawdzenie czy nip i kod pochodzace z systemu aktywujacego sa
		// poprawne
		if (computeCheckCode(m_n.toString()).compareTo(activationCode.toString()) != 0)
		{
			return 0;
		}

		ret = 1;
		return ret;
	}

	public String sN(Context context)
	{
		String ret;

		m_preferences = context.getSharedPreferences(prefsName, 0);
		ret = m_preferences.getString(nipKey, defaultMarker);

		return ret;
	}

	public void pD(Context thisContext, Context context)
	{
		// `sA` must run first, because the switch below reads the `m_n` and `activationCode` it
		// fills.
		final int statusAktywacji = sA(context);

		// `thisContext` must be an activity context, since it inflates and hosts the dialog.
		// `context` is used only for preferences and toasts.
		LayoutInflater li = LayoutInflater.from(thisContext);
		View aktWidok = li.inflate(R.layout.aktywacja, null);

		AlertDialog.Builder konfBuilder = new AlertDialog.Builder(thisContext);
		AlertDialog konfDialog;
		konfBuilder.setView(aktWidok);

		final EditText nipField = (EditText) aktWidok.findViewById(R.id.etNIP);
		final EditText activationCodeField = (EditText) aktWidok.findViewById(R.id.etKod);
		TextView status = (TextView) aktWidok.findViewById(R.id.tvStatus);

		switch (statusAktywacji)
		{
			case -1:
				status.setText("Brak aktywacji");
				break;
			case 0:
				status.setText("Błąd aktywacji");
				nipField.setText(m_n.toString());
				activationCodeField.setText(activationCode.toString());
				break;
			case 1:
				status.setText("Aktywacja OK");
				nipField.setText(m_n.toString());
				activationCodeField.setText(activationCode.toString());
				break;
			default:
				status.setText("");
				break;
		}

		konfBuilder
			.setCancelable(true)
			.setPositiveButton("Aktywuj", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (statusAktywacji == 1)
					{
						Toast.makeText(context, "Program już aktywowany!", Toast.LENGTH_LONG).show();
					} 
					else 
					{
						final int len1 = nipField.getText().toString().length();
						final int len2 = activationCodeField.getText().toString().length();
						// Only a minimum length is checked here. A code that does not match
						// `computeCheckCode` is rejected later, inside the task.
						if ( ( len1 < 10) || ( len2 < 1) )
						{
							Toast.makeText(context, "Błędne dane!", Toast.LENGTH_LONG).show();
						}
						else
						{
							ActivationTask activationTask = new ActivationTask(context, thisContext, nipField.getText().toString(), activationCodeField.getText().toString() );
							activationTask.execute();

							dialog.cancel();
						}
					}
				}
			});

		konfDialog = konfBuilder.create();
		konfDialog.show();
	}

	class ActivationTask extends AsyncTask<String, Void, String>
	{
		Context m_context;
		Context m_thisContext;
		String 	m_nip;
		String 	m_kod;
		int		m_status = 0;

		ActivationTask(Context context, Context thisContext, String nip, String kod)
		{
			m_context 		= context;
			m_thisContext 	= thisContext;
			m_nip 			= nip;
			m_kod 			= kod;
		}

		@Override
		protected void onPreExecute()
		{
    		// ustaw okno z "czekaj"
    		m_progressDialog = new ProgressDialog(m_thisContext);
    		m_progressDialog.setTitle("Aktywacja");
    		m_progressDialog.setMessage(m_thisContext.getString(R.string.prosze_czekac));
    		m_progressDialog.setCancelable(false);
    	    m_progressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				Thread.sleep(3000);
				// The shared error buffer is cleared before each attempt, so `onPostExecute` can
				// tell an exception (buffer non-empty) from a plain mismatch (buffer empty).
				ZmienneGlobalne.m_opisBledu.setLength(0);
				if (computeCheckCode(m_nip).compareTo(m_kod) == 0)
				{
					saveActivation(m_nip, m_kod, m_context);
					ZmienneGlobalne.setAktywacja(1);
					ZmienneGlobalne.setNIPAktywacja(m_nip);
					m_status = 1;
				}
				else
				{
					m_status = 0;
					ZmienneGlobalne.setAktywacja(0);
					// Overwriting with empty strings makes a later `sA` return 0, so a wrong code
					// also erases any earlier stored activation.
					saveActivation("", "", m_context);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ZmienneGlobalne.m_opisBledu.append(e.getMessage().toString());
				m_status = 0;
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override 
		protected void onPostExecute(String rezultat)
		{
    		m_progressDialog.dismiss();

			// Runs after `ZmienneGlobalne` has been updated, so the host screen redraws its notes
			// from the new activation state.
			if (m_uwagiCallback != null) m_uwagiCallback.ustawUwagi();

			if (m_status == 1)
			{
				Toast.makeText(m_context, "Aktywacja programu przebiegła pomyślnie!", Toast.LENGTH_LONG).show();
			}
			else 
			{
				if ( ZmienneGlobalne.m_opisBledu.toString().length() == 0 )
				{
					Toast.makeText(m_context, "Wystąpił błąd podczas aktywacji!", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(m_context, "Wystąpił błąd podczas aktywacji!", Toast.LENGTH_LONG).show();
					ZmienneGlobalne.setAktywacja(0);
					saveActivation("", "", m_context);
					AlertDialog.Builder bDialog = new AlertDialog.Builder(m_thisContext ) ;
					bDialog
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.blad)
						.setMessage(ZmienneGlobalne.m_opisBledu.toString())
						.setPositiveButton(R.string.ok, null)
						.show();
				}
			}
		}
	}
}
