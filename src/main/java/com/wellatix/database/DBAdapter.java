/*
 * Keeps one SQLite database shared by all subclasses, which run their queries through the static
 * database field. The constructor stores the application context. open() creates the helper and
 * puts a writable connection into database, and close() releases it. Subclasses can't query until
 * open() has been called, because database stays null before then. The helper builds three tables,
 * in which Contacts references Companies. It turns foreign keys on for each writable connection,
 * and on any version change it drops and recreates every table, which loses the stored rows.
 */
package com.wellatix.database;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBAdapter {

    /**
     * This is the application context rather than the activity. It is static, so every subclass
     * instance shares it, and it is later handed to each new DBHelper.
     */
    private static Context context;
    private static DBHelper helper;
    private boolean constructed = false;
    private boolean dbActive = false;

    /**
     * Static handle shared by every subclass. It is null until the first open().
     */
    protected static SQLiteDatabase database;

    protected final static String DATABASE_TABLE_NAME_CONTACTS = "Contacts";
    protected final static String DATABASE_TABLE_NAME_COMPANIES = "Companies";
    protected final static String DATABASE_TABLE_NAME_USERS = "Users";

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade, which drops all three tables.
     */
    private static final int DATABASE_VERSION = 1;
    protected static final String DATABASE_NAME = "Wellatix";
    /**
     * Once onOpen has turned foreign keys on, every CompanieRef must match an existing
     * Companies.CompanyGuid, so the company row has to be inserted before its contacts.
     */
    private static final String CREATE_CONTACTS_TABLE =
            "CREATE TABLE " + DATABASE_TABLE_NAME_CONTACTS + " ( " +
            "PersonGuid VARCHAR(40) NOT NULL PRIMARY KEY, " +
            "EditedDate DATETIME NOT NULL, " +
            "LastName VARCHAR(100) NOT NULL, " +
            "Infix VARCHAR(10), " +
            "FirstName VARCHAR(50), " +
            "Initials VARCHAR(10), " +
            "FullName VARCHAR(200) NOT NULL, " +
            "Function VARCHAR(50), " +
            "PhoneNumber VARCHAR(25), " +
            "MobilePhoneNumber VARCHAR(25), " +
            "Email VARCHAR(100), " +
            "CompanieRef VARCHAR(40) NOT NULL, " +
            " FOREIGN KEY(CompanieRef) REFERENCES " + DATABASE_TABLE_NAME_COMPANIES + "(CompanyGuid)" +
            " );";

    private static final String CREATE_COMPANIES_TABLE =
            "CREATE TABLE " + DATABASE_TABLE_NAME_COMPANIES + " ( " +
            "CompanyGuid VARCHAR(40) NOT NULL PRIMARY KEY, " +
            "EditedDate DATETIME NOT NULL, " +
            "Name VARCHAR(100) NOT NULL, " +
            "Address VARCHAR(100), " +
            "ZipCode VARCHAR(10), " +
            "City VARCHAR(100), " +
            "Country VARCHAR(100), " +
            "FullAddress VARCHAR(350) NOT NULL, " +
            "PhoneNumber VARCHAR(25)" +
            " );";

    /**
     * The column names come from UserData constants, so the schema and its queries stay in step.
     * UserID INTEGER PRIMARY KEY is SQLite's rowid alias and gets a value on insert. MobileConnect
     * defaults to 1 and SyncInterval to 2 when an insert leaves them out.
     */
    private static final String CREATE_USERS_TABLE =
            "CREATE TABLE " + DATABASE_TABLE_NAME_USERS + " ( " +
            UserData.USERS_KEY_ID + " INTEGER PRIMARY KEY, " +
            UserData.USERS_KEY_USERNAME + " VARCHAR(100) NOT NULL, " +
            UserData.USERS_KEY_DOMAIN + " VARCHAR(100) NOT NULL, " +
            UserData.USERS_KEY_PASSWORD + " VARCHAR(100) NOT NULL, " +
            UserData.USERS_KEY_MOBILE_CONNECT + " INTEGER DEFAULT 1, " +
            UserData.USERS_KEY_SYNC_INTERVAL + " INTEGER DEFAULT 2, " +
            UserData.USERS_KEY_LAST_SYNCED_DATE + " DATETIME" +
            " );";

    public DBAdapter(Activity activity) {
        if (!constructed) {
            DBAdapter.context = activity.getApplicationContext();
            constructed = true;
        }
    }

    // DATABASE METHODS
    public DBAdapter open() throws SQLException {
        // A new helper is built only after construction or a close(). getWritableDatabase returns
        // the helper's cached connection while it is open, and on first use it may run onCreate or
        // onUpgrade.
        if (!dbActive) {
            helper = new DBHelper(context);
            dbActive = true;
        }
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() throws SQLException {
        // Closing the helper closes its connection. Resetting helper and dbActive makes the next
        // open() build a fresh helper.
        if (database.isOpen()) {
            helper.close();
            helper = null;
            dbActive = false;
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // SQLite keeps foreign-key enforcement off by default and sets it per connection, so
            // it has to be set on every open. Read-only connections are skipped.
            if (!db.isReadOnly()) {
                // Enforce the foreign key from Contacts to Companies
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creating Contacts before Companies works because SQLite resolves the REFERENCES
            // target when rows are written, not at CREATE TABLE.
            db.execSQL(CREATE_CONTACTS_TABLE);
            db.execSQL(CREATE_COMPANIES_TABLE);
            db.execSQL(CREATE_USERS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables are dropped with no data migration, then onCreate rebuilds the current
            // schema.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_CONTACTS);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_COMPANIES);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME_USERS);
            onCreate(db);
        }
    }
}
