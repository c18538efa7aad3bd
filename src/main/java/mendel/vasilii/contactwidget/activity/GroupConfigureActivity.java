/*
 * Builds or edits a home-screen group widget: a three-column grid of contacts, each with a phone
 * number and an action, plus one color shared by the whole widget. onCreate picks the mode. With
 * no "type" extra it starts a fresh GroupWidgetData in the saved current color; otherwise it loads
 * the stored data for "widget_id" and refreshes each item from the contacts provider. Tapping a
 * cell records its index in mCurrentItem and goes through selectContact, and onActivityResult then
 * fills or appends that item. The done button stores the data through ContactWidgetDatabase and
 * either builds the widget views (setWidget) or broadcasts an update to GroupWidgetProvider
 * (updateWidget).
 */
package mendel.vasilii.contactwidget.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.AdHandler;
import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.NetworkHelper;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.GroupItemData;
import mendel.vasilii.contactwidget.data.GroupWidgetData;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.dialogs.DialogColorPicker;
import mendel.vasilii.contactwidget.dialogs.DialogColorPickerNew;
import mendel.vasilii.contactwidget.dialogs.DialogSelectMessenger;
import mendel.vasilii.contactwidget.dialogs.DialogToPlayMarket;
import mendel.vasilii.contactwidget.interfaces.SetColorInterface;
import mendel.vasilii.contactwidget.providers.GroupWidgetProvider;
import mendel.vasilii.contactwidget.services.GroupWidgetService;

/**
 * The color dialogs report back through the SetColorInterface methods, setColor and showOldDialog,
 * which both act on this activity's state.
 */
public class GroupConfigureActivity extends AppCompatActivity implements SetColorInterface {
    /**
     * Request codes that onActivityResult uses to tell its two result formats apart: a content URI
     * for CONTACT_PICK_RESULT, and string extras from SelectContactActivity for
     * LOCAL_CONTACT_PICK_RESULT.
     */
    private static final int CONTACT_PICK_RESULT = 1;
    private static final int LOCAL_CONTACT_PICK_RESULT = 2;
    /**
     * Extra keys written by getSettingIntent; onCreate treats any non-null TYPE value as edit
     * mode.
     */
    private static final String WIDGET_ID = "widget_id";
    private static final String TYPE = "type";
    private static final String TYPE_SETTING = "setting";

    /**
     * Permission request codes routed by onRequestPermissionsResult; selectContact asks with
     * REQUEST_ALL.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_CALL = 1;


    /**
     * Comes from EXTRA_APPWIDGET_ID when the host starts configuration, or from WIDGET_ID in edit
     * mode; it stays at the field default 0 when the intent has no extras.
     */
    protected int mAppWidgetId;
    /**
     * Null means a new widget is being configured; non-null means an existing one is being edited.
     */
    protected String mType;

    protected RecyclerView mRecyclerView;
    protected GroupItemAdapter mAdapter;
    /**
     * The single model shared by the adapter, the holders, the dialog callbacks and the save
     * methods; all of them read and change the same items list.
     */
    protected GroupWidgetData mWidgetData;

    /**
     * Index of the cell being edited, set before the picker starts and reset to -1 once a result
     * is applied. Any value outside 0..size-1 means append: with 3 items, tapping the add cell
     * sets 3, and onActivityResult adds a new item at index 3.
     */
    protected int mCurrentItem = -1;
    protected ImageButton mColor;
    protected Button mButtonAdd;
    protected Button mButtonCancel;

    protected AdView mAdView;
    protected AdHandler mHandler;

    /**
     * setWidget attaches this intent to the widget's settings button, so reopening from the widget
     * lands in edit mode for that id.
     */
    public static Intent getSettingIntent(Context context, int widgetId){
        Intent intent = new Intent(context, GroupConfigureActivity.class);
        intent.putExtra(TYPE, TYPE_SETTING);
        intent.putExtra(WIDGET_ID, widgetId);
        return intent;
    }


    /**
     * Opens the older picker seeded with the saved preference color, not with this widget's color.
     */
    @Override
    public void showOldDialog() {
        int oldColor = QueryPreference.getCurrentColor(this);
        DialogColorPicker dialog = new DialogColorPicker(this);
        dialog.insertColor(oldColor);
        dialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_configure_layout);

