/*
 * Main screen that forwards each incoming call's number to the local network. A dynamically
 * registered receiver watches phone-state broadcasts. On the first ringing broadcast that carries
 * a number, it sends a tab-separated message with that number and the configured phone id to the
 * Wi-Fi subnet's broadcast address as a UDP packet. The send happens in an `AsyncTask`, and only
 * when `ZmienneGlobalne` reports activation and Wi-Fi is enabled. Success produces a toast and a
 * notification; failure shows the reason in the notes field. The phone id and port come from
 * "PREF_KONFIGURACJA" and can be edited in a dialog. Activation is handed to `Akt` through the
 * menu.
 */
package pl.sj.bistrotel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements SJInterface, UwagiCallback
{
	private static final String WIFI_WYLACZONE   	= "WIFI WYŁĄCZONE";
	private static final String BRAK_AKTYWACJI 	= "BRAK AKTYWACJI";

    private static final int    DEFAULT_UDP_PORT = 1338;

    private static final String PREF_KONFIGURACJA	= "PREF_KONFIGURACJA";
    private static final String PREF_ID_TELEFONU 	= "PREF_ID_TELEFONU";
    private static final String PREF_PORT_UDP 		= "PREF_PORT_UDP";

	private TextView 	m_tvStatus;
	private TextView 	m_tvNrPrzychodzacy;
	private TextView 	m_tvWersja;
	private TextView 	m_tvLicencjaDla;
	private TextView	m_tvWysylam;
	private TextView	m_tvUwagi;

	private String 		m_idTelefonu;
	private Integer 	m_portUDP;

	PhoneStatReceiver 	m_phoneStatReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Global state is loaded first, because `ustawUwagi` below reads the activation flag from
		// it.
		ZmienneGlobalne.OdczytajZmienneGlobalne( getApplicationContext(), this);

		setContentView(R.layout.activity_main);

		m_tvStatus 			= findViewById(R.id.tvStatus);
		m_tvNrPrzychodzacy 	= findViewById(R.id.tvNrPrzychodzacy);
		m_tvNrPrzychodzacy.setVisibility(View.GONE);
		m_tvWersja 			= findViewById(R.id.tvWersja);
		m_tvWersja.setTypeface(null, Typeface.ITALIC);
		m_tvWersja.setText( pobierzWersjeProgramu(getApplicationContext()));

		m_tvLicencjaDla 	= findViewById(R.id.tvLicencjaDla);
		m_tvLicencjaDla.setTypeface(null, Typeface.BOLD_ITALIC);
		m_tvWysylam 		= findViewById(R.id.tvWysylam);
		m_tvWysylam.setVisibility(View.GONE);
		m_tvUwagi 			= findViewById(R.id.tvUwagi);
		m_tvUwagi.setVisibility(View.GONE);

		// Must run before the receiver is registered, since each send uses `m_idTelefonu` and
		// `m_portUDP`.
		odczytajKonfiguracje( getApplicationContext() );

		m_phoneStatReceiver = new PhoneStatReceiver();
		// Registered here and unregistered in `onDestroy`, so the receiver only works while this
		// activity exists.
		registerReceiver(m_phoneStatReceiver, new IntentFilter("android.intent.action.PHONE_STATE") );

		ustawUwagi();
		
		// request permissions
		String[] PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CALL_LOG,
			Manifest.permission.PROCESS_OUTGOING_CALLS
			};

		// Runtime permissions exist only from API 23; request code 1 identifies this request.
		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!hasPermissions(this, PERMISSIONS)) )
		{
		    ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}
	}

    @Override
    public void ustawUwagi()
    {
        m_tvUwagi.setVisibility(View.GONE);
        m_tvLicencjaDla.setVisibility(View.GONE);

        // The activation reason takes priority. With no activation and Wi-Fi off, the note reads
        // "BRAK AKTYWACJI".
        if ( (ZmienneGlobalne.getAktywacja() != 1) || (!czyWiFiWlaczone(getApplicationContext())) )
        {
            String powod;
            if ( ZmienneGlobalne.getAktywacja() != 1 )
            {
                powod = BRAK_AKTYWACJI;
            }
            else
            {
                powod = WIFI_WYLACZONE;
            }

            m_tvUwagi.setVisibility(View.VISIBLE);
            m_tvUwagi.setText(powod);
        }

        if (ZmienneGlobalne.getAktywacja() == 1)
        {
            m_tvLicencjaDla.setVisibility(View.VISIBLE);
            m_tvLicencjaDla.setText("Licencja dla " + ZmienneGlobalne.getNIPAktywacja());
        }
    }

	public void createNotification(String nrPrzychodzacy)
    {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // The request code is the current time truncated to int, so each call creates a separate
        // pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notifyIntent, 0);

		String NOTIFICATION_CHANNEL_ID = "BistroTel_channel_001";

		NotificationCompat.Builder builder =  new NotificationCompat.Builder( getApplicationContext(), "BistroTel_notify_001");
		String kiedy = ( new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) );

		builder
				.setContentTitle("Wysłano do SB")
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setContentText( nrPrzychodzacy + "/" + m_idTelefonu + " " + kiedy  )
				.setSmallIcon(R.drawable.ikona)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The channel id is attached to the builder before the
		// `build` that is passed to `notify`.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BistroTel channel 001", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}
		// Id 0 is reused, so each new notification replaces the previous one.
		notificationManager.notify(0, builder.build());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu p_menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.konfiguracja_menu, p_menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_aktywacja:
				Akt mActivation = new Akt(this);
				mActivation.pD(this, getApplicationContext());
				return true;
			case R.id.menu_konfiguracja:
				pokazKonfiguracje();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void pokazKonfiguracje()
	{
		LayoutInflater li = LayoutInflater.from(MainActivity.this);
		View konfWidok = li.inflate(R.layout.konfiguracja, null);

		AlertDialog.Builder konfBuilder = new AlertDialog.Builder(MainActivity.this);
		AlertDialog konfDialog;
		konfBuilder.setView(konfWidok);

		final EditText etIdTelefonu = konfWidok.findViewById(R.id.etIdTelefonu);
		etIdTelefonu.setText( m_idTelefonu );
		final EditText etPortUDP = konfWidok.findViewById(R.id.etPortUDP);
		etPortUDP.setText( String.valueOf(m_portUDP) );

		konfBuilder
				.setCancelable(true)
				.setTitle("Konfiguracja")
				.setPositiveButton("Zapisz", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						m_idTelefonu = etIdTelefonu.getText().toString();
						try
						{
							// Empty or non-numeric input throws `NumberFormatException` and falls
							// back to port 1338.
							m_portUDP = Integer.valueOf(etPortUDP.getText().toString());
						}
						catch (NumberFormatException e)
						{
							m_portUDP = DEFAULT_UDP_PORT;
						}

						zapiszKonfiguracje( getApplicationContext() );
					}
				});

		konfDialog = konfBuilder.create();
		konfDialog.show();
	}

	private void odczytajKonfiguracje( Context context )
	{
		SharedPreferences preferences = context.getSharedPreferences(PREF_KONFIGURACJA, Context.MODE_PRIVATE);

		m_idTelefonu 	= preferences.getString(PREF_ID_TELEFONU, "");
		// On first run there is no stored value, so the phone id is empty and the port is 1338.
		m_portUDP 		= preferences.getInt(PREF_PORT_UDP, DEFAULT_UDP_PORT);
	}

	private void zapiszKonfiguracje( Context context )
	{
		SharedPreferences preferences 		= context.getSharedPreferences(PREF_KONFIGURACJA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor 	= preferences.edit();

		editor.putString(PREF_ID_TELEFONU, m_idTelefonu);
		editor.putInt(PREF_PORT_UDP, m_portUDP);
		editor.commit();
	}

    /**
     * Returns true when `context` or `permissions` is null or the array is empty. Otherwise it is
     * true only if every permission is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private String pobierzNumerWersji()
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formats a fixed millisecond timestamp as `yyyy-MM-dd`; any exception yields "N/A".
			return sdf.format(new Date(1571206460744L));
		}
		catch (Exception e)
		{
			return "N/A";
		}
	}

	/**
	 * Produces "<date> / <versionName>", with "???" when the package lookup fails.
	 */
	private String pobierzWersjeProgramu(Context context)
	{
		StringBuffer ret = new StringBuffer();

		ret.setLength(0);
		ret.append( pobierzNumerWersji() ).append(" / ");

		String versionName = "???";
		try
		{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		ret.append(versionName);

		return ret.toString();
	}

	// -----------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(m_phoneStatReceiver);
	}

	private class PhoneStatReceiver extends BroadcastReceiver
	{
		private static final String TAG = "PhoneStatReceiver";
		/**
		 * Ensures one UDP send per ringing call. Repeated RINGING broadcasts are ignored until
		 * IDLE clears the flag.
		 */
		private boolean incomingFlag = false;
		private String incoming_number = null;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL") )
			{
				incomingFlag = false;
				String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				Log.i(TAG, "call OUT:" + phoneNumber);
			} else
			{
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				// The state is read from `TelephonyManager` rather than from the intent's extras.
				switch (tm.getCallState())
				{
					case TelephonyManager.CALL_STATE_RINGING:
						if (incomingFlag == false)
						{
							incoming_number = intent.getStringExtra("incoming_number");
							// Filtr na null
							if (incoming_number != null)
							{
								incomingFlag = true;
								m_tvStatus.setText("Połączenie przychodzące...");
								m_tvNrPrzychodzacy.setVisibility(View.VISIBLE);
								m_tvNrPrzychodzacy.setText(incoming_number);

								// Number, tab, phone id, two tabs and a carriage return. For
								// example, number 123 with id T1 gives "123\tT1\t\t\r".
								String msgUDP = incoming_number + "\t" + m_idTelefonu + "\t\t" + "\r";

								CWyslijUDP wysUDP = new CWyslijUDP(msgUDP, incoming_number );
								wysUDP.execute();
								Log.i(TAG, "RINGING :" + incoming_number);
							}
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:

						if (incomingFlag)
						{
							Log.i(TAG, "incoming ACCEPT :" + incoming_number);
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						if (incomingFlag)
						{
							Log.i(TAG, "incoming IDLE");
							m_tvStatus.setText("Oczekuje na połączenie");
							m_tvNrPrzychodzacy.setVisibility(View.GONE);
						}
						// Reset on every IDLE, even when no incoming call was flagged.
						incomingFlag = false;
						break;
				}
			}
		}
	}

	private class CWyslijUDP extends AsyncTask<String, Void, String>
    {
        boolean m_ret = false;
	    String m_uwagi;
		String m_msgUDP;
		String m_nrPrzychodzacy;

	    public CWyslijUDP( String msgUDP, String nrPrzychodzacy)
        {
            m_msgUDP = msgUDP;
            m_nrPrzychodzacy = nrPrzychodzacy;
        }
        @Override
        protected void onPreExecute()
        {
            m_tvUwagi.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            // Activation and Wi-Fi are checked again at send time, because either can change after
            // the receiver fired.
            if ( (ZmienneGlobalne.getAktywacja() == 1) && ( czyWiFiWlaczone(getApplicationContext()) ) )
            {
                m_uwagi = wyslijUDP(m_msgUDP);
                // `wyslijUDP` returns null on success, so `m_ret` becomes true only after a packet
                // was actually sent.
                if (m_uwagi == null) m_ret = true;
            }
            else
			{
				if ( ZmienneGlobalne.getAktywacja() != 1 )
				{
					m_uwagi = BRAK_AKTYWACJI;
				}
				else
				{
					m_uwagi = WIFI_WYLACZONE;
				}
			}
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            m_tvWysylam.setVisibility(View.GONE);

            if (m_ret)
            {
                Toast.makeText(getApplicationContext(), "Wysłano do SB", Toast.LENGTH_SHORT).show();
                createNotification(m_nrPrzychodzacy);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Nie wysłano do SB", Toast.LENGTH_SHORT).show();

                m_tvUwagi.setVisibility(View.VISIBLE);
                m_tvUwagi.setText( m_uwagi );
            }
        }
    }

	static public boolean czyWiFiWlaczone(Context context)
	{
		WifiManager wifiManager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Reports only whether the Wi-Fi radio is enabled, not whether it is connected.
		return wifiManager.isWifiEnabled();
	}


	/**
	 * Returns null on success, or the first exception's message. Before that, the packet is
	 * retried once after 300 ms. If `DatagramSocket` construction itself fails, `socket` and
	 * `packet` are null, so the retry throws as well and the error is returned.
	 */
	String wyslijUDP( String msgUDP )
	{
		DatagramSocket 	socket		= null;
		DatagramPacket	packet 		= null;
		String 			err = null;

		try 
		{
			socket	= new DatagramSocket();
			byte[] buffer;
			try
            {
                // Encoded as CP1250; if that charset is missing, the platform default encoding is
                // used.
                buffer = msgUDP.getBytes("CP1250");
            }
			catch (UnsupportedEncodingException e)
            {
            	buffer = msgUDP.getBytes();
            }

			packet	= new DatagramPacket(buffer, buffer.length, getBroadcastAddress(), m_portUDP );
			socket.setBroadcast(true);
			socket.send(packet);
		} 
		catch (Exception e1) 
		{
			// jedna ponowna proba wyslania po krotkiej przerwie
			try 
			{
				Thread.sleep(300);
				socket.send(packet);
			} 
			catch (Exception e2) 
			{
				e1.printStackTrace();
				err = e1.getMessage().toString();
			}
			finally 
			{
				if ( socket != null ) socket.close();
			}
		}
		finally 
		{
			if ( socket!= null ) 
			{
				socket.close();
			}
		}
		return err;
	}

	InetAddress getBroadcastAddress() throws IOException 
	{
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k ++)
		{
			// Taking the low byte first matches the `DhcpInfo` byte order, so `quads[0]` is the
			// first octet.
			quads[k] = (byte) ( (broadcast >> k * 8) & 0xFF );
		}

		return InetAddress.getByAddress(quads);
	}
}
