// Stand-in for the AppLovin MAX SDK (com.applovin.*): a native ad's assets.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import com.applovin.mediation.MaxAdFormat;
import java.util.List;

public class MaxNativeAd {
    private final Builder b;

    public MaxNativeAd(Builder builder) { this.b = builder; }

    public MaxAdFormat getFormat() { return b.format; }
    public String getTitle() { return b.title; }
    public String getAdvertiser() { return b.advertiser; }
    public String getBody() { return b.body; }
    public String getCallToAction() { return b.callToAction; }
    public Double getStarRating() { return b.starRating; }
    public MaxNativeAdImage getIcon() { return b.icon; }
    public View getMediaView() { return b.mediaView; }
    public View getOptionsView() { return b.optionsView; }

    /** Called when the ad is rendered; a mediated ad binds its views here. */
    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) { return false; }

    public static class Builder {
        MaxAdFormat format = MaxAdFormat.NATIVE;
        String title, advertiser, body, callToAction;
        Double starRating;
        MaxNativeAdImage icon;
        View mediaView, optionsView;

        public Builder setAdFormat(MaxAdFormat format) { this.format = format; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setAdvertiser(String advertiser) { this.advertiser = advertiser; return this; }
        public Builder setBody(String body) { this.body = body; return this; }
        public Builder setCallToAction(String cta) { this.callToAction = cta; return this; }
        public Builder setStarRating(Double rating) { this.starRating = rating; return this; }
        public Builder setIcon(MaxNativeAdImage icon) { this.icon = icon; return this; }
        public Builder setMediaView(View view) { this.mediaView = view; return this; }
        public Builder setOptionsView(View view) { this.optionsView = view; return this; }
        public MaxNativeAd build() { return new MaxNativeAd(this); }
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;
        private final Uri uri;

        public MaxNativeAdImage(Drawable drawable) { this.drawable = drawable; this.uri = null; }
        public MaxNativeAdImage(Uri uri) { this.drawable = null; this.uri = uri; }

        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
    }
}
