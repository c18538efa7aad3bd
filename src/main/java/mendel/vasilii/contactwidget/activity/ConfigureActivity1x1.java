/*
 * Lets the user configure a one-cell contact widget: pick a contact, a photo, a background color,
 * a shape and a tap action, then build or refresh the home-screen widget. Launch by the widget
 * host starts a new widget through setNew, while a launch through newIntent loads a saved widget
 * through setData. Both paths share one data object, referenced as mData and mData1, which the
 * contact picker result, the image picker result, the shape and action lists and the color dialogs
 * all write into. The Add button then calls setWidget, which draws the RemoteViews, returns the id
 * to the host and saves the record, or updateWidget, which saves the record and broadcasts an
 * update.
 */
package mendel.vasilii.contactwidget.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mendel.vasilii.contactwidget.AdHandler;
import mendel.vasilii.contactwidget.ContactWidget1Provider;
import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.IntentMaker;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidget1Data;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.dialogs.DialogColorPicker;
import mendel.vasilii.contactwidget.dialogs.DialogColorPickerNew;

public class ConfigureActivity1x1 extends AbstractConfigureActivity {

    private static final int CONTACT_PICK_RESULT = 1;
    /**
     * Request code for SelectContactActivity; onActivityResult reads its "contact_id", "name" and
     * "has_phone" extras.
     */
    private static final int LOCAL_CONTACT_PICK_RESULT = 2;

    /**
     * Extra key that newIntent fills; onCreate reads it with a default of -1 to tell an edit
     * launch from a host launch.
     */
    private static final String ID = "id";
    /**
     * Request code used when asking for READ_CONTACTS and CALL_PHONE together.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_CALL = 1;
    /**
     * Holds either the id passed through newIntent or the host's EXTRA_APPWIDGET_ID; it is the key
     * for every database call and widget update here.
     */
    protected Integer mAppWidgetId;
    protected ImageButton mContact;
    protected ImageButton mSelectImage;
    protected TextView mSelectImageInfo;
    protected TextView mContactName;
    protected Button mButtonAdd;
    protected Button mButtonCancel;
    protected ActionAdapter mActionAdapter;
    protected RecyclerView mActionRecycler;
    protected ShapeAdapter mShapeAdapter;
    protected RecyclerView mShapeRecycler;
    /**
     * Same object as the inherited mData once setNew or setData has run, typed so shape, action
     * and image accessors can be reached without casting.
     */
    protected ContactWidget1Data mData1;
    protected ContactWidgetDatabase mDatabase;

