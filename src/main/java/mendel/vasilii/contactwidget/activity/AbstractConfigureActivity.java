/*
 * Base for the widget setup screens: it handles runtime permission replies, lets the user pick a
 * phone number, a colour and a gallery image, and decides whether ads may show. Subclasses must
 * set mData and the views before these helpers run, and they supply setWidget, which runs only
 * once the call permission is granted. Chosen values are written into the shared mData object, and
 * the matching views are updated to show them.
 */
package mendel.vasilii.contactwidget.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import mendel.vasilii.contactwidget.AdHandler;
import mendel.vasilii.contactwidget.NetworkHelper;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidgetBasic;
import mendel.vasilii.contactwidget.dialogs.DialogToPlayMarket;
import mendel.vasilii.contactwidget.interfaces.SetColorInterface;

public abstract class AbstractConfigureActivity extends AppCompatActivity implements SetColorInterface {
    /**
     * Permission request codes, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_CALL = 1;
    private static final int REQUEST_READ = 2;
    /**
     * Activity result codes use a separate channel from permission request codes, so they may
     * share values with them.
     */
    private static final int CONTACT_PICK_RESULT = 1;
    private static final int LOCAL_CONTACT_PICK_RESULT = 2;
    /**
     * Protected so subclasses can match the request code that getImageFromAlbum starts the gallery
     * pick with.
     */
    protected static final int LOAD_IMAGE_RESULT = 3;

    protected List<String> mListMessengers;

    protected ImageButton mColor;
    protected TextView mContactPhone;

    protected ContactWidgetBasic mData;

    protected AdHandler mHandler;
    protected AdView mAdView;


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked in each case, since each request asks for one
        // permission.
        switch (requestCode) {
            case REQUEST_CALL:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    setWidget();
                }else{
                    // Without the call permission the widget is not set up: the activity returns
                    // RESULT_CANCELED and closes.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case REQUEST_READ:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // A refused read permission is ignored, so the image is simply not picked.
                    getImageFromAlbum();
                }
                break;

            case REQUEST_ALL:
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startActivityForResult(new Intent(this, SelectContactActivity.class),LOCAL_CONTACT_PICK_RESULT);
                }else{
                    Toast.makeText(this, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Ads show only when a network connection exists and the removed-ads flag is not set; offline
     * it returns false whatever the flag says.
     */
    protected boolean isAdShow(){
        if(NetworkHelper.hasConnection(this)){
            return !QueryPreference.getRemovedAds(this);
        }else {
            return false;
        }
    }

    protected void showMarketDialog(){
        DialogToPlayMarket dialogToPlayMarket = new DialogToPlayMarket(this);
        dialogToPlayMarket.show();
    }

    /**
     * Zero numbers shows a toast, one is applied directly, and more than one opens a chooser. For
     * example, with ["111", "222"] a tap on index 1 stores and shows "222". mData and
     * mContactPhone must already be set.
     */
    protected void selectPhone(List<String> phones){
        if(phones.size()==0){
            Toast.makeText(this, R.string.no_phone, Toast.LENGTH_SHORT).show();
        }else if(phones.size()==1){
            mData.setPhone(phones.get(0));
            Log.d("MyTag", "contact phone in null " + (mContactPhone==null));
            mContactPhone.setText(phones.get(0));
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select phone");

            // The list is copied to an array so the listener can index it by the tapped position.
            final String[] data = new String[phones.size()];
            phones.toArray(data);

            builder.setItems(data, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // выбрали телефон из списка, отображаем его
                    // и закрываем диалог
                    mData.setPhone(data[i]);
                    mContactPhone.setText(data[i]);
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    abstract protected void setWidget();

    /**
     * Unlike the Bitmap overload, this one does not store the colour as the current colour in
     * preferences.
     */
    public void setColor(Integer color, Drawable save) {
        mData.setColor(color);
        mColor.setImageDrawable( save);
    }

    @Override
    public void setColor(Integer color, Bitmap save) {
        mData.setColor(color);
        // Stores the chosen colour as the current colour in preferences.
        QueryPreference.setCurrentColor(this, color);
        mColor.setImageBitmap(save);

    }

    protected void getImageFromAlbum(){
        PackageManager packageManager = getPackageManager();
        int hasPermissionImage = packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());

        // True when READ_EXTERNAL_STORAGE, the one permission that is requested below, is not
        // granted; the gallery opens once it is.
        boolean hasPermission = hasPermissionImage != PackageManager.PERMISSION_GRANTED;

        if(!hasPermission){
            try {
                //попытка запустить вибор фото из галереи
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, LOAD_IMAGE_RESULT);

            } catch (Exception e) {
                Log.i("Error", e.toString());
            }
        }else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_READ);
        }
    }

    /**
     * Returns null if the stream cannot be opened, since the IOException is caught. It also
     * returns null when BitmapFactory cannot decode the data. The try-with-resources block closes
     * the stream either way.
     */
    protected Bitmap processingImage(Intent data){
        Bitmap thumbnail = null;
        Uri imageUri = data.getData();
        try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
            thumbnail = BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    public void showAdMob(boolean bool){
        // Sends message code 1 for true and 0 for false; AdHandler decides what each code does.
        mHandler.sendEmptyMessage(bool?1:0);
    }
}
