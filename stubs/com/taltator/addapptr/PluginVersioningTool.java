// Stand-in for the ad SDK's plugin versioning (an ad service, not rebuilt): it only logs.
package com.taltator.addapptr;

import android.util.Log;

public class PluginVersioningTool {

	public enum PluginName {
		Adobe
	}

	public static void appendPluginInformation(PluginName name, String version) {
		Log.d(AATKit.TAG, "appendPluginInformation " + name + " " + version);
	}
}
