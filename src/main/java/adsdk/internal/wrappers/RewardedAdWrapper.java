/*
 * Wraps an AppLovin MAX rewarded ad so that its listener events pass through verification, a
 * session and an event bus before they reach the app's listener. On load, unless the verifier
 * returns a block reason, it uses reflection to swap the ad's revenue listener for
 * revenueForwarder. A background task then builds adapter info, verifies the ad and sets a
 * session, and only when that task completes is onAdLoaded posted to the app on the main thread.
 * Display, click and hide events update the session; the first hide after a display closes the
 * session and waits on the event bus for one of four events before forwarding the hide. reset
 * restores the original revenue listener and clears the per-show flags, and onAdBlocked makes the
 * network adapter and the app see the ad as hidden.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.applovin.impl.mediation.ads.MaxRewardedAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class RewardedAdWrapper extends MaxFullscreenAdWrapper<MaxRewardedAd> {

	//region Fields
	public final MaxRewardedAdListener delegateListener;
	/**
	 * Looked up from the registry in the constructor and again on refresh; handed to the rewarded
	 * tracker when a shown ad has a session.
	 */
	public RewardedNetworkAdapter rewardedAdapter;
	public MaxAdRevenueListener revenueListener;

	/**
	 * True from the moment attachRevenueListener installs revenueForwarder until reset puts the
	 * saved listener back.
	 */
	public final AtomicBoolean revenueHooked = new AtomicBoolean(false);
	/**
	 * Together with adDisplayed, lets only the first hide after a display close the session; reset
	 * clears both.
	 */
	public final AtomicBoolean closeReported = new AtomicBoolean(false);
	public final AtomicBoolean adDisplayed = new AtomicBoolean(false);

	/**
	 * Held weakly so notifyHiddenIfDisplayed can replay onAdHidden without keeping the shown ad
	 * alive.
	 */
	public WeakReference<MaxAd> currentAd = null;
	public long lastClickTime;
	//endregion

	//region Observes
	public final MaxRewardedAdListener adListener = new MaxRewardedAdListener() {

		@Override
		public void onUserRewarded(MaxAd ad, MaxReward reward) {
			// The app hears about the reward only when notifyRewardGranted accepts this ad.
			if (notifyRewardGranted(ad) && delegateListener != null) {
				delegateListener.onUserRewarded(ad, reward);
			}
		}

		@Override
		public void onAdLoaded(MaxAd ad) {
			reset();
			onLoadStarted();
			DirectMediationAdNotVerifyReason blockReason = MediationVerifier.INSTANCE.getNotVerifyReason();
			// A block reason sends the ad straight to the app and a not-verified report to the
			// monitor, with no revenue hook, session or background task.
			if (blockReason != null) {
				if (delegateListener != null) {
					delegateListener.onAdLoaded(ad);
					onLoadedNotified();
				}
				if (adMonitor != null) {
					adMonitor.onNotVerified(new NotVerifiedAdInfo(AdFormat.REWARDED, ad.getAdUnitId(), adReference != null ? adReference.get() : null, AdSdk.NONE, null, ahListener, blockReason));
				}
				return;
			}
			creativeId = ad.getCreativeId();
			attachRevenueListener();
			TaskExecutor.getInstance().execute(new BackgroundTask(() -> {
				if (adReference != null && adReference.get() != null) {
					AdapterWrapper adapterWrapper = createAdapterWrapper(
							adReference.get(),
							null,
							null
					);
					adapterWrapper.setCreativeId(ad.getCreativeId());
					adapterWrapper.setNetworkPlacement(ad.getNetworkPlacement());
					MaxAdInfoExtractor sdk = MaxAdInfoExtractor.INSTANCE;
					String mediatorName = sdk.getNetworkName(ad);
					adapterWrapper.setNetworkName(mediatorName);
					adapterWrapper.setRevenueData(sdk.getRevenueData(ad));
					// With in-app bidding the adapter class comes from the wrapper's extras
					String adapterClassName = inAppBidding != null ?
							adapterWrapper.getExtras() != null ?
									adapterWrapper.getExtras().getString("adapter_class")
									: ""
							: sdk.getAdapterClassName(ad);

					if (adapterClassName == null) {
						adapterClassName = sdk.getAdapterClassName(ad);
					}

					processLoadedAd(ad, adapterWrapper, adapterClassName);
					if (!isVerificationBlocked(verificationResult, AdFormat.REWARDED)) {
						setSession(verificationResult.getSession());
						if (getSession() != null) {
							getSession().onAdLoaded(verificationResult.getAd());
						}
					}
				}
			}), (result) -> SdkUtils.runOnMainThread(() -> {
				if (delegateListener != null) {
					delegateListener.onAdLoaded(ad);
					onLoadedNotified();
				}
			}));
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error) {
			if (delegateListener != null) {
				delegateListener.onAdLoadFailed(adUnitId, error);
			}
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			// Remembers the shown ad and flags the display, so a later hide or block can close the
			// session.
			currentAd = new WeakReference<>(ad);
			adDisplayed.set(true);
			if (adMonitor != null) adMonitor.onAdShown();
			if (getSession() != null) {
				// The tracker is built before the session sees the display and takes the duration
				// limit and click threshold from the session's config.
				createRevenueWrapper(ad);
				getSession().onAdDisplayed(adReference.get());
			}

			if (delegateListener != null) {
				delegateListener.onAdDisplayed(ad);
				onDisplayedNotified();
			}
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			if (delegateListener != null) {
				delegateListener.onAdDisplayFailed(ad, error);
			}
			onDisplayFailedNotified();
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			// Ignore clicks that follow the previous one within 200 ms
			long currentClick = System.currentTimeMillis();
			// Example: a click 150 ms after the last accepted one reaches neither the session nor
			// the app. Because the constructor sets lastClickTime, clicks within 200 ms of
			// construction are dropped as well.
			if (currentClick - lastClickTime < 200) return;

			lastClickTime = currentClick;

			if (getSession() != null) {
				getSession().onAdClicked();
			}
			if (delegateListener != null) {
				delegateListener.onAdClicked(ad);
			}
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			DirectMediationAdNotVerifyReason blockReason = MediationVerifier.INSTANCE.getNotVerifyReason();
			// With a block reason the hide goes straight to the app and the session is left
			// untouched.
			if (blockReason != null) {
				if (delegateListener != null) {
					delegateListener.onAdHidden(ad);
					onHiddenNotified();
				}
				return;
			}
			// A hide without a prior display, or a repeated hide, is not forwarded to the app on
			// this path, nor is any hide when eventBus is null.
			if (adDisplayed.get() && !closeReported.get()) {
				closeReported.set(true);
				if (getSession() != null) {
					getSession().onAdClosed();
					getSession().onStop();
				}
				AdEventBus eventHolderLocal = eventBus;
				if (eventHolderLocal != null) {
					// Forward the hide only once one of these events has been handled
					eventHolderLocal.awaitAny(
							new AdEvent[]{
									AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
									AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
									AdEvent.ON_AD_BLOCKED,
									AdEvent.ON_AD_CLOSED
							},
							() -> {
								// The hide reaches the app 1000 ms later when shouldDelayHidden is
								// true, otherwise with no delay.
								SdkUtils.runOnMainThreadDelayed(() -> {
									if (delegateListener != null) {
										delegateListener.onAdHidden(ad);
										onHiddenNotified();
									}
								}, getHiddenDelay());
								return Unit.INSTANCE;
							}
					);
				}
			}
		}

		public final long getHiddenDelay() {
			return shouldDelayHidden() ? TimeUnit.SECONDS.toMillis(1) : 0;
		}

		public final void createRevenueWrapper(MaxAd ad) {
			// The tracker holds both the ad and the app's listener only weakly.
			rewardedTracker = RewardedTrackerFactory.INSTANCE.create(new RewardedTrackerParams<>(
					new WeakReference<>(ad),
					getSession().getConfig().getDurationLimit(),
					getSession().getConfig().getClickThreshold(),
					rewardedAdapter,
					new WeakReference<>(delegateListener)
			));
		}
	};

	public final MaxAdRevenueListener revenueForwarder = new MaxAdRevenueListener() {
		@Override
		public void onAdRevenuePaid(MaxAd ad) {
			AdEventBus eventHolderLocal = eventBus;
			if (eventHolderLocal != null) {
				// The extracted revenue is published on the bus before the event goes to the app's
				// listener saved by attachRevenueListener.
				eventHolderLocal.publish(AdEvent.ON_REVENUE_EXTRACTED, MaxAdInfoExtractor.INSTANCE.getRevenueData(ad));
			}
			if (revenueListener != null) {
				revenueListener.onAdRevenuePaid(ad);
			}
		}
	};
	//endregion

	//region Lifecycle
	public RewardedAdWrapper(AdWrapperParams params) {
		super(params);
		// The adapter is looked up before initialize runs.
		initRewardedAdapter();
		this.delegateListener = (MaxRewardedAdListener) params.getListener();
		initialize();
		lastClickTime = System.currentTimeMillis();
	}

	@Override
	public void reset() {
		super.reset();
		// Puts the saved listener back only while a hook is in place, then drops the saved copy so
		// a second reset does nothing.
		if (adReference != null && adReference.get() != null && revenueHooked.get()) {
			adReference.get().setRevenueListener(revenueListener);
			revenueHooked.set(false);
			revenueListener = null;
		}
		closeReported.set(false);
		adDisplayed.set(false);
		if (currentAd != null) {
			currentAd.clear();
		}
		currentAd = null;
	}

	public final void notifyHiddenIfDisplayed() {
		// Replays the hide through adListener, so the usual close path runs: session close and the
		// wait on the event bus.
		if (adDisplayed.get() && currentAd != null && currentAd.get() != null) {
			adListener.onAdHidden(currentAd.get());
		}
	}
	//endregion

	//region Initialization helper
	public final void attachRevenueListener() {
		if (adReference == null || adReference.get() == null) return;
		// Skips the hook when the MAX rewarded implementation class is not on the classpath.
		if (!SdkUtils.isClassAvailable("com.applovin.impl.mediation.ads.MaxRewardedAdImpl")) return;

		MaxRewardedAdImpl rewardedAdImpl = ReflectionUtils.findFieldOfType(MaxRewardedAdImpl.class, adReference.get(), 0);
		if (rewardedAdImpl == null) return;

		// Keep the original revenue listener so that revenue events can still be forwarded to it
		revenueListener = ReflectionReader.readField(rewardedAdImpl, "revenueListener", 2, MaxAdRevenueListener.class);
		revenueHooked.set(true);

		// Installed on both the public ad object and its implementation, so revenue events reach
		// the forwarder through either one.
		adReference.get().setRevenueListener(revenueForwarder);
		rewardedAdImpl.setRevenueListener(revenueForwarder);
	}

	public final void initRewardedAdapter() {
		rewardedAdapter = (RewardedNetworkAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.APPLOVIN, AdFormat.REWARDED);
	}
	//endregion

	//region Base Lifecycle hooks
	public AdapterWrapper createAdapterWrapper(MaxRewardedAd ad, String adUniqueId, Object adIdentifier) {
		// Also stores the ad's unit id in the adUnitId field as a side effect.
		adUnitId = ad.getAdUnitId();
		return new AdapterWrapper(AdSdk.MAX, ad, AdFormat.REWARDED, adUnitId);
	}

	@Override
	public void hookLoadCallbacks() {
		// Not used
	}

	@Override
	public void hookShowCallbacks() {
		// Not used
	}

	@Override
	public Object getWrappedListener() {
		return adListener;
	}

	@Override
	public void refresh() {
		super.refresh();
		initRewardedAdapter();
	}

	@Override
	public void registerEventHandlers() {
		// Both forced-close events grant the reward first through onRewardGranted.
		eventHandlers.add(new AdEventHandler(AdEvent.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT, (e) -> onRewardGranted(e)));
		eventHandlers.add(new AdEventHandler(AdEvent.BEFORE_AD_FORCE_CLOSED_CLICK_THRESHOLD, (e) -> onRewardGranted(e)));
	}

	public final Unit onRewardGranted(Object event) {
		MaxAdInfoExtractor.INSTANCE.grantReward(adReference.get(), 0);
		return Unit.INSTANCE;
	}
	//endregion

	@Override
	public Unit onAdBlocked(AdBlockReason[] blockReasons) {
		super.onAdBlocked(blockReasons);
		// Without the MAX rewarded adapter listener class, the reflection lookup is skipped and
		// the app is sent no hide.
		if (!SdkUtils.isClassAvailable("com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener")) {
			return Unit.INSTANCE;
		}

		MaxRewardedAdapterListener adapterListener =
				ReflectionUtils.findFieldByPath(
						ReflectionPath.APPLOVIN_REWARDED_ADAPTER_LISTENER,
						MaxRewardedAdapterListener.class,
						adReference.get(),
						4
				);

		if (adapterListener != null) {
			// The network adapter is told the ad was hidden before the hide is replayed to this
			// wrapper's own listener.
			adapterListener.onRewardedAdHidden();
		}
		notifyHiddenIfDisplayed();

		return Unit.INSTANCE;
	}

}
