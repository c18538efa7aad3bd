/*
 * Handles messages for an ad banner. A message with what 0 hides the held AdView. A message with
 * what 1 builds a new ad request, loads it and shows the view. Any other code does nothing.
 */
package mendel.vasilii.contactwidget;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdHandler extends Handler {
    protected AdView mAdView;

    public AdHandler(AdView ad) {
        this.mAdView = ad;
    }
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0){
            mAdView.setVisibility(View.GONE);
        }
        else if (msg.what == 1){
            AdRequest.Builder builder = new AdRequest.Builder();
            mAdView.loadAd(builder.build());
            mAdView.setVisibility(AdView.VISIBLE);
        }
    }
}
