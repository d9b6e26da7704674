package com.wellatix.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.wellatix.applicationdelegate.WellatixAppDelegate;
import com.wellatix.database.ContactData;
import com.wellatix.database.UserData;

/**
 * This class contains a standard code that will be used in all layouts for the
 * Wellatix application
 * 
 */
public class BaseActivity extends Activity {

	protected ContactData dbContacts;
	protected UserData dbUsers;
	protected WellatixAppDelegate delegate;

	/** A broadcast receiver for every subclass of BaseActivity. */
	private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

	/**
	 * Custom action for finishing all activities.
	 * 
	 * <table>
	 * <tr>
	 * <td>Constant Value: "FINISH_ALL_ACTIVITIES_ACTION"</td>
	 * </tr>
	 * </table>
	 */
	private static final String FINISH_ALL_ACTIVITIES_ACTION = "FINISH_ALL_ACTIVITIES_ACTION";

	/**
	 * FINISH_ALL_ACTIVITIES_ACTION is a compile-time constant, so it already holds its value when
	 * this static initializer calls createIntentFilter.
	 */
	private static final IntentFilter INTENT_FILTER = createIntentFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize the database objects from this activity.
		this.dbContacts = ContactData.getInstance(this);
		this.dbUsers = UserData.getInstance(this);

		// save the delegate object from this activity.
		this.delegate = (WellatixAppDelegate) getApplication();
	}

	@Override
	protected void onStart() {
		// These checks see the counter before this activity's increment, so they run only when no
		// other BaseActivity is started, such as on return from the background.
		super.onStart();

		// onStop closed the stores when the last screen stopped, so every screen, the login screen
		// too, opens them again before it uses them.
		if (delegate.numberOfActiveActivities == 0) {
			this.dbContacts = ContactData.getInstance(this);
			this.dbUsers = UserData.getInstance(this);
		}

		/*
		 * If there aren't any active activities at this moment and the current
		 * activity isn't the Login activity, the connection state is checked.
		 * 
		 * If a usable connection exists but there's no engine yet, or no
		 * usable connection exists while an engine is still set, the
		 * LoginViewActivity is restarted.
		 */
		if (delegate.numberOfActiveActivities == 0
				&& !getLocalClassName().equals("activities.LoginViewActivity")) {
			// check if there is a wifi connection or an allowed mobile
			// connection
			if (delegate.hasWifiConnection()
					|| (delegate.hasMobileConnection() && dbUsers
							.canConnectViaMobile())) {
				// restart the login if there's no engine yet
				if (delegate.restEngine == null) {
					restartLoginActivity();
				}
			} else {
				// remove engine
				if (delegate.restEngine != null) {
					// Dropping the engine means the next onStart with a usable connection takes
					// the null-engine branch and restarts login again.
					delegate.restEngine = null;

					restartLoginActivity();
				}
			}
		}

		// increase the active activities by 1
		delegate.numberOfActiveActivities++;

	}

	@Override
	protected void onStop() {
		super.onStop();

		// decrease the active activities by 1
		delegate.numberOfActiveActivities--;

		// if the active activities are equal to zero, then we must close our
		// database connection
		if (delegate.numberOfActiveActivities == 0) {
			// The counter lives in the shared delegate, so zero means no BaseActivity of the app
			// is started. Only the contacts store is stopped here.
			this.dbContacts.stop();
		}
	}

	protected void restartLoginActivity() {
		// The broadcast finishes every activity that registered the receiver, this one included.
		// Subclasses that never call registerBaseActivityReceiver stay open.
		closeAllActivities();

		Intent startIntent = new Intent(this, LoginViewActivity.class);
		startActivity(startIntent);
	}

	// ================================
	// === IntentFilter / BROADCAST =====
	// ================================

	/** Creates an <code>IntentFilter</code> for all needed actions. */
	private static IntentFilter createIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(FINISH_ALL_ACTIVITIES_ACTION);

		return filter;
	}

	/** Registers the <code>BaseActivityReceiver</code> to listen for actions. */
	protected void registerBaseActivityReceiver() {
		registerReceiver(baseActivityReceiver, INTENT_FILTER);
	}

	/** Unregisters the <code>BaseActivityReceiver</code>. */
	protected void unRegisterBaseActivityReceiver() {
		// Must pair with registerBaseActivityReceiver, because Android throws
		// IllegalArgumentException when unregistering a receiver that was never registered.
		unregisterReceiver(baseActivityReceiver);
	}

	/** Closes all activities */
	protected void closeAllActivities() {
		// Broadcast intent for finishing all activities
		sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTION));
	}

	// ################################################################
	// ############################ RECEIVER ##########################
	// ################################################################

	/**
	 * This class provides functionality for Intent receiving and responding
	 * within this activity.
	 */
	private class BaseActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(FINISH_ALL_ACTIVITIES_ACTION)) {
				finish();
			}
		}

	}

}
