// Stand-in for the AppLovin MAX SDK (com.applovin.*): the base class of mediation adapters.
package com.applovin.mediation.adapters;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;

    protected MediationAdapterBase(AppLovinSdk sdk) { this.sdk = sdk; }

    protected AppLovinSdk getWrappingSdk() { return sdk; }

    /** The reward MAX hands on when the adapter reports one. */
    protected MaxReward getReward() { return MaxReward.create(1, "reward"); }
}
