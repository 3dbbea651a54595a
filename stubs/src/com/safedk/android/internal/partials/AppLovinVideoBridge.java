// Stand-in for SafeDK instrumentation (com.safedk.*), which is injected into builds by its own tool:
// the video calls pass through to the VideoView.
package com.safedk.android.internal.partials;

import android.widget.VideoView;

public final class AppLovinVideoBridge {
    private AppLovinVideoBridge() {}

    public static void VideoViewSetVideoPath(VideoView view, String path) { view.setVideoPath(path); }

    public static void VideoViewPlay(VideoView view) { view.start(); }
}
