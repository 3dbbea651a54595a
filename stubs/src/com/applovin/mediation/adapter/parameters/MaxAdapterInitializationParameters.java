// Stand-in for the AppLovin MAX SDK (com.applovin.*): what MAX hands an adapter at initialization.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
    Boolean hasUserConsent();
}
