// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: what an event is about.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public final String tpAdUnitId;

    public TPAdInfo(String tpAdUnitId) { this.tpAdUnitId = tpAdUnitId; }
}
