package com.wellatix.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.R;
import com.wellatix.model.DetailPerson;

/**
 * DetailViewActivity displays the detailed information of a contactPerson and
 * his associated company.
 * 
 */
public class DetailViewActivity extends BaseActivity {

	private static final String TAG = "DetailViewActivity";

	// UI references
	private TextView tvFirstName;
	private TextView tvLastName;
	private TextView tvCompanyName;
	private Button btMobileNumber;
	private Button btPrivateNumber;
	private Button btBusinessNumber;
	private Button btEmailAddress;
	private Button btCompanyAddress;
	private CheckBox cbSaveContact;

	// global variables for activity
	private Bundle activityData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_detailview);

		// Register the BaseActivityReceiver defined in the BaseActivity
		registerBaseActivityReceiver();

		activityData = getIntent().getExtras();

		// The caller must put both "DetailPerson" and "Company" in the extras. Company travels
		// separately and is reattached here, and initView dereferences it with no null check.
		DetailPerson currentContact = activityData
				.getParcelable("DetailPerson");
		currentContact.Company = activityData.getParcelable("Company");

		tvFirstName = (TextView) findViewById(R.id.textViewFirstName);
		tvLastName = (TextView) findViewById(R.id.textViewLastName);
		tvCompanyName = (TextView) findViewById(R.id.textViewCompanyName);
		btMobileNumber = (Button) findViewById(R.id.buttonMobile);
		btPrivateNumber = (Button) findViewById(R.id.buttonPrivate);
		btBusinessNumber = (Button) findViewById(R.id.buttonBusiness);
		btEmailAddress = (Button) findViewById(R.id.buttonEmail);
		btCompanyAddress = (Button) findViewById(R.id.buttonAddress);
		cbSaveContact = (CheckBox) findViewById(R.id.checkBoxOffline);

		initView(currentContact);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister BaseActivityReceiver
		unRegisterBaseActivityReceiver();

	}

	/**
	 * Private method to call a DetailPerson object
	 * 
	 * @param number
	 *            The telephone number.
	 */
	private void call(String number) {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		EndCallListener callListener = new EndCallListener();
		// The listener is registered before dialing so it sees the OFFHOOK state and can reopen
		// this screen when the call ends. Each call registers a new listener.
		tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

		try {
			/*
			 * Replace "(0)" and everything except [0-9] and a leading "+" with nothing.
			 */
			String tempNumber = number.replace("(0)", "").replaceAll("(?!^\\+)[^0-9]", "");
			/*
			 * Setup an Intent to call the specific number given
			 */
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// "+31 (0)6-123" becomes "tel:+316123" and "06-12" becomes "tel:0612".
			callIntent.setData(Uri.parse("tel:" + tempNumber));
			/*
			 * Try to open the call activity with the filled in Intent
			 */
			startActivity(callIntent);
			/*
			 * Finish this activity.
			 */
			finish();

		} catch (ActivityNotFoundException e) {
			/*
			 * If the call activity could not be opened, log it with the
			 * exception e
			 */
			Log.e(TAG, "Call activity/intent not found", e);
			tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
		}
	} // call()

	/**
	 * Private method to send a message to a DetailPerson object
	 * 
	 * @param number
	 *            The telephone number.
	 */
	private void sendMessage(String number) {
		try {
			/*
			 * Replace "(0)" and everything except [0-9] and a leading "+" with nothing.
			 */
			String tempNumber = number.replace("(0)", "").replaceAll("(?!^\\+)[^0-9]", "");
			/*
			 * Setup an Intent to send to a specific number
			 */
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			// Nothing is added, so "06-12" becomes "smsto:0612" and "+31 (0)6-12" "smsto:+31612".
			sendIntent.setDataAndType(Uri.parse("smsto:" + tempNumber), "text/*");

			startActivity(Intent.createChooser(sendIntent,
					"Verstuur bericht..."));
		} catch (ActivityNotFoundException e) {

			/*
			 * If the message activity could not be opened, log it with the
			 * exception e
			 */
			Log.d(TAG, "Send message activity/intent not found", e);
		}
	} // sendMessage()

	/**
	 * Private method to email a DetailPerson object
	 * 
	 * @param to
	 *            The email address
	 */
	private void email(String to) {
		try {
			/*
			 * Setup an Intent to email and use specific subject or message.
			 */
			final Intent email = new Intent(Intent.ACTION_SEND);

			email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			email.putExtra(Intent.EXTRA_SUBJECT, "subject");
			email.putExtra(Intent.EXTRA_TEXT, "message");

			/*
			 * "message/rfc822" is used to choose only e-mail apps
			 */
			email.setType("message/rfc822");

			/*
			 * Start the email activity with the Intent email settings
			 */
			startActivity(Intent.createChooser(email, "Verstuur email..."));
		} catch (ActivityNotFoundException e) {
			/*
			 * If the email activity could not be opened, log it with the
			 * exception e
			 */
			Log.d(TAG, "Send email activity/intent not found", e);
		}
	} // email()

	/**
	 * Private method to open GoogleMaps with a DetailPerson object
	 * 
	 * @param street
	 *            The street address.
	 * @param city
	 *            The city.
	 */
	private void maps(String street, String city) {
		try {
			// The "0,0" with a q parameter makes the map app search for the address text instead
			// of centering on coordinates.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
					+ "0,0?q=" + street + "," + city));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			/*
			 * If GoogleMaps could not be opened, log it with the exception e
			 */
			Log.d(TAG, "Google Maps activity/intent not found", e);
		}
	} // maps()

	private void initView(final DetailPerson detailPerson) {
		// The text has three lines: street, then "zip city", then country. Empty parts leave blank
		// lines. For example, street "Main 1", zip "1234AB", no city and no country give "Main
		// 1\n1234AB\n".
		String Address = "";

		tvFirstName.setText(detailPerson.getFirstNameOrInitials());
		tvLastName.setText(detailPerson.getLastName());
		tvCompanyName.setText(detailPerson.Company.CompanyName);

		// Fields are assumed non-null. An empty string means no data, so the button shows NoData
		// and is made unclickable.
		if (!detailPerson.MobilePhoneNumber.isEmpty()) {
			btMobileNumber.setText(detailPerson.MobilePhoneNumber);
			btMobileNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog messageCallDialog = new AlertDialog.Builder(
							DetailViewActivity.this).create();

					messageCallDialog.setTitle("Mobiel.");
					messageCallDialog.setMessage("Wilt u bellen of een bericht versturen");
					messageCallDialog.setIcon(R.drawable.wellatix_icon_warning_popup);

					messageCallDialog.setButton(
							AlertDialog.BUTTON_POSITIVE,
							"Bel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									call(detailPerson.MobilePhoneNumber);
								}
							});

					messageCallDialog.setButton(
							AlertDialog.BUTTON_NEGATIVE,
							"SMS",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									sendMessage(detailPerson.MobilePhoneNumber);
								}
							});

					messageCallDialog.show();

				}
			});
		} else {
			btMobileNumber.setText(R.string.NoData);
			btMobileNumber.setClickable(false);
		}

		if (!detailPerson.PhoneNumber.isEmpty()) {
			btPrivateNumber.setText(detailPerson.PhoneNumber);
			btPrivateNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					call(detailPerson.PhoneNumber);
				}
			});
		} else {
			btPrivateNumber.setText(R.string.NoData);
			btPrivateNumber.setClickable(false);
		}

		if (!detailPerson.Company.PhoneNumber.isEmpty()) {
			btBusinessNumber.setText(detailPerson.Company.PhoneNumber);
			btBusinessNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					call(detailPerson.Company.PhoneNumber);
				}
			});
		} else {
			btBusinessNumber.setText(R.string.NoData);
			btBusinessNumber.setClickable(false);
		}

		if (!detailPerson.Email.isEmpty()) {
			btEmailAddress.setText(detailPerson.Email);
			btEmailAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					email(detailPerson.Email);
				}
			});
		} else {
			btEmailAddress.setText(R.string.NoData);
			btEmailAddress.setClickable(false);
		}

		if (!detailPerson.Company.Address.isEmpty()) {
			Address += detailPerson.Company.Address + "\n";
		} else {
			Address += "\n";
		}

		if (!detailPerson.Company.ZipCode.isEmpty()) {
			Address += detailPerson.Company.ZipCode;
		}

		if (!detailPerson.Company.City.isEmpty()) {
			if (!detailPerson.Company.ZipCode.isEmpty()) {
				Address += " " + detailPerson.Company.City + "\n";
			} else {
				Address += detailPerson.Company.City + "\n";
			}
		} else {
			Address += "\n";
		}

		if (!detailPerson.Company.Country.isEmpty()) {
			Address += detailPerson.Company.Country;
		}

		// trim() makes an address built only from newlines count as no data.
		if (!Address.trim().isEmpty()) {
			btCompanyAddress.setText(Address);
			btCompanyAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Maps needs both street and city. Zip or country alone only shows the toast.
					if (!detailPerson.Company.Address.isEmpty()
							&& !detailPerson.Company.City.isEmpty()) {
						maps(detailPerson.Company.Address,
								detailPerson.Company.City);
					} else {
						Toast toast = Toast
								.makeText(getApplicationContext(),
										"Onvoldoende gegevens beschikbaar!",
										Toast.LENGTH_SHORT);
						// The toast is shifted 400 pixels down from the vertical center.
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
						toast.show();
					}
				}
			});
		} else {
			btCompanyAddress.setText(R.string.NoData);
			btCompanyAddress.setClickable(false);
		}

		cbSaveContact
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							// Store contact in db.
							dbContacts.storeContact(detailPerson);

						} else {
							// Delete contact from db.
							dbContacts.deleteContact(detailPerson.PersonGuid);
						}

					}
				});

		// The listener is attached before these setChecked calls, so a change to checked here also
		// calls storeContact. A GUID of "0" forces the box checked and disables it, so it can't be
		// unchecked to delete.
		if (detailPerson.PersonGuid.equals("0")) {
			cbSaveContact.setChecked(true);
			cbSaveContact.setEnabled(false);
		} else if (dbContacts.hasContactForId(detailPerson.PersonGuid)) {
			cbSaveContact.setChecked(true);
		} else {
			cbSaveContact.setChecked(false);
		}

	}

	private class EndCallListener extends PhoneStateListener {
		private int prev_state;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				prev_state = state;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				prev_state = state;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				// Only IDLE after OFFHOOK (a call that was connected) reopens the screen. IDLE
				// after RINGING just resets the state.
				if ((prev_state == TelephonyManager.CALL_STATE_OFFHOOK)) {
					prev_state = state;
					/*
					 * Setup an intent to open this activity again.
					 */
					Intent intent = getIntent();
					// call() has already finished this activity, so its original intent, with the
					// same extras, recreates the screen. CLEAR_TOP removes any activities above an
					// existing instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					/*
					 * Start the activity again.
					 */
					startActivity(intent);
					/*
					 * Stop listening for events.
					 */
					TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// With LISTEN_NONE this listener stops getting events, so later calls don't
					// reopen the screen.
					telManager.listen(this, LISTEN_NONE);
				}

				if ((prev_state == TelephonyManager.CALL_STATE_RINGING)) {
					prev_state = state;
				}

				break;
			}
		}
	}

}
