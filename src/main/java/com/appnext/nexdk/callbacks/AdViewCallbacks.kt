package com.appnext.nexdk.callbacks

import com.appnext.core.UserCallbacks

/** The callbacks a web ad view's host hands it; the web page's events reach them. */
interface AdViewCallbacks : UserCallbacks, AdCallbacks
