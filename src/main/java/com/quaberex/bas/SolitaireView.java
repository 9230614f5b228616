/*
 * Holds one deal and turns taps into moves. NewDeal or LoadSave fill the piles, stock, waste and
 * counts; onTouchEvent maps a tap to Move, and each move may turn up a card, clear a Spider run
 * and end in CheckWin. CardWidth, CardHeight and CardTop serve both drawing and hit-testing, so
 * changing them moves both. The context must be a GameplayActivity, which supplies settings and
 * the buttons, and Destroy saves the game that InitGame resumes.
 */
package com.quaberex.bas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

// One game of Klondike (type 0) or Spider (type 1) drawn over a picture. A card is suit * 13 + rank,
// rank 0 the Ace; the first m_iDown[i] cards of pile i lie face down.
public class SolitaireView extends View {
	private static final String SAVE_FILE = "savedgame.bin";
	private static final String[] RANKS = "A 2 3 4 5 6 7 8 9 10 J Q K".split(" ");
	private static final String SUITS = "\u2660\u2665\u2666\u2663";
	/**
	 * Both values are negative, so they never clash with a card from 0 to 51, and DrawCard labels
	 * only values of 0 or more.
	 */
	private static final int EMPTY = -1, FACE_DOWN = -2;

	int m_iGameType;
	ArrayList<Integer>[] m_oPiles;
	int[] m_iDown;
	/**
	 * The top card of the stock and of the waste is the last element, and cards are taken from and
	 * added at the end.
	 */
	ArrayList<Integer> m_oStock, m_oWaste;
	/**
	 * Holds the count of cards on each suit's Klondike foundation, which is also the rank the next
	 * card needs: 0 wants an Ace, and 13 means the suit is full.
	 */
	int[] m_iFound;
	/**
	 * Counts Spider runs taken off; eight of them, all 104 cards, win the game.
	 */
	int m_iRunsOff;
	boolean m_bViewImage;
	private String m_sImage;
	private Bitmap m_oBitmap;
	private boolean m_bDrawThree, m_bFourSuits;
	private final Paint m_oPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SolitaireView(Context oContext, AttributeSet oAttrs) {
		super(oContext, oAttrs);
	}

	private GameplayActivity Screen() {
		return((GameplayActivity) getContext());
	}

	private SharedPreferences GetSettings() {
		return(Screen().GetSettings());
	}

	/**
	 * A game type of -1 means the type last played, read from settings, and bPredeal forces a new
	 * deal even when a save exists. Either way, the type and picture are written back for the next
	 * start.
	 */
	public void InitGame(int iGameType, boolean bPredeal) {
		// This must run first, because NewDeal reads m_bFourSuits when it builds a Spider deck.
		RefreshOptions();
		if(bPredeal || !LoadSave(SAVE_FILE))
			NewDeal(iGameType == -1 ? GetSettings().getInt("gametype", 0) : iGameType);
		GetSettings().edit().putInt("gametype", m_iGameType).putString("image", m_sImage).apply();
	}

	@SuppressWarnings("unchecked")
	private void NewDeal(int iGameType) {
		m_iGameType = iGameType;
		ArrayList<Integer> oDeck = new ArrayList<>();
		// Klondike uses cards 0 to 51 once. Spider has 104 cards: with four suits, i % 52 gives
		// each card twice; with one suit, i % 13 gives eight of each spade rank.
		for(int i = 0; i < (iGameType == 0 ? 52 : 104); i++)
			oDeck.add(iGameType == 0 || m_bFourSuits ? i % 52 : i % 13);
		Collections.shuffle(oDeck);
		m_oPiles = new ArrayList[iGameType == 0 ? 7 : 10];
		m_iDown = new int[m_oPiles.length];
		for(int i = 0; i < m_oPiles.length; i++) {
			// Klondike pile i gets i + 1 cards, 28 in all, leaving 24 in the stock. Spider piles 0
			// to 3 get six cards and the rest five, 54 in all, leaving 50.
			List<Integer> oDealt = oDeck.subList(0, iGameType == 0 ? i + 1 : (i < 4 ? 6 : 5));
			m_oPiles[i] = new ArrayList<>(oDealt);
			m_iDown[i] = oDealt.size() - 1;
			// Clearing the sublist removes those cards from the deck, so the next pile starts at
			// the next card.
			oDealt.clear();
		}
		m_oStock = oDeck;
		m_oWaste = new ArrayList<>();
		m_iFound = new int[4];
		m_iRunsOff = 0;
		//Each deal takes the picture after the last one.
		List<String> oNames = ImageNames();
		// A saved name not in the list, or no saved name, gives index -1 and so the first name.
		// The last name wraps back to the first.
		m_sImage = oNames.get((oNames.indexOf(GetSettings().getString("image", "")) + 1) % oNames.size());
		LoadImage();
		ResumeNormalView();
	}

