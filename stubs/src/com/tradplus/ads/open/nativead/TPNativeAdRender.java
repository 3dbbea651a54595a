// Stand-in for the TradPlus SDK (com.tradplus.ads.*): the render callback a native show hands its views through.
// The views registered as clickable report a click when tapped.
package com.tradplus.ads.open.nativead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import java.util.ArrayList;
import java.util.List;

public abstract class TPNativeAdRender {
    protected final List<View> clickViews = new ArrayList<>();
    private FrameLayout adChoicesContainer;

    public abstract ViewGroup createAdLayoutView();

    public abstract ViewGroup renderAdView(TPNativeAdView tpNativeAdView);

    public List<View> getClickViews() { return clickViews; }
    public FrameLayout getAdChoicesContainer() { return adChoicesContainer; }

    private void register(View view, boolean clickable) { if (clickable && !clickViews.contains(view)) clickViews.add(view); }

    public void setImageView(ImageView view, boolean clickable) { register(view, clickable); }
    public void setIconView(ImageView view, boolean clickable) { register(view, clickable); }
    public void setTitleView(TextView view, boolean clickable) { register(view, clickable); }
    public void setSubTitleView(TextView view, boolean clickable) { register(view, clickable); }
    public void setCallToActionView(TextView view, boolean clickable) { register(view, clickable); }
    /**
     * Unlike the other setters, the clickable flag is ignored here, so the container never joins
     * clickViews and a tap on it reports no click.
     */
    public void setAdChoicesContainer(FrameLayout container, boolean clickable) { adChoicesContainer = container; }
}
