/*
 * Keeps remembered logins in the SQLite database "DBName" with two tables: LoginCache holds login
 * names, and LoginLink holds login and server pairs. The Set methods act as upserts: they look up
 * a row by login, then either insert a new row or update the found row by its id.
 * GetLoginLinkByLogin and GetLoginList create any missing table before querying, so they still
 * work after Deletedb has dropped the tables. Errors are logged and turned into null, -1 or no
 * effect, depending on the return type.
 */
package com.sydabex.anywhere.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sydabex.anywhere.models.ANWLoginLink;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the helper call onUpgrade on existing installs, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String KEY_ID = "id";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_SERVER = "server";

    private static final String TAG = "DatabaseHelper";
    /**
     * Reads use column indexes 0, 1 and 2, so the column order in these CREATE statements must
     * stay id, login, server. An INTEGER PRIMARY KEY id is assigned automatically on inserts that
     * leave it out.
     */
    private static final String TABLE_CREATE_LOGIN = "CREATE TABLE LoginCache (id INTEGER PRIMARY KEY, login TEXT)";
    private static final String TABLE_LOGIN_NAME = "LoginCache";
    private static final String TABLE_CREATE_LOGINLINK = "CREATE TABLE LoginLink (id INTEGER PRIMARY KEY, login TEXT, server TEXT)";
    private static final String TABLE_LOGINLINK_NAME = "LoginLink";

    public DatabaseHelper(Context context) {
        // The database file is only opened, and onCreate or onUpgrade only run, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, "DBName", null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A failure here is only logged, which can leave a table missing until a
            // self-repairing read creates it.
            db.execSQL(TABLE_CREATE_LOGINLINK);
            db.execSQL(TABLE_CREATE_LOGIN);

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    // Drops both tables and recreates them empty
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGINLINK_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN_NAME);

            // Recreating through onCreate leaves both tables empty after any upgrade.
            onCreate(db);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * No duplicate check is made here; SetLoginLink looks the login up first so one row is kept
     * per login.
     */
    public void AddLoginLink(ANWLoginLink loginLink) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LOGIN, loginLink.get_login());
            values.put(KEY_SERVER, loginLink.get_server());
            db.insert(TABLE_LOGINLINK_NAME, null, values);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Upsert keyed on login that also writes the found id into the caller's object. For example,
     * with a stored row id 5 for "bob", the passed link gets id 5 and row 5's server is
     * overwritten.
     */
    public void SetLoginLink(ANWLoginLink loginLink) {
        try {
            // A lookup error also returns null, so in that case a new row is inserted.
            ANWLoginLink check = GetLoginLinkByLogin(loginLink.get_login());
            if (check == null) {
                AddLoginLink(loginLink);
            } else {
                loginLink.set_id(check.get_id());
                UpdateLoginLink(loginLink);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Returns null when no row has this id, and also on any error.
     */
    public ANWLoginLink GetLoginLinkById(int id) {
        try {
            ANWLoginLink loginLink;
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_LOGINLINK_NAME, new String[]{KEY_ID,
                            KEY_LOGIN, KEY_SERVER}, KEY_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            // The id is read as a string and parsed, so a non-numeric id would reach the catch and
            // give null.
            loginLink = new ANWLoginLink(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2));
            cursor.close();
            return loginLink;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Before querying, checks sqlite_master and creates LoginCache and LoginLink if either is
     * absent.
     */
    public ANWLoginLink GetLoginLinkByLogin(String login) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // COUNT(*) always returns one row, "0" when the table does not exist.
            Cursor DbChek = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginCache';", null);
            DbChek.moveToFirst();
            String check = DbChek.getString(0);
            DbChek.close();
            if (check.equals("0")) {
                db.execSQL(TABLE_CREATE_LOGIN);
            }
            DbChek = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginLink';", null);
            DbChek.moveToFirst();
            check = DbChek.getString(0);
            if (check.equals("0")) {
                db.execSQL(TABLE_CREATE_LOGINLINK);
            }
            DbChek.close();


            // When several rows share a login, only the first row the query returns is used.
            Cursor cursor = db.query(TABLE_LOGINLINK_NAME, new String[]{KEY_ID,
                            KEY_LOGIN, KEY_SERVER}, KEY_LOGIN + "=?",
                    new String[]{login}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {


                cursor.moveToFirst();

            } else {
                cursor.close();
                return null;
            }
            ANWLoginLink loginLink = new ANWLoginLink(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2));
            cursor.close();
            return loginLink;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Gives an empty list when the table has no rows and null on error; unlike the by-login
     * lookup, it does not create a missing table.
     */
    public List<ANWLoginLink> getAllLoginLink() {
        try {
            List<ANWLoginLink> loginLinkList = new ArrayList<ANWLoginLink>();
            String selectQuery = "SELECT  * FROM " + TABLE_LOGINLINK_NAME;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // A do-while loop is used because moveToFirst has already placed the cursor on the
            // first row.
            if (cursor.moveToFirst()) {
                do {
                    ANWLoginLink loginLink = new ANWLoginLink();
                    loginLink.set_id(Integer.parseInt(cursor.getString(0)));
                    loginLink.set_login(cursor.getString(1));
                    loginLink.set_server(cursor.getString(2));

                    loginLinkList.add(loginLink);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return loginLinkList;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Returns the number of rows changed: 0 when no row has the link's id, -1 on error.
     */
    public int UpdateLoginLink(ANWLoginLink loginLink) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LOGIN, loginLink.get_login());
            values.put(KEY_SERVER, loginLink.get_server());
            // The match is on id alone, so the login column can change too.
            return db.update(TABLE_LOGINLINK_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(loginLink.get_id())});

        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return -1;
        }

    }

    /**
     * Deletes by id alone; the login and server fields of the argument are not consulted.
     */
    public void DeleteLoginLink(ANWLoginLink loginLink) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_LOGINLINK_NAME, KEY_ID + " = ?", new String[]{String.valueOf(loginLink.get_id())});
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * A -1 from GetLogin means either not found or an error, and both cases lead to an insert.
     */
    public void SetLogin(String login) {
        try {
            int checkid = GetLogin(login);
            if (checkid == -1) {
                AddLogin(login);
            } else
                UpdateLogin(checkid, login);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public void AddLogin(String login) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LOGIN, login);
            db.insert(TABLE_LOGIN_NAME, null, values);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * The first parameter is the row id to match; the second is the new login text.
     */
    public int UpdateLogin(int _login, String login) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LOGIN, login);
            int result = db.update(TABLE_LOGIN_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(_login)});
            // A later getReadableDatabase or getWritableDatabase call reopens the database after
            // this close.
            db.close();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return -1;
        }
    }

    /**
     * Returns the id of the first row whose login matches, or -1 when there is none or on any
     * error.
     */
    public int GetLogin(String login) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_LOGIN_NAME, new String[]{KEY_ID,
                            KEY_LOGIN}, KEY_LOGIN + "=?",
                    new String[]{login}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int id = Integer.parseInt(cursor.getString(0));
                cursor.close();
                return id;
            } else {
                cursor.close();
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Creates any missing table first, then returns every stored login in query order; returns
     * null on error.
     */
    public List<String> GetLoginList() {
        try {
            List<String> getList = new ArrayList<String>();
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor DbChek = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginCache';", null);
            DbChek.moveToFirst();
            String check = DbChek.getString(0);
            DbChek.close();
            if (check.equals("0")) {
                db.execSQL(TABLE_CREATE_LOGIN);
            }
            DbChek = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginLink';", null);
            DbChek.moveToFirst();
            check = DbChek.getString(0);

            if (check.equals("0")) {
                db.execSQL(TABLE_CREATE_LOGINLINK);
            }
            DbChek.close();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOGIN_NAME, null);
            if (cursor.moveToFirst()) {
                do {
                    getList.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return getList;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Drops both tables without recreating them. Reads and writes other than GetLoginList and
     * GetLoginLinkByLogin fail and are logged until one of those two recreates the tables.
     */
    public void Deletedb() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGINLINK_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN_NAME);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }
}
