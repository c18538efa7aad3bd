/*
 * Renders each 2x2 contact widget from its stored ContactWidgetDatabase record. onUpdate loads the
 * record for each widget id and passes it to getData. getData checks READ_CONTACTS, queries the
 * contacts provider and writes name, phone and photo into that same object, which onUpdate then
 * reads. onUpdate then sets the name, the photo or a generated background, and three buttons
 * through setActionOnWidget. That method picks an icon for each action string and attaches a click
 * PendingIntent. Widgets with no contact id, or whose lookup fails, show the text "deleted"
 * instead, and onDeleted drops the records of removed widgets.
 */
package mendel.vasilii.contactwidget.providers;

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
import java.util.Map;

import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.IntentMaker;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

/**
 * Provider - источник данных для виджета.
 */
public class ContactWidget2x2Provider extends AppWidgetProvider {


   @Override
   public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds) {

      int N = appWidgetIds.length;
      final ContactWidgetDatabase db =
            ContactWidgetDatabase.getInstance(context);

      for (int i=0; i<N; i++) {
         int appWidgetId = appWidgetIds[i];

         // A fresh RemoteViews per widget id, so no view settings carry over from the previous id
         // in the batch.
         RemoteViews widgetView = new RemoteViews(context.getPackageName(),
               R.layout.widget_two_x_two_layout);

         ContactWidgetData2x2 data = db.getContactWidget2x2(appWidgetId);

         // With no stored contact id the widget only shows "deleted"; continue moves on to the
         // next id without touching photo or buttons.
         if (data.getContactId() == null){
            Log.d("MyTag", "no phone id = "+appWidgetId);
            widgetView.setCharSequence(R.id.contact_name, "setText", "deleted");
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            continue;
         }

         Log.d("MyTag", "contact id = " + data.getContactId());
         // getData fills the record in place and returns false without READ_CONTACTS or on a null
         // cursor, which also renders "deleted".
         if (!getData(data, context)){
            widgetView.setCharSequence(R.id.contact_name, "setText", "deleted");
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            continue;
         }

         // The icon style is read for widget size 2; in iconsId, key 0 is the call icon, key 1 the
         // SMS icon and key 2 the background passed to getBackground1 below.
         int iconType = db.getTypeIcon(2);
         Map<Integer, Integer> iconsId = TypeIconsData.getIcons(2, iconType);


         /** set name **/
         if (data.getName() != null){
            // With no display name the text view keeps its layout default.
            widgetView.setCharSequence(R.id.contact_name, "setText", data.getName());
         }
         /** set photo or default image **/
         if (data.getPhoto() != null){
            // Any photo, whether an imported image or a contact photo, replaces the generated
            // background entirely.
            widgetView.setImageViewBitmap(R.id.main_view, data.getPhoto());
         } else {
            // With no photo, a background is generated from the stored color and the key-2 icon;
            // if that also yields null, main_view keeps its layout image.
            Bitmap mainBitmap = ImageEdit.getBackground1(context, data.getColor(),
                  2, iconsId.get(2));
            if (mainBitmap != null){
               widgetView.setBitmap(R.id.main_view, "setImageBitmap", mainBitmap);
            }
         }

         //--- set actions on widget ---//
         setActionOnWidget(widgetView, data.getAction1(), 0, context, data, iconType, iconsId);
         setActionOnWidget(widgetView, data.getAction2(), 1, context, data, iconType, iconsId);
         setActionOnWidget(widgetView, data.getAction3(), 2, context, data, iconType, iconsId);

         //update
         appWidgetManager.updateAppWidget(appWidgetId, widgetView);
      }
   }


   /**
    * Устанавливает действие на кноку виджета.
    * @param remoteViews RemoteViews
    * @param action action of conact.
    * @param number number of button.
    * @param context context
    * @param data widget data.
    * @param iconType type of button's icon.
    * @param iconsId button's icons.
    */
   protected void setActionOnWidget(RemoteViews remoteViews,
                                    String action, int number, Context context, ContactWidgetData2x2 data,
                                    int iconType, Map<Integer, Integer> iconsId){
      // buttonId stays 0 for an index outside 0..2; onUpdate passes only 0, 1 and 2.
      int buttonId = 0;
      switch (number){
         case 0:{
            buttonId = R.id.action_1;
            break;
         }
         case 1:{
            buttonId = R.id.action_2;
            break;
         }
         case 2:{
            buttonId = R.id.action_3;
            break;
         }
      }

      // action must be non-null. "call" and "standard messenger" use fixed icon keys; any other
      // string gets a messenger icon chosen by the icon style, and any unlisted style falls to the
      // basic set.
      if (action.equals("call")){
         Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
               iconsId.get(0));

         remoteViews.setBitmap(buttonId, "setImageBitmap", icon);
      } else if (action.equals("standard messenger")){
         Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
               iconsId.get(1));

         remoteViews.setBitmap(buttonId, "setImageBitmap", icon);
      } else {
         Bitmap icon;
         if (iconType == TypeIconsData.TYPE_ICONS_NONE){
            icon = BitmapFactory.decodeResource(context.getResources(),
                  TypeIconsData.getNoneMessenger(action));
         } else if (iconType == TypeIconsData.TYPE_ICONS_SQUARE) {
            icon = BitmapFactory.decodeResource(context.getResources(),
                  TypeIconsData.getSquareMessenger(action));
         } else if (iconType == TypeIconsData.TYPE_ICONS_BLUE) {
            icon = BitmapFactory.decodeResource(context.getResources(),
                  TypeIconsData.getBlueMessenger(action));
         } else {
            icon = BitmapFactory.decodeResource(context.getResources(),
                  TypeIconsData.getBasicMessenger(action));
         }


         remoteViews.setBitmap(buttonId, "setImageBitmap", icon);
      }

      Intent intent = null;
      // Messenger names match with contains, while "standard messenger" needs an exact match;
      // every other string, "call" included, dials the stored phone with ACTION_CALL.
      if (action.contains("telegram")){
         intent = IntentMaker.getTelegramIntent(context, data.getContactId());
      } else if (action.contains("viber")){
         intent = IntentMaker.getViberIntent(context, data.getContactId());
      } else if (action.contains("whatsapp")){
         intent = IntentMaker.getWhatsAppIntent(context, data.getContactId());
      } else if (action.equals("standard messenger")){
         intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + data.getPhone()));
         intent.addCategory(Intent.CATEGORY_DEFAULT);
      } else {
         intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getPhone()));
      }

      // If a messenger helper returns null, the button falls back to calling the stored phone.
      if (intent == null){
         intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + data.getPhone()));
      }
      // The button index as request code keeps the three buttons' PendingIntents apart. With flags
      // 0, an existing equal PendingIntent is returned as it is.
      PendingIntent pendingIntent = PendingIntent.getActivity(context,
            number /*делаем requesCode уникальным для каждой кнопки*/,
            intent, 0);
      remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
   }


   /**
    * Get contact info from contact provider.
    *
    * @param data store data.
    * @param context context
    * @return true if no error
    * false if error
    */
   protected boolean getData(ContactWidgetData2x2 data,final Context context){

      PackageManager pm = context.getPackageManager();
      //getting permissions
      boolean permission = (PackageManager.PERMISSION_GRANTED ==
            pm.checkPermission(
                  Manifest.permission.READ_CONTACTS,
                  context.getPackageName()));

      // Without READ_CONTACTS a toast is posted through a main-looper Handler, and the method
      // returns false before querying the provider.
      if (!permission){
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               Toast.makeText(context, R.string.need_permission, Toast.LENGTH_SHORT).show();
            }
         });
         return false;
      }

      String contactId = data.getContactId();
      // The id is put into the selection as plain text with no selection arguments; it must be
      // numeric, since it is parsed as a Long below.
      String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =" + contactId;
      // Column order fixes the indexes read below: 0 is the number and 1 is the display name.
      String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.DISPLAY_NAME} ;

      Cursor cursor = context.getContentResolver().query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, where, null, null);

      if (cursor == null){
         return false;
      }
      // Only the first phone row is used. An empty result leaves the record unchanged but still
      // returns true, so onUpdate draws whatever the record already holds.
      if (cursor.moveToFirst()){
         data.setContactId(contactId);

         if (cursor.getString(1) != null){
            data.setName(cursor.getString(1));
         }

         // A phone already stored in the record wins over the contact's first number.
         if (data.getPhone() == null){
            data.setPhone(cursor.getString(0));
         }



         // new Long throws NumberFormatException for a non-numeric id.
         Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId));
         Bitmap photo = null;
         // An imported image URI in the record has first priority and is shaped for size 2. An
         // IOException or SecurityException leaves photo null, so the contact photo is tried next.
         if (data.getImage() != null){
            Uri uri = Uri.parse(data.getImage());
            /** set photo from imported image */
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
               photo = BitmapFactory.decodeStream(stream);
               photo = ImageEdit.getShapeBitmap(context, photo,
                     2, true);
            } catch (IOException e) {
               e.printStackTrace();
            } catch (SecurityException e){
               e.printStackTrace();
            }
         }


         // The fallback order is imported image, full contact photo, then thumbnail. photo may
         // still be null, and onUpdate then draws the generated background.
         if (photo == null) {
            photo = GetContactData.getPhoto(context, photoUri);
         }

         if (photo == null) {
            photo = GetContactData.getMiniPhoto(context, photoUri);
         }

         data.setPhoto(photo);
      }

      // Reached whether or not a row was found, so the cursor is closed on both paths.
      cursor.close();
      return true;
   }


   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      int N = appWidgetIds.length;
      final ContactWidgetDatabase db =
            ContactWidgetDatabase.getInstance(context);
      // Deletes the stored record for each removed id before the base callback runs.
      for (int i=0; i<N; i++) {
         int appWidgetId = appWidgetIds[i];
         Log.d("MyTag", "remove widget id="+appWidgetId);
         db.deleteContactWidget2x2(appWidgetId);
      }
      super.onDeleted(context, appWidgetIds);
   }
}
