/*
 * Robolectric tests drive MainActivity through its menus, dialogs and phone-state broadcasts, then
 * check the views, toasts and shared preferences that result. setUp installs a paused executor for
 * AsyncTask before the activity is built, so background work queued by the activity waits until
 * finishTasks runs it. This lets a test check the in-between state, such as a progress dialog
 * still showing. The helpers read views by id, open a menu item's dialog and press its positive
 * button, idling the main looper afterwards so that posted UI updates have been applied before any
 * assertion.
 */
package pl.sj.bistrotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private PausedExecutorService executor;
	private MainActivity activity;

	@Before
	public void setUp()
	{
		executor = new PausedExecutorService();
		// This must run before the activity is built, or tasks started during setup would go to
		// the default executor and run out of the test's control.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The latest alert dialog is taken to be the one this menu click just showed.
	 */
	private AlertDialog openMenu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText field(AlertDialog dialog, int id)
	{
		return (EditText) dialog.findViewById(id);
	}

	private static void clickPositive(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the callbacks the click handler posted to the main thread, such as saving,
		// toasts or showing the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The order matters: runAll executes the queued background work, and only the following idle
	 * delivers the results posted back to the main thread.
	 */
	private void finishTasks()
	{
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsWaitingStatusVersionAndMissingActivation()
	{
		assertEquals("Oczekuje na połączenie", text(R.id.tvStatus));
		assertEquals("BRAK AKTYWACJI", text(R.id.tvUwagi));
		assertTrue(visible(R.id.tvUwagi));
		assertFalse(visible(R.id.tvLicencjaDla));
		assertFalse(visible(R.id.tvNrPrzychodzacy));
		assertEquals("2019-10-16 / 1.0", text(R.id.tvWersja));
		// The permissions are compared as ordered lists, so requesting the same permissions in a
		// different order fails this test.
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.PROCESS_OUTGOING_CALLS),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void configurationIsSavedAndReadOnTheNextStart()
	{
		AlertDialog dialog = openMenu(R.id.menu_konfiguracja);
		assertEquals("", field(dialog, R.id.etIdTelefonu).getText().toString());
		assertEquals("1338", field(dialog, R.id.etPortUDP).getText().toString());

		field(dialog, R.id.etIdTelefonu).setText("KASA2");
		field(dialog, R.id.etPortUDP).setText("4000");
		clickPositive(dialog);

		SharedPreferences prefs = activity.getSharedPreferences("PREF_KONFIGURACJA", Context.MODE_PRIVATE);
		assertEquals("KASA2", prefs.getString("PREF_ID_TELEFONU", null));
		assertEquals(4000, prefs.getInt("PREF_PORT_UDP", 0));

		// A fresh activity instance reads the preferences written above, which persist for the
		// rest of this test.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = openMenu(R.id.menu_konfiguracja);
		assertEquals("KASA2", field(dialog, R.id.etIdTelefonu).getText().toString());
		assertEquals("4000", field(dialog, R.id.etPortUDP).getText().toString());
	}

	@Test
	public void portThatIsNotANumberSavesTheDefault()
	{
		AlertDialog dialog = openMenu(R.id.menu_konfiguracja);
		field(dialog, R.id.etPortUDP).setText("abc");
		clickPositive(dialog);

		SharedPreferences prefs = activity.getSharedPreferences("PREF_KONFIGURACJA", Context.MODE_PRIVATE);
		// "abc" cannot be parsed as a port, so 1338 is stored, the same value the dialog shows by
		// default.
		assertEquals(1338, prefs.getInt("PREF_PORT_UDP", 0));
	}

	@Test
	public void activationRejectsShortNip()
	{
		AlertDialog dialog = openMenu(R.id.menu_aktywacja);
		assertEquals("Brak aktywacji", ((TextView) dialog.findViewById(R.id.tvStatus)).getText().toString());

		// Nine digits, one fewer than the accepted ten-digit value in the next test; assertSame
		// below shows no new dialog replaced the open one.
		field(dialog, R.id.etNIP).setText("123456789");
		field(dialog, R.id.etKod).setText("1");
		clickPositive(dialog);

		assertEquals("Błędne dane!", ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activationWithWrongCodeFailsAndIsRemembered()
	{
		AlertDialog dialog = openMenu(R.id.menu_aktywacja);
		field(dialog, R.id.etNIP).setText("1234567890");
		field(dialog, R.id.etKod).setText("x");
		clickPositive(dialog);

		// Because the executor is paused, the activation task has not run yet, so its progress
		// dialog is still the latest dialog.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());

		finishTasks();

		assertFalse(progress.isShowing());
		assertEquals("Wystąpił błąd podczas aktywacji!", ShadowToast.getTextOfLatestToast());
		assertEquals("BRAK AKTYWACJI", text(R.id.tvUwagi));
		assertFalse(visible(R.id.tvLicencjaDla));

		dialog = openMenu(R.id.menu_aktywacja);
		// The failed outcome is kept, so reopening the dialog shows the error status instead of
		// the initial one.
		assertEquals("Błąd aktywacji", ((TextView) dialog.findViewById(R.id.tvStatus)).getText().toString());
	}

	@Test
	public void incomingCallShowsNumberAndIsNotSentWithoutActivation()
	{
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow call state is set to match the broadcast, so both report the same ringing
		// number.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
		activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "600100200"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Połączenie przychodzące...", text(R.id.tvStatus));
		assertEquals("600100200", text(R.id.tvNrPrzychodzacy));
		assertTrue(visible(R.id.tvNrPrzychodzacy));

		// Sending the number is queued work; without activation it ends with the not-sent toast
		// while the no-activation note stays visible.
		finishTasks();
		assertEquals("Nie wysłano do SB", ShadowToast.getTextOfLatestToast());
		assertEquals("BRAK AKTYWACJI", text(R.id.tvUwagi));
		assertTrue(visible(R.id.tvUwagi));

		// The idle broadcast carries no number extra; the status text returns to waiting and the
		// number view is hidden.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Oczekuje na połączenie", text(R.id.tvStatus));
		assertFalse(visible(R.id.tvNrPrzychodzacy));
	}
}
