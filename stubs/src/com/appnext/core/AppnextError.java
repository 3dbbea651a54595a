// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// an error with its message.
package com.appnext.core;

public class AppnextError {
    private final String errorMessage;

    public AppnextError(String errorMessage) { this.errorMessage = errorMessage; }

    public String getErrorMessage() { return errorMessage; }
}
