/*
 * Exercises the app's main settings screen and the ad banner on it and on the configure screens.
 * Widgets are hosted through Robolectric's AppWidgetManager shadow, and their rows are written
 * straight into ContactWidgetDatabase. open() builds ContactWidgetSettingsActivity and can bind
 * PaidBilling as the billing service. It then waits for the AsyncTask work queued at start before
 * any test asserts. Helpers find pager pages by fragment type and position, read rows, drive the
 * toolbar menu and collect widget update broadcasts. Each test is a run of user actions followed
 * by checks on the database, preferences, broadcasts and views.
 */
package mendel.vasilii.contactwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mendel.vasilii.contactwidget.activity.ConfigureActivity1x1;
import mendel.vasilii.contactwidget.activity.ConfigureActivity2x2;
import mendel.vasilii.contactwidget.activity.ConfigureActivity4x1;
import mendel.vasilii.contactwidget.activity.ContactWidgetSettingsActivity;
import mendel.vasilii.contactwidget.activity.GroupConfigureActivity;
import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.fragments.InfoFragment;
import mendel.vasilii.contactwidget.fragments.SettingPageFragment;
import mendel.vasilii.contactwidget.fragments.WidgetsPageFragment;
import mendel.vasilii.contactwidget.providers.ContactWidget2x2Provider;

