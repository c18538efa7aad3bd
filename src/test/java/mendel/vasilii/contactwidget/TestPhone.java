package mendel.vasilii.contactwidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsStandInProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

/** The phone's part for tests: contacts, permissions, a fresh database, the main looper. */
public final class TestPhone {
    /** Telegram's account type and the mime type of its contact data rows. */
    public static final String TELEGRAM = "org.telegram.messenger";
    public static final String TELEGRAM_MIME = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";

    private TestPhone() {
    }

    /** A new phone: the contacts stand-in, READ_CONTACTS and CALL_PHONE granted, no stored widgets. */
    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Field instance = ContactWidgetDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return app;
    }

    /** Adds a contact with its numbers and, when photoColor is not 0, a photo of that colour. */
    public static String addContact(String name, int photoColor, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        if (photoColor != 0) {
            Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(photoColor);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            contact.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
        }
        String id = String.valueOf(ContentUris.parseId(
                resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact)));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
        return id;
    }

    /** Adds a messenger's data row (and its account) for a contact; returns the data row id. */
    public static String addMessenger(String contactId, String accountType, String mimeType) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues account = new ContentValues();
        account.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
        account.put(ContactsContract.RawContacts.ACCOUNT_NAME, "account");
        account.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        resolver.insert(ContactsContract.RawContacts.CONTENT_URI, account);
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.CONTACT_ID, contactId);
        data.put(ContactsContract.Data.MIMETYPE, mimeType);
        return String.valueOf(ContentUris.parseId(
                resolver.insert(ContactsContract.Data.CONTENT_URI, data)));
    }

    /**
     * Grants or takes back a permission. Robolectric's package manager grants the app whatever its
     * manifest requests, so a taken-back permission is also dropped from the requested list.
     */
    public static void setGranted(String permission, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.remove(permission);
        if (granted) {
            requested.add(permission);
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
