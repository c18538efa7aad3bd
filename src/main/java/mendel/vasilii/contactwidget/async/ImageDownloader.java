/*
 * Loads contact details and a photo for queued requests on a background thread and hands each
 * filled-in request back through a response Handler. queueImage stores the newest data for a
 * target in a concurrent map and posts a message to the worker's Handler. handleRequest runs on
 * the worker, fills that data through loadImage, then posts a callback to the response Handler
 * that gives it to the DownloadListener. The map is the state shared by the caller's thread, the
 * worker and the response Handler's thread.
 */
package mendel.vasilii.contactwidget.async;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mendel.vasilii.contactwidget.GetContactData;
import mendel.vasilii.contactwidget.ImageEdit;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.ContactWidgetBasic;

/**
 * T is the caller's key for a result; the map compares keys with equals and hashCode, so each key
 * holds at most one pending data object.
 */
public class ImageDownloader<T> extends HandlerThread {
    private static final String TAG = "image_downloader";
    private static final int MESSAGE_DOWNLOAD = 0;

    private Context mContext;
    private Handler mRequestHandler;
    private ConcurrentMap<T, ContactWidgetBasic> mRequestMap = new ConcurrentHashMap<>();
    private Handler mResponseHandler;
    private DownloadListener<T> mDownloadListener;

    public interface DownloadListener<T> {
        void onDownloaded(T target, ContactWidgetBasic data);
    }

    public void setDownloadListener(DownloadListener<T> listener) {
        mDownloadListener = listener;
    }

    /**
     * Only names the thread. It must be started and its looper prepared before queueImage or
     * clearQueue are called, because mRequestHandler stays null until onLooperPrepared runs.
     */
    public ImageDownloader(Context context, Handler responseHandler) {
        super(TAG);
        mContext = context;
        mResponseHandler = responseHandler;
    }

    /**
     * Queuing one target twice replaces its entry but sends two messages. Both load the newer
     * data, but only one result is delivered, because the first callback to run removes the entry.
     * Passing null drops the entry, so nothing pending for that target is delivered.
     */
    public void queueImage(T target, ContactWidgetBasic data) {
        if (data == null) {
            mRequestMap.remove(target);
        } else {
            mRequestMap.put(target, data);
            mRequestHandler.obtainMessage(MESSAGE_DOWNLOAD, target).sendToTarget();
        }
    }

    /**
     * Drops messages not yet handled but keeps their map entries, so those targets get nothing
     * until they are queued again. A request that is already loading still delivers.
     */
    public void clearQueue() {
        mRequestHandler.removeMessages(MESSAGE_DOWNLOAD);
    }

    /**
     * The map is read before loading and again on the response thread, which is how a stale object
     * is noticed. The listener must be set before the first result arrives.
     */
    public void handleRequest(final T target) {
        final ContactWidgetBasic data = mRequestMap.get(target);
        if (data == null) {
            return;
        }
        loadImage(data);

        mResponseHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skip results whose request was replaced or cancelled meanwhile
                if (mRequestMap.get(target) != data) {
                    return;
                }

                mRequestMap.remove(target);

                mDownloadListener.onDownloaded(target, data);
            }
        });
    }

    private void loadImage(final ContactWidgetBasic data) {
        // Without READ_CONTACTS, data is left unchanged and handleRequest still delivers it. The
        // toast is posted to the main looper because this code runs on the worker.
        boolean hasPermission = mContext.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    Toast.makeText(mContext, R.string.need_permission, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        String id = data.getContactId();
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(id) };

        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.DISPLAY_NAME
        };

        // Only the first matching phone row is read, and index 1 is DISPLAY_NAME in the projection
        // order. If no row matches, data is left as it was.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor == null) return;
        try {
            if (cursor.moveToFirst()) {
                data.setContactId(id);
                if (cursor.getString(1) != null) {
                    data.setName(cursor.getString(1));
                }

                // For id "42" this is Contacts.CONTENT_URI with /42 appended, so the id must parse
                // as a long.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id));
                Bitmap photo = null;
                // Photo sources are tried in order: the custom image shaped by
                // ImageEdit.getShapeBitmap, then getMiniPhoto, then getPhoto. Each later source is
                // tried only while photo is still null, and I/O or security errors are printed,
                // not thrown.
                if (data.getImage() != null) {
                    Uri image = Uri.parse(data.getImage());
                    try (InputStream stream = mContext.getContentResolver().openInputStream(image)) {
                        photo = BitmapFactory.decodeStream(stream);
                        photo = ImageEdit.getShapeBitmap(mContext, photo, 2, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (photo == null) {
                    photo = GetContactData.getMiniPhoto(mContext, uri);
                }
                if (photo == null) {
                    photo = GetContactData.getPhoto(mContext, uri);
                }
                data.setPhoto(photo);

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onLooperPrepared() {
        // It is created in onLooperPrepared, so the no-argument Handler binds to this thread's
        // looper.
        mRequestHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_DOWNLOAD) {
                    @SuppressWarnings("unchecked")
                    T target = (T) msg.obj;
                    handleRequest(target);
                }
            }
        };
    }
}