        mAdView = findViewById(R.id.ad_view);
        mHandler = new AdHandler(mAdView);
        // The ad view's visibility is posted through AdHandler before the rest of the screen is
        // set up.
        showAdMob(isAdShow());

        mButtonAdd = findViewById(R.id.done);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // EXTRA_APPWIDGET_ID missing from non-null extras yields INVALID_APPWIDGET_ID.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        mType = intent.getStringExtra(TYPE);
        if (mType != null){
            // Edit mode replaces any host id with the WIDGET_ID extra, which defaults to 0.
            mAppWidgetId = intent.getIntExtra(WIDGET_ID, 0);
            mWidgetData = ContactWidgetDatabase.getInstance(this).getWidgetData(mAppWidgetId);
            // getData reloads each item's name, photo and phone from the contacts provider;
            // without READ_CONTACTS it returns early, so stored values are shown as they are.
            for (GroupItemData data : mWidgetData.getItems()){
                getData(data, this);
                Log.d("MyTag", "itemName="+data.getName());
            }
            mButtonAdd.setText(R.string.update);
        }else {
            mWidgetData = new GroupWidgetData();
            mWidgetData.setColor(QueryPreference.getCurrentColor(this));
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        // The adapter reports one more position than there are items, so the grid always ends with
        // an add cell.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new GroupItemAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mColor = findViewById(R.id.color);
        Bitmap mapImg = BitmapFactory.decodeResource(getResources(), R.drawable.color_white);
        // The white swatch drawable is tinted to the widget's color to act as the button's
        // preview.
        mColor.setImageBitmap(ImageEdit.bitmapToColor(mapImg, mWidgetData.getColor()));
        mColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int old = QueryPreference.getCurrentColor(GroupConfigureActivity.this);

                // The net effect is that the picker always opens on mWidgetData's color: when it
                // equals the preference the two values are the same, otherwise it replaces the
                // preference.
                if (mWidgetData.getColor() != old){
                    old = mWidgetData.getColor();
                }

                DialogColorPickerNew dialogCPN = new DialogColorPickerNew(GroupConfigureActivity.this);
                dialogCPN.insertColor(old);
                dialogCPN.show();
            }
        });

        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving a widget with no contacts is refused with a toast, and the activity stays
                // open.
                if (mWidgetData.getItems().size() == 0){
                    Toast.makeText(GroupConfigureActivity.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same create-or-update choice as the REQUEST_CALL branch of
                // onRequestPermissionsResult.
                if (mType == null){
                    setWidget();
                }else {
                    updateWidget();
                }
            }
        });

        mButtonCancel = findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an app widget configuration activity, finishing with RESULT_CANCELED makes
                // the host drop the widget being placed.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        // A launch counter kept in preferences. The market dialog appears only on the launch where
        // the stored count is exactly 5, and because the value is incremented and stored on every
        // launch, that match holds once while the count only grows here.
        int count = QueryPreference.getCounts(this);
        if (count == 5){
            showMarketDialog();
        }
        count++;
        QueryPreference.setCounts(this, count);
    }

    /**
     * Ads show only when a network connection exists and the removed-ads preference is not set;
     * either check alone returns false.
     */
    protected boolean isAdShow(){
        if (!NetworkHelper.hasConnection(this)){
            return false;
        };

        if (QueryPreference.getRemovedAds(this)){
            return false;
        };
        return true;
    }

    /**
     * Stores the data first, then builds the widget's RemoteViews: a list backed by
     * GroupWidgetService, a row click template and a settings button.
     */
    protected void setWidget(){
        ContactWidgetDatabase.getInstance(this).setGroupWidget(mAppWidgetId, mWidgetData);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.group_widget_layout);
        Intent serviceIntent = new Intent(this, GroupWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Intent equality ignores extras, so copying the intent's own URI into its data makes the
        // service intent for each widget id distinct; without it, widgets would share one
        // collection adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.list_view, serviceIntent);
        setListClick(remoteViews, this, mAppWidgetId);

        Intent settingIntent = getSettingIntent(this, mAppWidgetId);
        // The negative widget id as request code keeps one settings PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes its extras when one already exists.
        PendingIntent settingPI = PendingIntent.getActivity(this, -mAppWidgetId, settingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.setting_img, settingPI);

        try {
            // On success the host receives RESULT_OK with EXTRA_APPWIDGET_ID, which it needs to
            // keep the new widget. Any exception from these calls instead shows a toast and
            // cancels.
            appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.list_view);
            appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultIntent);
            finish();
            // updateWidget stores the same data again and broadcasts ACTION_APPWIDGET_UPDATE for
            // every group widget.
            updateWidget();
        }catch (Exception exception){
            Toast.makeText(getApplicationContext(), R.string.failed_to_add_widget, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sets the template the list rows fill in. Row clicks reach GroupWidgetProvider as broadcasts
     * with action ACTION_ON_CLICK. Its request code matches the settings one, but this is a broadcast and
     * that is an activity, so the two PendingIntents don't collide.
     */
    protected void setListClick(RemoteViews remoteViews, Context context, int appWidgetId){
        Intent intent = new Intent(context, GroupWidgetProvider.class);
        intent.setAction(GroupWidgetProvider.ACTION_ON_CLICK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list_view, pendingIntent);
    }

    /**
     * Saves the data, then sends GroupWidgetProvider an explicit ACTION_APPWIDGET_UPDATE carrying
     * the ids of all its instances, not only this one, and closes the screen.
     */
    protected void updateWidget(){
        ContactWidgetDatabase.getInstance(this).setGroupWidget(mAppWidgetId, mWidgetData);
        Intent intent = new Intent(getApplicationContext(), GroupWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName componentName = new ComponentName(getApplication(), GroupWidgetProvider.class);
        int [] ids = appWidgetManager.getAppWidgetIds(componentName);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getApplicationContext().sendBroadcast(intent);
        finish();
    }

    /**
     * Refreshes one stored item in place from the contacts provider. Photos fall back in order:
     * the mini photo (exceptions are logged), then the full photo, then a generated green
     * placeholder. When the contact has numbers, a stored number that is still among them is kept;
     * a missing, null or empty one becomes the first number. Example: stored "555" with numbers
     * ["111","555"] is kept; with ["111"] it becomes "111".
     */
    protected void getData(GroupItemData data, Context context){
        boolean hasPermission = (PackageManager.PERMISSION_GRANTED == context
                .getPackageManager().checkPermission(android.Manifest.permission.READ_CONTACTS,
                        context.getPackageName()));
        if (!hasPermission){
            // Without READ_CONTACTS the item is left exactly as loaded from the database.
            return;
        }

        // The contact id is concatenated into the selection, giving one row per phone number of
        // that contact.
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" =" +data.getContactId();
        String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME};


        Cursor cursor = context
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, where, null, null);
        // Only the first row is used; column 1 is DISPLAY_NAME because of the projection order.
        // With no rows the item is left unchanged.
        if (cursor.moveToFirst())
        {
            data.setName(cursor.getString(1));
            String mPhone = data.getPhone();
            Bitmap bitmap = null;
            try {
                bitmap = GetContactData.getMiniPhoto(data.getContactId(), context, 2);
            }catch (Exception exceprion){
                Log.e("MyTag", "exception!", exceprion);
            }
            data.setPhoto(bitmap);
            if (bitmap == null) {
                bitmap = GetContactData.getPhoto(data.getContactId(), context, 2);
                data.setPhoto(bitmap);
            }
            if (data.getPhoto() == null){
                bitmap = ImageEdit.getGroupItem(context, getResources()
                        .getColor(R.color.colorGreen), 2, R.drawable.contact);
                data.setPhoto(bitmap);
            }

            // The && binds tighter than ||, so a null stored number is replaced whatever the list
            // holds.
            List<String> phones = getPhones(context, data);
            if (phones.size() > 0 && !phones.contains(mPhone) || mPhone == null){
                data.setPhone(phones.get(0));
            }else if (mPhone.equals("") && phones.size() > 0){
               data.setPhone(phones.get(0));
            }
        }
        cursor.close();
    }

    /**
     * Looks up the contact row by id and, only when HAS_PHONE_NUMBER is "1", collects its numbers.
     * Duplicates are dropped and first-seen order is kept. The list is empty when the contact row
     * is missing or has no numbers.
     */
    protected List<String> getPhones(Context context, GroupItemData itemData){
        Uri mContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(itemData.getContactId()));
        List<String> phones = new ArrayList<>();
        Cursor cursor_number = context.getContentResolver().query(mContactUri, null, null, null, null);
        if(cursor_number.moveToNext()){
            String id = cursor_number.getString(cursor_number
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            String phone = null;

            if (id.equalsIgnoreCase("1")){
                Cursor mPhone = context.getContentResolver().query(
                        Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + itemData.getContactId(),
                        null, null);

                while (mPhone.moveToNext()){
                    phone = mPhone.getString(mPhone.getColumnIndex(Phone.NUMBER));
                    if (!phones.contains(phone)) {
                        phones.add(phone);
                    }
                }
                mPhone.close();
            }
        }
        cursor_number.close();
        return phones;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_ALL:
                // Only index 0 is checked. For REQUEST_ALL that is READ_CONTACTS, the first
                // permission in the array selectContact requests.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted){
                    // Resumes the pick that selectContact could not start, using the same request
                    // code.
                    startActivityForResult(new Intent(this, SelectContactActivity.class),
                            LOCAL_CONTACT_PICK_RESULT);
                }else {
                    Toast.makeText(this, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CALL:
                boolean result = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // On grant, saving proceeds exactly as from the done button; on denial the screen
                // closes without saving.
                if (result){
                    if (mType == null){
                        setWidget();
                    }else {
                        updateWidget();
                    }

                }else {
                    finish();
                }
                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK){
           return;
        }
        if (requestCode == LOCAL_CONTACT_PICK_RESULT){
            // SelectContactActivity returns the id, name and has_phone flag as string extras.
            String contactId = intent.getStringExtra("contact_id");
            String mName = intent.getStringExtra("name");

            GroupItemData itemData;
            boolean added = false;
            // An in-range mCurrentItem edits that item; otherwise a new item is appended and
            // remembers mCurrentItem as its position.
            if (mCurrentItem < mWidgetData.getItems().size() && mCurrentItem >= 0){
                itemData = mWidgetData.getItems().get(mCurrentItem);
            }else {
                itemData = new GroupItemData();
                itemData.setPosition(mCurrentItem);
                mWidgetData.getItems().add(itemData);
                added = true;
            }
            // A newly picked contact always starts with the "call" action, replacing any messenger
            // chosen earlier for that cell.
            itemData.setAction("call");
            itemData.setContactId(contactId);
            itemData.setName(mName);

            String id = intent.getStringExtra("has_phone");
            Uri mContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId));
            // Same three-step photo fallback as getData, here looked up through the contact URI.
            Bitmap bitmap = GetContactData.getMiniPhoto(this, mContactUri);
            itemData.setPhoto(bitmap);

            if (itemData.getPhoto() == null) {
                bitmap = GetContactData.getPhoto(this, mContactUri);
                itemData.setPhoto(bitmap);
            }

            if (itemData.getPhoto() == null){
                bitmap = ImageEdit.getGroupItem(this, getResources()
                        .getColor(R.color.colorGreen), 2, R.drawable.contact);
                itemData.setPhoto(bitmap);
            }

            // Distinct numbers are gathered and handed to selectPhone. Its dialog works from a
            // copied array, so closing the cursor right afterwards doesn't affect it.
            if(id.equalsIgnoreCase("1")){
                Cursor mPhone = getContentResolver().query(
                        Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + itemData.getContactId(),
                        null, null);
                List<String> phones = new ArrayList<>();
                String phone;
                while (mPhone.moveToNext()){
                    phone = mPhone.getString(mPhone.getColumnIndex(Phone.NUMBER));
                    if (!phones.contains(phone)) {
                        phones.add(phone);
                    }
                }

                selectPhone(phones, itemData);
                mPhone.close();
            }

            // An item appended above is reported as inserted at the end, before the add cell.
            if (!added){
                mAdapter.notifyItemChanged(mCurrentItem);
            }else{
                mAdapter.notifyItemInserted(mWidgetData.getItems().size() - 1);
            }
            // Resets the target so a later result can't overwrite this cell.
            mCurrentItem = -1;
        }else if (requestCode == CONTACT_PICK_RESULT) {
            // Here the result is a contact URI whose row itself supplies _ID, DISPLAY_NAME and
            // HAS_PHONE_NUMBER.
            Uri result = intent.getData();
            if (result == null){
                return;
            }
            Cursor cursor = getContentResolver().query(result, null, null, null, null);
            try{
                String phone;
                if (cursor.moveToNext()){
                    GroupItemData itemData;
                    boolean added = false;
                    if (mCurrentItem < mWidgetData.getItems().size() && mCurrentItem >= 0){
                        itemData = mWidgetData.getItems().get(mCurrentItem);
                    }else {
                        itemData = new GroupItemData();
                        itemData.setPosition(mCurrentItem);
                        mWidgetData.getItems().add(itemData);
                        added = true;
                    }
                    itemData.setAction("call");
                    itemData.setContactId(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                    itemData.setName(cursor.getString(cursor.getColumnIndexOrThrow(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                    Bitmap bitmap = GetContactData.getMiniPhoto(this, result);
                    itemData.setPhoto(bitmap);
                    if (itemData.getPhoto() == null) {
                        bitmap = GetContactData.getPhoto(this, result);
                        itemData.setPhoto(bitmap);
                    }

                    if (itemData.getPhoto() == null){
                        bitmap = ImageEdit.getGroupItem(this, getResources()
                                .getColor(R.color.colorGreen), 2, R.drawable.contact);
                        itemData.setPhoto(bitmap);
                    }

                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if(id.equalsIgnoreCase("1")){
                        Cursor mPhone = getContentResolver().query(
                                Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + itemData.getContactId(),
                                null, null);

                        List<String> phoneList = new ArrayList<>();
                        while (mPhone.moveToNext()){
                            phone = mPhone.getString(mPhone.getColumnIndex(Phone.NUMBER));

                            if (!phoneList.contains(phone)) {
                                phoneList.add(phone);
                            }
                        }
                        selectPhone(phoneList, itemData);
                        mPhone.close();
                    }
                    if (!added){
                        mAdapter.notifyItemChanged(mCurrentItem);
                    }else{
                        mAdapter.notifyItemInserted(mWidgetData.getItems().size() - 1);
                    }
                    mCurrentItem = -1;
                }
            }catch (NullPointerException exception){

            }finally {
                // Runs whether the block completed or threw, so the cursor is closed on every
                // path.
                cursor.close();
            }
        }
    }


    /**
     * With no numbers only a toast appears and the phone is unchanged. With one it is set at once.
     * With several a dialog sets it later, on tap; dismissing without a choice keeps the previous
     * phone. The grid doesn't show phones, so the cell notification sent before the choice is
     * enough.
     */
    protected void selectPhone(List<String> phones, GroupItemData itemData){
        if (phones.size() == 0){
            Toast.makeText(this, R.string.no_phone, Toast.LENGTH_SHORT).show();
        }else if (phones.size() == 1){
            itemData.setPhone(phones.get(0));
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select phone");

            // A final array copy lets the listener read it, and `which` indexes it in the list's
            // order.
            final String[] data = new String[phones.size()];
            phones.toArray(data);
            builder.setItems(data, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    itemData.setPhone(data[which]);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    protected void showMarketDialog(){
        DialogToPlayMarket dialog = new DialogToPlayMarket(this);
        dialog.show();
    }

    @Override
    public void setColor(Integer colorId, Bitmap preview) {
        mWidgetData.setColor(colorId);
        QueryPreference.setCurrentColor(this, colorId);
        mColor.setImageBitmap(preview);
    }

    /**
     * Positions 0..size-1 show items and position size shows the add cell; with 2 items there are
     * 3 positions, and position 2 binds null.
     */
    private class GroupItemAdapter extends RecyclerView.Adapter<GroupItemHolder>{
        @NonNull
        @Override
        public GroupItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(GroupConfigureActivity.this);
            View view = inflater.inflate(R.layout.group_item_layout, parent, false);
            return new GroupItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupItemHolder holder, int position) {
            if (position < mWidgetData.getItems().size()){
                holder.bind(mWidgetData.getItems().get(position));
            }else {
                holder.bind(null);
            }
        }

        @Override
        public int getItemCount() {
            // The +1 is the trailing add cell.
            return (mWidgetData.getItems().size() + 1);
        }
    }

    private class GroupItemHolder extends RecyclerView.ViewHolder{
        /**
         * Null for the add cell; click handlers use it to tell the add cell from a contact cell.
         */
        protected GroupItemData mItemData;
        protected ImageView mMainView;
        protected ImageView mActionView;
        protected ImageView mActionRemove;
        protected TextView mContactName;

        public GroupItemHolder(@NonNull View itemView) {
            super(itemView);
            mMainView = itemView.findViewById(R.id.main_view);
            mMainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemData == null){
                        // The add cell targets index size, which onActivityResult treats as out of
                        // range and appends.
                        mCurrentItem = mWidgetData.getItems().size();
                    }else {
                        // Looked up at click time, so the index stays correct after earlier
                        // removals.
                        mCurrentItem = mWidgetData.getItems().indexOf(mItemData);
                    }
                    selectContact();
                }
            });
            mActionView = itemView.findViewById(R.id.action_view);
            mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemData == null){
                        Toast.makeText(GroupConfigureActivity.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                    }else{
                        List<String> accounts = GetContactData.getAccounts(GroupConfigureActivity.this, mItemData.getContactId());
                        // "call" is always the first option, ahead of the contact's messenger
                        // accounts; the item's index lets setAction update the right cell.
                        accounts.add(0, "call");

                        DialogSelectMessenger dialog = new DialogSelectMessenger(GroupConfigureActivity.this,
                                accounts, 2, mWidgetData.getItems().indexOf(mItemData));
                        dialog.show();
                    }
                }
            });
            mActionRemove = itemView.findViewById(R.id.action_remove);
            mActionRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemData == null){
                        return;
                    }
                    // The index is found at click time. Removal shifts later cells up, and the add
                    // cell stays last.
                    int position = mWidgetData.getItems().indexOf(mItemData);
                    if (position >= 0){
                        mWidgetData.getItems().remove(position);
                        mAdapter.notifyItemRemoved(position);
                    }
                }
            });
            mContactName = itemView.findViewById(R.id.contact_name);
        }

        /**
         * Null binds the add cell: default image, no action icon, hidden remove button and an
         * empty name.
         */
        public void bind(GroupItemData itemData){
            mItemData = itemData;
            if (mItemData == null){
                mMainView.setImageResource(R.drawable.add_contact_item);
                mActionView.setImageBitmap(null);
                mActionRemove.setVisibility(View.INVISIBLE);
                mContactName.setText("");
            }else {
                mActionRemove.setVisibility(View.VISIBLE);
                if (mItemData.getPhoto() != null){
                    mMainView.setImageBitmap(mItemData.getPhoto());
                }
                mContactName.setText(mItemData.getName());
                // Maps the stored action string to an icon: "call", "standard messenger", or a
                // name containing one of three messenger keys, which TypeIconsData resolves.
                if (mItemData.getAction().equals("call")){
                    mActionView.setImageResource(R.mipmap.ic_call_img);
                }else if (mItemData.getAction().equals("standard messenger")){
                    mActionView.setImageResource(R.mipmap.ic_sms_img);
                }else if (mItemData.getAction().contains("telegram") || mItemData.getAction().contains("viber")
                        || mItemData.getAction().contains("whatsapp")){
                    mActionView.setImageResource(TypeIconsData.getBasicMessenger(mItemData.getAction()));
                }
            }
        }
    }

    /**
     * The picker needs both READ_CONTACTS and CALL_PHONE. If either is missing both are requested
     * together, and onRequestPermissionsResult opens the picker on grant.
     */
    protected void selectContact(){
        PackageManager packageManager = getPackageManager();
        boolean hasPermission = (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(
                        android.Manifest.permission.READ_CONTACTS,
                        getPackageName()));

        boolean hasCallPermission = (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(
                android.Manifest.permission.CALL_PHONE,
                getPackageName()));
        hasPermission = ((hasPermission) && (hasCallPermission));
        if (hasPermission){
            startActivityForResult(new Intent(this, SelectContactActivity.class),
                    LOCAL_CONTACT_PICK_RESULT);
        }else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.CALL_PHONE
                    }, REQUEST_ALL);
        }
    }

    /**
     * Ignores an out-of-range index, such as -1 from indexOf on a removed item; otherwise it
     * updates one item and redraws its cell.
     */
    public void setAction(String action, int itemPosition){
        if (itemPosition < mWidgetData.getItems().size() && itemPosition >= 0){
            mWidgetData.getItems().get(itemPosition).setAction(action);
            mAdapter.notifyItemChanged(itemPosition);
        }
    }

    /**
     * The flag becomes the handler message 1 (show) or 0 (hide), and AdHandler acts on the ad view
     * when the message is handled.
     */
    public void showAdMob(boolean show){
        mHandler.sendEmptyMessage(show ? 1 : 0);
    }
}
