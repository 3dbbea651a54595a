package com.velmevan.example

import android.app.Application
import com.velmevan.ads.AdsManager

/** The host app's part at start: one call from Application.onCreate. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AdsManager.initialize(this)
    }
}
