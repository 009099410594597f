// Stand-in for the ad SDK's VAST ad data (an ad service, not rebuilt): an empty type.
package com.taltator.addapptr.ad;

public class VASTAdData {
}
