// Stand-in for the AppLovin MAX SDK (com.applovin.*): what a native adapter reports to MAX.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxNativeAdAdapterListener {
    void onNativeAdLoaded(MaxNativeAd nativeAd, Bundle extraInfo);
    void onNativeAdLoadFailed(MaxAdapterError error);
    void onNativeAdDisplayed(Bundle extraInfo);
    void onNativeAdClicked();
}
