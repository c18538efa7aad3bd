/*
 * Covers the two-by-two widget, whose configure screen has three action slots in a recycler. The
 * tests add a widget with a contact, slots and an own image, cancel without a contact, edit a
 * stored row, and check drawing and taps on the home screen. Every helper except the slot ones
 * comes from Widget4x1Test, and TestPhone.setUp resets phone state before each test. Assertions
 * read the stored ContactWidgetData2x2, the widget views from the shadow manager and the intents
 * that taps start.
 */
package mendel.vasilii.contactwidget;

import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM;
import static mendel.vasilii.contactwidget.TestPhone.TELEGRAM_MIME;
import static mendel.vasilii.contactwidget.Widget4x1Test.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import mendel.vasilii.contactwidget.activity.ConfigureActivity2x2;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.providers.ContactWidget2x2Provider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Widget2x2Test {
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
        // Allocates a widget id for the two-by-two provider and layout; no row is stored yet.
        return widgets.createWidget(ContactWidget2x2Provider.class, R.layout.widget_two_x_two_layout);
    }

    private static View slot(Activity activity, int position) {
        // The recycler must already have a bound holder at the position, or the null holder makes
        // this throw.
        RecyclerView slots = activity.findViewById(R.id.action_recycler);
        return slots.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapSlot(Activity activity, int position) {
        // Tapping a slot either opens the chooser dialog that choose reads or, with no contact
        // set, shows a toast.
        slot(activity, position).findViewById(R.id.m_image).performClick();
        TestPhone.idle();
    }

    @Test
    public void addWidgetFillsSlotsDrawsStoresAndReturnsId() throws Exception {
        int id = placeWidget();
        String boris = TestPhone.addContact("Boris", 0, "555-03");
        TestPhone.addMessenger(boris, TELEGRAM, TELEGRAM_MIME);
        QueryPreference.setCurrentColor(app, Color.MAGENTA);
        ConfigureActivity2x2 activity = configureNew(ConfigureActivity2x2.class, id);
        // Before a contact is picked, slot 0 is an add button and tapping it only shows a toast.
        assertTrue(shows(slot(activity, 0), R.id.m_image, R.drawable.ic_add_blue));
        tapSlot(activity, 0);
        assertEquals(app.getString(R.string.need_select_contact), ShadowToast.getTextOfLatestToast());

        pickContact(activity, boris, "Boris");
        // Picking a contact with a number fills slot 0 with the phone icon, which is stored as
        // call.
        assertTrue(shows(slot(activity, 0), R.id.m_image, R.drawable.ic_phone_blue));
        // Positions 0 to 2 map to action1 to action3; slot 2 gets Telegram while slot 1 stays an
        // add button.
        tapSlot(activity, 2);
        choose(TELEGRAM);
        assertTrue(shows(slot(activity, 2), R.id.m_image, R.drawable.ic_telegram));
        assertTrue(shows(slot(activity, 1), R.id.m_image, R.drawable.ic_add_blue));
        pickImage(activity, Color.GREEN);
        click(activity, R.id.done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        ContactWidgetData2x2 row = db.getContactWidget2x2(id);
        assertEquals(boris, row.getContactId());
        assertEquals("Boris", row.getName());
        assertEquals("555-03", row.getPhone());
        assertEquals("call", row.getAction1());
        // An untouched slot is stored as an empty string, not as null.
        assertEquals("", row.getAction2());
        assertEquals(TELEGRAM, row.getAction3());
        assertEquals(Color.MAGENTA, (int) row.getColor());
        // pickImage always writes own.png in the cache dir.
        assertTrue(row.getImage().endsWith("own.png"));
        View widget = widgets.getViewFor(id);
        assertEquals("Boris", text(widget, R.id.contact_name));
        assertEquals(Color.GREEN, centre(image(widget, R.id.main_view)));
        assertTrue(shows(widget, R.id.action_1, R.drawable.button_call_pip));
        assertTrue(shows(widget, R.id.action_3, R.drawable.ic_telegram));
        // tap does not drain the looper; the started intent is read right after the click.
        assertEquals("tel:555-03", tap(widget, R.id.action_1).getDataString());
    }

    @Test
    public void addWidgetWithoutContactAsksForOneAndCancelDropsIt() {
        int id = placeWidget();
        ConfigureActivity2x2 activity = configureNew(ConfigureActivity2x2.class, id);
        click(activity, R.id.done);
        assertEquals(app.getString(R.string.need_select_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        click(activity, R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(db.getContactWidget2x2(id).getContactId());
    }

    @Test
    public void editWidgetLoadsRefreshedRowStoresItAndRedrawsThatId() {
        int id = placeWidget();
        String boris = TestPhone.addContact("Boris Black", 0, "555-03");
        TestPhone.addMessenger(boris, TELEGRAM, TELEGRAM_MIME);
        // The stored name Boris differs from the contact's Boris Black; the activity must show and
        // save the current name.
        ContactWidgetData2x2 stored = new ContactWidgetData2x2();
        stored.setContactId(boris);
        stored.setName("Boris");
        stored.setPhone("555-03");
        stored.setAction1("call");
        stored.setColor(Color.BLUE);
        db.addContactWidget2x2(id, stored);

        ConfigureActivity2x2 activity = launch(ConfigureActivity2x2.class, ConfigureActivity2x2.newIntent(app, id));
        assertEquals("Boris Black", text(activity, R.id.contact_name));
        assertEquals(app.getString(R.string.update), text(activity, R.id.done));
        // Sets action2 to Telegram and replaces action3 with call, while action1 keeps its stored
        // call.
        tapSlot(activity, 1);
        choose(TELEGRAM);
        tapSlot(activity, 2);
        choose("call");
        click(activity, R.id.done);

        ContactWidgetData2x2 row = db.getContactWidget2x2(id);
        assertEquals("Boris Black", row.getName());
        assertEquals("call", row.getAction1());
        assertEquals(TELEGRAM, row.getAction2());
        assertEquals("call", row.getAction3());
        // Blue survives the edit because no colour is chosen in it.
        assertEquals(Color.BLUE, (int) row.getColor());
        assertTrue(activity.isFinishing());
        assertRedraws(ContactWidget2x2Provider.class, id);
    }

    @Test
    public void homeScreenWidgetShowsNamePhotoOrShapeAndActionButtons() {
        String anna = TestPhone.addContact("Anna", Color.RED, "555-04");
        // WhatsApp data row id that the third action must open in the WhatsApp package.
        String whatsAppRow = TestPhone.addMessenger(anna, "com.whatsapp", "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        String boris = TestPhone.addContact("Boris", 0, "555-05");
        int first = placeWidget();
        // No row exists yet, so the widget is drawn as deleted.
        assertEquals("deleted", text(widgets.getViewFor(first), R.id.contact_name));
        ContactWidgetData2x2 data = new ContactWidgetData2x2();
        data.setContactId(anna);
        data.setAction1("call");
        data.setAction2("standard messenger");
        data.setAction3("com.whatsapp");
        db.addContactWidget2x2(first, data);
        // The same data object is reused, so the second row differs only in its contact and the
        // blue colour.
        int second = placeWidget();
        data.setContactId(boris);
        data.setColor(Color.BLUE);
        db.addContactWidget2x2(second, data);
        // A single onUpdate call draws both ids.
        update(first, second);

        View widget = widgets.getViewFor(first);
        assertEquals("Anna", text(widget, R.id.contact_name));
        assertEquals(Color.RED, centre(image(widget, R.id.main_view)));
        assertTrue(shows(widget, R.id.action_1, R.drawable.button_call_pip));
        assertTrue(shows(widget, R.id.action_2, R.drawable.button_sms_pip));
        assertTrue(shows(widget, R.id.action_3, R.drawable.ic_whatsapp));
        Intent call = tap(widget, R.id.action_1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-04", call.getDataString());
        Intent sms = tap(widget, R.id.action_2);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-04", sms.getDataString());
        Intent whatsApp = tap(widget, R.id.action_3);
        assertEquals("content://com.android.contacts/data/" + whatsAppRow, whatsApp.getDataString());
        assertEquals("com.whatsapp", whatsApp.getPackage());

        // Boris has no photo, so the main view is a shape. The pixel an eighth of the way across
        // at mid height, for example (25, 50) on a 200 by 100 bitmap, must be strongly blue rather
        // than an exact colour.
        Bitmap shape = image(widgets.getViewFor(second), R.id.main_view);
        int plate = shape.getPixel(shape.getWidth() / 8, shape.getHeight() / 2);
        assertTrue(Color.blue(plate) > 200 && Color.red(plate) < 60);

        // Without READ_CONTACTS, the stored widget redraws as deleted.
        TestPhone.setGranted(Manifest.permission.READ_CONTACTS, false);
        update(first);
        assertEquals("deleted", text(widgets.getViewFor(first), R.id.contact_name));
    }
}
