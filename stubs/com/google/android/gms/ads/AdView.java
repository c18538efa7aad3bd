// Stand-in for the ads SDK's banner view (the ads service is not rebuilt here): a plain empty
// view that layouts can inflate under id ad_view; loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
