/*
 * Connects an AIR native extension to the AATKit ad library on Android. getFunctions registers one
 * FREFunction per ActionScript call. Most of these functions read their arguments, check that an
 * Activity exists and AATKit is initialized, and then run the AATKit call on the UI thread.
 * Placements are addressed from ActionScript by name: placementsMap turns names into AATKit's
 * integer ids, and placementsAutoreload remembers which placements should keep reloading so
 * onActivate and onDeactivate can restart or stop them. AATKit reports back through the Delegate
 * methods, which turn ids back into names and send them out as status events through the context
 * field. An init function must succeed before any call that goes through isAATKit will act.
 */
package com.taltator.addapptr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.taltator.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One instance serves as the FREExtension, its own FREContext and the AATKit delegate.
 * createContext returns this same object, so every function object and every callback shares the
 * fields below.
 */
public class AATKitExtension extends FREContext implements FREExtension, AATKit.Delegate {

	protected static final String TAG = "AATKitAdobeAIR";
	/**
	 * Reported by getVersion and passed to PluginVersioningTool before each AATKit.init call.
	 */
	private static final String VERSION = "1.7.0";

	/**
	 * Set by createContext to this object. The delegate callbacks dispatch their status events
	 * through it, so it must be set before AATKit can call back.
	 */
	private AATKitExtension context;
	/**
	 * Overwritten by every isActivity call. Runnables queued on the UI thread and the delegate
	 * callbacks read whatever Activity was stored last.
	 */
	private Activity activity;

	/**
	 * Set to true only inside the init callables, after AATKit.init has returned without throwing.
	 * isAATKit needs both this flag and AATKit's own flag.
	 */
	private Boolean isInitialized = false;
	/**
	 * Only setDebugEnabled changes this, and only to true. Once set, log() writes for the rest of
	 * the session.
	 */
	private Boolean debugLog = false;
	/**
	 * Maps a placement name to the id that AATKit returned when the placement was created.
	 * Creating a second placement with the same name overwrites the entry, and the older id can
	 * then no longer be reached by name.
	 */
	private HashMap<String, Integer> placementsMap = new HashMap<String, Integer>();
	/**
	 * Records whether auto-reload was requested for each name. onActivate, onDeactivate,
	 * addPlacementToView and removePlacementFromView read it to restart or stop reloading without
	 * changing it.
	 */
	private HashMap<String, Boolean> placementsAutoreload = new HashMap<String, Boolean>();
	/**
	 * Holds the banner layout most recently delivered by aatkitHaveAdForPlacementWithBannerView
	 * for each placement id. A new ad replaces and destroys the previous one.
	 */
	private HashMap<Integer, BannerPlacementLayout> loadedMultiSizeBanners = new HashMap<Integer, BannerPlacementLayout>();

	/*
	 * M A P P I N G Placement Sizes
	 */

	private static final int Banner320x53 = 0;
	/**
	 * These size codes arrive as the second argument of createPlacement, with Banner320x53 above
	 * being 0. Any code not listed falls back to Banner320x53.
	 */
	private static final int Banner768x90 = 1;
	private static final int Banner300x250 = 2;
	private static final int Fullscreen = 3;
	private static final int MultiSizeBanner = 4;
	/**
	 * A rewarded placement is created through createRewardedVideoPlacement and is never attached
	 * to the content view.
	 */
	private static final int Rewarded = 5;
	/**
	 * BannerAuto is not a size AATKit knows. createPlacement resolves it to Banner768x90 or
	 * Banner320x53 from the screen diagonal.
	 */
	private static final int BannerAuto = 10;

	// Gravity Values.
	private static final int GravityTop = 0;
	/**
	 * Codes for setPlacementContentGravity, with GravityTop being 0. Any other value is logged and
	 * ignored.
	 */
	private static final int GravityBottom = 1;
	private static final int GravityCenter = 2;

	// Banner alignment
	private static final int TopLeft = 0;
	/**
	 * Codes for setPlacementAlignment, running from TopLeft (0) to BottomRight (5), each combining
	 * a vertical edge with a horizontal position.
	 */
	private static final int TopCenter = 1;
	private static final int TopRight = 2;
	private static final int BottomLeft = 3;
	private static final int BottomCenter = 4;
	private static final int BottomRight = 5;