    /**
     * Builds an edit-mode launch: the id under the "id" extra makes onCreate take the setData path
     * instead of creating a new record.
     */
    public static Intent newIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ConfigureActivity1x1.class);
        intent.putExtra(ID, appWidgetId);
        return intent;
    }

    /**
     * The picker opens only when both contacts and call permissions are already granted; otherwise
     * both are requested and the user must tap again, since this listener does not reopen the
     * picker itself.
     */
    private View.OnClickListener mSelectContact = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final PackageManager pm = getPackageManager();
            boolean firstPermission = pm.checkPermission(Manifest.permission.READ_CONTACTS,
                    getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean secondPermission = pm.checkPermission(Manifest.permission.CALL_PHONE,
                    getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean permissions = firstPermission && secondPermission;

            if (permissions) {
                Intent intent = new Intent(ConfigureActivity1x1.this, SelectContactActivity.class);
                startActivityForResult(intent, LOCAL_CONTACT_PICK_RESULT);
            } else {
                ActivityCompat.requestPermissions(ConfigureActivity1x1.this,
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE},
                        REQUEST_ALL);
            }
        }
    };

    /**
     * Opens the newer color dialog preset to the widget's current color.
     */
    private View.OnClickListener mSelectColor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int storedColor = QueryPreference.getCurrentColor(ConfigureActivity1x1.this);
            int insertedColor;
            Integer dataColor = mData.getColor();
            // The Integer is unboxed for the comparison; if the values differ the data's color is
            // used, and if equal the stored color is, which is the same value, so the dialog
            // always starts from mData's color.
            if (dataColor != storedColor) {
                insertedColor = mData.getColor();
            } else {
                insertedColor = storedColor;
            }

            DialogColorPickerNew dcp = new DialogColorPickerNew(ConfigureActivity1x1.this);
            dcp.insertColor(insertedColor);
            dcp.show();
        }
    };

    /**
     * Same color preset as mSelectColor but shown with the older DialogColorPicker.
     */
    @Override
    public void showOldDialog(){
        int storedColor = QueryPreference.getCurrentColor(ConfigureActivity1x1.this);
        int insertedColor;
        Integer dataColor = mData.getColor();
        if (dataColor != storedColor) {
            insertedColor = mData.getColor();
        } else {
            insertedColor = storedColor;
        }

        DialogColorPicker dcp = new DialogColorPicker(ConfigureActivity1x1.this);
        dcp.insertColor(insertedColor);
        dcp.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure1_layout);

        // The ad view and handler are inherited fields; isAdShow decides whether the ad is shown.
        mAdView = findViewById(R.id.ad_view);
        mHandler = new AdHandler(mAdView);
        showAdMob(isAdShow());

        mDatabase = ContactWidgetDatabase.getInstance(this);

        // The action list starts with just "call" so the action adapter has an entry before any
        // contact is picked; setData and the contact result rebuild it.
        mListMessengers = new ArrayList<>();
        mListMessengers.add("call");

        mContactName = findViewById(R.id.contact_name);
        mContactPhone = findViewById(R.id.contact_phone);
        mSelectImageInfo = findViewById(R.id.select_image_info);

        mContact = findViewById(R.id.contact);
        mContact.setOnClickListener(mSelectContact);
        LinearLayout mContactText = findViewById(R.id.contact_text_layout);
        mContactText.setOnClickListener(mSelectContact);

        mColor = findViewById(R.id.color);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A value of -1 means the "id" extra was absent, so this is not an edit launch from
        // newIntent.
        mAppWidgetId = intent.getIntExtra(ID, -1);
        mButtonAdd = findViewById(R.id.done);
        TextView mColorText = findViewById(R.id.color_text);
        mColorText.setOnClickListener(mSelectColor);

        // setData and setNew must run after mButtonAdd, mContactName and mContactPhone are looked
        // up, because they set the button's listener and text and fill those views.
        if (mAppWidgetId != -1) {
            setData();
        } else {
            if (extras != null) {
                // Host launch: the id comes from the standard extra, falling back to
                // INVALID_APPWIDGET_ID when it is absent.
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            setNew();
        }

        // The color preview is the white drawable recolored with mData's color, so it needs mData
        // set by the branch above.
        Bitmap inBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.color_white);
        Bitmap publicColor = ImageEdit.bitmapToColor(inBitmap, mData.getColor());
        mColor.setImageBitmap(publicColor);
        mColor.setOnClickListener(mSelectColor);

        mActionRecycler = findViewById(R.id.action_recycler);
        mActionAdapter = new ActionAdapter();

        mActionRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mActionRecycler.setAdapter(mActionAdapter);

        mShapeRecycler = findViewById(R.id.shape_recycler);
        mShapeAdapter = new ShapeAdapter();

        mShapeRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mShapeRecycler.setAdapter(mShapeAdapter);

        mButtonCancel = findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        mSelectImage = findViewById(R.id.select_image);
        mSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom image is allowed only after a contact is chosen, since the widget's
                // photo and intent are tied to the contact id.
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity1x1.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                } else {
                    getImageFromAlbum();
                }
            }
        });

        // Counts launches in preferences; the market dialog appears only when the stored count is
        // exactly 5, and the count then moves past 5, so it is not shown again by this check.
        int count = QueryPreference.getCounts(this);
        if (count == 5) {
            showMarketDialog();
        }
        count++;
        QueryPreference.setCounts(this, count);
    }

    /**
     * Starts a fresh record colored with the last stored color; the Add button refuses to build a
     * widget until a contact id is set.
     */
    private void setNew() {
        mData = new ContactWidget1Data();
        mData.setColor(QueryPreference.getCurrentColor(this));
        mData1 = (ContactWidget1Data) mData;
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity1x1.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                } else {
                    setWidget();
                }
            }
        });
    }

    /**
     * Loads the saved record for mAppWidgetId, rebuilds the action list from the contact's
     * accounts with "call" always at index 0, reloads the photo, and switches the button to update
     * mode.
     */
    private void setData() {
        mData1 = mDatabase.getContactWidget1x1(mAppWidgetId);
        mData = mData1;
        mListMessengers.clear();
        // getAccounts replaces the list object, so the one cleared above is discarded; the adapter
        // reads the field each time and sees the new list.
        mListMessengers = GetContactData.getAccounts(this, mData.getContactId());
        mListMessengers.add(0, "call");

        getPhoto();

        mContactName.setText(mData1.getName());
        mContactPhone.setText(mData1.getPhone());
        if (mData1.getPhoto() != null) {
            mContact.setImageBitmap(mData1.getPhoto());
        }
        mButtonAdd.setText(R.string.update);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity1x1.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                } else {
                    updateWidget();
                }
            }
        });
    }

    /**
     * Reloads the contact's name and photo into mData1. A stored custom image URI wins; otherwise
     * the contact's thumbnail is tried, then its full photo. Without READ_CONTACTS it only shows a
     * toast and returns, leaving the saved data unchanged.
     */
    protected void getPhoto() {
        Log.d("MyTag", "getImage=" + mData1.getImage());

        final PackageManager pm = getPackageManager();
        boolean firstPermission = pm.checkPermission(Manifest.permission.READ_CONTACTS,
                getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if (!firstPermission) {
            // The toast is posted to the main looper so it shows correctly whatever thread calls
            // this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ConfigureActivity1x1.this, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        String id = mData1.getContactId();
        // Phone rows for the contact, with number at index 0 and display name at index 1; only the
        // first row is used, for the name.
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =" + id,
                null,
                null);

        if (cursor == null) {
            return;
        }

        try {
            if (cursor.moveToFirst()) {

                mData1.setContactId(id);
                //Get name
                if (cursor.getString(1) != null) {
                    mData1.setName(cursor.getString(1));
                }

                // The contact id string is parsed as a long to build the contact URI the photo
                // helpers read.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));

                Bitmap photo = null;
                if (mData1.getImage() != null) {
                    Uri imageUri = Uri.parse(mData1.getImage());
                    // try-with-resources closes the stream; a failed open or a revoked URI
                    // permission (SecurityException) leaves photo null, so the contact photos
                    // below are tried instead.
                    try (InputStream inputStream
                                = getContentResolver().openInputStream(imageUri)) {
                        photo = BitmapFactory.decodeStream(inputStream);
                        photo = ImageEdit.getShapeBitmap(this, photo, 2, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e){
                        e.printStackTrace();
                    }
                }

                // Fallback order: thumbnail first, then full-size photo; photo may still end up
                // null.
                if (photo == null) photo = GetContactData.getMiniPhoto(this, uri);
                if (photo == null) photo = GetContactData.getPhoto(this, uri);
                mData1.setPhoto(photo);
            }
        } finally {
            //финальные метаморфозы
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Builds the widget's RemoteViews from mData1: name text, an action badge, the main picture
     * and a click intent. It then pushes them to the host, returns RESULT_OK with the id and saves
     * the record; any exception on that last step shows a toast and cancels instead.
     */
    @Override
    protected void setWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ConfigureActivity1x1.this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_1_layout);

        //Название виджета.
        if (mData.getName() != null) {
            views.setCharSequence(R.id.contact_name, "setText", mData.getName());
        }

        // The icon style stored for slot 0 picks the icon map; entries 0 and 1 are the call and
        // SMS badges, and entry 2 is the background used when there is no photo.
        int type = mDatabase.getTypeIcon(0);
        Map<Integer, Integer> iconsMap = TypeIconsData.getIcons(0, type);

        // "call" and "standard messenger" come from the style's map; any other action is looked up
        // by messenger name within the chosen icon style, with the basic set as the default.
        if (mData1.getAction().equals("call")) {
            views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(), iconsMap.get(0)));
        } else if (mData1.getAction().equals("standard messenger")) {
            views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(), iconsMap.get(1)));
        } else {
            if (type == TypeIconsData.TYPE_ICONS_NONE) {
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(),
                        TypeIconsData.getNoneMessenger(mData1.getAction())));
            } else if (type == TypeIconsData.TYPE_ICONS_SQUARE) {
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(),
                        TypeIconsData.getSquareMessenger(mData1.getAction())));
            } else if (type == TypeIconsData.TYPE_ICONS_BLUE) {
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(),
                        TypeIconsData.getBlueMessenger(mData1.getAction())));
            } else {
                views.setBitmap(R.id.action_view, "setImageBitmap", BitmapFactory.decodeResource(getResources(),
                        TypeIconsData.getBasicMessenger(mData1.getAction())));
            }
        }

        //Картинка виджета.
        if (mData.getImage() != null) {
            // Custom image case: the kept photo is reshaped to the chosen shape, and if that gives
            // null the contact's photo is fetched in that shape instead.
            mData.setPhoto(ImageEdit.getShapeBitmap(this, mData.getPhoto(), mData1.getShape(), true));
            if (mData.getPhoto() == null){
                mData.setPhoto(GetContactData.getPhoto(mData1.getContactId(), this, mData1.getShape()));
            }
            views.setImageViewBitmap(R.id.main_view, mData.getPhoto());
        } else if (mData.getPhoto() != null) {
            // Contact-photo case: the photo is fetched again by contact id so it comes back in the
            // chosen shape, thumbnail first and full size as fallback.
            mData.setPhoto(GetContactData.getMiniPhoto(mData1.getContactId(), this, mData1.getShape()));
            if (mData.getPhoto() == null){
                mData.setPhoto(GetContactData.getPhoto(mData1.getContactId(), this, mData1.getShape()));
            }
            views.setImageViewBitmap(R.id.main_view, mData.getPhoto());
        } else {
            // No photo at all: a colored background of the chosen shape is drawn from the map's
            // entry 2; if that returns null the layout's default image stays.
            final int backId = iconsMap.get(2);
            Bitmap bitmap = ImageEdit.getBackground1(this, mData.getColor(), mData1.getShape(), backId);
            if (bitmap != null) {
                views.setBitmap(R.id.main_view, "setImageBitmap", bitmap);
            }
        }

        //Intent для запуска приложения по нажатию на контакт.
        if (mData1.getAction() == null){
            mData1.setAction("standard messenger");
        }
        Intent mainIntent = null;
        // Matching is by substring for the three messengers, so any account string containing
        // "telegram", "viber" or "whatsapp" picks that app, while "standard messenger" must match
        // exactly. For example "call" matches none and falls to the ACTION_CALL branch.
        if (mData1.getAction().contains("telegram")) {
            mainIntent = IntentMaker.getTelegramIntent(ConfigureActivity1x1.this, mData.getContactId());
        } else if (mData1.getAction().contains("viber")) {
            mainIntent = IntentMaker.getViberIntent(ConfigureActivity1x1.this, mData.getContactId());
        } else if (mData1.getAction().contains("whatsapp")) {
            mainIntent = IntentMaker.getWhatsAppIntent(ConfigureActivity1x1.this, mData.getContactId());
        } else if (mData1.getAction().equals("standard messenger")) {
            mainIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mData.getPhone()));
            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            mainIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mData.getPhone()));
        }
        // IntentMaker may return null, for example when the messenger cannot be resolved; the
        // widget then dials the phone number.
        if (mainIntent == null){
            mainIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mData.getPhone()));
        }

        // Request code 0 and no flags; the intent is attached to the main picture, so tapping the
        // photo launches the action.
        PendingIntent pIntent = PendingIntent.getActivity(ConfigureActivity1x1.this, 0, mainIntent, 0);

        views.setOnClickPendingIntent(R.id.main_view, pIntent);

        try {

            // The host must get the views and the RESULT_OK intent carrying the id; without that
            // result the host drops a new widget.
            appWidgetManager.updateAppWidget(mAppWidgetId, views);

            /*Возврат информации обратно*/
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            mDatabase.addContactWidget1x1(mAppWidgetId, mData1);

            finish();
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), R.string.failed_to_add_widget, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Edit mode: saves the changed record, then sends the standard update broadcast for this
     * single id to the provider class, which redraws it; no RemoteViews are built here.
     */
    protected void updateWidget(){
        mDatabase.updateContactWidget1x1(mAppWidgetId, mData1);
        Intent intent = new Intent(ConfigureActivity1x1.this.getApplicationContext(), ContactWidget1Provider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {mAppWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ConfigureActivity1x1.this.getApplicationContext().sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave the current selection untouched.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == LOCAL_CONTACT_PICK_RESULT) {
            String id = data.getStringExtra("contact_id");
            String name = data.getStringExtra("name");
            // mData and mData1 are the same object, so the id and name set here are what setWidget
            // and the adapters read.
            mData.setContactId(id);
            mData.setName(name);

            String hasPhone = data.getStringExtra("has_phone");
            mContactName.setText(mData.getName());

            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));
            // Here the full-size photo is tried first and the thumbnail second, the reverse of
            // getPhoto.
            Bitmap photo = GetContactData.getPhoto(this, uri);
            if (photo == null) {
                mData.setPhoto(GetContactData.getMiniPhoto(this, uri));
            } else {
                mData.setPhoto(photo);
            }

            if (mData.getPhoto() != null) {
                mContact.setImageBitmap(mData.getPhoto());
                mContact.setBackgroundColor(getResources().getColor(R.color.transparent));
                mContact.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mContact.setImageResource(R.drawable.contact_circle);
                Log.d("MyTag", "No photo");
            }
            // A new contact resets the action to "call" and rebuilds the list from that contact's
            // messenger accounts, because the old contact's accounts no longer apply.
            mData1.setAction("call");
            mListMessengers.clear();
            mListMessengers = GetContactData.getAccounts(this, mData.getContactId());
            Log.d("MyTag", "messengers "+mListMessengers);
            mListMessengers.add(0, "call");
            mActionAdapter.notifyDataSetChanged();

            // The "has_phone" extra is compared as a string; with "1" all phone rows are read and
            // exact duplicate strings dropped before the number choice is shown. For example rows
            // "123", "123", "456" give the list ["123", "456"].
            if (hasPhone.equalsIgnoreCase("1")) {
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mData.getContactId(),
                        null, null);
                List<String> numbers = new ArrayList<>();
                while (phones.moveToNext()) {
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                    }
                }
                selectPhone(numbers);
                phones.close();
            }
            showInfo();

        }

        else if (requestCode == LOAD_IMAGE_RESULT){
            // processingImage decodes the picked image; on success both the URI string and the
            // bitmap are kept, so setWidget takes the custom-image branch.
            Bitmap photo = processingImage(data);
            if (photo != null) {
                mContact.setImageBitmap(photo);
                Uri uri = data.getData();
                mData.setImage(uri.toString());
                mData.setPhoto(photo);
            }

        }
    }

    /**
     * Shows the image-selection hint for about two seconds; the sleep runs on a worker thread so
     * the UI is not blocked, and hiding goes back through runOnUiThread.
     */
    private void showInfo(){
        mSelectImageInfo.bringToFront();
        mSelectImageInfo.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e("MyTag", e.getMessage(), e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSelectImageInfo.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Fixed list of the three shapes offered; the order here is the order on screen.
     */
    private class ShapeAdapter extends RecyclerView.Adapter<ShapeHolder>{

        protected List<Integer> mShapeList;

        public ShapeAdapter(){
            mShapeList = new ArrayList<>();
            mShapeList.add(ContactWidget1Data.SQUARE);
            mShapeList.add(ContactWidget1Data.CIRCLE);
            mShapeList.add(ContactWidget1Data.ROUNDED);
        }

        @NonNull
        @Override
        public ShapeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ConfigureActivity1x1.this);
            View v = inflater.inflate(R.layout.recycler_item, parent, false);
            return new ShapeHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ShapeHolder holder, int position) {
            holder.bind(mShapeList.get(position));
        }

        @Override
        public int getItemCount() {
            return mShapeList.size();
        }
    }

    /**
     * Each item writes its shape into mData1 on tap and then refreshes the whole list, so the
     * pressed background moves to the newly chosen item.
     */
    private class ShapeHolder extends RecyclerView.ViewHolder{

        protected ImageButton mImageButton;
        protected int mShape;

        public ShapeHolder(@NonNull View itemView) {
            super(itemView);
            mImageButton = itemView.findViewById(R.id.m_image);
            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mData1.setShape(mShape);
                    mShapeAdapter.notifyDataSetChanged();
                    Log.d("MyTag", "shape = "+mShape);
                }
            });
        }

        /**
         * mShape is stored before the switch so the click listener created in the constructor uses
         * the shape of the item currently bound to this recycled holder.
         */
        public void bind(int shape){
            mShape = shape;
            switch (shape){
                case ContactWidget1Data.SQUARE:
                    mImageButton.setImageResource(R.drawable.ic_square);
                    break;
                case ContactWidget1Data.CIRCLE:
                    mImageButton.setImageResource(R.drawable.ic_circle);
                    break;
                case ContactWidget1Data.ROUNDED:
                    mImageButton.setImageResource(R.drawable.ic_rounded);
                    break;
            }

            if (mData1.getShape()==mShape){
                mImageButton.setBackground(getResources().getDrawable(R.drawable.img_pressed));
            } else {
                mImageButton.setBackground(getResources().getDrawable(R.drawable.img_button));
            }
        }
    }

    /**
     * Reads mListMessengers on each call rather than keeping a copy, so replacing that field and
     * calling notifyDataSetChanged is enough to show a new contact's actions.
     */
    private class ActionAdapter extends RecyclerView.Adapter<ActionHolder>{

        @NonNull
        @Override
        public ActionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ConfigureActivity1x1.this);
            View v = inflater.inflate(R.layout.recycler_item, parent, false);
            return new ActionHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ActionHolder holder, int position) {
            holder.bind(mListMessengers.get(position));
        }

        @Override
        public int getItemCount() {
            return mListMessengers.size();
        }
    }

    /**
     * Each item writes its action string into mData1 on tap; setWidget later maps that string to
     * an icon and an intent.
     */
    private class ActionHolder extends RecyclerView.ViewHolder{

        protected ImageButton mImageButton;
        protected String mAction;

        public ActionHolder(@NonNull View itemView) {
            super(itemView);
            mImageButton = itemView.findViewById(R.id.m_image);
            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mData1.setAction(mAction);
                    mActionAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * "call" and "standard messenger" use fixed icons, while telegram, viber and whatsapp
         * entries use the basic messenger icon set; the pressed background marks the item equal to
         * mData1's current action.
         */
        public void bind(String action){
            mAction = action;
            if (action.equals("call")) {
                mImageButton.setImageResource(R.drawable.ic_phone_blue);
            } else if (action.equals("standard messenger")){
                mImageButton.setImageResource(R.drawable.ic_message_blue);
            } else if (action.contains("telegram")||action.contains("viber")||action.contains("whatsapp")) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        TypeIconsData.getBasicMessenger(mAction));
                mImageButton.setImageBitmap(bitmap);
            }

            if (mData1.getAction().equals(mAction)){
                mImageButton.setBackground(getResources().getDrawable(R.drawable.img_pressed));
            } else {
                mImageButton.setBackground(getResources().getDrawable(R.drawable.img_button));
            }
        }

    }


}
