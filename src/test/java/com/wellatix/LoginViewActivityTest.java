/*
 * Drives the login screen against the service: the form's texts, a good login that stores the user
 * and opens the online list, refused and unresolvable logins shown in alerts, the empty-field
 * toast, a stored user refused at start, starting without a network, and the show-password box and
 * logo link. alertShown waits for a real alert, skipping any ProgressDialog, which is also an
 * AlertDialog.
 */
package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellatix.activities.ListViewActivity;
import com.wellatix.activities.LoginViewActivity;
import com.wellatix.database.ContactData;
import com.wellatix.database.UserData;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginViewActivityTest extends AppTestBase {

	@Test
	public void launcherShowsLoginForm() {
		Activity login = launch();
		assertTrue(login instanceof LoginViewActivity);
		assertEquals("Server adres", ((EditText) login.findViewById(R.id.editTextDomain)).getHint().toString());
		assertEquals("Inloggen", ((Button) login.findViewById(R.id.buttonLogin)).getText().toString());
		assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
	}

	@Test
	public void goodLoginOpensOnlineListOfTheService() throws Exception {
		Activity login = launch();
		login(login, "jan", "welkom01");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Online is checked on the queued intent before next starts it.
		assertTrue(shadowOf(app).peekNextStartedActivity().getBooleanExtra("Online", false));
		ListViewActivity list = next(ListViewActivity.class);
		waitFor(() -> shown(list).contains("Bakker"));
		// The login screen finishes, so back from the list does not return to it.
		assertTrue(login.isFinishing());
		assertEquals("jan", UserData.getInstance(login).getUser().get("username"));
	}

	@Test
	public void turnedDownLoginShowsTheServiceErrorOrUnknownHost() throws Exception {
		Activity login = launch();
		login(login, "jan", "fout");
		waitFor(() -> alertShown());
		assertEquals("Gebruikersnaam of wachtwoord onjuist. Probeer opnieuw in te loggen.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Names under .invalid never resolve, so this login takes the unknown-host path.
		address = "geen-server.invalid";
		login(login, "jan", "welkom01");
		waitFor(() -> alertShown());
		assertEquals("Server niet gevonden. Controleer het ingevoerde server adres.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emptyFieldGivesToast() {
		Activity login = launch();
		((EditText) login.findViewById(R.id.editTextDomain)).setText(address);
		((EditText) login.findViewById(R.id.editTextUsername)).setText("jan");
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
		// The password field is left empty, which is enough for the toast.
		assertEquals("Voer uw inloggegevens in!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedUserTurnedDownAtStartIsRemoved() throws Exception {
		Activity list = loginToList();
		// Changing the password in the service's data file makes the stored credentials wrong for
		// the next start.
		Files.write(data, new String(Files.readAllBytes(data), "UTF-8").replace("welkom01", "nieuw02").getBytes("UTF-8"));

		Activity login = launch();
		// Launching again logs in with the stored user by itself; the 401 refusal removes that
		// user and empties the phone's contact count.
		waitFor(() -> alertShown());
		assertFalse(UserData.getInstance(list).hasStoredUser());
		assertEquals(0, ContactData.getInstance(list).totalNumberOfContacts());
		assertEquals("Error: 401", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// After the alert closes, the form takes the new password and goes online.
		press(DialogInterface.BUTTON_NEUTRAL);
		login(login, "jan", "nieuw02");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(next(ListViewActivity.class).getIntent().getBooleanExtra("Online", false));
	}

	@Test
	public void noConnectionAtStart() throws Exception {
		network(false, false);
		Activity login = launch();
		assertEquals("U heeft geen internet verbinding", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.findViewById(R.id.buttonLogin).isEnabled());

		network(true, false);
		loginToList();
		network(false, false);
		// Now a user is stored, so the no-network start offers a neutral button that opens the
		// list offline.
		launch();
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent list = shadowOf(app).getNextStartedActivity();
		assertFalse(list.getBooleanExtra("Online", true));
	}

	@Test
	public void showPasswordAndLogoLinkThenLoginStillWorks() throws Exception {
		Activity login = launch();
		EditText password = login.findViewById(R.id.editTextPassword);
		((CheckBox) login.findViewById(R.id.checkBoxShowPass)).setChecked(true);
		// Showing the password removes the transformation method; hiding it puts a
		// PasswordTransformationMethod back.
		assertNull(password.getTransformationMethod());
		((CheckBox) login.findViewById(R.id.checkBoxShowPass)).setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);

		login.findViewById(R.id.CWLogo_Login).performClick();
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.vendor.example", site.getDataString());

		// Sending the app to the background and back must keep the form working for a login.
		home();
		returnToApp();
		login(login, "jan", "welkom01");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		next(ListViewActivity.class);
	}

	private static boolean alertShown() {
		// A dismissed alert or a ProgressDialog does not count as the alert being waited for.
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
	}
}
