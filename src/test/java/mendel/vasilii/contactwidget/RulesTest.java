/*
 * Robolectric tests of lookup rules that need no drawing. They cover TypeIconsData's icon tables
 * for each widget type and icon style, its matching of account strings to messenger icons,
 * IntentMaker's messenger intents built on contact data rows, and GetContactData's account list.
 * Contacts and their messenger data rows are seeded through TestPhone.
 */
package mendel.vasilii.contactwidget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import mendel.vasilii.contactwidget.data.TypeIconsData;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * MIME types of the messenger data rows added to the fake contacts.
     */
    private static final String TELEGRAM = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
    private static final String WHATSAPP = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    private static final String VIBER = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
    }

    /**
     * Five table entries are spot-checked. Every widget type from 0 to 3 with every icon style
     * from 0 to 5 must give three icons. Widget type 4 gives null, while icon style 6 gives an
     * empty list.
     */
    @Test
    public void typeIconsPerWidgetTypeAndMessengerMatchingOrder() {
        assertEquals(asList(R.drawable.contact_none, R.drawable.button_contact_pip, R.drawable.call2x2,
                        R.mipmap.ic_call_img, R.drawable.button_contact_blue),
                asList(TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_1x1, TypeIconsData.TYPE_ICONS_NONE).get(TypeIconsData.BUTTON_CONTACT),
                        TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_4x1, TypeIconsData.TYPE_ICONS_PIP).get(TypeIconsData.BUTTON_CONTACT),
                        TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_2x2, TypeIconsData.TYPE_ICONS_BASIC).get(TypeIconsData.BUTTON_CALL),
                        TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_GROUP, TypeIconsData.TYPE_ICONS_BASIC).get(TypeIconsData.BUTTON_CALL),
                        TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_GROUP, TypeIconsData.TYPE_ICONS_BLUE).get(TypeIconsData.BUTTON_CONTACT)));
        for (int widget = 0; widget < 4; widget++) {
            for (int icons = 0; icons < 6; icons++) {
                assertEquals(3, TypeIconsData.getIcons(widget, icons).size());
            }
        }
        assertNull(TypeIconsData.getIcons(4, TypeIconsData.TYPE_ICONS_BASIC));
        assertTrue(TypeIconsData.getIcons(TypeIconsData.TYPE_WIDGET_1x1, 6).isEmpty());

        // Package names pick their own messenger, and "standard messenger" picks the SMS icon.
        // When a string names several messengers, Telegram beats WhatsApp and WhatsApp beats
        // Viber, in all four styles.
        List<String> accounts = asList("org.telegram.messenger", "com.whatsapp", "com.viber.voip",
                "standard messenger", "telegram whatsapp viber", "whatsapp viber");
        assertEquals(asList(R.drawable.ic_telegram, R.drawable.ic_whatsapp, R.drawable.ic_viber,
                R.drawable.button_sms_basic, R.drawable.ic_telegram, R.drawable.ic_whatsapp),
                map(accounts, TypeIconsData::getBasicMessenger));
        assertEquals(asList(R.drawable.telegram_none, R.drawable.whatsapp_none, R.drawable.viber_none,
                R.drawable.button_sms_none, R.drawable.telegram_none, R.drawable.whatsapp_none),
                map(accounts, TypeIconsData::getNoneMessenger));
        assertEquals(asList(R.drawable.telegram_square, R.drawable.whatsapp_square, R.drawable.viber_square,
                R.drawable.button_sms_square, R.drawable.telegram_square, R.drawable.whatsapp_square),
                map(accounts, TypeIconsData::getSquareMessenger));
        assertEquals(asList(R.drawable.telegram_blue, R.drawable.whatsapp_blue, R.drawable.viber_blue,
                R.drawable.button_sms_blue, R.drawable.telegram_blue, R.drawable.whatsapp_blue),
                map(accounts, TypeIconsData::getBlueMessenger));
    }

    /**
     * Bob's Viber row is added first, so each intent must find its own contact's row rather than
     * rely on insertion order. A contact without that messenger gets null.
     */
    @Test
    public void messengerIntentsPointAtTheContactsDataRow() {
        String ann = TestPhone.addContact("Ann", 0, "555");
        String bob = TestPhone.addContact("Bob", 0, "556");
        String bobViber = TestPhone.addMessenger(bob, "com.viber.voip", VIBER);
        String annTelegram = TestPhone.addMessenger(ann, "org.telegram.messenger", TELEGRAM);
        String annWhatsApp = TestPhone.addMessenger(ann, "com.whatsapp", WHATSAPP);

        assertIntent(IntentMaker.getTelegramIntent(app, ann), annTelegram, "org.telegram.messenger");
        assertIntent(IntentMaker.getWhatsAppIntent(app, ann), annWhatsApp, "com.whatsapp");
        assertIntent(IntentMaker.getViberIntent(app, bob), bobViber, "com.viber.voip");
        assertNull(IntentMaker.getViberIntent(app, ann));
        assertNull(IntentMaker.getTelegramIntent(app, bob));
    }

    /**
     * Both "com.google" entries become a single "standard messenger". Facebook and Skype are
     * dropped, each messenger appears once, and the first-seen order is kept. Bob, who has only
     * Skype, gets an empty list.
     */
    @Test
    public void accountsMapGoogleToStandardAndKeepOnlyMessengersOnce() {
        String ann = TestPhone.addContact("Ann", 0, "555");
        String bob = TestPhone.addContact("Bob", 0, "556");
        TestPhone.addMessenger(bob, "com.skype", "vnd.android.cursor.item/skype");
        for (String type : new String[]{"com.google", "org.telegram.messenger", "com.google",
                "com.facebook.auth.login", "com.whatsapp", "org.telegram.messenger", "com.viber.voip"}) {
            TestPhone.addMessenger(ann, type, "vnd.android.cursor.item/name");
        }

        assertEquals(asList("standard messenger", "org.telegram.messenger", "com.whatsapp", "com.viber.voip"),
                GetContactData.getAccounts(app, ann));
        assertTrue(GetContactData.getAccounts(app, bob).isEmpty());
    }

    /**
     * Applies the icon lookup to each account, in order.
     */
    private static List<Integer> map(List<String> accounts, Function<String, Integer> icon) {
        return accounts.stream().map(icon).collect(Collectors.toList());
    }

    /**
     * Action, data URI and package are compared as one list, so a failure shows all three.
     */
    private static void assertIntent(Intent intent, String dataRowId, String pkg) {
        assertEquals(asList(Intent.ACTION_VIEW, "content://com.android.contacts/data/" + dataRowId, pkg),
                asList(intent.getAction(), intent.getDataString(), intent.getPackage()));
    }
}
