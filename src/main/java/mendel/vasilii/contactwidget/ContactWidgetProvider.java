/*
 * Renders home-screen widgets that each show one stored contact. For every widget id, onUpdate
 * loads its saved record from ContactWidgetDatabase and refreshes name, photo and phone from the
 * contacts provider through getData. It then fills a RemoteViews with text, icons picked by the
 * stored icon type, background, text colour, padding and click intents for viewing, calling and
 * messaging. getData relies on getPhones to choose the number and on GetContactData for photo
 * fallbacks. onDeleted removes the stored record of each removed widget, so database rows follow
 * the widgets' lifecycle.
 */
package mendel.vasilii.contactwidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import mendel.vasilii.contactwidget.data.ContactWidgetBasic;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

/**
 * The provider keeps no fields of its own; the only state between updates is the per-widget row in
 * ContactWidgetDatabase, keyed by the widget id.
 */
public class ContactWidgetProvider extends AppWidgetProvider {

    /**
     * Every listed widget gets a newly built RemoteViews that is pushed with updateAppWidget,
     * including widgets whose contact is missing or unreadable.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        final ContactWidgetDatabase database = ContactWidgetDatabase.getInstance(context);

        Log.d("MyTag", "onProvider update widget");

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // The code expects a non-null record here and treats a null contact id on it as a
            // widget with no contact assigned.
            ContactWidgetData contact = database.getContactWidget4x1(appWidgetId);

            RemoteViews rView = new RemoteViews(context.getPackageName(),
                    R.layout.contact_widget_layout);

            // With no contact assigned, the widget only shows the label "deleted" and gets no
            // click handlers.
            if(contact.getContactId() == null){

                Log.d("MyTag", "contactWidgetProvider no phone id = " + appWidgetId);
                rView.setCharSequence(R.id.contact_name, "setText", "deleted");
                appWidgetManager.updateAppWidget(appWidgetId, rView);

            } else {

                Log.d("MyTag", "contactWidgetProvider contact id = " + contact.getContactId());

                // getData returns false when READ_CONTACTS is not granted or the query gives no
                // cursor; the widget then shows "deleted" and the loop moves to the next id. A
                // contact with no phone rows still returns true, and the stored fields stay as
                // they were.
                if(!getData(contact, context)){
                    rView.setCharSequence(R.id.contact_name, "setText", "deleted");
                    appWidgetManager.updateAppWidget(appWidgetId, rView);
                    continue;
                }

                // These size options are only logged; each defaults to -1 when the host has not
                // supplied it.
                Bundle widgetSize = appWidgetManager.getAppWidgetOptions(appWidgetId);

                int minWidth = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                int minHeight = widgetSize.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
                Log.d("MyTag", "widget size = " + minWidth + "x" + minHeight);

                rView.setCharSequence(R.id.contact_name, "setText", contact.getName());
                rView.setCharSequence(R.id.contact_phone, "setText", contact.getPhone());

                // The icon style is looked up with key 1. As used below, slot 0 of the map is the
                // call icon, slot 1 the plain message icon and slot 2 the fallback contact image.
                int typeId = database.getTypeIcon(1);
                final Map<Integer, Integer> iconId = TypeIconsData.getIcons(1, typeId);

                // A photo found by getData wins; otherwise the slot 2 placeholder is used, but
                // only if the chosen icon set has one.
                if (contact.getPhoto() != null)
                    rView.setImageViewBitmap(R.id.contact_img, contact.getPhoto());
                else if(iconId.containsKey(2))
                    rView.setBitmap(R.id.contact_img, "setImageBitmap",
                        BitmapFactory.decodeResource(context.getResources(), iconId.get(2)));

                // Messenger detection is by substring, so any messenger string that contains
                // "telegram", "viber" or "whatsapp" gets a messenger-specific icon.
                if (contact.getMessenger().contains("telegram")
                        || contact.getMessenger().contains("viber")
                        || contact.getMessenger().contains("whatsapp")) {

                    // The icon family follows the stored type; any type not matched here falls
                    // back to the basic set.
                    if(typeId == TypeIconsData.TYPE_ICONS_NONE)
                        rView.setBitmap(R.id.message, "setImageBitmap",
                                BitmapFactory.decodeResource(context.getResources(),
                                        TypeIconsData.getNoneMessenger(contact.getMessenger())));
                    else if(typeId == TypeIconsData.TYPE_ICONS_SQUARE)
                        rView.setBitmap(R.id.message, "setImageBitmap",
                                BitmapFactory.decodeResource(context.getResources(),
                                        TypeIconsData.getSquareMessenger(contact.getMessenger())));
                    else if(typeId == TypeIconsData.TYPE_ICONS_BLUE)
                        rView.setBitmap(R.id.message, "setImageBitmap",
                                BitmapFactory.decodeResource(context.getResources(),
                                        TypeIconsData.getBlueMessenger(contact.getMessenger())));
                    else
                        rView.setBitmap(R.id.message, "setImageBitmap",
                                BitmapFactory.decodeResource(context.getResources(),
                                        TypeIconsData.getBasicMessenger(contact.getMessenger())));

                } else {
                    // With no supported messenger, the generic message icon from slot 1 is shown,
                    // and the tap opens an SMS composer further down.
                    rView.setBitmap(R.id.message, "setImageBitmap",
                            BitmapFactory.decodeResource(context.getResources(), iconId.get(1)));
                }

                rView.setBitmap(R.id.phone, "setImageBitmap",
                        BitmapFactory.decodeResource(context.getResources(), iconId.get(0)));

                Log.d("MyTag", "update color = " + contact.getColor());

                Bitmap bitmapB = null;
                // The nine named colours map to bundled background drawables; any other value is
                // treated as a custom colour and drawn by ImageEdit.getBackground.
                switch (contact.getColor()) {
                    case ContactWidgetData.GRAY:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.gray_background);
                        break;
                    case ContactWidgetData.BLUE:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.blue_background);
                        break;
                    case ContactWidgetData.RED:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.red_background);
                        break;

                    case ContactWidgetData.YELLOW:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.yellow_background);
                        break;
                    case ContactWidgetData.GREEN:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.green_background);
                        break;
                    case ContactWidgetData.WHITE:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.white_background);
                        break;
                    case ContactWidgetData.BLACK:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.black_background);
                        break;
                    case ContactWidgetData.BROWN:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.brown_background);
                        break;
                    case ContactWidgetData.PINK:
                        bitmapB = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.pink_background);
                        break;

                    default:
                        bitmapB = ImageEdit.getBackground(context, contact.getColor());
                        break;
                }
                // If the custom background comes back null, no background bitmap is set on this
                // update.
                if (bitmapB != null)
                    rView.setBitmap(R.id.background_view, "setImageBitmap", bitmapB);

                // Only WHITE and BLACK change the text colour; any other stored value leaves the
                // layout's default colour.
                switch (contact.getFColor()){
                    case ContactWidgetData.WHITE:
                        rView.setTextColor(R.id.contact_name, Color.WHITE);
                        rView.setTextColor(R.id.contact_phone, Color.WHITE);
                        break;

                    case ContactWidgetData.BLACK:
                        rView.setTextColor(R.id.contact_name, Color.BLACK);
                        rView.setTextColor(R.id.contact_phone, Color.BLACK);
                        break;
                }

                Resources resources = context.getResources();
                int paddingW = 0;
                int paddingH = 0;
                // Margins are stored as 4, 8 or 12 and mapped to dimension resources, so the pixel
                // padding follows screen density. Any other value, including 0, means no padding.
                switch (contact.getMarginW()){
                    case 4: paddingW = resources.getDimensionPixelSize(R.dimen.padding4); break;
                    case 8: paddingW = resources.getDimensionPixelSize(R.dimen.padding8); break;
                    case 12: paddingW = resources.getDimensionPixelSize(R.dimen.padding12); break;
                }

                switch (contact.getMarginH()){
                    case 4: paddingH = resources.getDimensionPixelSize(R.dimen.padding4); break;
                    case 8: paddingH = resources.getDimensionPixelSize(R.dimen.padding8); break;
                    case 12: paddingH = resources.getDimensionPixelSize(R.dimen.padding12); break;
                }

                // The horizontal value pads left and right, the vertical value pads top and
                // bottom.
                rView.setViewPadding(R.id.widget_main_layout,
                        paddingW, paddingH, paddingW, paddingH);

                // Tapping the photo opens the contact's own entry, addressed by its id appended to
                // Contacts.CONTENT_URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uriPhone = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                contact.getContactId());
                intent.setData(uriPhone);
                // The three PendingIntents share request code 0 and flags 0 but differ in action
                // or data, so they do not replace one another.
                PendingIntent android = PendingIntent.getActivity(context, 0, intent, 0);
                rView.setOnClickPendingIntent(R.id.contact_img, android);

                // ACTION_CALL dials at once, which needs the CALL_PHONE permission when the button
                // is tapped.
                Intent intentPhone = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + contact.getPhone()));
                PendingIntent pendingPhone = PendingIntent.getActivity(context, 0, intentPhone, 0);
                rView.setOnClickPendingIntent(R.id.phone, pendingPhone);

                // The first match wins, in the order telegram, viber, whatsapp. If the chosen
                // IntentMaker call returns null, the message button is left without a click
                // action.
                Intent intentMessenger = null;
                if (contact.getMessenger().contains("telegram"))
                    intentMessenger = IntentMaker.getTelegramIntent(context, contact.getContactId());

                else if (contact.getMessenger().contains("viber"))
                    intentMessenger = IntentMaker.getViberIntent(context, contact.getContactId());

                else if (contact.getMessenger().contains("whatsapp"))
                    intentMessenger = IntentMaker.getWhatsAppIntent(context, contact.getContactId());

                else {
                    // The fallback opens an SMS composer addressed to the phone number shown on
                    // the widget.
                    intentMessenger = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + contact.getPhone()));
                    intentMessenger.addCategory(Intent.CATEGORY_DEFAULT);
                }

                if (intentMessenger != null)
                    rView.setOnClickPendingIntent(R.id.message,
                            PendingIntent.getActivity(context, 0, intentMessenger, 0));

                appWidgetManager.updateAppWidget(appWidgetId, rView);
            }
        }
    }

    /**
     * Refreshes the record in place from the contacts provider: name, photo and phone. It must run
     * before onUpdate reads those fields. It returns false only when the permission check fails or
     * the query gives no cursor.
     */
    protected boolean getData(final ContactWidgetData contact, final Context context){

        boolean b = (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) ;
        if(!b) {
            // Posting to the main looper makes the toast show on the UI thread, whichever thread
            // calls getData.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        String id = contact.getContactId();

        // The id is concatenated into the selection with no selection arguments, so it must be a
        // numeric contact id; new Long(id) further down has the same requirement.
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" =" + id;
        // Column order matters, because index 1 is read as the display name below.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        };

        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, where, null, null);

        if(cursor == null)
            return false;

        try {
            // Only the first phone row is used, and only for its name; the numbers come from
            // getPhones. With no rows nothing changes and the method still returns true.
            if (cursor.moveToFirst()) {

                contact.setContactId(id);

                if(cursor.getString(1) != null)
                    contact.setName(cursor.getString(1));

                // The number chosen earlier is kept if the contact still has it; null becomes ""
                // so the comparisons below can call equals and contains on it.
                String oldData = contact.getPhone();
                if(oldData == null)
                    oldData = "";

                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        new Long(id));

                Bitmap bitmap = null;
                // A custom image URI stored for the widget takes priority. Read or permission
                // errors leave bitmap null, so the contact's own photos are tried next.
                if(contact.getImage() != null){
                    Uri uriImage = Uri.parse(contact.getImage());
                    try (InputStream stream = context.getContentResolver().openInputStream(uriImage)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                        bitmap = ImageEdit.getShapeBitmap(context, bitmap, 2, false);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e){
                        e.printStackTrace();
                    }
                }

                // Fallback order: custom image, then the contact's thumbnail, then its full-size
                // display photo.
                if(bitmap == null)
                    bitmap = GetContactData.getMiniPhoto(context, uri);

                if(bitmap == null)
                    bitmap = GetContactData.getPhoto(context, uri);

                contact.setPhoto(bitmap);

                List<String> phones = getPhones(context, contact);
                Log.d("MyTag", "listPhones size " + phones.size() + " " + phones.get(0));

                // Example: with stored "555", a contact now holding ["777", "555"] keeps "555",
                // while one holding only ["777"] switches to "777".
                if(phones.size() > 0 && !phones.contains(oldData))
                    contact.setPhone(phones.get(0));

                else if(oldData.equals("") && phones.size() > 0)
                    contact.setPhone(phones.get(0));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Collects the contact's distinct phone numbers in provider order, after checking
     * HAS_PHONE_NUMBER on the contact row. It returns an empty list when the contact row is
     * missing or reports no number.
     */
    protected List<String> getPhones(Context context, ContactWidgetBasic contact){

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                new Long(contact.getContactId()));

        final List<String> listPhones = new ArrayList<>();
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(contactUri, null, null, null, null);

        if (cursor.moveToNext()) {
            String hasPhone = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // HAS_PHONE_NUMBER is read as a string and compared with "1".
            if (hasPhone.equalsIgnoreCase("1")) {
                Cursor phones = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = " + contact.getContactId(),
                        null, null);
                while (phones.moveToNext()) {
                    String s = phones.getString(phones.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Duplicates are dropped by exact string match, so the same number stored with
                    // different formatting appears twice.
                    if(!listPhones.contains(s))
                        listPhones.add(s);
                }
                phones.close();
            }
        }
        cursor.close();
        return listPhones;
    }

    /**
     * Deletes the stored record of each removed widget, then hands the call on to the base class.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds) {

        final int N = widgetIds.length;
        ContactWidgetDatabase database = ContactWidgetDatabase.getInstance(context);

        for (int i = 0; i < N; i++) {
            int appWidgetId = widgetIds[i];
            database.deleteContactWidget4x1(appWidgetId);
        }
        super.onDeleted(context, widgetIds);
    }

}
