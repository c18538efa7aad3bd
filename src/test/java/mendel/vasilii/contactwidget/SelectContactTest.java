/*
 * Checks the contact picker screen over four contacts and three messenger entries that setUp adds
 * before building SelectContactActivity. One test covers the listing, its badges and picking a
 * row. The other covers search by the keyboard action or the icon. Both tests read the list only
 * through rows(), which polls until the background load has filled the adapter and then lays the
 * RecyclerView out so its row views exist. A pick is checked through the result the activity sets
 * before it finishes.
 */
package mendel.vasilii.contactwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.activity.SelectContactActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectContactTest {
    /**
     * Contact ids returned by TestPhone.addContact; assertPicked compares them with the CONTACT_ID
     * extra.
     */
    private String zoe;
    private String adam;
    private String mia;
    private SelectContactActivity activity;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        zoe = TestPhone.addContact("Zoe", 0, "555-1", "555-2");
        // This nameless contact has a number but never shows, so every list check expects three
        // rows, not four.
        TestPhone.addContact("", 0, "555-9");
        // Adam has no number, which gives him an empty phone line and HAS_PHONE "0".
        adam = TestPhone.addContact("Adam", 0);
        mia = TestPhone.addContact("Mia", 0, "555-3");
        // These give the badge expectations: Mia gets Telegram and Viber ("TV"), Zoe gets WhatsApp
        // ("W") and Adam gets none.
        TestPhone.addMessenger(mia, TestPhone.TELEGRAM, TestPhone.TELEGRAM_MIME);
        TestPhone.addMessenger(mia, "com.viber.voip", "vnd.android.cursor.item/vnd.com.viber.voip.call");
        TestPhone.addMessenger(zoe, "com.whatsapp", "vnd.android.cursor.item/vnd.com.whatsapp.profile");
        activity = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
    }

    @Test
    public void listsNamedContactsSortedWithFirstNumberAndBadgesAndTapReturnsContact() throws Exception {
        // Rows come sorted by name, and Zoe shows 555-1, the first of her two numbers.
        List<View> rows = rows(3);
        assertEquals("Adam", text(rows.get(0), R.id.contact_name));
        assertEquals("", text(rows.get(0), R.id.contact_phone));
        assertEquals("Mia", text(rows.get(1), R.id.contact_name));
        assertEquals("Zoe", text(rows.get(2), R.id.contact_name));
        assertEquals("555-1", text(rows.get(2), R.id.contact_phone));
        assertEquals("TV", badges(rows.get(1)));
        assertEquals("W", badges(rows.get(2)));
        assertEquals("", badges(rows.get(0)));

        rows.get(2).performClick();
        assertPicked(zoe, "Zoe", "1");

        // Picking a row finishes the activity, so a fresh one is built for the next pick.
        activity = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        rows(3).get(0).performClick();
        assertPicked(adam, "Adam", "0");

        // Leaving while the contacts load, then coming back, loads them again.
        List<Runnable> loads = new ArrayList<>();
        // From here on, AsyncTask work lands in loads instead of running, so the load is still
        // pending while the screen pauses, stops and starts again.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<SelectContactActivity> screen =
                Robolectric.buildActivity(SelectContactActivity.class).setup().pause().stop().start();
        // Iterates over a copy so that a task queuing another while it runs cannot change the list
        // mid-loop. The captured tasks run only after the restart.
        for (Runnable load : new ArrayList<>(loads)) load.run();
        activity = screen.resume().get();
        assertEquals("Zoe", text(rows(3).get(2), R.id.contact_name));
    }

    @Test
    public void searchesByNameWithImeOrIconAndClears() throws Exception {
        rows(3);
        EditText search = activity.findViewById(R.id.search_text);
        ImageView icon = activity.findViewById(R.id.search_view);

        // "mI" matching Mia shows that the search ignores case. Once a search runs, the icon turns
        // into a close button.
        search.setText("mI");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Mia", text(rows(1).get(0), R.id.contact_name));
        assertEquals(R.drawable.ic_close, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the close icon clears the text, restores all three rows and turns the icon back
        // to search.
        icon.performClick();
        assertEquals(3, rows(3).size());
        assertEquals("", search.getText().toString());
        assertEquals(R.drawable.ic_search, shadowOf(icon.getDrawable()).getCreatedFromResId());

        search.setText("zo");
        // With the icon back on search, tapping it runs the search on the typed text, just like
        // the keyboard action.
        icon.performClick();
        List<View> found = rows(1);
        assertEquals("Zoe", text(found.get(0), R.id.contact_name));
        found.get(0).performClick();
        assertPicked(zoe, "Zoe", "1");
    }

    /**
     * HAS_PHONE arrives as the string "1" or "0", not as a boolean.
     */
    private void assertPicked(String id, String name, String hasPhone) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(id, result.getStringExtra(SelectContactActivity.CONTACT_ID));
        assertEquals(name, result.getStringExtra(SelectContactActivity.CONTACT_NAME));
        assertEquals(hasPhone, result.getStringExtra(SelectContactActivity.HAS_PHONE));
    }

    /** Waits for the contact task to load count contacts and post them, then gives the rows. */
    private List<View> rows(int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Polls up to 500 times at 10 ms each, about five seconds, for the adapter count. A
        // timeout falls through to the size assert below.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            TestPhone.idle();
        }
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at 480 by 800 until exactly count children exist.
        for (int i = 0; i < 500; i++) {
            TestPhone.idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            if (list.getChildCount() == count) break;
            Thread.sleep(10);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        assertEquals(count, rows.size());
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String badges(View row) {
        // The letters come out in the fixed order T, W, V whatever the layout order, so Telegram
        // plus Viber reads "TV".
        return flag(row, R.id.contact_img_telegram, "T") + flag(row, R.id.contact_img_whatsapp, "W")
                + flag(row, R.id.contact_img_viber, "V");
    }

    private static String flag(View row, int id, String on) {
        return row.findViewById(id).getVisibility() == View.VISIBLE ? on : "";
    }
}
