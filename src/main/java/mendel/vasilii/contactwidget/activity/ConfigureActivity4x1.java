/*
 * Lets the user set up a 4x1 contact widget: a contact, phone number, messenger, background and
 * text colors, an optional custom photo and padding. It then builds the widget or refreshes an
 * existing one. onCreate picks the mode from the launching intent: an "id" extra loads a stored
 * widget for editing (setData, with the button calling updateWidget), while the system's appwidget
 * extras start a new one (setNew, with the button calling setWidget). Dialog choices and picker
 * results are all written into one ContactWidgetData object, held as both mData and mData1, and
 * reach ContactWidgetDatabase only when Add or Update is pressed.
 */
package mendel.vasilii.contactwidget.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mendel.vasilii.contactwidget.AdHandler;
import mendel.vasilii.contactwidget.ContactWidgetProvider;
import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.IntentMaker;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidgetData;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.dialogs.DialogColorPicker;
import mendel.vasilii.contactwidget.dialogs.DialogColorPickerNew;
import mendel.vasilii.contactwidget.dialogs.DialogSelectFColor;
import mendel.vasilii.contactwidget.dialogs.DialogSelectMessenger;

/**
 * The configuration screen activity for the Contact Widget4x1 AppWidget.
 */
public class ConfigureActivity4x1 extends AbstractConfigureActivity {