	private List<String> ImageNames() {
		// The sorted set makes the deal-to-deal order alphabetical and keeps a name found in both
		// places only once.
		TreeSet<String> oNames = new TreeSet<>();
		try {
			Collections.addAll(oNames, getContext().getAssets().list("images"));
			//The list holds the system's own images/ too.
			oNames.removeAll(Arrays.asList(Resources.getSystem().getAssets().list("images")));
		} catch(IOException e) {
		}
		String[] sSaved = new File(getContext().getFilesDir(), "images").list();
		if(sSaved != null)
			Collections.addAll(oNames, sSaved);
		return(new ArrayList<>(oNames));
	}

	private void LoadImage() {
		if(m_oBitmap != null)
			m_oBitmap.recycle();
		File oFile = new File(getContext().getFilesDir(), "images/" + m_sImage);
		// A downloaded file wins over an asset with the same name. A failed open leaves the bitmap
		// null, and onDraw then skips the picture.
		try(InputStream oIn = oFile.exists() ? new FileInputStream(oFile) : getContext().getAssets().open("images/" + m_sImage)) {
			m_oBitmap = BitmapFactory.decodeStream(oIn);
		} catch(IOException e) {
			m_oBitmap = null;
		}
	}

	public String GetBackgroundImageName() {
		return(m_sImage);
	}

	public void RefreshOptions() {
		m_bDrawThree = GetSettings().getBoolean("drawthree", false);
		m_bFourSuits = GetSettings().getBoolean("spiderfoursuits", false);
	}

	public void DealNow() {
		// Turning the waste over reverses it, so waste 1, 2, 3 becomes stock 3, 2, 1, and 1 is
		// dealt next.
		if(m_oStock.isEmpty()) {
			//Turn the waste over into the stock.
			Collections.reverse(m_oWaste);
			m_oStock = m_oWaste;
			m_oWaste = new ArrayList<>();
		} else {
			// Three cards move with draw three and one otherwise, fewer when the stock runs out.
			for(int i = 0; i < (m_bDrawThree ? 3 : 1) && !m_oStock.isEmpty(); i++)
				m_oWaste.add(m_oStock.remove(m_oStock.size() - 1));
		}
		invalidate();
	}

	public void RunSpiderDeal() {
		// Cards are dealt only when there is one for every pile, so 50 cards give five rows. Each
		// new top card may finish a run, so each pile is checked at once.
		if(m_oStock.size() >= m_oPiles.length) {
			for(int i = 0; i < m_oPiles.length; i++) {
				m_oPiles[i].add(m_oStock.remove(m_oStock.size() - 1));
				RemoveFullRun(i);
			}
			CheckWin();
		}
		ShowSpiderDeals();
		invalidate();
	}

	private void ShowSpiderDeals() {
		// Passes 0 in Klondike, -1 once the Spider stock is empty, and otherwise the rows left;
		// for example, 50 cards give 5.
		Screen().ShowSpiderButton(m_iGameType == 0 ? 0 : m_oStock.isEmpty() ? -1 : m_oStock.size() / 10);
	}

