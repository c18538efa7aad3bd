/*
 * Builds widget bitmaps by layering Canvas draws: a shadow drawable at the bottom, a shape
 * drawable in the middle that is either tinted or used as a clip mask, and an icon or photo on
 * top. The two masking helpers, bitmapToColor and bitmapToBitmap, both draw a mask first and then
 * draw a second bitmap with SRC_IN. SRC_IN keeps the second bitmap only where the mask has alpha.
 * getShapeBitmap is the photo path: it squares the photo, clips it to the chosen shape, may add a
 * shadow and then downscales large results. The class has no fields, so every call decodes its
 * drawables and allocates new ARGB_8888 bitmaps.
 */
package mendel.vasilii.contactwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ImageEdit {

    /**
     * Picks one of eight color resource ids with equal chance. The caller gets an id that must be
     * resolved through resources, not an ARGB value. A fresh Random is made on every call.
     */
    public static int getRandomColorId() {
        List<Integer> nums = new ArrayList<>();
        nums.add(R.color.colorRed);
        nums.add(R.color.colorBlue);
        nums.add(R.color.colorGreen);
        nums.add(R.color.colorYellow);
        nums.add(R.color.colorPurple);
        nums.add(R.color.colorPink);
        nums.add(R.color.colorTeal);
        nums.add(R.color.colorOrange);
        Random rand = new Random();
        return nums.get(rand.nextInt(nums.size()));
    }

    /**
     * Returns a bitmap of the input's size in which the input's alpha shape is filled with the
     * given color. The shape drawable's own pixel colors do not matter, only where it is opaque.
     */
    public static Bitmap bitmapToColor(Bitmap bitmap, int color) {
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(overlay);
        Bitmap contactPhoto = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(contactPhoto);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // contactPhoto becomes a solid sheet of the color, and only its color and alpha matter for
        // the SRC_IN step below.
        canvas1.drawColor(color);
        paint.setColor(color);
        // The input is drawn first as the destination mask. The paint's color was set just before,
        // so the color's alpha also scales this draw.
        canvas2.drawBitmap(bitmap, rect, rect, paint);
        // SRC_IN keeps the source's color and multiplies it by the destination alpha, so
        // transparent parts of the input stay transparent and the rest takes the color. The
        // xfermode must be set only after the mask draw, or the mask itself would be drawn with
        // SRC_IN onto an empty canvas and leave nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas2.drawBitmap(contactPhoto, rect, rect, paint);
        return overlay;
    }

    /**
     * Clips bitmapSource to the alpha shape of bitmapToColor, and the result has the mask's size.
     * The source is stretched to that size first, so a 500x500 photo on a 200x200 mask is scaled
     * to 200x200 before clipping, and a non-square source is distorted.
     */
    public static Bitmap bitmapToBitmap(Bitmap bitmapToColor, Bitmap bitmapSource) {
        Bitmap overlay = Bitmap.createBitmap(bitmapToColor.getWidth(), bitmapToColor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(overlay);
        Bitmap contactPhoto = Bitmap.createBitmap(bitmapToColor.getWidth(), bitmapToColor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(contactPhoto);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmapToColor.getWidth(), bitmapToColor.getHeight());
        // A null source rect takes the whole source and scales it to fill rect.
        canvas1.drawBitmap(bitmapSource, null, rect, paint);
        canvas2.drawBitmap(bitmapToColor, rect, rect, paint);
        // Same ordering as in bitmapToColor: the mask must already be on canvas2 before SRC_IN is
        // set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas2.drawBitmap(contactPhoto, rect, rect, paint);
        return overlay;
    }

    /**
     * Tints background4x4 with the color's RGB at a fixed alpha of 230 and lays it over shadow4x4.
     * The result has the background drawable's size.
     */
    public static Bitmap getBackground(Context context, int colorToColor) {
        Bitmap bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.background4x4);
        Bitmap bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.shadow4x4);
        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        // Only the red, green and blue bytes are taken from colorToColor, so its own alpha is
        // dropped: 0xFF3366CC becomes argb(230, 51, 102, 204).
        Bitmap bitmapPre = bitmapToColor(bitmapBack, Color.argb(230,
                (colorToColor >> 16) & 0xFF,
                (colorToColor >> 8) & 0xFF,
                (colorToColor >> 0) & 0xFF));

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The shadow goes first so the tinted shape covers it. It uses the background's rect as
        // both source and destination, so it is not scaled.
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(bitmapPre, rect, rect, paint);
        return bitmap;
    }

    /**
     * Builds a contact tile in three layers: the shadow, then the shape tinted at alpha 230, then
     * the resId drawable stretched over the whole tile. shapeType 0 picks square_mini, 1 picks
     * circle_mini and 2 picks rounded_mini, and any other value falls back to the square pair. The
     * tile size follows the chosen shape drawable.
     */
    public static Bitmap getBackground1(Context context, int colorToColor, int shapeType, int resId) {

        Bitmap bitmapFace = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap bitmapBack;
        Bitmap bitmapShadow;
        switch (shapeType) {
            case 0:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
                break;
            case 1:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini_shadow);
                break;
            case 2:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini_shadow);
                break;
            default:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap bitmapPre = bitmapToColor(bitmapBack, Color.argb(230,
                (colorToColor >> 16) & 0xFF,
                (colorToColor >> 8) & 0xFF,
                (colorToColor >> 0) & 0xFF));

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(bitmapPre, rect, rect, paint);
        // The face drawable is scaled to fill rect whatever its own size. It is drawn last so it
        // sits above the tint.
        canvas.drawBitmap(bitmapFace, null, rect, paint);
        Log.d("MyTag", "draw contact");
        return bitmap;
    }

    /**
     * Same layering and shape choice as getBackground1, except the tint is fully opaque (alpha
     * 255). Where the shape drawable is opaque, nothing beneath shows through.
     */
    public static Bitmap getGroupItem(Context context, int colorToColor, int shapeType, int resId) {

        Bitmap bitmapFace = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap bitmapBack;
        Bitmap bitmapShadow;
        switch (shapeType) {
            case 0:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
                break;
            case 1:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini_shadow);
                break;
            case 2:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini_shadow);
                break;
            default:
                bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini);
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap bitmapPre = bitmapToColor(bitmapBack, Color.argb(255,
                (colorToColor >> 16) & 0xFF,
                (colorToColor >> 8) & 0xFF,
                (colorToColor >> 0) & 0xFF));

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(bitmapPre, rect, rect, paint);
        canvas.drawBitmap(bitmapFace, null, rect, paint);
        Log.d("MyTag", "draw contact");
        return bitmap;
    }

    /**
     * Always uses the circle shape. Here resId is a switch rather than a resource id: 0 selects
     * ic_message_blue and any other value selects ic_phone_blue. The circle is tinted at alpha 230
     * and the chosen icon is stretched over it.
     */
    public static Bitmap getActionIcon(Context context, int resId, int colorToColor) {

        Bitmap bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini);
        Bitmap bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini_shadow);
        Bitmap bitmapFace;
        if (resId == 0) {
            bitmapFace = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_message_blue);
        } else bitmapFace = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_phone_blue);

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap bitmapPre = bitmapToColor(bitmapBack, Color.argb(230,
                (colorToColor >> 16) & 0xFF,
                (colorToColor >> 8) & 0xFF,
                (colorToColor >> 0) & 0xFF));
        Log.d("MyTag", "bitmapPre created");

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(bitmapPre, rect, rect, paint);
        canvas.drawBitmap(bitmapFace, null, rect, paint);
        Log.d("MyTag", "draw contact");
        return bitmap;
    }

    /**
     * Masks the bitmap with a rounded rectangle whose corner radius is 10% of its width in integer
     * math. A width of 300 gives radius 30, while any width under 10 gives 0 and a sharp
     * rectangle.
     */
    public static Bitmap getCroppedBitmap(Context context, Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());


        paint.setAntiAlias(true);
        // Clears the output to transparent so pixels outside the rounded rect stay empty after
        // SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's opacity counts here, because SRC_IN replaces this gray with the bitmap's
        // colors.
        paint.setColor(0xff424242);

        int rounded = bitmap.getWidth() * 10 / 100;
        Log.d("MyTag", "rounded=" + rounded);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, rounded, rounded, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Turns a photo into a shaped tile. A null source returns null; otherwise the photo is cropped
     * to a square, then clipped to shape 0 (square), 1 (circle) or 2 (rounded). There is no
     * fallback, so any other shapeType returns null. When shadow is true, a further shadow layer
     * is added under the shaped result before the size cap.
     */
    public static Bitmap getShapeBitmap(Context context, Bitmap bitmapSource, int shapeType,
                                        boolean shadow) {

        if (bitmapSource != null)
            bitmapSource = createSquareBitmap(bitmapSource);
        else return null;

        Bitmap bitmap = null;
        switch (shapeType) {
            case 0:
                bitmap = getSquareBitmap(context, bitmapSource);
                break;
            case 1:
                bitmap = getCircleBitmap(context, bitmapSource);
                break;
            case 2:
                bitmap = getRoundedBitmap(context, bitmapSource);
                break;
        }

        if (bitmap == null) return null;

        if (shadow) bitmap = addShadow(context, bitmap, shapeType);

        // Downscales when the pixel data exceeds 1,000,000 bytes by dividing each side by
        // byteCount/1000000 + 1. An 800x800 ARGB_8888 result (2,560,000 bytes) gets a divisor of 3
        // and becomes 266x266, about 283,000 bytes, so the area shrinks by the divisor squared.
        // Filtering is off, so scaling picks the nearest pixels.
        if (bitmap.getByteCount() > 1000000) {
            int i = bitmap.getByteCount()/1000000 + 1;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    bitmap.getWidth()/i,
                    bitmap.getHeight()/i,
                    false);
        }
        return bitmap;
    }

    /**
     * Draws a shadow drawable beneath the bitmap on a new canvas of the bitmap's size. shapeType
     * picks the shadow the same way as getBackground1, including the square fallback.
     */
    private static Bitmap addShadow(Context context, Bitmap bitmap, int shapeType) {
        Bitmap bitmapShadow;
        switch (shapeType) {
            case 0:
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
                break;
            case 1:
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini_shadow);
                break;
            case 2:
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini_shadow);
                break;
            default:
                bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);
        }
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The bitmap's rect is also used as the shadow's source rect, so the shadow is not scaled
        // to fit the bitmap.
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return resultBitmap;
    }

    /**
     * Clips the photo to circle_mini with bitmapToBitmap and draws it over circle_mini_shadow. The
     * output always has the circle drawable's size, whatever the photo's size.
     */
    public static Bitmap getCircleBitmap(Context context, Bitmap bitmapSource) {

        Bitmap bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini);
        Bitmap bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_mini_shadow);

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap rBitmapPhoto = bitmapToBitmap(bitmapBack, bitmapSource);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(rBitmapPhoto, rect, rect, paint);
        return bitmap;
    }

    /**
     * Same steps as getCircleBitmap, using the rounded_mini pair.
     */
    public static Bitmap getRoundedBitmap(Context context, Bitmap bitmapSource) {
        Bitmap bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini);
        Bitmap bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.rounded_mini_shadow);

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap rBitmapPhoto = bitmapToBitmap(bitmapBack, bitmapSource);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(rBitmapPhoto, rect, rect, paint);
        return bitmap;
    }

    /**
     * Same steps using the square_mini pair, so even the square's edges come from the drawable's
     * alpha rather than from the photo.
     */
    public static Bitmap getSquareBitmap(Context context, Bitmap bitmapSource) {
        Bitmap bitmapBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini);
        Bitmap bitmapShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_mini_shadow);

        Bitmap bitmap = Bitmap.createBitmap(bitmapBack.getWidth(), bitmapBack.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Bitmap rBitmapPhoto = bitmapToBitmap(bitmapBack, bitmapSource);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapShadow, rect, rect, paint);
        canvas.drawBitmap(rBitmapPhoto, rect, rect, paint);
        return bitmap;
    }

    /**
     * Crops a square whose side is the shorter edge, without scaling.
     */
    private static Bitmap createSquareBitmap(Bitmap bitmapSource) {
        int width = bitmapSource.getWidth();
        int x = 0;
        int y = 0;

        // Square side is the shorter edge; the crop is shifted into the picture, no further than
        // its edge
        if (bitmapSource.getHeight() < width) {
            width = bitmapSource.getHeight();
            // Landscape example: 400x300 gives side 300 and x = min(75, 100) = 75, so columns 75
            // to 375 are kept, right of the centred position at 50.
            x = Math.min(width/4, bitmapSource.getWidth() - width);
        } else {
            // A portrait 300x400 source gives y = min(30, 100) = 30 and keeps rows 30 to 330. A
            // square source lands here too, with y = min(side/10, 0) = 0, and is copied whole.
            y = Math.min(width/10, bitmapSource.getHeight() - width);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Rect rectDestination = new Rect(0, 0, width, width);
        Rect rectSource = new Rect(x, y, width + x, width + y);

        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmapSource, rectSource, rectDestination, paint);
        return bitmap;
    }
}
