/*
 * Exercises the one-by-one contact widget under Robolectric. The configure activity is driven
 * through its views and faked activity results, then the test reads back the stored row, the views
 * the widget manager holds and the intent a tap starts. Each test begins with TestPhone.setUp,
 * which registers the contacts provider, grants READ_CONTACTS and CALL_PHONE and clears the
 * database instance. Helpers either go through the activity, or store a row directly with place
 * and draw it with redraw. Queued main-looper work is drained after each step so its effects are
 * visible before asserting.
 */
package mendel.vasilii.contactwidget;

import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM;
import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM_MIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mendel.vasilii.contactwidget.activity.ConfigureActivity1x1;
import mendel.vasilii.contactwidget.activity.SelectContactActivity;
import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Widget1x1Test {

    private Application app;
    /**
     * Shadow of the widget manager: it allocates widget ids bound to a provider class and layout,
     * and returns the view last pushed for an id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Fetched only after TestPhone.setUp has cleared the stored database instance.
     */
    private ContactWidgetDatabase db;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        db = ContactWidgetDatabase.getInstance(app);
    }

    @Test
    public void addWidgetWithChosenPhoneMessengerShapeAndColour() {
        // Anna has two numbers, so picking her leaves a dialog listing them; the second entry,
        // 222, is chosen below and must reach the row.
        String anna = TestPhone.addContact("Anna", 0, "111", "222");
        // The data row id returned here is what the Telegram tap must open.
        String tgRow = TestPhone.addMessenger(anna, TELEGRAM, TELEGRAM_MIME);
        // Preset colour that the new widget takes; it is asserted on the row and in the drawn
        // background.
        QueryPreference.setCurrentColor(app, Color.BLUE);
        // Allocates an id bound to the provider and layout; the activity is then opened for that
        // id, as after placing a widget.
        int id = widgets.createWidget(ContactWidget1Provider.class, R.layout.widget_1_layout);
        ConfigureActivity1x1 activity = configure(id);

        pick(activity, anna, "Anna", "1");
        AlertDialog phones = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the list is the second number, 222.
        phones.getListView().performItemClick(null, 1, 1);
        // Position 1 in the action list selects Telegram, as the getAction assertion shows.
        clickItem(activity, R.id.action_recycler, 1);
        // Position 1 in the shape list is stored as shape 1.
        clickItem(activity, R.id.shape_recycler, 1);
        activity.findViewById(R.id.done).performClick();
        // Done can post work to the main looper; it is drained before the result, row and widget
        // view are read.
        TestPhone.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ContactWidget1Data row = db.getContactWidget1x1(id);
        assertEquals(anna, row.getContactId());
        assertEquals("222", row.getPhone());
        assertEquals(TELEGRAM, row.getAction());
        assertEquals(1, (int) row.getShape());
        assertEquals(Color.BLUE, (int) row.getColor());
        View widget = widgets.getViewFor(id);
        assertEquals("Anna", nameOn(widget));
        // Anna has no photo, so the background must match, pixel for pixel, what
        // ImageEdit.getBackground1 renders for blue, shape 1 and the single-pip contact drawable.
        assertTrue(bitmapOf(widget, R.id.main_view).sameAs(ImageEdit.getBackground1(app, Color.BLUE, 1, R.drawable.button_contact_pip_single)));
        assertTrue(bitmapOf(widget, R.id.action_view).sameAs(decode(R.drawable.ic_telegram)));
        // The tap must open Anna's Telegram data row in the Telegram package rather than dial.
        Intent tap = clickIntent(widget);
        assertEquals("content://com.android.contacts/data/" + tgRow, tap.getDataString());
        assertEquals(TELEGRAM, tap.getPackage());
    }

    @Test
    public void addWidgetWithOwnImageAndSinglePhone() throws Exception {
        // Boris has a red photo and a single number, so no number dialog appears and 333 is filled
        // in directly; the chosen image must still win over the photo.
        String boris = TestPhone.addContact("Boris", Color.RED, "333");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = new File(app.getCacheDir(), "own.png");
        Bitmap green = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(image)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int id = widgets.createWidget(ContactWidget1Provider.class, R.layout.widget_1_layout);
        ConfigureActivity1x1 activity = configure(id);

        pick(activity, boris, "Boris", "1");
        assertEquals("333", ((TextView) activity.findViewById(R.id.contact_phone)).getText().toString());
        // With READ_CONTACTS revoked, the image button must still start a plain ACTION_PICK
        // request; the permission is restored before the result arrives so the rest of the flow
        // can read contacts.
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, false);
        activity.findViewById(R.id.select_image).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, true);
        // Delivers the file URI as the picked image; the row stores it verbatim as a string.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        activity.findViewById(R.id.done).performClick();
        TestPhone.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ContactWidget1Data row = db.getContactWidget1x1(id);
        assertEquals(Uri.fromFile(image).toString(), row.getImage());
        assertEquals("333", row.getPhone());
        View widget = widgets.getViewFor(id);
        // The centre pixel of the main view is the picked green, not the contact's red photo.
        assertEquals(Color.GREEN, centre(bitmapOf(widget, R.id.main_view)));
        // With the default action, the tap dials the single number.
        assertEquals("tel:333", clickIntent(widget).getDataString());
    }

    @Test
    public void configureErrorPathsAndCancel() {
        int id = widgets.createWidget(ContactWidget1Provider.class, R.layout.widget_1_layout);
        ConfigureActivity1x1 activity = configure(id);
        // Done with no contact only shows a toast; the activity stays open for the steps below.
        activity.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.need_select_contact), ShadowToast.getTextOfLatestToast());

        // The contact has no numbers even though HAS_PHONE is passed as "1", and picking it must
        // show the no_phone toast.
        pick(activity, TestPhone.addContact("Nobody", 0), "Nobody", "1");
        assertEquals(app.getString(R.string.no_phone), ShadowToast.getTextOfLatestToast());

        // With CALL_PHONE revoked, clicking the contact field asks for the permission before it
        // opens the contact chooser.
        TestPhone.setGranted(Manifest.permission.CALL_PHONE, false);
        activity.findViewById(R.id.contact).performClick();
        // Robolectric records the permission request as a started activity; consuming it here lets
        // the next lookup return the chooser request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        // Answering with grants makes the activity go on and start SelectContactActivity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), request.getComponent().getClassName());
        // A cancelled chooser must leave the earlier pick, Nobody, on screen.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Nobody", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());

        activity.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The database returns a row object even for an id that was never stored, so a null
        // contact id means nothing was saved.
        assertNull(db.getContactWidget1x1(id).getContactId());
    }

    @Test
    public void editWidgetRefreshesFromContactsAndUpdateRedraws() {
        String boris = TestPhone.addContact("Boris", 0, "333", "444");
        // Stored directly with the second number and the call action; the activity must load this
        // row in edit mode.
        int id = place(boris, "call", "444");
        // newIntent opens the activity for an existing widget, so the Done button reads update.
        ConfigureActivity1x1 activity = Robolectric.buildActivity(ConfigureActivity1x1.class,
                ConfigureActivity1x1.newIntent(app, id)).setup().get();
        TestPhone.idle();
        assertEquals("Boris", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("444", ((TextView) activity.findViewById(R.id.contact_phone)).getText().toString());
        assertEquals(app.getString(R.string.update), ((TextView) activity.findViewById(R.id.done)).getText().toString());

        // Position 2 in the shape list is stored as shape 2.
        clickItem(activity, R.id.shape_recycler, 2);
        activity.findViewById(R.id.done).performClick();
        TestPhone.idle();

        ContactWidget1Data row = db.getContactWidget1x1(id);
        // The name is Boris, taken from the contact, because place stores no name.
        assertEquals("Boris", row.getName());
        assertEquals(2, (int) row.getShape());
        // Done broadcasts ACTION_APPWIDGET_UPDATE to the provider for just this id; the test hands
        // that broadcast to the provider itself to check the redraw.
        Intent redraw = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
        assertEquals(ContactWidget1Provider.class.getName(), redraw.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        widgets.getAppWidgetProviderFor(id).onReceive(app, redraw);
        assertEquals("Boris", nameOn(widgets.getViewFor(id)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeScreenWidgetDrawsPhotoOrShapeWithStyleIcons() {
        // Changes the stored icon style before anything is drawn; under this setting the
        // assertions expect the square drawables for the action icons and for Boris's shape.
        db.setTypeIcon(0, 4);
        String anna = TestPhone.addContact("Anna", Color.RED, "111");
        String boris = TestPhone.addContact("Boris", 0, "222");
        TestPhone.addMessenger(boris, TELEGRAM, TELEGRAM_MIME);
        // Anna has a red photo and Boris has none; both rows come from place with magenta and
        // shape 2.
        View annaWidget = redraw(place(anna, "call", "111"));
        View borisWidget = redraw(place(boris, TELEGRAM, "222"));

        assertEquals("Anna", nameOn(annaWidget));
        assertEquals(Color.RED, centre(bitmapOf(annaWidget, R.id.main_view)));
        assertTrue(bitmapOf(annaWidget, R.id.action_view).sameAs(decode(R.drawable.button_call_square)));
        assertEquals("Boris", nameOn(borisWidget));
        // Without a photo, the main view is the rendered shape for magenta, shape 2 and the square
        // contact drawable.
        assertTrue(bitmapOf(borisWidget, R.id.main_view).sameAs(
                ImageEdit.getBackground1(app, Color.MAGENTA, 2, R.drawable.contact_square)));
        assertTrue(bitmapOf(borisWidget, R.id.action_view).sameAs(decode(R.drawable.telegram_square)));
    }

    @Test
    public void homeScreenWidgetTapOpensCallSmsMessengerOrContactCard() {
        String anna = TestPhone.addContact("Anna", 0, "111", "222");
        String boris = TestPhone.addContact("Boris", 0, "333");
        String tgRow = TestPhone.addMessenger(boris, TELEGRAM, TELEGRAM_MIME);
        String nobody = TestPhone.addContact("Nobody", 0);

        // The call goes to 111 from Anna's contact, not to the stored 999.
        Intent call = clickIntent(redraw(place(anna, "call", "999")));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:111", call.getDataString());
        Intent sms = clickIntent(redraw(place(anna, "standard messenger", "222")));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:222", sms.getDataString());
        // A null action behaves like standard messenger: the tap sends an SMS.
        assertEquals("smsto:222", clickIntent(redraw(place(anna, null, "222"))).getDataString());
        Intent telegram = clickIntent(redraw(place(boris, TELEGRAM, "333")));
        assertEquals("content://com.android.contacts/data/" + tgRow, telegram.getDataString());
        // A contact with no number, and no number stored, opens the contact card instead.
        Intent card = clickIntent(redraw(place(nobody, "call", null)));
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("content://com.android.contacts/contacts/" + nobody, card.getDataString());
    }

    @Test
    public void homeScreenWidgetShowsDeletedAndRemovalDeletesRow() {
        // An id with no stored row is drawn as deleted.
        int unstored = widgets.createWidget(ContactWidget1Provider.class, R.layout.widget_1_layout);
        assertEquals("deleted", nameOn(widgets.getViewFor(unstored)));
        int id = place(TestPhone.addContact("Anna", 0, "111"), "call", "111");
        assertEquals("Anna", nameOn(redraw(id)));
        // Without READ_CONTACTS, a stored widget is also drawn as deleted.
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, false);
        assertEquals("deleted", nameOn(redraw(id)));

        // Removing the widget must delete its row.
        widgets.getAppWidgetProviderFor(id).onDeleted(app, new int[]{id});
        assertNull(db.getContactWidget1x1(id).getContactId());
    }

    /** Robolectric's PackageManager grants every manifest permission to the app itself; drop it there too. */

    private int place(String contactId, String action, String phone) {
        // Allocates an id and stores a row for it directly, without the activity. Magenta and
        // shape 2 are fixed for every placed widget, and nothing is drawn until redraw.
        int id = widgets.createWidget(ContactWidget1Provider.class, R.layout.widget_1_layout);
        ContactWidget1Data data = new ContactWidget1Data();
        data.setContactId(contactId);
        data.setAction(action);
        data.setPhone(phone);
        data.setColor(Color.MAGENTA);
        data.setShape(2);
        db.addContactWidget1x1(id, data);
        return id;
    }

    private View redraw(int id) {
        // Calls the provider's onUpdate for this one id, drains the looper, and returns the views
        // the manager now holds for it.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        TestPhone.idle();
        return widgets.getViewFor(id);
    }

    private static String nameOn(View widget) {
        return ((TextView) widget.findViewById(R.id.contact_name)).getText().toString();
    }

    private static int centre(Bitmap bitmap) {
        // Middle pixel by integer division; for example, a 30 by 30 bitmap gives (15, 15).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private ConfigureActivity1x1 configure(int widgetId) {
        // Builds the same intent a launcher sends after placing a widget: the configure action
        // plus the widget id. setup then runs the activity through to resume.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ConfigureActivity1x1.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigureActivity1x1 activity = Robolectric.buildActivity(ConfigureActivity1x1.class, intent).setup().get();
        TestPhone.idle();
        return activity;
    }

    /**
     * Clicks the contact field, checks that SelectContactActivity was requested, and feeds back
     * the id, name and has-phone flag as that activity's result.
     */
    private void pick(ConfigureActivity1x1 activity, String contactId, String name, String hasPhone) {
        activity.findViewById(R.id.contact).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent().putExtra(SelectContactActivity.CONTACT_ID, contactId)
                .putExtra(SelectContactActivity.CONTACT_NAME, name)
                .putExtra(SelectContactActivity.HAS_PHONE, hasPhone);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestPhone.idle();
    }

    private static void clickItem(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // Measures and lays out the recycler at 1000 by 200 so that the item at the position has a
        // bound view holder; without a layout, findViewHolderForAdapterPosition returns null and
        // the click would throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 200);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.m_image).performClick();
        TestPhone.idle();
    }

    private Intent clickIntent(View widget) {
        // Each call consumes one recorded start, so consecutive taps each need their own call.
        widget.findViewById(R.id.main_view).performClick();
        TestPhone.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Bitmap bitmapOf(View widget, int viewId) {
        // The ImageView must hold a BitmapDrawable; any other drawable makes the cast fail.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(viewId)).getDrawable()).getBitmap();
    }

    private Bitmap decode(int resId) {
        // sameAs against this bitmap needs equal size and config as well as equal pixels.
        return BitmapFactory.decodeResource(app.getResources(), resId);
    }
}
