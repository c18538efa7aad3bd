/*
 * Tests configuring and drawing the four-by-one widget, and holds package-private static helpers
 * that Widget2x2Test imports. launch runs an activity to resume, click drains the looper after a
 * click, pickContact and pickImage fake the chooser and gallery results, and choose clicks a
 * labelled entry in the latest dialog. image, shows and centre inspect drawn bitmaps. update calls
 * a provider's onUpdate directly, and assertRedraws reads the last broadcast, so redraws can be
 * checked without a launcher. Per-test phone state comes from TestPhone.setUp.
 */
package mendel.vasilii.contactwidget;

import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM;
import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM_MIME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mendel.vasilii.contactwidget.activity.ConfigureActivity4x1;
import mendel.vasilii.contactwidget.activity.SelectContactActivity;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Widget4x1Test {

    private Application app;
    private ShadowAppWidgetManager widgets;
    private ContactWidgetDatabase db;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        db = ContactWidgetDatabase.getInstance(app);
    }

    private int placeWidget() {
        // Allocates an id for the four-by-one provider and layout; the row is stored later.
        return widgets.createWidget(ContactWidgetProvider.class, R.layout.contact_widget_layout);
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static <T extends Activity> T configureNew(Class<T> activity, int id) {
        // This is the intent a launcher sends after placing a widget, used for the add flows; the
        // edit flows use the activity's newIntent instead.
        return launch(activity, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), activity)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }


    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Drains the main looper so work posted by the click, such as dialogs, toasts or
        // finishing, is done before asserting.
        TestPhone.idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void pickContact(Activity activity, String contactId, String name) {
        click(activity, R.id.contact);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
        // Replies as the contact chooser would, using literal extra keys; has_phone is always "1"
        // here.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("contact_id", contactId).putExtra("name", name).putExtra("has_phone", "1"));
        TestPhone.idle();
    }

    static void pickImage(Activity activity, int color) throws Exception {
        click(activity, R.id.select_image);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Writes a 60 by 60 PNG of the colour to own.png in the cache dir, overwriting any earlier
        // one, and returns its file URI as the gallery result.
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), "own.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestPhone.idle();
    }

    static void choose(String label) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Searches only the children the dialog's list currently holds, comparing each m_text with
        // the label. It clicks every match and does nothing, without failing, when nothing
        // matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.m_text).equals(label)) list.getChildAt(i).performClick();
        }
        TestPhone.idle();
    }

    static Bitmap image(View parent, int id) {
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
    }

    static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static boolean shows(View parent, int id, int drawable) {
        // True only when size, config and every pixel are equal, so a drawable drawn at another
        // size fails.
        return image(parent, id).sameAs(BitmapFactory.decodeResource(parent.getResources(), drawable));
    }

    static Intent tap(View widget, int id) {
        // Unlike click, this does not drain the looper; it returns the next started activity and
        // consumes it.
        widget.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void update(int... ids) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The provider bound to the first id draws all the ids, so ids must not be empty and must
        // share one provider.
        shadowOf(manager).getAppWidgetProviderFor(ids[0]).onUpdate(app, manager, ids);
    }

    static void assertRedraws(Class<?> provider, int id) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked: it must be an update action for the given
        // provider that carries exactly this one id.
        Intent redraw = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
        assertEquals(provider.getName(), redraw.getComponent().getClassName());
        assertArrayEquals(new int[] {id}, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void addWidgetDrawsStoresReturnsIdAndKeepsMarginsForNextOne() throws Exception {
        int id = placeWidget();
        String anna = TestPhone.addContact("Anna", Color.RED, "555-01");
        // Anna's extra data row is a name row, not a messenger, so the messenger button only shows
        // the only_standart_messenger toast.
        TestPhone.addMessenger(anna, "com.google", "vnd.android.cursor.item/name");
        QueryPreference.setCurrentColor(app, Color.CYAN);
        ConfigureActivity4x1 activity = configureNew(ConfigureActivity4x1.class, id);

        pickContact(activity, anna, "Anna");
        click(activity, R.id.messenger);
        assertEquals(app.getString(R.string.only_standart_messenger), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.fcolor);
        // Choosing black stores 6 as the text colour, as the row assertion shows.
        choose(app.getString(R.string.black));
        click(activity, R.id.layout_margin_w);
        // Item 2 of the margin list is stored as 8, and item 3 below as 12; the drawn top padding
        // then equals padding12.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(activity, R.id.layout_margin_h);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        pickImage(activity, Color.GREEN);
        click(activity, R.id.done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        ContactWidgetData row = db.getContactWidget4x1(id);
        assertEquals(anna, row.getContactId());
        assertEquals("Anna", row.getName());
        assertEquals("555-01", row.getPhone());
        assertEquals(Color.CYAN, (int) row.getColor());
        assertEquals(6, (int) row.getFColor());
        assertEquals(8, (int) row.getMarginW());
        assertEquals(12, (int) row.getMarginH());
        assertTrue(row.getImage().endsWith("own.png"));
        View widget = widgets.getViewFor(id);
        assertEquals("Anna", text(widget, R.id.contact_name));
        assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.contact_phone)).getCurrentTextColor());
        assertEquals(Color.GREEN, centre(image(widget, R.id.contact_img)));
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.padding12), widget.getPaddingTop());

        // A second widget's configure screen starts with the margins just chosen, shown as entries
        // 2 and 3 of the margins array.
        ConfigureActivity4x1 next = configureNew(ConfigureActivity4x1.class, placeWidget());
        String[] margins = app.getResources().getStringArray(R.array.margins);
        assertEquals(margins[2], text(next, R.id.margin_w));
        assertEquals(margins[3], text(next, R.id.margin_h));
    }

    @Test
    public void addWidgetNeedsContactPermissionAndContactAndCancelDropsIt() {
        int id = placeWidget();
        // READ_CONTACTS is revoked before launch, so clicking the contact field requests it.
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, false);
        ConfigureActivity4x1 activity = configureNew(ConfigureActivity4x1.class, id);

        click(activity, R.id.contact);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying shows the need_permission toast, and Done still has no contact to save.
        assertEquals(app.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.done);
        assertEquals(app.getString(R.string.need_select_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        click(activity, R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The database returns an object even for an unsaved id; a null contact id shows that
        // cancel stored nothing.
        assertNull(db.getContactWidget4x1(id).getContactId());
    }

    @Test
    public void editWidgetLoadsRefreshedRowStoresItAndRedrawsThatId() {
        int id = placeWidget();
        String anna = TestPhone.addContact("Anna Lee", 0, "555-01");
        ContactWidgetData stored = new ContactWidgetData();
        stored.setContactId(anna);
        stored.setName("Anna");
        stored.setPhone("555-01");
        // Margin 4 shows as entry 1 of the margins array, and it is kept when only the text colour
        // changes.
        stored.setMarginW(4);
        db.addContactWidget4x1(id, stored);

        ConfigureActivity4x1 activity = launch(ConfigureActivity4x1.class, ConfigureActivity4x1.newIntent(app, id));
        // The name is refreshed from the contact, Anna Lee, over the stored Anna.
        assertEquals("Anna Lee", text(activity, R.id.contact_name));
        assertEquals(app.getResources().getStringArray(R.array.margins)[1], text(activity, R.id.margin_w));
        assertEquals(app.getString(R.string.update), text(activity, R.id.done));
        click(activity, R.id.fcolor);
        choose(app.getString(R.string.black));
        click(activity, R.id.done);

        ContactWidgetData row = db.getContactWidget4x1(id);
        assertEquals("Anna Lee", row.getName());
        assertEquals(6, (int) row.getFColor());
        assertEquals(4, (int) row.getMarginW());
        assertTrue(activity.isFinishing());
        assertRedraws(ContactWidgetProvider.class, id);
    }

    @Test
    public void homeScreenWidgetShowsContactIconsBackgroundTextColourPaddingAndTaps() {
        String anna = TestPhone.addContact("Anna", Color.RED, "555-02");
        String telegramRow = TestPhone.addMessenger(anna, TELEGRAM, TELEGRAM_MIME);
        int first = placeWidget();
        assertEquals("deleted", text(widgets.getViewFor(first), R.id.contact_name));
        ContactWidgetData data = new ContactWidgetData();
        data.setContactId(anna);
        // The stored 555-00 is not used; the drawn number and the call use 555-02 from the
        // contact.
        data.setPhone("555-00");
        data.setColor(ContactWidgetData.RED);
        data.setFColor(ContactWidgetData.BLACK);
        data.setMarginW(4);
        data.setMarginH(8);
        data.setMessenger(TELEGRAM);
        db.addContactWidget4x1(first, data);
        int second = placeWidget();
        // The data object is reused, so the second row has the same contact and margins but blue
        // and the standard messenger.
        data.setColor(Color.BLUE);
        data.setMessenger("standard messenger");
        db.addContactWidget4x1(second, data);
        // The icon style is changed before each update, so each widget is drawn with the setting
        // current at its own update: none-style icons for the second widget and pip-style icons
        // for the first.
        db.setTypeIcon(1, 3);
        update(second);
        db.setTypeIcon(1, 2);
        update(first);

        View widget = widgets.getViewFor(first);
        assertEquals("Anna", text(widget, R.id.contact_name));
        assertEquals("555-02", text(widget, R.id.contact_phone));
        assertEquals(Color.RED, centre(image(widget, R.id.contact_img)));
        assertTrue(shows(widget, R.id.phone, R.drawable.button_call_pip));
        assertTrue(shows(widget, R.id.message, R.drawable.ic_telegram));
        // ContactWidgetData.RED selects the red_background drawable, while the second widget's
        // plain blue gives a blue background that is checked by range.
        assertTrue(shows(widget, R.id.background_view, R.drawable.red_background));
        assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.contact_name)).getCurrentTextColor());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.padding4), widget.getPaddingLeft());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.padding8), widget.getPaddingTop());
        // Tapping the photo opens the contact card; the phone button calls and the message button
        // opens the Telegram data row in Telegram's package.
        assertEquals("content://com.android.contacts/contacts/" + anna, tap(widget, R.id.contact_img).getDataString());
        Intent call = tap(widget, R.id.phone);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-02", call.getDataString());
        Intent message = tap(widget, R.id.message);
        assertEquals("content://com.android.contacts/data/" + telegramRow, message.getDataString());
        assertEquals(TELEGRAM, message.getPackage());

        View drawn = widgets.getViewFor(second);
        assertTrue(shows(drawn, R.id.phone, R.drawable.button_call_none));
        assertTrue(shows(drawn, R.id.message, R.drawable.button_sms_none));
        int background = centre(image(drawn, R.id.background_view));
        assertTrue(Color.blue(background) > 200 && Color.red(background) < 50);
        Intent sms = tap(drawn, R.id.message);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-02", sms.getDataString());

        // Without READ_CONTACTS, the widget redraws as deleted.
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, false);
        update(first);
        assertEquals("deleted", text(widgets.getViewFor(first), R.id.contact_name));
    }
}
