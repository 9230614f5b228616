/*
 * Taps the menu's first button and checks the intent it starts. It then opens the game screen from
 * that same intent and checks the Klondike deal: piles of 1 to 7 cards and 24 in the stock.
 */
package com.quaberex.bas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void klondikeButtonStartsADealtGame() {
		MainMenu oMenu = Robolectric.setupActivity(MainMenu.class);
		ViewGroup oContent = oMenu.findViewById(android.R.id.content);
		((ViewGroup) oContent.getChildAt(0)).getChildAt(0).performClick();
		// Robolectric records startActivity calls instead of running them, and this reads the
		// first one back.
		Intent oIntent = shadowOf(oMenu).getNextStartedActivity();
		assertEquals(0, oIntent.getIntExtra("gametype", -1));
		assertTrue(oIntent.getBooleanExtra("menulaunched", false));

		GameplayActivity oGame = Robolectric.buildActivity(GameplayActivity.class, oIntent).setup().get();
		SolitaireView oView = oGame.findViewById(R.id.solitaire);
		for(int i = 0; i < 7; i++)
			assertEquals(i + 1, oView.m_oPiles[i].size());
		assertEquals(24, oView.m_oStock.size());
		// Only prints the picture and the view size; nothing is asserted here.
		System.out.println("Klondike dealt over " + oView.GetBackgroundImageName() + ", view " + oView.getWidth() + "x" + oView.getHeight());
	}
}
