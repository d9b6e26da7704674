/*
 * Runs the settings screen against the service: opening it needs Wi-Fi, log out and removing the
 * phone's contacts after a confirm, a manual sync that updates and deletes kept contacts, the
 * mobile-data choice, the automatic sync interval, and the rule for when a sync is due, which runs
 * at login. changeInService edits the service's data file line by line and stamps ChangedDate with
 * now, and lastSyncedDaysAgo moves the stored last sync back by writing the Users table through
 * DBAdapter's static database, so tests can make a sync due without waiting.
 */
package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatix.activities.DetailViewActivity;
import com.wellatix.activities.ListViewActivity;
import com.wellatix.activities.LoginViewActivity;
import com.wellatix.activities.SettingsViewActivity;
import com.wellatix.database.ContactData;
import com.wellatix.database.DBAdapter;
import com.wellatix.database.UserData;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsViewActivityTest extends AppTestBase {

	@Test
	public void settingsNeedWifiAndLogOutClearsAll() throws Exception {
		ListViewActivity list = loginToList();
		keep(list, "Kok");
		network(false, true);
		list.findViewById(R.id.imageSettingsListView).performClick();
		// Mobile data alone is refused with a toast and no settings screen starts.
		assertEquals("Voor het wijzigen van instellingen is een Wi-Fi verbinding vereist.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		network(true, false);
		SettingsViewActivity settings = settings(list);
		settings.findViewById(R.id.CWLogo_Settings).performClick();
		assertEquals("http://www.vendor.example", shadowOf(app).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.buttonLogout).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming log out removes the stored user and the phone's contacts, and the login that
		// follows starts with an empty username.
		assertFalse(UserData.getInstance(list).hasStoredUser());
		assertEquals(0, ContactData.getInstance(list).totalNumberOfContacts());
		LoginViewActivity login = next(LoginViewActivity.class);
		assertTrue(list.isFinishing());
		assertEquals("", ((EditText) login.findViewById(R.id.editTextUsername)).getText().toString());
	}

	@Test
	public void removeLocalContactsAfterConfirm() throws Exception {
		ListViewActivity list = loginToList();
		keep(list, "Kok");
		SettingsViewActivity settings = settings(list);
		settings.findViewById(R.id.buttonRemoveContacts).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ContactData.getInstance(list).totalNumberOfContacts());
		// The count excludes the default contact, which survives the removal.
		assertTrue(ContactData.getInstance(list).hasContactForId("0"));
		settings.findViewById(R.id.buttonRemoveContacts).performClick();
		// With nothing left, the button answers with a toast.
		assertEquals("Geen contacten om te verwijderen.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncNowUpdatesAndRemovesInPagesOfTenAndEndsWhenTurnedDown() throws Exception {
		ListViewActivity list = loginToList();
		for (String name : new String[] { "Bakker", "Boer", "Brouwer", "Claassen", "Dekker", "Dijkstra", "Éclair", "Evers", "Fransen", "Gerritsen", "Kok" }) {
			keep(list, name);
		}
		String lastSync = UserData.getInstance(list).getLastSyncedDate();
		// Two kept contacts change and one is removed on the service after the last sync, so the
		// sync reports 2 updated and 1 removed and leaves 11 - 1 = 10 on the phone.
		changeInService("p01", "030-1111111", "030-9999000");
		removeFromService("p05");
		changeInService("p16", "06-16161616", "06-16160000");

		SettingsViewActivity settings = settings(list);
		settings.findViewById(R.id.buttonSyncContacts).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Er zijn 2 contacten geüpdatet en 1 verwijderd", ShadowToast.getTextOfLatestToast());
		ContactData contacts = ContactData.getInstance(list);
		assertEquals("030-9999000", contacts.contactExists("p01").PhoneNumber);
		assertEquals("06-16160000", contacts.contactExists("p16").MobilePhoneNumber);
		assertFalse(contacts.hasContactForId("p05"));
		assertEquals(10, contacts.totalNumberOfContacts());
		// A finished sync writes a new last-sync date.
		assertNotEquals(lastSync, UserData.getInstance(list).getLastSyncedDate());

		// The service turns the user down during the session: the sync gets no contacts back and ends
		changeInService("jan", "welkom01", "nieuw01");
		// With the user's password changed on the service the sync gets nothing back; the wait
		// only checks that its dialog closes.
		settings.findViewById(R.id.buttonSyncContacts).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		contacts.deleteAll();
		settings.findViewById(R.id.buttonSyncContacts).performClick();
		// With no kept contacts the sync button only shows a toast.
		assertEquals("Geen contacten om te synchroniseren.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileDataChoiceIsStoredAndHonouredAtStart() throws Exception {
		ListViewActivity list = loginToList();
		CheckBox mobile = settings(list).findViewById(R.id.checkBoxUse3G);
		assertTrue(mobile.isChecked());
		mobile.performClick();
		// Unchecking mobile data is stored at once, and the next start on mobile data alone treats
		// the phone as offline.
		assertFalse(UserData.getInstance(list).canConnectViaMobile());

		network(false, true);
		launch();
		assertEquals("U heeft geen internet verbinding, er worden alleen lokale contacten getoond",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void automaticSyncIntervalStaysWithinOneToSevenDays() throws Exception {
		ListViewActivity list = loginToList();
		SettingsViewActivity settings = settings(list);
		Button decrease = settings.findViewById(R.id.buttonDecreaseSyncInterval);
		Button increase = settings.findViewById(R.id.buttonIncreaseSyncInterval);
		TextView value = settings.findViewById(R.id.textViewSyncAutmaticIntervalValue);
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxSyncAutomatic)).isChecked());
		assertEquals("2", value.getText().toString());
		decrease.performClick();
		assertEquals("1", value.getText().toString());
		// At 1 the decrease button stops being clickable; from there seven increases would reach
		// 8, but the value stops at 7 and the increase button turns grey.
		assertFalse(decrease.isClickable());
		for (int i = 0; i < 7; i++) {
			increase.performClick();
		}
		assertEquals("7", value.getText().toString());
		assertFalse(increase.isClickable());
		assertEquals(settings.getResources().getColor(R.color.CWGrey), increase.getCurrentTextColor());
		back();
		// Leaving the screen with back stores the shown interval.
		assertEquals(7, UserData.getInstance(list).getSyncInterval());

		((CheckBox) settings(list).findViewById(R.id.checkBoxSyncAutomatic)).performClick();
		// Idles two seconds of main-looper time so work the checkbox posted with a delay runs
		// before leaving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		back();
		// Automatic sync off is stored as interval 0.
		assertEquals(0, UserData.getInstance(list).getSyncInterval());
	}

	@Test
	public void dueSyncRunsAtLoginBeforeTheListUnlessTheServiceFails() throws Exception {
		ListViewActivity list = loginToList();
		keep(list, "Bakker");
		changeInService("p01", "030-1111111", "030-9999000");
		// Three days plus a minute is past the default interval of 2 days, so the next launch
		// syncs before opening the list, hence 1 updated.
		lastSyncedDaysAgo(3);

		launch();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("Er zijn 1 contacten geüpdatet en 0 verwijderd", ShadowToast.getTextOfLatestToast());
		assertEquals("030-9999000", ContactData.getInstance(list).contactExists("p01").PhoneNumber);
		next(ListViewActivity.class);

		// With the service's database gone the phone's contacts show, and the sync waits
		lastSyncedDaysAgo(3);
		Files.write(data, "{}".getBytes());
		launch();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The list still opens, flagged offline, rather than the login screen.
		assertFalse(next(ListViewActivity.class).getIntent().getBooleanExtra("Online", true));
	}

	@Test
	public void syncDueRuleAndIntervalBounds() throws Exception {
		ListViewActivity list = loginToList();
		UserData users = UserData.getInstance(list);
		// Just after login no sync is due; three days ago is past the 2-day interval, one day is
		// not.
		assertFalse(users.mustSyncLocalContacts());
		lastSyncedDaysAgo(3);
		assertTrue(users.mustSyncLocalContacts());
		lastSyncedDaysAgo(1);
		assertFalse(users.mustSyncLocalContacts());
		users.setSyncInterval(8);
		users.setSyncInterval(-1);
		// Both 8 and -1 fall outside 1 to 7 and are ignored, leaving 2.
		assertEquals(2, users.getSyncInterval());
		users.setSyncInterval(0);
		lastSyncedDaysAgo(30);
		// Interval 0, automatic sync off, means never due, even after 30 days.
		assertFalse(users.mustSyncLocalContacts());
	}

	private SettingsViewActivity settings(ListViewActivity list) {
		list.findViewById(R.id.imageSettingsListView).performClick();
		return next(SettingsViewActivity.class);
	}

	/** Keeps the contact on the phone through its detail screen. */
	private void keep(ListViewActivity list, String lastName) throws InterruptedException {
		open(list, lastName);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		((CheckBox) next(DetailViewActivity.class).findViewById(R.id.checkBoxOffline)).performClick();
		back();
	}

	/** A person or user gets a new value on the service, changed now. */
	private void changeInService(String guid, String from, String to) throws Exception {
		String now = date(0);
		List<String> lines = Files.readAllLines(data);
		// Each record sits on one line of the data file, so every line holding the quoted id gets
		// the value swapped and its ChangedDate set to now, which makes the change newer than the
		// last sync.
		lines.replaceAll(line -> !line.contains("\"" + guid + "\"") ? line
				: line.replace(from, to).replaceAll("\"ChangedDate\": \"[^\"]*\"", "\"ChangedDate\": \"" + now + "\""));
		Files.write(data, lines);
	}

	/**
	 * The extra 60000 ms puts the date a minute past the whole days: days=3 gives 259,200,000 +
	 * 60,000 = 259,260,000 ms ago, clearly more than three days.
	 */
	private void lastSyncedDaysAgo(int days) throws Exception {
		Field database = DBAdapter.class.getDeclaredField("database");
		database.setAccessible(true);
		((SQLiteDatabase) database.get(null)).execSQL("UPDATE Users SET LastSyncedDate = ?", new Object[] { date(days * 86400000L + 60000) });
	}

	/** A moment so many milliseconds ago, as the app writes dates. */
	private static String date(long millisAgo) {
		// Same pattern as the app's JSONParser dates, so the app parses what the tests write.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - millisAgo));
	}
}
