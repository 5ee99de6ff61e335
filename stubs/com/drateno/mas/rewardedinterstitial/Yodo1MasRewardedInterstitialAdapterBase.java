/* Stand-in for the mediation SDK (outside code): a format-adapter base the project only names as a type. */
package com.drateno.mas.rewardedinterstitial;

public abstract class Yodo1MasRewardedInterstitialAdapterBase {
}
