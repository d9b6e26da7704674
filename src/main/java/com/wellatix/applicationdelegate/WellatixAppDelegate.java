/*
 * Holds app-wide state for the Android application: network checks, the shared RestEngine and a
 * fixed default contact. initRestEngine must run before restEngine is used, because the field
 * stays null until then. The connection checks scan every network the ConnectivityManager reports.
 */
package com.wellatix.applicationdelegate;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.wellatix.R;
import com.wellatix.model.Company;
import com.wellatix.model.DetailPerson;
import com.wellatix.rest.RestEngine;

public class WellatixAppDelegate extends Application {
	
	private static final String TAG = "WellatixAppDelegate";	
	public int numberOfActiveActivities;
	
	public RestEngine restEngine;
	
	/**
	 * True when any reported Wi-Fi network is both available and connected. The loop keeps
	 * scanning after a match but cannot reset the flag.
	 */
	public boolean hasWifiConnection(){
		boolean hasConnection = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	      if (ni.getType() == ConnectivityManager.TYPE_WIFI)
	        if (ni.isAvailable() && ni.isConnected())        	
	          hasConnection = true;
	    }
	    return hasConnection;
	}
	
	/**
	 * Same scan as hasWifiConnection, but for mobile networks.
	 */
	public boolean hasMobileConnection(){
		boolean hasConnection = false;
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		    for (NetworkInfo ni : netInfo)
		    	if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
			        if (ni.isAvailable() && ni.isConnected())
			          hasConnection = true;
		    return hasConnection;
	}

	/**
	 * Builds a client identifier of the form appName_versionName_versionCode_Android_sdkInt. If
	 * the package info lookup fails, the identifier stays empty.
	 */
	public void initRestEngine(String hostName){
		String identifier = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String appName = getResources().getString(R.string.app_name);
			String buildNumber = String.valueOf(info.versionCode);
			String appVersion = info.versionName;
			String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
			identifier = String.format("%s_%s_%s_Android_%s", appName, appVersion, buildNumber, androidVersion);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package info could not be retrieved", e);
		}

		if (!hostName.startsWith("https://")) {
			hostName = "https://" + hostName.replaceFirst("^http://", "");
		}

		if (hostName.endsWith("/")) {
			hostName = hostName.substring(0, hostName.length() - 1);
		}

		restEngine = new RestEngine(hostName);
		restEngine.setClientIdentifier(identifier);
	}
	
	/**
	 * Builds a placeholder contact whose person guid and company guid are both "0". ContactData's
	 * list queries, counts and deleteAll treat guid '0' specially.
	 */
	public DetailPerson defaultWellatixContact(){
		final DetailPerson wellatix = new DetailPerson();
    	wellatix.PersonGuid = "0";
    	wellatix.LastName = "Example Company";
    	wellatix.Infix = "";
    	wellatix.FirstName = "";
    	wellatix.Initials = "";
    	wellatix.FullName = "Example Company";
    	wellatix.Function = "";
    	wellatix.PhoneNumber = "";
    	wellatix.MobilePhoneNumber = "";
    	wellatix.Email = "info@company.example";
    	//company
    	wellatix.Company = new Company();
    	wellatix.Company.CompanyGuid = "0";
    	wellatix.Company.CompanyName = "Informatie";
    	wellatix.Company.Address = "Voorbeeldstraat 1";
    	wellatix.Company.ZipCode = "1234 AB";
    	wellatix.Company.City = "Voorbeeldstad";
    	wellatix.Company.Country = "Nederland";
    	wellatix.Company.FullAddress = "Voorbeeldstraat 1 1234 AB Voorbeeldstad Nederland";
    	wellatix.Company.PhoneNumber = "000 00 00 000";  
    	
    	return wellatix;
	}
}
