/*
 * Stores one user's login and sync settings in the Users table of the shared DBAdapter database.
 * getInstance hands out a single instance, and open() must be called on it before any other method
 * because all of them use the static database. Every reader queries the table and returns a value
 * only when exactly one row exists; otherwise it returns null, false or 0. Setters find that row's
 * UserID through getUserId and update it, and they do nothing when there is no single user.
 * mustSyncLocalContacts combines the stored interval with the last synced timestamp to decide
 * whether contacts should be fetched again.
 */
package com.wellatix.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserData extends DBAdapter{

    private static final String TAG = "UserData";

    /**
     * The same pattern both writes and parses LastSyncedDate, so any stored value is read back
     * with millisecond precision.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Cleared by stop(), so the next getInstance builds a new object.
     */
    private static UserData uniqueInstance = null;

    public static final String USERS_KEY_ID = "UserID";
    public static final String USERS_KEY_USERNAME = "Username";
    public static final String USERS_KEY_DOMAIN = "Domain";
    public static final String USERS_KEY_PASSWORD = "Password";
    public static final String USERS_KEY_MOBILE_CONNECT = "MobileConnect";
    public static final String USERS_KEY_SYNC_INTERVAL = "SyncInterval";
    public static final String USERS_KEY_LAST_SYNCED_DATE = "LastSyncedDate";

    private UserData(Activity activity) {
        super(activity);
    }

    /**
     * Only the first call's activity is used, and later calls ignore their argument until stop()
     * runs.
     */
    public static UserData getInstance(Activity activity) {
        if (uniqueInstance == null) {
            uniqueInstance = new UserData(activity);
        }
        return uniqueInstance;
    }

    /**
     * Closes the shared database before dropping the instance. Afterwards, getInstance and open()
     * are both needed again.
     */
    public void stop() {
        uniqueInstance.close();
        uniqueInstance = null;
    }

    /**
     * The single-row readers expect this to run only on an empty table, for example after
     * deleteUser(). The password is Base64-encoded with the default charset, and getUser reverses
     * that. LastSyncedDate starts at now, and the other columns take their schema defaults.
     */
    public void storeUser(String domain, String username, String password) {
        Date date = new Date();
        String encPassword = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        ContentValues userCV = new ContentValues();
        userCV.put(USERS_KEY_USERNAME, username);
        userCV.put(USERS_KEY_DOMAIN, domain);
        userCV.put(USERS_KEY_PASSWORD, encPassword);
        userCV.put(USERS_KEY_LAST_SYNCED_DATE, dateFormat.format(date));
        database.insert(DATABASE_TABLE_NAME_USERS, null, userCV);
    }

    /**
     * Returns a map with the keys domain, username and password, in that order, with the password
     * decoded. The result is null unless there is exactly one row.
     */
    public Map<String, String> getUser() {
        Map<String, String> userMap;
        Cursor result = database.query(DATABASE_TABLE_NAME_USERS, null, null, null, null, null, null);
        if (result.getCount() == 1) {
            result.moveToFirst();
            userMap = new LinkedHashMap<>();
            userMap.put("domain", result.getString(result.getColumnIndex(USERS_KEY_DOMAIN)));
            userMap.put("username", result.getString(result.getColumnIndex(USERS_KEY_USERNAME)));
            String encPassword = result.getString(result.getColumnIndex(USERS_KEY_PASSWORD));
            byte[] decPassword = Base64.decode(encPassword, Base64.DEFAULT);
            userMap.put("password", new String(decPassword));
            result.close();
        } else {
            userMap = null;
            result.close();
        }
        return userMap;
    }

    /**
     * The id is read as text and is the key every setter uses in its WHERE clause. It is null for
     * zero rows or for more than one.
     */
    public String getUserId() {
        String userId;
        Cursor result = database.query(DATABASE_TABLE_NAME_USERS, new String[]{USERS_KEY_ID}, null, null, null, null, null);
        if (result.getCount() == 1) {
            result.moveToFirst();
            userId = result.getString(result.getColumnIndex(USERS_KEY_ID));
            result.close();
        } else {
            userId = null;
            result.close();
        }
        return userId;
    }

    private int getUserCount() {
        Cursor result = database.query(DATABASE_TABLE_NAME_USERS, null, null, null, null, null, null);
        int totalUsers = result.getCount();
        result.close();
        return totalUsers;
    }

    /**
     * Exactly one row counts as stored. Zero rows, or duplicates, give false.
     */
    public boolean hasStoredUser() {
        return getUserCount() == 1;
    }

    /**
     * Removes every row, so afterwards the readers return null or their defaults.
     */
    public void deleteUser() {
        database.delete(DATABASE_TABLE_NAME_USERS, null, null);
    }

    public void setLastSyncedDate() {
        String userId = getUserId();
        if (userId != null) {
            Date date = new Date();
            ContentValues userCV = new ContentValues();
            userCV.put(USERS_KEY_LAST_SYNCED_DATE, dateFormat.format(date));
            database.update(DATABASE_TABLE_NAME_USERS, userCV, USERS_KEY_ID + " = '" + userId + "'", null);
        }
    }

    /**
     * Returns the raw stored text without parsing it, and null when there is not exactly one user.
     */
    public String getLastSyncedDate() {
        String lastSyncedDate;
        String userId = getUserId();
        if (userId != null) {
            Cursor result = database.query(DATABASE_TABLE_NAME_USERS, new String[]{USERS_KEY_LAST_SYNCED_DATE}, null, null, null, null, null);
            if (result.getCount() == 1) {
                result.moveToFirst();
                lastSyncedDate = result.getString(result.getColumnIndex(USERS_KEY_LAST_SYNCED_DATE));
                result.close();
            } else {
                lastSyncedDate = null;
                result.close();
            }
        } else {
            lastSyncedDate = null;
        }

        return lastSyncedDate;
    }

    /**
     * Trace with an interval of 2: the cutoff is now minus two days. A last sync three days ago is
     * before the cutoff, so the result is true; one day ago gives false. An interval of 0, an
     * empty date or a row count other than 1 all give false.
     */
    public boolean mustSyncLocalContacts() {
        boolean locallyStoredContactsMustBeSynced;
        int syncInterval = getSyncInterval();
        if (syncInterval == 0) {
            // Auto-refresh of local data is turned off
            locallyStoredContactsMustBeSynced = false;
        } else {
            // Auto-refresh: check last synced date and compare to interval
            Cursor result = database.query(DATABASE_TABLE_NAME_USERS, new String[]{USERS_KEY_LAST_SYNCED_DATE}, null, null, null, null, null);
            if (result.getCount() == 1) {
                result.moveToFirst();
                String lastSyncedDateDB = result.getString(result.getColumnIndex(USERS_KEY_LAST_SYNCED_DATE));
                if (!lastSyncedDateDB.isEmpty()) {
                    Date lastSyncedDate = null;
                    try {
                        lastSyncedDate = dateFormat.parse(lastSyncedDateDB);
                    } catch (ParseException e) {
                        Log.e(TAG, "DateTime from local DB could not be parsed", e);
                    }
                    Calendar calendar = Calendar.getInstance();
                    // A negative amount moves the calendar back syncInterval days from the current
                    // time.
                    calendar.add(Calendar.DAY_OF_YEAR, -syncInterval);
                    Date syncIntervalAgo = calendar.getTime();
                    result.close();
                    // A sync is due when the last sync is older than the interval allows.
                    locallyStoredContactsMustBeSynced = lastSyncedDate.compareTo(syncIntervalAgo) < 0;
                } else {
                    locallyStoredContactsMustBeSynced = false;
                    result.close();
                }
            } else {
                locallyStoredContactsMustBeSynced = false;
                result.close();
            }
        }
        return locallyStoredContactsMustBeSynced;
    }

    /**
     * Values outside 0 to 7 are ignored without error. 0 turns auto-refresh off, as
     * mustSyncLocalContacts shows.
     */
    public void setSyncInterval(int syncInterval) {
        // Values 1 through 7 for sync interval in days. 1 means sync contacts at most once a day. 7 means sync contacts at most once a week.
        // After choosing 7 (one week) contacts will update periodically after one week.
        if (syncInterval >= 0 && syncInterval <= 7) {
            String userId = getUserId();
            if (userId != null) {
                ContentValues userCV = new ContentValues();
                userCV.put(USERS_KEY_SYNC_INTERVAL, syncInterval);
                database.update(DATABASE_TABLE_NAME_USERS, userCV, USERS_KEY_ID + " = '" + userId + "'", null);
            }
        }
    }

    /**
     * Returns 0 when there is no single user. A stored user who never set a value reads the column
     * default of 2.
     */
    public int getSyncInterval() {
        int syncInterval = 0; // Default value: do not auto-refresh contact data
        String userId = getUserId();
        if (userId != null) {
            Cursor result = database.query(DATABASE_TABLE_NAME_USERS, new String[]{USERS_KEY_SYNC_INTERVAL}, null, null, null, null, null);
            if (result.getCount() == 1) {
                result.moveToFirst();
                syncInterval = result.getInt(result.getColumnIndex(USERS_KEY_SYNC_INTERVAL));
                result.close();
            } else {
                result.close();
            }
        }
        return syncInterval;
    }

    /**
     * Android stores a Boolean ContentValue as 1 or 0, which matches the == 1 test in
     * canConnectViaMobile.
     */
    public void setMobileConnection(boolean useMobileConnection) {
        String userId = getUserId();
        if (userId != null) {
            ContentValues userCV = new ContentValues();
            userCV.put(USERS_KEY_MOBILE_CONNECT, useMobileConnection);
            database.update(DATABASE_TABLE_NAME_USERS, userCV, USERS_KEY_ID + " = '" + userId + "'", null);
        }
    }

    /**
     * True only when the single user's MobileConnect is 1. It is false when there is no user.
     */
    public boolean canConnectViaMobile() {
        boolean canConnect = false;
        String userId = getUserId();
        if (userId != null) {
            Cursor result = database.query(DATABASE_TABLE_NAME_USERS, new String[]{USERS_KEY_MOBILE_CONNECT}, null, null, null, null, null);
            if (result.getCount() == 1) {
                result.moveToFirst();
                int connect = result.getInt(result.getColumnIndex(USERS_KEY_MOBILE_CONNECT));
                result.close();
                if (connect == 1) {
                    canConnect = true;
                }
            } else {
                result.close();
            }
        }
        return canConnect;
    }

}
