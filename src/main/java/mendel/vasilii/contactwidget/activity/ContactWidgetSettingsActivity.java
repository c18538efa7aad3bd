/*
 * Settings screen that shows either a widget pager or a settings fragment in one frame and handles
 * a banner ad and a remove-ads in-app purchase. onCreate starts ads and adds the pager.
 * onCreateOptionsMenu hides the remove-ads item and starts a background task that loads the
 * product and existing purchases; the item is revealed only if a product was found and ads are
 * showing. Menu items and toolbar buttons switch between the two fragments, and back returns from
 * settings to the pager. A successful remove-ads purchase saves a preference, hides the ad and
 * hides the item.
 */
package mendel.vasilii.contactwidget.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import mendel.vasilii.contactwidget.AdHandler;
import mendel.vasilii.contactwidget.NetworkHelper;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.data.InAppProduct;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;
import mendel.vasilii.contactwidget.fragments.SettingFragment;
import mendel.vasilii.contactwidget.fragments.WidgetsPagerFragment;

public class ContactWidgetSettingsActivity extends PurchaseActivity {
    protected AdView mAdView;
    protected AdHandler mHandler;
    protected Toolbar mToolbar;
    protected InAppProduct mProduct;

    protected MenuItem mRemoveAdsItem;
    protected MenuItem mSettingsItem;
    protected MenuItem mListItem;

    protected SettingFragment mSettingFragment = null;
    protected Fragment mCurrentFragment = null;
    protected WidgetsPagerFragment mWidgetsFragment = null;

    @Override
    protected void purchaseSuccess(String sku, String purchaseToken, int response) {
        // The purchase is stored for every response code; only response 0 goes on to unlock ad
        // removal.
        ContactWidgetDatabase.getInstance(this).setPurchase(sku, purchaseToken, response);
        if (response != 0) return;
        if (sku.equals(getString(R.string.purchase_remove_ads))) {
            QueryPreference.setRemovedAds(this, true);
            showAdMob(false);
            mRemoveAdsItem.setVisible(false);
            Log.d("MyTag", "purchase success");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        // Ads are initialised before the handler is built, and the first showAdMob call goes
        // through that handler.
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
        mAdView = findViewById(R.id.ad_view);
        mHandler = new AdHandler(mAdView);

        showAdMob(isAdShow());

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mWidgetsFragment = new WidgetsPagerFragment();
        mCurrentFragment = mWidgetsFragment;
        // The pager is added rather than replaced because the frame starts empty. Later switches
        // use replace.
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, mWidgetsFragment).commit();
    }

    protected boolean isAdShow() {
        // Being offline hides ads even when the remove-ads preference was never set.
        if (!NetworkHelper.hasConnection(this))
            return false;
        return !QueryPreference.getRemovedAds(this);
    }

    @Override
    public void onBackPressed() {
        // mSettingFragment stays null until settings are first opened, and mCurrentFragment starts
        // as the pager, so at first this is false and back behaves normally.
        if (mCurrentFragment == mSettingFragment) {
            setListFragment();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        mRemoveAdsItem = menu.findItem(R.id.remove_ads_action);
        // Kept hidden until BillingTask confirms a product exists, so the user cannot tap it with
        // mProduct still null.
        mRemoveAdsItem.setVisible(false);

        // The task queries billing off the main thread; its onPostExecute runs on the main thread
        // and may make the item visible.
        new BillingTask().execute(0l);

        mSettingsItem = menu.findItem(R.id.item_setting);
        mListItem = menu.findItem(R.id.item_list);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove_ads_action :
                // mProduct is non-null here because the item is only made visible after the task
                // set it.
                purchaseDialog(mProduct);
                return true;
            case R.id.item_list :
                setListFragment();
                return true;
            case R.id.item_setting :
                setSettingFragment();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }

    private void setSettingFragment() {
        mListItem.setVisible(true);
        mSettingsItem.setVisible(false);

        // A new fragment is built on each switch, and replace drops the previous instance, so no
        // fragment state carries over.
        mSettingFragment = new SettingFragment();
        mCurrentFragment = mSettingFragment;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_bottom, R.anim.out_alpha)
                .replace(R.id.frame_layout, mCurrentFragment)
                .commit();

        mToolbar.setTitle(R.string.settings);
    }

    private void setListFragment() {
        mListItem.setVisible(false);
        mSettingsItem.setVisible(true);

        mWidgetsFragment = new WidgetsPagerFragment();
        mCurrentFragment = mWidgetsFragment;
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_alpha, R.anim.out_bottom)
                .replace(R.id.frame_layout, mCurrentFragment)
                .commit();

        mToolbar.setTitle(R.string.app_name);
    }

    @SuppressLint("StaticFieldLeak")
    private class BillingTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            long mode = params[0];
            getPurchasesAsync();
            readMyPurchasesAsync();
            return null;
        }

        protected void getPurchasesAsync() {
            try {
                // Exceptions are printed and leave mProduct as it was, so the item stays hidden.
                List<InAppProduct> list = getInAppPurchases("inapp",
                        getString(R.string.purchase_remove_ads));
                // Exactly one matching product is required; zero or several results set mProduct
                // to null.
                if (list.size() == 1) mProduct = list.get(0);
                else mProduct = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void readMyPurchasesAsync() {
            try {
                readMyPurchases();
            } catch (Exception e) {
                Log.e("MyTag", "exception " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // isAdShow is checked again because the connection or preference may have changed
            // while the task ran.
            if (mProduct != null && isAdShow()) {
                mRemoveAdsItem.setVisible(true);
            }
        }
    }

    public void showAdMob(boolean show) {
        // Sends message code 1 to show and 0 to hide. AdHandler acts on it, which lets this be
        // called from billing callbacks.
        mHandler.sendEmptyMessage(show ? 1 : 0);
    }

    public void editWidgets(int appWidget) {
        // Forwarding is skipped if settings were never opened.
        if (mSettingFragment != null)
            mSettingFragment.editWidgets(appWidget);
    }

}
