/*
 * Shows a vertical list of buttons, one per game, and each button starts GameplayActivity with
 * that game's type. onCreate also creates the ImageUpdater that other code reaches through the
 * static field.
 */
package com.quaberex.bas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

// The launcher: one button a game, each starting the game screen.
public class MainMenu extends Activity {
	public static boolean AdsDisabledByPurchase = false;
	public static ImageUpdater m_oImageUpdater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_oImageUpdater = new ImageUpdater(this);
		LinearLayout oLinny = new LinearLayout(this);
		oLinny.setOrientation(LinearLayout.VERTICAL);
		AddGameButton(oLinny, "Klondike", 0);
		AddGameButton(oLinny, "Spider", 1);
		setContentView(oLinny);
	}

	private void AddGameButton(LinearLayout oLinny, String sName, int iGameType) {
		// Shape 1 is the rounded rectangle. The colour is the type plus one, because BASButton
		// counts colours from 1.
		BASButton oBut = new BASButton(this, 1, iGameType + 1);
		oBut.setText(sName);
		oBut.setOnClickListener(v -> {
			Intent oIntent = new Intent(this, GameplayActivity.class);
			oIntent.putExtra("gametype", iGameType);
			oIntent.putExtra("menulaunched", true);
			startActivity(oIntent);
		});
		oLinny.addView(oBut);
	}
}
