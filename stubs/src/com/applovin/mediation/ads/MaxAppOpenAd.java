// Stand-in for the AppLovin MAX SDK (com.applovin.*): app-open ad.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends FullScreenAd {
    public MaxAppOpenAd(String adUnitId) { super(adUnitId, MaxAdFormat.APP_OPEN); }

    public void setListener(MaxAdListener listener) { listen(listener); }
}
