/*
 * Callback pair: apply a color by position with its bitmap, or show the old dialog.
 */
package mendel.vasilii.contactwidget.interfaces;

import android.graphics.Bitmap;

public interface SetColorInterface {
    void setColor(Integer position, Bitmap image);
    void showOldDialog();
}
