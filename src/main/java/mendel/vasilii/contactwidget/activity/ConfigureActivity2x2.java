/*
 * Configures a 2x2 home-screen contact widget: the user picks a contact, a background color, an
 * optional custom image and three action buttons (call, SMS or a messenger account). When started
 * with the ID extra, it loads the stored record, and its button saves changes and broadcasts an
 * update to the provider. Otherwise it takes the widget id from the launcher's extras, and its
 * button builds the RemoteViews itself, pushes them through AppWidgetManager, returns RESULT_OK
 * and stores the record. After setNew or setData, mData and mDataTwo refer to one object, so an
 * edit through either is seen by both. A three-item horizontal RecyclerView shows the current
 * actions, and a chosen messenger comes back through setAction, which refreshes a single item.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.IntentMaker;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidgetData2x2;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.dialogs.DialogColorPicker;
import mendel.vasilii.contactwidget.dialogs.DialogColorPickerNew;
import mendel.vasilii.contactwidget.dialogs.DialogSelectMessenger;
import mendel.vasilii.contactwidget.providers.ContactWidget2x2Provider;

/**
 * Configure activity for 2x2 widget.
 *
 * @see AbstractConfigureActivity
 */
public class ConfigureActivity2x2 extends AbstractConfigureActivity {

    /**
     * Extra key written by newIntent and read in onCreate; a value other than -1 selects the edit
     * path through setData.
     */
    private static final String ID = "id";

    private static final int CONTACT_PICK_RESULT = 1;
    private static final int REQUEST_CALL = 1;
    /**
     * Request code for the combined READ_CONTACTS and CALL_PHONE permission request made by
     * mSelectContact.
     */
    private static final int REQUEST_ALL = 0;
    /**
     * Request code for SelectContactActivity, matched in onActivityResult.
     */
    private static final int LOCAL_CONTACT_PICK_RESULT = 2;

    protected ImageButton mContact;
    protected TextView mContactName;
    protected TextView mSelectImageInfo;

    protected RecyclerView mActionRecycler;
    protected ActionAdapter mActionAdapter;
    /**
     * Same object as mData, typed as the 2x2 record so the three action slots can be read and
     * written.
     */
    protected ContactWidgetData2x2 mDataTwo;
    protected ContactWidgetDatabase mDatabase;

    /**
     * Holds -1 while no ID extra and no launcher extras were given; otherwise it holds the widget
     * being edited or added.
     */
    protected Integer mAppWidgetId;
    protected Button mButtonAdd;
    protected Button mButtonCancel;

    protected ImageButton mSelectImage;

    /**
     * Get new Intent to start widget configure activity.
     *
     * @param context Context.
     * @param id      Widget id.
     * @return Intent to start ConfigureActivity2x2.
     */
    public static Intent newIntent(final Context context, final int id) {

        // The id goes under ID so that onCreate takes the setData path instead of reading the
        // launcher's extras.
        Intent intent = new Intent(context, ConfigureActivity2x2.class);
        intent.putExtra(ID, id);
        return intent;
    }

    @Override
    public void showOldDialog() {

        int currentColor = QueryPreference.getCurrentColor(ConfigureActivity2x2.this);
        int firstColor;
        if (mData.getColor() == currentColor) {
            firstColor = currentColor;
        } else {
            firstColor = mData.getColor();
        }

        // Opens the older picker, preset to the widget's current color.
        DialogColorPicker dialog = new DialogColorPicker(ConfigureActivity2x2.this);
        dialog.insertColor(firstColor);
        dialog.show();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_two_x_two_layout);

        // The ad handler wraps the view before showAdMob decides, from isAdShow, whether ads
        // appear.
        mAdView = findViewById(R.id.ad_view);
        mHandler = new AdHandler(mAdView);
        showAdMob(isAdShow());

        mDatabase = ContactWidgetDatabase.getInstance(this);
        // Before any contact is picked, the messenger list holds only "call", so the action dialog
        // can still offer calling.
        mListMessengers = new ArrayList<>();
        mListMessengers.add("call");