	/**
	 * ActionScript passes an ordinal, which is read back with values()[n], so the declaration
	 * order is the wire format: 0 is ADCOLONY, 1 is ADMOB, 2 is ADX. Reordering or inserting a
	 * constant changes which network every later number selects. A number outside 0 to 30 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private enum AATKitAdNetwork {
		ADCOLONY, ADMOB, ADX, AMAZON, APPLOVIN, APPNEXUS, APPNEXUSHBDFP, APPNEXUSHBMOPUB, CRITEO, DFP, EMPTY, FACEBOOK, FLURRY, GENERICVAST, HOUSE, INMOBI,
		INNERACTIVE, LOOPME, MOPUB, NEXAGE, OGURY, ONEBYAOL, OPENX, PERMODO, REVMOB, SMAATO, SMARTAD, SPOTX, THIRDPRESENCE, UNITYADS, VUNGLE
	}

	@Override
	public FREContext createContext(String type) {
		// The type argument is ignored. Storing this object here lets the delegate callbacks
		// dispatch events even though they are not given a context.
		context = this;
		return context;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {

		// The keys must match the names ActionScript uses to call the extension. Each value is an
		// inner-class instance, so it reads and writes this object's fields directly.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("onActivate", new onActivate());
        functionMap.put("onDeactivate", new onDeactivate());
		functionMap.put("init", new init());
		functionMap.put("initWithTestMode", new initWithTestMode());
		functionMap.put("initWithRulesCaching", new initWithRulesCaching());
		functionMap.put("setDebugEnabled", new setDebugEnabled());
		functionMap.put("setDebugShakeEnabled", new setDebugShakeEnabled());
		functionMap.put("getVersion", new getVersion());
		functionMap.put("isNetworkEnabled", new isNetworkEnabled());
		functionMap.put("setNetworkEnabled", new setNetworkEnabled());
		functionMap.put("createPlacement", new createPlacement());
		functionMap.put("addPlacementToView", new addPlacementToView());
		functionMap.put("removePlacementFromView", new removePlacementFromView());
		functionMap.put("startPlacementAutoReload", new startPlacementAutoReload());
		functionMap.put("stopPlacementAutoReload", new stopPlacementAutoReload());
		functionMap.put("reloadPlacement", new reloadPlacement());
		functionMap.put("reloadPlacementForced", new reloadPlacementForced());
		functionMap.put("hasAdForPlacement", new hasAdForPlacement());
		functionMap.put("startPlacementAutoReloadWithSeconds", new startPlacementAutoReloadWithSeconds());
		functionMap.put("setPlacementAlignment", new setPlacementAlignment());
		functionMap.put("setPlacementPosition", new setPlacementPosition());
		functionMap.put("setPlacementContentGravity", new setPlacementContentGravity());
		functionMap.put("addAdNetworkForKeywordTargeting", new addAdNetworkForKeywordTargeting());
		functionMap.put("removeAdNetworkForKeywordTargeting", new removeAdNetworkForKeywordTargeting());
		functionMap.put("setTargetingInfoForPlacement", new setTargetingInfoForPlacement());
		functionMap.put("setTargetingInfo", new setTargetingInfo());
		functionMap.put("showPlacement", new showPlacement());
        functionMap.put("enablePromo", new enablePromo());
        functionMap.put("disablePromo", new disablePromo());
        functionMap.put("preparePromo", new preparePromo());
        functionMap.put("showPromo", new showPromo());

		return functionMap;
	}

	/*
	 * D E B U G L O G
	 */

	public void log(String msg) {
		// Writes only after setDebugEnabled has run. Error paths elsewhere call Log.e directly, so
		// errors are logged whatever this flag says.
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}

	/*
	 * C H E C K A C T I V I T Y
	 */

	public Boolean isActivity(FREContext context) {

		// The Activity is stored as a side effect as well as checked. The UI-thread tasks queued
		// right after rely on this stored value.
		activity = context.getActivity();

		if (activity == null) {

			Log.e(TAG, "Fatal error! Activity is null.");
			return false;
		}
		return true;
	}

	/*
	 * C H E C K A A T K I T I N I T I A L I Z E D
	 */

	public Boolean isAATKit() {
		// Both flags are needed: the local one shows that one of this extension's init functions
		// finished, and AATKit's shows that the library itself is ready.
		if (isInitialized && AATKit.isInitialized()) {
			return true;
		} else {
			Log.e(TAG, "Fatal error! aatkit is not initialized!");
			return false;
		}

	}

	/*
	 * D E V I C E D I A G O N A L
	 */

	// MARK: Device specific methods

	@SuppressLint("NewApi")
	public double getDeviceScreenDiagonal(final Activity a_parent) {

		// Returns the physical screen diagonal in inches: each side in pixels is divided by the
		// dots per inch on that axis, then Pythagoras is applied.
		WindowManager mWindowManager = a_parent.getWindowManager();
		Display mDisplay = mWindowManager.getDefaultDisplay();
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mDisplayMetrics);

		// These first values come from getMetrics. They are replaced below by the raw or real
		// display size when the platform API allows it.
		float mWidthPixels = mDisplayMetrics.widthPixels;
		float mHeightPixels = mDisplayMetrics.heightPixels;

