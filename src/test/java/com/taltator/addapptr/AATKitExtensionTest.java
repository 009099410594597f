/*
 * Drives the extension the way a host does: each function is looked up by its key in the context's
 * map and called with FREObjects, against the AATKit class in this package. setUp clears AATKit's
 * static state, builds a resumed Activity, creates the context and records every status event.
 * Each test then checks one or more of four outputs: the return value, the recorded events, the
 * log lines under the tag "AATKit" (what reached the SDK) or under the extension's TAG, and the
 * layout params of the views in the content frame. Auto-reload timing is driven by idling
 * Robolectric's main looper, so no test waits in real time.
 */
package com.taltator.addapptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AATKitExtensionTest {

	/**
	 * Holds each status event in arrival order as "code:level". In these tests the code is the
	 * name of the delegate callback, and the level is the placement name, or the boolean for ad
	 * rules.
	 */
	private final List<String> events = new ArrayList<String>();
	private AATKitExtension extension;
	private FREContext context;
	private FrameLayout content;

	@Before
	public void setUp() {
		// AATKit keeps everything in static fields, which would otherwise carry over from the
		// previous test. reset also drops the main-looper callbacks that AATKit's handler posted,
		// so an auto-reload left running cannot fire into this test.
		AATKit.reset();
		// setup() takes the Activity through create, start and resume, so android.R.id.content
		// exists as the frame that placement views are expected in.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		extension = new AATKitExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		context.setStatusEventListener((code, level) -> events.add(code + ":" + level));
	}

	/** Calls a function by its key, as the runtime does: String, Boolean and Integer become FREObjects. */
	private FREObject call(String name, Object... args) {
		// Boolean and Integer are checked first, and anything else is cast to String. So passing a
		// Long, for example, throws ClassCastException here rather than inside the extension.
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Boolean) {
				objects[i] = FREObject.newObject((Boolean) args[i]);
			} else if (args[i] instanceof Integer) {
				objects[i] = FREObject.newObject((Integer) args[i]);
			} else {
				objects[i] = FREObject.newObject((String) args[i]);
			}
		}
		// An unknown key makes get return null, and the call then throws NullPointerException.
		return context.getFunctions().get(name).call(context, objects);
	}

	private static String log(String tag) {
		StringBuilder lines = new StringBuilder();
		// Every message ends in '\n', so the expected log strings end each line, the last one
		// included, with a newline.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	private static boolean bool(FREObject object) {
		// Unboxing a null result throws, so bool is only used on calls that are expected to return
		// a value.
		return object.getAsBool();
	}

	private FrameLayout.LayoutParams params(View view) {
		// Checks that the view sits directly in the content frame before the cast, so its params
		// are FrameLayout's.
		assertEquals(content, view.getParent());
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void startFindsAllFunctionsByTheirKeys() {
		List<String> keys = Arrays.asList("onActivate", "onDeactivate", "init", "initWithTestMode", "initWithRulesCaching",
				"setDebugEnabled", "setDebugShakeEnabled", "getVersion", "isNetworkEnabled", "setNetworkEnabled", "createPlacement",
				"addPlacementToView", "removePlacementFromView", "startPlacementAutoReload", "stopPlacementAutoReload",
				"reloadPlacement", "reloadPlacementForced", "hasAdForPlacement", "startPlacementAutoReloadWithSeconds",
				"setPlacementAlignment", "setPlacementPosition", "setPlacementContentGravity", "addAdNetworkForKeywordTargeting",
				"removeAdNetworkForKeywordTargeting", "setTargetingInfoForPlacement", "setTargetingInfo", "showPlacement",
				"enablePromo", "disablePromo", "preparePromo", "showPromo");
		// The size check together with containsAll allows exactly these 31 distinct keys and
		// nothing more.
		assertEquals(keys.size(), context.getFunctions().size());
		assertTrue(context.getFunctions().keySet().containsAll(keys));
	}

	@Test
	public void initStartsTheSdkOnceAndReportsPluginAndResume() {
		call("init");
		assertTrue(AATKit.isInitialized());
		// This is an exact match. Plugin information with version 1.7.0 comes before init, and the
		// resume is forwarded right after it.
		assertEquals("appendPluginInformation Adobe 1.7.0\ninit\nonActivityResume Activity\n", log("AATKit"));

		// A second init, even with a test ID, changes nothing: ads still don't fill.
		call("initWithTestMode", 7);
		call("createPlacement", "banner", 0);
		// Without test mode, AATKit still returns true but fills nothing. Code 0 makes a banner,
		// so aatkitNoAd is followed by aatkitShowingEmpty.
		assertTrue(bool(call("reloadPlacement", "banner")));
		assertEquals(Arrays.asList("aatkitNoAd:banner", "aatkitShowingEmpty:banner"), events);
	}

	@Test
	public void functionsRefuseBeforeInitAndOnBadArguments() {
		// Before init, a function returns null, and the error is logged even though
		// setDebugEnabled was never called.
		assertNull(call("reloadPlacement", "banner"));
		assertTrue(log(AATKitExtension.TAG).contains("Fatal error! aatkit is not initialized!"));

		call("init");
		// The three calls cover three failures: a missing argument, an int where a placement name
		// belongs, and a String where an int belongs. Each returns null and logs its own
		// "passedArgs error!".
		assertNull(call("hasAdForPlacement"));
		assertTrue(log(AATKitExtension.TAG).contains("hasAdForPlacement passedArgs error!"));
		assertNull(call("showPlacement", 3));
		assertTrue(log(AATKitExtension.TAG).contains("showPlacement passedArgs error!"));
		assertNull(call("initWithTestMode", "7"));
		assertTrue(log(AATKitExtension.TAG).contains("initWithTestMode passedArgs error!"));
	}

	@Test
	public void initWithTestModeFillsAds() {
		call("initWithTestMode", 7);
		assertTrue(log("AATKit").contains("init with test ads\ntestId 7\n"));
		call("createPlacement", "banner", 0);
		assertTrue(bool(call("reloadPlacement", "banner")));
		assertEquals(Arrays.asList("aatkitHaveAd:banner"), events);
		assertTrue(bool(call("hasAdForPlacement", "banner")));
	}

	@Test
	public void initWithRulesCachingPassesFlagAndRules() {
		// A non-empty rules string makes AATKit call aatkitObtainedAdRules(false) during init,
		// which becomes the first event.
		call("initWithRulesCaching", true, "{rules}");
		assertTrue(log("AATKit").contains("rulesCaching true\n"));
		assertEquals(Arrays.asList("aatkitObtainedAdRules:false"), events);
		// Calling the delegate method directly shows that the boolean arrives as the event level.
		extension.aatkitObtainedAdRules(true);
		assertEquals("aatkitObtainedAdRules:true", events.get(1));
	}

	@Test
	public void activateAndDeactivateForwardAndRestartOnlyFlaggedAutoReload() {
		call("initWithTestMode", 1);
		call("createPlacement", "flagged", 0);
		call("createPlacement", "seconds", 1);
		call("startPlacementAutoReload", "flagged");
		call("startPlacementAutoReloadWithSeconds", "seconds", 5);
		events.clear();

		// The log shows a stop only for placement 0, the one started without seconds. Placement 1
		// keeps its 5 s timer: 30 s / 5 s = 6 reloads, each one an aatkitHaveAd.
		call("onDeactivate");
		assertTrue(log("AATKit").contains("onActivityPause Activity\nstopPlacementAutoReload 0\n"));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("aatkitHaveAd:seconds", "aatkitHaveAd:seconds", "aatkitHaveAd:seconds", "aatkitHaveAd:seconds",
				"aatkitHaveAd:seconds", "aatkitHaveAd:seconds"), events);

		call("stopPlacementAutoReload", "seconds");
		// Only placement 0 restarts, at the default 30 s. Placement 1 was stopped by hand and was
		// started with seconds anyway, so its restart line must be absent.
		call("onActivate");
		assertTrue(log("AATKit").contains("onActivityResume Activity\nstartPlacementAutoReload 0 every 30 s\n"));
		assertFalse(log("AATKit").contains("startPlacementAutoReload 1 every 30 s"));
	}

	@Test
	public void autoReloadLoadsAtOnceAndEveryIntervalUntilStopped() {
		call("initWithTestMode", 1);
		call("createPlacement", "banner", 0);
		call("startPlacementAutoReload", "banner");
		// Starting loads at once, giving one event before any time passes. The default interval is
		// 30 s, so idling 30 s brings the second event.
		assertEquals(1, events.size());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(2, events.size());

		// Taken off the screen, the flagged banner stops; put back, it starts again at once.
		call("removePlacementFromView", "banner");
		// After the removal, 60 s of idling, which covers two intervals, adds no event.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(2, events.size());
		call("addPlacementToView", "banner");
		// Adding the banner back reloads it immediately, so the third event arrives without any
		// idling.
		assertEquals(3, events.size());

		call("stopPlacementAutoReload", "banner");
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(3, events.size());
	}

	@Test
	public void setDebugEnabledShowsTheExtensionsLog() {
		call("getVersion");
		// Ordinary lines in the extension's log stay hidden until setDebugEnabled is called.
		assertFalse(log(AATKitExtension.TAG).contains("getVersion"));
		call("setDebugEnabled");
		call("getVersion");
		assertTrue(log(AATKitExtension.TAG).contains("getVersion"));
	}

	@Test
	public void setDebugShakeEnabledTurnsTheDebugScreenOnAndOff() {
		call("init");
		call("setDebugShakeEnabled", true);
		call("setDebugShakeEnabled", false);
		// endsWith checks that true and false, in that order, give the last two lines sent to
		// AATKit.
		assertTrue(log("AATKit").endsWith("enableDebugScreen\ndisableDebugScreen\n"));
	}

	@Test
	public void getVersionShowsTheSdkVersionBeforeItsDash() {
		// Expects the plugin version 1.7.0 from the init log, then AATKit's version string cut
		// before its dash, which gives 0.9.1.
		assertEquals("1.7.0 (internal 0.9.1)", call("getVersion").getAsString());
	}

	@Test
	public void networksAreSetAndReadByOrdinal() {
		call("init");
		// Expects network 1 to reach AATKit as ADMOB and 30 as VUNGLE. Networks are enabled until
		// disabled, so 30 reads true before it is switched off.
		call("setNetworkEnabled", 1, false);
		assertFalse(AATKit.isNetworkEnabled(AdNetwork.ADMOB));
		assertFalse(bool(call("isNetworkEnabled", 1)));
		assertTrue(bool(call("isNetworkEnabled", 30)));
		call("setNetworkEnabled", 30, false);
		assertFalse(AATKit.isNetworkEnabled(AdNetwork.VUNGLE));
		// 31 gives null and the logged call error instead of a boolean.
		assertNull(call("isNetworkEnabled", 31));
		assertTrue(log(AATKitExtension.TAG).contains("isNetworkEnabled call error!"));
	}

	@Test
	public void createPlacementPutsPlainBannersAtBottomCentre() {
		call("init");
		call("createPlacement", "banner", 2);
		call("createPlacement", "interstitial", 3);
		call("createPlacement", "multi", 4);
		call("createPlacement", "rewarded", 5);
		call("createPlacement", "other", 7);
		call("createPlacement", "auto", 10);
		// Traces the size codes: 2 gives Banner300x250, 3 gives Fullscreen, 4 gives
		// MultiSizeBanner, 5 creates a rewarded placement, and both 7 and 10 give Banner320x53 on
		// this default screen. The ids count up from 0.
		assertTrue(log("AATKit").contains("createPlacement banner Banner300x250 = 0\ncreatePlacement interstitial Fullscreen = 1\n"
				+ "createPlacement multi MultiSizeBanner = 2\ncreateRewardedVideoPlacement rewarded = 3\n"
				+ "createPlacement other Banner320x53 = 4\ncreatePlacement auto Banner320x53 = 5\n"));
		// AATKit makes no view for Fullscreen, MultiSizeBanner or rewarded placements. That leaves
		// three views, for banner, other and auto.
		assertEquals(3, content.getChildCount());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params(AATKit.getPlacementView(0)).gravity);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void autoSizeTakesTheLargeBannerOnATablet() {
		call("init");
		call("createPlacement", "auto", 10);
		// On an xlarge landscape screen, auto size (10) picks Banner768x90 instead of
		// Banner320x53.
		assertTrue(log("AATKit").contains("createPlacement auto Banner768x90 = 0\n"));
	}

	@Test
	public void placementsLeaveAndReturnToTheView() {
		call("init");
		call("createPlacement", "banner", 0);
		View banner = AATKit.getPlacementView(0);
		call("removePlacementFromView", "banner");
		// Removing the placement takes the same view object out of the content frame. Adding it
		// back puts that object in again with the default gravity.
		assertNull(banner.getParent());
		call("addPlacementToView", "banner");
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params(banner).gravity);
	}

	@Test
	public void reloadAndForcedReloadOfAFullscreenAd() {
		call("initWithTestMode", 1);
		call("createPlacement", "interstitial", 3);
		assertFalse(bool(call("hasAdForPlacement", "interstitial")));
		assertTrue(bool(call("reloadPlacement", "interstitial")));
		assertTrue(bool(call("hasAdForPlacement", "interstitial")));
		// A fullscreen placement that already holds an ad refuses a plain reload and returns false
		// without an event. Forcing it fires a second aatkitHaveAd.
		assertFalse(bool(call("reloadPlacement", "interstitial")));
		assertTrue(bool(call("reloadPlacementForced", "interstitial", true)));
		assertEquals(Arrays.asList("aatkitHaveAd:interstitial", "aatkitHaveAd:interstitial"), events);
	}

	@Test
	public void alignmentAndPositionPlaceTheBanner() {
		call("init");
		call("createPlacement", "banner", 0);
		View banner = AATKit.getPlacementView(0);
		// Each alignment code indexes this array, so 0 is top-left and 5 is bottom-right.
		int[] gravities = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT };
		for (int code = 0; code < gravities.length; code++) {
			call("setPlacementAlignment", "banner", code);
			assertEquals(gravities[code], params(banner).gravity);
		}
		// Setting a position switches the gravity to top-left, and x and y become the left and top
		// margins.
		call("setPlacementPosition", "banner", 10, 20);
		FrameLayout.LayoutParams params = params(banner);
		assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
	}

	@Test
	public void alignmentOffTheUiThreadWaitsForThePlacement() throws InterruptedException {
		call("init");
		// Both calls run off the main thread, one right after the other, so the alignment arrives
		// before any view work for the new placement has run.
		Thread worker = new Thread(() -> {
			call("createPlacement", "banner", 0);
			call("setPlacementAlignment", "banner", 0);
		});
		worker.start();
		worker.join();
		// Runs what the worker's calls posted to the main looper before the gravity is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(Gravity.TOP | Gravity.LEFT, params(AATKit.getPlacementView(0)).gravity);
	}

	@Test
	public void contentGravityMapsCodesAndLogsUnknownOnes() {
		call("setDebugEnabled");
		call("init");
		call("createPlacement", "banner", 0);
		call("setPlacementContentGravity", "banner", 0);
		call("setPlacementContentGravity", "banner", 1);
		call("setPlacementContentGravity", "banner", 2);
		call("setPlacementContentGravity", "banner", 7);
		// Codes 0, 1 and 2 reach AATKit as Gravity.TOP, BOTTOM and CENTER. Code 7 sends no line,
		// so the log still ends with the CENTER line.
		assertTrue(log("AATKit").endsWith("setPlacementContentGravity 0 " + Gravity.TOP + "\nsetPlacementContentGravity 0 "
				+ Gravity.BOTTOM + "\nsetPlacementContentGravity 0 " + Gravity.CENTER + "\n"));
		assertTrue(log(AATKitExtension.TAG).contains("Unsupported gravity value: 7"));
	}

	@Test
	public void keywordTargetingNetworksReachTheSdk() {
		call("addAdNetworkForKeywordTargeting", 1);
		call("removeAdNetworkForKeywordTargeting", 10);
		// Works without init. 10 reaches AATKit as EMPTY, and the exact match allows no other
		// line.
		assertEquals("addAdNetworkForKeywordTargeting ADMOB\nremoveAdNetworkForKeywordTargeting EMPTY\n", log("AATKit"));
	}

	@Test
	public void targetingInfoIsParsedIntoKeysAndValues() {
		call("init");
		call("createPlacement", "banner", 0);
		// Parsing rules, line by line: the first field of a line is the key and the rest are its
		// values. "k;" gives an empty list, "k2;;v" keeps the empty value, a repeated key keeps
		// its last line, and a leading newline gives the key "" with no values. The expected
		// strings also fix the order in which the map prints its keys.
		call("setTargetingInfoForPlacement", "banner", "age;30\nkw;a;b");
		call("setTargetingInfo", "k;\nk2;;v\nage;1\nage;2\n");
		call("setTargetingInfo", "\nx;y");
		String log = log("AATKit");
		assertTrue(log.contains("setTargetingInfo 0 {kw=[a, b], age=[30]}\n"));
		assertTrue(log.contains("setTargetingInfo {k2=[, v], k=[], age=[2]}\n"));
		assertTrue(log.contains("setTargetingInfo {=[], x=[y]}\n"));
	}

	@Test
	public void showPlacementPausesRewardsAndResumes() {
		call("initWithTestMode", 1);
		call("createPlacement", "rewarded", 5);
		call("createPlacement", "interstitial", 3);
		call("reloadPlacement", "rewarded");
		call("reloadPlacement", "interstitial");
		// Clears the two aatkitHaveAd events that the reloads produced.
		events.clear();
		assertTrue(bool(call("showPlacement", "rewarded")));
		assertTrue(bool(call("showPlacement", "interstitial")));
		// A show uses up the ad, so a second show of the interstitial returns false. Only the
		// rewarded placement adds aatkitUserEarnedIncentive between pause and resume.
		assertFalse(bool(call("showPlacement", "interstitial")));
		assertEquals(Arrays.asList("aatkitPauseForAd:rewarded", "aatkitUserEarnedIncentive:rewarded", "aatkitResumeAfterAd:rewarded",
				"aatkitPauseForAd:interstitial", "aatkitResumeAfterAd:interstitial"), events);
	}

	@Test
	public void promoShowsOnceUnlessForcedAndOnlyWhileEnabled() {
		call("initWithTestMode", 1);
		call("enablePromo");
		// Showing before preparePromo fails. After a prepare in test mode, a promo shows once,
		// shows again only when forced, and disablePromo blocks even a forced show.
		assertFalse(bool(call("showPromo", "", false)));
		call("preparePromo");
		assertTrue(bool(call("showPromo", "", false)));
		assertFalse(bool(call("showPromo", "", false)));
		assertTrue(bool(call("showPromo", "", true)));
		call("disablePromo");
		assertFalse(bool(call("showPromo", "", true)));
	}

	@Test
	public void multiSizeBannerReplacesThePreviousOneInItsPlace() {
		call("initWithTestMode", 1);
		// Each test-mode reload of a multi-size placement hands the extension a new view through
		// the banner-view callback. The test expects that view to replace the last one, with the
		// current alignment or position.
		call("createPlacement", "multi", 4);
		call("reloadPlacement", "multi");
		View first = content.getChildAt(0);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params(first).gravity);

		call("setPlacementAlignment", "multi", 2);
		call("reloadPlacement", "multi");
		assertNull(first.getParent());
		assertEquals(1, content.getChildCount());
		assertEquals(Gravity.TOP | Gravity.RIGHT, params(content.getChildAt(0)).gravity);

		call("setPlacementPosition", "multi", 5, 6);
		call("reloadPlacement", "multi");
		// Position (5, 6) puts the new view's top margin at 6.
		assertEquals(6, params(content.getChildAt(0)).topMargin);
		assertEquals(Arrays.asList("aatkitHaveMultisizeAd:multi", "aatkitHaveMultisizeAd:multi", "aatkitHaveMultisizeAd:multi"), events);
	}
}
