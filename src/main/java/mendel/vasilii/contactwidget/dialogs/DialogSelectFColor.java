/*
 * Offers a two-row list, white and black, for the widget's text colour on the 4x1 configuration
 * screen. Each row's string resource id drives ColorHolder.bind, which sets the label, the swatch
 * drawable and the ContactWidgetData colour code. Tapping a row passes that code and the shown
 * drawable to ConfigureActivity4x1.setFColor and closes the dialog.
 */
package mendel.vasilii.contactwidget.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.activity.ConfigureActivity4x1;
import mendel.vasilii.contactwidget.data.ContactWidgetData;

public class DialogSelectFColor extends Dialog {

    protected RecyclerView mRecyclerView;
    protected ColorAdapter mAdapter;

    /**
     * Holds string resource ids, not colour values; the ids double as the keys that bind switches
     * on.
     */
    protected List<Integer> mColors = new ArrayList<>();
    protected ConfigureActivity4x1 mConfigureActivity;

    public DialogSelectFColor(@NonNull Context context) {
        super(context);
        mColors.add(R.string.white);
        mColors.add(R.string.black);

        // The context must be a ConfigureActivity4x1, or the cast throws ClassCastException.
        mConfigureActivity = (ConfigureActivity4x1) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);
        setTitle(R.string.select_color);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new ColorAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorHolder>{

        @NonNull
        @Override
        public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.holder_item, parent, false);
            return new ColorHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorHolder holder, int position) {
            holder.bind(mColors.get(position));
        }

        @Override
        public int getItemCount() {
            return mColors.size();
        }
    }

    private class ColorHolder extends RecyclerView.ViewHolder {
        protected ImageButton mImageButton;
        protected TextView mTextView;
        /**
         * Per-holder colour code, rewritten on every bind because RecyclerView reuses holders for
         * other rows.
         */
        protected int mColor;

        public ColorHolder(@NonNull View itemView) {
            super(itemView);
            mImageButton = itemView.findViewById(R.id.m_image);
            // With clicks disabled on the image, a tap on it is left to the row listener set
            // below.
            mImageButton.setClickable(false);
            mTextView = itemView.findViewById(R.id.m_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mColor and the drawable set by the latest bind, so the values match
                    // the row on screen.
                    mConfigureActivity.setFColor(mColor, mImageButton.getDrawable());
                    dismiss();
                }
            });
        }

        public void bind(Integer res){
            mTextView.setText(res);
            Drawable drawable = null;
            // 5 and 6 are the widget's white and black text colour codes
            switch (res){
                case R.string.white:
                    mColor= ContactWidgetData.WHITE;
                    drawable = getContext().getResources().getDrawable(R.drawable.color_white);
                    break;
                case R.string.black:
                    mColor=ContactWidgetData.BLACK;
                    drawable = getContext().getResources().getDrawable(R.drawable.color_black);
                    break;
            }
            // An id other than these two leaves drawable null, which clears the image, and keeps
            // mColor from the previous bind.
            mImageButton.setImageDrawable(drawable);
        }
    }
}