		// On API 14 to 16 the hidden getRawWidth and getRawHeight are called by reflection. Any
		// exception silently keeps the getMetrics values.
		if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 17) {
			try {
				mWidthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(mDisplay);
				mHeightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(mDisplay);
			} catch (Exception ex) {
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 17) {
			// On API 17 and later, getRealMetrics also refreshes the xdpi and ydpi values used
			// below. The size comes from getRealSize via reflection, and an exception keeps
			// whatever values were already set.
			try {
				mDisplay.getRealMetrics(mDisplayMetrics);
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(mDisplay, realSize);
				mWidthPixels = realSize.x;
				mHeightPixels = realSize.y;
			} catch (Exception ex) {
			}
		}

		// Example: 1080 by 1920 pixels at 480 dpi on both axes gives 2.25 and 4.0 inches, so the
		// diagonal is sqrt(5.0625 + 16) ≈ 4.59.
		float x, y;
		x = mWidthPixels / mDisplayMetrics.xdpi;
		y = mHeightPixels / mDisplayMetrics.ydpi;

		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

	/*
	 * J A V A - H E L P E R M E T H O D S
	 */

	// MARK: Helper methods

	private String getPlacementNameById(int id) {
		// Linear scan over placementsMap that returns the first name whose id matches, in hash-map
		// order. An id not created through createPlacement yields "", and that empty name is what
		// the status events then carry.
		String name = "";
		Iterator it = placementsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			if ((Integer) pairs.getValue() == id) {
				name = (String) pairs.getKey();
				break;
			}
		}
		return name;
	}

	/**
	 * Turns the extension's enum into AATKit's AdNetwork constant one for one. Every constant of
	 * AATKitAdNetwork has a case, so the default branch only runs for a constant added without a
	 * matching case, and it then answers EMPTY.
	 */
	private AdNetwork getAATKitNetwork(AATKitAdNetwork adNetwork) {

		AdNetwork network;

		switch (adNetwork) {

		case ADCOLONY:
			network = AdNetwork.ADCOLONY;
			break;
		case ADMOB:
			network = AdNetwork.ADMOB;
			break;
		case ADX:
			network = AdNetwork.ADX;
			break;
		case APPLOVIN:
			network = AdNetwork.APPLOVIN;
			break;
		case AMAZON:
			network = AdNetwork.AMAZON;
			break;
		case APPNEXUS:
			network = AdNetwork.APPNEXUS;
			break;
		case APPNEXUSHBDFP:
			network = AdNetwork.APPNEXUSHBDFP;
			break;
		case APPNEXUSHBMOPUB:
			network = AdNetwork.APPNEXUSHBMOPUB;
			break;
		case CRITEO:
			network = AdNetwork.CRITEO;
			break;
		case DFP:
			network = AdNetwork.DFP;
			break;
		case EMPTY:
			network = AdNetwork.EMPTY;
			break;
		case FACEBOOK:
			network = AdNetwork.FACEBOOK;
			break;
		case FLURRY:
			network = AdNetwork.FLURRY;
			break;
		case GENERICVAST:
			network = AdNetwork.GENERICVAST;
			break;
		case HOUSE:
			network = AdNetwork.HOUSE;
			break;
		case INMOBI:
			network = AdNetwork.INMOBI;
			break;
		case INNERACTIVE:
			network = AdNetwork.INNERACTIVE;
			break;
		case LOOPME:
			network = AdNetwork.LOOPME;
			break;
		case MOPUB:
			network = AdNetwork.MOPUB;
			break;
		case NEXAGE:
			network = AdNetwork.NEXAGE;
			break;
		case OGURY:
			network = AdNetwork.OGURY;
			break;
		case ONEBYAOL:
			network = AdNetwork.ONEBYAOL;
			break;
		case OPENX:
			network = AdNetwork.OPENX;
			break;
		case PERMODO:
			network = AdNetwork.PERMODO;
			break;
		case REVMOB:
			network = AdNetwork.REVMOB;
			break;
		case SMAATO:
			network = AdNetwork.SMAATO;
			break;
		case SMARTAD:
			network = AdNetwork.SMARTAD;
			break;
		case SPOTX:
			network = AdNetwork.SPOTX;
			break;
		case THIRDPRESENCE:
			network = AdNetwork.THIRDPRESENCE;
			break;

		case UNITYADS:
			network = AdNetwork.UNITYADS;
			break;
		case VUNGLE:
			network = AdNetwork.VUNGLE;
			break;

		default:
			log("This network does not exist or it's not supported!");
			network = AdNetwork.EMPTY;
			break;
		}

		return network;
	}

	/**
	 * Parses targeting text with one entry per line, where the first field is the key and the rest
	 * are values, separated by ";". For example, "gender;m\nage;20;30" becomes {gender=[m],
	 * age=[20, 30]}.
	 */
	private HashMap<String, List<String>> createTargetInfoDictionary(String infoData) {
		final String[] pairs = infoData.split("\n");

		HashMap<String, List<String>> d = new HashMap<String, List<String>>();

		for (String pair : pairs) {
			// String.split drops trailing empty strings, so "age;20;;" yields just [age, 20]. A
			// line with no ";" becomes a key with an empty value list.
			final String[] r = pair.split(";");
			int i = 0;
			String key = "";
			List<String> values = new ArrayList<String>();

			for (String record : r) {
				if (i == 0) {
					key = record;
				} else {
					values.add(record);
				}
				i++;
			}
			// A key that appears on two lines keeps only the values from the later line, because
			// put replaces the earlier list.
			d.put(key, values);
		}

		return d;
	}

	/*
	 * D E L E G A T E M E T H O D S
	 */

	// Delegate methods

	public void aatkitHaveAd(int placementId) {
		// Each simple delegate callback logs and forwards the placement name, not the id. The
		// ActionScript event code is the callback name, and the level is the name.
		log("EventHaveAd: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitHaveAd", getPlacementNameById(placementId));
	}

	/**
	 * Sent when AATKit reports that no ad could be loaded for this placement.
	 */
	public void aatkitNoAd(int placementId) {
		log("EventNoAds: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitNoAd", getPlacementNameById(placementId));
	}

	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout) {
		// Multi-size banners are not attached in createPlacement. Each ad arrives here as a new
		// layout that must replace the one already on screen.
		log("EventHaveAdForPlacementWithBannerView: " + getPlacementNameById(placementId));

		FrameLayout.LayoutParams savedLayoutParams = null;
		// The previous layout's params are kept before it is destroyed. This way an alignment or
		// position set earlier through setPlacementAlignment or setPlacementPosition carries over
		// to the new banner.
		BannerPlacementLayout currentMultiSizeBannerPlacementLayout = loadedMultiSizeBanners.get(placementId);
		if (currentMultiSizeBannerPlacementLayout != null) {
			savedLayoutParams = (FrameLayout.LayoutParams) currentMultiSizeBannerPlacementLayout.getLayoutParams();
			currentMultiSizeBannerPlacementLayout.destroy();
		}

		// The map is updated before the view is added, so later alignment or position calls find
		// the newest layout and not the destroyed one.
		loadedMultiSizeBanners.put(placementId, bannerPlacementLayout);

		// Uses the Activity stored by the most recent isActivity call, since the callback itself
		// gets no context.
		final FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

		// The first banner for a placement gets the same bottom-centre placement that
		// createPlacement gives fixed banners.
		if (savedLayoutParams == null) {
			savedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}

		mainLayout.addView(bannerPlacementLayout, savedLayoutParams);

		// Multi-size ads use their own event code, aatkitHaveMultisizeAd, and not aatkitHaveAd.
		context.dispatchStatusEventAsync("aatkitHaveMultisizeAd", getPlacementNameById(placementId));
	}

	/**
	 * Forwarded so ActionScript can pause its own activity while a fullscreen ad covers it.
	 */
	public void aatkitPauseForAd(int placementId) {
		log("EventPauseForAd: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitPauseForAd", getPlacementNameById(placementId));
	}

	/**
	 * The matching event to aatkitPauseForAd, sent when the ad is gone and the app can continue.
	 */
	public void aatkitResumeAfterAd(int placementId) {
		log("EventResumeAfterAd: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitResumeAfterAd", getPlacementNameById(placementId));
	}

	/**
	 * Sent when a placement displays an empty state; the payload is the placement name, like the
	 * other placement events.
	 */
	public void aatkitShowingEmpty(int placementId) {
		log("EventShowingEmpty: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitShowingEmpty", getPlacementNameById(placementId));
	}

	/**
	 * Reports a completed reward, typically for placements made through the Rewarded size code.
	 */
	public void aatkitUserEarnedIncentive(int placementId) {
		log("EventUserEarnedIncentive: " + getPlacementNameById(placementId));
		context.dispatchStatusEventAsync("aatkitUserEarnedIncentive", getPlacementNameById(placementId));
	}

	/**
	 * Carries no placement, so the payload is the boolean written as the text "true" or "false".
	 */
	public void aatkitObtainedAdRules(boolean fromTheServer) {
		log("EventObtainedAdRules: " + fromTheServer);
		context.dispatchStatusEventAsync("aatkitObtainedAdRules", String.valueOf(fromTheServer));
	}

	/**
	 * Left empty, so no event reaches ActionScript for this callback.
	 */
	@Override
	public void aatkitUnknownBundleId() {

	}

    /**
     * Left empty as well, so VAST ad data is not forwarded to ActionScript.
     */
    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {

    }

	/*
	 * F U N C T I O N S
	 */

	// MARK: Functions

	/*
	 * O N R E S U M E
	 */

	class onActivate implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			// Called by ActionScript when the app comes to the foreground. isInitialized is
			// checked first, so nothing, not even the Activity lookup, happens before an init has
			// completed.
			log("onResume");

			// CheckActivity
			if (isInitialized && isActivity(context) && isAATKit()) {

                // AATKit is told about the resume before reloading restarts, so the restarted
                // placements run against a resumed kit.
                AATKit.onActivityResume(activity);

				// Only placements whose flag is true are restarted. The flags themselves are not
				// changed, so a later onDeactivate stops the same set.
				Iterator it = placementsAutoreload.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					if ((Boolean) pairs.getValue()) {
						// Both maps are filled together in createPlacement, so every flagged name
						// has an id here.
						AATKit.startPlacementAutoReload(placementsMap.get(pairs.getKey()));
					}
				}
			}

			return null;
		}
	}

	class onDeactivate implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			// The mirror of onActivate: it pauses AATKit and stops reloading for every flagged
			// placement, keeping the flags so onActivate can restart them.
			log("onPause");

			// CheckActivity
			if (isInitialized && isActivity(context) && isAATKit()) {

                AATKit.onActivityPause(activity);

				Iterator it = placementsAutoreload.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					if ((Boolean) pairs.getValue()) {
						AATKit.stopPlacementAutoReload(placementsMap.get(pairs.getKey()));
					}
				}

			}

			return null;
		}
	}

	/*
	 * I N I T
	 */

	class init implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			// Logged through Log.d directly, so this line appears even when debug logging is off.
			Log.d(TAG, "init");

			// CheckActivity
			if (!isActivity(context)) {
				return null;
			}

			// Only the first init has an effect. Once AATKit reports itself initialized, later
			// calls to any init variant return without doing anything.
			if (!AATKit.isInitialized()) {

				// The AATKit setup runs on the UI thread, while this thread waits on the
				// FutureTask. The call therefore returns only after initialization has finished or
				// failed.
				FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {

                        // The plugin name and VERSION are appended before AATKit.init runs.
                        PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);
						
						// Passing this object registers it as the delegate, which is how every
						// aatkit callback above gets called.
						AATKit.init(activity.getApplication(), AATKitExtension.this.context);
                        AATKit.onActivityResume(activity);
                        
						// Set only after both calls have returned. If either throws, the flag
						// stays false and the exception reaches get() below.
						isInitialized = true;
						return true;
					}
				});

				// runOnUiThread runs the task at once when already on the UI thread and otherwise
				// posts it, so the get() below completes either way.
				activity.runOnUiThread(futureResult);

				try {

					// get() blocks until the task has run. The callable either returns true or
					// throws, so a failure shows up in the catch block.
					if (!futureResult.get()) {

						Log.e(TAG, "Can't init aatkit!");
					}

				} catch (Exception e) {
					e.printStackTrace();
					// get() wraps an exception thrown inside the callable in an
					// ExecutionException, so the cause is the actual initialization error.
					Throwable cause = e.getCause();
					Log.e(TAG, "init call error!", cause);
				}

			}

			return null;
		}
	}

	class initWithTestMode implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// The argument is read before the Activity check, so a missing or wrong-typed
				// argument lands in the outer catch without starting anything.
				final int testID = args[0].getAsInt();

				Log.d(TAG, "initWithTestMode");

				// CheckActivity
				if (!isActivity(context)) {
					return null;
				}

				if (!AATKit.isInitialized()) {

					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							Log.d(TAG, "Init testID = " + testID);
                            PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);
							// This is the same flow as init, except that the test id is passed
							// through to AATKit.init.
							AATKit.init(activity.getApplication(), AATKitExtension.this.context, testID);
                            AATKit.onActivityResume(activity);

							isInitialized = true;
							return true;
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						if (!futureResult.get()) {

							Log.e(TAG, "Can't init aatkit!");
						}

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "initWithTestMode call error!", cause);
					}

				}
			} catch (Exception ex) {
				Log.e(TAG, "initWithTestMode passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class initWithRulesCaching implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// Both arguments are read up front. A failure in either skips initialization and
				// is logged by the outer catch.
				final Boolean cachingEnabled = args[0].getAsBool();
				final String initialServerRules = args[1].getAsString();

				Log.d(TAG, "initWithRulesCaching");

				// CheckActivity
				if (!isActivity(context)) {
					return null;
				}

				if (!AATKit.isInitialized()) {

					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

                            PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);

							// The caching flag and the initial rules text are handed straight to
							// this AATKit.init overload.
							AATKit.init(activity.getApplication(), AATKitExtension.this.context, cachingEnabled, initialServerRules);
                            AATKit.onActivityResume(activity);
                            
							isInitialized = true;
							return true;
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						if (!futureResult.get()) {

							Log.e(TAG, "Can't init aatkit!");
						}

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "initWithRulesCaching call error!", cause);
					}

				}
			} catch (Exception ex) {
				Log.e(TAG, "initWithRulesCaching passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setDebugEnabled implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			// Only this extension's own log() output is switched on here. The message points to
			// the system property that controls AATKit's logging.
			Log.d(TAG, "Please use: 'adb shell setprop log.tag.AATKit VERBOSE' to get detailed debug logs.");

			debugLog = true;

			return null;
		}
	}

	class setDebugShakeEnabled implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// true enables AATKit's debug screen and false disables it. The change is made
				// later on the UI thread, after this call has returned.
				final Boolean showDebugScreen = args[0].getAsBool();

				log("setDebugShakeEnabled = " + showDebugScreen);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (showDebugScreen) {
								AATKit.enableDebugScreen();
							} else {
								AATKit.disableDebugScreen();
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "setDebugShakeEnabled passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class getVersion implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			log("getVersion");

			FREObject version = null;

			try {

				// Splits AATKit's version string on "-" so that only the part before the first "-"
				// is reported.
				String[] parts = AATKit.getVersion().split("-");

				// Only the part of AATKit's version before the first '-' is shown, so "2.3.4-rc1"
				// becomes "1.7.0 (internal 2.3.4)". Returns null if anything throws.
				version = FREObject.newObject(VERSION + " (internal " + parts[0] + ")");

			} catch (Exception e) {

				e.printStackTrace();
			}

			return version;
		}
	}

	class isNetworkEnabled implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// The argument is an ordinal of AATKitAdNetwork.
				final int adNetworkType = args[0].getAsInt();

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					// The lookup runs on the UI thread, and its boolean result is sent back to
					// ActionScript through the FutureTask.
					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							boolean isEnabled;
							// An ordinal out of range throws inside the callable. get() then
							// raises an ExecutionException, the inner catch logs it, and the
							// function returns null.
							AATKitAdNetwork adNetwork = AATKitAdNetwork.values()[adNetworkType];

							switch (adNetwork) {

							case ADMOB:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.ADMOB);
								break;
							case DFP:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.DFP);
								break;
							case FACEBOOK:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.FACEBOOK);
								break;
							case FLURRY:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.FLURRY);
								break;
							case AMAZON:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.AMAZON);
								break;
							case UNITYADS:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.UNITYADS);
								break;
							case INMOBI:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.INMOBI);
								break;
							case ADCOLONY:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.ADCOLONY);
								break;
							case APPLOVIN:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.APPLOVIN);
								break;
							case MOPUB:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.MOPUB);
								break;
							case VUNGLE:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.VUNGLE);
								break;
							case GENERICVAST:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.GENERICVAST);
								break;
							case HOUSE:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.HOUSE);
								break;
							case REVMOB:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.REVMOB);
								break;
							case EMPTY:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.EMPTY);
								break;
							case OPENX:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.OPENX);
								break;
							case PERMODO:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.PERMODO);
								break;
							case ADX:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.ADX);
								break;
							case SMARTAD:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.SMARTAD);
								break;
							case THIRDPRESENCE:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.THIRDPRESENCE);
								break;
							case APPNEXUS:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.APPNEXUS);
								break;
							case OGURY:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.OGURY);
								break;
							case APPNEXUSHBDFP:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.APPNEXUSHBDFP);
								break;
							case CRITEO:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.CRITEO);
								break;
							case ONEBYAOL:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.ONEBYAOL);
								break;
							case APPNEXUSHBMOPUB:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.APPNEXUSHBMOPUB);
								break;
							case NEXAGE:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.NEXAGE);
								break;
							case SPOTX:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.SPOTX);
								break;
							case SMAATO:
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.SMAATO);
								break;
                            case INNERACTIVE:
                                isEnabled = AATKit.isNetworkEnabled(AdNetwork.INNERACTIVE);
                                break;
                            case LOOPME:
                                isEnabled = AATKit.isNetworkEnabled(AdNetwork.LOOPME);
                                break;
							// Every current constant has a case, so this branch only runs for a
							// constant added without one. It then reports the state of the EMPTY
							// network.
							default:
								log("This network does not exist or it's not supported!");
								isEnabled = AATKit.isNetworkEnabled(AdNetwork.EMPTY);
								break;
							}

							log("isNetworkEnabled" + adNetworkType + " = " + isEnabled);

							return isEnabled;
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						// Returns the boolean as an FREObject. If get() fails, the code falls
						// through to the null return at the end.
						return FREObject.newObject(futureResult.get());

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "isNetworkEnabled call error!", cause);
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "isNetworkEnabled passedArgs error!");
				ex.printStackTrace();
			}

			// Returned when the Activity or init checks fail or an exception was caught, so
			// ActionScript sees null rather than false.
			return null;
		}
	}

	class setNetworkEnabled implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// Both arguments are read on the calling thread, but the change is applied later
				// on the UI thread. The call returns before the network is actually enabled or
				// disabled.
				final int adNetworkType = args[0].getAsInt();
				final Boolean isEnabled = args[1].getAsBool();

				log("setNetworkEnabled " + adNetworkType);
				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Maps the received ordinal to the enum through values(), in the same
							// way isNetworkEnabled does.
							AATKitAdNetwork adNetwork = AATKitAdNetwork.values()[adNetworkType];

							switch (adNetwork) {
							case ADMOB:
								AATKit.setNetworkEnabled(AdNetwork.ADMOB, isEnabled);
								break;
							case DFP:
								AATKit.setNetworkEnabled(AdNetwork.DFP, isEnabled);
								break;
							case FACEBOOK:
								AATKit.setNetworkEnabled(AdNetwork.FACEBOOK, isEnabled);
								break;
							case FLURRY:
								AATKit.setNetworkEnabled(AdNetwork.FLURRY, isEnabled);
								break;
							case AMAZON:
								AATKit.setNetworkEnabled(AdNetwork.AMAZON, isEnabled);
								break;
							case UNITYADS:
								AATKit.setNetworkEnabled(AdNetwork.UNITYADS, isEnabled);
								break;
							case INMOBI:
								AATKit.setNetworkEnabled(AdNetwork.INMOBI, isEnabled);
								break;
							case ADCOLONY:
								AATKit.setNetworkEnabled(AdNetwork.ADCOLONY, isEnabled);
								break;
							case APPLOVIN:
								AATKit.setNetworkEnabled(AdNetwork.APPLOVIN, isEnabled);
								break;
							case MOPUB:
								AATKit.setNetworkEnabled(AdNetwork.MOPUB, isEnabled);
								break;
							case VUNGLE:
								AATKit.setNetworkEnabled(AdNetwork.VUNGLE, isEnabled);
								break;
							case GENERICVAST:
								AATKit.setNetworkEnabled(AdNetwork.GENERICVAST, isEnabled);
								break;
							case HOUSE:
								AATKit.setNetworkEnabled(AdNetwork.HOUSE, isEnabled);
								break;
							case REVMOB:
								AATKit.setNetworkEnabled(AdNetwork.REVMOB, isEnabled);
								break;
							case EMPTY:
								AATKit.setNetworkEnabled(AdNetwork.EMPTY, isEnabled);
								break;
							case OPENX:
								AATKit.setNetworkEnabled(AdNetwork.OPENX, isEnabled);
								break;
							case PERMODO:
								AATKit.setNetworkEnabled(AdNetwork.PERMODO, isEnabled);
								break;
							case ADX:
								AATKit.setNetworkEnabled(AdNetwork.ADX, isEnabled);
								break;
							case SMARTAD:
								AATKit.setNetworkEnabled(AdNetwork.SMARTAD, isEnabled);
								break;
							case THIRDPRESENCE:
								AATKit.setNetworkEnabled(AdNetwork.THIRDPRESENCE, isEnabled);
								break;
							case APPNEXUS:
								AATKit.setNetworkEnabled(AdNetwork.APPNEXUS, isEnabled);
								break;
							case OGURY:
								AATKit.setNetworkEnabled(AdNetwork.OGURY, isEnabled);
								break;
							case APPNEXUSHBDFP:
								AATKit.setNetworkEnabled(AdNetwork.APPNEXUSHBDFP, isEnabled);
								break;
							case CRITEO:
								AATKit.setNetworkEnabled(AdNetwork.CRITEO, isEnabled);
								break;
							case ONEBYAOL:
								AATKit.setNetworkEnabled(AdNetwork.ONEBYAOL, isEnabled);
								break;
							case APPNEXUSHBMOPUB:
								AATKit.setNetworkEnabled(AdNetwork.APPNEXUSHBMOPUB, isEnabled);
								break;
							case NEXAGE:
								AATKit.setNetworkEnabled(AdNetwork.NEXAGE, isEnabled);
								break;
							case SPOTX:
								AATKit.setNetworkEnabled(AdNetwork.SPOTX, isEnabled);
								break;
							case SMAATO:
								AATKit.setNetworkEnabled(AdNetwork.SMAATO, isEnabled);
								break;
                            case INNERACTIVE:
                                AATKit.setNetworkEnabled(AdNetwork.INNERACTIVE, isEnabled);
                                break;
                            case LOOPME:
                                AATKit.setNetworkEnabled(AdNetwork.LOOPME, isEnabled);
                                break;
							// As in isNetworkEnabled, only a constant without a case reaches here,
							// and then no network changes.
							default:
								log("This network does not exist or it's not supported!");
								break;
							}
						}
					});

				}
			} catch (Exception ex) {
				Log.e(TAG, "setNetworkEnabled passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class createPlacement implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// The name is the key for all later calls, and the second argument is one of the
				// size codes declared above.
				final String placementName = args[0].getAsString();
				final int placementSize = args[1].getAsInt();

				log("createPlacement: " + placementName + " - " + placementSize);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					// The placement is created and the maps are filled on the UI thread after this
					// call returns. UI-thread tasks queued by later calls run after this one and
					// see the new entry.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							int placement;
							PlacementSize size;

							// Example: a 4.59-inch phone is below 6.5 and gets Banner320x53. A
							// screen of 6.5 inches or more gets Banner768x90.
							if (placementSize == BannerAuto) {
								if (getDeviceScreenDiagonal(activity) >= 6.5) {
									placement = AATKit.createPlacement(placementName, PlacementSize.Banner768x90);
								} else {
									placement = AATKit.createPlacement(placementName, PlacementSize.Banner320x53);
								}
							} else if (placementSize == Rewarded) {
								// Rewarded placements use their own factory method and not
								// createPlacement with a size.
								placement = AATKit.createRewardedVideoPlacement(placementName);
							} else {
								switch (placementSize) {

								case Banner320x53:
									size = PlacementSize.Banner320x53;

									break;
								case Banner768x90:
									size = PlacementSize.Banner768x90;
									break;

								case Banner300x250:
									size = PlacementSize.Banner300x250;
									break;
								case Fullscreen:
									size = PlacementSize.Fullscreen;
									break;
								case MultiSizeBanner:
									size = PlacementSize.MultiSizeBanner;
									break;
								// An unknown code such as 7 is treated as Banner320x53, and the
								// banner is then attached like any fixed banner.
								default:
									size = PlacementSize.Banner320x53;
									break;
								}

								placement = AATKit.createPlacement(placementName, size);
							}

							// Fixed banners, including BannerAuto and the default case, are
							// attached straight away at the bottom centre. Fullscreen and rewarded
							// placements have no inline view, and multi-size views are attached by
							// the delegate when an ad arrives.
							if (placementSize != Fullscreen && placementSize != MultiSizeBanner && placementSize != Rewarded) {

								final FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

								View placementView = AATKit.getPlacementView(placement);
								FrameLayout.LayoutParams savedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);
								savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
								mainLayout.addView(placementView, savedLayoutParams);
							}

							// Every new placement starts with auto-reload off. Creating a
							// placement again under the same name resets its flag to false.
							placementsMap.put(placementName, placement);
							placementsAutoreload.put(placementName, false);
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "createPlacement passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class addPlacementToView implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// The name must have been registered by createPlacement. Otherwise the map lookup
				// returns null, and unboxing it on the UI thread throws there, outside this try.
				final String placementName = args[0].getAsString();

				log("addPlacementToView: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// ViewGroup.addView throws IllegalStateException for a view that
							// already has a parent. Fixed banners are attached by createPlacement,
							// so they must be removed with removePlacementFromView before being
							// added again.
							final FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

							View placementView = AATKit.getPlacementView(placementsMap.get(placementName));

							// Re-added views always go back to the bottom centre; any alignment or
							// position set earlier is not restored.
							FrameLayout.LayoutParams savedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
							mainLayout.addView(placementView, savedLayoutParams);

							// Reloading resumes only if it was requested before, which pairs with
							// removePlacementFromView stopping it without clearing the flag.
							if (placementsAutoreload.get(placementName)) {
								AATKit.startPlacementAutoReload(placementsMap.get(placementName));
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "addPlacementToView passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class removePlacementFromView implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("removePlacementFromView: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							final FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

							// The view is fetched by id from AATKit, not taken from
							// loadedMultiSizeBanners.
							View placementView = AATKit.getPlacementView(placementsMap.get(placementName));

							// removeView does nothing if the view is not a child of the content
							// layout.
							mainLayout.removeView(placementView);

							// The reloading stops while the view is off screen, but the flag stays
							// true so addPlacementToView can resume it.
							if (placementsAutoreload.get(placementName)) {
								AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "removePlacementFromView passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class startPlacementAutoReload implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("startPlacementAutoReload: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The flag is recorded so the lifecycle handlers and
							// addPlacementToView can restart reloading later.
							AATKit.startPlacementAutoReload(placementsMap.get(placementName));
							placementsAutoreload.put(placementName, true);
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "startPlacementAutoReload passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class stopPlacementAutoReload implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("stopPlacementAutoReload: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Clearing the flag keeps onActivate and addPlacementToView from
							// restarting this placement.
							AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
							placementsAutoreload.put(placementName, false);
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "stopPlacementAutoReload passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class reloadPlacement implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("reloadPlacement: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					// The call runs on the UI thread, and the calling thread blocks until AATKit's
					// boolean answer is ready.
					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							return AATKit.reloadPlacement(placementsMap.get(placementName));
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						return FREObject.newObject(futureResult.get());

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "reloadPlacement call error!", cause);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "reloadPlacement passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class reloadPlacementForced implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				// The second argument is passed to AATKit as the force flag of the two-argument
				// reloadPlacement.
				final Boolean force = args[1].getAsBool();

				log("reloadPlacementForced: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							// The result is returned to ActionScript in the same way as in
							// reloadPlacement; the reload is made with the force flag.
							return AATKit.reloadPlacement(placementsMap.get(placementName), force);
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						return FREObject.newObject(futureResult.get());

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "reloadPlacementForced call error!", cause);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "reloadPlacementForced passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class hasAdForPlacement implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("hasAdForPlacement: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							// The answer is read on the UI thread and returned as an FREObject, or
							// null if the checks fail or the call throws.
							return AATKit.hasAdForPlacement(placementsMap.get(placementName));
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						return FREObject.newObject(futureResult.get());

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "hasAdForPlacement call error!", cause);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "hasAdForPlacement passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class startPlacementAutoReloadWithSeconds implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				// The interval is passed to AATKit unchanged, as the number of seconds given by
				// ActionScript.
				final int seconds = args[1].getAsInt();

				log("startPlacementAutoReloadWithSeconds: " + placementName + " - " + seconds);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							AATKit.startPlacementAutoReload(placementsMap.get(placementName), seconds);
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "startPlacementAutoReloadWithSeconds passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setPlacementAlignment implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				final int bannerAlignment = args[1].getAsInt();

				log("setPlacementAlignment: " + placementName + " - " + bannerAlignment);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// An unknown name or a missing view is logged rather than thrown on the UI thread.
							try {

								// When AATKit gives no view for the id, the most recent multi-size
								// banner layout for that id is used instead.
								View placementView = AATKit.getPlacementView(placementsMap.get(placementName));

								if (placementView == null) {

									placementView = loadedMultiSizeBanners.get(placementsMap.get(placementName));
								}

								// The new params replace the old ones completely, so any margins
								// from setPlacementPosition are dropped.
								FrameLayout.LayoutParams savedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);

								// A code outside 0 to 5 matches no case and sets no gravity. The
								// view then takes the frame's default placement.
								switch (bannerAlignment) {

								case TopLeft:
									savedLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
									break;
								case TopCenter:
									savedLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
									break;
								case TopRight:
									savedLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
									break;
								case BottomLeft:
									savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
									break;
								case BottomCenter:
									savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
									break;
								case BottomRight:
									savedLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
									break;

								}

								placementView.setLayoutParams(savedLayoutParams);
							} catch (Exception ex) {
								Log.e(TAG, "setPlacementAlignment passedArgs error!");
								ex.printStackTrace();
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "setPlacementAlignment passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setPlacementPosition implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				final int posX = args[1].getAsInt();
				final int posY = args[2].getAsInt();

				log("setPlacementPosition: " + placementName + " - " + posX + "x" + posY);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// This uses the same view lookup as setPlacementAlignment, with the
							// same fallback to the multi-size banner layout.
							View placementView = AATKit.getPlacementView(placementsMap.get(placementName));

							if (placementView == null) {

								placementView = loadedMultiSizeBanners.get(placementsMap.get(placementName));
							}

							FrameLayout.LayoutParams savedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							// The position is applied as margins from the top-left corner, in
							// pixels. For example, (20, 100) places the view 20 pixels from the
							// left edge and 100 pixels from the top.
							savedLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
							savedLayoutParams.leftMargin = posX;
							savedLayoutParams.topMargin = posY;

							placementView.setLayoutParams(savedLayoutParams);
						}
					});

				}
			} catch (Exception ex) {
				Log.e(TAG, "setPlacementPosition passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setPlacementContentGravity implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				final int gravityInt = args[1].getAsInt();

				log("setPlacementContentGravity: " + placementName + " - " + gravityInt);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// -1 marks an unsupported code, so AATKit is only called with one of
							// the three Gravity values.
							int gravity = -1;

							switch (gravityInt) {

							case GravityTop:
								gravity = Gravity.TOP;
								break;
							case GravityBottom:
								gravity = Gravity.BOTTOM;
								break;
							case GravityCenter:
								gravity = Gravity.CENTER;
								break;

							default:
								log("Unsupported gravity value: " + gravityInt);
								gravity = -1;
								break;
							}

							if (gravity != -1) {

								// The gravity is applied by AATKit to the placement's content, not
								// to the layout params of the placement's view.
								AATKit.setPlacementContentGravity(placementsMap.get(placementName), gravity);
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, "setPlacementContentGravity passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class addAdNetworkForKeywordTargeting implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				// These keyword-targeting calls run on the calling thread, without queuing on the
				// UI thread and without the Activity or init checks.
				final int adNetworkType = args[0].getAsInt();

				log("addAdNetworkForKeywordTargeting " + adNetworkType);

				AATKitAdNetwork adNetwork = AATKitAdNetwork.values()[adNetworkType];

				// A network without a case comes back as EMPTY, so that is what gets added to
				// keyword targeting.
				AdNetwork network = getAATKitNetwork(adNetwork);

				if (network != null) {

					AATKit.addAdNetworkForKeywordTargeting(network);
				}
			} catch (Exception ex) {
				Log.e(TAG, "addAdNetworkForKeywordTargeting passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class removeAdNetworkForKeywordTargeting implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final int adNetworkType = args[0].getAsInt();

				log("removeAdNetworkForKeywordTargeting " + adNetworkType);

				AATKitAdNetwork adNetwork = AATKitAdNetwork.values()[adNetworkType];

				// Uses the same ordinal lookup and EMPTY fallback as
				// addAdNetworkForKeywordTargeting.
				AdNetwork network = getAATKitNetwork(adNetwork);

				if (network != null) {

					AATKit.removeAdNetworkForKeywordTargeting(network);
				}
			} catch (Exception ex) {
				Log.e(TAG, "removeAdNetworkForKeywordTargeting passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setTargetingInfoForPlacement implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();
				final String info = args[1].getAsString();

				log("setTargetingInfoForPlacement: " + placementName);

				// The name is looked up on the calling thread. The text uses the line and ";"
				// format that createTargetInfoDictionary parses.
				AATKit.setTargetingInfo(placementsMap.get(placementName), createTargetInfoDictionary(info));

			} catch (Exception ex) {
				Log.e(TAG, "setTargetingInfoForPlacement passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class setTargetingInfo implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String info = args[0].getAsString();

				log("setTargetingInfo: " + info);

				// Applies the same parsed map to AATKit as a whole, not to a single placement.
				AATKit.setTargetingInfo(createTargetInfoDictionary(info));

			} catch (Exception ex) {
				Log.e(TAG, "setTargetingInfo passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

	class showPlacement implements FREFunction {

		@Override
		public FREObject call(FREContext context, FREObject[] args) {

			try {

				final String placementName = args[0].getAsString();

				log("showPlacement: " + placementName);

				// CheckActivity
				if (isActivity(context) && isAATKit()) {

					FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {

							// AATKit's boolean result is passed back unchanged. null means the
							// checks failed or the call threw.
							return AATKit.showPlacement(placementsMap.get(placementName));
						}
					});

					activity.runOnUiThread(futureResult);

					try {

						return FREObject.newObject(futureResult.get());

					} catch (Exception e) {
						e.printStackTrace();
						Throwable cause = e.getCause();
						Log.e(TAG, "showPlacement call error!", cause);
					}
				}

			} catch (Exception ex) {
				Log.e(TAG, "showPlacement passedArgs error!");
				ex.printStackTrace();
			}

			return null;
		}
	}

    class enablePromo implements FREFunction {

        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            // The three promo switches below just forward to AATKit on the UI thread and return
            // before AATKit has acted.
            log("enablePromo");
            
            // CheckActivity
            if (isActivity(context) && isAATKit()) {
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AATKit.enablePromo();
                    }
                });
            }

            return null;
        }
    }

    class disablePromo implements FREFunction {
        
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            log("disablePromo");
            
            // CheckActivity
            if (isActivity(context) && isAATKit()) {
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AATKit.disablePromo();
                    }
                });
            }

            return null;
        }
    }

    class preparePromo implements FREFunction {
        
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            log("preparePromo");
            
            // CheckActivity
            if (isActivity(context) && isAATKit()) {
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AATKit.preparePromo();
                    }
                });
            }

            return null;
        }
    }

    class showPromo implements FREFunction {
        
        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            
            try {
                
                final Boolean force = args[1].getAsBool();
                
                log("showPromo");
                
                // CheckActivity
                if (isActivity(context) && isAATKit()) {
                    
                    // Like showPlacement, this waits for the UI thread and returns AATKit's
                    // boolean, or null when the checks fail or the call throws.
                    FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            
                            return AATKit.showPromo(force);
                        }
                    });
                    
                    activity.runOnUiThread(futureResult);
                    
                    try {
                        
                        return FREObject.newObject(futureResult.get());
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        Throwable cause = e.getCause();
                        Log.e(TAG, "showPromo call error!", cause);
                    }
                }
                
            } catch (Exception ex) {
                Log.e(TAG, "showPromo passedArgs error!");
                ex.printStackTrace();
            }
            
            return null;
        }
    }


}