	// Moves the card at iIndex of pile iFrom (-1 the Klondike waste) and those on it to the first place
	// that takes them.
	private void Move(int iFrom, int iIndex) {
		ArrayList<Integer> oFrom = iFrom < 0 ? m_oWaste : m_oPiles[iFrom];
		// This is a view of the moving cards, so clearing it takes them off the source pile.
		List<Integer> oRun = oFrom.subList(iIndex, oFrom.size());
		int iCard = oRun.get(0);
		// Klondike tries the foundation first, and only for a single card. For example, the Ace of
		// hearts, 13, goes up when m_iFound[1] is 0.
		if(m_iGameType == 0 && oRun.size() == 1 && m_iFound[iCard / 13] == iCard % 13) {
			m_iFound[iCard / 13]++;
			oRun.clear();
		} else {
			int iTo = 0;
			// The first pile in index order that takes the card wins, so there is no choice
			// between two targets.
			while(iTo < m_oPiles.length && (iTo == iFrom || !Takes(m_oPiles[iTo], iCard)))
				iTo++;
			// Spider checks the run only after a target is found. When no pile takes the card, or
			// the cards on it do not run, nothing changes.
			if(iTo == m_oPiles.length || (m_iGameType == 1 && !IsRun(oFrom, iIndex)))
				return;
			m_oPiles[iTo].addAll(oRun);
			oRun.clear();
			RemoveFullRun(iTo);
		}
		if(iFrom >= 0)
			TurnUp(iFrom);
		CheckWin();
		invalidate();
	}

	private boolean Takes(ArrayList<Integer> oPile, int iCard) {
		// An empty pile takes any card in Spider but only a King, rank 12, in Klondike.
		if(oPile.isEmpty())
			return(m_iGameType == 1 || iCard % 13 == 12);
		int iTop = oPile.get(oPile.size() - 1);
		// Ranks must step down by one, and in Klondike the colours must differ. The 7 of hearts,
		// 19, goes on the 8 of spades, 7, but not on the 8 of diamonds, 33.
		return(iTop % 13 == iCard % 13 + 1 && (m_iGameType == 1 || IsRed(iTop) != IsRed(iCard)));
	}

	private static boolean IsRed(int iCard) {
		return(iCard / 13 == 1 || iCard / 13 == 2);
	}

	// True when the cards from iIndex on run down by one in one suit.
	private static boolean IsRun(List<Integer> oPile, int iIndex) {
		// Subtracting 1 makes the right side an int, so the Integers are compared by value. A King
		// after an Ace ends the run even though the numbers step down, as with the Ace of hearts,
		// 13, followed by the King of spades, 12.
		for(int i = iIndex + 1; i < oPile.size(); i++)
			if(oPile.get(i) != oPile.get(i - 1) - 1 || oPile.get(i) % 13 == 12)
				return(false);
		return(true);
	}

	private void TurnUp(int iPile) {
		// Turns up one card, and only when every remaining card is face down. For example, a pile
		// of 5 and 51 with one card down goes from 1 to 0 once the King leaves.
		if(m_iDown[iPile] > 0 && m_iDown[iPile] == m_oPiles[iPile].size())
			m_iDown[iPile]--;
	}

	private void RemoveFullRun(int iPile) {
		ArrayList<Integer> oPile = m_oPiles[iPile];
		// The last 13 cards must be face up, start with a King and run down in one suit. With
		// fewer than 13 cards, iStart is negative, so the m_iDown test fails before get is
		// reached.
		int iStart = oPile.size() - 13;
		if(m_iGameType == 1 && iStart >= m_iDown[iPile] && oPile.get(iStart) % 13 == 12 && IsRun(oPile, iStart)) {
			oPile.subList(iStart, oPile.size()).clear();
			m_iRunsOff++;
			TurnUp(iPile);
		}
	}

	private boolean IsWon() {
		return(m_iGameType == 0 ? m_iFound[0] + m_iFound[1] + m_iFound[2] + m_iFound[3] == 52 : m_iRunsOff == 8);
	}

