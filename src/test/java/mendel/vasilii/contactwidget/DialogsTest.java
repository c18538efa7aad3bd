/*
 * Robolectric tests that drive the 1x1 configure screen's colour dialogs and its rating dialog
 * through real clicks, text input and synthetic touches. They then check the stored colour
 * preference, the screen's swatch bitmap and the activities that get started. Each test starts
 * from a fresh app built by TestPhone.setUp. Dialogs are found with ShadowDialog.getLatestDialog,
 * so the click that opens a dialog must come before that lookup, and TestPhone.idle lets queued
 * work settle first. Native graphics mode is needed because the swatch colour is read from real
 * bitmap pixels.
 */
package mendel.vasilii.contactwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mendel.vasilii.contactwidget.activity.ConfigureActivity1x1;
import mendel.vasilii.contactwidget.dialogs.DialogColorPicker;
import mendel.vasilii.contactwidget.dialogs.DialogColorPickerNew;
import mendel.vasilii.contactwidget.dialogs.DialogToPlayMarket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
    /**
     * The colour both dialogs are expected to show before any pick. Each channel is 100, which is
     * 0x64, so the expected strings read "646464".
     */
    private static final int GREY = Color.rgb(100, 100, 100);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
    }

    /**
     * One tap on the wheel must move the label away from the starting grey. The new hex must then
     * agree with the preview, the saved preference and the swatch after OK.
     */
    @Test
    public void wheelPickShowsHexAndOkGivesScreenTintedSwatchAndStoresColour() {
        ConfigureActivity1x1 screen = openConfigureScreen();
        Dialog wheelDialog = openColourDialog(screen);
        TextView label = wheelDialog.findViewById(R.id.color_text);
        assertEquals("#646464", label.getText().toString());

        View wheel = wheelDialog.findViewById(R.id.colorPickerView);
        // The wheel must already be laid out; a zero size would put both touches at the wheel's
        // top-left corner.
        assertTrue(wheel.getWidth() > 0);
        // A down followed by an up acts as a tap. Idling lets the picker post its new colour to
        // the label before it is read.
        touch(wheel, MotionEvent.ACTION_DOWN);
        touch(wheel, MotionEvent.ACTION_UP);
        TestPhone.idle();
        String hex = label.getText().toString();
        assertNotEquals("#646464", hex);
        // The label holds no alpha, so full alpha is ORed in. For example "#c80a64" becomes
        // 0xC80A64 | 0xFF000000 = 0xFFC80A64.
        int picked = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        assertEquals(picked, ((ColorDrawable) wheelDialog.findViewById(R.id.color_view).getBackground()).getColor());

        // OK must close the dialog, store the colour and repaint the screen's swatch.
        wheelDialog.findViewById(R.id.button_ok).performClick();
        assertFalse(wheelDialog.isShowing());
        assertEquals(picked, QueryPreference.getCurrentColor(app));
        assertEquals(picked, swatchColour(screen));
    }

    /**
     * Clicking the hex label must replace the wheel dialog with the RGB DialogColorPicker. Each
     * input is then edited in turn, and every other input must follow it.
     */
    @Test
    public void hexLabelOpensRgbDialogWhoseInputsStayInStep() {
        ConfigureActivity1x1 screen = openConfigureScreen();
        Dialog wheelDialog = openColourDialog(screen);
        wheelDialog.findViewById(R.id.color_text).performClick();
        TestPhone.idle();
        assertFalse(wheelDialog.isShowing());
        Dialog rgb = ShadowDialog.getLatestDialog();
        assertTrue(rgb instanceof DialogColorPicker);
        SeekBar red = rgb.findViewById(R.id.red_color);
        SeekBar green = rgb.findViewById(R.id.green_color);
        SeekBar blue = rgb.findViewById(R.id.blue_color);
        TextView hex = rgb.findViewById(R.id.color_text);
        assertRgb(rgb, GREY, "ff646464");

        // Red 200 is 0xc8, so the hex becomes "ffc86464" while green and blue keep 100.
        red.setProgress(200);
        assertRgb(rgb, Color.rgb(200, 100, 100), "ffc86464");

        ((TextView) rgb.findViewById(R.id.text_green)).setText("10");
        assertRgb(rgb, Color.rgb(200, 10, 100), "ffc80a64");
        assertEquals(10, green.getProgress());

        ((TextView) rgb.findViewById(R.id.text_blue)).setText("300");
        // A blue entry of 300, which is above the 0–255 channel range, must leave the colour
        // exactly as it was.
        assertRgb(rgb, Color.rgb(200, 10, 100), "ffc80a64");

        // An eight-digit hex with alpha ff sets all channels at once; here it sets blue to 0.
        hex.setText("ffc80a00");
        assertRgb(rgb, Color.rgb(200, 10, 0), "ffc80a00");

        // A six-digit hex with no alpha is accepted too. The preview becomes opaque 0xFF336699,
        // the label keeps the six digits, and the bars read 0x33=51, 0x66=102, 0x99=153.
        hex.setText("336699");
        assertRgb(rgb, 0xFF336699, "336699");
        assertEquals(51, red.getProgress());
        assertEquals(102, green.getProgress());
        assertEquals(153, blue.getProgress());

        rgb.findViewById(R.id.button_ok).performClick();
        assertFalse(rgb.isShowing());
        assertEquals(0xFF336699, QueryPreference.getCurrentColor(app));
        assertEquals(0xFF336699, swatchColour(screen));
    }

    /**
     * Across seven openings of the configure screen the rating dialog must appear exactly once,
     * and the open counter must reach 7. The test does not check which opening shows it.
     */
    @Test
    public void rateDialogShowsOnceOverOpeningsAndOpensStoreOrWebOrCloses() {
        int shown = 0;
        for (int i = 0; i < 7; i++) {
            openConfigureScreen();
            if (ShadowDialog.getLatestDialog() instanceof DialogToPlayMarket
                    && ShadowDialog.getLatestDialog().isShowing()) {
                shown++;
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        assertEquals(1, shown);
        assertEquals(7, QueryPreference.getCounts(app));
        // The store path shared by the market URI and the web URI.
        String page = "details?id=" + app.getPackageName();

        Dialog rate = rateDialog();
        rate.findViewById(R.id.button_go_to).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://" + page), store.getData());

        // With checkActivities on, Robolectric refuses intents that no activity resolves. Only the
        // https page is given a browser, so the dialog must fall back to the web address.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + page));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        rate = rateDialog();
        rate.findViewById(R.id.button_go_to).performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        // "Never" must close the dialog and start nothing.
        rate = rateDialog();
        rate.findViewById(R.id.button_never).performClick();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * MainActivity, built from its own getIntent with 3, must stay open. The first child of its
     * content root must have no children.
     */
    @Test
    public void mainActivityOpensItsPlainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(app, 3)).setup().get();
        assertFalse(main.isFinishing());
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }

    /**
     * Each call builds a new configure activity for widget id 7, which also advances the open
     * counter.
     */
    private ConfigureActivity1x1 openConfigureScreen() {
        Intent intent = new Intent(app, ConfigureActivity1x1.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        ConfigureActivity1x1 activity = Robolectric.buildActivity(ConfigureActivity1x1.class, intent)
                .setup().get();
        TestPhone.idle();
        return activity;
    }

    /**
     * Setting the counter to 5 before an opening makes that opening show the rating dialog, as the
     * assertion requires.
     */
    private Dialog rateDialog() {
        QueryPreference.setCounts(app, 5);
        openConfigureScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogToPlayMarket && dialog.isShowing());
        return dialog;
    }

    /**
     * Clicking the swatch button must open the wheel-style DialogColorPickerNew.
     */
    private static Dialog openColourDialog(ConfigureActivity1x1 screen) {
        screen.findViewById(R.id.color).performClick();
        TestPhone.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogColorPickerNew && dialog.isShowing());
        return dialog;
    }

    /**
     * The touch lands at 90% of the wheel's width and 30% of its height. The event is recycled
     * once it has been dispatched.
     */
    private static void touch(View wheel, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                wheel.getWidth() * 0.9f, wheel.getHeight() * 0.3f, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Checks the preview, the hex label, the red and green text fields and the red bar. The blue
     * text and the green and blue bars are not checked here.
     */
    private static void assertRgb(Dialog rgb, int colour, String hex) {
        assertEquals(colour, ((ColorDrawable) rgb.findViewById(R.id.color_view).getBackground()).getColor());
        assertEquals(hex, ((TextView) rgb.findViewById(R.id.color_text)).getText().toString());
        assertEquals(String.valueOf(Color.red(colour)), ((TextView) rgb.findViewById(R.id.text_red)).getText().toString());
        assertEquals(String.valueOf(Color.green(colour)), ((TextView) rgb.findViewById(R.id.text_green)).getText().toString());
        assertEquals(Color.red(colour), ((SeekBar) rgb.findViewById(R.id.red_color)).getProgress());
    }

    /**
     * Reads the centre pixel of the bitmap drawn into the swatch button.
     */
    private static int swatchColour(ConfigureActivity1x1 screen) {
        Bitmap swatch = ((BitmapDrawable) ((ImageButton) screen.findViewById(R.id.color)).getDrawable()).getBitmap();
        return swatch.getPixel(swatch.getWidth() / 2, swatch.getHeight() / 2);
    }
}
