/*
 * Lists messenger names in a dialog and reports the tapped one to the configure screen that opened
 * it. The constructor records the names, a screen type (TYPE_4x1, TYPE_2x2 or TYPE_GROUP) and a
 * number. Each row shows a name with an icon chosen in bind. A tap casts the stored context to the
 * activity that the type names, calls it with the row's text and then dismisses the dialog.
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

import java.util.List;

import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.activity.ConfigureActivity2x2;
import mendel.vasilii.contactwidget.activity.ConfigureActivity4x1;
import mendel.vasilii.contactwidget.activity.GroupConfigureActivity;
import mendel.vasilii.contactwidget.data.TypeIconsData;

public class DialogSelectMessenger extends Dialog {

    public static final int TYPE_4x1 = 0;
    public static final int TYPE_2x2 = 1;
    public static final int TYPE_GROUP = 2;

    protected RecyclerView mRecyclerView;
    protected MessengerAdapter mAdapter;

    /**
     * The adapter reads this list directly for its size and rows, so it must not be null.
     */
    protected List<String> mMessengers;
    protected int mType = TYPE_4x1;
    /**
     * Passed unchanged to setAction for the 2x2 and group screens; the 4x1 screen does not receive
     * it.
     */
    protected int mNum = 0;
    /**
     * Kept for the casts in the click handler; it must be the activity type that mType names, or
     * the cast throws ClassCastException.
     */
    protected Context mContext;

    public DialogSelectMessenger(@NonNull Context context, List<String> messengers, int type, int num) {
        super(context);
        this.mMessengers = messengers;
        this.mNum = num;
        this.mType = type;

        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);
        setTitle(R.string.select_messenger);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter  = new MessengerAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    private class MessengerAdapter extends RecyclerView.Adapter<MessengerHolder>{

        @NonNull
        @Override
        public MessengerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.holder_item, parent, false);
            return new MessengerHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MessengerHolder holder, int position) {
            holder.bind(mMessengers.get(position));
        }

        @Override
        public int getItemCount() {
            return mMessengers.size();
        }
    }

    private class MessengerHolder extends RecyclerView.ViewHolder {
        protected ImageButton mImageButton;
        protected TextView mTextView;

        public MessengerHolder(@NonNull View itemView) {
            super(itemView);
            mImageButton = itemView.findViewById(R.id.m_image);
            mImageButton.setClickable(false);
            mTextView = itemView.findViewById(R.id.m_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row text equals the name given to bind, so the activity gets the
                    // original list entry. A type outside the three constants calls nothing and
                    // only closes the dialog.
                    switch (mType) {
                        case TYPE_4x1:
                            ((ConfigureActivity4x1) mContext).setMessenger(mTextView.getText().toString(),
                                    mImageButton.getDrawable());
                            break;
                        case TYPE_2x2:
                            ((ConfigureActivity2x2) mContext).setAction(mTextView.getText().toString(), mNum);
                            break;
                        case TYPE_GROUP:
                            ((GroupConfigureActivity) mContext).setAction(mTextView.getText().toString(), mNum);
                            break;
                    }
                    dismiss();
                }
            });
        }

        public void bind(String name){
            mTextView.setText(name);
            Drawable drawable = null;
            // Two fixed names map to built-in icons; every other name is resolved to a drawable
            // resource through TypeIconsData.getBasicMessenger.
            if(name.equals("standard messenger")) drawable =
                    getContext().getResources().getDrawable(R.drawable.ic_message_blue);
            else if(name.equals("call")) drawable = getContext().getResources().getDrawable(R.drawable.ic_phone_blue);
            else drawable = getContext().getResources().getDrawable(TypeIconsData.getBasicMessenger(name));


            // If the lookup yields null, the blue message icon is shown, so each row still gets an
            // image.
            if(drawable == null) drawable = getContext().getResources().getDrawable(R.drawable.ic_message_blue);
            mImageButton.setImageDrawable(drawable);
        }
    }
}
