/*
 * Drives the settings screen: confirmation dialogs for logging out, wiping local contacts and
 * running a manual contact sync, plus checkboxes for mobile-data use and automatic sync, with a
 * stepper for the sync interval. onCreate looks up the views and builds two shared fade
 * animations. initView then loads the stored settings into the widgets before it attaches the
 * listeners that write changes back through dbUsers. A manual sync runs as a chain of SyncContacts
 * tasks, each handling one page of contact ids and starting the next from onPostExecute; the
 * running totals travel as task parameters and the page number is kept in a field. The chosen
 * interval lives in syncIntervalValue and is saved in onDestroy while automatic sync is on.
 */
package com.wellatix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.R;
import com.wellatix.database.ContactData;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.SyncSuccesBlock;

public class SettingsViewActivity extends BaseActivity {
	private static final String TAG = "SettingsViewActivity"; 
	
	// Interface elements
	private Button btLogout;
	private Button btRemoveContacts;
	private Button btSyncContacts;
	private CheckBox cb3GConnection;
	private CheckBox cbAutoSync;
	private TextView tvSyncIntervalText;
	private TextView tvSyncIntervalValue;
	private Button btDecreaseSyncInterval;
	private Button btIncreaseSyncInterval;
	private ImageView wellatixLogo;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	/**
	 * Shared between the confirm handler that creates it and the sync tasks that update its
	 * message and dismiss it; null until the first sync is confirmed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Page shown in the progress message. Each task's doInBackground sets it from its first
	 * parameter and the next task's onPreExecute reads it, so the first task shows 0 + 1 = 1 and
	 * the second shows 1 + 1 = 2.
	 */
	private int currentSyncPage = 0;
	/**
	 * 0 means automatic sync is off; while it is on, the stepper keeps the value between 1 and 7.
	 */
	private int syncIntervalValue = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settingsview);
		
		// Paired with the unregister call in onDestroy.
		registerBaseActivityReceiver();

		// Interface elements
		btLogout = (Button) findViewById(R.id.buttonLogout);
		btRemoveContacts = (Button) findViewById(R.id.buttonRemoveContacts);
		btSyncContacts = (Button) findViewById(R.id.buttonSyncContacts);
		cb3GConnection = (CheckBox) findViewById(R.id.checkBoxUse3G);
		cbAutoSync = (CheckBox) findViewById(R.id.checkBoxSyncAutomatic);
		tvSyncIntervalText = (TextView) findViewById(R.id.textViewSyncAutmaticIntervalLabel);
		tvSyncIntervalValue = (TextView) findViewById(R.id.textViewSyncAutmaticIntervalValue);
		btDecreaseSyncInterval = (Button) findViewById(R.id.buttonDecreaseSyncInterval);
		btIncreaseSyncInterval = (Button) findViewById(R.id.buttonIncreaseSyncInterval);
		wellatixLogo = (ImageView) findViewById(R.id.CWLogo_Settings);
		
		// Sets animation
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setFillEnabled(true);
	    fadeInAnimation.setFillAfter(true);
	    
	    fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
	    fadeOutAnimation.setDuration(1000);
	    fadeOutAnimation.setFillEnabled(true);
	    fadeOutAnimation.setFillAfter(true);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		
		// Updates sync interval in database
		if (cbAutoSync.isChecked()) {
			dbUsers.setSyncInterval(syncIntervalValue);
		}
	}

	public void initView() {
		btLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Confirming wipes the stored user and all local contacts and clears the REST
	            // engine, so nothing from the old session survives the return to login.
	            AlertDialog popUp = new AlertDialog.Builder(SettingsViewActivity.this).create();
	            popUp.setTitle("Uitloggen");
	            popUp.setMessage("Weet u zeker dat u wilt uitloggen? Alle opgeslagen instellingen zullen niet worden bewaard.");
	            popUp.setIcon(R.drawable.wellatix_icon_warning_popup);
	            popUp.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		dbUsers.deleteUser();
	            		dbContacts.deleteAll();
	            		// Force user to log in a new session
	            	    delegate.restEngine = null;
	            		restartLoginActivity();
	            	}
	            });
	            popUp.setButton(DialogInterface.BUTTON_NEGATIVE, "Nee", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		return;
	            	}
	            });
	            popUp.show();
			}
		});

		// Remove contacts indefinitely
		btRemoveContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no local contacts the dialog is skipped and only a centred toast is shown.
				if (dbContacts.totalNumberOfContacts() != 0) {
		            AlertDialog popUp = new AlertDialog.Builder(SettingsViewActivity.this).create();
		            popUp.setTitle("Contacten verwijderen");
		            popUp.setMessage("Weet u zeker dat u alle lokale Acme contactpersonen wilt verwijderen?");
		            popUp.setIcon(R.drawable.wellatix_icon_warning_popup);
		            popUp.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		// This local lookup shadows the inherited dbContacts field for the
		            		// delete.
		            		ContactData dbContacts = ContactData.getInstance(SettingsViewActivity.this);
		            		dbContacts.deleteAll();
		            	}
		            });
		            popUp.setButton(DialogInterface.BUTTON_NEGATIVE, "Nee", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		return;
		            	}
		            });
		            popUp.show();
				} else {
					Toast error = Toast.makeText(getApplicationContext(),"Geen contacten om te verwijderen.", Toast.LENGTH_LONG);
					error.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
					error.show();
				}
			}
		});

		// Manually sync
		btSyncContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counted once here for the message; SyncContacts counts again in onPreExecute.
				final int numberOfContactsToBeSynced = dbContacts.totalNumberOfContacts();
				if (numberOfContactsToBeSynced != 0) {
		            AlertDialog popUp = new AlertDialog.Builder(SettingsViewActivity.this).create();
		            popUp.setTitle("Synschroniseren");
		            popUp.setMessage(String.format("Weet u zeker dat u %d lokale Acme contactpersonen wilt synchroniseren? Dit kan even duren.", numberOfContactsToBeSynced));
		            popUp.setIcon(R.drawable.wellatix_icon_warning_popup);
		            popUp.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		// Show progress bar
		        	        progressDialog = ProgressDialog.show(SettingsViewActivity.this,"Synchroniseren", "");
		        	        // The dialog must exist before the task starts, because onPreExecute
		        	        // writes the page message into it. The four task parameters are the
		        	        // starting page, then the synced, updated and deleted totals, all
		        	        // beginning at zero.
		        	        progressDialog.setIcon(R.drawable.wellatix_icon_warning_popup);
		        	        
		            		// Start syncing
		            		new SyncContacts().execute(1,0,0,0);
		            	}
		            });
		            popUp.setButton(DialogInterface.BUTTON_NEGATIVE, "Nee", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		return;
		            	}
		            });
		            popUp.show();
				} else {
					Toast error = Toast.makeText(getApplicationContext(),"Geen contacten om te synchroniseren.", Toast.LENGTH_LONG);
					error.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
					error.show();
				}		
            }
		});

		// Checkbox that selects whether using a 3G connection is allowed for data transfer
		if (dbUsers.canConnectViaMobile()) {
			// The stored setting is applied before the listener is attached, so this setChecked
			// does not write it back.
			cb3GConnection.setChecked(true);
		} else {
			cb3GConnection.setChecked(false);
		}
		cb3GConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dbUsers.setMobileConnection(true);
				} else {
					dbUsers.setMobileConnection(false);
				}
			}
        });
		
		// Checkbox that selects whether automatic synchronization is allowed
		int interval = dbUsers.getSyncInterval();
		// A stored interval above 0 means automatic sync is on. Otherwise the interval controls
		// are hidden at once by a 1 ms fade that keeps alpha 0; they stay in the layout. As with
		// the 3G box, this runs before the listener exists, so nothing is saved.
		if (interval > 0) {
			cbAutoSync.setChecked(true);
			syncIntervalValue = interval;
			updateIntervalLabel(null);
		} else {
			cbAutoSync.setChecked(false);
			Animation disAppear = new AlphaAnimation(1.0f, 0.0f);
			disAppear.setDuration(1);
			disAppear.setFillEnabled(true);
			disAppear.setFillAfter(true);
			tvSyncIntervalText.startAnimation(disAppear);
			tvSyncIntervalValue.startAnimation(disAppear);
			btDecreaseSyncInterval.startAnimation(disAppear);
			btIncreaseSyncInterval.startAnimation(disAppear);
		}
		cbAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Turning automatic sync on always restarts from interval 2, saved
					// immediately, and the refresh below then shows 2.
					dbUsers.setSyncInterval(2);
					syncIntervalValue = 2;
					tvSyncIntervalText.startAnimation(fadeInAnimation);
					tvSyncIntervalValue.startAnimation(fadeInAnimation);
					btDecreaseSyncInterval.startAnimation(fadeInAnimation);
					btIncreaseSyncInterval.startAnimation(fadeInAnimation);
				} else {
					tvSyncIntervalText.startAnimation(fadeOutAnimation);
					tvSyncIntervalValue.startAnimation(fadeOutAnimation);
					btDecreaseSyncInterval.startAnimation(fadeOutAnimation);
					btIncreaseSyncInterval.startAnimation(fadeOutAnimation);
					
					// Set animation listeners to perform actions after animation is over
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							dbUsers.setSyncInterval(0);
							syncIntervalValue = 0;
						}
					});
				}
				updateIntervalLabel(null);
			}
        });
		// Allow increase/decrease of sync interval
		btDecreaseSyncInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateIntervalLabel(btDecreaseSyncInterval);
			}});
		btIncreaseSyncInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateIntervalLabel(btIncreaseSyncInterval);
			}});

		wellatixLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String website = "http://www.vendor.example";
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(website));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Opening " + website + " in webbrowser failed", e);
				}
			}
		});
	}

	/**
	 * With a button, steps syncIntervalValue and then refreshes the stepper; with null it only
	 * refreshes. The button is recognised by its text: "-" decreases and any other text increases.
	 * A decrease happens only from 2 to 7 and an increase only from 1 to 6, so the value stays in
	 * 1 to 7, and at 0 neither moves it. Example: at 7, "+" is ignored and its button is greyed
	 * and unclickable; at 0 both buttons stay clickable but change nothing.
	 */
	private void updateIntervalLabel(Button pressedButton) {
		// Change sync interval
		if (pressedButton != null) {
			if (pressedButton.getText().equals("-")) {
				if (syncIntervalValue > 1 && syncIntervalValue < 8) {
					syncIntervalValue--;
				}
			} else {
				if (syncIntervalValue > 0 && syncIntervalValue < 7) {
					syncIntervalValue++;
				}
			}
		}

		// Reset layout of buttons
		if (syncIntervalValue == 1) {
			btDecreaseSyncInterval.setTextColor(getResources().getColor(R.color.CWGrey));
			btDecreaseSyncInterval.setClickable(false);
		} else {
			btDecreaseSyncInterval.setTextColor(getResources().getColor(R.color.CWBlack));
			btDecreaseSyncInterval.setClickable(true);
		}
		if (syncIntervalValue == 7) {
			btIncreaseSyncInterval.setTextColor(getResources().getColor(R.color.CWGrey));
			btIncreaseSyncInterval.setClickable(false);
		} else {
			btIncreaseSyncInterval.setTextColor(getResources().getColor(R.color.CWBlack));
			btIncreaseSyncInterval.setClickable(true);
		}

		// Update the text
		tvSyncIntervalValue.setText(String.valueOf(syncIntervalValue));
	}

	/**
	 * Any failed page dismisses the progress dialog and sends the user back to login. The totals
	 * gathered so far are not shown.
	 */
	private void handleConnectionError(int responseCode, String serverResponse, String errorMessage) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		restartLoginActivity();
	}
	
	/**
	 * The counts are totals over all pages of one manual sync.
	 */
	public void showSyncResult(int numberUpdated,int numberDeleted) {
		// No toast when nothing was updated or deleted.
		if (numberUpdated != 0 || numberDeleted != 0) {
			String updateMessage = String.format("Er zijn %d contacten geüpdatet en %d verwijderd", numberUpdated, numberDeleted);
			Toast toast = Toast.makeText(getApplicationContext(), updateMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
			toast.show();
		}
	}
	
	/** Synchronizes all contact id's from the database to evaluate whether they are deleted **/
	private class SyncContacts extends AsyncTask<Integer, Void, Void> {
		/**
		 * Ids per request; also the divisor for the page count in onPreExecute.
		 */
		private int pageSize = 10;
		private int totalNumberOfContacts;
		private int numberOfPagesNeeded;
		private int totalSynced;
		private int totalUpdated;
		private int totalDeleted;
		private FailureBlock failureBlock;
		private SyncSuccesBlock succesBlock;

		protected void onPreExecute() {
			totalNumberOfContacts = dbContacts.totalNumberOfContacts();
			// Ceiling division: 25 contacts give (25 + 9) / 10 = 3 pages, and 0 contacts give 0.
			numberOfPagesNeeded = (totalNumberOfContacts + pageSize - 1) / pageSize;
			progressDialog.setMessage(String.format("Pagina %d van %d", currentSyncPage+1, numberOfPagesNeeded));
		}
		
		protected Void doInBackground(Integer... integers) {
			// Parameters in order: page number, then the synced, updated and deleted totals
			// carried over from earlier pages.
			currentSyncPage = integers[0];
			totalSynced = integers[1];
			totalUpdated = integers[2];
			totalDeleted = integers[3];
			
			// Get last sync date and the contact ids of this page. The contacts synced so far that
			// were not deleted come first, so the page starts after them.
			String syncDate = dbUsers.getLastSyncedDate();
			// Example: after a first page of 10 with 3 of them deleted, the next page of ids
			// starts at offset 10 - 3 = 7.
			String syncIds  = dbContacts.getContactsIds(totalSynced - totalDeleted, pageSize);
			
			// Make REST call
			succesBlock = new SyncSuccesBlock();
			failureBlock = new FailureBlock();
			// This runs on the background thread. The counts are read straight after the call, so
			// it must have filled succesBlock before it returns.
			delegate.restEngine.syncLocalContacts(SettingsViewActivity.this, syncDate, syncIds, succesBlock, failureBlock);
			
			// Receive results from REST
			totalSynced += succesBlock.numberOfSyncedContacts;
			totalUpdated += succesBlock.contactsUpdated;
			totalDeleted += succesBlock.contactsDeleted;
			return null;
		}

		protected void onPostExecute(Void arg) {
			// Was it a successful REST call?
			if (succesBlock.responseCode == 200) {
				// Paging stops once the synced contacts that were not deleted reach the count left
				// on the phone, or when a page brings none back. Each next page is started from
				// here, on the UI thread.
				if (succesBlock.numberOfSyncedContacts > 0 && totalSynced - totalDeleted < dbContacts.totalNumberOfContacts()) {
					// Start next page
					new SyncContacts().execute(currentSyncPage+1,totalSynced,totalUpdated,totalDeleted);
				} else {
					// Only this finishing path stamps the last sync date and resets the page
					// counter, so a later sync starts its message at page 1. Example: with 25
					// contacts and none deleted, the totals run 10, 20, 25; after the third page
					// 25 < 25 is false, so the sync ends here.
					progressDialog.dismiss();
					// Set last sync date
					dbUsers.setLastSyncedDate();
					// Reset page counter
					currentSyncPage = 0;
					// Show results of sync
					showSyncResult(totalUpdated, totalDeleted);
				}
			} else {
				handleConnectionError(failureBlock.responseCode, failureBlock.response, failureBlock.description);
			}
		}
	}
}
