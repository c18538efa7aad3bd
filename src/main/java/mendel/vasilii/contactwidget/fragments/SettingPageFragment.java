/*
 * Shows one settings page for a widget type: a vertical list of six icon variants. Each row
 * previews contact, call and SMS icons and carries a radio mark for the variant stored in
 * ContactWidgetDatabase. Tapping a row's radio button moves the mark, stores that variant for this
 * widget type and reports the type to the hosting ContactWidgetSettingsActivity. The widget type
 * arrives through the arguments set by newInstance, and the stored variant is read each time the
 * view is created.
 */
package mendel.vasilii.contactwidget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.activity.ContactWidgetSettingsActivity;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

public class SettingPageFragment extends Fragment {

    /**
     * Argument key for the widget type. It is written by newInstance and read in onCreate.
     */
    protected static final String TYPE_WIDGET = "type_widget";

    /**
     * Number of icon variants listed. Rows are positions 0 to 5, and each position is used
     * directly as the variant id.
     */
    protected static final int COUNT_ICONS_TYPE = 6;

    // Тип текущего виджета
    protected int mTypeWidget;
    // Id текущей выбранной иконки
    protected int mCurrentSelect;
    protected RecyclerView mRecyclerView;
    protected IconsAdapter mAdapter;

    /**
     * Passes the type through the arguments bundle, which the framework restores when it recreates
     * the fragment.
     */
    public static SettingPageFragment newInstance(int typeWidget) {
        SettingPageFragment fragment = new SettingPageFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_WIDGET, typeWidget);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to type 0, the 1x1 page, when the key is absent.
        mTypeWidget = getArguments().getInt(TYPE_WIDGET, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.recycler_view_layout, container, false);

        // Read before the adapter is attached, so the first bind already marks the stored variant.
        mCurrentSelect = ContactWidgetDatabase.getInstance(getActivity()).getTypeIcon(mTypeWidget);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false));
        mAdapter = new IconsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    private class IconsAdapter extends RecyclerView.Adapter<IconsHolder> {

        @NonNull
        @Override
        public IconsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.setting_recycler_item,
                    parent, false);
            return new IconsHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull IconsHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return COUNT_ICONS_TYPE;
        }
    }

    private class IconsHolder extends RecyclerView.ViewHolder {

        protected ImageButton mRadioButton;

        protected ImageView mViewContact;
        protected ImageView mViewCall;
        protected ImageView mViewSms;

        // Id того варианта иконок, который управляется в текущем Holder
        protected int mIconsType;

        public IconsHolder(@NonNull View itemView) {
            super(itemView);
            mRadioButton = itemView.findViewById(R.id.radio_button);
            mRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Если были нажаты на уже выбранную иконку, то выходим ничего не изменяя
                    if (mCurrentSelect == mIconsType) return;

                    // Example: with variant 1 marked, tapping row 4 keeps previous = 1 and marks
                    // 4. Rows 1 and 4 are then rebound, which redraws both radio images. This
                    // relies on a row's position being equal to its variant id.
                    int previous = mCurrentSelect;
                    mCurrentSelect = mIconsType;
                    mAdapter.notifyItemChanged(previous);
                    mAdapter.notifyItemChanged(mCurrentSelect);

                    ((ContactWidgetSettingsActivity) getActivity()).editWidgets(mTypeWidget);
                    // The choice is stored at tap time, not when the update button is pressed.
                    ContactWidgetDatabase.getInstance(getActivity())
                            .setTypeIcon(mTypeWidget, mCurrentSelect);

                }
            });
            mViewContact = itemView.findViewById(R.id.view_contact);
            mViewCall = itemView.findViewById(R.id.view_call);
            mViewSms = itemView.findViewById(R.id.view_sms);

        }

        /**
         * Runs on every rebind, including those triggered by notifyItemChanged, so mIconsType and
         * the radio image follow the current position and selection.
         */
        public void bind(int iconsType) {
            mIconsType = iconsType;
            // Keys read below: 2 for the contact view, 0 for call, 1 for SMS.
            Map<Integer, Integer> icons = TypeIconsData.getIcons(mTypeWidget, iconsType);

            // Устанавливаем соответсвующие вид для Holder
            mViewContact.setImageResource(icons.get(2));
            mViewCall.setImageResource(icons.get(0));
            mViewSms.setImageResource(icons.get(1));

            // Отмечаем, выбрана ли расцветка Holder'a
            if (mCurrentSelect == iconsType) {
                mRadioButton.setImageResource(R.drawable.ic_radio_checked);
            } else {
                mRadioButton.setImageResource(R.drawable.ic_radio_unchecked);
            }
        }

    }
}
