// Stand-in for the Amazon ad SDK: a grey bar that counts its ad loads, keeps the thread of the last
// one, and fetches no ad.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdLayout extends View {
	public enum AdSize { AD_SIZE_320x50 }

	/**
	 * These public fields exist only in this stub, for tests to read.
	 */
	public volatile int m_iLoads;
	public volatile Thread m_oLoadThread;

	public AdLayout(Context oContext, AdSize eSize) {
		super(oContext);
		setBackgroundColor(Color.GRAY);
	}

	public boolean loadAd(AdTargetingOptions oOptions) {
		m_oLoadThread = Thread.currentThread();
		m_iLoads++;
		return(true);
	}
}
