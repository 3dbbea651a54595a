// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: the image loader, handing on to the platform's own image decoding.
package com.tradplus.ads.base.common;

import android.graphics.BitmapFactory;
import android.widget.ImageView;
import com.tradplus.ads.base.StandIn;
import java.io.InputStream;
import java.net.URL;

public class TPImageLoader {
    private static final TPImageLoader INSTANCE = new TPImageLoader();

    public static TPImageLoader getInstance() { return INSTANCE; }

    /** Fetches the image off the main thread and sets it on the main thread; a failure leaves the view as it was. */
    public void loadImage(ImageView view, String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) StandIn.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception ignored) {
            }
        }).start();
    }
}
