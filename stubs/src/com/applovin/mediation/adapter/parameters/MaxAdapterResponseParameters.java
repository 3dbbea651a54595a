// Stand-in for the AppLovin MAX SDK (com.applovin.*): what MAX hands an adapter with a load or show.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterResponseParameters {
    Bundle getServerParameters();
    String getThirdPartyAdPlacementId();
}
