/*
 * Lets the user pick an RGB colour through three linked editors (red, green and blue seek bars, a
 * hex text field and three decimal text fields) with a swatch preview, and hands the result to the
 * hosting context on OK. Every edit funnels into setColor, which splits the value into mRed,
 * mGreen and mBlue, repaints the swatch and rewrites the other editors. The flags mSeekEdit,
 * mTextEdit and mMainEdit mark which editor is driving the change. setColor then skips rewriting
 * that editor, and the listeners of the editors it does rewrite return at once instead of feeding
 * the change back. insertColor must be called before the dialog is shown for its colour to appear.
 */
package mendel.vasilii.contactwidget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.interfaces.SetColorInterface;

public class DialogColorPicker extends Dialog {

    /**
     * The hosting context, cast in the constructor; it receives the chosen colour and the tinted
     * bitmap on OK.
     */
    protected SetColorInterface mSetColorInterface;

    protected View mViewColor;
    protected SeekBar mSeekRed;
    protected SeekBar mSeekGreen;
    protected SeekBar mSeekBlue;

    protected EditText mTextColor;
    protected EditText mTextRed;
    protected EditText mTextGreen;
    protected EditText mTextBlue;

    protected Button mButtonOk;
    protected Button mButtonCancel;

    protected int mRed;
    protected int mGreen;
    protected int mBlue;

    /**
     * All three flags start true so that the first setColor in onCreate writes every editor while
     * each listener it triggers returns early; onCreate clears them afterwards.
     */
    protected boolean mSeekEdit = true;
    protected boolean mTextEdit = true;
    protected boolean mMainEdit = true;


    public DialogColorPicker(@NonNull Context context) {
        super(context);
        // Throws ClassCastException if the context does not implement SetColorInterface.
        mSetColorInterface = (SetColorInterface) context;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_dialog);
        setTitle(R.string.select_color);

        mViewColor = findViewById(R.id.color_view);

