/*
 * Shows one checkbox per boolean setting. Each change writes the setting at once and raises the
 * activity's result to that option's code.
 */
package com.quaberex.bas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

// Options saved at once; the result tells the game screen what changed (999 over 998).
public class OptionsActivity extends Activity {
	private int m_iResult = RESULT_CANCELED;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout oLinny = new LinearLayout(this);
		oLinny.setOrientation(LinearLayout.VERTICAL);
		AddOption(oLinny, "Draw three", "drawthree", 998);
		AddOption(oLinny, "Spider with four suits", "spiderfoursuits", 999);
		setContentView(oLinny);
	}

	private void AddOption(LinearLayout oLinny, String sText, String sKey, int iResult) {
		SharedPreferences oSettings = getSharedPreferences("SolitairePreferences", MODE_PRIVATE);
		CheckBox oBox = new CheckBox(this);
		oBox.setText(sText);
		oBox.setChecked(oSettings.getBoolean(sKey, false));
		oBox.setOnCheckedChangeListener((v, bChecked) -> {
			oSettings.edit().putBoolean(sKey, bChecked).apply();
			// The result only rises from RESULT_CANCELED, which is 0. Ticking draw three gives
			// 998, the suit option then gives 999, and a later draw-three change still leaves 999.
			m_iResult = Math.max(m_iResult, iResult);
			setResult(m_iResult);
		});
		oLinny.addView(oBox);
	}
}
