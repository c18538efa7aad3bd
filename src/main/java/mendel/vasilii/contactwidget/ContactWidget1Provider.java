/*
 * Draws each one-contact home-screen widget. For each widget id it reads the stored settings from
 * the app database and refreshes the name, photo and phone from the contacts provider. It then
 * picks an action icon from the stored icon style and attaches a click intent for a messenger,
 * SMS, a call or the contact card. getData must run before the icon and intent steps, because it
 * fills the name, photo and phone that those steps read. When widgets are removed, their stored
 * rows are deleted.
 */
package mendel.vasilii.contactwidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetBasic;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

public class ContactWidget1Provider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // One database instance serves every widget id in this batch, including the icon-style
        // lookup done inside the loop.
        ContactWidgetDatabase db = ContactWidgetDatabase.getInstance(context);
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1_layout);

            ContactWidget1Data widgetData;
            // A null contact id means no contact is linked to this widget, so the tile only shows
            // "deleted" and the loop moves on to the next id.
            widgetData = db.getContactWidget1x1(appWidgetId);
            if (widgetData.getContactId() == null){
                Log.d("MyTag","no phone id = "+appWidgetId);
                views.setCharSequence(R.id.contact_name, "setText", "deleted");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                continue;
            }
            Log.d("MyTag","contact id = "+widgetData.getContactId());

            // getData returns false only when READ_CONTACTS is not granted. It still returns true
            // when the contact has no phone rows, and in that case the stored values are used as
            // they are.
            if (!getData(widgetData, context)){
                views.setCharSequence(R.id.contact_name, "setText", "deleted");
                appWidgetManager.updateAppWidget(appWidgetId, views);
                continue;
            }
            if (widgetData!=null) {
                views.setCharSequence(R.id.contact_name, "setText", widgetData.getName());
            }
            // A missing action falls back to SMS, for the icon and the click intent.
            if (widgetData.getAction() == null){
                widgetData.setAction("standard messenger");
            }
            // Icon set 0 is read from the database. In the returned map, key 0 is the call icon,
            // key 1 is the SMS icon and key 2 is passed to the background builder.
            int iconType = db.getTypeIcon(0);
            Map<Integer,Integer> res = TypeIconsData.getIcons(0, iconType);
            if (widgetData.getAction().equals("call")){
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), res.get(0)));//call
            }
            else if (widgetData.getAction().equals("standard messenger")){
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), res.get(1)));
            }
            else{
                if (iconType == TypeIconsData.TYPE_ICONS_NONE){
                    views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), TypeIconsData.getNoneMessenger(widgetData.getAction())));
                }
                else if (iconType == TypeIconsData.TYPE_ICONS_SQUARE){
                    views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), TypeIconsData.getSquareMessenger(widgetData.getAction())));
                }
                else if (iconType == TypeIconsData.TYPE_ICONS_BLUE){
                    views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), TypeIconsData.getBlueMessenger(widgetData.getAction())));
                }
                else {
                    views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(context.getResources(), TypeIconsData.getBasicMessenger(widgetData.getAction())));
                }
            }
            // The photo was set by getData from the custom image or the contact's own photo. When
            // none was found, a background is drawn from the stored color and shape instead.
            if (widgetData.getPhoto() != null){
                views.setImageViewBitmap(R.id.main_view, widgetData.getPhoto());
            }
            else{
                Bitmap b = ImageEdit.getBackground1(context, widgetData.getColor(), widgetData.getShape(), res.get(2));//background
                if (b != null){
                    views.setBitmap(R.id.main_view, "setImageBitmap", b);
                }
            }
            // The order of checks matters. The contains tests run first, so an action containing
            // "telegram" wins even if it also names another app. After those, "standard messenger"
            // gets SMS. Any remaining action with a phone, such as "call", dials that number, and
            // without a phone the contact card opens.
            Intent intent = null;
            if (widgetData.getAction().contains("telegram")){
                intent = IntentMaker.getTelegramIntent(context, widgetData.getContactId());
            }
            else if (widgetData.getAction().contains("viber")){
                intent = IntentMaker.getViberIntent(context, widgetData.getContactId());
            }
            else if (widgetData.getAction().contains("whatsapp")){
                intent = IntentMaker.getWhatsAppIntent(context, widgetData.getContactId());
            }
            else if (widgetData.getAction().equals("standard messenger")){
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + widgetData.getPhone()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            else if (widgetData.getPhone() != null){
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + widgetData.getPhone()));
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, widgetData.getContactId());
                intent.setData(uri);
            }
            if (intent != null){
                // The pending intent fires when the photo area is tapped. It launches whichever
                // intent was chosen above.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.main_view, pendingIntent);
            }
            // Pushing the views replaces the widget's previous content with everything set in this
            // pass.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    /**
     * Fills widgetData from the contacts provider. The toast is posted to the main looper so it
     * can be shown from whatever thread this runs on, and false is returned without querying
     * anything. Otherwise only the first phone row matching the contact id is read.
     */
    protected boolean getData(ContactWidget1Data widgetData, final Context context){
        boolean get_permission = (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (!get_permission){
            Handler mHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.need_permission, Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
            mHandler.post(myRunnable);
            return false;
        }
        Cursor c = null;
        String contactId = widgetData.getContactId();
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =" + contactId;
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            c = context.getContentResolver().query(uri, projection, selection, null, null);
            // Nothing is changed when the contact has no phone rows. Column 1 is the display name
            // from the projection, and the stored name is kept if that column is null.
            if (c.moveToFirst()) {
                widgetData.setContactId(contactId);
                if (c.getString(1) != null){
                    widgetData.setName(c.getString(1));
                }
                // The stored phone is captured before the refresh, so it can be compared with the
                // contact's current numbers below.
                String oldPhone = widgetData.getPhone();
                Bitmap image = null;
                // The photo is tried from three sources in turn: the saved image URI, then the
                // contact's thumbnail, then the full photo. An IOException or SecurityException
                // while opening the URI leaves image null, so the next source is tried.
                if (widgetData.getImage() != null){
                    Uri imageuri = Uri.parse(widgetData.getImage());
                    try (InputStream stream = context.getContentResolver().openInputStream(imageuri)) {
                        image = BitmapFactory.decodeStream(stream);
                        image = ImageEdit.getShapeBitmap(context, image, widgetData.getShape(), true);
                    }catch (IOException e) {
                        e.printStackTrace();
                    }catch(SecurityException e){
                        e.printStackTrace();
                    }
                }
                if (image == null){
                    image = GetContactData.getMiniPhoto(widgetData.getContactId(), context, widgetData.getShape());
                }
                if (image == null){
                    image = GetContactData.getPhoto(widgetData.getContactId(), context, widgetData.getShape());
                }
                widgetData.setPhoto(image);
                List<String> listPhones = getPhones(context, widgetData);
                Log.d("MyTag", "listPhones size "+listPhones.size()+" "+listPhones.get(0));
                // The stored phone is kept while it is still one of the contact's numbers. It is
                // replaced by the first number when it is null or no longer listed. For example,
                // stored 555 with numbers [111, 555] stays 555, while numbers [111] switch it to
                // 111.
                if ((listPhones.size() > 0 && !listPhones.contains(oldPhone)) || oldPhone == null){
                    widgetData.setPhone(listPhones.get(0));
                }
                else if (oldPhone.equals("") && listPhones.size() > 0){
                    widgetData.setPhone(listPhones.get(0));
                }
            }
        }
        finally {
            // The cursor is closed in finally, so it is released even when photo loading or the
            // phone lookup throws.
            if (c != null) {
                c.close();
            }
        }
        return true;
    }
    /**
     * Reads the contact's row through its content URI. The phone table is queried only when
     * HAS_PHONE_NUMBER is "1". The result is an empty list when the contact row is missing or has
     * no numbers; otherwise it holds the distinct numbers in the order the provider returns them.
     * The contact id must parse as a long.
     */
    protected List<String> getPhones(Context context, ContactWidgetBasic widgetData){
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(widgetData.getContactId()));
        List<String> phones = new ArrayList<>();

        Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
        if (cur.moveToNext()) {
            if (cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                Cursor pCur = null;
                try {
                    pCur = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + widgetData.getContactId(),
                            null, null);
                    while (pCur.moveToNext()) {
                        String pNum = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Duplicates are detected by exact string equality, so differently
                        // formatted copies of one number, such as "555 1234" and "5551234", are
                        // both kept.
                        if (!phones.contains(pNum))
                            phones.add(pNum);
                    }
                } finally {
                    pCur.close();
                }
            }
        }
        // The outer cursor is closed only after the inner phone query has finished.
        cur.close();
        return phones;
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        final int N = appWidgetIds.length;
        ContactWidgetDatabase db = ContactWidgetDatabase.getInstance(context);
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.d("MyTag", "remove widget id="+appWidgetId);
            // Drops the saved settings for each removed widget id before the base class handles
            // the broadcast.
            db.deleteContactWidget1x1(appWidgetId);
        }
        super.onDeleted(context,appWidgetIds);
    }
}
