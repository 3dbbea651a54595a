// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: a native ad's assets.
package com.tradplus.ads.base.adapter.nativead;

import android.graphics.drawable.Drawable;
import android.view.View;

public class TPNativeAdView {
    private String title, subTitle, callToAction, iconImageUrl, mainImageUrl;
    private Double starRating;
    private Drawable iconImage, mainImage;
    private View iconView, mediaView;
    private Object adChoiceView;

    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String v) { subTitle = v; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String v) { callToAction = v; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double v) { starRating = v; }
    public String getIconImageUrl() { return iconImageUrl; }
    public void setIconImageUrl(String v) { iconImageUrl = v; }
    public Drawable getIconImage() { return iconImage; }
    public void setIconImage(Drawable v) { iconImage = v; }
    public View getIconView() { return iconView; }
    public void setIconView(View v) { iconView = v; }
    public String getMainImageUrl() { return mainImageUrl; }
    public void setMainImageUrl(String v) { mainImageUrl = v; }
    public Drawable getMainImage() { return mainImage; }
    public void setMainImage(Drawable v) { mainImage = v; }
    public View getMediaView() { return mediaView; }
    public void setMediaView(View v) { mediaView = v; }
    public Object getAdChoiceView() { return adChoiceView; }
    public void setAdChoiceView(Object v) { adChoiceView = v; }
}
