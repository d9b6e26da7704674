package com.wellatix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellatix.R;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.LoginSuccesBlock;
import com.wellatix.rest.blocks.SyncSuccesBlock;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class LoginViewActivity
 * Implements the Login View Activity which handles the inputs from the user and
 * try to log in on the server
 */
public class LoginViewActivity extends BaseActivity 
{
	/** Tag for Logging*/
	private static final String TAG = "LoginViewActivity";
	
	/** Progress dialog shown while logging in or synchronizing. */
	private ProgressDialog progressDialog;
	/** EditText for the user to fill in the domain */
	private EditText edDomain;
	/** EditText for the user to fill in the username */
	private EditText edUsername;
	/** EditText for the user to fill in the password */
	private EditText edPassword;
	/** Button to login using the credentials */
	private Button btLogin;
	/** CheckBox to determine whether the password will be shown */
	private CheckBox showPassword;
	/** ImageView to display the logo which links to the website when clicked */
	private ImageView wellatixLogo;
	/** Listener of the Login button, given back when the automatic login fails */
	private View.OnClickListener loginListener;
	
	/** Boolean to determine if it is a login via the saved user credentials */
	private boolean autoLogin = false;
	/** Holds the page that is currently processed when syncing the local contacts */
	private int currentSyncPage = 0;
	
