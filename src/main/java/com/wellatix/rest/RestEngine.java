/*
 * Sends form-encoded POST requests to a configured host and passes the outcome back by filling
 * fields of the success and failure blocks it is given. The constructor sets the host.
 * setCredentials and setClientIdentifier fill shared state that every request reads: the
 * credential pairs are copied to the front of each parameter list, and the identifier travels in
 * an x-client-identifier header. Each public call runs execute, reads the body with
 * convertStreamToString and copies the HTTP status into both blocks. All but Login then parse the
 * JSON body, and syncLocalContacts also writes changed and deleted entries to the local
 * ContactData store.
 */
package com.wellatix.rest;

import android.app.Activity;
import android.util.Log;

import com.wellatix.database.ContactData;
import com.wellatix.interfaces.IContact;
import com.wellatix.model.DetailPerson;
import com.wellatix.model.ListPerson;
import com.wellatix.model.SyncPerson;
import com.wellatix.rest.blocks.DetailPersonSuccesBlock;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.ListPersonSuccesBlock;
import com.wellatix.rest.blocks.LoginSuccesBlock;
import com.wellatix.rest.blocks.SyncSuccesBlock;
import com.wellatix.tools.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestEngine implements IContact {
	
	/**
	 * Prefix of every request URL; execute joins it to the path with a slash, so a host value h
	 * and path api/Login give h/api/Login.
	 */
	private String hostName;
	/**
	 * Read at request time for the x-client-identifier header, so it must be set before the first
	 * call to have any effect.
	 */
	private String clientIdentifier;
	private final static String TAG = "RestEngine";
	
	/**
	 * Shared by all requests; each public method copies it into a fresh list before adding its own
	 * fields, so per-call parameters never build up here.
	 */
	private ArrayList<NameValuePair> credentialParams;
	
	public RestEngine(String hostName){
		this.hostName = hostName;
		
		credentialParams = new ArrayList<NameValuePair>();
	}
	
	public void setClientIdentifier(String clientIdentifier){
		this.clientIdentifier = clientIdentifier;
	}
	/**
	 * Appends rather than replaces: calling this twice leaves two username and two password pairs,
	 * and all four are sent on every later request.
	 */
	public void setCredentials(String username, String password){
		credentialParams.add(new BasicNameValuePair("username", username));
		credentialParams.add(new BasicNameValuePair("password", password));
	}
	
	/**
	 * Builds a new client on every call with 30-second connect and read timeouts. Its scheme
	 * registry holds only https on port 443 or only http on port 80, chosen by ssl. The GET branch
	 * ignores params, and any other method string returns null without sending anything.
	 */
	private HttpResponse execute(String path, ArrayList<NameValuePair> params, String httpMethod, boolean ssl) throws ConnectTimeoutException, UnknownHostException, IOException{
		HttpParams httpParameters = new BasicHttpParams();
		
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    if(ssl)
	    	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    else
	    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

	    // A new single-connection manager is made per call, so no connection is reused between
	    // requests.
	    SingleClientConnManager cm = new SingleClientConnManager(httpParameters, schemeRegistry);
		HttpClient httpclient = new DefaultHttpClient(cm, httpParameters);

		HttpResponse completedOperation = null;
		
		try {
			// The method names are compared case-sensitively, so "post" matches neither branch.
			if(httpMethod.equals("POST"))
			{
				HttpPost httppost = new HttpPost(hostName + "/"+ path);
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params);
				httppost.setEntity(p_entity);
				httppost.addHeader("x-client-identifier", clientIdentifier);
				completedOperation = httpclient.execute(httppost);
			}
			else if(httpMethod.equals("GET"))
			{
				HttpGet httpget = new HttpGet(hostName + "/"+ path);
				httpget.addHeader("x-client-identifier", clientIdentifier);
				completedOperation = httpclient.execute(httpget);
			}
			
		} catch (ClientProtocolException e) {
			Log.e(TAG,"HttpRestClient: ClientProtocolException", e);
			// Handed on as the IOException it is, so callers never get null from a protocol error.
			throw e;
		}
		// Null when httpMethod is neither "POST" nor "GET".
		return completedOperation;
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so a body "a\r\nb" becomes "a\nb\n". A
	 * read error is only logged and the text read so far is returned. The stream is closed here in
	 * finally, and the callers close it a second time.
	 */
	private String convertStreamToString(InputStream is)
    {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try
            {
                    while ((line = reader.readLine()) != null)
                    {
                            sb.append(line + "\n");
                    }
            }
            catch (IOException e)
            {
                    Log.e(TAG, "HttpRestClient:convertStreamToString IOException reading stream from HttpRequest ", e);
            }
            finally
            {
                    try
                    {
                            is.close();
                    }
                    catch (IOException e)
                    {
                            Log.e(TAG, "HttpRestClient:convertStreamToString IOException closing stream used by HttpRequest ", e);
                    }
            }
            return sb.toString();
    }
	
	/**
	 * Posts only the credentials and stores the raw body in succes.response without parsing it. A
	 * timeout sets failure.responseCode to 504, and an unknown host sets it to 0 with a
	 * description. Any other IOException is only logged, so both blocks keep whatever values they
	 * already held.
	 */
	public void Login(LoginSuccesBlock succes, FailureBlock failure){
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(credentialParams);
		
		HttpResponse completedOperation = null;
		try {
			
			completedOperation= execute("api/Login", params, "POST", true);
			
			// Both blocks receive the same HTTP status, so either one can be checked for it
			// afterwards.
			succes.responseCode =  completedOperation.getStatusLine().getStatusCode();
			failure.responseCode =  completedOperation.getStatusLine().getStatusCode();
			
			HttpEntity entity = completedOperation.getEntity();
	        if (entity != null) {
	        	
	            InputStream instream = entity.getContent();
	            succes.response = convertStreamToString(instream);
	            instream.close();
	        }
	      
		} catch (ConnectTimeoutException e) {
			Log.e(TAG,"ConnectTimeoutException", e);
			// A connect timeout is reported as 504, the HTTP gateway-timeout code, even though no
			// response arrived.
			failure.responseCode =  504;
	    }
		catch (UnknownHostException e) {
			
			Log.e(TAG,"UnknownHostException", e);
			// Zero marks that no server could be reached at all.
			failure.responseCode =  0;
			failure.description = "Unknown Host Exception";	
	
		}catch (IOException e) {
			Log.e(TAG,"IOException", e);
		}
		
	}
	/**
	 * Requests one page of persons filtered by searchTerm and maps the "data" array to ListPerson
	 * objects. If the network step fails, jsonResult stays "", so the JSON parse below fails and
	 * the method returns an empty list.
	 */
	@Override
	public void listPersonsForPage(int currentPage, int pageSize, String searchTerm, ListPersonSuccesBlock succes, FailureBlock failure){
		ArrayList<ListPerson> listPersons = new ArrayList<ListPerson>();
		String jsonResult = "";	
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(credentialParams);
		params.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("searchTerm", searchTerm));
		
		HttpResponse completedOperation = null;
		try {
			
			completedOperation= execute("api/GetPersons", params, "POST", true);
			
			succes.responseCode =  completedOperation.getStatusLine().getStatusCode();
			failure.responseCode =  completedOperation.getStatusLine().getStatusCode();
			
			HttpEntity entity = completedOperation.getEntity();
	        if (entity != null) {
	        	
	            InputStream instream = entity.getContent();
	            jsonResult = convertStreamToString(instream);
	            instream.close();
	        }
	      
		} catch (ConnectTimeoutException e) {
			Log.e(TAG,"ConnectTimeoutException", e);
			failure.responseCode =  504;
	    }
		catch (UnknownHostException e) {
			
			Log.e(TAG,"UnknownHostException", e);
			failure.responseCode =  0;
			failure.description = "Unknown Host Exception";
	
		}catch (IOException e) {
			Log.e(TAG,"IOException", e);
		}
		
		// Parse server result
		JSONObject jObject;
		try {
			// An empty or non-JSON body ends up here: the method logs it, hands back an empty list
			// and returns without touching the failure description.
			jObject = new JSONObject(jsonResult);			
		} catch (JSONException e) {
			Log.e(TAG,"ListViewLoader: Result from service could not be parsed to JSON!", e);			
			succes.listPersons = listPersons; 
			return;
		}		
				
		try {			
			// When "data" is an object holding errorcode and error, these replace the HTTP status
			// in the failure block. When "data" is an array, getJSONObject throws and the status
			// stays as set above.
			failure.responseCode =   jObject.getJSONObject("data").getInt("errorcode");
			failure.description = jObject.getJSONObject("data").getString("error");
		
		} catch (JSONException e) {
			// No error			
		}
		try{			
			// A missing totalNumberOfRecords throws JSONException before the array is read,
			// leaving the list empty.
			succes.totalRecords = (Integer)jObject.get("totalNumberOfRecords");
			JSONArray jArray = jObject.getJSONArray("data");	  // the cellData is inside a json array		    			
		    // A bad element stops the loop. Elements already parsed stay in listPersons and are
		    // still handed back below, so three good rows followed by a bad fourth yields three.
		    for(int i=0; i<jArray.length();i++)
		    {
		    	// Populate list person object from json
		    	ListPerson listPerson = (ListPerson)JSONParser.populateObjectFromJSON(ListPerson.class, jArray.getJSONObject(i));		    	
		    	listPersons.add(listPerson);		    	
		    }
		    
		}	
		catch (JSONException e1) {			
		}		
		// Reached after any JSON error in the blocks above, so on a normal return
		// succes.listPersons is never null.
		succes.listPersons = listPersons; 
	}

	/**
	 * Posts the guid and maps the "data" object to one DetailPerson. String.valueOf turns a null
	 * guid into the text "null". Any network or parse failure leaves succes.detailPerson null.
	 */
	@Override
	public void detailsForPersonId(String guid, DetailPersonSuccesBlock succes, FailureBlock failure) {
		
		String jsonResult = "";	
		DetailPerson person= null;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(credentialParams);
		params.add(new BasicNameValuePair("guid", String.valueOf(guid)));
		
		HttpResponse completedOperation = null;
		try {
			
			completedOperation= execute("api/GetPersonDetails", params, "POST", true);
			
			succes.responseCode =  completedOperation.getStatusLine().getStatusCode();
			failure.responseCode =  completedOperation.getStatusLine().getStatusCode();
			
			HttpEntity entity = completedOperation.getEntity();
	        if (entity != null) {
	        	
	            InputStream instream = entity.getContent();
	            jsonResult = convertStreamToString(instream);
	            instream.close();
	        }
	      
		} catch (ConnectTimeoutException e) {
			Log.e(TAG,"ConnectTimeoutException", e);
			failure.responseCode =  504;
	    }
		catch (UnknownHostException e) {
			
			Log.e(TAG,"UnknownHostException", e);
			failure.responseCode =  0;
			failure.description = "Unknown Host Exception";	
	
		}catch (IOException e) {
			Log.e(TAG,"IOException", e);
		}
		
		// Parse server result
		JSONObject jObject;
		try {
			jObject = new JSONObject(jsonResult);			
		} catch (JSONException e) {
			Log.e(TAG,"DetailPersonLoader: Result from service could not be parsed to JSON!", e);			
			succes.detailPerson = person;
			return;
		}		
				
		try {			
			// The same "data" object is read for errorcode here and mapped to DetailPerson below,
			// so an error reply still reaches populateObjectFromJSON.
			failure.responseCode =   jObject.getJSONObject("data").getInt("errorcode");
			failure.description = jObject.getJSONObject("data").getString("error");
		
		} catch (JSONException e) {
			// No error
		}
		try{
			person= (DetailPerson)JSONParser.populateObjectFromJSON(DetailPerson.class, jObject.getJSONObject("data"));			
		}	
		catch (JSONException e1) {			
		}
	
		succes.detailPerson = person;
	}

	/**
	 * Posts lastSyncDate and syncString, then walks the "data" array. Changed entries are written
	 * with updateContact and Deleted entries are removed by PersonGuid. Any other state is skipped
	 * but still counted in numberOfSyncedContacts.
	 */
	public void syncLocalContacts(Activity context, String lastSyncDate, String idString, SyncSuccesBlock succes, FailureBlock failure) {
		
		String jsonResult = "";
		// The store is obtained from the activity before the request, so it is opened even when
		// the request later fails.
		ContactData dbc = ContactData.getInstance(context);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.addAll(credentialParams);
		params.add(new BasicNameValuePair("lastSyncDate", lastSyncDate));
		params.add(new BasicNameValuePair("syncString", idString));
		
		HttpResponse completedOperation = null;
		try {
			
			completedOperation= execute("api/SyncStoredPerson", params, "POST", true);
			
			succes.responseCode =  completedOperation.getStatusLine().getStatusCode();
			failure.responseCode =  completedOperation.getStatusLine().getStatusCode();			
			
			HttpEntity entity = completedOperation.getEntity();
	        if (entity != null) {
	        	
	            InputStream instream = entity.getContent();
	            jsonResult = convertStreamToString(instream);
	            instream.close();
	        }
	      
		} catch (ConnectTimeoutException e) {
			Log.e(TAG,"ConnectTimeoutException", e);
			failure.responseCode =  504;
	    }
		catch (UnknownHostException e) {
			
			Log.e(TAG,"UnknownHostException", e);
			failure.responseCode =  0;
			failure.description = "Unknown Host Exception";	
	
		}catch (IOException e) {
			Log.e(TAG,"IOException", e);
		}
		try
		{	
			int contactsUpdated = 0;
			int contactsDeleted = 0;
			
			// An empty body after a network failure throws here, so the success counts are left
			// untouched.
			JSONObject jObject = new JSONObject(jsonResult);			
			JSONArray jArray = jObject.getJSONArray("data");
		  
			for(int i=0; i<jArray.length();i++)
		    {
		    	SyncPerson sp = (SyncPerson) JSONParser.populateObjectFromJSON(SyncPerson.class, jArray.getJSONObject(i));
		    	switch (sp.State) {
				 case Changed:
					 	// Database changes happen entry by entry. A JSONException partway through
					 	// leaves the earlier entries already written while none of the counts
					 	// below are set.
					 	dbc.updateContact(sp);
					 	contactsUpdated++;
					break;
				 case Deleted:
					 	dbc.deleteContact(sp.PersonGuid);
					 	contactsDeleted++;
				 	break;
				 default:
				 	break;
				}
		    	
		    }
			// The callers store the sync date once, after the last page, so every page of a run
			// is compared against the date stored before it.
			succes.contactsUpdated = contactsUpdated;
			succes.contactsDeleted = contactsDeleted;
		    // Counts every entry, not just applied ones: with five entries, two Changed, one
		    // Deleted and two in other states, the result is updated 2, deleted 1 and synced 5.
		    succes.numberOfSyncedContacts = jArray.length();

		}
		catch (JSONException e1) { 
			Log.e(TAG,"Result from service could not be parsed to JSON!", e1);                      
	    }
	    

	}

}