	private void CheckWin() {
		if(IsWon()) {
			Screen().ShowWinningAnimation();
			// ResumeNormalView sees the win and switches the wing buttons to a new game.
			ResumeNormalView();
		}
	}

	public void ViewImage() {
		m_bViewImage = true;
		Screen().SetWingButtons(GameplayActivity.WING_BUTTONS_RESUME_SHARE);
		invalidate();
	}

	public void ResumeNormalView() {
		m_bViewImage = false;
		// A won game offers a new game. Otherwise Klondike gets the deal set of buttons and Spider
		// the picture-view set.
		Screen().SetWingButtons(IsWon() ? GameplayActivity.WING_BUTTONS_NEW_SHARE
				: m_iGameType == 0 ? GameplayActivity.WING_BUTTONS_DEAL_SHARE : GameplayActivity.WING_BUTTONS_VIEW_SHARE);
		ShowSpiderDeals();
		invalidate();
	}

	public void UpdateForConfigChange() {
		ShowSpiderDeals();
		requestLayout();
		invalidate();
	}

	public void SaveGame(String sFile) {
		try(ObjectOutputStream oOut = new ObjectOutputStream(getContext().openFileOutput(sFile, Context.MODE_PRIVATE))) {
			// LoadSave reads this array by position, so both methods must change together. The
			// options are not saved; they come from settings. A failed write is dropped.
			oOut.writeObject(new Object[] { m_iGameType, m_sImage, m_iRunsOff, m_iFound, m_iDown, m_oPiles, m_oStock, m_oWaste });
		} catch(IOException e) {
		}
	}

	@SuppressWarnings("unchecked")
	public boolean LoadSave(String sFile) {
		try(ObjectInputStream oIn = new ObjectInputStream(getContext().openFileInput(sFile))) {
			// The whole array is read before any field is set, so a missing or unreadable save
			// returns false and leaves the current game as it was.
			Object[] oGame = (Object[]) oIn.readObject();
			m_iGameType = (Integer) oGame[0];
			m_sImage = (String) oGame[1];
			m_iRunsOff = (Integer) oGame[2];
			m_iFound = (int[]) oGame[3];
			m_iDown = (int[]) oGame[4];
			m_oPiles = (ArrayList<Integer>[]) oGame[5];
			m_oStock = (ArrayList<Integer>) oGame[6];
			m_oWaste = (ArrayList<Integer>) oGame[7];
		} catch(IOException | ClassNotFoundException e) {
			return(false);
		}
		LoadImage();
		ResumeNormalView();
		return(true);
	}

	public void Destroy() {
		SaveGame(SAVE_FILE);
		if(m_oBitmap != null)
			m_oBitmap.recycle();
		m_oBitmap = null;
	}

	//Sizes from the view's size: one column a pile, the piles below a row for stock, waste and foundations.
	int CardWidth() {
		return(getWidth() / m_oPiles.length);
	}

	int CardHeight() {
		// A card is one and a half widths tall, but never more than a quarter of the view's
		// height.
		return(Math.min(CardWidth() * 3 / 2, getHeight() / 4));
	}

