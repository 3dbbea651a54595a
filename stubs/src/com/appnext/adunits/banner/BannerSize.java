// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// the banner sizes, in dp.
package com.appnext.adunits.banner;

public class BannerSize {
    public static final BannerSize SMALL_BANNER = new BannerSize(320, 50);
    public static final BannerSize LARGE_BANNER = new BannerSize(320, 100);
    public static final BannerSize MEDIUM_RECTANGLE = new BannerSize(300, 250);

    private final int width;
    private final int height;

    private BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
