/*
 * Runs GameplayActivity under Robolectric and plays it as a user would. Start builds the screen
 * for a game type, Clear and Cards lay out piles by writing SolitaireView's package-private
 * fields, and Tap presses on a chosen card, so the rule tests do not depend on the shuffle. Other
 * tests click the wing, deal and menu buttons and then check labels, visibility and the view's
 * fields. Cards are written as suit * 13 + rank, as in SolitaireView.
 */
package com.quaberex.bas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameplayActivityTest {
	/**
	 * Kept so that the helpers always reach the current activity, even after a recreate or a new
	 * build.
	 */
	private ActivityController<GameplayActivity> m_oController;

	private GameplayActivity Start(int iGameType) {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), GameplayActivity.class).putExtra("gametype", iGameType);
		m_oController = Robolectric.buildActivity(GameplayActivity.class, oIntent).setup();
		return(m_oController.get());
	}

	private SolitaireView View() {
		return(m_oController.get().findViewById(R.id.solitaire));
	}

	private Button Child(int iGroup, int iIndex) {
		ViewGroup oGroup = m_oController.get().findViewById(iGroup);
		// A negative index picks the last child.
		return((Button) oGroup.getChildAt(iIndex < 0 ? oGroup.getChildCount() - 1 : iIndex));
	}

	// Taps the card at iIndex of a pile, or its top card with iIndex -1.
	private void Tap(int iPile, int iIndex) {
		SolitaireView oView = View();
		// One pixel below a card's top selects that card. The view's last row selects the top
		// card, because the view's search starts from the top card.
		int iY = iIndex < 0 ? oView.getHeight() - 1 : oView.CardTop(iPile, iIndex) + 1;
		// x is the middle of the pile's column.
		oView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (iPile + 0.5f) * oView.CardWidth(), iY, 0));
	}

	// Every pile holds only the King of spades.
	private SolitaireView Clear() {
		SolitaireView oView = View();
		for(int i = 0; i < oView.m_oPiles.length; i++) {
			// With a King of spades on every pile, no pile is empty and only a Queen could go onto
			// one, so cards land only where a test puts them.
			oView.m_oPiles[i] = Cards(12);
			oView.m_iDown[i] = 0;
		}
		return(oView);
	}

	private static ArrayList<Integer> Cards(Integer... iCards) {
		return(new ArrayList<>(Arrays.asList(iCards)));
	}

	@Test
	public void klondikeTapsMoveCardsByTheRules() {
		Start(0);
		SolitaireView oView = Clear();
		oView.m_oPiles[0] = Cards();
		oView.m_oPiles[1] = Cards(33);		// 8 of diamonds
		oView.m_oPiles[2] = Cards(7);		// 8 of spades
		oView.m_oPiles[3] = Cards(19);		// 7 of hearts: not on the red 8, on the black one
		// The 7 of hearts skips the empty pile 0 and the red 8 and goes onto the 8 of spades.
		Tap(3, -1);
		assertEquals(Arrays.asList(Cards(33), Cards(7, 19)), Arrays.asList(oView.m_oPiles).subList(1, 3));
		Tap(1, -1);							// nothing takes the 8 of diamonds
		assertEquals(Cards(33), oView.m_oPiles[1]);
		oView.m_oPiles[4] = Cards(5, 51);	// the King of clubs leaves a face-down card for the empty pile
		oView.m_iDown[4] = 1;
		Tap(4, -1);
		assertEquals(Cards(51), oView.m_oPiles[0]);
		assertEquals(0, oView.m_iDown[4]);
		oView.m_oWaste = Cards(13);			// the Ace of hearts from the waste to its foundation
		// y = 1 lies above CardTop(0, 0), so this is a top-row tap on the waste column.
		oView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1.5f * oView.CardWidth(), 1, 0));
		assertEquals(1, oView.m_iFound[1]);
	}

	@Test
	public void klondikeDealButtonTurnsTheStockOver() {
		Start(0);
		SolitaireView oView = View();
		Child(R.id.bottomleftwing, 0).performClick();
		// Draw one is the default, so one card leaves the 24.
		assertEquals(23, oView.m_oStock.size());
		oView.m_oStock = Cards();
		oView.m_oWaste = Cards(1, 2, 3);
		// The first click turns waste 1, 2, 3 over into stock 3, 2, 1, and the second click deals
		// the 1.
		Child(R.id.bottomleftwing, 0).performClick();
		Child(R.id.bottomleftwing, 0).performClick();
		assertEquals(Cards(1), oView.m_oWaste);
		assertEquals(Cards(3, 2), oView.m_oStock);
	}

	@Test
	public void klondikeWinCongratulatesAndOffersANewGame() {
		GameplayActivity oGame = Start(0);
		SolitaireView oView = Clear();
		// Every foundation is full except clubs, which waits for its King, 51; moving it makes 52.
		oView.m_iFound = new int[] { 13, 13, 13, 12 };
		oView.m_oPiles[0] = Cards(51);
		Tap(0, -1);
		assertEquals(View.VISIBLE, oGame.findViewById(R.id.congratstext2).getVisibility());
		Child(R.id.bottomleftwing, 0).performClick();
		assertEquals(24, oView.m_oStock.size());
		assertEquals("Deal", Child(R.id.bottomleftwing, 0).getText());
	}

	@Test
	public void shareNamesThePicture() {
		GameplayActivity oGame = Start(0);
		Child(R.id.bottomrightwing, 0).performClick();
		// The share intent is wrapped in a chooser and read back from its EXTRA_INTENT.
		Intent oShare = shadowOf(oGame).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(oShare.getStringExtra(Intent.EXTRA_TEXT).endsWith("?i=" + View().GetBackgroundImageName().replace(".png", "")));
	}

	@Test
	public void menuDealsNewGameAndGoesBack() {
		GameplayActivity oGame = Start(0);
		String sImage = View().GetBackgroundImageName();
		// Item 3 deals anew and so moves to the next picture, which needs at least two pictures.
		shadowOf(oGame).clickMenuItem(3);
		assertNotEquals(sImage, View().GetBackgroundImageName());
		shadowOf(oGame).clickMenuItem(1);
		assertTrue(oGame.isFinishing());
	}

	@Test
	public void optionsRedrawThreeOrDealAnew() {
		GameplayActivity oGame = Start(0);
		SolitaireView oView = View();
		shadowOf(oGame).clickMenuItem(2);
		Intent oIntent = shadowOf(oGame).peekNextStartedActivityForResult().intent;
		// The options screen is built on its own from the recorded intent, and its result is
		// handed back to the game by hand.
		Activity oOptions = Robolectric.buildActivity(OptionsActivity.class, oIntent).setup().get();
		ViewGroup oBoxes = (ViewGroup) ((ViewGroup) oOptions.findViewById(android.R.id.content)).getChildAt(0);
		oBoxes.getChildAt(0).performClick();
		assertEquals(998, shadowOf(oOptions).getResultCode());
		// After 998, the game keeps its deal, and the next click moves three cards.
		shadowOf(oGame).receiveResult(oIntent, 998, null);
		Child(R.id.bottomleftwing, 0).performClick();
		assertEquals(3, oView.m_oWaste.size());
		oBoxes.getChildAt(1).performClick();
		assertEquals(999, shadowOf(oOptions).getResultCode());
		shadowOf(oGame).receiveResult(oIntent, 999, null);
		// 999 deals anew, so the stock is full again at 24.
		assertEquals(24, oView.m_oStock.size());
	}

	@Test
	public void adsLoadAtOnceOnTheScreensThreadUnlessDisabled() throws InterruptedException {
		Start(0);
		AdLayout oAd = (AdLayout) m_oController.get().<ViewGroup>findViewById(R.id.top_lin_view).getChildAt(1);
		// Polls for up to two seconds, idling the main looper each time so that posted work can
		// run.
		for(int i = 0; i < 100 && oAd.m_iLoads == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, oAd.m_iLoads);
		assertEquals(Looper.getMainLooper().getThread(), oAd.m_oLoadThread);
		// The flag is static and shared by every test in the run, so the finally block puts it
		// back.
		MainMenu.AdsDisabledByPurchase = true;
		try {
			// With the flag set, the top bar holds only its first child and no ad view.
			assertEquals(1, Start(0).<ViewGroup>findViewById(R.id.top_lin_view).getChildCount());
		} finally {
			MainMenu.AdsDisabledByPurchase = false;
		}
	}

	@Test
	public void spiderDealButtonDealsARowUntilTheStockEnds() {
		Start(1);
		SolitaireView oView = View();
		// Spider deals six cards to piles 0 to 3 and five to the rest, leaving 50.
		assertEquals(Arrays.asList(6, 5, 50), Arrays.asList(oView.m_oPiles[3].size(), oView.m_oPiles[4].size(), oView.m_oStock.size()));
		assertEquals("Deal - 5 left", Child(R.id.top_rel_view, -1).getText());
		Child(R.id.top_rel_view, -1).performClick();
		assertEquals("Deal - 4 left", Child(R.id.top_rel_view, -1).getText());
		assertEquals(7, oView.m_oPiles[0].size());
		// Five more rows empty the stock, so pile 4 holds 5 + 5 = 10 cards and the button hides.
		for(int i = 0; i < 5; i++)
			Child(R.id.top_rel_view, -1).performClick();
		assertEquals(10, oView.m_oPiles[4].size());
		assertEquals(View.INVISIBLE, Child(R.id.top_rel_view, -1).getVisibility());
	}

	@Test
	public void spiderMovesOneSuitRunsAndAFullRunLeaves() {
		GameplayActivity oGame = Start(1);
		SolitaireView oView = Clear();
		oView.m_oPiles[0] = Cards(4, 16);	// 5 of spades, 4 of hearts: no run
		oView.m_oPiles[1] = Cards(5);
		oView.m_oPiles[5] = Cards(13, 12);	// Ace of hearts, King of spades: no run
		oView.m_oPiles[6] = Cards(1);
		// Both taps find a pile that takes the card, but the cards on it do not run in one suit,
		// so nothing moves.
		Tap(0, 0);
		Tap(5, 0);
		assertEquals(Arrays.asList(Cards(4, 16), Cards(13, 12)), Arrays.asList(oView.m_oPiles[0], oView.m_oPiles[5]));
		oView.m_oPiles[2] = Cards(0, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		oView.m_iDown[2] = 1;
		oView.m_oPiles[3] = Cards(0);
		// With seven runs off, the next run is the eighth and wins.
		oView.m_iRunsOff = 7;
		// The Ace of spades lands on pile 2 and completes King to Ace above one face-down card.
		// The run leaves, and that card turns up.
		Tap(3, -1);
		assertEquals(Cards(0), oView.m_oPiles[2]);
		assertEquals(0, oView.m_iDown[2]);
		assertEquals(View.VISIBLE, oGame.findViewById(R.id.congratstext4).getVisibility());
		assertEquals("New Game", Child(R.id.bottomleftwing, 0).getText());
	}

	@Test
	public void hideCardsShowsThePictureUntilResume() {
		Start(1);
		// In Spider, the first bottom-left button shows the picture, and the same button then
		// resumes.
		Child(R.id.bottomleftwing, 0).performClick();
		assertTrue(View().m_bViewImage);
		Child(R.id.bottomleftwing, 0).performClick();
		assertEquals("Hide Cards", Child(R.id.bottomleftwing, 0).getText());
	}

	@Test
	public void screenTurnAndRecreationKeepTheGame() {
		Start(1);
		// getRule gives 0 for an unset rule and -1, RelativeLayout.TRUE, for a set boolean rule.
		// Portrait sets ABOVE to a view id, and landscape aligns the button to the bottom.
		assertNotEquals(0, ((RelativeLayout.LayoutParams) Child(R.id.top_rel_view, -1).getLayoutParams()).getRule(RelativeLayout.ABOVE));
		RuntimeEnvironment.setQualifiers("+land");
		m_oController.configurationChange();
		assertEquals(-1, ((RelativeLayout.LayoutParams) Child(R.id.top_rel_view, -1).getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		List<ArrayList<Integer>> oPiles = Arrays.asList(View().m_oPiles);
		// Recreating the activity must bring back the same piles.
		m_oController.recreate();
		assertEquals(oPiles, Arrays.asList(View().m_oPiles));
		// A screen started with no extras comes back to Spider, the last game played.
		m_oController = Robolectric.buildActivity(GameplayActivity.class).setup();
		assertEquals(10, View().m_oPiles.length);
	}

	@Test
	public void imageUpdaterFetchesPicturesForNewDeals() throws InterruptedException {
		// Points the updater at a local folder through a file URL, so the test needs no network.
		RuntimeEnvironment.getApplication().getSharedPreferences("SolitairePreferences", Activity.MODE_PRIVATE).edit()
				.putString("imageserver", new File("stubs/picture-server").toURI().toString()).commit();
		Robolectric.setupActivity(MainMenu.class);
		GameplayActivity oGame = Start(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Waits up to five seconds for the download thread to end.
		MainMenu.m_oImageUpdater.m_oThread.join(5000);
		HashSet<String> oImages = new HashSet<>();
		for(int i = 0; i < 3; i++) {
			shadowOf(oGame).clickMenuItem(3);
			oImages.add(View().GetBackgroundImageName());
		}
		// Three new deals step through the sorted names, so exactly these three pictures must be
		// available.
		assertEquals(new HashSet<>(Arrays.asList("fox.png", "owl.png", "panda.png")), oImages);
	}
}
