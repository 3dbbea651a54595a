// Stand-in for the AppLovin MAX SDK (com.applovin.*): interstitial ad.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullScreenAd {
    public MaxInterstitialAd(String adUnitId) { super(adUnitId, MaxAdFormat.INTERSTITIAL); }

    public void setListener(MaxAdListener listener) { listen(listener); }
}
