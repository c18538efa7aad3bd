/*
 * Shows a scrolling list of the placed home-screen widgets of one kind, chosen by an integer type
 * given to newInstance. On create it loads the stored rows for that type, deletes from the
 * database any row whose id the widget manager no longer reports, and starts the image downloader
 * thread. That thread's callback redraws a row once its image arrives. Each row reads its widget's
 * data from the database by id whenever it is bound. A tap opens the matching configure screen for
 * a result, and a long press offers a delete action that removes the row, asks the provider to
 * update that widget and reloads the list.
 */
package mendel.vasilii.contactwidget.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.ContactWidget1Provider;
import mendel.vasilii.contactwidget.ContactWidgetProvider;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.activity.ConfigureActivity1x1;
import mendel.vasilii.contactwidget.activity.ConfigureActivity2x2;
import mendel.vasilii.contactwidget.activity.ConfigureActivity4x1;
import mendel.vasilii.contactwidget.activity.GroupConfigureActivity;
import mendel.vasilii.contactwidget.async.ImageDownloader;
import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.ContactWidgetBasic;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.providers.ContactWidget2x2Provider;
import mendel.vasilii.contactwidget.providers.GroupWidgetProvider;

public class WidgetsPageFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private WidgetAdapter mAdapter;
    private List<ContactWidgetBasic> mListData;
    private ImageDownloader mImageDownloader;

    /**
     * Ids the AppWidgetManager reports for the provider of the current type; verify keeps only
     * stored rows whose uuid appears here.
     */
    private int[] mIds;

    /**
     * Selects provider, table and configure screen in every switch below: 0 is 1x1, 1 is 4x1, 2 is
     * 2x2 and 3 is group.
     */
    private int mTypeWidget;
    /**
     * Request code for the configure screens; a result with this code only triggers a redraw, and
     * its result code is not looked at.
     */
    protected static final int REQUEST_UPDATE = 15;
    protected static final String TYPE_WIDGET = "type_widget";


    /**
     * The type travels in the arguments bundle, so a fragment re-created by the fragment manager
     * gets the same type back in onCreate.
     */
    public static WidgetsPageFragment newInstance(int type) {
        WidgetsPageFragment fragment = new WidgetsPageFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_WIDGET, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type argument falls back to 0, the 1x1 list.
        mTypeWidget = getArguments().getInt(TYPE_WIDGET, 0);
        // Loading here, before onCreateView builds the adapter, means getItemCount already has a
        // list to count.
        updateAllData();

        // A Handler built with no arguments is bound to the looper of the calling thread, which in
        // onCreate is the main thread.
        Handler handler = new Handler();
        mImageDownloader = new ImageDownloader<WidgetHolder>(getActivity(), handler);
        mImageDownloader.setDownloadListener(new ImageDownloader.DownloadListener<WidgetHolder>() {
            @Override
            public void onDownloaded(WidgetHolder target, ContactWidgetBasic contactWidgetBasic) {
                // A download can finish after the fragment has been detached, so a late result is
                // dropped instead of touching its views.
                if (isAdded()) {
                    target.updateData(contactWidgetBasic);
                }
            }
        });
        mImageDownloader.start();
        mImageDownloader.getLooper();
    }

    /**
     * Picks the provider and the stored list for the current type, then prunes stale rows; called
     * on create and again after each delete.
     */
    private void updateAllData() {
        ContactWidgetDatabase database = ContactWidgetDatabase.getInstance(getActivity());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());

        switch (mTypeWidget) {
            case 0:
                mIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
                        ContactWidget1Provider.class));
                mListData = database.getListWidgets1x1();
                break;
            case 1:
                mIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
                        ContactWidgetProvider.class));
                mListData = database.getListWidgets4x1();
                break;
            case 2:
                mIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
                        ContactWidget2x2Provider.class));
                mListData = database.getListWidgets2x2();
                break;
            case 3:
                mIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
                        GroupWidgetProvider.class));
                // Group widgets have no rows in this list.
                mListData = new ArrayList<>();
                break;
            default:
                break;
        }

        verify();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests point at holders of the view being destroyed, so they are dropped here;
        // the thread itself lives until onDestroy.
        mImageDownloader.clearQueue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the downloader thread that onCreate started.
        mImageDownloader.quit();
    }

    /**
     * For each stored row, a linear search over mIds decides whether the widget is still placed;
     * rows without a match are deleted from their table and left out of the new list. Example:
     * stored uuids 5 and 7 with mIds {7} deletes row 5 and leaves a list holding only 7. Type 3
     * has no case because its list is always empty.
     */
    private void verify() {
        List<ContactWidgetBasic> tempData = new ArrayList<>();

        ContactWidgetDatabase database = ContactWidgetDatabase.getInstance(getActivity());

        for (ContactWidgetBasic data : mListData) {

            boolean exists = false;
            for (int id : mIds) {
                if (data.getUuid() == id) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                switch (mTypeWidget) {
                    case 0:
                        database.deleteContactWidget1x1(data.getUuid());
                        break;
                    case 1:
                        database.deleteContactWidget4x1(data.getUuid());
                        break;
                    case 2:
                        database.deleteContactWidget2x2(data.getUuid());
                        break;
                }
            } else {
                tempData.add(data);
            }
        }

        // The adapter reads this field on each call, so swapping in the filtered list is enough
        // for the next redraw.
        mListData = tempData;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view_layout,
                container,
                false);

        // The adapter holds no copy of the data; it indexes mListData directly.
        mAdapter = new WidgetAdapter();

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false));
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPDATE) {
            // Rebinding reads each row again from the database, so edits made on the configure
            // screen show up without reloading the list.
            mAdapter.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private class WidgetAdapter extends RecyclerView.Adapter<WidgetHolder> {

        @NonNull
        @Override
        public WidgetHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.widget_list_item, viewGroup, false);
            return new WidgetHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetHolder widgetHolder, int i) {
            // The stored uuid is narrowed to int to match AppWidgetManager ids, the same ids the
            // configure screens and delete code take.
            widgetHolder.bind((int) mListData.get(i).getUuid());
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }
    }

    private class WidgetHolder extends RecyclerView.ViewHolder {
        private TextView mContactName;
        private TextView mPhoneNumber;
        private TextView mColor;
        private ImageView mPhoto;

        /**
         * Widget id of the row this holder last showed; the click handlers read it at event time,
         * so a recycled holder acts on its current row.
         */
        private int mId;

        WidgetHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent stays null for an unknown type, and then nothing is started.
                    Intent intent = null;
                    switch (mTypeWidget) {
                        case 0:
                            intent = ConfigureActivity1x1.newIntent(getActivity(), mId);
                            break;
                        case 1:
                            intent = ConfigureActivity4x1.newIntent(getActivity(), mId);
                            break;
                        case 2:
                            intent = ConfigureActivity2x2.newIntent(getActivity(), mId);
                            break;
                        case 3:
                            intent = GroupConfigureActivity.getSettingIntent(getActivity(), mId);
                            break;
                    }

                    if (intent != null) {
                        startActivityForResult(intent, REQUEST_UPDATE);

                        // Called right after starting the screen so the slide-in animation
                        // replaces the default transition.
                        getActivity().overridePendingTransition(R.anim.in_right, R.anim.out_left);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the first entry of the actions array does anything, and it deletes;
                    // choosing any other entry just closes the dialog.
                    String[] items = getResources().getStringArray(R.array.actions);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                deleteData();
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }
            });

            mContactName = itemView.findViewById(R.id.text_contact);
            mPhoneNumber = itemView.findViewById(R.id.phone_number);
            mColor = itemView.findViewById(R.id.text_color);
            mPhoto = itemView.findViewById(R.id.photo);
        }

        /**
         * For types 0 to 2, removes the stored row, then sends ACTION_APPWIDGET_UPDATE with this
         * single id directly to that type's provider. For type 3 nothing is deleted or sent, but
         * the list is still reloaded.
         */
        private void deleteData() {
            Intent intent = null;
            switch (mTypeWidget) {
                case 0:
                    ContactWidgetDatabase database = ContactWidgetDatabase.getInstance(getActivity());
                    database.deleteContactWidget1x1(mId);
                    intent = new Intent(getActivity().getApplicationContext(), ContactWidget1Provider.class);
                    break;
                case 1:
                    database = ContactWidgetDatabase.getInstance(getActivity());
                    database.deleteContactWidget4x1(mId);
                    intent = new Intent(getActivity().getApplicationContext(), ContactWidgetProvider.class);
                    break;
                case 2:
                    database = ContactWidgetDatabase.getInstance(getActivity());
                    database.deleteContactWidget2x2(mId);
                    intent = new Intent(getActivity().getApplicationContext(), ContactWidget2x2Provider.class);
                    break;
            }

            if (intent != null) {
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The update extra is an array, so the one id is wrapped in a single-element
                // array.
                int[] ids = new int[]{mId};
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getActivity().getApplicationContext().sendBroadcast(intent);
            }

            // The deleted row is no longer read from the database, so the reloaded list drops it
            // even though the widget id is still reported.
            updateAllData();
            mAdapter.notifyDataSetChanged();
        }

        /**
         * mId must be set before the setData methods run, since they read the row by mId and queue
         * this holder for its image.
         */
        public void bind(int id) {
            mId = id;
            switch (mTypeWidget) {
                case 0:
                    setData1x1();
                    break;
                case 1:
                    setData4x1();
                    break;
                case 2:
                    setData2x2();
                    break;
            }
        }

        /**
         * Called from the downloader's listener with the loaded data; a row without a photo falls
         * back to the default contact circle.
         */
        public void updateData(ContactWidgetBasic data) {
            if (data.getPhoto() != null) {
                mPhoto.setImageBitmap(data.getPhoto());
            } else {
                mPhoto.setImageResource(R.drawable.button_contact_circle);
            }

            mContactName.setText(data.getName());
        }

        private void setData1x1() {
            ContactWidget1Data data = ContactWidgetDatabase
                    .getInstance(getActivity())
                    .getContactWidget1x1(mId);

            // Queued before the views are filled; when the download finishes, updateData
            // overwrites the photo and name set below.
            mImageDownloader.queueImage(this, data);

            mContactName.setText(data.getName());
            mPhoneNumber.setText(data.getPhone());

            // A white drawable and the stored color are passed to ImageEdit.bitmapToColor, and the
            // returned bitmap becomes the swatch background.
            Bitmap bitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.color_white);

            Bitmap newBitmap = ImageEdit.bitmapToColor(bitmap, data.getColor());

            BitmapDrawable drawable = new BitmapDrawable(getResources(), newBitmap);
            mColor.setBackground(drawable);

            // A stored photo is shown at once; otherwise the row waits for the downloader result.
            if (data.getPhoto() != null) {
                mPhoto.setImageBitmap(data.getPhoto());
            }
        }

        private void setData4x1() {
            ContactWidgetData data = ContactWidgetDatabase
                    .getInstance(getActivity())
                    .getContactWidget4x1(mId);

            // Same flow as the 1x1 row, with the 4x1 table and a text color chosen for the swatch
            // label.
            mImageDownloader.queueImage(this, data);

            mContactName.setText(data.getName());
            mPhoneNumber.setText(data.getPhone());

            Bitmap bitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.color_white);

            Bitmap newBitmap = ImageEdit.bitmapToColor(bitmap, data.getColor());

            BitmapDrawable drawable = new BitmapDrawable(getResources(), newBitmap);

            // A font color value of 6 gets black label text, and any other value gets white.
            if (data.getFColor() == 6) {
                mColor.setTextColor(Color.BLACK);
            } else {
                mColor.setTextColor(Color.WHITE);
            }

            mColor.setBackground(drawable);

            if (data.getPhoto() != null) {
                mPhoto.setImageBitmap(data.getPhoto());
            }
        }

        private void setData2x2() {
            ContactWidgetData2x2 data = ContactWidgetDatabase
                    .getInstance(getActivity())
                    .getContactWidget2x2(mId);

            // Same flow as the 1x1 row, reading from the 2x2 table.
            mImageDownloader.queueImage(this, data);

            mContactName.setText(data.getName());
            mPhoneNumber.setText(data.getPhone());

            Bitmap bitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.color_white);

            Bitmap newBitmap = ImageEdit.bitmapToColor(bitmap, data.getColor());

            BitmapDrawable drawable = new BitmapDrawable(getResources(), newBitmap);
            mColor.setBackground(drawable);

            if (data.getPhoto() != null) {
                mPhoto.setImageBitmap(data.getPhoto());
            }
        }
    }
}
