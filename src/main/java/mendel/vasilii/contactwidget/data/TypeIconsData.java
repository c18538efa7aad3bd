/*
 * Maps widget layouts and icon styles to Android resource ids for the call, SMS and contact
 * buttons, and chooses a messenger icon from a messenger string. getIcons dispatches on the widget
 * type to one of four private builders. Each builder switches on the style and fills a new map
 * keyed by the BUTTON_ constants. The four messenger methods are separate lookups, one per style,
 * each falling back to an SMS drawable. No state is kept between calls.
 */
package mendel.vasilii.contactwidget.data;

import java.util.HashMap;
import java.util.Map;

import mendel.vasilii.contactwidget.R;

public class TypeIconsData {
    /**
     * Keys of the maps that getIcons returns.
     */
    public final static int BUTTON_CALL = 0;
    public final static int BUTTON_SMS = 1;
    public final static int BUTTON_CONTACT = 2;


    /**
     * Style codes passed as iconsType; every builder handles all six, 0 to 5.
     */
    public static final int TYPE_ICONS_BASIC = 0;
    public static final int TYPE_ICONS_CIRCLE = 1;
    public static final int TYPE_ICONS_PIP = 2;
    public static final int TYPE_ICONS_NONE = 3;
    public static final int TYPE_ICONS_SQUARE = 4;
    public static final int TYPE_ICONS_BLUE = 5;

    /**
     * Layout codes passed as widgetType to getIcons.
     */
    public final static int TYPE_WIDGET_1x1 = 0;
    public final static int TYPE_WIDGET_4x1 = 1;
    public final static int TYPE_WIDGET_2x2 = 2;
    public final static int TYPE_WIDGET_GROUP = 3;

    /**
     * Matching is by case-sensitive substring in a fixed order, so a string containing both
     * "telegram" and "whatsapp" gets the telegram icon. STANDARD_MESSENGER contains none of the
     * three and falls back to button_sms_basic, which is the basic SMS entry only in the 4x1
     * table. pref_messenger must not be null, since contains is called on it.
     */
    public static int getBasicMessenger(String pref_messenger){
        if (pref_messenger.contains("telegram")) {
            return R.drawable.ic_telegram;
        } else if (pref_messenger.contains("whatsapp")) {
            return R.drawable.ic_whatsapp;
        } else if (pref_messenger.contains("viber")) {
            return R.drawable.ic_viber;
        } else {
            return R.drawable.button_sms_basic;
        }
    }

    /**
     * Same matching as getBasicMessenger; the fallback equals the BUTTON_SMS entry for
     * TYPE_ICONS_NONE in every table.
     */
    public static int getNoneMessenger(String pref_messenger){
        if (pref_messenger.contains("telegram")) {
            return R.drawable.telegram_none;
        } else if (pref_messenger.contains("whatsapp")) {
            return R.drawable.whatsapp_none;
        } else if (pref_messenger.contains("viber")) {
            return R.drawable.viber_none;
        } else {
            return R.drawable.button_sms_none;
        }
    }

    /**
     * Same matching; the fallback equals every table's TYPE_ICONS_SQUARE SMS entry.
     */
    public static int getSquareMessenger(String pref_messenger){
        if (pref_messenger.contains("telegram")) {
            return R.drawable.telegram_square;
        } else if (pref_messenger.contains("whatsapp")) {
            return R.drawable.whatsapp_square;
        } else if (pref_messenger.contains("viber")) {
            return R.drawable.viber_square;
        } else {
            return R.drawable.button_sms_square;
        }
    }

    /**
     * Same matching; the fallback equals every table's TYPE_ICONS_BLUE SMS entry.
     */
    public static int getBlueMessenger(String pref_messenger){
        if (pref_messenger.contains("telegram")) {
            return R.drawable.telegram_blue;
        } else if (pref_messenger.contains("whatsapp")) {
            return R.drawable.whatsapp_blue;
        } else if (pref_messenger.contains("viber")) {
            return R.drawable.viber_blue;
        } else {
            return R.drawable.button_sms_blue;
        }
    }

