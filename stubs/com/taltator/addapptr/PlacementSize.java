// Stand-in for the ad SDK's placement sizes (an ad service, not rebuilt).
package com.taltator.addapptr;

public enum PlacementSize {

	Banner320x53(320, 53), Banner768x90(768, 90), Banner300x250(300, 250), Fullscreen(0, 0), MultiSizeBanner(0, 0);

	final int widthDp;
	final int heightDp;

	PlacementSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
