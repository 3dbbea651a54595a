// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// an ad unit and its placement.
package com.appnext.core;

public class Ad {
    public String placementID;

    public Ad(String placementID) { this.placementID = placementID; }
}
