/*
 * Opens contacts from the online list and checks their detail screen: field values with the Geen
 * gegevens placeholder, the intents that the phone, mail and address buttons start, the screen
 * coming back when a call ends, and the keep-on-phone checkbox, which stores or deletes the
 * contact with its company and updates the list's checkmark. The detail helper waits for the list
 * to ask for the detail screen, as opening an online contact runs in the background, then starts
 * it with next.
 */
package com.wellatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.wellatix.activities.DetailViewActivity;
import com.wellatix.activities.ListViewActivity;
import com.wellatix.database.ContactData;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailViewActivityTest extends AppTestBase {

	@Test
	public void detailShowsFieldsWithNoDataUnclickable() throws Exception {
		DetailViewActivity detail = detail(loginToList(), "Boer");
		assertEquals("Bram", text(detail, R.id.textViewFirstName));
		assertEquals("de Boer", text(detail, R.id.textViewLastName));
		assertEquals("Bakkerij Molen", text(detail, R.id.textViewCompanyName));
		assertEquals("06-22222222", text(detail, R.id.buttonMobile));
		assertEquals("Geen gegevens", text(detail, R.id.buttonPrivate));
		// A field with no data shows the placeholder and is made unclickable, so no intent can
		// start from it.
		assertFalse(detail.findViewById(R.id.buttonPrivate).isClickable());
		assertEquals("+31 (0)30 123 4567", text(detail, R.id.buttonBusiness));
		assertEquals("Geen gegevens", text(detail, R.id.buttonEmail));
		assertEquals("Dorpsstraat 12\n3512 AB Utrecht\nNederland", text(detail, R.id.buttonAddress));
	}

	@Test
	public void mobileAsksCallOrSmsAndDetailComesBackAfterCall() throws Exception {
		DetailViewActivity detail = detail(loginToList(), "Boer");
		detail.findViewById(R.id.buttonMobile).performClick();
		assertEquals("Wilt u bellen of een bericht versturen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number loses its dash: 06-22222222 is dialled as tel:0622222222.
		assertEquals("tel:0622222222", call.getDataString());
		// Placing the call finishes the detail screen; the phone-state changes below, off-hook
		// then idle, bring it back as a new activity.
		assertTrue(detail.isFinishing());

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		detail = next(DetailViewActivity.class);
		assertEquals("de Boer", text(detail, R.id.textViewLastName));

		detail.findViewById(R.id.buttonMobile).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The SMS intent is not started directly but carried in EXTRA_INTENT of the intent that is
		// started.
		Intent sms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0622222222", sms.getDataString());
	}

	@Test
	public void mailMapAndPhoneOpenTheirApps() throws Exception {
		ListViewActivity list = loginToList();
		DetailViewActivity detail = detail(list, "Bakker");
		detail.findViewById(R.id.buttonEmail).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "anna@bakkerij.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		detail.findViewById(R.id.buttonAddress).performClick();
		// The map query takes only street and city, not zip code or country.
		assertEquals("geo:0,0?q=Dorpsstraat 12,Utrecht", shadowOf(app).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.buttonBusiness).performClick();
		// Spaces, parentheses and the (0) are dropped: +31 (0)30 123 4567 becomes
		// tel:+31301234567.
		assertEquals("tel:+31301234567", shadowOf(app).getNextStartedActivity().getDataString());

		back();
		detail = detail(list, "Kok");
		// This contact has no street or city, so the address text starts with an empty line and a
		// click gives a toast instead of a map.
		assertEquals("\n9711 KL\nNederland", text(detail, R.id.buttonAddress));
		detail.findViewById(R.id.buttonAddress).performClick();
		assertEquals("Onvoldoende gegevens beschikbaar!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void keepOnPhoneStoresAndDeletesWithCompanyAndListFollows() throws Exception {
		ListViewActivity list = loginToList();
		CheckBox keep = detail(list, "Kok").findViewById(R.id.checkBoxOffline);
		assertFalse(keep.isChecked());
		keep.performClick();
		ContactData contacts = ContactData.getInstance(list);
		// Checking the box writes the contact and its company to the phone at once, with no
		// separate save step.
		assertTrue(contacts.hasContactForId("p16"));
		assertNotNull(contacts.companyExists("c4"));
		back();
		assertTrue(checkmark(list, "Kok"));

		keep = detail(list, "Kok").findViewById(R.id.checkBoxOffline);
		assertTrue(keep.isChecked());
		keep.performClick();
		assertFalse(contacts.hasContactForId("p16"));
		// Unchecking removes the company too, as no other kept contact uses c4.
		assertNull(contacts.companyExists("c4"));
		back();
		assertFalse(checkmark(list, "Kok"));

		// Row 1 is the default contact, which lives on the phone: its box shows checked and cannot
		// be changed.
		rows(list).performItemClick(null, 1, 0);
		keep = next(DetailViewActivity.class).findViewById(R.id.checkBoxOffline);
		assertTrue(keep.isChecked());
		assertFalse(keep.isEnabled());
	}

	@Test
	public void offlineListAndDetailFromPhoneDropRemovedContactOnReturn() throws Exception {
		ListViewActivity list = loginToList();
		((CheckBox) detail(list, "Kok").findViewById(R.id.checkBoxOffline)).performClick();
		back();
		((CheckBox) detail(list, "Bakker").findViewById(R.id.checkBoxOffline)).performClick();
		back();

		network(false, false);
		launch();
		press(DialogInterface.BUTTON_NEUTRAL);
		ListViewActivity offline = next(ListViewActivity.class);
		// The offline list shows only what the phone holds, here six rows including headers.
		waitFor(() -> shown(offline).size() == 6);
		DetailViewActivity detail = detail(offline, "Kok");
		assertFalse(detail.getIntent().getBooleanExtra("Online", true));
		assertEquals("Tuinen Groen", text(detail, R.id.textViewCompanyName));
		((CheckBox) detail.findViewById(R.id.checkBoxOffline)).performClick();
		back();
		// Unchecking in an offline detail deletes the contact, and on return the list drops its
		// row and its header, leaving four.
		assertEquals(Arrays.asList("Example Company", "#B", "Bakker"), shown(offline).subList(1, 4));
		assertEquals(4, shown(offline).size());
	}

	private DetailViewActivity detail(ListViewActivity list, String lastName) throws InterruptedException {
		open(list, lastName);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return next(DetailViewActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row view from the adapter at that position rather than reading a child of the
	 * ListView, then reads its checkmark.
	 */
	private static boolean checkmark(ListViewActivity list, String lastName) {
		int position = shown(list).indexOf(lastName);
		return ((CheckedTextView) rows(list).getAdapter().getView(position, null, rows(list))
				.findViewById(R.id.listCheckboxContactIsLocal)).isChecked();
	}
}