	int CardTop(int iPile, int iIndex) {
		int iTop = CardHeight() + 8;
		// The spacing fits the pile below the top row, capped at a quarter of a card and never
		// negative. With a height of 1000 and a card height of 150, the top is 158, and eleven
		// cards give min(37, 692 / 10) = 37. The max(1, ...) keeps piles of zero or one card from
		// dividing by zero.
		int iSpace = (getHeight() - iTop - CardHeight()) / Math.max(1, m_oPiles[iPile].size() - 1);
		return(iTop + iIndex * Math.max(0, Math.min(CardHeight() / 4, iSpace)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent oEvent) {
		// Only the press is acted on, and every event is consumed.
		if(oEvent.getAction() != MotionEvent.ACTION_DOWN || m_bViewImage)
			return(true);
		int iCol = (int) oEvent.getX() / CardWidth();
		if(oEvent.getY() < CardTop(0, 0)) {
			// In the top row, only the Klondike waste in column 1 reacts.
			if(m_iGameType == 0 && iCol == 1 && !m_oWaste.isEmpty())
				Move(-1, m_oWaste.size() - 1);
		} else if(iCol < m_oPiles.length && !m_oPiles[iCol].isEmpty()) {
			//The card tapped is the last one whose top lies above the tap.
			int i = m_oPiles[iCol].size() - 1;
			while(i > 0 && CardTop(iCol, i) > oEvent.getY())
				i--;
			// Taps on face-down cards do nothing.
			if(i >= m_iDown[iCol])
				Move(iCol, i);
		}
		return(true);
	}

	@Override
	protected void onDraw(Canvas oCanvas) {
		// The picture is stretched over the whole view, without keeping its aspect ratio.
		if(m_oBitmap != null)
			oCanvas.drawBitmap(m_oBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		// m_oPiles stays null until the first deal or load.
		if(m_bViewImage || m_oPiles == null)
			return;
		DrawCard(oCanvas, 0, 0, m_oStock.isEmpty() ? EMPTY : FACE_DOWN);
		if(m_iGameType == 0) {
			DrawCard(oCanvas, 1, 0, m_oWaste.isEmpty() ? EMPTY : m_oWaste.get(m_oWaste.size() - 1));
			// The foundations fill columns 3 to 6 with their top card. For example, m_iFound[1] of
			// 5 draws card 17, the 5 of hearts.
			for(int i = 0; i < 4; i++)
				DrawCard(oCanvas, 3 + i, 0, m_iFound[i] == 0 ? EMPTY : i * 13 + m_iFound[i] - 1);
		}
		// Each finished Spider run is drawn as the King of spades, 12, from column 2 on, so eight
		// runs fill columns 2 to 9.
		for(int i = 0; i < m_iRunsOff; i++)
			DrawCard(oCanvas, 2 + i, 0, 12);
		for(int i = 0; i < m_oPiles.length; i++) {
			if(m_oPiles[i].isEmpty())
				DrawCard(oCanvas, i, CardTop(i, 0), EMPTY);
			for(int j = 0; j < m_oPiles[i].size(); j++)
				DrawCard(oCanvas, i, CardTop(i, j), j < m_iDown[i] ? FACE_DOWN : m_oPiles[i].get(j));
		}
	}

	/**
	 * The paint is shared, so style and colour are set before each draw. A real card gets a white
	 * fill, an outline and a label, FACE_DOWN gets a blue fill and an outline, and EMPTY gets only
	 * the outline.
	 */
	private void DrawCard(Canvas oCanvas, int iCol, int iY, int iCard) {
		int iW = CardWidth();
		Rect oRect = new Rect(iCol * iW + 2, iY, (iCol + 1) * iW - 2, iY + CardHeight());
		if(iCard != EMPTY) {
			m_oPaint.setStyle(Paint.Style.FILL);
			m_oPaint.setColor(iCard == FACE_DOWN ? Color.rgb(30, 70, 160) : Color.WHITE);
			oCanvas.drawRoundRect(oRect.left, oRect.top, oRect.right, oRect.bottom, 6, 6, m_oPaint);
		}
		m_oPaint.setStyle(Paint.Style.STROKE);
		m_oPaint.setColor(Color.DKGRAY);
		oCanvas.drawRoundRect(oRect.left, oRect.top, oRect.right, oRect.bottom, 6, 6, m_oPaint);
		if(iCard >= 0) {
			m_oPaint.setStyle(Paint.Style.FILL);
			m_oPaint.setColor(IsRed(iCard) ? Color.RED : Color.BLACK);
			m_oPaint.setTextSize(iW / 3f);
			oCanvas.drawText(RANKS[iCard % 13] + SUITS.charAt(iCard / 13), oRect.left + 3, iY + iW / 3, m_oPaint);
		}
	}
}
