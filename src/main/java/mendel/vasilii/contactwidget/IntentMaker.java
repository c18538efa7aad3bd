/*
 * Finds a contact's data row for an app-specific MIME type in the contacts provider and wraps it
 * in a view intent aimed at one package. The three intent builders differ only in MIME type and
 * package, and all of them go through getContactMimeTypeDataId. Each returns null when the contact
 * has no row of that type.
 */
package mendel.vasilii.contactwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class IntentMaker {

    /**
     * Looks up the row with the profile MIME type below, then views that data row's content URI.
     * setPackage limits resolution to the named package, and the flag value is the same in all
     * three builders.
     */
    public static Intent getTelegramIntent(Context context, String id) {

        String NEEDED_MIME = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
        String telegramDataId = getContactMimeTypeDataId(context, id, NEEDED_MIME);

        Intent telegramIntent = null;
        if (telegramDataId != null) {
            telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + telegramDataId));
            telegramIntent.addFlags(50855936);
            telegramIntent.setPackage("org.telegram.messenger");

        }
        return telegramIntent;
    }
    public static Intent getViberIntent(Context context, String id) {
        String NEEDED_MIME = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";
        String viberDataId = getContactMimeTypeDataId(context, id, NEEDED_MIME);

        Intent viberIntent = null;
        if (viberDataId != null) {
            viberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + viberDataId));
            viberIntent.addFlags(50855936);
            viberIntent.setPackage("com.viber.voip");

        }
        return viberIntent;
    }
    public static Intent getWhatsAppIntent(Context context, String id) {
        String NEEDED_MIME = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
        String whatsAppDataId = getContactMimeTypeDataId(context, id, NEEDED_MIME);

        Intent whatsAppIntent = null;
        if (whatsAppDataId != null) {
            whatsAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + whatsAppDataId));
            whatsAppIntent.addFlags(50855936);
            whatsAppIntent.setPackage("com.whatsapp");

        }
        return whatsAppIntent;
    }

    /**
     * Returns the _ID of the first Data row whose MIME type and contact id both match. It returns
     * null when mimeType is null or empty, when the query yields no cursor, or when no row
     * matches. The id returned is the data row's id, not the contact's.
     */
    public static String getContactMimeTypeDataId(@NonNull final Context context,
                                                  final String id,
                                                  @NonNull final String mimeType) {

        if (TextUtils.isEmpty(mimeType)) return null;

        // Values are bound through selectionArgs, so id and mimeType are never spliced into the
        // SQL text.
        final String selection = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.CONTACT_ID + "= ?";
        final String[] selectionArgs = new String[]{mimeType, id};
        final String[] projection = new String[]{ContactsContract.Data._ID};

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

        String dataId = null;

        if (cursor == null) return null;
        // There is no sort order, so when several rows match, the result is whichever row the
        // provider returns first.
        if (cursor.moveToFirst()) {
            final int dataIdColumn = cursor.getColumnIndex(ContactsContract.Data._ID);
            dataId = cursor.getString(dataIdColumn);
        }

        // Reached on both the found and the not-found path, so the cursor is closed either way.
        cursor.close();

        return dataId;
    }

}