        mContact = findViewById(R.id.contact);
        // Both the photo button and the name/phone text area open the contact picker through the
        // same listener.
        mContact.setOnClickListener(mSelectContact);

        mContactName = findViewById(R.id.contact_name);
        mContactPhone = findViewById(R.id.contact_phone);
        mSelectImageInfo = findViewById(R.id.select_image_info);

        LinearLayout contactText = findViewById(R.id.contact_text_layout);
        contactText.setOnClickListener(mSelectContact);

        mColor = findViewById(R.id.color);
        TextView colorText = findViewById(R.id.color_text);
        colorText.setOnClickListener(mSelectColor);

        // Find the widget id from the intent.
        mButtonAdd = findViewById(R.id.done);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getIntExtra returns -1 when the ID extra is absent, which marks a newly placed widget.
        mAppWidgetId = intent.getIntExtra(ID, -1);

        // setData or setNew must run before the color preview and the adapter, because both assign
        // mData and mDataTwo, which those steps read.
        if (mAppWidgetId != -1) {
            setData();
        } else {
            // A new widget: take its id from the launcher's extras.
            if (extras != null) {
                // If the launcher sent no extras, mAppWidgetId keeps -1.
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            setNew();
        }

        // The preview is the white drawable recolored to the widget's color.
        Bitmap color = BitmapFactory.decodeResource(getResources(), R.drawable.color_white);
        color = ImageEdit.bitmapToColor(color, mData.getColor());
        mColor.setImageBitmap(color);

        mColor.setOnClickListener(mSelectColor);

        mActionRecycler = findViewById(R.id.action_recycler);
        mActionAdapter = new ActionAdapter();
        mActionRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mActionRecycler.setAdapter(mActionAdapter);

        mButtonCancel = findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For a newly placed widget, a canceled result tells the host not to add it.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        mSelectImage = findViewById(R.id.select_image);
        mSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A custom image needs a contact first, because getPhoto and setWidget look the
                // photo up by contact id.
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity2x2.this, R.string.need_select_contact, Toast.LENGTH_SHORT).
                            show();
                } else {
                    getImageFromAlbum();
                }
            }
        });

        // Launch counter: the market dialog appears only on the launch where the stored count
        // reads 5. The count then moves past 5, so later launches skip it.
        int count = QueryPreference.getCounts(this);
        if (count==5) {
            showMarketDialog();
        }
        count++;
        QueryPreference.setCounts(this, count);
    }

    private void setNew() {

        // A fresh record starts with the color saved in preferences; mDataTwo is then pointed at
        // the same object.
        mData = new ContactWidgetData2x2();
        mData.setColor(QueryPreference.getCurrentColor(this));

        mDataTwo = (ContactWidgetData2x2) mData;

        // Adding is refused until a contact is chosen; after that, setWidget builds and registers
        // the widget.
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity2x2.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                } else {
                    setWidget();
                }
            }
        });
    }

    private void setData() {

        // Loads the saved record for this widget id; mData aliases it so the shared base-class
        // code sees the same data.
        mDataTwo = mDatabase.getContactWidget2x2(mAppWidgetId);
        mData = mDataTwo;

        mListMessengers.clear();
        // The reloaded account list replaces the default list that held only "call", which is
        // put first again, as for a newly picked contact.
        mListMessengers = GetContactData.getAccounts(this, mData.getContactId());
        mListMessengers.add(0, "call");
        // Refreshes name and photo from the contacts provider before the views are filled below.
        getPhoto();
        mContactName.setText(mDataTwo.getName());
        mContactPhone.setText(mDataTwo.getPhone());
        if (mDataTwo.getPhoto() != null) {
            mContact.setImageBitmap(mDataTwo.getPhoto());
        }

        // For an existing widget, the button reads Update and goes through updateWidget, not
        // setWidget.
        mButtonAdd.setText(R.string.update);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity2x2.this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
                } else {
                    updateWidget();
                }
            }
        });
    }

    protected void getPhoto() {
        Log.d("MyTag", "getImage=" + mDataTwo.getImage());
        PackageManager pm = this.getPackageManager();
        // Without READ_CONTACTS, a toast is posted to the main looper and the stored name and
        // photo stay as loaded.
        boolean firstPermission = pm.checkPermission(Manifest.permission.READ_CONTACTS, this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (!firstPermission) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(ConfigureActivity2x2.this, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        String id = mDataTwo.getContactId();
        // Selects phone rows by contact id; a contact with several numbers yields several rows,
        // and only the first is read.
        String where = Phone.CONTACT_ID + " =" + id;
        String[] projection = new String[]{
                Phone.NUMBER,
                Phone.DISPLAY_NAME
        };

        Cursor c = getContentResolver().query(Phone.CONTENT_URI, projection, where, null, null);
        if (c == null) {
            return;
        }
        try {
            // When the contact has no phone row, nothing is changed: name and photo keep their
            // stored values.
            if (c.moveToFirst()) {
                mDataTwo.setContactId(id);
                // Index 1 is DISPLAY_NAME, following the projection order above.
                if (c.getString(1) != null) {
                    mDataTwo.setName(c.getString(1));
                }

                // The contact id must parse as a long here; it builds the contact URI used by both
                // photo fallbacks.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));
                Bitmap photo = null;
                // A stored custom image URI wins; it is decoded and shaped with size key 2 and a
                // false flag. On an IO or security failure, photo stays null and the fallbacks
                // below run.
                if (mDataTwo.getImage() != null) {
                    Uri inputUri = Uri.parse(mDataTwo.getImage());
                    try (InputStream inputStream = getContentResolver().openInputStream(inputUri)) {
                        photo = BitmapFactory.decodeStream(inputStream);
                        photo = ImageEdit.getShapeBitmap(this, photo, 2, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                // Fallback order here is mini photo first, then full photo; the result may still
                // be null.
                if (photo == null) {
                    photo = GetContactData.getMiniPhoto(this, contactUri);
                }
                if (photo == null) {
                    photo = GetContactData.getPhoto(this, contactUri);
                }
                mDataTwo.setPhoto(photo);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The database write comes first, so the record is stored before the update broadcast goes
     * out.
     */
    protected void updateWidget() {

        // Update contact data in database
        mDatabase.updateContactWidget2x2(mAppWidgetId, mDataTwo);

        // Push widget update
        Intent intent = new Intent(getApplicationContext(), ContactWidget2x2Provider.class);
        // Explicit broadcast to the 2x2 provider carrying only this id, so only this widget
        // instance is asked to redraw.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Add the widget id to the update broadcast
        int[] ids = {mAppWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // Update the current widget instance
        getApplicationContext().sendBroadcast(intent);
        finish();
    }

    @Override
    protected void setWidget() {

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        // For a new widget, the views are built here rather than by the provider.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_two_x_two_layout);

        if (mData.getName() != null) {
            views.setCharSequence(R.id.contact_name, "setText", mData.getName());
        }
        // Icon style for size 2. In the map, key 0 gives the call icon, key 1 the SMS icon, and
        // key 2 the background drawable passed to getBackground1.
        int typeIcons = mDatabase.getTypeIcon(2);
        Map<Integer, Integer> typeMap = TypeIconsData.getIcons(2, typeIcons);

        // Three cases. A custom image is reshaped with the true flag, falling back to the contact
        // photo by id. A contact photo is reloaded, full size first, then mini. With no photo, a
        // background is drawn in the widget color.
        if (mData.getImage() != null) {
            mData.setPhoto(ImageEdit.getShapeBitmap(this, mData.getPhoto(), 2, true));
            if (mData.getPhoto() == null){
                mData.setPhoto(GetContactData.getPhoto(mData.getContactId(), this, 2));
            }
            views.setImageViewBitmap(R.id.main_view, mData.getPhoto());
        } else if (mData.getPhoto() != null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(mData.getContactId()));
            mData.setPhoto(GetContactData.getPhoto(this, contactUri));
            if (mData.getPhoto() == null) {
                mData.setPhoto(GetContactData.getMiniPhoto(this, contactUri));
            }
            views.setImageViewBitmap(R.id.main_view, mData.getPhoto());
        } else {
            Bitmap bitmap = ImageEdit.getBackground1(this, mData.getColor(), 2, typeMap.get(2));
            if (bitmap != null) {
                views.setBitmap(R.id.main_view, "setImageBitmap", bitmap);
            }
        }

        // Slots 0, 1 and 2 map to action_1, action_2 and action_3 on the widget.
        setActionOnWidget(views, mDataTwo.getAction1(), 0, typeIcons, typeMap);
        setActionOnWidget(views, mDataTwo.getAction2(), 1, typeIcons, typeMap);
        setActionOnWidget(views, mDataTwo.getAction3(), 2, typeIcons, typeMap);

        // The database insert sits inside the try with the widget update, so a failure in either
        // gives a toast, a log entry and RESULT_CANCELED.
        try {
            widgetManager.updateAppWidget(mAppWidgetId, views);
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host expects the configured widget id back in the OK result.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            // Add contact data to database
            mDatabase.addContactWidget2x2(mAppWidgetId, mDataTwo);
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_add_widget, Toast.LENGTH_SHORT).show();
            Log.e("MyTag", e.getMessage(), e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected void setActionOnWidget(RemoteViews views, String action, int number,
                                     int typeIcons, Map<Integer, Integer> typeMap) {

        int viewId;
        // Maps slot 0 to 2 onto its view id; any other number gives 0.
        switch (number) {
            case 0:
                viewId = R.id.action_1;
                break;
            case 1:
                viewId = R.id.action_2;
                break;
            case 2:
                viewId = R.id.action_3;
                break;
            default:
                viewId = 0;
                break;
        }

        // Icon choice: "call" and "standard messenger" use typeMap keys 0 and 1. Other actions
        // pick a messenger icon set by typeIcons: 3, 4 and 5 select the none, square and blue
        // sets, and anything else the basic set. For example, a viber action with typeIcons 4 uses
        // getSquareMessenger.
        if (action.equals("call")) {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), typeMap.get(0)));
        } else if (action.equals("standard messenger")) {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), typeMap.get(1)));
        } else if (typeIcons == 3) {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), TypeIconsData.getNoneMessenger(action)));
        } else if (typeIcons == 4) {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), TypeIconsData.getSquareMessenger(action)));
        } else if (typeIcons == 5) {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), TypeIconsData.getBlueMessenger(action)));
        } else {
            views.setBitmap(viewId, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), TypeIconsData.getBasicMessenger(action)));
        }

        // Actions containing telegram, viber or whatsapp get IntentMaker intents. "standard
        // messenger" opens an SMS to the stored phone. Every other value, including "call", dials
        // the phone directly, which needs CALL_PHONE.
        Intent intent = null;
        if (action.contains("telegram")) {
            intent = IntentMaker.getTelegramIntent(this, mData.getContactId());
        } else if (action.contains("viber")) {
            intent = IntentMaker.getViberIntent(this, mData.getContactId());
        } else if (action.contains("whatsapp")) {
            intent = IntentMaker.getWhatsAppIntent(this, mData.getContactId());
        } else if (action.equals("standard messenger")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mData.getPhone()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mData.getPhone()));
        }

        // Only an IntentMaker call can leave the intent null; the button then opens the contact's
        // card instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mData.getContactId()));
        }

        // Using the slot number as the request code keeps the three PendingIntents of one widget
        // apart.
        PendingIntent actionIntent = PendingIntent.getActivity(this, number, intent, 0);
        views.setOnClickPendingIntent(viewId, actionIntent);
    }

    /**
     * Select messager action.
     * @param action Action to set.
     * @param number Number of messager
     */
    public void setAction(final String action, int number) {
        // Stores a chosen action in slot 0 to 2; other numbers store nothing but still notify that
        // position, which rebinds the holder from the record.
        Log.d("MyTag", "main set action=" + action);
        switch (number) {
            case 0:
                mDataTwo.setAction1(action);
                break;
            case 1:
                mDataTwo.setAction2(action);
                break;
            case 2:
                mDataTwo.setAction3(action);
                break;
        }
        mActionAdapter.notifyItemChanged(number);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored, for both the contact picker and the image picker.
        if (resultCode != RESULT_OK) {
            // if the user has not selected any contact, do nothing.
            return;
        }

        if (requestCode == LOCAL_CONTACT_PICK_RESULT) {
            // SelectContactActivity returns contact_id, name and has_phone as string extras.
            String contactID = data.getStringExtra("contact_id");
            String name = data.getStringExtra("name");
            mData.setContactId(contactID);
            mData.setName(name);
            String hasPhone = data.getStringExtra("has_phone");
            mContactName.setText(mData.getName());
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID));
            // For a picked contact, the full photo is tried first, then the mini one.
            Bitmap photo = GetContactData.getPhoto(this, contactUri);
            if (photo == null) {
                photo = GetContactData.getMiniPhoto(this, contactUri);
                mData.setPhoto(photo);
            } else {
                mData.setPhoto(photo);
            }
            // A found photo is shown center-cropped on a transparent background; otherwise the
            // placeholder circle is shown.
            if (mData.getPhoto() != null) {
                mContact.setImageBitmap(mData.getPhoto());
                mContact.setBackgroundColor(getResources().getColor(R.color.transparent));
                mContact.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mContact.setImageResource(R.drawable.contact_circle);
                Log.d("MyTag", "No photo");
            }

            // A new contact resets slot 1 to call; slots 2 and 3 keep their earlier actions.
            mDataTwo.setAction1("call");

            // The account list is rebuilt for the new contact with "call" first;
            // notifyDataSetChanged rebinds all three holders.
            mListMessengers.clear();
            mListMessengers = GetContactData.getAccounts(this, mData.getContactId());
            mListMessengers.add(0, "call");

            mActionAdapter.notifyDataSetChanged();

            // When has_phone is "1", every number of the contact is collected once, keeping
            // first-seen order, and passed to selectPhone. For example, rows 555, 555, 777 give
            // [555, 777].
            if (hasPhone.equalsIgnoreCase("1")) {
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mData.getContactId(), null, null);
                List<String> numbers = new ArrayList<>();
                while (phones.moveToNext()) {
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!numbers.contains(phoneNumber)) {
                        numbers.add(phoneNumber);
                    }
                }
                selectPhone(numbers);
                phones.close();
            }

            // Shows the hint about picking an image once a contact is chosen.
            showInfo();

        } else if (requestCode == LOAD_IMAGE_RESULT) {
            Bitmap image = processingImage(data);
            if (image == null) {
                return;
            }
            mContact.setImageBitmap(image);
            Uri uri = data.getData();
            mData.setImage(uri.toString());
            mData.setPhoto(image);
        }
    }

    private void showInfo() {

        // The hint is raised above overlapping views and shown for about two seconds.
        mSelectImageInfo.bringToFront();
        mSelectImageInfo.setVisibility(View.VISIBLE);

        // The sleep runs on a background thread so the UI is not blocked; hiding must return to
        // the UI thread. If the sleep is interrupted, it is logged and the hint hides early.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e("MyTag", e.getMessage(), e);
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        mSelectImageInfo.setVisibility(View.GONE);
                    }
                });
            }
        });
        t.start();
    }

    private View.OnClickListener mSelectContact = new View.OnClickListener() {

        public void onClick(View v) {

            PackageManager pm = ConfigureActivity2x2.this.getPackageManager();
            // Both permissions are required: contacts to read the pick, phone to dial from the
            // widget. If either is missing, both are requested and the picker is not opened on
            // this tap.
            boolean firstPermission = pm.checkPermission(Manifest.permission.READ_CONTACTS, ConfigureActivity2x2.this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean secondPermission = pm.checkPermission(Manifest.permission.CALL_PHONE, ConfigureActivity2x2.this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            boolean allRequest = firstPermission && secondPermission;

                if (allRequest) {
                    Intent contactPickIntent = new Intent(ConfigureActivity2x2.this, SelectContactActivity.class);
                    startActivityForResult(contactPickIntent, LOCAL_CONTACT_PICK_RESULT);
                } else {
                    ActivityCompat.requestPermissions(ConfigureActivity2x2.this,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}
                            , REQUEST_ALL);
                }
        }
    };

    private View.OnClickListener mSelectColor = new View.OnClickListener() {

        public void onClick(View v) {
            // Same preset rule as showOldDialog, but it opens the newer picker dialog.
            int currentColor = QueryPreference.getCurrentColor(ConfigureActivity2x2.this);
            int firstColor;
            if (mData.getColor() == currentColor) {
                firstColor = currentColor;
            } else {
                firstColor = mData.getColor();
            }

            DialogColorPickerNew dialog = new DialogColorPickerNew(ConfigureActivity2x2.this);
            dialog.insertColor(firstColor);
            dialog.show();
        }
    };


    /**
     * Holds one action slot; mNum is its position (0 to 2), set on every bind and passed to the
     * dialog so the choice returns to the right slot.
     */
    private class ActionHolder extends RecyclerView.ViewHolder {

        protected ImageButton mImageButton;

        protected String mAction;
        protected int mNum = 0;

        public ActionHolder(View itemView) {
            super(itemView);

            mImageButton = itemView.findViewById(R.id.m_image);
            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A messenger can only be chosen after a contact is picked, since the list
                    // comes from that contact's accounts.
                    if (mData.getContactId() == null) {
                        Toast toast = Toast.makeText(ConfigureActivity2x2.this, R.string.need_select_contact, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        DialogSelectMessenger dialog = new DialogSelectMessenger(ConfigureActivity2x2.this, mListMessengers, 1, mNum);
                        dialog.show();
                    }
                }
            });
        }

        /**
         * Positions 0, 1 and 2 read action1, action2 and action3 of the record.
         */
        public void bind(int num) {

            mNum = num;
            switch (mNum) {
                case 0:
                    setAction(mDataTwo.getAction1());
                    break;
                case 1:
                    setAction(mDataTwo.getAction2());
                    break;
                case 2:
                    setAction(mDataTwo.getAction3());
                    break;
            }
        }

        /**
         * An empty action shows the add icon. A value matching none of the cases only logs a
         * warning and leaves the button's current image in place.
         */
        void setAction(String action) {
            Log.d("MyTag", "action=" + action + " num=" + mNum);
            if (action.equals("call")) {
                mImageButton.setImageResource(R.drawable.ic_phone_blue);
            } else if (action.equals("standard messenger")) {
                mImageButton.setImageResource(R.drawable.ic_message_blue);
            } else if (action.contains("telegram") || action.contains("viber") || action.contains("whatsapp")) {
                mImageButton.setImageResource(TypeIconsData.getBasicMessenger(action));
            } else if (action.equals("")) {
                mImageButton.setImageResource(R.drawable.ic_add_blue);
            } else {
                Log.w("MyTag", "not messenger=" + action);
            }
        }
    }

    /**
     * Always three items, one per widget action slot.
     */
    private class ActionAdapter extends RecyclerView.Adapter<ActionHolder> {

        @Override
        public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(ConfigureActivity2x2.this);
            View view = inflater.inflate(R.layout.recycler_item, parent, false);
            return new ActionHolder(view);
        }

        @Override
        public void onBindViewHolder(ActionHolder holder, int position) {

            holder.bind(position);
        }

        @Override
        public int getItemCount() {

            return 3;
        }
    }

}
