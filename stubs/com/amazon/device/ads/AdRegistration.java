// Stand-in for the Amazon ad SDK: the ad service is not rebuilt, the key is taken and nothing more.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
	public static void setAppKey(Context oContext, String sAppKey) {
	}
}