/**
 * Native graphics mode lets the tests read real pixel colours from the photo and swatch bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
    private Application app;
    private ContactWidgetDatabase db;
    /**
     * Product id of the remove-ads purchase, read from resources so it matches the id the screen
     * asks for.
     */
    private String sku;

    /**
     * Answers the three billing calls the screen makes. owned stays empty until a test adds a
     * purchase, and boughtSku records the product passed to getBuyIntent.
     */
    private class PaidBilling extends IInAppBillingService.Stub {
        final ArrayList<String> owned = new ArrayList<>();
        String boughtSku;

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Builds one detail string per requested id, each priced at $1.99. The buy dialog test
            // looks for that price in its message.
            ArrayList<String> details = new ArrayList<>();
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{productId:'" + id + "',title:'No ads',description:'No banner',price:'$1.99',"
                        + "type:'" + type + "',price_amount_micros:'1990000',price_currency_code:'USD'}");
            }
            Bundle answer = new Bundle();
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            boughtSku = sku;
            Bundle answer = new Bundle();
            // The PendingIntent only gives the activity something to launch. The test reads the
            // request code and answers through onActivityResult itself.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle answer = new Bundle();
            // Response code 0 with the owned list lets a purchase present at start be restored.
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
        db = ContactWidgetDatabase.getInstance(app);
        sku = app.getString(R.string.purchase_remove_ads);
    }

    @Test
    public void openAppShowsToolbarMenuAndInfoPagesAndNoRemoveAdsWithoutBilling() throws Exception {
        // No billing service is bound, so the remove-ads item stays hidden.
        ContactWidgetSettingsActivity activity = open(null);
        assertScreen(activity, R.string.app_name, 3);
        assertFalse(removeAdsItem(activity).isVisible());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("4x1", pager.getAdapter().getPageTitle(1).toString());
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof InfoFragment);
    }

    @Test
    public void listShowsPlacedWidgetsWithContactPhotoSwatchAndDropsRowsNotHosted() throws Exception {
        int black = place(ContactWidgetProvider.class, R.layout.contact_widget_layout);
        int white = place(ContactWidgetProvider.class, R.layout.contact_widget_layout);
        String anna = TestPhone.addContact("Anna", Color.RED, "111");
        db.addContactWidget4x1(black, data4x1(anna, ContactWidgetData.BLACK));
        db.addContactWidget4x1(white, data4x1(anna, ContactWidgetData.WHITE));
        // Id 999 was never created through place(), so no widget hosts this row. The list shows
        // two rows, and the table is left with two.
        db.addContactWidget4x1(999, data4x1(anna, ContactWidgetData.BLACK));

        ContactWidgetSettingsActivity activity = open(null);
        RecyclerView list = page(activity, WidgetsPageFragment.class, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, db.getListWidgets4x1().size());
        View first = row(list, 0);
        // The row first shows the stored "Old name" and is refreshed from contacts in the
        // background. Up to 500 polls of 10 ms wait for "Anna".
        for (int i = 0; i < 500 && !"Anna".equals(text(first, R.id.text_contact)); i++) {
            Thread.sleep(10);
            TestPhone.idle();
        }
        assertEquals("Anna", text(first, R.id.text_contact));
        assertEquals("111", text(first, R.id.phone_number));
        ImageView photo = first.findViewById(R.id.photo);
        // Anna was added with Color.RED, so the photo pixel at (20, 20) is red. The swatch takes
        // its background from the stored blue colour and its text colour from the stored BLACK or
        // WHITE choice.
        assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 20));
        TextView swatch = first.findViewById(R.id.text_color);
        assertEquals(Color.BLACK, swatch.getCurrentTextColor());
        assertEquals(Color.BLUE, ((BitmapDrawable) swatch.getBackground()).getBitmap().getPixel(20, 20));
        assertEquals(Color.WHITE, ((TextView) row(list, 1).findViewById(R.id.text_color)).getCurrentTextColor());

        // A page built for type 3 and added outside the pager lists none of the stored 4x1 rows.
        WidgetsPageFragment groups = WidgetsPageFragment.newInstance(3);
        activity.getSupportFragmentManager().beginTransaction().add(groups, null).commitNow();
        assertEquals(0, ((RecyclerView) groups.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void tapOpensEditScreenAndLongPressDeleteRemovesRowAndUpdatesWidget() throws Exception {
        // The 1x1 and 2x2 widgets belong to pages 0 and 2.
        int id1 = place(ContactWidget1Provider.class, R.layout.widget_1_layout);
        int id2 = place(ContactWidget2x2Provider.class, R.layout.widget_two_x_two_layout);
        db.addContactWidget1x1(id1, new ContactWidget1Data());
        db.addContactWidget2x2(id2, new ContactWidgetData2x2());

        ContactWidgetSettingsActivity activity = open(null);
        editAndDelete(activity, 0, id1, ConfigureActivity1x1.class, ContactWidget1Provider.class);
        assertTrue(db.getListWidgets1x1().isEmpty());
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // By default ViewPager builds only the current page and its neighbours, so page 2 gets a
        // view only after the pager moves to it and idles.
        TestPhone.idle();
        editAndDelete(activity, 2, id2, ConfigureActivity2x2.class, ContactWidget2x2Provider.class);
        assertTrue(db.getListWidgets2x2().isEmpty());
    }

    private void editAndDelete(ContactWidgetSettingsActivity activity, int type, int id,
                               Class<?> configure, Class<?> provider) {
        // type is both the pager position and the type_widget argument that page() matches.
        RecyclerView list = page(activity, WidgetsPageFragment.class, type);
        row(list, 0).performClick();
        // A tap starts the configure screen for that widget type, passing the widget id in the
        // "id" extra.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(configure.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("id", -1));

        row(list, 0).performLongClick();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry of R.array.actions is the delete action that the test picks.
        assertEquals(app.getResources().getStringArray(R.array.actions)[0], actions.getAdapter().getItem(0));
        actions.performItemClick(null, 0, 0);
        TestPhone.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The delete sends an update broadcast, and the newest one must target only the deleted
        // widget, through its provider.
        List<Intent> updates = updates();
        assertUpdate(updates.get(updates.size() - 1), provider, id);
    }

    @Test
    public void settingsStoreTappedIconSetUpdateRedrawsEditedTypesListAndBackReturn() throws Exception {
        int id1 = place(ContactWidget1Provider.class, R.layout.widget_1_layout);
        // This 4x1 widget is hosted too, but its type's icon never changes, so the update button
        // must not redraw it.
        place(ContactWidgetProvider.class, R.layout.contact_widget_layout);
        ContactWidgetSettingsActivity activity = open(null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Settings mode has four pages and shows the list item. Both the list item and a back
        // press return to the three-page list without finishing.
        menu(toolbar, R.id.item_setting);
        assertScreen(activity, R.string.settings, 4);
        menu(toolbar, R.id.item_list);
        assertScreen(activity, R.string.app_name, 3);
        menu(toolbar, R.id.item_setting);
        activity.onBackPressed();
        TestPhone.idle();
        assertScreen(activity, R.string.app_name, 3);

        menu(toolbar, R.id.item_setting);
        RecyclerView icons = page(activity, SettingPageFragment.class, 0);
        // There are six icon choices, and position 2 is checked before any change.
        assertEquals(6, icons.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_radio_checked, radio(icons, 2));
        // Tapping radio 4 on the type 0 page stores 4 for that type only, while type 1 keeps 2.
        row(icons, 4).findViewById(R.id.radio_button).performClick();
        TestPhone.idle();
        assertEquals(4, db.getTypeIcon(0));
        assertEquals(2, db.getTypeIcon(1));
        assertEquals(R.drawable.ic_radio_checked, radio(icons, 4));
        assertEquals(R.drawable.ic_radio_unchecked, radio(icons, 2));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Page 3 holds the update button.
        TestPhone.idle();
        activity.findViewById(R.id.update).performClick();
        TestPhone.idle();
        // Only the 1x1 type had its icon changed, so exactly one update goes out, for id1. The
        // last settings page, 3, is stored and the activity finishes.
        assertEquals(1, updates().size());
        assertUpdate(updates().get(0), ContactWidget1Provider.class, id1);
        assertEquals(3, QueryPreference.getSettingPage(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyingRemoveAdsStoresPurchaseRemovesAdsAndHidesItem() throws Exception {
        PaidBilling billing = new PaidBilling();
        ContactWidgetSettingsActivity activity = open(billing);
        MenuItem removeAds = removeAdsItem(activity);
        assertTrue(removeAds.isVisible());
        // With billing bound and ads not removed, the banner shows and the remove-ads item is
        // offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());

        menu(activity.findViewById(R.id.toolbar), R.id.remove_ads_action);
        // The dialog quotes the price that PaidBilling.getSkuDetails supplied.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("$1.99"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.idle();
        assertEquals(sku, billing.boughtSku);

        // Answers the purchase flow with the request code the activity used when it launched the
        // buy intent.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(0)));
        TestPhone.idle();

        // A purchase in state 0 is stored, the ads are removed, the banner goes and the item
        // hides. The MenuItem is the one read before buying.
        assertPurchase("0");
        assertTrue(QueryPreference.getRemovedAds(app));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertFalse(removeAds.isVisible());
    }

    @Test
    public void purchaseOwnedAtStartIsRestored() throws Exception {
        PaidBilling billing = new PaidBilling();
        // The purchase is already owned, so getPurchases returns it while the screen opens.
        billing.owned.add(purchase(0));
        ContactWidgetSettingsActivity activity = open(billing);

        assertPurchase("0");
        assertTrue(QueryPreference.getRemovedAds(app));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertFalse(removeAdsItem(activity).isVisible());
    }

    @Test
    public void unpaidPurchaseResultIsStoredButAdsStay() throws Exception {
        ContactWidgetSettingsActivity activity = open(null);

        // A result with no data must pass without an error before the real result arrives.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        activity.onActivityResult(1234, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(1)));
        TestPhone.idle();

        // The state 1 purchase is stored, but it leaves the ads in place.
        assertPurchase("1");
        assertFalse(QueryPreference.getRemovedAds(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void adBannerShowsOnEveryScreenOnlyWhenOnlineAndNotRemoved() {
        Class<?>[] screens = {ContactWidgetSettingsActivity.class, ConfigureActivity1x1.class,
                ConfigureActivity4x1.class, ConfigureActivity2x2.class, GroupConfigureActivity.class};
        // Each screen is checked offline, online and with ads removed. Clearing the flag again
        // keeps the next screen's first checks valid.
        for (Class<?> screen : screens) {
            online(false);
            assertEquals(View.GONE, adVisibility(screen));
            online(true);
            assertEquals(View.VISIBLE, adVisibility(screen));

            QueryPreference.setRemovedAds(app, true);
            assertEquals(View.GONE, adVisibility(screen));
            QueryPreference.setRemovedAds(app, false);
        }
    }

    private static void assertScreen(ContactWidgetSettingsActivity activity, int title, int pages) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(title), toolbar.getTitle().toString());
        // The list item shows only on the four-page settings screen, and the settings item only on
        // the three-page list.
        assertEquals(pages == 4, toolbar.getMenu().findItem(R.id.item_list).isVisible());
        assertEquals(pages == 3, toolbar.getMenu().findItem(R.id.item_setting).isVisible());
        assertEquals(pages, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        // Only the screen's own fragment: its pages belong to it and leave with it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /**
     * Collects every widget update broadcast since the app started, in send order, so callers read
     * the newest from the end.
     */
    private List<Intent> updates() {
        List<Intent> updates = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) updates.add(intent);
        }
        return updates;
    }

    private static void assertUpdate(Intent update, Class<?> provider, int id) {
        assertEquals(provider.getName(), update.getComponent().getClassName());
        // The update must name exactly this one widget id.
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    private void online(boolean connected) {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // A connected wifi network. Mobile is always cleared, so when connected is false no
        // network at all is reported.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected ? wifi : null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setActiveNetworkInfo(connected ? wifi : null);
    }

    private int adVisibility(Class<?> screen) {
        // Every screen gets the same intent with a widget id extra. Each call builds a new
        // activity, so the banner reflects the network and preferences at creation.
        Intent intent = new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        TestPhone.idle();
        return activity.findViewById(R.id.ad_view).getVisibility();
    }

    private ContactWidgetSettingsActivity open(PaidBilling billing) throws InterruptedException {
        if (billing != null) {
            // Without this binding the billing service cannot be reached, and the screen hides the
            // remove-ads item.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND")
                            .setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "Billing"), billing);
        }
        var controller = Robolectric.buildActivity(ContactWidgetSettingsActivity.class).setup();
        TestPhone.idle();
        // SERIAL_EXECUTOR runs tasks one at a time in submit order, so the latch opens only after
        // the AsyncTask work queued at startup has finished. The second idle then runs whatever
        // that work posted to the main thread.
        CountDownLatch billingTaskDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(billingTaskDone::countDown);
        assertTrue(billingTaskDone.await(10, TimeUnit.SECONDS));
        TestPhone.idle();
        return controller.get();
    }

    private static MenuItem removeAdsItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.remove_ads_action);
    }

    private void assertPurchase(String state) {
        // Both purchase helpers write token-1, so only the state tells the stored purchases apart.
        Map<String, String> stored = db.getPurchase(sku);
        assertEquals("token-1", stored.get("token"));
        assertEquals(state, stored.get("state"));
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Returns a new id that the widget manager hosts for this provider, so the screen treats
        // the widget as placed.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
    }

    private static ContactWidgetData data4x1(String contactId, int fColor) {
        ContactWidgetData data = new ContactWidgetData();
        data.setContactId(contactId);
        // "Old name" differs from the contact's name, so seeing Anna proves the row read the
        // contact.
        data.setName("Old name");
        data.setPhone("111");
        data.setColor(Color.BLUE);
        data.setFColor(fColor);
        return data;
    }

    private static RecyclerView page(ContactWidgetSettingsActivity activity, Class<?> type, int position) {
        View pager = activity.findViewById(R.id.view_pager);
        // Pages are child fragments of the screen's own fragment. Only one whose view sits
        // directly in the pager counts, so a page added elsewhere is skipped.
        for (Fragment host : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getArguments().getInt("type_widget") == position
                        && fragment.getView().getParent() == pager) {
                    return fragment.getView().findViewById(R.id.recycler_view);
                }
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static View row(RecyclerView list, int position) {
        // Gives null, and so a NullPointerException here, if the position has no laid-out row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int radio(RecyclerView icons, int position) {
        // The resource id the radio drawable came from tells a checked button from an unchecked
        // one.
        return shadowOf(((ImageButton) row(icons, position).findViewById(R.id.radio_button))
                .getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void menu(Toolbar toolbar, int id) {
        // Runs the item as if tapped, then idles so the screen change is applied before the
        // checks.
        toolbar.getMenu().performIdentifierAction(id, 0);
        TestPhone.idle();
    }

    private String purchase(int state) {
        // Purchase data in the form the screen parses. purchaseState is the only part that varies
        // between calls.
        return "{orderId:'order-1',packageName:'" + app.getPackageName() + "',productId:'" + sku
                + "',purchaseTime:1,purchaseState:" + state + ",purchaseToken:'token-1'}";
    }
}
