/*
 * Supplies the rows of a group contact widget's collection view, packing the widget's stored
 * contacts three to a row. onCreate and onDataSetChanged both reload the widget's items and icon
 * style from ContactWidgetDatabase and recompute the row count. getViewAt then fills each row's
 * three slots through setItemData. Before a slot is drawn, getData refreshes that item's name,
 * photo and phone from the contacts provider when READ_CONTACTS is granted, and writes them back
 * into the GroupItemData held in mWidgetData. Each visible slot gets a fill-in intent carrying the
 * action, phone and contact id for its click.
 */
package mendel.vasilii.contactwidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mendel.vasilii.contactwidget.data.GroupItemData;
import mendel.vasilii.contactwidget.data.GroupWidgetData;
import mendel.vasilii.contactwidget.data.TypeIconsData;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

public class GroupListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    protected Context mContext;
    protected int mWidgetId;
    protected GroupWidgetData mWidgetData;
    /**
     * Counts rows, not contacts; each row holds up to three items.
     */
    protected int mSize = 0;
    /**
     * Icon style code read with getTypeIcon(3); setItemData compares it against the TypeIconsData
     * styles to pick messenger icons.
     */
    protected int mTypeIcons;
    /**
     * Icon resource ids from TypeIconsData: key 0 is drawn for "call", key 1 for "standard
     * messenger", and key 2 is handed to ImageEdit when a contact has no photo.
     */
    protected Map<Integer,Integer> mMapIcons;
    public static final long TEST_ID = 0;

    public GroupListRemoteViewsFactory(Context context, Intent intent){
        mContext = context;
        // Falls back to 0 when the extra is missing, and that id is what selects the widget's data
        // in the database.
        mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                0);
        Log.d("MyTag", "Group widget id="+mWidgetId);
    }

    @Override
    public void onCreate() {
        ContactWidgetDatabase dbHandler = ContactWidgetDatabase.getInstance(mContext);
        mWidgetData = dbHandler.getWidgetData(mWidgetId);
        Log.d("MyTag", "mWidgetData items size = "+mWidgetData.getItems().size());
        if (mWidgetData.getItems().size() == 0){
            mSize = 0;
        }
        else {
            // Rounds up to whole rows, e.g. 7 items gives (6/3)+1 = 3 rows and 3 items gives 1
            // row; the empty case is handled separately because (-1/3)+1 would yield a row with no
            // items.
            mSize = ((mWidgetData.getItems().size()-1)/3)+1;
        }
        Log.d("MyTag", "mSize="+mSize);
        mTypeIcons = dbHandler.getTypeIcon(3);
        mMapIcons = TypeIconsData.getIcons(3,mTypeIcons);
    }

    @Override
    public void onDataSetChanged() {
        ContactWidgetDatabase dbHandler = ContactWidgetDatabase.getInstance(mContext);
        // Repeats the onCreate load so that items or icon style changed in the database after
        // creation show up when the host asks for a refresh.
        mWidgetData = dbHandler.getWidgetData(mWidgetId);
        Log.d("MyTag", "mWidgetData items size = "+mWidgetData.getItems().size());
        if (mWidgetData.getItems().size() == 0){
            mSize = 0;
        }
        else {
            mSize = ((mWidgetData.getItems().size()-1)/3)+1;
        }
        Log.d("MyTag", "onDataSetChange mSize="+mSize);
        mTypeIcons = dbHandler.getTypeIcon(3);
        mMapIcons = TypeIconsData.getIcons(3,mTypeIcons);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public RemoteViews getViewAt(int position) {
            RemoteViews mView = new RemoteViews(mContext.getPackageName(),
                    R.layout.group_item);
            // Index of the row's first item, e.g. position 2 covers items 6, 7 and 8.
            int int_pos = position * 3;
            int view_id = 0;

            int size = mWidgetData.getItems().size();
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        view_id = R.id.main_layout1;
                        break;
                    case 1:
                        view_id = R.id.main_layout2;
                        break;
                    case 2:
                        view_id = R.id.main_layout3;
                        break;
                }
                // Slots past the end of the list are made INVISIBLE rather than GONE, so they keep
                // their space and the filled slots stay in place.
                if (size <= int_pos + i) {
                    mView.setViewVisibility(view_id, View.INVISIBLE);
                } else {
                    mView.setViewVisibility(view_id, View.VISIBLE);
                    setItemData(mView,
                            mWidgetData.getItems().get(int_pos + i), i);
                }
            }

        return mView;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() {
        // обьект - заглушка
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same group_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, which matches hasStableIds returning true.
        return position;
    }

    /**
     * Maps slot 0 to 2 onto that slot's view ids; any other slot leaves the ids at zero and the
     * method returns without drawing.
     */
    protected void setItemData(RemoteViews mView, GroupItemData item, int slot) {
        int main_view_id=0;
        int action_view_id=0;
        int name_view_id=0;
        switch(slot) {
            case 0:
                main_view_id = R.id.main_view1;
                action_view_id = R.id.action_view1;
                name_view_id = R.id.contact_name1;
                break;
            case 1:
                main_view_id = R.id.main_view2;
                action_view_id = R.id.action_view2;
                name_view_id = R.id.contact_name2;
                break;
            case 2:
                main_view_id = R.id.main_view3;
                action_view_id = R.id.action_view3;
                name_view_id = R.id.contact_name3;
                break;
        }
        if (main_view_id == 0 || action_view_id == 0 || name_view_id == 0) {
            return;
        }
            //set data
            getData(item, mContext);
            // getData has already replaced the name with the contact's display name when the
            // permission is granted.
            mView.setCharSequence(name_view_id, "setText", item.getName());
            // Only "call" and "standard messenger" take icons from mMapIcons; any other action
            // string is looked up in the set for the current style, and an unmatched style falls
            // back to the basic set.
            if (item.getAction().equals("call")) {
                Bitmap action = BitmapFactory.decodeResource(mContext.getResources(), mMapIcons.get(0));
                mView.setBitmap(action_view_id, "setImageBitmap", action);
            } else if (item.getAction().equals("standard messenger")) {
                Bitmap action = BitmapFactory.decodeResource(mContext.getResources(), mMapIcons.get(1));
                mView.setBitmap(action_view_id, "setImageBitmap", action);
            } else {
                if (mTypeIcons == TypeIconsData.TYPE_ICONS_NONE) {
                    Bitmap action = BitmapFactory.decodeResource(mContext.getResources(),
                            TypeIconsData.getNoneMessenger(item.getAction()));
                    mView.setBitmap(action_view_id, "setImageBitmap", action);
                } else if (mTypeIcons == TypeIconsData.TYPE_ICONS_SQUARE) {
                    Bitmap action = BitmapFactory.decodeResource(mContext.getResources(),
                            TypeIconsData.getSquareMessenger(item.getAction()));
                    mView.setBitmap(action_view_id, "setImageBitmap", action);
                } else if (mTypeIcons == TypeIconsData.TYPE_ICONS_BLUE) {
                    Bitmap action = BitmapFactory.decodeResource(mContext.getResources(),
                            TypeIconsData.getBlueMessenger(item.getAction()));
                    mView.setBitmap(action_view_id, "setImageBitmap", action);
                } else {
                    Bitmap action = BitmapFactory.decodeResource(mContext.getResources(),
                            TypeIconsData.getBasicMessenger(item.getAction()));
                    mView.setBitmap(action_view_id, "setImageBitmap", action);
                }
            }
            // Uses the photo loaded by getData; otherwise an image is built with the widget's
            // color, and nothing is set if that also returns null.
            if (item.getPhoto() != null) {
                mView.setImageViewBitmap(main_view_id, item.getPhoto());
            }
            else {
                Bitmap photo = ImageEdit.getGroupItem(mContext, mWidgetData.getColor(),
                        2, mMapIcons.get(2));
                if (photo != null) {
                    mView.setBitmap(main_view_id, "setImageBitmap", photo);
                }
            }
            // The host merges these extras into the collection's click template when the slot's
            // photo view is tapped, so the handler learns which action, phone and contact were
            // chosen.
            final Intent fillInIntent = new Intent();

            fillInIntent.putExtra("action", item.getAction());
            fillInIntent.putExtra("phone", item.getPhone());
            fillInIntent.putExtra("contact_id", item.getContactId());
            mView.setOnClickFillInIntent(main_view_id, fillInIntent);

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Without READ_CONTACTS it returns at once, leaving the stored name, phone and photo
     * untouched.
     */
    protected void getData(GroupItemData data, Context context){
        int hasPerm = context.getPackageManager().checkPermission(
                Manifest.permission.READ_CONTACTS, context.getPackageName());
        boolean perm = (hasPerm == PackageManager.PERMISSION_GRANTED);
        if (!perm){
            return;
        }
        // The selection is built by concatenating the contact id, so only phone rows of that
        // contact match.
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" ="+data.getContactId();
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        ContentResolver cr = context.getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,selection,null,null);
        // The query yields one row per phone entry; only the first row's display name is used.
        if (phones.moveToFirst()) {
            data.setName(phones.getString(1));
            String number = data.getPhone();
            // Tries the full photo first and then the thumbnail; the photo may still end up null.
            Bitmap photo = GetContactData.getPhoto(data.getContactId(),context,2);
            if (photo == null){
                photo = GetContactData.getMiniPhoto(data.getContactId(),context,2);
            }
            data.setPhoto(photo);
            List<String> numbers = getPhones(context,data);
            // When the contact has numbers and the stored one is not among them, the first current
            // number replaces it, e.g. stored "555" with current ["777", "888"] becomes "777".
            if ((numbers.size() > 0 && !numbers.contains(number)) || number == null){
                data.setPhone(numbers.get(0));
            }
            else if (number.equals("") && numbers.size() > 0){
                data.setPhone(numbers.get(0));
            }
        }
        phones.close();
    }

    protected List<String> getPhones(Context context, GroupItemData data){
        // Reads the contact's own row first so that phone rows are only queried when
        // HAS_PHONE_NUMBER is "1"; a missing contact or one without numbers yields an empty list.
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(data.getContactId()));
        List<String> phones = new ArrayList<String>();
        String str;
        Cursor c = context.getContentResolver().query(person, null, null, null, null);
        if (c.moveToNext()) {
            String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            if (hasPhone.equalsIgnoreCase("1")) {

                Cursor phoneCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + data.getContactId(),
                        null, null);
                //извлекаем номер
                while (phoneCursor.moveToNext()) {
                    str = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Removes exact duplicates only, so the same number written with different
                    // spacing is kept twice.
                    if (!phones.contains(str)) {
                        phones.add(str);
                    }
                }
                phoneCursor.close();

            }
        }
        // Numbers come back in the order the provider returned them, and getData treats the first
        // as the default.
        c.close();
        return phones;
    }
}
