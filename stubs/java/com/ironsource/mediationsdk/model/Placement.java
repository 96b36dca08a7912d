/*
 * Stand-in for the ironSource ad SDK's rewarded-video placement: a name and the reward it grants,
 * taken from the placement data of the ad service stand-in (com.ironsource.mediationsdk.IronSource).
 */
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String m_name;
    private final String m_reward_name;
    private final int m_reward_amount;

    public Placement(String name, String rewardName, int rewardAmount) {
        m_name = name;
        m_reward_name = rewardName;
        m_reward_amount = rewardAmount;
    }

    public String getPlacementName() {
        return m_name;
    }

    public String getRewardName() {
        return m_reward_name;
    }

    public int getRewardAmount() {
        return m_reward_amount;
    }

    @Override
    public String toString() {
        return "placement name: " + m_name + ", reward name: " + m_reward_name + ", reward amount: " + m_reward_amount;
    }
}