        mSeekRed = findViewById(R.id.red_color);
        mSeekRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips progress changes made by setColor on behalf of the text editors or during
                // setup; only moves made while both other flags are clear start a new update.
                if(mTextEdit || mMainEdit) return;
                // Marking the seek bars as the source keeps setColor from resetting their
                // progress, and makes the text watchers it triggers return early.
                mSeekEdit = true;
                setColor(Color.rgb(progress, mGreen, mBlue));
                mSeekEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekGreen = findViewById(R.id.green_color);
        mSeekGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(mTextEdit || mMainEdit) return;
                mSeekEdit = true;
                setColor(Color.rgb(mRed, progress, mBlue));
                mSeekEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBlue = findViewById(R.id.blue_color);
        mSeekBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(mTextEdit ||  mMainEdit) return;
                mSeekEdit = true;
                setColor(Color.rgb(mRed, mGreen, progress));
                mSeekEdit = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mTextColor = findViewById(R.id.color_text);
        mTextColor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignores rewrites coming from the seek bars or the decimal fields; text shorter
                // than six characters is treated as an unfinished entry and left alone.
                if(mTextEdit || mSeekEdit) return;
                String text=s.toString();
                if (text.length() < 6) return;
                // With mMainEdit set, setColor leaves the hex field as typed, so the caret is not
                // disturbed, and the seek and decimal listeners it triggers return.
                mMainEdit = true;
                try {
                    // Base-16 parse, e.g. "336699" gives 0x336699 and "ff336699" keeps its alpha
                    // digits; setColor drops any alpha bits. Text that does not parse, or exceeds
                    // eight digits, shows grey instead.
                    int color = Integer.parseUnsignedInt(text, 16);
                    setColor(color);
                } catch(Exception e){
                    setColor(Color.GRAY);
                }
                mMainEdit = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        mTextRed = findViewById(R.id.text_red);
        mTextRed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.length() < 1) return;
                // The value must lie in 0 to 255 before it replaces the red component; for example
                // "300" is ignored and the other editors keep their values.
                int criterion = Integer.parseInt(text);
                if (criterion < 0 || criterion > 255 || mMainEdit || mSeekEdit) return;
                // setColor then rewrites the hex field and the seek bars but not these three
                // fields, so what the user is typing is not overwritten.
                mTextEdit = true;
                setColor(Color.rgb(criterion, mGreen, mBlue));
                mTextEdit = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mTextGreen = findViewById(R.id.text_green);
        mTextGreen.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.length() < 1) return;
                int criterion = Integer.parseInt(text);
                if (criterion < 0 || criterion > 255 || mMainEdit || mSeekEdit) return;
                mTextEdit = true;
                setColor(Color.rgb(mRed, criterion, mBlue));
                mTextEdit = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTextBlue = findViewById(R.id.text_blue);
        mTextBlue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.length() < 1) return;
                int criterion = Integer.parseInt(text);
                if (criterion < 0 || criterion > 255 || mMainEdit || mSeekEdit) return;
                mTextEdit = true;
                setColor(Color.rgb(mRed, mGreen, criterion));
                mTextEdit = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mButtonOk = findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decodes the white swatch drawable and passes it with the chosen colour to
                // ImageEdit.bitmapToColor; the host receives both the colour and that bitmap.
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_white);
                Bitmap recolored = ImageEdit.bitmapToColor(bitmap, Color.rgb(mRed, mGreen, mBlue));
                // Color.rgb yields a fully opaque value, e.g. red 0x33, green 0x66, blue 0x99
                // gives 0xFF336699.
                mSetColorInterface.setColor(Color.rgb(mRed, mGreen, mBlue),  recolored);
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

        // Initial sync: with all three flags still true, isAll makes setColor write every editor,
        // and each listener fired by those writes returns early.
        setColor(Color.rgb(mRed, mGreen, mBlue));
        // Listeners react to user input only after these flags are cleared, so this must come
        // after the sync.
        mMainEdit = false;
        mTextEdit = false;
        mSeekEdit = false;
    }

    /**
     * Stores only the three colour bytes, dropping alpha, and touches no view; the values are
     * displayed by the setColor call at the end of onCreate, so call this before show(). For
     * example 0xFF336699 gives 0x33, 0x66 and 0x99.
     */
    public void insertColor(int color){
        mRed = (color >> 16) & 0xFF;
        mGreen = (color >> 8) & 0xFF;
        mBlue = (color >> 0) & 0xFF;
    }


    protected void setColor(int color){
        Log.d("MyTag", "color = " + color + " hex = " + Integer.toHexString(color));
        // Shifts and masks pick bytes 2, 1 and 0, so any alpha in the top byte is ignored:
        // 0x80336699 gives red 0x33, green 0x66, blue 0x99.
        mRed = (color >> 16) & 0xFF;
        mGreen = (color >> 8) & 0xFF;
        mBlue = (color >> 0) & 0xFF;

        // The swatch always shows the colour fully opaque.
        mViewColor.setBackgroundColor(Color.rgb(mRed, mGreen, mBlue));

        // True only during the initial call from onCreate, when every flag is still set; then
        // every editor is written.
        boolean isAll = mSeekEdit && mMainEdit && mTextEdit;

        // The hex field gets the unpadded hex of the argument. After a seek or decimal edit the
        // argument comes from Color.rgb and has full alpha, so red 0x33, green 0x66, blue 0x99
        // shows "ff336699".
        if(!mMainEdit ||  isAll) mTextColor.setText(Integer.toHexString(color));
        if(!mTextEdit || isAll){
            mTextRed.setText(mRed + "");
            mTextGreen.setText(mGreen + "");
            mTextBlue.setText(mBlue + "");
        }
        if(!mSeekEdit || isAll){
            mSeekRed.setProgress(mRed);
            mSeekGreen.setProgress(mGreen);
            mSeekBlue.setProgress(mBlue);
        }
    }
}
