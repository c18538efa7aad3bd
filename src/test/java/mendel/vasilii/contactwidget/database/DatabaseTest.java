/*
 * Robolectric tests for ContactWidgetDatabase that check a fresh install, an upgrade from each
 * schema version 1 to 8, updating and deleting widget rows by uuid, and how later group, type-icon
 * and purchase settings replace earlier ones. Before each test, setUp gives the shared app field a
 * fresh Application. The database is a singleton held in sInstance, so close() clears it by
 * reflection and reopen() then makes getInstance open the file again, which runs the create or
 * upgrade path. writeAndReadEveryTable is the common round-trip check, run after a fresh install
 * and after every upgrade.
 */
package mendel.vasilii.contactwidget.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.TestPhone;
import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.data.GroupItemData;
import mendel.vasilii.contactwidget.data.GroupWidgetData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /** Schema and rows of each old version, as its onUpgrade step left them; index = version - 1. */
    private static final String[][] STEPS = {
            {"create table notes(_id integer primary key autoincrement, widgets, contact_id, messenger, color)",
                    "insert into notes(widgets, contact_id, messenger, color) values(7, '42', 'org.telegram.messenger', -65536)"},
            {"alter table notes add fcolor", "update notes set fcolor = 6"},
            {"create table widget1(_id integer primary key autoincrement, widgets, contact_id, action, color, shape, shadow)",
                    "insert into widget1(widgets, contact_id, action, color, shape, shadow) values(7, '43', 'call', -16776961, 1, 0)"},
            {},
            {"create table widget_two_x_two(_id integer primary key autoincrement, widgets, contact_id, phone, action1, action2, action3, color)",
                    "insert into widget_two_x_two(widgets, contact_id, phone, action1, action2, action3, color) values(7, '44', '557', 'call', '', 'com.viber.voip', -1)",
                    "alter table notes add phone", "update notes set phone = '555'",
                    "alter table widget1 add phone", "update widget1 set phone = '556'",
                    "create table widget_group(_id integer primary key autoincrement, widgets, color, shape)",
                    "insert into widget_group(widgets, color, shape) values(7, -1, 1)",
                    "create table group_item(_id integer primary key autoincrement, widgets, contact_id, tap_action, phone, position)",
                    "insert into group_item(widgets, contact_id, tap_action, phone, position) values(7, '45', 'call', '558', 0)"},
            {"create table type_icons(type, icons)", "insert into type_icons values(1, 4)"},
            {"create table purchases(purchase_id, token, state)", "insert into purchases values('remove_ads', 't', 1)"},
            {"alter table notes add image", "alter table notes add contact_name", "update notes set contact_name = 'Ann'",
                    "alter table widget1 add image", "alter table widget1 add contact_name", "update widget1 set contact_name = 'Cy'",
                    "alter table widget_two_x_two add image", "alter table widget_two_x_two add contact_name"},
    };

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
    }

    @Test
    public void freshInstallStoresEveryTableAndColumn() throws Exception {
        // reopen drops any cached instance, so getInstance must build the schema itself before the
        // round trip.
        writeAndReadEveryTable(reopen());
    }

    @Test
    public void upgradeFromEachOlderVersionKeepsRowsAndGainsNewColumns() throws Exception {
        // Each pass deletes the file and resets the singleton, so every version is upgraded from
        // its own hand-built file rather than from the previous pass's result.
        for (int v = 1; v <= 8; v++) {
            close();
            app.deleteDatabase("contact_widget.db");
            File file = app.getDatabasePath("contact_widget.db");
            // openOrCreateDatabase does not create missing folders, so the databases directory
            // must exist before the old file is written.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // For example, v = 5 runs STEPS[0] to STEPS[4], which adds the 2x2, group and
            // group_item tables and the phone columns on top of version 3.
            for (int step = 0; step < v; step++) {
                for (String sql : STEPS[step]) old.execSQL(sql);
            }
            // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its
            // own version to decide whether to call onUpgrade and from which old version.
            old.setVersion(v);
            old.close();

            ContactWidgetDatabase db = reopen();
            String at = "from version " + v;
            ContactWidgetData w4 = db.getContactWidget4x1(7);
            // Each expected value depends on whether the old version had already set it. fcolor is
            // 6 only if step 2 ran, and otherwise the test expects 5 after the upgrade. The phone
            // is '555' from version 5, otherwise an empty string, and the name is 'Ann' from
            // version 8, otherwise null. Every version is expected to end with margins 0 and 4.
            // Color.RED equals the -65536 seeded in step 1.
            assertEquals(at, asList("42", "org.telegram.messenger", Color.RED, v >= 2 ? 6 : 5, v >= 5 ? "555" : "",
                            v >= 8 ? "Ann" : null, 0, 4),
                    asList(w4.getContactId(), w4.getMessenger(), w4.getColor(), w4.getFColor(), w4.getPhone(),
                            w4.getName(), w4.getMarginW(), w4.getMarginH()));
            // The widget1 table and its row exist only from version 3 on.
            if (v >= 3) {
                ContactWidget1Data w1 = db.getContactWidget1x1(7);
                assertEquals(at, asList("43", 1, v >= 5 ? "556" : "", v >= 8 ? "Cy" : null),
                        asList(w1.getContactId(), w1.getShape(), w1.getPhone(), w1.getName()));
            }
            // The 2x2, widget_group and group_item rows are seeded only from version 5.
            if (v >= 5) {
                assertEquals(at, "com.viber.voip", db.getContactWidget2x2(7).getAction3());
                assertEquals(at, "558", db.getWidgetData(7).getItems().get(0).getPhone());
            }
            // Before version 6 there is no type_icons row, so the test expects the default of 2
            // instead of the seeded 4.
            assertEquals(at, v >= 6 ? 4 : 2, db.getTypeIcon(1));
            // Before version 7 no purchase row exists, so the returned map has no token and get
            // gives null.
            assertEquals(at, v >= 7 ? "t" : null, db.getPurchase("remove_ads").get("token"));
            // Uuid 100 does not clash with the seeded rows at 7, so each upgraded table must also
            // take full new rows alongside the old ones.
            writeAndReadEveryTable(db);
        }
    }

    @Test
    public void widgetRowsUpdateAndDeleteByUuid() throws Exception {
        ContactWidgetDatabase db = reopen();
        // Uuid 1 is used for updates and uuid 2 for deletes, so each list should end with exactly
        // one row.
        for (long uuid = 1; uuid <= 2; uuid++) {
            db.addContactWidget4x1(uuid, widget4x1("" + uuid));
            db.addContactWidget1x1(uuid, widget1x1("" + uuid));
            db.addContactWidget2x2(uuid, widget2x2("" + uuid));
        }
        ContactWidgetData w4 = widget4x1("9");
        w4.setMarginW(8);
        db.updateContactWidget4x1(1, w4);
        db.updateContactWidget1x1(1, widget1x1("9"));
        db.updateContactWidget2x2(1, widget2x2("9"));
        db.deleteContactWidget4x1(2);
        db.deleteContactWidget1x1(2);
        db.deleteContactWidget2x2(2);

        // The cast boxes the margin as a Long so that it can equal 8L in the list comparison,
        // because a boxed Integer never equals a Long.
        assertEquals(asList("9", 8L, 1), asList(db.getContactWidget4x1(1).getContactId(),
                (long) db.getContactWidget4x1(1).getMarginW(), db.getListWidgets4x1().size()));
        assertEquals(asList("9", 1L, 1), asList(db.getContactWidget1x1(1).getContactId(),
                db.getContactWidget1x1(1).getUuid(), db.getListWidgets1x1().size()));
        assertEquals(asList("9", 1), asList(db.getContactWidget2x2(1).getContactId(), db.getListWidgets2x2().size()));
        // For a deleted uuid the getters are expected to return an object whose contact id is
        // null, not a null object.
        assertNull(db.getContactWidget4x1(2).getContactId());
        assertNull(db.getContactWidget1x1(2).getContactId());
        assertNull(db.getContactWidget2x2(2).getContactId());
    }

    @Test
    public void groupIconAndPurchaseSettingsReplaceEarlierOnes() throws Exception {
        ContactWidgetDatabase db = reopen();
        // Setting group 1 a second time must replace both its colour and its whole item list: two
        // items become the single item "12", while group 2 stays unchanged.
        db.setGroupWidget(1, group(Color.RED, "10", "11"));
        db.setGroupWidget(2, group(Color.GREEN, "20"));
        db.setGroupWidget(1, group(Color.BLUE, "12"));
        GroupWidgetData g = db.getWidgetData(1);
        assertEquals(asList(Color.BLUE, 1, "12"), asList(g.getColor(), g.getItems().size(), g.getItems().get(0).getContactId()));
        db.deleteGroupWidget(1);
        // A deleted group still comes back as an object, but with an empty item list.
        assertTrue(db.getWidgetData(1).getItems().isEmpty());
        assertEquals("20", db.getWidgetData(2).getItems().get(0).getContactId());

        // A type with no stored icon reads as 2. After two sets, the later value wins (1), and the
        // untouched type 3 keeps the default.
        assertEquals(2, db.getTypeIcon(0));
        db.setTypeIcon(0, 4);
        db.setTypeIcon(0, 1);
        assertEquals(asList(1, 2), asList(db.getTypeIcon(0), db.getTypeIcon(3)));

        // An unknown purchase id gives an empty map. The second setPurchase replaces the first,
        // and the state comes back as the string "1".
        assertTrue(db.getPurchase("remove_ads").isEmpty());
        db.setPurchase("remove_ads", "a", 0);
        db.setPurchase("remove_ads", "b", 1);
        assertEquals(asList("b", "1"), asList(db.getPurchase("remove_ads").get("token"), db.getPurchase("remove_ads").get("state")));
    }

    /**
     * This round trip writes every table at uuid 100 and reads each field back. The upgrade test
     * calls it on the same database after each version, so it must work both on a fresh schema and
     * next to upgraded rows.
     */
    private static void writeAndReadEveryTable(ContactWidgetDatabase db) {
        ContactWidgetData w4 = widget4x1("5");
        w4.setMarginW(3);
        w4.setMarginH(7);
        db.addContactWidget4x1(100, w4);
        ContactWidgetData r4 = db.getContactWidget4x1(100);
        assertEquals(asList("5", "com.whatsapp", Color.RED, ContactWidgetData.BLACK, "111", "content://img/5", "Name5", 3, 7),
                asList(r4.getContactId(), r4.getMessenger(), r4.getColor(), r4.getFColor(), r4.getPhone(),
                        r4.getImage(), r4.getName(), r4.getMarginW(), r4.getMarginH()));

        db.addContactWidget1x1(100, widget1x1("6"));
        ContactWidget1Data r1 = db.getContactWidget1x1(100);
        assertEquals(asList("6", "com.viber.voip", Color.GREEN, ContactWidget1Data.CIRCLE, 1, "111", "content://img/6", "Name6"),
                asList(r1.getContactId(), r1.getAction(), r1.getColor(), r1.getShape(), r1.getShadow(), r1.getPhone(),
                        r1.getImage(), r1.getName()));

        db.addContactWidget2x2(100, widget2x2("7"));
        ContactWidgetData2x2 r2 = db.getContactWidget2x2(100);
        // widget2x2 never sets action3, so the test expects an empty string to come back for it,
        // not null.
        assertEquals(asList("7", "111", "call", "standard messenger", "", Color.BLUE, "content://img/7", "Name7"),
                asList(r2.getContactId(), r2.getPhone(), r2.getAction1(), r2.getAction2(), r2.getAction3(), r2.getColor(),
                        r2.getImage(), r2.getName()));

        db.setGroupWidget(100, group(Color.YELLOW, "8", "9"));
        GroupWidgetData g = db.getWidgetData(100);
        GroupItemData item = g.getItems().get(1);
        // Item index 1 holds the second id "9", so its phone is "11" + "9" = "119" and its
        // position is 1. The expected shape of 2 has to match the ROUNDED value that group()
        // stores.
        assertEquals(asList(Color.YELLOW, 2, 2, "9", "call", "119", 1),
                asList(g.getColor(), g.getShape(), g.getItems().size(), item.getContactId(), item.getAction(),
                        item.getPhone(), item.getPosition()));

        // Setting type 3 to 5 overwrites the default, so this passes even when an upgrade pass has
        // already stored a value for type 3.
        db.setTypeIcon(3, 5);
        assertEquals(5, db.getTypeIcon(3));
        db.setPurchase("ads_100", "token", 1);
        assertEquals("1", db.getPurchase("ads_100").get("state"));
    }

    /**
     * The image and name are built from the contact id, so rows with different ids differ in every
     * text field that gets checked.
     */
    private static ContactWidgetData widget4x1(String contactId) {
        ContactWidgetData w = new ContactWidgetData();
        w.setContactId(contactId);
        w.setMessenger("com.whatsapp");
        w.setColor(Color.RED);
        w.setFColor(ContactWidgetData.BLACK);
        w.setPhone("111");
        w.setImage("content://img/" + contactId);
        w.setName("Name" + contactId);
        return w;
    }

    private static ContactWidget1Data widget1x1(String contactId) {
        ContactWidget1Data w = new ContactWidget1Data();
        w.setContactId(contactId);
        w.setAction("com.viber.voip");
        w.setColor(Color.GREEN);
        w.setShape(ContactWidget1Data.CIRCLE);
        w.setShadow(1);
        w.setPhone("111");
        w.setImage("content://img/" + contactId);
        w.setName("Name" + contactId);
        return w;
    }

    private static ContactWidgetData2x2 widget2x2(String contactId) {
        ContactWidgetData2x2 w = new ContactWidgetData2x2();
        w.setContactId(contactId);
        w.setPhone("111");
        w.setAction1("call");
        w.setAction2("standard messenger");
        w.setColor(Color.BLUE);
        w.setImage("content://img/" + contactId);
        w.setName("Name" + contactId);
        return w;
    }

    /**
     * Each item's position is its index in contactIds, and its phone is "11" followed by the id,
     * so ids "8" and "9" give phones "118" and "119".
     */
    private static GroupWidgetData group(int color, String... contactIds) {
        GroupWidgetData g = new GroupWidgetData();
        g.setColor(color);
        g.setShape(GroupWidgetData.ROUNDED);
        List<GroupItemData> items = new ArrayList<>();
        for (int i = 0; i < contactIds.length; i++) {
            GroupItemData item = new GroupItemData();
            item.setContactId(contactIds[i]);
            item.setAction("call");
            item.setPhone("11" + contactIds[i]);
            item.setPosition(i);
            items.add(item);
        }
        g.setItems(items);
        return g;
    }

    /**
     * Clearing the singleton first forces getInstance to create a new instance on the current
     * database file.
     */
    private ContactWidgetDatabase reopen() throws Exception {
        close();
        return ContactWidgetDatabase.getInstance(app);
    }

    /**
     * sInstance is private and static, so it is read and cleared through reflection. Its mDatabase
     * is closed before the field is cleared so that the file can be deleted or rebuilt, and
     * setting the field to null makes the next getInstance call construct the database again.
     */
    private static void close() throws Exception {
        Field instance = ContactWidgetDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        ContactWidgetDatabase db = (ContactWidgetDatabase) instance.get(null);
        if (db != null) db.mDatabase.close();
        instance.set(null, null);
    }
}