    /**
     * Extra key that newIntent sets and onCreate reads; any value other than -1 puts the screen
     * into edit mode for that stored widget.
     */
    private static final String ID = "id";
    private static final int CONTACT_PICK_RESULT = 1;
    /**
     * Request code for SelectContactActivity; onActivityResult reads the contact_id, name and
     * has_phone string extras from its result.
     */
    private static final int LOCAL_CONTACT_PICK_RESULT = 2;
    /**
     * Request code used when selectContact asks for READ_CONTACTS and CALL_PHONE together.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_CALL = 1;
    protected TextView mColorText;
    protected TextView mFColorText;
    protected TextView mContactName;
    protected ImageButton mContact;
    protected TextView mMessengerText;
    protected ImageButton mMessenger;
    protected ImageButton mFColor;
    protected Button mButtonAdd;
    protected Button mButtonCancel;
    protected ImageButton mSelectImage;
    protected TextView mSelectImageInfo;
    protected TextView mMarginW;
    protected LinearLayout mButMarginW;
    protected TextView mMarginH;
    protected LinearLayout mButMarginH;

    /**
     * In edit mode this comes from the id extra; for a new widget it comes from
     * EXTRA_APPWIDGET_ID, which falls back to INVALID_APPWIDGET_ID when absent.
     */
    protected Integer mAppWidgetId;
    /**
     * Both onCreate branches point this at the same object as mData, so writes through either name
     * change the same widget data; this reference is typed as ContactWidgetData for the margins,
     * messenger and text color.
     */
    protected ContactWidgetData mData1;
    /**
     * Singleton obtained in onCreate; it supplies stored widgets and the icon type, and receives
     * the saved widget in setWidget or updateWidget.
     */
    protected ContactWidgetDatabase mDatabase;
    /**
     * Shared by the background color swatch and its label, so tapping either opens the same
     * picker.
     */
    private View.OnClickListener mSelectColor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either way the dialog opens on the widget's own color: when the two values are
            // equal, the preference color already is mData's color.
            int color = QueryPreference.getCurrentColor(ConfigureActivity4x1.this);
            if (mData.getColor() != color) {
                color = mData.getColor();
            }
            DialogColorPickerNew dialog = new DialogColorPickerNew(ConfigureActivity4x1.this);
            dialog.insertColor(color);
            dialog.show();
        }
    };
    /**
     * Opens the text color chooser from both the swatch and its text label.
     */
    private View.OnClickListener mSelectFColor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new DialogSelectFColor(ConfigureActivity4x1.this).show();
        }
    };

    /**
     * Builds the intent for editing an existing widget; onCreate treats the id extra as edit mode
     * and loads that widget from the database.
     */
    public static Intent newIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ConfigureActivity4x1.class);
        intent.putExtra(ID, appWidgetId);
        return intent;
    }

    /**
     * Same starting color rule as mSelectColor, but opens the older DialogColorPicker.
     */
    @Override
    public void showOldDialog() {
        int color = QueryPreference.getCurrentColor(ConfigureActivity4x1.this);
        if (mData.getColor() != color) {
            color = mData.getColor();
        }
        DialogColorPicker dialog = new DialogColorPicker(ConfigureActivity4x1.this);
        dialog.insertColor(color);
        dialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_layout);

        // The ad view must be found before AdHandler is built around it; isAdShow decides whether
        // it is shown.
        mAdView = findViewById(R.id.ad_view);
        mHandler = new AdHandler(mAdView);
        showAdMob(isAdShow());

        // The contact row and the contact image both open the same picker.
        LinearLayout contactLayout = findViewById(R.id.contact_text_layout);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContact();
            }
        });
        mContactName = findViewById(R.id.contact_name);
        mContactPhone = findViewById(R.id.contact_phone);
        mContact = findViewById(R.id.contact);
        mContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContact();
            }
        });
        mMessenger = findViewById(R.id.messenger);
        mMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMessenger();
            }
        });

        mSelectImageInfo = findViewById(R.id.select_image_info);

        mMessengerText = findViewById(R.id.messenger_text);
        mMessengerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMessenger();
            }
        });
        mColor = findViewById(R.id.color);
        mColor.setOnClickListener(mSelectColor);
        mFColor = findViewById(R.id.fcolor);
        mFColor.setOnClickListener(mSelectFColor);
        mColorText = findViewById(R.id.color_text);
        mColorText.setOnClickListener(mSelectColor);
        mFColorText = findViewById(R.id.fcolor_text);
        mFColorText.setOnClickListener(mSelectFColor);
        mButtonAdd = findViewById(R.id.done);

        // mListMessengers starts empty here and is filled by setData or after a contact is picked;
        // selectMessenger reads its size.
        mDatabase = ContactWidgetDatabase.getInstance(this);
        mListMessengers = new ArrayList<>();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing id extra yields -1, which sends control to the new-widget branch when the
        // system's extras are present.
        mAppWidgetId = intent.getIntExtra(ID, -1);
        if (mAppWidgetId != -1) {
            // Edit mode: the stored widget is loaded and the UI is filled from it, including the
            // Update button.
            mData1 = mDatabase.getContactWidget4x1(mAppWidgetId);
            mData = mData1;
            setData();
        } else if (extras != null) {
            // New widget: the id comes from the system's configure request, and setNew fills
            // defaults from preferences.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mData = new ContactWidgetData();
            mData1 = (ContactWidgetData) mData;
            setNew();
        }
        // The white swatch is tinted with the widget color to show the current background color.
        Bitmap baseColorImg = BitmapFactory.decodeResource(getResources(), R.drawable.color_white);
        Bitmap bitmap = ImageEdit.bitmapToColor(baseColorImg, mData.getColor());
        mColor.setImageBitmap(bitmap);
        // The text color swatch is redrawn only for BLACK; for any other value the layout's own
        // image stays.
        if (mData1.getFColor() == ContactWidgetData.BLACK) {
            bitmap = ImageEdit.bitmapToColor(baseColorImg, Color.BLACK);
            mFColor.setImageBitmap(bitmap);
        }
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
                // A custom image needs a contact first, so without one a toast is shown instead of
                // opening the album.
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity4x1.this, R.string.need_select_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    getImageFromAlbum();
                }
            }
        });
        mMarginW = findViewById(R.id.margin_w);
        mButMarginW = findViewById(R.id.layout_margin_w);
        mButMarginW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMarginW();
            }
        });
        mMarginH = findViewById(R.id.margin_h);
        mButMarginH = findViewById(R.id.layout_margin_h);
        mButMarginH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMarginH();
            }
        });
        // Stored margins are multiples of 4 and the string array is indexed by margin / 4; for
        // example, a stored 8 shows margins[2].
        String[] margins = getResources().getStringArray(R.array.margins);
        mMarginW.setText(margins[mData1.getMarginW() / 4]);
        mMarginH.setText(margins[mData1.getMarginH() / 4]);

        // Check market
        int count = QueryPreference.getCounts(this);
        if (count == 5) // show market dialog on the 5th launch
            showMarketDialog();
        // The counter is increased on every creation after the check, so the market dialog can
        // fire only while the stored count equals 5.
        count++;
        QueryPreference.setCounts(this, count);
    }

    /**
     * Seeds a new widget with the last margins saved by setWidget and the current preference
     * color, then makes the button run setWidget once a contact is chosen.
     */
    private void setNew() {
        mData1.setMarginW(QueryPreference.getMarginW(this));
        mData1.setMarginH(QueryPreference.getMarginH(this));
        mData.setColor(QueryPreference.getCurrentColor(this));
        mMessengerText.setText(mData1.getMessenger());
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity4x1.this, R.string.need_select_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    setWidget();
                }
            }
        });
    }

    /**
     * Fills the screen from a stored widget: it rebuilds the messenger list, reloads the photo and
     * name through getPhoto, shows contact and messenger, and turns the button into Update.
     */
    private void setData() {

        mListMessengers.clear();
        // The list is replaced by the accounts found for the stored contact; selectMessenger
        // offers these.
        mListMessengers = GetContactData.getAccounts(ConfigureActivity4x1.this,
                mData.getContactId());
        getPhoto();
        mContactName.setText(mData1.getName());
        mContactPhone.setText(mData1.getPhone());
        if (mData1.getPhoto() != null) {
            mContact.setImageBitmap(mData1.getPhoto());
        }
        Drawable drawableMessenger;
        // The two built-in labels use fixed blue icons; any other messenger label is looked up in
        // TypeIconsData, and a null result falls back to the message icon.
        if (mData1.getMessenger().equals("standard messenger")) {
            drawableMessenger = getResources().getDrawable(R.drawable.ic_message_blue);
        } else if (mData1.getMessenger().equals("call")) {
            drawableMessenger = getResources().getDrawable(R.drawable.ic_phone_blue);
        } else {
            drawableMessenger = getResources().getDrawable(
                    TypeIconsData.getBasicMessenger(mData1.getMessenger()));
        }
        if (drawableMessenger == null)
            drawableMessenger = getResources().getDrawable(R.drawable.ic_message_blue);
        mMessenger.setImageDrawable(drawableMessenger);
        mMessengerText.setText(mData1.getMessenger());
        mButtonAdd.setText(R.string.update);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mData.getContactId() == null) {
                    Toast.makeText(ConfigureActivity4x1.this, R.string.need_select_contact,
                            Toast.LENGTH_SHORT).show();
                } else {
                    updateWidget();
                }
            }
        });
    }

    /**
     * Reloads name and photo for mData1's contact. It needs READ_CONTACTS; without it a toast is
     * posted to the main looper and nothing changes. It queries the phone rows for that contact,
     * and only when at least one row exists does it set the name and photo.
     */
    protected void getPhoto() {
        Bitmap photo;
        Log.d("MyTag", "getImage=" + mData1.getImage());
        PackageManager manager = getPackageManager();
        int hasContactsPermission = manager.checkPermission(Manifest.permission.READ_CONTACTS,
                getPackageName()); //check READ_CONTACTS permission
        boolean hasPermissions = hasContactsPermission == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissions) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ConfigureActivity4x1.this, R.string.need_permission,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            String id = mData1.getContactId();
            // The contact id is joined straight into the selection text, so it must be a plain
            // numeric id.
            String where = "contact_id =" + id;
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME};
            Cursor phoneCursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, where, null,
                    null);
            if (phoneCursor == null) {
                return;
            } else {
                try {
                    if (phoneCursor.moveToFirst()) {
                        mData1.setContactId(id);
                        // Column 1 is DISPLAY_NAME, by the order of the projection above.
                        if (phoneCursor.getString(1) != null)
                            mData1.setName(phoneCursor.getString(1));
                        Uri uriPhoto = ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, new Long(id));
                        Bitmap bitmap = null;
                        // Photo priority: a custom image URI, shaped by ImageEdit, then the
                        // contact's mini photo, then its full photo. Read or permission errors on
                        // the URI are only logged, so the next source is tried.
                        if (mData1.getImage() != null) {
                            Uri myUri = Uri.parse(mData1.getImage());
                            try (InputStream inputStream = getContentResolver()
                                        .openInputStream(myUri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                                bitmap = ImageEdit.getShapeBitmap(this, bitmap, 2, false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap == null) {
                            bitmap = GetContactData.getMiniPhoto(ConfigureActivity4x1.this, uriPhoto);
                        }
                        if (bitmap == null) {
                            bitmap = GetContactData.getPhoto(ConfigureActivity4x1.this, uriPhoto);
                        }
                        photo = bitmap;
                        mData1.setPhoto(photo);
                    }
                } finally {
                    // The cursor is closed even when decoding or the database calls throw.
                    if (phoneCursor != null)
                        phoneCursor.close();
                }
            }
        }
    }

    /**
     * Lists the margin labels; choosing item which stores which * 4 (item 2 stores 8) and shows
     * that label. The value is kept only in mData1 until the widget is saved.
     */
    protected void setMarginW() {
        final String[] arr = getResources().getStringArray(R.array.margins);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mData1.setMarginW(which * 4);
                mMarginW.setText(arr[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Height counterpart of setMarginW, with the same which * 4 mapping.
     */
    protected void setMarginH() {
        final String[] arr = getResources().getStringArray(R.array.margins);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mData1.setMarginH(which * 4);
                mMarginH.setText(arr[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Edit mode: saves the changed data, then sends ACTION_APPWIDGET_UPDATE to
     * ContactWidgetProvider for this single id instead of building RemoteViews here.
     */
    protected void updateWidget() {
        mDatabase.updateContactWidget4x1(mAppWidgetId, mData1);

        Intent resultValue = new Intent(getApplicationContext(), ContactWidgetProvider.class);
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
        getApplicationContext().sendBroadcast(resultValue);
        finish();
    }

    /**
     * New-widget path. It builds the full RemoteViews (texts, icons, background, text color,
     * padding and three click intents), pushes them to AppWidgetManager, and returns RESULT_OK
     * with the id. Only then does it store the widget in the database.
     */
    @Override
    protected void setWidget() {
        // Saving the margins as preferences makes them the defaults that setNew uses for the next
        // new widget.
        QueryPreference.setMarginW(this, mData1.getMarginW());
        QueryPreference.setMarginH(this, mData1.getMarginH());

        Map<Integer, Integer> map;
        final Context context = ConfigureActivity4x1.this;
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.contact_widget_layout);

        if (mData.getName() != null) {
            views.setCharSequence(R.id.contact_name, "setText", mData.getName());
        }

        if (mData.getPhone() != null) {
            views.setCharSequence(R.id.contact_phone, "setText", mData.getPhone());
        }

        // The type read for icon set 1 picks the icon map; here key 0 is the phone icon, 1 the
        // default message icon and 2 the placeholder contact image.
        int typeIcons = mDatabase.getTypeIcon(1);
        map = TypeIconsData.getIcons(1, typeIcons);

        // With a custom image, the photo is shaped again; if that gives null, a photo is fetched
        // by contact id. Without one, an existing photo is used, and otherwise the icon set's
        // placeholder under key 2 if the map has one.
        if (mData.getImage() != null) {
            mData.setPhoto(ImageEdit.getShapeBitmap(this, mData.getPhoto(), 2, false));
            if (mData.getPhoto() == null) {
                mData.setPhoto(GetContactData.getPhoto(mData.getContactId(), ConfigureActivity4x1.this,
                        2));
            }
            views.setImageViewBitmap(R.id.contact_img, mData.getPhoto());
        } else if (mData.getPhoto() != null) {
            views.setImageViewBitmap(R.id.contact_img, mData.getPhoto());
        } else if (map.containsKey(2))
            views.setBitmap(R.id.contact_img, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(),
                            map.get(2)));

        // Only these three messenger names take an icon chosen by icon type; anything else uses
        // the default message icon from the map (key 1).
        if (mData1.getMessenger().contains("telegram") ||
                mData1.getMessenger().contains("viber") ||
                mData1.getMessenger().contains("whatsapp")) {

            // Types 3, 4 and 5 have their own messenger icon sets; any other type uses the basic
            // one.
            if (typeIcons == TypeIconsData.TYPE_ICONS_NONE)
                views.setBitmap(R.id.message, "setImageBitmap",
                        BitmapFactory.decodeResource(getResources(),
                                TypeIconsData.getNoneMessenger(mData1.getMessenger())));
            else if (typeIcons == TypeIconsData.TYPE_ICONS_SQUARE)
                views.setBitmap(R.id.message, "setImageBitmap",
                        BitmapFactory.decodeResource(getResources(),
                                TypeIconsData.getSquareMessenger(mData1.getMessenger())));
            else if (typeIcons == TypeIconsData.TYPE_ICONS_BLUE)
                views.setBitmap(R.id.message, "setImageBitmap",
                        BitmapFactory.decodeResource(getResources(),
                                TypeIconsData.getBlueMessenger(mData1.getMessenger())));
            else
                views.setBitmap(R.id.message, "setImageBitmap",
                        BitmapFactory.decodeResource(getResources(),
                                TypeIconsData.getBasicMessenger(mData1.getMessenger())));
        } else {
            views.setBitmap(R.id.message, "setImageBitmap",
                    BitmapFactory.decodeResource(getResources(), map.get(1)));
        }

        views.setBitmap(R.id.phone, "setImageBitmap", BitmapFactory.decodeResource(getResources(),
                map.get(0)));

        // The background image is drawn from the widget color; if ImageEdit returns null the
        // layout's own background stays.
        Bitmap stackBitmap = ImageEdit.getBackground(this, mData.getColor());
        if (stackBitmap != null) {
            views.setBitmap(R.id.background_view, "setImageBitmap", stackBitmap);
        }

        // Only BLACK and WHITE change the text color; any other value keeps the layout's color.
        switch (mData1.getFColor()) {
            case ContactWidgetData.BLACK:
                views.setTextColor(R.id.contact_name, Color.BLACK);
                views.setTextColor(R.id.contact_phone, Color.BLACK);
                break;
            case ContactWidgetData.WHITE:
                views.setTextColor(R.id.contact_name, Color.WHITE);
                views.setTextColor(R.id.contact_phone, Color.WHITE);
                break;
        }
        // Stored margins map to dimension resources only for 4, 8 and 12; any other value, such as
        // 0, leaves the padding at 0 px. Width padding goes on left and right, height padding on
        // top and bottom.
        int paddingW = 0, paddingH = 0;
        Resources r = getResources();
        switch (mData1.getMarginW()) {
            case 4:
                paddingW = r.getDimensionPixelSize(R.dimen.padding4);
                break;
            case 8:
                paddingW = r.getDimensionPixelSize(R.dimen.padding8);
                break;
            case 12:
                paddingW = r.getDimensionPixelSize(R.dimen.padding12);
                break;
        }
        switch (mData1.getMarginH()) {
            case 4:
                paddingH = r.getDimensionPixelSize(R.dimen.padding4);
                break;
            case 8:
                paddingH = r.getDimensionPixelSize(R.dimen.padding8);
                break;
            case 12:
                paddingH = r.getDimensionPixelSize(R.dimen.padding12);
                break;
        }
        views.setViewPadding(R.id.widget_main_layout, paddingW, paddingH, paddingW, paddingH);

        // Tapping the photo opens the contact's entry in the system contacts app.
        Intent intentForWidgetClick = new Intent(Intent.ACTION_VIEW);
        intentForWidgetClick.setData(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mData.getContactId()));
        views.setOnClickPendingIntent(R.id.contact_img,
                PendingIntent.getActivity(context, 0, intentForWidgetClick, 0));

        // The phone button dials directly with ACTION_CALL, which is why selectContact requires
        // the CALL_PHONE permission.
        views.setOnClickPendingIntent(R.id.phone, PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mData.getPhone())), 0));
        Intent intentMessage;
        // A null messenger is treated as the standard SMS messenger.
        if (mData1.getMessenger() == null) {
            mData1.setMessenger("standard messenger");
        }
        // The messenger label picks the app intent; standard and other labels open an SMS compose
        // screen for the chosen phone.
        if (mData1.getMessenger().contains("telegram")) {
            intentMessage = IntentMaker.getTelegramIntent(ConfigureActivity4x1.this, mData.getContactId());
        } else if (mData1.getMessenger().contains("viber")) {
            intentMessage = IntentMaker.getViberIntent(ConfigureActivity4x1.this, mData.getContactId());
        } else if (mData1.getMessenger().contains("whatsapp")) {
            intentMessage = IntentMaker.getWhatsAppIntent(ConfigureActivity4x1.this, mData.getContactId());
        } else {
            intentMessage = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mData.getPhone()));
            intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // If IntentMaker gives no intent, the message button falls back to opening the contact's
        // entry.
        if (intentMessage == null) {
            intentMessage = new Intent(Intent.ACTION_VIEW);
            intentMessage.setData(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mData.getContactId()));
        }
        views.setOnClickPendingIntent(R.id.message, PendingIntent.getActivity(context, 0,
                intentMessage, 0));
        // Any exception, including one from the database insert after setResult, replaces the
        // result with RESULT_CANCELED and closes the screen with a toast.
        try {
            appWidgetManager.updateAppWidget(mAppWidgetId, views);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            mDatabase.addContactWidget4x1(mAppWidgetId, mData1);
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_add_widget, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The local contact picker opens only when both READ_CONTACTS and CALL_PHONE are granted;
     * otherwise both are requested and the picker does not open on this tap.
     */
    private void selectContact() {

        PackageManager manager = getPackageManager();
        int hasContactsPermission = manager.checkPermission(Manifest.permission.READ_CONTACTS,
                getPackageName()); //check READ_CONTACTS permission
        int hasCallsPermission = manager.checkPermission(Manifest.permission.CALL_PHONE,
                getPackageName());
        boolean hasPermissions = hasContactsPermission == PackageManager.PERMISSION_GRANTED &&
                hasCallsPermission == PackageManager.PERMISSION_GRANTED;
        if (hasPermissions) {
            Intent contactPickerIntent = new Intent(this, SelectContactActivity.class);
            startActivityForResult(contactPickerIntent, LOCAL_CONTACT_PICK_RESULT);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE}, REQUEST_ALL);
        }
    }

    /**
     * Needs a chosen contact; a messenger list with a single entry gets a toast instead of the
     * choice dialog.
     */
    private void selectMessenger() {

        if (mData.getContactId() == null) {
            Toast.makeText(this, R.string.need_select_contact, Toast.LENGTH_SHORT).show();
        } else if (mListMessengers.size() == 1) {
            Toast.makeText(this, R.string.only_standart_messenger, Toast.LENGTH_SHORT).show();
        } else {
            DialogSelectMessenger dialogSelectMessenger = new DialogSelectMessenger(this, mListMessengers,
                    0, -1);

            dialogSelectMessenger.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case LOCAL_CONTACT_PICK_RESULT:
                String contactId = data.getStringExtra("contact_id");
                String name = data.getStringExtra("name");

                // A new contact resets the shown data: name, photo (full photo first, then mini),
                // messenger back to standard, and a fresh messenger list for that contact.
                mData.setContactId(contactId);
                mData.setName(name);
                String hasPhone = data.getStringExtra("has_phone");


                mContactName.setText(mData.getName());

                Bitmap bitmap;
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, new Long(contactId));
                bitmap = GetContactData.getPhoto(ConfigureActivity4x1.this, uri);
                if (bitmap == null) {
                    bitmap = GetContactData.getMiniPhoto(ConfigureActivity4x1.this, uri);
                    mData.setPhoto(bitmap);
                } else {
                    mData.setPhoto(bitmap);
                }

                mData1.setMessenger("standard messenger");
                if (mData.getPhoto() != null) {
                    mContact.setImageBitmap(mData.getPhoto());
                    mContact.setBackgroundColor(getResources().getColor(R.color.transparent));
                    mContact.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    mContact.setImageResource(R.drawable.contact_circle);
                    Log.d("MyTag", "No photo");
                }

                mData1.setMessenger("standard messenger");
                mMessenger.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_blue));
                mMessengerText.setText(mData1.getMessenger());
                mListMessengers = GetContactData.getAccounts(ConfigureActivity4x1.this,
                        mData.getContactId());

                // has_phone arrives as a string; only "1" starts the phone lookup.
                if (hasPhone.equalsIgnoreCase("1")) {

                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                    " = " + mData.getContactId(), null, null);
                    List<String> phonesList = new ArrayList<>();
                    // Numbers are deduplicated while keeping query order, so one number stored
                    // twice is offered once to selectPhone.
                    while (phones.moveToNext()) {
                        String phoneNumber = phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (!phonesList.contains(phoneNumber)) {
                            phonesList.add(phoneNumber);
                        }
                    }
                    selectPhone(phonesList);
                    phones.close();
                }
                // Shows the custom-image hint for two seconds after each contact pick.
                showInfo();
                break;
            // LOAD_IMAGE_RESULT returns a picked image; its URI string is kept so getPhoto can load
            // it again when the widget is edited later.
            case LOAD_IMAGE_RESULT: {
                // A null image from processingImage leaves the current photo and image URI
                // unchanged.
                Bitmap image = processingImage(data);
                if (image != null) {
                    mContact.setImageBitmap(image);
                    Uri imageUri = data.getData();
                    mData.setImage(imageUri.toString());
                    mData.setPhoto(image);
                }
                break;
            }
        }
    }

    /**
     * Stores the chosen messenger and mirrors its label and icon on screen; it reaches the
     * database only when the widget is saved.
     */
    public void setMessenger(String messenger, Drawable drawable) {
        mData1.setMessenger(messenger);
        mMessengerText.setText(messenger);
        mMessenger.setImageDrawable(drawable);
    }

    /**
     * Stores the text color and its swatch; setWidget later reads it to color the name and phone.
     */
    public void setFColor(Integer color, Drawable drawable) {
        mData1.setFColor(color);
        mFColor.setImageDrawable(drawable);
    }

    /**
     * The hint is raised above sibling views and shown; a background thread waits 2000 ms and then
     * hides it on the UI thread, since views may only be changed there.
     */
    private void showInfo() {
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
}
