/*
 * Drives the app through the home key while connectivity changes: going back to it with no network
 * ends the online list, drops the app's REST engine and reopens login, and an offline list reached
 * through that login's neutral dialog button is likewise replaced by login once Wi-Fi returns.
 */
package com.wellatix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.wellatix.activities.ListViewActivity;
import com.wellatix.activities.LoginViewActivity;
import com.wellatix.applicationdelegate.WellatixAppDelegate;

import org.junit.Test;

public class BaseActivityTest extends AppTestBase {

	@Test
	public void comingBackWithoutConnectionOrWithoutEngineRestartsLogin() throws Exception {
		ListViewActivity list = loginToList();
		home();
		network(false, false);
		returnToApp();
		assertNull(((WellatixAppDelegate) app).restEngine);
		assertTrue(list.isFinishing());

		next(LoginViewActivity.class);
		press(DialogInterface.BUTTON_NEUTRAL);
		ListViewActivity offline = next(ListViewActivity.class);
		assertFalse(offline.getIntent().getBooleanExtra("Online", true));
		home();
		network(true, false);
		returnToApp();
		assertTrue(offline.isFinishing());
		next(LoginViewActivity.class);
	}
}
