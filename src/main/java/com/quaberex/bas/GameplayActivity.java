/*
 * Hosts the solitaire game screen: it builds the layout, reads the game type from the launching
 * intent and hands it to SolitaireView, then puts controls around that view as the view asks for
 * them. SolitaireView calls back into ShowSpiderButton, SetWingButtons and ShowWinningAnimation,
 * while menu items and wing buttons call into the view. When purchases haven't disabled ads, a
 * banner is added in onCreate and reloaded by a timer that runs between onResume and onPause.
 * onStart and onStop start and stop a shared image updater owned by MainMenu, with a two second
 * delay before it starts.
 */
package com.quaberex.bas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class GameplayActivity extends Activity {
	
	/**
	 * Layout codes passed to SetWingButtons; each picks one left-wing button, and all four also
	 * get a Share button on the right.
	 */
	public static final int WING_BUTTONS_DEAL_SHARE = 1;
	public static final int WING_BUTTONS_VIEW_SHARE = 2;
	public static final int WING_BUTTONS_NEW_SHARE = 3;
	public static final int WING_BUTTONS_RESUME_SHARE = 4;

	private SolitaireView		mSolitaireView;
	private SharedPreferences	mSettings;
	/**
	 * Item ids for onOptionsItemSelected; only the first three are added to the menu in
	 * onCreateOptionsMenu.
	 */
	private final int MENU_MAINMENU	= 1;
	private final int MENU_OPTIONS	= 2;
	private final int MENU_NEWGAME	= 3;
	private final int MENU_DEBUG_SAVE	= 4;
	private final int MENU_DEBUG_LOAD	= 5;
	private AdView m_oMainAdView;
	private ImageView m_oAdViewCloseButton;
	/**
	 * Orientation last read by UpdateOrientation; ShowSpiderButton compares it with the
	 * orientation the spider button was last placed for.
	 */
	private int m_iOrientation;
	private BASButton m_oSpiderButton;
	Handler m_oStartUpdaterHandler = new Handler();
	/**
	 * Stays null when ads are disabled by purchase, which the ad timer checks before each load.
	 */
	private AdLayout m_oAmazonAdLayout;
	private Timer m_oAdTimer;
	
	/**
	 * Returns the preferences opened in onCreate, so it is null if called before onCreate has run.
	 */
	public SharedPreferences GetSettings() {
		return(mSettings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gameplayactivity);

		//Amazon ad setup.
		if(!MainMenu.AdsDisabledByPurchase) {
			
			// The app key is registered before the AdLayout is built, so the layout is created
			// under that key.
			AdRegistration.setAppKey(this.getApplicationContext(), "36474c514a3759534938353741364954");
			m_oAmazonAdLayout = new AdLayout(this, AdLayout.AdSize.AD_SIZE_320x50);
			
			//Convert 50 dip to pixels for the ad height.
			int pixels =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  50,
					getResources().getDisplayMetrics());
			
			LinearLayout oLinny;
			oLinny = (LinearLayout)findViewById(R.id.top_lin_view);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					pixels);
			
			oLinny.addView(m_oAmazonAdLayout,lp);	
		}
		
		//Get our intent default.
		int iGameType = -1;
    	   // Defaults to -1 when the activity was started without extras; the same read is
    	   // repeated by each path that starts a new game.
    	   Bundle oExtras = getIntent().getExtras(); 
           if(oExtras != null)
           {
        	   iGameType = oExtras.getInt("gametype");
        	   oExtras.getBoolean("menulaunched");
        	   oExtras.clear();
           }
		
		// Must be opened before InitGame, since the view can reach the settings through
		// GetSettings.
		mSettings = getSharedPreferences("SolitairePreferences", MODE_PRIVATE);
		
		//Get our orientation.
		UpdateOrientation();

		mSolitaireView = (SolitaireView) findViewById(R.id.solitaire);
		
		//Init game.
		//If we're coming in from an orientation change, we don't want to redeal.
		boolean bStartPredeal;
		// onSaveInstanceState stores "configchange" as true, so a recreated activity keeps the
		// current layout instead of dealing again; a fresh launch has no saved state and deals.
		if( (savedInstanceState != null) && (savedInstanceState.getBoolean("configchange")))
			bStartPredeal = false;
		else
			bStartPredeal = true;
		mSolitaireView.InitGame(iGameType,bStartPredeal);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        //Get new orientation.
        
        UpdateOrientation();
        
        //Tell our view to re-gen.
        mSolitaireView.UpdateForConfigChange();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_NEWGAME, 0, "New Game");
	    menu.add(0, MENU_MAINMENU, 0, "Main Menu");
	    menu.add(0, MENU_OPTIONS, 0, "Options");
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_MAINMENU:
		    this.finish();
		    break;
		case MENU_OPTIONS:
			Intent myIntent = new Intent(this, OptionsActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// Request code 99 is the one onActivityResult checks for when the options screen
			// returns.
			this.startActivityForResult(myIntent,99);
			break;
		case MENU_NEWGAME:
	    	int iGameType = -1;
	       	Bundle oExtras = getIntent().getExtras(); 
	       	if(oExtras != null)
	       	{
	        	iGameType = oExtras.getInt("gametype");
	         	oExtras.getBoolean("menulaunched");
	         	oExtras.clear();
	        }
	       	
	       	mSolitaireView.InitGame(iGameType,true);
			break;
		case MENU_DEBUG_SAVE:
			mSolitaireView.SaveGame("MenuDebugSave.bin");
			break;
		case MENU_DEBUG_LOAD:
			mSolitaireView.LoadSave("MenuDebugSave.bin");
			break;
		}
		// Returning false for every item, handled or not.
		return(false);
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode){
	    case 99:
	    	// Result code 998 only reloads the options into the running game, while 999 starts a
	    	// new deal of the launch game type.
	    	if(resultCode == 998) {
	            mSolitaireView.RefreshOptions();
	    	} else if(resultCode == 999) {
	        	int iGameType = -1;
	        	Bundle oExtras = getIntent().getExtras(); 
	        	if(oExtras != null)
	        	{
	        		iGameType = oExtras.getInt("gametype");
	        		oExtras.getBoolean("menulaunched");
	        		oExtras.clear();
	        	}
	            mSolitaireView.InitGame(iGameType,true);
	    	}
	        break;
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("configchange", true);
	}
	
	protected void onDestroy() {
		super.onDestroy();
        mSolitaireView.Destroy();
        
        if(m_oMainAdView != null) {
        	RelativeLayout oRelLay = (RelativeLayout)findViewById(R.id.top_rel_view);
        	oRelLay.removeAllViews();
        	m_oMainAdView = null;
        }

	}
	
	protected void onStart() {
		super.onStart();
		// Any pending start is removed first, so repeated onStart calls leave only one updater
		// start queued.
		m_oStartUpdaterHandler.removeCallbacks(mStartUpdaterTask);
        m_oStartUpdaterHandler.postDelayed(mStartUpdaterTask, 2000);
	}
	
	private Runnable mStartUpdaterTask = new Runnable() {
		public void run() {
			if(MainMenu.m_oImageUpdater != null)
				MainMenu.m_oImageUpdater.Start();
			}
   	};
	
	protected void onStop() {
		super.onStop();
		// Removing the pending start stops the updater from starting after the activity has
		// already stopped.
		m_oStartUpdaterHandler.removeCallbacks(mStartUpdaterTask);
		if(MainMenu.m_oImageUpdater != null)
			MainMenu.m_oImageUpdater.Stop();
	}
	
	protected void onPause() {
		super.onPause();
		// The timer created in onResume is cancelled here so no ad loads run while the activity is
		// paused.
		m_oAdTimer.cancel();
	}
	
	protected void onResume() {
		super.onResume();
		startAdTimer();
	}
	
	  private void startAdTimer() {

		    // Cancels any earlier timer so a second onResume never leaves two timers loading ads.
		    if (m_oAdTimer != null)
		    {
		    	m_oAdTimer.cancel();
		    	m_oAdTimer = null;
		    }
		    
		    m_oAdTimer = new Timer();

		    // Runs on the Timer's background thread, which hands the load to the UI thread. The
		    // first load is immediate, then one every 60000 ms (one minute).
		    m_oAdTimer.schedule(new TimerTask() {

		      @Override
		      public void run() {
		    	  runOnUiThread(new Runnable() {
		    		  public void run() {
		    			  //No ad layout exists when ads were disabled by purchase.
		    			  if (m_oAmazonAdLayout != null)
		    				  m_oAmazonAdLayout.loadAd(new AdTargetingOptions());
		    		  }
		    	  });
		      }
		    }, 0, 60000);
		  }
	
	/**
	 * The -9 start values match no deal count or orientation, so the first call always builds or
	 * updates the button.
	 */
	private int m_iLastSpiderCall = -9;
	private int m_iLastSpiderOrientationValue = -9;
	/**
	 * Updates the spider deal button only when the deal count or the orientation differs from the
	 * last call. A count of -1 makes the button invisible but keeps its space, 0 removes it from
	 * the layout, and any other value shows it; for example, 3 shows "Deal - 3 left". The button
	 * is built on the first positive count, placed at the bottom centre in landscape or above the
	 * left wing otherwise, and later calls reuse it and only re-place it when the orientation
	 * changed.
	 */
	public void ShowSpiderButton(final int DealsLeft) {
		if(DealsLeft != m_iLastSpiderCall ||
		   m_iOrientation != m_iLastSpiderOrientationValue) {
			// The count is stored even if the button is hidden, so repeating -1 or 0 does nothing.
			m_iLastSpiderCall = DealsLeft;
			String sButtonText = "Deal - " + DealsLeft + " left";
			if(DealsLeft == -1) {
				//Deals disabled, hide button but keep its space.
				if(m_oSpiderButton != null)
					m_oSpiderButton.setVisibility(View.INVISIBLE);
			} else if(DealsLeft == 0) {
				//Deals disabled, hide button entirely.
				if(m_oSpiderButton != null)
					m_oSpiderButton.setVisibility(View.GONE);
			} else {
				//Deals are on.
				if(m_oSpiderButton == null) {
					//If we need to build our button, do so.
					RelativeLayout oRelLay = (RelativeLayout)findViewById(R.id.top_rel_view);
					RelativeLayout.LayoutParams params;
					if(m_iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						params =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								                            RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					} else {
						params =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                         RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ABOVE, R.id.bottomleftwing);
					}
					m_iLastSpiderOrientationValue = m_iOrientation;
					BASButton oBut = new BASButton(this, 1, 5);
					oBut.setText(sButtonText);
					
					oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					oBut.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) { 
							// The button deals directly through the view rather than through
							// DealClicked.
							mSolitaireView.RunSpiderDeal();
						};
					});
					
					m_oSpiderButton = oBut;
					
					oRelLay.addView(oBut,params);
				} else {
					if(m_iLastSpiderOrientationValue != m_iOrientation) {
						//We need to re-evaluate the button's location, as it changed.
						if(m_iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							RelativeLayout.LayoutParams params =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
									                            RelativeLayout.LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							m_oSpiderButton.setLayoutParams(params);
						} else {
							RelativeLayout.LayoutParams params =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		                         RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							params.addRule(RelativeLayout.ABOVE, R.id.bottomleftwing);
							m_oSpiderButton.setLayoutParams(params);
						}
						m_iLastSpiderOrientationValue = m_iOrientation;
					}
					m_oSpiderButton.setText(sButtonText);
					//Our button will now always exist.
				}
				
				m_oSpiderButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void UpdateOrientation() {
		m_iOrientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Rebuilds both bottom wings from one layout code. Each wing is emptied first, and only its
	 * first child is destroyed, so each wing is expected to hold at most one BASButton. Each of
	 * the first four switches adds at most one left button, and the last adds Share on the right
	 * for all four codes; any other code leaves both wings empty. Nothing happens if either wing
	 * is absent from the layout.
	 */
	public void SetWingButtons(int Buttons) {
		LinearLayout oLeftWing = (LinearLayout)findViewById(R.id.bottomleftwing);
		LinearLayout oRightWing = (LinearLayout)findViewById(R.id.bottomrightwing);
		BASButton oBut;
		
		if(oLeftWing != null && oRightWing != null) {
			//Clear current buttons.
			//Only removing all views causes a memory leak, so the buttons
			//are told to deallocate first.
			
			//For now, I'm only taking into account one-button layouts for wings.
			
			//Left wing croutons:
			if(oLeftWing.getChildCount() > 0) {
				//Tell our button to deallocate.
				BASButton oDesBut =
					(BASButton)oLeftWing.getChildAt(0);
				oDesBut.Destroy();
				
				oLeftWing.removeAllViews();
			}
			
			//Right wing croutons:
			if(oRightWing.getChildCount() > 0) {
				//Tell our button to deallocate.
				BASButton oDesBut =
					(BASButton)oRightWing.getChildAt(0);
				oDesBut.Destroy();
				
				oRightWing.removeAllViews();
			}
			
			switch(Buttons) {
			case WING_BUTTONS_DEAL_SHARE:
				oBut = new BASButton(this, 1, 5);
				oBut.setText("Deal");
				oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				oBut.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { DealClicked(v); };
						});
				oLeftWing.addView(oBut);
				break;
			}
			
			switch(Buttons) {
			case WING_BUTTONS_VIEW_SHARE:
				oBut = new BASButton(this, 1, 3);
				oBut.setText("Hide Cards");
				oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				oBut.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { ViewImageClicked(v); };
						});
				oLeftWing.addView(oBut);
				break;
			}
			
			switch(Buttons) {
			case WING_BUTTONS_NEW_SHARE:
				oBut = new BASButton(this, 1, 5);
				oBut.setText("New Game");
				oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				oBut.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { NewGameClicked(v); };
						});
				oLeftWing.addView(oBut);
				break;
			}
			
			switch(Buttons) {
			case WING_BUTTONS_RESUME_SHARE:
				oBut = new BASButton(this, 1, 1);
				oBut.setText("Resume");
				oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				oBut.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { ResumeClicked(v); };
				});
				oLeftWing.addView(oBut);
				break;
			}
			
			switch(Buttons) {
			case WING_BUTTONS_DEAL_SHARE:
			case WING_BUTTONS_VIEW_SHARE:
			case WING_BUTTONS_NEW_SHARE:
			case WING_BUTTONS_RESUME_SHARE:
				oBut = new BASButton(this, 2, 4);
				oBut.setText("Share");
				oBut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				oBut.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { ShareClicked(v); };
						});
				oRightWing.addView(oBut);
				break;
			}
			
			oLeftWing.invalidate();
			oRightWing.invalidate();
		}
		
	}

	public void DealClicked(View v) {
		//Tell our view to deal now.
		mSolitaireView.DealNow();
	}
	
	public void ViewImageClicked(View v) {
		//Show image only.
		mSolitaireView.ViewImage();
	}
	
	public void ResumeClicked(View v) {
		mSolitaireView.ResumeNormalView();
	}
	
	/**
	 * Starts a new deal of the game type from the launching intent, the same way the New Game menu
	 * item does.
	 */
	public void NewGameClicked(View v) {
     	int iGameType = -1;
       	Bundle oExtras = getIntent().getExtras(); 
     	if(oExtras != null)
     	{
      		iGameType = oExtras.getInt("gametype");
       		oExtras.getBoolean("menulaunched");
      		oExtras.clear();
        }
       	
       	mSolitaireView.InitGame(iGameType,true);
	}
	
	public void ShareClicked(View v) {
		//Show a share screen with an URL in it.
		String sName = mSolitaireView.GetBackgroundImageName();
		// Drops the file extension, so "kitten.jpg" becomes "kitten"; the name must contain a dot.
		sName = sName.substring(0, sName.lastIndexOf("."));
		
		String sSubject = "Cute Animal Pic";
		String sMessage = "From Baby Animal Solitaire on Android: http://img.example/default.php?i=" + sName;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, sMessage);
		// The chooser lets the user pick any app that accepts plain text sends.
		startActivity(Intent.createChooser(intent, "Share"));
	}
	
	/**
	 * Slides three congratulation texts across the screen over 5000 ms each, kept at their end
	 * position by setFillAfter. Each starts 100 pixels further left than the previous one and ends
	 * 100 pixels further left, so all three move w + 700 pixels and stay in a staggered line. On
	 * an 800 pixel high screen the rows sit 200, 250 and 300 pixels down.
	 */
	public void ShowWinningAnimation() {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		// The first row starts a quarter of the way down the screen; the next two are 50 and 100
		// pixels lower.
		int iStartDisplayHeight = iScreenHeight / 4;
		
		TranslateAnimation slide =
	        new TranslateAnimation(-200, iScreenWidth + 500, iStartDisplayHeight, iStartDisplayHeight);
		slide.setDuration(5000);
		slide.setFillAfter(true);
		TextView oTV = (TextView)findViewById(R.id.congratstext2);
		oTV.setVisibility(View.VISIBLE);
		oTV.startAnimation(slide);

		
		TranslateAnimation slide3 =
	        new TranslateAnimation(-300, iScreenWidth + 400, iStartDisplayHeight + 50, iStartDisplayHeight + 50);
		slide3.setDuration(5000);
		slide3.setFillAfter(true);
		TextView oTV3 = (TextView)findViewById(R.id.congratstext3);
		oTV3.setVisibility(View.VISIBLE);
		oTV3.startAnimation(slide3);

		
		TranslateAnimation slide4 =
	        new TranslateAnimation(-400, iScreenWidth + 300, iStartDisplayHeight + 100, iStartDisplayHeight + 100);
		slide4.setDuration(5000);
		slide4.setFillAfter(true);
		TextView oTV4 = (TextView)findViewById(R.id.congratstext4);
		oTV4.setVisibility(View.VISIBLE);
		oTV4.startAnimation(slide4);
		
	}
}
