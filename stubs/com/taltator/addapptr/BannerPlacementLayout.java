// Stand-in for the ad SDK's banner view (an ad service, not rebuilt): a plain FrameLayout.
package com.taltator.addapptr;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {

	BannerPlacementLayout(Context context) {
		super(context);
	}

	/** Takes the banner off the screen. */
	public void destroy() {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
