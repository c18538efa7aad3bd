/*
 * Loads a contact's photo from the contacts provider and hands it to ImageEdit for shaping. There
 * are two sources: the thumbnail via openContactPhotoInputStream and the full display photo via
 * the DISPLAY_PHOTO sub-path. Each source has one variant that takes a contact id plus a shape
 * code and one that takes a contact URI and always crops. getAccounts lists the messenger account
 * types linked to a contact through its raw contacts.
 */
package mendel.vasilii.contactwidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetContactData {

    /**
     * Shape codes: 0 square, 1 circle, 2 rounded. Any other code, or a contact without a
     * thumbnail, yields null. contactId must parse as a long.
     */
    public static Bitmap getMiniPhoto(String contactId, Context context, int shape){

        Log.d("MyTag", "getMini photo shape = " + shape);

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId));

        final ContentResolver cr = context.getContentResolver();
        InputStream miniPhoto = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);

        if (miniPhoto != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(miniPhoto);
            // The stream is closed right after decoding; a failure to close is ignored, since the
            // bitmap is already in memory.
            try { miniPhoto.close(); } catch (IOException e) {}
            if(shape == 0) {
                return ImageEdit.getSquareBitmap(context, bitmap);
            } else if (shape == 1){
                return ImageEdit.getCircleBitmap(context, bitmap);
            } else if (shape == 2){
                return ImageEdit.getRoundedBitmap(context, bitmap);
            }
        }
        return null;
    }

    /**
     * When the contact has no display photo, openAssetFileDescriptor throws FileNotFoundException,
     * a subclass of IOException, and the method returns null.
     */
    public static Bitmap getPhoto(Context context, Uri contactUri){

        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        try {
            InputStream photoInputStream = context.getContentResolver().openAssetFileDescriptor(photoUri, "r").createInputStream();
            Bitmap inputStreamImage = BitmapFactory.decodeStream(photoInputStream);
            // Closing the stream also closes its file descriptor.
            photoInputStream.close();
            int size = inputStreamImage.getByteCount();
            // downscale large photos to keep them under about 1 MB
            if(size > 1000000) {
                // Example: a 1000x1000 ARGB bitmap has 4,000,000 bytes, giving scale 5 and a
                // 200x200 result of 160,000 bytes, since the byte count shrinks by the square of
                // the scale.
                int scale = (int)(size / 1000000) + 1;
                Log.d("MyTag", "scale bitmap");
                int width = inputStreamImage.getWidth() / scale;
                int height =  inputStreamImage.getHeight() / scale;
                inputStreamImage = Bitmap.createScaledBitmap(inputStreamImage, width, height, false);
            }
            return ImageEdit.getCroppedBitmap(context.getApplicationContext(), inputStreamImage);
        } catch(IOException e){
            return null;
        }
    }

    /**
     * Works like getPhoto(Context, Uri) but starts from a contact id and applies a shape code.
     * Here code 2 crops, whereas getMiniPhoto rounds for code 2.
     */
    public static Bitmap getPhoto(String contactId, Context context, int shape){

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        Bitmap inputStreamImage = null;

        InputStream photoInputStream = null;
        try {
            photoInputStream = context.getContentResolver().openAssetFileDescriptor(photoUri, "r").createInputStream();
            inputStreamImage = BitmapFactory.decodeStream(photoInputStream);
            photoInputStream.close();
        } catch(IOException e){
            return null;
        }
        int size = inputStreamImage.getByteCount();
        if(size > 1000000) {
            // Integer division plus one keeps the scale at 2 or more whenever this branch runs.
            int scale = (int)(size / 1000000) + 1;
            Log.d("MyTag", "scale bitmap");
            int width = inputStreamImage.getWidth() / scale;
            int height =  inputStreamImage.getHeight() / scale;
            inputStreamImage = Bitmap.createScaledBitmap(inputStreamImage, width, height, false);
        }

        if(shape == 0)
            return ImageEdit.getSquareBitmap(context, inputStreamImage);
        else if(shape == 1)
            return ImageEdit.getCircleBitmap(context, inputStreamImage);
        else if(shape == 2)
            return ImageEdit.getCroppedBitmap(context, inputStreamImage);
        else
            return null;
    }

    /**
     * Any exception, including a decode or crop failure, yields null, so a caller can try getPhoto
     * next, as getData does.
     */
    public static Bitmap getMiniPhoto(Context context, Uri contactUri){

        try {
            final ContentResolver cr = context.getContentResolver();
            InputStream miniPhoto = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);

            if (miniPhoto != null) {

                Bitmap bitmap = BitmapFactory.decodeStream(miniPhoto);
                miniPhoto.close();
                return ImageEdit.getCroppedBitmap(context.getApplicationContext(), bitmap);
            }
        } catch (Exception e) {}

        return null;

    }

    /**
     * Returns the distinct account types of the contact's raw contacts, keeping only those
     * containing telegram, viber, whatsapp or standard.
     */
    public static List<String> getAccounts(Context context, String contactId) {

        final List<String> list = new ArrayList<>();

        final ContentResolver cr = context.getContentResolver();
        Cursor dataCursor = null;
        try {
            String where = ContactsContract.RawContacts.CONTACT_ID + "=" + contactId;
            dataCursor =cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            ContactsContract.RawContacts.CONTACT_ID },
                    where, null, null);
            while(dataCursor.moveToNext()) {
                String account = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                // A "com.google" account is renamed to "standard messenger", so it passes the
                // filter below under that label.
                if(account.equals("com.google"))
                    account = "standard messenger";
                if (account.contains("telegram") || account.contains("viber")
                        || account.contains("whatsapp") || account.contains("standard")){
                    // A contact with several raw contacts of the same type contributes that type
                    // once.
                    if(!list.contains(account))
                        list.add(account);
                }
            }

        } catch (Exception e) {
        } finally {
            dataCursor.close();
        }

        return list;
    }
}
