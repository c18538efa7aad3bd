/*
 * Robolectric tests for the group widget. They cover its configure activity (filling a grid with
 * picked contacts, choosing actions and a colour, saving), its edit mode, the rows
 * GroupWidgetService builds, the intents fired by taps, and cleanup when a widget is deleted.
 * Widgets are created through the shadow AppWidgetManager, which also exposes each widget's drawn
 * views. Saved groups live in the ContactWidgetDatabase singleton, which helpers can write to
 * directly. Other helpers answer the contact picker, lay a factory row into the widget's real
 * ListView, and collect the activity each tap starts.
 */
package mendel.vasilii.contactwidget;

import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM;
import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM_MIME;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mendel.vasilii.contactwidget.activity.GroupConfigureActivity;
import mendel.vasilii.contactwidget.activity.SelectContactActivity;
import mendel.vasilii.contactwidget.data.GroupItemData;
import mendel.vasilii.contactwidget.data.GroupWidgetData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.providers.GroupWidgetProvider;
import mendel.vasilii.contactwidget.services.GroupWidgetService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupWidgetTest {

    private Application app;
    /**
     * The shadow manager that creates widget ids bound to GroupWidgetProvider and returns the
     * views drawn for them.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void addGroupWidgetPicksContactsActionColourAndSaves() {
        String ann = TestPhone.addContact("Ann", 0, "111");
        String bob = TestPhone.addContact("Bob", 0, "222", "333");
        String cid = TestPhone.addContact("Cid", 0, "444");
        TestPhone.addMessenger(cid, TELEGRAM, TELEGRAM_MIME);
        int id = widgets.createWidget(GroupWidgetProvider.class, R.layout.group_widget_layout);
        // READ_CONTACTS is denied before opening, so the first tap on a cell has to ask for
        // permissions.
        TestPhone.setGranted(READ_CONTACTS, false);
        GroupConfigureActivity activity = Robolectric.buildActivity(GroupConfigureActivity.class,
                new Intent(app, GroupConfigureActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);

        // Done on an empty group must show the need_select_contact toast and keep the activity
        // open.
        activity.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.need_select_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The empty first cell must request READ_CONTACTS and CALL_PHONE together. Once both are
        // granted, SelectContactActivity is launched for a result.
        cell(grid, 0, R.id.main_view).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{READ_CONTACTS, CALL_PHONE}, asked);
        TestPhone.setGranted(READ_CONTACTS, true);
        activity.onRequestPermissionsResult(0, asked, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), picker.getComponent().getClassName());
        // A cancelled pick must leave the grid at its single empty cell.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        TestPhone.idle();
        assertEquals(1, grid.getAdapter().getItemCount());

        // The counter is an array because an anonymous observer can only capture effectively final
        // locals. It adds up every inserted range.
        final int[] inserted = {0};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        pick(activity, grid, ann, "Ann");
        // Bob has two numbers, so picking him opens a list dialog, and item 1 chooses "333".
        pick(activity, grid, bob, "Bob");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pick(activity, grid, cid, "Cid");
        // Three picks must insert three cells. Cid lands at position 2, with the empty cell after
        // him.
        assertEquals(3, inserted[0]);
        assertEquals("Cid", ((TextView) cell(grid, 2, R.id.contact_name)).getText().toString());

        // Cid has a Telegram row, so his action dialog offers two choices. The second one is
        // clicked, and his saved action is later asserted to be Telegram.
        cell(grid, 2, R.id.action_view).performClick();
        TestPhone.idle();
        RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        assertEquals(2, actions.getAdapter().getItemCount());
        actions.getChildAt(1).performClick();
        // Ann is removed from position 0 and picked again, so she lands at position 2. The
        // trailing empty cell at 3 shows a blank name, and removing position 2 then leaves Bob and
        // Cid.
        cell(grid, 0, R.id.action_remove).performClick();
        pick(activity, grid, ann, "Ann");
        assertEquals("", ((TextView) cell(grid, 3, R.id.contact_name)).getText().toString());
        cell(grid, 2, R.id.action_remove).performClick();
        TestPhone.idle();

        // The colour dialog opens on the stored preference, so OK without a touch makes blue the
        // widget colour.
        QueryPreference.setCurrentColor(app, Color.BLUE);
        activity.findViewById(R.id.color).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();

        // Done must return RESULT_OK carrying the widget id.
        activity.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Read before idling: the queued update broadcast redraws the widget through the provider.
        PendingIntent template = (PendingIntent) widgets.getViewFor(id)
                .findViewById(R.id.list_view).getTag();
        // The list's pending-intent template must carry ACTION_ON_CLICK and be aimed at
        // GroupWidgetProvider.
        Intent click = shadowOf(template).getSavedIntent();
        assertEquals(GroupWidgetProvider.ACTION_ON_CLICK, click.getAction());
        assertEquals(GroupWidgetProvider.class.getName(), click.getComponent().getClassName());

        // The group is saved in grid order with the blue colour. Bob keeps his chosen second
        // number with "call", and Cid has "444" with the Telegram package.
        GroupWidgetData saved = ContactWidgetDatabase.getInstance(app).getWidgetData(id);
        assertEquals(Color.BLUE, (int) saved.getColor());
        List<GroupItemData> items = saved.getItems();
        assertEquals(2, items.size());
        assertEquals(Arrays.asList(bob, "333", "call"), Arrays.asList(
                items.get(0).getContactId(), items.get(0).getPhone(), items.get(0).getAction()));
        assertEquals(Arrays.asList(cid, "444", TELEGRAM), Arrays.asList(
                items.get(1).getContactId(), items.get(1).getPhone(), items.get(1).getAction()));
        // The update broadcast for this single id is only present once queued work has run.
        TestPhone.idle();
        Intent update = lastBroadcast();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    /**
     * Opened with getSettingIntent, the activity must label its button "update" and fill the grid
     * from the stored group.
     */
    @Test
    public void editModeRefreshesStoredItemsAndUpdatesWidget() {
        String ann = TestPhone.addContact("Ann", 0, "111");
        int id = widgets.createWidget(GroupWidgetProvider.class, R.layout.group_widget_layout);
        // The stored phone "999" differs from Ann's current "111". Saving must refresh it to
        // "111".
        store(id, Color.RED, item(ann, "call", "999"));

        GroupConfigureActivity activity = Robolectric.buildActivity(GroupConfigureActivity.class,
                GroupConfigureActivity.getSettingIntent(app, id)).setup().get();
        TestPhone.idle();
        assertEquals(app.getString(R.string.update),
                ((TextView) activity.findViewById(R.id.done)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals("Ann", ((TextView) cell(grid, 0, R.id.contact_name)).getText().toString());

        activity.findViewById(R.id.done).performClick();
        // Unlike the add flow, which only checks the result, Done here is asserted to finish the
        // activity.
        assertTrue(activity.isFinishing());
        GroupWidgetData saved = ContactWidgetDatabase.getInstance(app).getWidgetData(id);
        assertEquals(Color.RED, (int) saved.getColor());
        assertEquals("111", saved.getItems().get(0).getPhone());
        Intent update = lastBroadcast();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(GroupWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void homeScreenListShowsRowsOfThreeAndTapsStartActions() throws Exception {
        String ann = TestPhone.addContact("Ann", Color.RED, "111");
        String bob = TestPhone.addContact("Bob", 0, "222");
        String cid = TestPhone.addContact("Cid", 0, "333");
        String telegramRow = TestPhone.addMessenger(cid, TELEGRAM, TELEGRAM_MIME);
        String dan = TestPhone.addContact("Dan", 0, "444");
        int id = widgets.createWidget(GroupWidgetProvider.class, R.layout.group_widget_layout);
        // Four items with different actions. Dan's stored "999" differs from his current number
        // "444".
        store(id, Color.BLUE, item(ann, "call", "111"), item(bob, "standard messenger", "222"),
                item(cid, TELEGRAM, "333"), item(dan, "call", "999"));

        // The factory is obtained from a service built by Robolectric, using an intent that
        // carries the widget id.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(GroupWidgetService.class)
                .create().get().onGetViewFactory(
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        // Four contacts in rows of three give ceil(4/3) = 2 rows.
        assertEquals(2, factory.getCount());
        ListView list = widgets.getViewFor(id).findViewById(R.id.list_view);

        View row = row(list, factory.getViewAt(0));
        assertEquals("Ann", text(row, R.id.contact_name1));
        assertEquals("Bob", text(row, R.id.contact_name2));
        assertEquals("Cid", text(row, R.id.contact_name3));
        // Ann's red photo fills cell 1. Bob has no photo, so cell 2 shows a plate in the widget's
        // blue, sampled at x=2 halfway down.
        assertEquals(Color.RED, bitmap(row, R.id.main_view1).getPixel(20, 20));
        Bitmap placeholder = bitmap(row, R.id.main_view2);
        assertEquals(Color.BLUE, placeholder.getPixel(2, placeholder.getHeight() / 2));
        // Pip-style icons: call for "call", SMS for "standard messenger", and the Telegram icon
        // for Telegram.
        assertTrue(bitmap(row, R.id.action_view1).sameAs(icon(R.drawable.button_call_pip)));
        assertTrue(bitmap(row, R.id.action_view2).sameAs(icon(R.drawable.button_sms_pip)));
        assertTrue(bitmap(row, R.id.action_view3).sameAs(icon(R.drawable.ic_telegram)));

        // A call tap dials, a standard-messenger tap opens SENDTO smsto:, and a Telegram tap views
        // Cid's Telegram data row inside the Telegram package.
        assertStarted(tap(row, R.id.main_view1), Intent.ACTION_CALL, "tel:111");
        assertStarted(tap(row, R.id.main_view2), Intent.ACTION_SENDTO, "smsto:222");
        Intent telegram = tap(row, R.id.main_view3);
        assertStarted(telegram, Intent.ACTION_VIEW, "content://com.android.contacts/data/" + telegramRow);
        assertEquals(TELEGRAM, telegram.getPackage());

        // The second row holds only Dan; cells 2 and 3 must be invisible.
        row = row(list, factory.getViewAt(1));
        assertEquals("Dan", text(row, R.id.contact_name1));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.main_layout2).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.main_layout3).getVisibility());
        // While contacts are readable, the call uses Dan's current number 444 rather than the
        // stored 999.
        assertStarted(tap(row, R.id.main_view1), Intent.ACTION_CALL, "tel:444");

        // Without READ_CONTACTS, a reload must fall back to the stored 999.
        TestPhone.setGranted(READ_CONTACTS, false);
        factory.onDataSetChanged();
        row = row(list, factory.getViewAt(1));
        assertStarted(tap(row, R.id.main_view1), Intent.ACTION_CALL, "tel:999");

        // Without CALL_PHONE, a tap starts nothing and shows the need_permission toast.
        TestPhone.setGranted(CALL_PHONE, false);
        assertNull(tap(row, R.id.main_view1));
        assertEquals(app.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());

        // The settings icon must start the configure activity in edit mode, with extras
        // "widget_id" and "type" set to "setting".
        widgets.getViewFor(id).findViewById(R.id.setting_img).performClick();
        TestPhone.idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertTrue(GroupConfigureActivity.getSettingIntent(app, id).filterEquals(edit));
        assertEquals(id, edit.getIntExtra("widget_id", -1));
        assertEquals("setting", edit.getStringExtra("type"));
    }

    /**
     * Deleting one widget must clear only that widget's group. Reading the deleted id gives no
     * items and the default grey, while the other widget keeps its item.
     */
    @Test
    public void removingWidgetDeletesGroupAndItems() {
        String ann = TestPhone.addContact("Ann", 0, "111");
        int id = widgets.createWidget(GroupWidgetProvider.class, R.layout.group_widget_layout);
        int other = widgets.createWidget(GroupWidgetProvider.class, R.layout.group_widget_layout);
        store(id, Color.RED, item(ann, "call", "111"));
        store(other, Color.RED, item(ann, "call", "111"));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, GroupWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        TestPhone.idle();

        ContactWidgetDatabase db = ContactWidgetDatabase.getInstance(app);
        assertEquals(0, db.getWidgetData(id).getItems().size());
        assertEquals(Color.rgb(100, 100, 100), (int) db.getWidgetData(id).getColor());
        assertEquals(1, db.getWidgetData(other).getItems().size());
    }

    /**
     * Idles first so that pending adapter changes are laid out before the view holder is looked
     * up.
     */
    private static View cell(RecyclerView grid, int position, int viewId) {
        TestPhone.idle();
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /**
     * Taps the trailing empty cell, which is the last adapter position. It then answers the picker
     * with RESULT_OK, the contact's id and name, and HAS_PHONE "1".
     */
    private static void pick(GroupConfigureActivity activity, RecyclerView grid, String contactId, String name) {
        cell(grid, grid.getAdapter().getItemCount() - 1, R.id.main_view).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(SelectContactActivity.CONTACT_ID, contactId)
                .putExtra(SelectContactActivity.CONTACT_NAME, name)
                .putExtra(SelectContactActivity.HAS_PHONE, "1"));
        TestPhone.idle();
    }

    private static GroupItemData item(String contactId, String action, String phone) {
        GroupItemData item = new GroupItemData();
        item.setContactId(contactId);
        item.setAction(action);
        item.setPhone(phone);
        return item;
    }

    /**
     * Writes a group straight to the database, skipping the configure activity.
     */
    private void store(int id, int color, GroupItemData... items) {
        GroupWidgetData data = new GroupWidgetData();
        data.setColor(color);
        data.getItems().addAll(Arrays.asList(items));
        ContactWidgetDatabase.getInstance(app).setGroupWidget(id, data);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Lays the factory's row out in the widget's list, marked as a collection item as RemoteViewsService marks it. */
    private static View row(ListView list, RemoteViews item) throws Exception {
        // Flag 2 is the collection-item flag named in the comment above.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(item, 2);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return item;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return item.apply(parent.getContext(), parent);
            }
        });
        // Measuring and laying the list out at an exact 720×720 makes it create its one child, so
        // getChildAt(0) returns the applied row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 720);
        return list.getChildAt(0);
    }

    /**
     * Clicks, idles, and returns the next started activity, which is null when nothing was
     * started.
     */
    private Intent tap(View row, int viewId) {
        row.findViewById(viewId).performClick();
        TestPhone.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertStarted(Intent started, String action, String data) {
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static Bitmap bitmap(View row, int viewId) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(viewId)).getDrawable()).getBitmap();
    }

    /**
     * Decodes the drawable so sameAs can compare it with the row's icon pixel by pixel.
     */
    private Bitmap icon(int resId) {
        return BitmapFactory.decodeResource(app.getResources(), resId);
    }
}