	/**
	 * Called when the activity is starting.
	 * @param savedInstanceState this contains the data it most recently 
	 * 		  supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginview);

        registerBaseActivityReceiver();
        
        // Store the default contact in the database
        dbContacts.storeContact(delegate.defaultWellatixContact());
        
        // Set the right UI elements to their instance variables
        edDomain = (EditText) findViewById(R.id.editTextDomain);
        edUsername = (EditText) findViewById(R.id.editTextUsername);
        edPassword = (EditText) findViewById(R.id.editTextPassword);
        btLogin = (Button) findViewById(R.id.buttonLogin);
        showPassword = (CheckBox) findViewById(R.id.checkBoxShowPass);
        wellatixLogo = (ImageView) findViewById(R.id.CWLogo_Login); 
    }

    /**
     * Called when the Activity become visible to the user.
     */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Without a usable internet connection show a warning instead of logging in
        if ( !delegate.hasWifiConnection() && (!delegate.hasMobileConnection() || (!dbUsers.canConnectViaMobile() && dbUsers.hasStoredUser())) ) 
        {
        	AlertDialog alert = new AlertDialog.Builder(this).create();
   			alert.setIcon(R.drawable.wellatix_icon_warning_popup);
   			String message;
   			if (dbUsers.hasStoredUser() && dbContacts.hasContacts()) 
   			{
   				message = "U heeft geen internet verbinding, er worden alleen lokale contacten getoond";
    			alert.setMessage(message);
	    		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
    					startListViewActivity(false);
	    			}
	    		});
    		} 
   			else 
   			{
   				btLogin.setEnabled(false);
   				delegate.restEngine = null;
    			message = "U heeft geen internet verbinding";
    			alert.setMessage(message);
	    		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    			}
	    		});
	    		
    		}
    
    		alert.show();
    		return;
    	}
		
		// Set targetUrl to which the Activity should navigate when clicked on image
	    wellatixLogo.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
	    		String url = "http://www.vendor.example";
	    		try 
	    		{
	    			Intent i = new Intent(Intent.ACTION_VIEW);  
	    			i.setData(Uri.parse(url));
	    			startActivity(i);
	    		} catch (ActivityNotFoundException e) 
	    		{
	    			Log.e(TAG, "Opening " + url + " in webbrowser failed", e);
	    		}
	    	}
	        
	    });
	    
        // Set the on click event for the Login Button
		btLogin.setOnClickListener(loginListener = new View.OnClickListener() 
		{
			// Called when the user clicks the Login button
			public void onClick(View view) 
			{
				// Hide the onscreen keyboard
				InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	
				// Trim the entered text
				edDomain.setText(edDomain.getText().toString().trim());
				edUsername.setText(edUsername.getText().toString().trim());
				edPassword.setText(edPassword.getText().toString().trim());
				
				if (edDomain.getText().toString().isEmpty() || edUsername.getText().toString().isEmpty() || edPassword.getText().toString().isEmpty()) 
				{
					Toast error = Toast.makeText(getApplicationContext(), "Voer uw inloggegevens in!", Toast.LENGTH_LONG);
			   
					error.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
					error.show();
					return;
				}
				
				progressDialog = ProgressDialog.show(LoginViewActivity.this, "Inloggen", "Inloggen");
				progressDialog.setIcon(R.drawable.wellatix_icon_warning_popup);
	
				new LoginTask().execute(edDomain.getText().toString(), edUsername.getText().toString(), edPassword.getText().toString());
			}
		});

		// Set the on checked event for the showPassword checkbox
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				int start = edPassword.getSelectionStart();
				int end = edPassword.getSelectionEnd();
				if (isChecked) 
				{
					edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					edPassword.setTransformationMethod(null);
				} 
				else 
				{
					edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edPassword.setTransformationMethod(new PasswordTransformationMethod());
				}
				edPassword.setSelection(start, end);
			}
		});
		
		// Check if there is a user stored in the local user table
		if ( dbUsers.hasStoredUser() ) 
		{
			btLogin.setOnClickListener(null);
	        
			// Get the stored user
	        Map<String, String> user = dbUsers.getUser();
	        edDomain.setText(user.get("domain"));
	        edUsername.setText(user.get("username"));
			edPassword.setText(user.get("password"));
			autoLogin = true;
			   
			progressDialog = ProgressDialog.show(LoginViewActivity.this, "Inloggen", "Automatisch inloggen");
			progressDialog.setIcon(R.drawable.wellatix_icon_warning_popup);
			   
			new LoginTask().execute(user.get("domain"), user.get("username"), user.get("password"));
		}
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * The final call you receive before your activity is destroyed.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}
	
	/**
	 * The inner class LoginTask is used to perform a REST login request to the specified domain.
	 * The domain is verified and if valid service is being used the user is logged in.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> 
	{
		/** The parameters used to login (domain, username, password). */
		private String[] loginParams;
		/** Contains the response blocks of a success request. */
		private LoginSuccesBlock succesBlock;
		/** Contains the response blocks of a failure request. */
		private FailureBlock failureBlock;
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
	     protected void onPreExecute() 
		{
			
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
	    @Override
	    protected Boolean doInBackground(String... params) 
	    {
	        boolean isSuccesLogin = false;	      
        	
        	// Get the loginParams
        	loginParams = params;

        	// Get the endpoint by using the specified domain and create a new RESTEngine for that endpoint
        	delegate.initRestEngine(loginParams[0]);
        	
        	// Set the credentials in order to authenticate for a specific domain
        	delegate.restEngine.setCredentials(loginParams[1], loginParams[2]);

        	// Do the login
        	succesBlock = new LoginSuccesBlock();
        	failureBlock = new FailureBlock();
			delegate.restEngine.Login(succesBlock, failureBlock);
		    
		    if (succesBlock.responseCode == 200 && failureBlock.responseCode == 200) 
		    {
		    	String result = succesBlock.response;
		    	System.out.println(result);
		    	if ( result.isEmpty() ) 
		    	{
		    		isSuccesLogin = true;
		    	}
		    	else 
		    	{
		    		// Parse the result string to a JSON object
			    	JSONObject jObject;
					try 
					{
						jObject = new JSONObject(result);
						failureBlock.responseCode = jObject.getJSONObject("data").getInt("errorcode");
						failureBlock.description =  jObject.getJSONObject("data").getString("error");
					} 
					catch (JSONException e) 
					{
						Log.e(TAG, "Result from service could not be parsed to JSON!", e);
					}
		    	}
		    }
	        return isSuccesLogin;
	    }

	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#onPostExecute(Result)
	     */
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
    		if ( result ) // success login
            {    
    			startListViewActivity(true);
            } 
    		else // logging in failed
    		{
    			btLogin.setOnClickListener(loginListener);
    			if ( progressDialog != null )
    				progressDialog.dismiss();
    			if ( autoLogin == true && succesBlock.responseCode == 200 )
    			{
    				dbUsers.deleteUser();
    				dbContacts.deleteAll();       											

    		    	handleConnectionError(failureBlock.responseCode, failureBlock.response, failureBlock.description);
    			}
    			else
    			{
    				// Retrieve the error code and description and display the error
    				handleConnectionError(failureBlock.responseCode, failureBlock.response, failureBlock.description);
    			}
	        }
	    }
	}
	
	/**
	 * Show an AlertDialog and display on based on the given error code and description.
	 * @param errorCode contains the HTTP error code
	 * @param response contains the response of the server
	 * @param description contains the description of the error
	 */
	private void handleConnectionError(int errorCode, String response, String description) 
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		String message;
		
		if (errorCode == 403) 
		{
			message = "Verboden toegang tot de webservice, neem contact op met de systeembeheerder.";
		} 
		else if (errorCode == 404) 
		{
			message =  "Server niet gevonden. Controleer het ingevoerde server adres.";
		} 
		else if (errorCode == 408) 
		{
			message = "Server niet gevonden. Controleer het ingevoerde server adres.";
		} 
		else if (errorCode == 500) 
		{
			message = "Acme database niet gevonden. Lokale contacten worden getoond.";
			startListViewActivity(false);
		} 
		else if (errorCode == 504) 
		{
			message = "Server gevonden, maar reageert niet. Lokale contacten worden getoond.";
			startListViewActivity(false);
		} 
		else if ( description.equals("Unknown Host Exception") )
		{
			message = "Server niet gevonden. Controleer het ingevoerde server adres.";
		} 
		else
		{
			message = description+" Probeer opnieuw in te loggen.";
		}
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Error: "+errorCode);
		alert.setMessage(message);
		alert.setIcon(R.drawable.wellatix_icon_warning_popup);

		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    		}
    	});
		alert.show();
	}
	
	/**
	 * Start the ListViewActivty if the login was successful or when the user loggedIn before, but no longer 
	 * has a connection and the phone contacts were saved in the local database.. 
	 */
	private void startListViewActivity(boolean onlineLogin) 
	{
		// Save user credentials
		if ( dbUsers.hasStoredUser() == false ) 
		{
	        dbUsers.storeUser(edDomain.getText().toString(), 
								edUsername.getText().toString(), 
								edPassword.getText().toString());
		}

		if (progressDialog != null)
			progressDialog.dismiss();
		
		// Synchronize local contacts with the server, only after an online login
		if ( onlineLogin && delegate.hasWifiConnection() && dbContacts.totalNumberOfContacts() > 0 && dbUsers.mustSyncLocalContacts() )
		{
			if ( progressDialog != null )
	            progressDialog.dismiss();	
	        
			progressDialog = ProgressDialog.show(LoginViewActivity.this, "Synchroniseren", "");
			progressDialog.setIcon(R.drawable.wellatix_icon_warning_popup);
			
			new SyncContacts().execute(1,0,0,0);
		}
		else
		{
			// Start new Intent
		   	Intent listIntent = new Intent(this, ListViewActivity.class);
		   	listIntent.putExtra("Online", onlineLogin);
		   	startActivity(listIntent);
		   	
		   	edDomain.setText("");
			edUsername.setText("");
			edPassword.setText("");
		   	
		   	finish();
		}
	}
	
	/**
	 * The inner class SyncContacts is used to synchronize local contact information with the server, page by page.
	 */
	private class SyncContacts extends AsyncTask<Integer, Void, Void> 
	{
		/** Holds the total contacts that must be processed when syncing the local contacts. */
		private int totalNumberOfContacts;
		private int pageSize = 10;
		private int numberOfPagesNeeded;
		
		private int totalSynced;
		private int totalUpdated;
		private int totalDeleted;
		
		/** Contains the response blocks of a success request. */
		private SyncSuccesBlock succesBlock;
		/** Contains the response blocks of a failure request. */
		private FailureBlock failureBlock;
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
	    protected void onPreExecute() 
		{
			totalNumberOfContacts = dbContacts.totalNumberOfContacts();

			numberOfPagesNeeded = (totalNumberOfContacts + (pageSize - 1)) / pageSize;
			progressDialog.setMessage(String.format("Pagina %d van %d", currentSyncPage+1, numberOfPagesNeeded));
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
	    @Override
	    protected Void doInBackground(Integer... params) 
	    {
	    	currentSyncPage = params[0];
	    	totalSynced = params[1];
	    	totalUpdated = params[2];
	    	totalDeleted = params[3];
	    	
	    	String lastSyncedDate = dbUsers.getLastSyncedDate();
	    	// The contacts synced so far that were not deleted come first, so this page starts after them
	    	String contactsIds = dbContacts.getContactsIds(totalSynced - totalDeleted, pageSize);
	    	succesBlock = new SyncSuccesBlock();
	    	failureBlock = new FailureBlock();
	    	delegate.restEngine.syncLocalContacts(LoginViewActivity.this, lastSyncedDate, contactsIds, succesBlock, failureBlock);
	    	
	    	this.totalSynced = this.totalSynced + succesBlock.numberOfSyncedContacts;
	    	this.totalUpdated = this.totalUpdated + succesBlock.contactsUpdated;
	    	this.totalDeleted = this.totalDeleted + succesBlock.contactsDeleted;
	    	
	        return null;
	    }

	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#onPostExecute(Result)
	     */
	    @Override
	    protected void onPostExecute(Void arg) 
	    {
	    	if ( succesBlock.responseCode == 200 )
	    	{
	    		// Paging stops when all are synced, or when a page brings none back
	    		if ( succesBlock.numberOfSyncedContacts > 0 && totalSynced - totalDeleted < dbContacts.totalNumberOfContacts() )
	    		{
	    			new SyncContacts().execute(currentSyncPage+1,totalSynced,totalUpdated,totalDeleted);
	    		}
	    		else 
	    		{	
	    			// De lijst is gesynchroniseerd
	    			progressDialog.dismiss();
					dbUsers.setLastSyncedDate();
	    			currentSyncPage = 0;
	    			
	    	    	showSyncResult(totalUpdated, totalDeleted);

					startListViewActivity(true);
	    		}
	    	}
	    	else 
	    	{
	    		// Error
	    		handleConnectionError(failureBlock.responseCode, failureBlock.response, failureBlock.description);
	    	}
	    }
	}

	/**
	 * Displays the sync result in a toast, unless no contacts were updated or deleted.
	 * @param totalUpdated Total amount of updated contacts
	 * @param totalDeleted Total amount of deleted contacts
	 */
	public void showSyncResult(int totalUpdated, int totalDeleted) 
	{
		if ( totalUpdated != 0 || totalDeleted != 0 )
		{
			String message = String.format("Er zijn %d contacten ge\u00fcpdatet en %d verwijderd", totalUpdated, totalDeleted);
	   
			Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
			toast.show();	   
		}	
	}
}
