// Stand-in for the AppLovin MAX SDK (com.applovin.*): a reward.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();
    int getAmount();

    static MaxReward create(int amount, String label) {
        return new MaxReward() {
            @Override public String getLabel() { return label; }
            @Override public int getAmount() { return amount; }
        };
    }
}
