/*
 * Wraps a Google Mobile Ads interstitial so that its load and full-screen callbacks pass through
 * verification before they reach the app. The load callback returned by getWrappedListener gets
 * the load result. When the verifier gives no block reason and the ad reference is live, it builds
 * adapter info on a background thread, verifies the ad, sets a session and then forwards the load
 * to the app's callback. After that it captures the full-screen callback the ad holds at that
 * moment and installs fullScreenListener in its place, which reports shows and dismissals to the
 * session and monitor before forwarding them. release hands the captured callback back to the ad.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

@Deprecated
public class InterstitialAdWrapper extends AdMobFullscreenAdWrapper<InterstitialAd> {
	//region Fields
	public InterstitialAdLoadCallback delegateLoadCallback;
	public FullScreenContentCallback fullScreenCallback;
	//endregion

	//region Observes
	public final InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {

		// Forwards the load to the app's callback and records onLoadedNotified only when that
		// callback exists. The finally block tells the monitor the load finished even if the app's
		// callback throws.
		public final void notifyLoaded(InterstitialAd ad) {
			try {
				if (delegateLoadCallback != null) {
					delegateLoadCallback.onAdLoaded(ad);
					onLoadedNotified();
				}
			} finally {
				if (adMonitor != null) {
					adMonitor.onLoadFinished();
				}
			}
		}

		@Override
		public void onAdLoaded(InterstitialAd ad) {
			super.onAdLoaded(ad);
			// Clears state left by a previous ad before this load is processed.
			reset();
			onLoadStarted();
			// A non-null reason skips verification entirely: the ad goes straight to the app and
			// the monitor gets a not-verified report carrying that reason, as below.
			DirectMediationAdNotVerifyReason blockReason = MediationVerifier.INSTANCE.getNotVerifyReason();
			if (adReference != null && adReference.get() != null && blockReason == null) {

				if(adMonitor != null) {
					// Marks the monitor busy while the background work runs; notifyLoaded's
					// finally block ends this with onLoadFinished.
					adMonitor.setProcessing(true);
				}

				SdkUtils.runInBackground(() -> {
					InterstitialAd result = ad;
					// Falls back to the AdMob name when the ad or its response info is null.
					String adapterClassName = result != null && result.getResponseInfo() != null ? result.getResponseInfo().getMediationAdapterClassName() : AdSdk.ADMOB.getName();
					AdapterWrapper adapterWrapper = createAdapterWrapper(adReference.get(), null, null);
					AdMobInfoExtractor.applyResponseInfo(ad.getResponseInfo(), adapterWrapper);
					AdMobInfoExtractor.applyAdInfo(ad, adapterWrapper, adapterClassName);

					InterstitialAdapter adapter = createInterstitialAdapter(adReference.get(), adapterWrapper, adapterClassName);

					verificationResult = VerificationResultFactory.INSTANCE.create(adapter);
					// A blocked format still gets its load callback, but no session is set and the
					// show callbacks are not hooked.
					if (isVerificationBlocked(verificationResult, AdFormat.INTERSTITIAL)) {
						notifyLoaded(result);
						return;
					}

					setSession(verificationResult.getSession());
					// With no session the network counts as unsupported, so the monitor gets
					// AD_NETWORK_NOT_SUPPORTED.
					if (getSession() != null) {
						getSession().onAdLoaded(adReference.get());
					} else if (adMonitor != null) {
						adMonitor.onNotVerified(new NotVerifiedAdInfo(AdFormat.INTERSTITIAL, adUnitId, adReference.get(), AdSdk.NONE, null, ahListener, DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED));
					}

					notifyLoaded(result);
					// Keep the app's own callback and put ours in its place
					fullScreenCallback = result.getFullScreenContentCallback();
					// hookShowCallbacks swaps in fullScreenListener only when a session exists;
					// otherwise the app's callback stays on the ad.
					hookShowCallbacks();
				});
				// The background path forwards the load itself, so returning here keeps the app
				// from getting onAdLoaded twice.
				return;
			}
			// Reached when the verifier gave a block reason or the ad reference is gone; the app
			// still receives the ad.
			if (delegateLoadCallback != null) {
				delegateLoadCallback.onAdLoaded(ad);
				onLoadedNotified();
			}

			if (blockReason != null && adMonitor != null) {
				adMonitor.onNotVerified(new NotVerifiedAdInfo(AdFormat.INTERSTITIAL, ad.getAdUnitId(), adReference != null ? adReference.get() : null, AdSdk.NONE, null, ahListener, blockReason));
			}
			
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			super.onAdFailedToLoad(error);
			if (delegateLoadCallback != null) {
				delegateLoadCallback.onAdFailedToLoad(error);
			}
		}
	};

	public final FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			super.onAdDismissedFullScreenContent();
			// Clears per-ad state before forwarding, then removes the ad's callback so later
			// events reach neither this listener nor the app.
			reset();
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdDismissedFullScreenContent();
				onHiddenNotified();
			}
			if (adReference != null && adReference.get() != null) {
				adReference.get().setFullScreenContentCallback(null);
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
			}
			if (adReference != null && adReference.get() != null) {
				adReference.get().setFullScreenContentCallback(null);
			}
		}

		@Override
		public void onAdImpression() {
			super.onAdImpression();
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdImpression();
			}

		}

		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();
			if (adMonitor != null) {
				adMonitor.onAdShown();
			}
			if (getSession() != null) {
				if (adReference.get() != null) {
					// The session learns of the display before the app's callback does.
					getSession().onAdDisplayed(adReference.get());
				}
			}
			if (fullScreenCallback != null) {
				fullScreenCallback.onAdShowedFullScreenContent();
				onDisplayedNotified();
			}
		}
	};
	//endregion

	//region Lifecycle
	public InterstitialAdWrapper(AdWrapperParams params) {
		super(params);
		// The params listener must be an InterstitialAdLoadCallback, or this cast throws
		// ClassCastException.
		this.delegateLoadCallback = (InterstitialAdLoadCallback) params.getListener();
		initialize();

	}

	@Override
	public void release() {
		if (adReference != null && adReference.get() != null && getSession() != null) {
			// A session is exactly the case in which hookShowCallbacks replaced the callback, so
			// only then is the captured one put back.
			adReference.get().setFullScreenContentCallback(fullScreenCallback);
		}
		this.fullScreenCallback = null;
		super.release();
		delegateLoadCallback = null;
	}
	//endregion

	//region Base Lifecycle hooks
	public AdapterWrapper createAdapterWrapper(InterstitialAd ad, String adUniqueId, Object adIdentifier) {
		// adUniqueId and adIdentifier are ignored; the wrapper always carries the AdMob SDK, the
		// interstitial format and the ad's own unit id.
		return new AdapterWrapper(AdSdk.ADMOB, ad, AdFormat.INTERSTITIAL, ad.getAdUnitId());
	}

	@Override
	public void hookShowCallbacks() {
		if (adReference != null && adReference.get() != null && getSession() != null) {
			adReference.get().setFullScreenContentCallback(fullScreenListener);
		}
	}

	@Override
	public void registerEventHandlers() {
	}

	@Override
	public void hookLoadCallbacks() {
		// Not used
	}
	//endregion

	@Override
	public Object getWrappedListener() {
		// Returns the load callback that sits between the ad network and the app's callback held
		// in delegateLoadCallback.
		return adLoadCallback;
	}
}
