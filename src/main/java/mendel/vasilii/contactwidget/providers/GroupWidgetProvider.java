/*
 * Drives group widgets whose list rows are supplied by GroupWidgetService. For each widget,
 * onUpdate binds the list to that service, sets one broadcast click template aimed back at this
 * provider and a settings button, then asks the list to reload. Row clicks come back to onReceive
 * as ACTION_ON_CLICK broadcasts. The extras ACTION, PHONE and CONTACT_ID in those broadcasts
 * choose a messenger, SMS or call intent, which is started as a new task. onDeleted removes each
 * widget's group record from ContactWidgetDatabase.
 */
package mendel.vasilii.contactwidget.providers;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import mendel.vasilii.contactwidget.IntentMaker;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.activity.GroupConfigureActivity;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.services.GroupWidgetService;

public class GroupWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the row-click template; onReceive handles nothing else beyond passing broadcasts
     * to super.
     */
    public static final String ACTION_ON_CLICK =
            "mendel.vasilii.contactwidget.group_item_on_click";
    /**
     * Extra keys that each row's fill-in intent must use, since onReceive reads exactly these.
     */
    public static final String ACTION = "action";

    public static final String PHONE = "phone";
    public static final String CONTACT_ID = "contact_id";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        int N = appWidgetIds.length;
        ContactWidgetDatabase.getInstance(context);

        for (int i = 0; i < N; i++) {
            Log.w("MyTag", "update widget");

            final int appWidgetId = appWidgetIds[i];

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                    R.layout.group_widget_layout);

            /** connect list to the service adapter */
            Intent adapter = new Intent(context, GroupWidgetService.class);

            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The intent's own URI is set as its data so that intents for different widget ids are
            // unequal under Intent.filterEquals, and each widget gets its own adapter binding.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            widgetView.setRemoteAdapter(R.id.list_view, adapter);



            // Rows get a shared broadcast template here, and each row adds its own extras when
            // clicked.
            setListClick(widgetView, context, appWidgetId);

            //=== setting button ===
            Intent settingIntent = GroupConfigureActivity.getSettingIntent(
                    context, appWidgetId);

            // A request code of -appWidgetId gives each widget its own settings PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. The same code in setListClick does not
            // clash, because that one is a broadcast and this one an activity.
            widgetView.setOnClickPendingIntent(R.id.setting_img,
                    PendingIntent.getActivity(
                            context, -appWidgetId, settingIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            Log.d("MyTag", "OnUpdateGroupWidget");
            // Makes the list's factory reload its rows, so edits to the group appear without
            // recreating the widget.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }


    protected void setListClick(RemoteViews widgetView, Context context, int appWidgetId){
        Intent listIntent = new Intent(context, GroupWidgetProvider.class);
        listIntent.setAction(ACTION_ON_CLICK);

        // One template per widget through the -appWidgetId request code; FLAG_UPDATE_CURRENT
        // replaces an older template's intent.
        PendingIntent listPendingIntent = PendingIntent.getBroadcast(
                context, -appWidgetId, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setPendingIntentTemplate(R.id.list_view,
                listPendingIntent);
    }



    @Override
    public void onReceive(final Context context,final Intent intent){
        // super runs first, so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent);

        if (intent.getAction().equalsIgnoreCase(ACTION_ON_CLICK)) {

            // The CALL_PHONE result is used only on the call branch below.
            PackageManager pm = context.getPackageManager();
            //getting permissions
            boolean permission = (PackageManager.PERMISSION_GRANTED ==
                    pm.checkPermission(
                            Manifest.permission.CALL_PHONE,
                            context.getPackageName()));

            Intent i = null;



            String action = intent.getStringExtra(ACTION);
            String phone = intent.getStringExtra(PHONE);
            String contactId = intent.getStringExtra(CONTACT_ID);

            // A row without an action falls back to SMS.
            if (action == null) action = "standard messenger";


            // Branch order: telegram, viber and whatsapp by substring, then exact "standard
            // messenger", and otherwise a call.
            if (action.contains("telegram")){
                i = IntentMaker.getTelegramIntent(context, contactId);
            } else if (action.contains("viber")){
                i = IntentMaker.getViberIntent(context, contactId);
            } else if (action.contains("whatsapp")){
                i = IntentMaker.getWhatsAppIntent(context, contactId);
            } else if (action.equals("standard messenger")){
                i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                i.addCategory(Intent.CATEGORY_DEFAULT);
            } else {
                // A call needs a phone; without one i stays null and nothing starts. Without
                // CALL_PHONE a toast is shown and the method returns before starting anything.
                if (phone != null){
                    i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));

                    if (!permission){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.need_permission, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                }
            }
            // A null messenger intent starts nothing. FLAG_ACTIVITY_NEW_TASK is needed to start an
            // activity from the application context.
            if (i != null){
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(i);
            }

        }


    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        int N = appWidgetIds.length;
        final ContactWidgetDatabase db =
                ContactWidgetDatabase.getInstance(context);
        // Removes the group record stored for each deleted widget id.
        for (int i=0; i<N; i++) {
            db.deleteGroupWidget(appWidgetIds[i]);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
