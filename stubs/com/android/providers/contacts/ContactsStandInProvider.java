/*
 * Serves contacts queries, inserts and display photos from a SQLite database, mapping each URI
 * through MATCHER to a table or view.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A stand-in for the phone's contacts provider (authority com.android.contacts), which
 * Robolectric does not have. It is used only under Robolectric, by the start command and the
 * tests, registered with Robolectric.setupContentProvider(ContactsStandInProvider.class,
 * "com.android.contacts"). It is not part of the app.
 *
 * Contacts live in an in-memory SQLite database. Every query passes the caller's projection,
 * selection, arguments and sort order to SQLiteDatabase.query on a table or view, so they act
 * as they would on a phone, for the columns below.
 *
 * Insert keys (the same strings as the ContactsContract constants):
 *   Contacts.CONTENT_URI:    display_name, optional _id, optional data15 (photo bytes)
 *   Phone.CONTENT_URI:       contact_id, data1 (the number), optional data2 (type)
 *   RawContacts.CONTENT_URI: contact_id, account_name, account_type
 *   Data.CONTENT_URI:        contact_id, mimetype, optional data1, data2, data3, data15
 * has_phone_number is not stored: it is 1 when the contact has a phone row, else 0.
 * A photo is a data row with mimetype Photo.CONTENT_ITEM_TYPE and its bytes in data15.
 */
public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, DISPLAY_PHOTO = 4,
            PHONES = 5, PHONE = 6, RAW_CONTACTS = 7, RAW_CONTACT = 8, DATA = 9, DATA_ROW = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/" + Contacts.Photo.DISPLAY_PHOTO, DISPLAY_PHOTO);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ROW);
    }

    private static final String PHONE_TYPE = Phone.CONTENT_ITEM_TYPE;
    private static final String PHOTO_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1); // null name: an in-memory database
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Contacts.DISPLAY_NAME + " TEXT)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + RawContacts.CONTACT_ID + " INTEGER, " + RawContacts.ACCOUNT_NAME + " TEXT, "
                    + RawContacts.ACCOUNT_TYPE + " TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Data.CONTACT_ID + " INTEGER, " + Data.MIMETYPE + " TEXT, " + Data.DATA1 + " TEXT, "
                    + Data.DATA2 + " TEXT, " + Data.DATA3 + " TEXT, " + Data.DATA15 + " BLOB)");
            db.execSQL("CREATE VIEW contacts_view AS SELECT c._id AS _id, c.display_name AS "
                    + Contacts.DISPLAY_NAME + ", EXISTS (SELECT 1 FROM data p WHERE p.contact_id = c._id"
                    + " AND p.mimetype = '" + PHONE_TYPE + "') AS " + Contacts.HAS_PHONE_NUMBER
                    + ", (SELECT MAX(f._id) FROM data f WHERE f.contact_id = c._id AND f.mimetype = '"
                    + PHOTO_TYPE + "') AS " + Contacts.PHOTO_ID + " FROM contacts c");
            db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, d.contact_id AS contact_id,"
                    + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
                    + " d.data15 AS data15, c.display_name AS " + Data.DISPLAY_NAME
                    + " FROM data d LEFT JOIN contacts c ON c._id = d.contact_id");
            db.execSQL("CREATE VIEW phones_view AS SELECT * FROM data_view WHERE mimetype = '"
                    + PHONE_TYPE + "'");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (MATCHER.match(uri)) {
            case CONTACT: where = "_id = ?"; // fall through
            case CONTACTS: table = "contacts_view"; break;
            case PHONE: where = "_id = ?"; // fall through
            case PHONES: table = "phones_view"; break;
            case RAW_CONTACT: where = "_id = ?"; // fall through
            case RAW_CONTACTS: table = "raw_contacts"; break;
            case DATA_ROW: where = "_id = ?"; // fall through
            case DATA: table = "data_view"; break;
            case CONTACT_PHOTO:
                // like the phone: the contact's photo data row, whose bytes are in data15
                table = "data_view";
                where = "contact_id = ? AND mimetype = '" + PHOTO_TYPE + "'";
                whereArgs = new String[] {uri.getPathSegments().get(1)};
                break;
            default: return null;
        }
        if (where != null && whereArgs == null) {
            whereArgs = new String[] {uri.getLastPathSegment()};
        }
        if (where != null) {
            selection = DatabaseUtils.concatenateWhere(where, selection);
            selectionArgs = selectionArgs == null ? whereArgs
                    : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs);
        }
        Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            // The platform contacts provider rejects inserts into Contacts.CONTENT_URI because it
            // creates aggregate contacts itself, while this stub inserts the row directly.
            case CONTACTS:
                byte[] photo = v.getAsByteArray(Contacts.Photo.PHOTO);
                v.remove(Contacts.Photo.PHOTO);
                v.remove(Contacts.HAS_PHONE_NUMBER);
                id = db.insertOrThrow("contacts", null, v);
                if (photo != null) {
                    ContentValues p = new ContentValues();
                    p.put(Data.CONTACT_ID, id);
                    p.put(Data.MIMETYPE, PHOTO_TYPE);
                    p.put(Data.DATA15, photo);
                    db.insertOrThrow("data", null, p);
                }
                break;
            case PHONES:
                v.put(Data.MIMETYPE, PHONE_TYPE);
                id = db.insertOrThrow("data", null, v);
                break;
            case RAW_CONTACTS: id = db.insertOrThrow("raw_contacts", null, v); break;
            case DATA: id = db.insertOrThrow("data", null, v); break;
            default: throw new IllegalArgumentException("Unsupported uri for insert: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The platform serves display photos from its own stored full-size photo files, while this
        // stub writes the newest data15 photo bytes to a cache file and returns those.
        if (MATCHER.match(uri) != DISPLAY_PHOTO) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String contactId = uri.getPathSegments().get(1);
        byte[] bytes = null;
        try (Cursor c = helper.getReadableDatabase().query("data", new String[] {Data.DATA15},
                "contact_id = ? AND mimetype = ?", new String[] {contactId, PHOTO_TYPE},
                null, null, "_id DESC")) {
            if (c.moveToFirst()) bytes = c.getBlob(0);
        }
        if (bytes == null) {
            throw new FileNotFoundException("No photo for contact " + contactId);
        }
        File file = new File(getContext().getCacheDir(), "contact_display_photo_" + contactId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write " + file + ": " + e);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform provider supports updates, while this stub always throws.
        throw new UnsupportedOperationException("The app never updates contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The platform provider supports deletes, while this stub always throws.
        throw new UnsupportedOperationException("The app never deletes contacts");
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns a MIME type for each contacts URI, while this stub always
        // returns null.
        return null;
    }
}
