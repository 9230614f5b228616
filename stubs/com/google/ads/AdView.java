// Stand-in for the Google ad SDK: only named by a field of the game screen.
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context oContext) {
		super(oContext);
	}
}
