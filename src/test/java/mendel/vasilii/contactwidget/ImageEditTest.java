/*
 * Robolectric tests, run with native graphics, of ImageEdit's recolouring, shape clipping and
 * coloured plates, and of GetContactData's contact photo loaders. Each result is checked by
 * sampling single pixels for colour or alpha. Fake contacts come from TestPhone, where a nonzero
 * colour gives the contact a photo of that colour.
 */
package mendel.vasilii.contactwidget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.setUp();
    }

    /**
     * Pixel 0 goes from red to blue, and the empty pixel 1 stays transparent. Half-alpha white at
     * pixel 2 keeps an alpha of about 0x80 (within ±2) but takes blue's colour, so its red is 0.
     */
    @Test
    public void bitmapToColorRecoloursVisiblePixelsKeepingTransparency() {
        Bitmap mask = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.RED);
        mask.setPixel(2, 0, 0x80FFFFFF);
        Bitmap out = ImageEdit.bitmapToColor(mask, Color.BLUE);
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertEquals(0, Color.alpha(out.getPixel(1, 0)));
        assertEquals(0x80, Color.alpha(out.getPixel(2, 0)), 2);
        assertEquals(0, Color.red(out.getPixel(2, 0)));
    }

    /**
     * The 80×40 red photo has a 10-pixel green strip on its left edge. Shape 0 gives a 96×96
     * square that is red even at x=9, so the strip is not visible there. Shapes 1 and 2 leave the
     * corner at (4,4) transparent. Passing true gives the corner more alpha than false. A 40×40
     * photo still reaches (48,93). Shape 3 and a null photo give null, and getCroppedBitmap clears
     * the corner but keeps the centre red.
     */
    @Test
    public void shapesClipThePhotoAndUnknownShapeGivesNull() {
        Bitmap photo = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 40; y++) photo.setPixel(x, y, Color.GREEN);

        Bitmap square = ImageEdit.getShapeBitmap(app, photo, 0, false);
        Bitmap circle = ImageEdit.getShapeBitmap(app, photo, 1, false);
        Bitmap rounded = ImageEdit.getShapeBitmap(app, photo, 2, false);
        assertEquals(asList(96, 96, Color.RED, Color.RED, Color.RED, Color.RED),
                asList(square.getWidth(), square.getHeight(), square.getPixel(4, 4), square.getPixel(9, 48),
                        circle.getPixel(48, 48), rounded.getPixel(9, 9)));
        assertEquals(asList(0, 0), asList(Color.alpha(circle.getPixel(4, 4)), Color.alpha(rounded.getPixel(4, 4))));
        assertTrue(Color.alpha(ImageEdit.getShapeBitmap(app, photo, 0, true).getPixel(0, 0))
                > Color.alpha(square.getPixel(0, 0)));
        Bitmap even = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        even.eraseColor(Color.RED);
        assertEquals(Color.RED, ImageEdit.getShapeBitmap(app, even, 0, false).getPixel(48, 93));
        assertNull(ImageEdit.getShapeBitmap(app, photo, 3, false));
        assertNull(ImageEdit.getShapeBitmap(app, null, 0, false));

        Bitmap cropped = ImageEdit.getCroppedBitmap(app, photo);
        assertEquals(asList(0, Color.RED), asList(Color.alpha(cropped.getPixel(0, 0)), cropped.getPixel(40, 20)));
    }

    /**
     * getGroupItem with shape 7 paints its corner blue and leaves the contact drawable grey
     * (0xFF9E9E9E) at the centre. getBackground1 with shape 1 leaves the corner transparent and
     * draws a partly transparent blue plate. getBackground is blue at (128,32).
     */
    @Test
    public void platesTakeTheColourInTheirShape() {
        Bitmap group = ImageEdit.getGroupItem(app, Color.BLUE, 7, R.drawable.contact);
        assertEquals(asList(Color.BLUE, 0xFF9E9E9E), asList(group.getPixel(4, 4), group.getPixel(48, 48)));

        Bitmap circle = ImageEdit.getBackground1(app, Color.BLUE, 1, R.drawable.contact);
        int plate = circle.getPixel(19, 19);
        assertEquals(0, Color.alpha(circle.getPixel(4, 4)));
        assertBlue(plate);
        assertTrue(Color.alpha(plate) > 0x80 && Color.alpha(plate) < 0xFF);
        assertBlue(ImageEdit.getBackground(app, Color.BLUE).getPixel(128, 32));
    }

    /**
     * Red and green must be exactly 0. Blue only has to exceed 200, which allows for blending.
     */
    private static void assertBlue(int pixel) {
        assertEquals(asList(0, 0, true), asList(Color.red(pixel), Color.green(pixel), Color.blue(pixel) > 200));
    }

    /**
     * Ann has a green photo and Bob has none. Round or rounded results are transparent at the
     * corner, while getPhoto with shape 0 fills its corner. Shape 3, and every loader given Bob,
     * returns null.
     */
    @Test
    public void contactPhotosComeShapedOrNullWithoutPhoto() {
        String ann = TestPhone.addContact("Ann", Color.GREEN, "555");
        String bob = TestPhone.addContact("Bob", 0, "556");
        Uri annUri = Uri.parse("content://com.android.contacts/contacts/" + ann);
        Uri bobUri = Uri.parse("content://com.android.contacts/contacts/" + bob);

        Bitmap mini = GetContactData.getMiniPhoto(ann, app, 1);
        Bitmap photo = GetContactData.getPhoto(ann, app, 0);
        Bitmap rounded = GetContactData.getPhoto(app, annUri);
        Bitmap miniRounded = GetContactData.getMiniPhoto(app, annUri);
        assertEquals(asList(0, Color.GREEN, Color.GREEN, 0, Color.GREEN, 0, Color.GREEN),
                asList(Color.alpha(mini.getPixel(4, 4)), mini.getPixel(48, 48), photo.getPixel(4, 4),
                        Color.alpha(rounded.getPixel(0, 0)), rounded.getPixel(20, 20),
                        Color.alpha(miniRounded.getPixel(0, 0)), miniRounded.getPixel(20, 20)));
        assertNull(GetContactData.getPhoto(ann, app, 3));
        assertNull(GetContactData.getMiniPhoto(bob, app, 1));
        assertNull(GetContactData.getPhoto(bob, app, 0));
        assertNull(GetContactData.getPhoto(app, bobUri));
        assertNull(GetContactData.getMiniPhoto(app, bobUri));
    }
}
