/*
 * Base activity that binds to the Play Store in-app billing service and wraps its version-3 calls
 * for subclasses. onCreate starts the bind, and the connection callback stores the service
 * interface. getInAppPurchases, purchaseProduct and readMyPurchases all call that interface, so
 * they work only once the connection has arrived. purchaseDialog asks the user to confirm and then
 * calls purchaseProduct, which launches the store's buy screen; the result comes back through
 * onActivityResult under REQUEST_CODE_BUY. That result and each owned item listed by
 * readMyPurchases are parsed by readPurchase, which hands the product id, token and state to the
 * subclass's purchaseSuccess.
 */
package mendel.vasilii.contactwidget.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.InAppProduct;

import org.json.JSONObject;

abstract public class PurchaseActivity extends AppCompatActivity {
    /**
     * Response codes the billing service returns in RESPONSE_CODE; the code below acts only on 0,
     * which means success.
     */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Values of the purchaseState field that readPurchase forwards to purchaseSuccess unchanged.
     */
    public final static int PURCHASE_STATUS_PURCHASED = 0;
    public final static int PURCHASE_STATUS_CANCELLED = 1;
    public final static int PURCHASE_STATUS_REFUNDED = 2;


    /**
     * Tags the buy flow so that onActivityResult can tell its result apart from other activity
     * results.
     */
    private final static int REQUEST_CODE_BUY=1234;

    protected IInAppBillingService mIInAppBillingService;
    /**
     * The service field is set only between connect and disconnect; after a disconnect the billing
     * methods have no service to call until onServiceConnected runs again.
     */
    protected ServiceConnection mServiceConnection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mIInAppBillingService= IInAppBillingService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIInAppBillingService=null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bind targets the Play Store package through setPackage, since bindService needs an
        // explicit intent; the connection arrives asynchronously, after onCreate has returned.
        Intent serviceIntent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent,mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate so that the activity does not leak the connection.
        if (mServiceConnection!=null)
            unbindService(mServiceConnection);
    }
    protected void purchaseDialog(final InAppProduct product){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(product.getStoreName());
        // Example: description "Removes ads" and price "$0.99" give "Removes ads. ", then the
        // localized price label, a space and "$0.99".
        alertDialogBuilder.setMessage(product.getStoreDescription()+". "+getString(R.string.price) + " " + product.getPrice());
        alertDialogBuilder.setPositiveButton(R.string.buy,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Any failure while starting the purchase is only printed, and the dialog closes
                // either way.
                try {
                    purchaseProduct(product);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogInterface.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Queries store details for the given SKUs of one type and maps each JSON entry to an
     * InAppProduct. The service must already be connected. If any entry lacks a used field, or has
     * a price_amount_micros that is not an int, the whole call throws and returns nothing.
     */
    protected List<InAppProduct> getInAppPurchases(String type,String... productIds) throws Exception {

        ArrayList<String> skuList = new ArrayList<>(Arrays.asList(productIds));
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // The 3 is the billing API version; the service returns the details as JSON strings under
        // DETAILS_LIST.
        Bundle skuDetails = mIInAppBillingService.getSkuDetails(3, getPackageName(), type, querySkus);

        ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");

        List<InAppProduct> products = new ArrayList<>();
        for (String thisResponse : response) {
            JSONObject object = new JSONObject(thisResponse);
            InAppProduct product = new InAppProduct();
            product.setProductId(object.getString("productId"));
            product.setStoreName(object.getString("title"));
            product.setStoreDescription(object.getString("description"));
            product.setPrice(object.getString("price"));
            // Only the type "subs" marks a subscription; any other type counts as a one-time
            // product.
            product.setSubscription(object.getString("type").equals("subs"));
            // The price is given in millionths of the currency unit, so "990000" stands for 0.99.
            product.setPriceAmountMicros(Integer.parseInt(object.getString("price_amount_micros")));
            product.setCurrencyisocode(object.getString("price_currency_code"));
            products.add(product);
        }
        return products;
    }
    @SuppressLint("RestrictedApi")
    public void purchaseProduct(InAppProduct product) throws Exception {
        String productId = product.getProductId();
        String type = product.getType();
        // The last argument is the developer payload that the store attaches to the purchase.
        Bundle buyIntentBundle = mIInAppBillingService.getBuyIntent(3, getPackageName(), productId, type, "12345");
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

        IntentSender intent=pendingIntent.getIntentSender();
        // The call passes an empty fill-in intent and zero flags, so the store's UI alone supplies
        // the result intent.
        this.startIntentSenderForResult(intent,REQUEST_CODE_BUY,new Intent(),
                0,0,0
        );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_CODE_BUY){
            if (data==null)
                return;

            // A missing RESPONSE_CODE extra reads as 0, the same as BILLING_RESPONSE_RESULT_OK, so
            // any result that carries purchase data gets parsed.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (responseCode==0){
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                data.getStringExtra("INAPP_DATA_SIGNATURE");
                readPurchase(purchaseData);
            }
        }
    }
    /**
     * Parses one purchase JSON string and passes its id, token and state to purchaseSuccess.
     * getString, getLong and getInt throw when a key is absent. So a purchase missing packageName,
     * purchaseTime or any other required field is only logged and never reported; the optString
     * fields may be absent.
     */
    private void readPurchase(String data){
        try{
            JSONObject jsonPurchase = new JSONObject(data);
            jsonPurchase.optString("orderId");
            jsonPurchase.getString("packageName");
            String productId=jsonPurchase.getString("productId");
            jsonPurchase.getLong("purchaseTime");
            int purchaseState = jsonPurchase.getInt("purchaseState");
            jsonPurchase.optString("developerPayload");
            String purchaseToken = jsonPurchase.getString("purchaseToken");
            Log.d("MyTag","read purchase id="+productId
                    +" state="+purchaseState);
            purchaseSuccess(productId, purchaseToken,purchaseState);
        } catch (Exception e) {
            Log.e("MyTag",e.getMessage(),e);
        }
    }
    /**
     * Runs once per parsed purchase, from both the buy result and readMyPurchases, so a subclass
     * may see the same product more than once.
     */
    protected abstract void purchaseSuccess(String productId,String purchaseToken,int purchaseState);
    /**
     * Lists owned one-time ("inapp") items page by page and passes each one to readPurchase. A
     * non-null INAPP_CONTINUATION_TOKEN requests the next page, and a null token ends the loop.
     */
    protected void readMyPurchases() throws Exception{
        String continuationToken=null;
        do {
            if (mIInAppBillingService == null)
                Log.e("MyTag", "mIInAppBillingService==null");
            Bundle ownedItems = mIInAppBillingService.getPurchases(3, getPackageName(), "inapp", continuationToken);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                Log.d("MyTag", "responseList size=" + responseList.size());
                for (String thisResponse : responseList) {
                    readPurchase(thisResponse);
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            }
        }while (continuationToken!=null);
    }


}