    /**
     * Returns null for an unknown widgetType but an empty map for an unknown iconsType, so callers
     * face two different empty cases. For example, getIcons(TYPE_WIDGET_4x1, TYPE_ICONS_PIP) maps
     * keys 0, 1 and 2 to button_call_pip, button_sms_pip and button_contact_pip.
     */
    public static Map<Integer, Integer> getIcons(int widgetType, int iconsType)
    {
        switch (widgetType)
        {
            // Putting default first does not change matching; any widgetType other than 0 to 3
            // returns null.
            default:
                return null;

            case TYPE_WIDGET_1x1:
                return TypeIconsData.getIcons1x1(iconsType);
            case TYPE_WIDGET_4x1:
                return TypeIconsData.getIcons4x1(iconsType);
            case TYPE_WIDGET_2x2:
                return TypeIconsData.getIcons2x2(iconsType);
            case TYPE_WIDGET_GROUP:
                return TypeIconsData.getIconsGroup(iconsType);
        }
    }

    /**
     * Each call builds a new HashMap, so callers may change it without affecting later calls. The
     * call and SMS entries for CIRCLE, SQUARE, PIP, NONE and BLUE are the same in all four tables;
     * the tables differ only in BASIC and in contact icons.
     */
    private static Map<Integer, Integer> getIcons1x1(int iconsType){
        Map<Integer, Integer> result = new HashMap<>();

        switch (iconsType)
        {
            case TYPE_ICONS_BASIC:
                result.put(BUTTON_CALL, R.mipmap.ic_call_img);
                result.put(BUTTON_SMS, R.mipmap.ic_sms_img);
                result.put(BUTTON_CONTACT, R.drawable.contact);
                break;
            case TYPE_ICONS_CIRCLE:
                result.put(BUTTON_CALL, R.drawable.button_call_circle);
                result.put(BUTTON_SMS, R.drawable.button_sms_circle);
                result.put(BUTTON_CONTACT, R.drawable.contact_circle);
                break;
            case TYPE_ICONS_SQUARE:
                result.put(BUTTON_CALL, R.drawable.button_call_square);
                result.put(BUTTON_SMS, R.drawable.button_sms_square);
                result.put(BUTTON_CONTACT, R.drawable.contact_square);
                break;
            case TYPE_ICONS_PIP:
                result.put(BUTTON_CALL, R.drawable.button_call_pip);
                result.put(BUTTON_SMS, R.drawable.button_sms_pip);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_pip_single);
                break;
            case TYPE_ICONS_NONE:
                result.put(BUTTON_CALL, R.drawable.button_call_none);
                result.put(BUTTON_SMS, R.drawable.button_sms_none);
                result.put(BUTTON_CONTACT, R.drawable.contact_none);
                break;
            case TYPE_ICONS_BLUE:
                result.put(BUTTON_CALL, R.drawable.button_call_blue);
                result.put(BUTTON_SMS, R.drawable.button_sms_blue);
                // The contact icon for BLUE uses the 2x2 variant here and in getIcons2x2.
                result.put(BUTTON_CONTACT, R.drawable.button_contact_blue_2x2);
                break;
        }

