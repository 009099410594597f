// Stand-in for the ad SDK (an ad service, not rebuilt). There is no ad server: ads fill only after init
// with a test ID, each placement keeps its own state, and the delegate is called back at once on the
// calling thread. What has no effect here is logged under the tag "AATKit".
package com.taltator.addapptr;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.taltator.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class AATKit {

	static final String TAG = "AATKit";
	private static final String VERSION = "0.9.1-standin";
	private static final int DEFAULT_RELOAD_SECONDS = 30;

	public interface Delegate {

		void aatkitHaveAd(int placementId);

		void aatkitNoAd(int placementId);

		void aatkitPauseForAd(int placementId);

		void aatkitResumeAfterAd(int placementId);

		void aatkitShowingEmpty(int placementId);

		void aatkitUserEarnedIncentive(int placementId);

		void aatkitObtainedAdRules(boolean fromTheServer);

		void aatkitUnknownBundleId();

		void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout);

		void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData);
	}

	private static class Placement {
		final PlacementSize size; // null for a rewarded placement
		final View view; // null for fullscreen, multi-size and rewarded placements
		boolean hasAd;
		Runnable autoReload;

		Placement(PlacementSize size, View view) {
			this.size = size;
			this.view = view;
		}

		boolean isBanner() {
			return size != null && size != PlacementSize.Fullscreen;
		}
	}

	private static Application application;
	private static Delegate delegate;
	private static Handler handler;
	private static boolean testMode;
	private static final List<Placement> placements = new ArrayList<Placement>();
	private static final EnumSet<AdNetwork> disabledNetworks = EnumSet.noneOf(AdNetwork.class);
	private static boolean promoEnabled;
	private static boolean promoReady;
	private static boolean promoShown;

	/** Tests only: forgets everything, as a new process would. */
	static void reset() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		application = null;
		delegate = null;
		handler = null;
		testMode = false;
		placements.clear();
		disabledNetworks.clear();
		promoEnabled = promoReady = promoShown = false;
	}

	private static void start(Application app, Delegate aatkitDelegate, boolean withTestAds) {
		application = app;
		delegate = aatkitDelegate;
		handler = new Handler(Looper.getMainLooper());
		testMode = withTestAds;
		Log.d(TAG, "init" + (withTestAds ? " with test ads" : ""));
	}

	public static void init(Application app, Delegate aatkitDelegate) {
		start(app, aatkitDelegate, false);
	}

	public static void init(Application app, Delegate aatkitDelegate, int testId) {
		start(app, aatkitDelegate, true);
		Log.d(TAG, "testId " + testId);
	}

	public static void init(Application app, Delegate aatkitDelegate, boolean rulesCachingEnabled, String initialRules) {
		start(app, aatkitDelegate, false);
		Log.d(TAG, "rulesCaching " + rulesCachingEnabled);
		if (initialRules != null && !initialRules.isEmpty()) {
			delegate.aatkitObtainedAdRules(false);
		}
	}

	public static boolean isInitialized() {
		return application != null;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static void onActivityResume(Activity activity) {
		Log.d(TAG, "onActivityResume " + activity.getClass().getSimpleName());
	}

	public static void onActivityPause(Activity activity) {
		Log.d(TAG, "onActivityPause " + activity.getClass().getSimpleName());
	}

	public static void enableDebugScreen() {
		Log.d(TAG, "enableDebugScreen");
	}

	public static void disableDebugScreen() {
		Log.d(TAG, "disableDebugScreen");
	}

	public static boolean isNetworkEnabled(AdNetwork network) {
		return !disabledNetworks.contains(network);
	}

	public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
		if (enabled) {
			disabledNetworks.remove(network);
		} else {
			disabledNetworks.add(network);
		}
	}

	public static void addAdNetworkForKeywordTargeting(AdNetwork network) {
		Log.d(TAG, "addAdNetworkForKeywordTargeting " + network);
	}

	public static void removeAdNetworkForKeywordTargeting(AdNetwork network) {
		Log.d(TAG, "removeAdNetworkForKeywordTargeting " + network);
	}

	public static void setTargetingInfo(Map<String, List<String>> info) {
		Log.d(TAG, "setTargetingInfo " + info);
	}

	public static void setTargetingInfo(int placementId, Map<String, List<String>> info) {
		Log.d(TAG, "setTargetingInfo " + placementId + " " + info);
	}

	public static int createPlacement(String name, PlacementSize size) {
		View view = null;
		if (size != PlacementSize.Fullscreen && size != PlacementSize.MultiSizeBanner) {
			view = bannerView(size, Color.LTGRAY);
		}
		placements.add(new Placement(size, view));
		Log.d(TAG, "createPlacement " + name + " " + size + " = " + (placements.size() - 1));
		return placements.size() - 1;
	}

	public static int createRewardedVideoPlacement(String name) {
		placements.add(new Placement(null, null));
		Log.d(TAG, "createRewardedVideoPlacement " + name + " = " + (placements.size() - 1));
		return placements.size() - 1;
	}

	private static BannerPlacementLayout bannerView(PlacementSize size, int color) {
		BannerPlacementLayout view = new BannerPlacementLayout(application);
		float density = application.getResources().getDisplayMetrics().density;
		view.setMinimumWidth(Math.round(size.widthDp * density));
		view.setMinimumHeight(Math.round(size.heightDp * density));
		view.setBackgroundColor(color);
		return view;
	}

	public static View getPlacementView(int placementId) {
		return placements.get(placementId).view;
	}

	public static void setPlacementContentGravity(int placementId, int gravity) {
		Log.d(TAG, "setPlacementContentGravity " + placementId + " " + gravity);
	}

	public static boolean reloadPlacement(int placementId) {
		return reloadPlacement(placementId, false);
	}

	public static boolean reloadPlacement(int placementId, boolean force) {
		Placement placement = placements.get(placementId);
		if (!placement.isBanner() && placement.hasAd && !force) {
			return false;
		}
		placement.hasAd = testMode;
		if (!testMode) {
			delegate.aatkitNoAd(placementId);
			if (placement.isBanner()) {
				delegate.aatkitShowingEmpty(placementId);
			}
		} else if (placement.size == PlacementSize.MultiSizeBanner) {
			delegate.aatkitHaveAdForPlacementWithBannerView(placementId, bannerView(PlacementSize.Banner320x53, Color.GRAY));
		} else {
			delegate.aatkitHaveAd(placementId);
		}
		return true;
	}

	public static boolean hasAdForPlacement(int placementId) {
		return placements.get(placementId).hasAd;
	}

	public static boolean showPlacement(int placementId) {
		Placement placement = placements.get(placementId);
		if (placement.isBanner() || !placement.hasAd) {
			return false;
		}
		placement.hasAd = false;
		// Pause, any incentive and resume all fire inside this call and nothing is shown. In the
		// SDK, the resume comes only after the user closes the fullscreen ad.
		delegate.aatkitPauseForAd(placementId);
		if (placement.size == null) {
			delegate.aatkitUserEarnedIncentive(placementId);
		}
		delegate.aatkitResumeAfterAd(placementId);
		return true;
	}

	public static void startPlacementAutoReload(int placementId) {
		startPlacementAutoReload(placementId, DEFAULT_RELOAD_SECONDS);
	}

	public static void startPlacementAutoReload(final int placementId, final int seconds) {
		stopPlacementAutoReload(placementId);
		Log.d(TAG, "startPlacementAutoReload " + placementId + " every " + seconds + " s");
		Placement placement = placements.get(placementId);
		placement.autoReload = new Runnable() {
			@Override
			public void run() {
				reloadPlacement(placementId);
				handler.postDelayed(this, seconds * 1000L);
			}
		};
		placement.autoReload.run();
	}

	public static void stopPlacementAutoReload(int placementId) {
		Placement placement = placements.get(placementId);
		if (placement.autoReload != null) {
			handler.removeCallbacks(placement.autoReload);
			placement.autoReload = null;
			Log.d(TAG, "stopPlacementAutoReload " + placementId);
		}
	}

	public static void enablePromo() {
		promoEnabled = true;
	}

	public static void disablePromo() {
		promoEnabled = false;
	}

	public static void preparePromo() {
		if (testMode) {
			promoReady = true;
			promoShown = false;
		}
	}

	public static boolean showPromo(boolean force) {
		if (!promoEnabled || !promoReady || (promoShown && !force)) {
			return false;
		}
		promoShown = true;
		Log.d(TAG, "showPromo");
		return true;
	}
}
