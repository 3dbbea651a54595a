// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// the callbacks a host hands an ad view.
package com.appnext.core;

public interface UserCallbacks {
}