        // An iconsType outside 0 to 5 matches no case, so the map comes back empty; the same holds
        // in the other three builders.
        return result;
    }

    /**
     * This table's BASIC style uses the button_*_basic images, and every style's contact entry
     * uses a button_contact_ drawable.
     */
    private static Map<Integer, Integer> getIcons4x1(int iconsType){
        Map<Integer, Integer> result = new HashMap<>();

        switch (iconsType)
        {
            case TYPE_ICONS_BASIC:
                result.put(BUTTON_CALL, R.drawable.button_call_basic);
                result.put(BUTTON_SMS, R.drawable.button_sms_basic);
                result.put(BUTTON_CONTACT, R.drawable.img_background_contact);
                break;
            case TYPE_ICONS_CIRCLE:
                result.put(BUTTON_CALL, R.drawable.button_call_circle);
                result.put(BUTTON_SMS, R.drawable.button_sms_circle);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_circle);
                break;
            case TYPE_ICONS_SQUARE:
                result.put(BUTTON_CALL, R.drawable.button_call_square);
                result.put(BUTTON_SMS, R.drawable.button_sms_square);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_square);
                break;
            case TYPE_ICONS_PIP:
                result.put(BUTTON_CALL, R.drawable.button_call_pip);
                result.put(BUTTON_SMS, R.drawable.button_sms_pip);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_pip);
                break;
            case TYPE_ICONS_NONE:
                result.put(BUTTON_CALL, R.drawable.button_call_none);
                result.put(BUTTON_SMS, R.drawable.button_sms_none);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_none);
                break;
            case TYPE_ICONS_BLUE:
                result.put(BUTTON_CALL, R.drawable.button_call_blue);
                result.put(BUTTON_SMS, R.drawable.button_sms_blue);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_blue);
                break;
        }

        return result;
    }

    /**
     * Same as getIcons1x1 except BASIC, where the call and SMS images are call2x2 and sms2x2.
     */
    private static Map<Integer, Integer> getIcons2x2(int iconsType){
        Map<Integer, Integer> result = new HashMap<>();

        switch (iconsType)
        {
            case TYPE_ICONS_BASIC:
                result.put(BUTTON_CALL, R.drawable.call2x2);
                result.put(BUTTON_SMS, R.drawable.sms2x2);
                result.put(BUTTON_CONTACT, R.drawable.contact);
                break;
            case TYPE_ICONS_CIRCLE:
                result.put(BUTTON_CALL, R.drawable.button_call_circle);
                result.put(BUTTON_SMS, R.drawable.button_sms_circle);
                result.put(BUTTON_CONTACT, R.drawable.contact_circle);
                break;
            case TYPE_ICONS_SQUARE:
                result.put(BUTTON_CALL, R.drawable.button_call_square);
                result.put(BUTTON_SMS, R.drawable.button_sms_square);
                result.put(BUTTON_CONTACT, R.drawable.contact_square);
                break;
            case TYPE_ICONS_PIP:
                result.put(BUTTON_CALL, R.drawable.button_call_pip);
                result.put(BUTTON_SMS, R.drawable.button_sms_pip);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_pip_single);
                break;
            case TYPE_ICONS_NONE:
                result.put(BUTTON_CALL, R.drawable.button_call_none);
                result.put(BUTTON_SMS, R.drawable.button_sms_none);
                result.put(BUTTON_CONTACT, R.drawable.contact_none);
                break;
            case TYPE_ICONS_BLUE:
                result.put(BUTTON_CALL, R.drawable.button_call_blue);
                result.put(BUTTON_SMS, R.drawable.button_sms_blue);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_blue_2x2);
                break;
        }

        return result;
    }

    /**
     * Same as getIcons1x1 except the contact icon for NONE and BLUE, which here are
     * button_contact_none and button_contact_blue.
     */
    private static Map<Integer, Integer> getIconsGroup(int iconsType){
        Map<Integer, Integer> result = new HashMap<>();

        switch (iconsType)
        {
            case TYPE_ICONS_BASIC:
                result.put(BUTTON_CALL, R.mipmap.ic_call_img);
                result.put(BUTTON_SMS, R.mipmap.ic_sms_img);
                result.put(BUTTON_CONTACT, R.drawable.contact);
                break;
            case TYPE_ICONS_CIRCLE:
                result.put(BUTTON_CALL, R.drawable.button_call_circle);
                result.put(BUTTON_SMS, R.drawable.button_sms_circle);
                result.put(BUTTON_CONTACT, R.drawable.contact_circle);
                break;
            case TYPE_ICONS_SQUARE:
                result.put(BUTTON_CALL, R.drawable.button_call_square);
                result.put(BUTTON_SMS, R.drawable.button_sms_square);
                result.put(BUTTON_CONTACT, R.drawable.contact_square);
                break;
            case TYPE_ICONS_PIP:
                result.put(BUTTON_CALL, R.drawable.button_call_pip);
                result.put(BUTTON_SMS, R.drawable.button_sms_pip);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_pip_single);
                break;
            case TYPE_ICONS_NONE:
                result.put(BUTTON_CALL, R.drawable.button_call_none);
                result.put(BUTTON_SMS, R.drawable.button_sms_none);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_none);
                break;
            case TYPE_ICONS_BLUE:
                result.put(BUTTON_CALL, R.drawable.button_call_blue);
                result.put(BUTTON_SMS, R.drawable.button_sms_blue);
                result.put(BUTTON_CONTACT, R.drawable.button_contact_blue);
                break;
        }

        return result;
    }
}
