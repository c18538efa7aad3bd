/*
 * Shows a ColorPickerView with a hex label and a swatch, starting from the colour saved by
 * QueryPreference.getCurrentColor. Each accepted pick updates mColor, the label and the swatch,
 * and records the selector position under the "dialog_color" preference name. OK tints the white
 * swatch bitmap with mColor, sends both to the host through SetColorInterface and saves mColor as
 * the current colour. Tapping the hex label hands over to the older picker through showOldDialog.
 */
package mendel.vasilii.contactwidget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorListener;
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;

import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.interfaces.SetColorInterface;

public class DialogColorPickerNew extends Dialog {
    protected SetColorInterface mSetColorInterface;

    protected TextView mColorText;
    protected View mColorView;
    protected ColorPickerView mColorPickerView;

    protected Button mButtonOk;
    protected Button mButtonCancel;

    protected int mColor= 0;
    /**
     * Set by the first colour callback, which is otherwise ignored.
     */
    private boolean mIsInit = false;


    public DialogColorPickerNew(@NonNull Context context) {
        super(context);
        // Throws ClassCastException if the context does not implement SetColorInterface.
        mSetColorInterface = (SetColorInterface) context;
    }

    public void insertColor(int color){
        mColor = color;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_dialog_new);
        setTitle(R.string.select_color);

        Log.d("MyTag", "dialog color = " + QueryPreference.getDialogColor(getContext()));

        mColorView = findViewById(R.id.color_view);
        mColorText = findViewById(R.id.color_text);
        mColorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetColorInterface.showOldDialog();
                dismiss();
            }
        });

        mColorPickerView = findViewById(R.id.colorPickerView);
        // The same name is used as the key for setSelectorPosition in the listener below, so both
        // refer to one saved entry.
        mColorPickerView.setPreferenceName("dialog_color");
        mColorPickerView.setSaveEnabled(true);

        mColor = QueryPreference.getCurrentColor(getContext());
        ColorPickerPreferenceManager iColorPickerPreferenceManager = ColorPickerPreferenceManager.getInstance(getContext());

        mColorPickerView.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int color, boolean fromUser) {
                // The first callback is dropped, so the saved colour loaded in onCreate stays in
                // mColor, the label and the swatch until a later pick.
                if(!mIsInit){
                    mIsInit=true;
                    return;
                }
                mColor = color;
                // Masking off the alpha byte leaves six zero-padded uppercase hex digits, e.g.
                // 0xFF336699 becomes "#336699" and 0xFF0000FF becomes "#0000FF".
                int moreGoodColor = mColor & 0xffffff;
                String html = String.format("#%06X", moreGoodColor);
                mColorText.setText(html);
                mColorView.setBackgroundColor(mColor);
                Log.d("MyTag", "setColor color=" + mColor + " html=" + String.format("#%06X", moreGoodColor));

                // Records the picker's selected point under "dialog_color" after every accepted
                // pick.
                iColorPickerPreferenceManager.setSelectorPosition("dialog_color", mColorPickerView.getSelectedPoint());
            }
        });


        mButtonOk = findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_white);
                // mColor keeps whatever alpha the picker supplied; the same value is both sent to
                // the host and saved as the current colour.
                Bitmap recolored = ImageEdit.bitmapToColor(bitmap, mColor);
                mSetColorInterface.setColor(mColor,  recolored);
                QueryPreference.setCurrentColor(getContext(), mColor);
                dismiss();
            }
        });

        mButtonCancel = findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Re-reads the saved colour so the label shows it in #RRGGBB form and the swatch paints it
        // with its alpha.
        mColor = QueryPreference.getCurrentColor(getContext());
        int moreGoodColor = mColor & 0xffffff;
        String html = String.format("#%06X", moreGoodColor);
        Log.d("MyTag", "onCreate color=" + mColor + " html=" + String.format("#%06X", moreGoodColor));
        mColorText.setText(html);
        mColorView.setBackgroundColor(mColor);
    }

    protected void setColor(int color){
    }

    @Override
    public void show() {
        super.show();
    }
}
