package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.wellatix.activities.ListViewActivity;
import com.wellatix.activities.LoginViewActivity;

import org.junit.Test;

public class LoginViewActivityTest extends AppTestBase {

	@Test
	public void launcherShowsLoginForm() {
		Activity login = launch();
		assertTrue(login instanceof LoginViewActivity);
		assertEquals("Server adres", ((EditText) login.findViewById(R.id.editTextDomain)).getHint().toString());
		assertEquals("Inloggen", ((Button) login.findViewById(R.id.buttonLogin)).getText().toString());
		assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
	}

}
