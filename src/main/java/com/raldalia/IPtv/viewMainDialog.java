/*
 * Builds and runs a translucent full-screen overlay that shows a horizontal channel menu, two
 * lines of now/next programme text, weather and clocks, and rows of command buttons, and it
 * reports each user choice as an int to one mainViewEvents listener. init must run once to build
 * the views before update, magicallyAppear or handleKeyDown, because those methods use fields that
 * init creates. The menu callbacks, the buttons and handleKeyDown all act on lastFocusedId, the
 * channel currently highlighted. A shared Handler delays text refreshes and rotates hint strings,
 * and magicallyDisappear clears everything queued on it. exception_channels lets callers replace
 * the programme text of chosen channels.
 */
package com.raldalia.IPtv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the focus listener so that one onFocusChange method can rewrite the two info lines
 * for whichever button gains focus.
 */
public class viewMainDialog extends RelativeLayout implements View.OnFocusChangeListener {

	/**
	 * ret values
	 */
	static final int RET_VALUE_RADIO = -1;
	/**
	 * Commands use negative codes so they cannot clash with channel indices, which go through the
	 * same onMainViewItemSelected call as values of 0 or more.
	 */
	static final int RET_VALUE_RECORDED = -2;
	static final int RET_VALUE_HDPROBA = -3;
	static final int RET_VALUE_UPDATE_CHECK = -4;
	static final int RET_VALUE_SHOW_SETTINGS = -5;
	static final int RET_VALUE_INFO = -6;
	static final int RET_VALUE_ADD_FAVORITE = -7;
	static final int RET_VALUE_SHOWHELP = -8;
	static final int RET_VALUE_SHOW_XBMC = -9;
	static final int RET_VALUE_SHOW_YOUTUBE = -10;
	static final int RET_VALUE_SHOW_FACEBOOK = -11;
	static final int RET_VALUE_BSNETTV = -12;
	static final int RET_VALUE_SHOW_WONDERBOX = -13;
	/**
	 * An info request is sent as this offset plus the channel index, so index 7 goes out as 10007,
	 * and the listener subtracts 10000 to get the index back.
	 */
	static final int RET_VALUE_INFO_REQUESTED = 10000;

		private LayoutInflater inflater;
	 	private Context context;
	    private TextView infoText;
	    private TextView infoText2;
		private TextView bottomInfoText;
		public TextView bottomText2;
		private Button btnRadio;
	    private Button recMenuBtn;
	    private Button infoBtn;
	    private Button watchLaterBtn;    
	    private Button addFavoriteBtn;
	    private Button switchFavoritesBtn; 
	    private Button updateBtn;
	    private Button helpBtn;
	    private Button settingsBtn;
	    
		/**
		 * These are parallel arrays indexed by channel position: showsNow[i] and showsLater[i]
		 * describe channels[i], and lastFocusedId and current index into all of them.
		 */
		private String[] channels;
		private String[] showsNow;
		private String[] showsLater;
		private String[] hints;
	    /**
	     * current is the channel index given to init or read back in update. lastFocusedId is the
	     * index last highlighted in the menu, and the info, favourite and watch-later actions use
	     * it.
	     */
	    private int current;
	    private int lastFocusedId;
		
	    private LinearLayout mainContainer;
	    private kHorizontalMenu theMenu;
	    private kWeatherView weatherView;
	    private AnalogClock clock2;
	    private DigitalClock clock1;
	    private MenuBtn xbmcBtn;
	    private MenuBtn xbmcBtn2;
	    private MenuBtn xbmcBtn3;
	    
	    // the animations for showing and hiding the dialog
	    Animation aniShow;
	    /**
	     * Stays null until the first hide, because it needs the laid-out height of the view, which
	     * is not known while init runs.
	     */
	    Animation aniHide;
	    
	    /**
	     * Milliseconds that each hint stays in the bottom line before runSwitchHint moves on to
	     * the next one.
	     */
	    private static final int HINT_DURATION = 10000;
	    
	    /**
	     * Only one listener is kept, and addListener replaces it. It must be set before any
	     * button, menu item or key is used, because every handler calls it directly.
	     */
	    mainViewEvents events;
	    /**
	     * onMainViewItemSelected receives a channel index, a negative RET_VALUE_ command, or
	     * RET_VALUE_INFO_REQUESTED plus an index. onFutureShowRequested receives a channel index
	     * and a delay in seconds.
	     */
	    public interface mainViewEvents{
	    	public void onMainViewItemSelected(int itemID); 
	    	public void onMainViewCanceled();
	    	public void onFutureShowRequested(int itemID, int delay);
	    }
	    
	    public void addListener(mainViewEvents newevents){
	    	events = newevents;
	    }
	    
	/**
	 * Sizes the overlay to the measured screen and gives it a black background at alpha 75, so the
	 * picture behind it still shows through.
	 */
	public viewMainDialog(Context ctx){
		super(ctx);
			
		context = ctx;
		setLayoutParams(new LayoutParams(kSettings.measured_screen_x, kSettings.measured_screen_y));
		setBackgroundColor(Color.argb(75, 0, 0, 0));
    	// Heights above 492 get 50px padding on every side, a height of exactly 492 gets 25px top
    	// and bottom, and smaller screens keep the default padding. Small-menu mode then sets the
    	// padding to zero, whatever the height.
    	if(kSettings.measured_screen_y > 492)
    		setPadding(50,50,50,50);   
    	if(kSettings.measured_screen_y == 492)
    		setPadding(50,25,50,25);
    	if(kSettings.doForceSmallMenu)
    		setPadding(0,0,0,0);
    	// The handler and the override map are created here rather than in init, so setEpgStrings
    	// can store overrides before the views exist.
    	mHandler = new Handler();
    	exception_channels = new HashMap<Integer , ExceptChan>();
	}
	
	/**
	 * Refreshes the overlay from TheChannelList.channels rather than from its arguments. It moves
	 * the menu highlight and lastFocusedId back to the list's current channel, reloads the weather
	 * and rewrites both info lines. It requires init to have run, because it uses theMenu,
	 * weatherView and the info texts.
	 */
	public void update(String[] sNow, String[] sLater, int curr){
	
		showsNow = TheChannelList.channels.getShowsNow();
		showsLater = TheChannelList.channels.getShowsLater();
		current = TheChannelList.channels.getCurrent();
		theMenu.setCurrent(current);
		lastFocusedId = current;
		weatherView.init(kSettings.weather_url);
	       // A channel with an entry in exception_channels shows that entry's two strings as they
	       // are. Other channels get the localized now/next prefixes followed by their schedule
	       // text.
	       if(!exception_channels.containsKey(current)){
	    	   	infoText.setText(context.getString(R.string.now_showing) + showsNow[current]);
	    	   	infoText2.setText(context.getString(R.string.next_showing) + showsLater[current]);
	       } else {
           		ExceptChan c = exception_channels.get(current);
           		infoText.setText(c.strTop);
           		infoText2.setText(c.strBottom);
           }
	}
	
	/**
	 * Stores replacement programme text for channel i. A second call for the same index overwrites
	 * the first, and the text appears the next time that channel is refreshed.
	 */
	public void setEpgStrings(int i, String sNow, String sLater){
		exception_channels.put(i, new ExceptChan(i,sNow,sLater));
	}
	/**
	 * Builds the whole view tree in this order: the upper row (weather, programme text, clocks),
	 * the channel menu, the hint/status line, the command buttons and, optionally, the extra
	 * button rows. It also sets up the show animation. Run it once, before the overlay is shown.
	 */
	public void init(String[] channs, String[] sNow, String[] sLater, int curr) {
				
		hints = context.getResources().getStringArray(R.array.hints_main_view);
		showsNow = sNow;
		showsLater = sLater;
		current = curr;
		channels = channs;
		lastFocusedId = curr;
		
	    mainContainer = new LinearLayout(context);
	    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    mainContainer.setLayoutParams(lp);
	    mainContainer.setOrientation(LinearLayout.VERTICAL);
	    mainContainer.setGravity(Gravity.CENTER);
	        
	    mainContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background));	    		    
		mainContainer.setPadding(7, 7, 7, 7);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View upperLayout = inflater.inflate(R.layout.upper_layout, null);
		LinearLayout vert1 = (LinearLayout) upperLayout.findViewById(R.id.vert_1);
		LinearLayout vert2 = (LinearLayout) upperLayout.findViewById(R.id.vert_2);
		LinearLayout vert3 = (LinearLayout) upperLayout.findViewById(R.id.vert_3);
		// The programme text goes into the middle column, and infoText and infoText2 are created
		// here, so update and the focus handlers depend on this call.
		setupEPGViews(vert2);
		weatherView = new kWeatherView(context);
		weatherView.init(kSettings.weather_url);
		clock2 = new AnalogClock(context);
		clock2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		clock1 = new DigitalClock(context);
		clock1.setGravity(Gravity.CENTER);
		clock1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.iptv_digital_clock));

		// Small-menu mode keeps only the analog clock, sized to a tenth of the screen width (for
		// example 128px on a 1280px screen), and drops the weather and digital clock.
		if(kSettings.doForceSmallMenu){
			int clcksz = kSettings.measured_screen_x / 10;
			clock2.setLayoutParams(new LayoutParams(clcksz, clcksz));
			vert3.addView(clock2);
		}
		else
		{
			vert1.addView(weatherView);
			vert3.addView(clock2);				
			vert3.addView(clock1);
		}
		
		mainContainer.addView(upperLayout);
		
		theMenu = new kHorizontalMenu(context);		
		Rect displayRectangle = new Rect();
		getWindowVisibleDisplayFrame(displayRectangle);
		// Each menu item takes 24% of the visible width, so a 1280px frame gives 307px items.
		// Small-menu mode uses 45%, which gives 576px.
		int menuItemSz = (int)( 0.24f * displayRectangle.width());
		if(kSettings.doForceSmallMenu)
			menuItemSz = (int)( 0.45f * displayRectangle.width());
		
		theMenu.setListItems(channels, current, menuItemSz);
		theMenu.addObserver(new kHorizontalMenu.kMenuResult() {
			public void onSelected(int itemid) {
				// The channel whose number is "200" is made current in the shared list and
				// reported with its own negative return code instead of its index. Every other
				// item reports its index.
				if(TheChannelList.channels.getChannelInfo(itemid).number.equals("200"))
				{
					TheChannelList.channels.setCurrent(itemid);
					events.onMainViewItemSelected(RET_VALUE_BSNETTV);
				}
				else events.onMainViewItemSelected(itemid);				
			}
			// Acts as a debounce: each highlight cancels the pending refresh and schedules a new
			// one 400ms later. While the user scrolls quickly through the menu, only the item they
			// stop on refreshes the text.
			public void onInfo(int itemid) {
				lastFocusedId = itemid;
				mHandler.removeCallbacks(runUpdateTexts);
				mHandler.postDelayed(runUpdateTexts, 400);
			}
		});
		mainContainer.addView(theMenu);		
		
	    // Shows the rotating hints. It is limited to one line so that long hints do not change the
	    // height of the bottom bar.
	    bottomInfoText = new TextView(context);		
	    bottomInfoText.setMaxLines(1);
	    bottomInfoText.setText(" - ");
	    bottomInfoText.setGravity(Gravity.RIGHT);	    

	    // Public, unlike the other text views, so code outside this class can write to it
	    // directly. It draws a search icon at its right end.
	    bottomText2 = new TextView(context);
	    bottomText2.setText(" bla bla bla");
	    bottomText2.setMaxLines(1);
	    bottomText2.setGravity(Gravity.RIGHT);
	    bottomText2.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.btn_search), null);
	    
	    RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	    
	    right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    bottomText2.setLayoutParams(right);
	    
	    LinearLayout bottomInfolayout = new LinearLayout(context);
	    bottomInfolayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background_solid));
	    bottomInfolayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    bottomInfolayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));	    
	    bottomInfolayout.addView(bottomInfoText);
	    bottomInfolayout.addView(bottomText2);
	    mainContainer.setGravity(Gravity.RIGHT);
	    mainContainer.addView(bottomInfolayout);
	    // In small-menu mode the command buttons sit inside a horizontal scroll view, because
	    // there they are a third of the screen wide each and do not all fit.
	    if(kSettings.doForceSmallMenu){
	    	HorizontalScrollView hori = new HorizontalScrollView(context);
	    	LinearLayout horiC = new LinearLayout(context);	
			setupBtns(horiC);
	    	hori.addView(horiC);
	    	mainContainer.addView(hori);
	    }
	    else
			setupBtns(mainContainer);
		
	    // The favourite and watch-later row exists only when this setting is on. Otherwise
	    // addFavoriteBtn and the extra buttons stay null, which the focus-cycling keys check for.
	    if(kSettings.doShowFavoriteBtns)
	    	setupAdditionalBtns(mainContainer);
	    
	    addView(mainContainer);

	    // Slides the overlay up from 600px below its place over 300ms. The hide animation is left
	    // for magicallyDisappear to build.
	    aniShow = new TranslateAnimation(0,0,600,0);
    	aniShow.setDuration(300);
    	aniHide = null;
    	
	}
	
    /**
     * Creates the two programme lines with a one-pixel white separator between them and adds them
     * to root. Both lines start with the generic now/next resource strings until the first
     * refresh.
     */
    private void setupEPGViews(ViewGroup root)
    {
	    infoText = new TextView(context);		
	    infoText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	    
	    // The text size is the screen height divided by (50 minus the font setting), so a 720px
	    // screen with a setting of 20 gets 720 / 30 = 24px. Larger settings give larger text, and
	    // a setting of 50 makes the divisor zero.
	    final float t_sz1 = kSettings.measured_screen_y / (50 - kSettings.nowShowingFontSize);
	    final float t_sz2 = kSettings.measured_screen_y / (50 - kSettings.nextShowingFontSize);
	    
	    infoText.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, t_sz1);
	    infoText.setTextColor(Color.WHITE);
	    
	    View sep = new View(context);
	    sep.setBackgroundColor(Color.WHITE);
		sep.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		sep.setPadding(5, 5, 5, 5);
		
	    infoText2 = new TextView(context);
	    infoText2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    infoText2.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    infoText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, t_sz2);
	    // Small-menu mode allows one line per programme text; otherwise the current show gets up
	    // to 3 lines and the next show up to 2.
	    if(kSettings.doForceSmallMenu){
	    	infoText.setMaxLines(1);
	    	infoText2.setMaxLines(1);
	    }
	    else{
	    	infoText.setMaxLines(3);
	    	infoText2.setMaxLines(2);
	    }
	    
	    
	    infoText.setText(R.string.show_now);
	    infoText2.setText(R.string.show_later);
        root.addView(infoText);
        root.addView(sep);
        root.addView(infoText2);
    }
    
    /**
     * Replaces the hint that magicallyAppear shows first. Call it only after init, which loads the
     * hints array.
     */
    public void setFirstHint(String h){
    	hints[0] = h;
    }
        
	/**
	 * Index of the last hint shown by runSwitchHint. It is not reset between appearances, so the
	 * rotation carries on from where it stopped.
	 */
	int hinti = -1;
	private Handler mHandler;
	/**
	 * Maps a channel index to text that replaces its schedule lines, both on refresh and in
	 * update.
	 */
	public HashMap<Integer, ExceptChan> exception_channels;

	
    /**
     * Writes the programme text for lastFocusedId when it runs, not for the value at the time it
     * was posted, so the latest highlight always wins.
     */
    private Runnable runUpdateTexts = new Runnable() {
		public void run() {
	        if(!exception_channels.containsKey(lastFocusedId)){
	        	infoText.setText(context.getString(R.string.now_showing) + showsNow[lastFocusedId]);
	        	infoText2.setText(context.getString(R.string.next_showing) + showsLater[lastFocusedId]);
	        } else {
               		ExceptChan c = exception_channels.get(lastFocusedId);
               		infoText.setText(c.strTop);
               		infoText2.setText(c.strBottom);
            }
	}
	};
	
	/**
	 * Moves to the next hint, wrapping to 0 after the last one, and reschedules itself every
	 * HINT_DURATION. It runs until the handler is cleared in magicallyDisappear. On the very first
	 * run hinti goes from -1 to 0, so hints[0] stays up for a second period.
	 */
	private Runnable runSwitchHint = new Runnable(){
		public void run(){
			hinti ++;
			if(hinti >= hints.length)
				hinti = 0;
			bottomInfoText.setText(hints[hinti]);
			mHandler.postDelayed(runSwitchHint, HINT_DURATION);
		}
	};
	
	/**
	 * Makes the overlay visible, animates it in if animations are enabled, puts the first hint in
	 * place and starts the hint rotation.
	 */
	public void magicallyAppear(){
		setVisibility(View.VISIBLE);
		if(kSettings.doAnimateMenus)
			startAnimation(aniShow);
		bottomInfoText.setText(hints[0]);
		mHandler.postDelayed(runSwitchHint, HINT_DURATION);
		Log.i("IPtv", "Main dialog show");
	}

	
	
	public void magicallyDisappear(){
		// The hide animation moves the view up by its own height. It is built once and reused, so
		// it keeps the height measured on the first hide.
		if(aniHide == null){
			int thisheight = getHeight();
			aniHide = new TranslateAnimation(0,0,0,-thisheight);
			aniHide.setDuration(300);
			aniHide.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
				// Hides the view only when the slide ends. Without this the overlay would jump
				// back into place once the animation finished.
				public void onAnimationEnd(Animation arg0) {
					if(getVisibility() == View.VISIBLE)
						setVisibility(View.INVISIBLE);					
				}
			});
		}
		if(kSettings.doAnimateMenus)
			startAnimation(aniHide);
		else
			setVisibility(View.INVISIBLE);
		// Removes every pending runnable from the handler, which stops both the hint rotation and
		// any queued text refresh until the overlay is shown again.
		mHandler.removeCallbacksAndMessages(null);
		Log.i("IPtv", "Main dialog hide");
	}
	
    /**
     * Adds the favourite, switch-favourites and watch-later buttons. When shortcuts are enabled it
     * also adds a second row of MenuBtn shortcuts above them. Both rows go inside a 40px-high
     * vertical scroll view, so one row is visible at a time and focus scrolls to the other.
     */
    private void setupAdditionalBtns(ViewGroup container)
    {
    	// One LayoutParams object is shared by the three favourite-row buttons, so changing its
    	// size changes all three.
    	LayoutParams lp1 = new LayoutParams(0,LayoutParams.WRAP_CONTENT);  
		 Rect displayRectangle = new Rect();
		 getWindowVisibleDisplayFrame(displayRectangle);
    	 addFavoriteBtn = new MenuBtn(context);    	     
    	 addFavoriteBtn.setText(R.string.add_to_favorites);
    	 // Splits the visible width minus the padding into thirds and then subtracts 20 from each.
    	 // For example, a 1280px frame with 50px padding on each side and a 10px button padding
    	 // gives (1280-100-10)/3 = 390, so each button is 370px wide and 40px high.
    	 int w1 = (displayRectangle.width() - getPaddingLeft() - getPaddingRight() - addFavoriteBtn.getPaddingLeft())/3;
    	 lp1.width = w1 - 20;
    	 lp1.height = 40;
    	 addFavoriteBtn.setLayoutParams(lp1);
    	 addFavoriteBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_0), null, null, null);
    	 addFavoriteBtn.setOnClickListener(new  OnClickListener() {
    	     public void onClick(View v) {
    	    	 // For an entry that is already a favourite the button offers removal; otherwise
    	    	 // it offers addition. Both paths ask for confirmation first.
    	    	 if(TheChannelList.channels.getChannelInfo(lastFocusedId).type == channelInfo.CH_TYPE_MEDIAPLAYER_FAV)
    	    		 confirmRemoveFav();
    	    	 else
    	    		 confirmAddFav();
    	     }
    	 });
    	 addFavoriteBtn.setOnFocusChangeListener(this);
    	     	 
    	 switchFavoritesBtn = new MenuBtn(context);    	     
    	 switchFavoritesBtn.setLayoutParams(lp1);
    	 switchFavoritesBtn.setText(R.string.btn_name_switch_favorites);
    	 switchFavoritesBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_search), null, null, null);
    	 switchFavoritesBtn.setOnClickListener(new  OnClickListener() {
    	     public void onClick(View v) {
    	    	 // Moves to the next favourites list and shows its number counting from 1, then
    	    	 // reports RET_VALUE_ADD_FAVORITE so the host reloads the channel list.
    	    	 TheChannelList.channels.switchFavorites(1);
    	    	 Toast.makeText(context, context.getString(R.string.favorites) + (TheChannelList.channels.currentFavorites() + 1), Toast.LENGTH_SHORT).show();
    	    	 events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
    	     }
    	 });
    	 switchFavoritesBtn.setOnFocusChangeListener(this);     	 

    	 watchLaterBtn = new MenuBtn(context);
    	 watchLaterBtn.setText(R.string.watch_later);
    	 // The watch-later icon depends on the device model string; all other models get the
    	 // default icon.
    	 if(android.os.Build.MODEL.equals("BSNET-1310") || android.os.Build.MODEL.equals("BSNET-1401")
    				|| android.os.Build.MODEL.equals("BSNET-1403") || android.os.Build.MODEL.equals("BSNET-1406"))    		 
    		 watchLaterBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_apps3), null, null, null);
    	 else
    		 watchLaterBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_game2), null, null, null);
    	 watchLaterBtn.setLayoutParams(lp1);
    	 watchLaterBtn.setOnClickListener(new  OnClickListener() {
    	     public void onClick(View v) {
    	    	 // Schedules a switch to the highlighted channel at the start of its next show,
    	    	 // using the time at the front of its showsLater text.
    	    	 requestFutureSwitch(lastFocusedId);
    	     }
    	 });
    	 watchLaterBtn.setOnFocusChangeListener(this);

    	 // the arrow
    	 ImageView Arrow1 = new ImageView(context);
    	 Arrow1.setImageResource(R.drawable.arrow_green_1);
    	 // the bottom layout
    	 LinearLayout bottomLayout = new LinearLayout(context);
    	 bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
    	 
    	 bottomLayout.addView(addFavoriteBtn);
    	 bottomLayout.addView(switchFavoritesBtn);
    	 bottomLayout.addView(watchLaterBtn);
    	 bottomLayout.addView(Arrow1);

    	 ScrollView bottomSlider = new ScrollView(context);
    	 LinearLayout ScrollViewContainer = new LinearLayout(context);
    	 LayoutParams bottomlp = new LayoutParams(LayoutParams.FILL_PARENT, 40);
    	 bottomSlider.setLayoutParams(bottomlp);

    	 // These shortcut buttons only report a fixed return value through setRetValue. Their own
    	 // info strings appear in the programme lines when they gain focus.
    	 if(kSettings.doShowXbmcShortcuts)
    	 {
        	 xbmcBtn = new MenuBtn(context);
        	 xbmcBtn.setText(R.string.btn_name_xbmc_1);
        	 xbmcBtn.infoText1 = context.getString(R.string.btn_info1_xbmc_1);
        	 xbmcBtn.infoText2 = context.getString(R.string.btn_info2_xbmc_1);        	 
        	 xbmcBtn.setRetValue(RET_VALUE_SHOW_XBMC);
        	 xbmcBtn.setLayoutParams(new LayoutParams(w1-20, 40));
        	 
        	 xbmcBtn2 = new MenuBtn(context);
        	 xbmcBtn2.setText(R.string.btn_name_youtube);
        	 xbmcBtn2.infoText1 = context.getString(R.string.btn_info1_youtube);
        	 xbmcBtn2.infoText2 = context.getString(R.string.btn_info2_youtube);
        	 xbmcBtn2.setRetValue(RET_VALUE_SHOW_YOUTUBE);
        	 xbmcBtn2.setLayoutParams(new LayoutParams(w1-20, 40));
        	 
        	 xbmcBtn3 = new MenuBtn(context);
        	 xbmcBtn3.setText(R.string.btn_name_facebook);
        	 xbmcBtn3.infoText1 = context.getString(R.string.btn_info1_facebook);
        	 xbmcBtn3.infoText2 = context.getString(R.string.btn_info2_facebook);
        	 xbmcBtn3.setRetValue(RET_VALUE_SHOW_FACEBOOK);
        	 xbmcBtn3.setLayoutParams(new LayoutParams(w1-20, 40));

        	 ImageView Arrow2 = new ImageView(context);
        	 Arrow2.setImageResource(R.drawable.arrow_purple_1);    	 
	    
        	 LinearLayout bottomLayout2 = new LinearLayout(context);
        	 bottomLayout2.setOrientation(LinearLayout.HORIZONTAL);	    
        	 bottomLayout2.addView(xbmcBtn);
        	 bottomLayout2.addView(xbmcBtn2);
        	 bottomLayout2.addView(xbmcBtn3);
        	 bottomLayout2.addView(Arrow2);
        	 
        	 ScrollViewContainer.addView(bottomLayout2);
    	 }
    	 
    	 // The shortcut row is added first, so when it exists it sits above the favourite row
    	 // inside the scroll view.
    	 ScrollViewContainer.addView(bottomLayout);
    	 ScrollViewContainer.setOrientation(LinearLayout.VERTICAL);
    	 bottomSlider.addView(ScrollViewContainer);
	    
    	 container.addView(bottomSlider);
    }
	
    /**
     * Builds the main command row: records, settings, radio, info and help. Each button reports a
     * fixed return value, except info, which reports the info offset plus lastFocusedId.
     */
    private void setupBtns(ViewGroup container)
    {
	    LayoutParams lp = new LayoutParams(0,LayoutParams.WRAP_CONTENT);    
	     Rect displayRectangle = new Rect();
	     getWindowVisibleDisplayFrame(displayRectangle);	    	     
	     LinearLayout bottomLayout = new LinearLayout(context);
	     bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
	     
    	 btnRadio = new Button(context);
    	     btnRadio.setOnClickListener(new  OnClickListener() {
    	     		public void onClick(View v) {
    	    		 events.onMainViewItemSelected(RET_VALUE_RADIO);
    	     		}
    	     });
    	 btnRadio.setGravity(Gravity.CENTER);	 
    	 btnRadio.setText(R.string.btn_name_radio);
    	 btnRadio.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
    	 // Normal mode fits five buttons into the width left after padding; for example,
    	 // (1280-50-50-10)/5 = 234, which becomes 228 after the 6px gap. Small mode makes each
    	 // button a third of the full width, and the horizontal scroll view holds the overflow.
    	 int w1;
    	 if(kSettings.doForceSmallMenu)
    		 w1 = displayRectangle.width() / 3;
    	 else
    		 w1 = (displayRectangle.width() - getPaddingLeft() - getPaddingRight() - btnRadio.getPaddingLeft())/5;
    	 // This one LayoutParams object is shared by every button in the row, so they all get the
    	 // same width.
    	 lp.width = w1 - 6;
    	 btnRadio.setLayoutParams(lp);
    	 
         settingsBtn = new Button(context);
             settingsBtn.setOnClickListener(new  OnClickListener() {
             	 public void onClick(View v) {
             	events.onMainViewItemSelected(RET_VALUE_SHOW_SETTINGS);
             	 }
             });
         settingsBtn.setGravity(Gravity.CENTER);
         settingsBtn.setText(R.string.btn_name_settings);
         settingsBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
         settingsBtn.setLines(1);
         settingsBtn.setLayoutParams(lp);
         
    	 recMenuBtn = new Button(context);
	     recMenuBtn.setOnClickListener(new  OnClickListener() {
	     		public void onClick(View v) {
	     			events.onMainViewItemSelected(RET_VALUE_RECORDED);
	     		}
	     });
	     recMenuBtn.setGravity(Gravity.CENTER);
	     recMenuBtn.setText(R.string.btn_name_records);
	     recMenuBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
	     recMenuBtn.setLayoutParams(lp);
	     
    	 infoBtn = new Button(context);
	     infoBtn.setOnClickListener(new  OnClickListener() {
	     		public void onClick(View v) {
	     			// The index is read when the button is clicked, so the button always refers to
	     			// the channel highlighted at that moment.
	     			events.onMainViewItemSelected(RET_VALUE_INFO_REQUESTED + lastFocusedId);
	     		}
	     });
	     infoBtn.setText(R.string.btn_name_epg);
	     infoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
	     infoBtn.setGravity(Gravity.CENTER);
	     infoBtn.setLines(1);
	     infoBtn.setLayoutParams(lp);
	     
	     updateBtn = new Button(context);
	     updateBtn.setOnClickListener(new  OnClickListener() {
	     		public void onClick(View v) {
	     			events.onMainViewItemSelected(RET_VALUE_UPDATE_CHECK);
	     		}
	     });
	     updateBtn.setGravity(Gravity.CENTER);	 
	     updateBtn.setText("Update");
	     updateBtn.setLayoutParams(lp);
	     
	     helpBtn = new Button(context);
	     helpBtn.setText(R.string.btn_name_help);
	     helpBtn.setGravity(Gravity.CENTER);
	     helpBtn.setOnClickListener(new  OnClickListener() {
	     		public void onClick(View v) {
	     			events.onMainViewItemSelected(RET_VALUE_SHOWHELP);
	     		}
	     });
	     helpBtn.setLayoutParams(lp);
	     helpBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));

	     // This order is the left-to-right order on screen and so also the order in which focus
	     // moves along the row.
	     bottomLayout.addView(recMenuBtn);
	     bottomLayout.addView(settingsBtn);
	     bottomLayout.addView(btnRadio);
	     bottomLayout.addView(infoBtn);
	     bottomLayout.addView(helpBtn);
	     // Icons are added only outside small-menu mode, and the icon set is picked by device
	     // model string. Any other model gets the platform's stock icons.
	     if(!kSettings.doForceSmallMenu){
		     // bsnet tv models
		     if(android.os.Build.MODEL.equals("BSNET-1310") || android.os.Build.MODEL.equals("BSNET-1401")
		    		 || android.os.Build.MODEL.equals("BSNET-1403") || android.os.Build.MODEL.equals("BSNET-1406")
		    		 || android.os.Build.MODEL.equals("BSNET-1406") || android.os.Build.MODEL.equals("SN6B3A_EU012"))
		     {
		    	 btnRadio.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_audio), null, null, null);
		    	 settingsBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences), null, null, null);
		    	 recMenuBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_menu2), null, null, null);
		    	 infoBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_bluebutton), null, null, null);
		    	 helpBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_red2), null, null, null);
		     }
		     else if(android.os.Build.MODEL.equals("BSNET-1308") || android.os.Build.MODEL.equals("BSNET-1306") || android.os.Build.MODEL.equals("BSNET-1304"))
		     {
		    	 btnRadio.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_apps3), null, null, null);
		    	 settingsBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_setup2), null, null, null);
		    	 recMenuBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_menu2), null, null, null);
		    	 infoBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_bluebutton), null, null, null);
		    	 helpBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_browser10), null, null, null);
		     }
		     else
		     {
		    	 btnRadio.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_btn_speak_now), null, null, null);
		   	     settingsBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences), null, null, null);
		   	     recMenuBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_menu_camera), null, null, null);
		   	     infoBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_menu_info_details), null, null, null);
		   	     helpBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(android.R.drawable.ic_menu_help), null, null, null);
		     }
	     }
	     // Registers the shared focus handler so that moving onto a button replaces the programme
	     // text with that button's description.
	     btnRadio.setOnFocusChangeListener(this);	     
	     settingsBtn.setOnFocusChangeListener(this);
	     recMenuBtn.setOnFocusChangeListener(this);
	     infoBtn.setOnFocusChangeListener(this);
	     helpBtn.setOnFocusChangeListener(this);       
	     RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	     bottomLayout.setLayoutParams(lp1);
	     bottomLayout.setPadding(0, 5, 0, 5);
	     container.addView(bottomLayout);
    }
    
	/**
	 * Moves the highlight 20 channels forward (dir > 0) or back (any other dir), clamped to the
	 * ends. At an end it wraps instead: from the last channel a forward step goes to 0. With 50
	 * channels, a forward step from 45 goes to 65, which is clamped to 49, and the next forward
	 * step goes to 0.
	 */
	private void skipAPage(int dir){
		int newIndex;
		if(dir > 0){
			if(lastFocusedId == channels.length - 1)
				newIndex = 0;
			else
				newIndex = lastFocusedId + 20;
		} else {
			if(lastFocusedId == 0)
				newIndex = channels.length - 1;
			else
				newIndex = lastFocusedId - 20;
		}
		if(newIndex > channels.length - 1)
			newIndex = channels.length - 1;
		if(newIndex < 0)
			newIndex = 0;
		theMenu.setAvtiveEl(newIndex);
	}

	/**
	 * Searches forward from the channel after lastFocusedId, wrapping at the end, for the first
	 * name that begins with c. Pressing the same digit again therefore steps through every match
	 * in turn. If nothing matches, the search stops back at the start and the highlight does not
	 * change.
	 */
	private void seekElement(char c){
		int i = lastFocusedId;
		do{
			if(i < channels.length - 1)
				i++;
			else
				i = 0;
			if(channels[i].charAt(0) == c) {
				theMenu.setAvtiveEl(i);
				return;
			}
		} while (i != lastFocusedId);
	}
	
	/**
	 * Asks whether the highlighted channel should be added to the favourites. Yes adds it and
	 * reports RET_VALUE_ADD_FAVORITE so the host reloads; No only closes the dialog.
	 */
	private void confirmAddFav()
	{
		new AlertDialog.Builder(context)
    	.setIcon(android.R.drawable.ic_dialog_alert)    	
    	.setTitle(context.getString(R.string.add_XXX_) + TheChannelList.channels.getChannelInfo(lastFocusedId).name + context.getString(R.string._to_favorites))
    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
    		TheChannelList.channels.addfavorite(lastFocusedId);	  
    		events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
    	}
    	})
    	.setNegativeButton(R.string.no, null)
    	.show();
	}
	
	/**
	 * Works like confirmAddFav but removes the highlighted entry from the favourites. It reports
	 * the same return code so the host reloads its list either way.
	 */
	private void confirmRemoveFav()
	{
		new AlertDialog.Builder(context)
    	.setIcon(android.R.drawable.ic_dialog_alert)    	
    	.setTitle(context.getString(R.string.remove_xxx) + TheChannelList.channels.getChannelInfo(lastFocusedId).name + context.getString(R.string._from_favorites))
    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface dialog, int which) {
    		TheChannelList.channels.removefavorite(lastFocusedId);
    		events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
    	}
    	})
    	.setNegativeButton(R.string.no, null)
    	.show();
	}	
	
	/**
	 * Schedules a switch to channel i at the start of its next show. It expects showsLater[i] to
	 * begin with "H:MM", for example "21:30 News". At 20:15:40 that gives showMin 1290, min 1215,
	 * and secRemaining 75*60-40 = 4460. A time past midnight counts to that time tomorrow. An
	 * empty string does nothing, and text not in this format throws from parseInt.
	 */
	private void requestFutureSwitch(int i){
		String nextShow = showsLater[i];		    	
    	if(!nextShow.isEmpty())
    	{
    		// getting time of next show
    		String timeStr = showsLater[i].split(" ")[0];
    		// getting seconds to next show

    		String[] timeNumbersStr = timeStr.split(":");    			    				    	
    		int showHour = Integer.parseInt(timeNumbersStr[0]);
    		int showMin = showHour * 60 + Integer.parseInt(timeNumbersStr[1]);
    		Calendar cal = Calendar.getInstance();

    		int hour = cal.get(Calendar.HOUR_OF_DAY);
    		int min = hour * 60 + cal.get(Calendar.MINUTE);
    		int sec = cal.get(Calendar.SECOND);
    		int minRemaining = showMin - min;
    		int secRemaining = minRemaining * 60 - sec;
    		if (secRemaining < 0) secRemaining += 24 * 60 * 60; // the next show is after midnight
    		events.onFutureShowRequested(i, secRemaining);
    		Toast.makeText(context, context.getString(R.string.in_) + " " + timeStr + context.getString(R.string._will_switch_to_) + channels[i], Toast.LENGTH_LONG).show();    		
    	}
	}
			
	/**
	 * Returns true when the key is consumed and false to let the caller handle it. Events that are
	 * not ACTION_DOWN fall through with r still true, so key-up events are always reported as
	 * consumed.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    	boolean handled = true;
	    	// With Alt or Ctrl held, only D is handled, and it moves to the next favourites list.
	    	// Every other key falls through as unhandled.
	    	if (event.isAltPressed() || event.isCtrlPressed()) {
		        switch (event.getKeyCode())
		        {
		        	case KeyEvent.KEYCODE_D:
		        	    TheChannelList.channels.switchFavorites(1);
		        	    Toast.makeText(context,context.getString(R.string.switching_favorites) + " " + (TheChannelList.channels.currentFavorites() + 1), Toast.LENGTH_LONG).show();
		        		events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
		        		break;
	            default:
	                handled = false;
	            	break;
		        }
	    	} else {
		        switch(keyCode) {
		        case KeyEvent.KEYCODE_BACK:
		        case KeyEvent.KEYCODE_ESCAPE:
		        	magicallyDisappear();
		        	break;
		        	// add or remove favorite
		        case KeyEvent.KEYCODE_0:
		        case KeyEvent.KEYCODE_STAR:
		        case KeyEvent.KEYCODE_F:
		        case KeyEvent.KEYCODE_META_LEFT:
		        	// A favourite entry is already in the favorites list, so the same key
		        	// removes it instead of adding it.
		        	if(TheChannelList.channels.getChannelInfo(lastFocusedId).type == channelInfo.CH_TYPE_MEDIAPLAYER_FAV)
		        		confirmRemoveFav();
		        	else
		        		confirmAddFav();
		        	break;
	        	   // quick search
		        case KeyEvent.KEYCODE_1: seekElement('1'); break;
		        case KeyEvent.KEYCODE_2: seekElement('2'); break;
		        case KeyEvent.KEYCODE_3: seekElement('3');break;
		        case KeyEvent.KEYCODE_4:seekElement('4');break;
		        case KeyEvent.KEYCODE_5: seekElement('5')
		        ;break;
		        case KeyEvent.KEYCODE_6: seekElement('6');break;
		        case KeyEvent.KEYCODE_7:seekElement('7');break;
			    case KeyEvent.KEYCODE_8:seekElement('8');break;
			    case KeyEvent.KEYCODE_9:seekElement('9');break;
		        	// cycle focus between the menu rows
		        case KeyEvent.KEYCODE_POUND:
		        case KeyEvent.KEYCODE_TAB: 
		        case KeyEvent.KEYCODE_DEL: 
		        case KeyEvent.KEYCODE_SEARCH:
		        case KeyEvent.KEYCODE_F3:
		        case KeyEvent.KEYCODE_F5:
		        case KeyEvent.KEYCODE_F7:
		        case KeyEvent.KEYCODE_F8:
		        case KeyEvent.KEYCODE_F11:
		        case KeyEvent.KEYCODE_F12:
		        case KeyEvent.KEYCODE_PROG_YELLOW:
		        	// Cycles focus through the rows in this order: command row, then the shortcut
		        	// row if it exists, then the favourite row if it exists, then the channel
		        	// menu, then back to the command row. A missing row is skipped, and focus
		        	// anywhere else starts the cycle at the command row.
		        	if(recMenuBtn.hasFocus())
		        	{
		        		if(addFavoriteBtn != null){
		        			if(xbmcBtn != null)
		        				xbmcBtn.requestFocus();
		        			else
		        				addFavoriteBtn.requestFocus();
		        		}else theMenu.requestFocus();
		        	} else if(xbmcBtn != null && xbmcBtn.hasFocus())
	        		{
		          		addFavoriteBtn.requestFocus();
	        		} else if(addFavoriteBtn != null && addFavoriteBtn.hasFocus())
	        		{	     		         		
		          		theMenu.requestFocus();
	        		} else recMenuBtn.requestFocus();
			     	break;
		        case KeyEvent.KEYCODE_DPAD_UP: // on the main list
		        case KeyEvent.KEYCODE_PAGE_UP:
		        	// Up and down step the menu highlight by one only while the menu has focus.
		        	// Otherwise the key is returned unhandled, so normal focus movement between
		        	// buttons still works.
		        	if(theMenu.hasFocus())
		        	theMenu.setAvtiveEl(lastFocusedId - 1);
		        	else
		        		handled = false;
		        break;
		        case KeyEvent.KEYCODE_DPAD_DOWN: // on the main list
		        case KeyEvent.KEYCODE_PAGE_DOWN:
		        	if(theMenu.hasFocus())
		        	theMenu.setAvtiveEl(lastFocusedId + 1);
		        	else
		        		handled = false;
		        break;
			    case KeyEvent.KEYCODE_DPAD_CENTER:
			    case KeyEvent.KEYCODE_ENTER:			    	
		        	// The first press of select returns false, so the focused view performs its
		        	// own click. Auto-repeat presses are consumed, so holding the key does not
		        	// select again and again.
		        	if(event.getRepeatCount() <= 0)
			    		return false;
			    	break;
			  	case KeyEvent.KEYCODE_A:
			  	case KeyEvent.KEYCODE_PROG_GREEN:
			  	case 10003:
			  		 events.onMainViewItemSelected(RET_VALUE_RADIO);
			  		 break;
			  	case KeyEvent.KEYCODE_H:
			  	case KeyEvent.KEYCODE_MEDIA_REWIND:
			  	case KeyEvent.KEYCODE_PROG_RED:
			  	case 10005:
			  		events.onMainViewItemSelected(RET_VALUE_SHOWHELP);
			  		break;
			  	case KeyEvent.KEYCODE_I:
			  	case KeyEvent.KEYCODE_MEDIA_STOP:
			  	case KeyEvent.KEYCODE_INFO:
			  	case KeyEvent.KEYCODE_PROG_BLUE:
			  	case 10002:
			  		// request info dialog
			  		events.onMainViewItemSelected(lastFocusedId + RET_VALUE_INFO_REQUESTED);
			  		break;
			  	    case KeyEvent.KEYCODE_O:  // show rec menu
			  	    case KeyEvent.KEYCODE_MENU:
			  	    	events.onMainViewItemSelected(RET_VALUE_RECORDED);
			  	    	break;
			  	case KeyEvent.KEYCODE_S: // show settings
			  	case KeyEvent.KEYCODE_SETTINGS:
			  		events.onMainViewItemSelected(RET_VALUE_SHOW_SETTINGS);
			  		break;
			  	case KeyEvent.KEYCODE_W: // watch later
			  	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			  	case KeyEvent.KEYCODE_GUIDE:
			  	case 10007:
			  		requestFutureSwitch(lastFocusedId);
			  		break;	    			    	    	
			  	case KeyEvent.KEYCODE_MINUS:
			  	case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
			  	// Moves to the previous favourites list, shows its number counting from 1 and asks
			  	// the host to reload.
			  	case KeyEvent.KEYCODE_ZOOM_OUT:			  		
			  		TheChannelList.channels.switchFavorites(-1);
			  		Toast.makeText(context, context.getString(R.string.favorites) + (TheChannelList.channels.currentFavorites() + 1) , Toast.LENGTH_SHORT).show();
			  		events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
			  		break;
			  	case KeyEvent.KEYCODE_PLUS:
			  	case KeyEvent.KEYCODE_NUMPAD_ADD:
			  	case KeyEvent.KEYCODE_ZOOM_IN:			  	
			  		TheChannelList.channels.switchFavorites(1);
			  		Toast.makeText(context,context.getString(R.string.favorites) + (TheChannelList.channels.currentFavorites() + 1), Toast.LENGTH_SHORT).show();
			  		events.onMainViewItemSelected(RET_VALUE_ADD_FAVORITE);
			  		break;
			  	// The media next and previous keys jump 20 channels forward and back through
			  	// skipAPage.
			  	case KeyEvent.KEYCODE_MEDIA_NEXT:
			  		skipAPage(1);
			  	 	break;
			  	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			  		skipAPage(0);
			  		break;
			  	default:
			  		// Keys not listed above are checked by hardware scan code. One scan code
			  		// triggers watch later; anything else is reported as unhandled.
			  		if(event.getScanCode() == 41){
			  			requestFutureSwitch(lastFocusedId);
			  			handled = true;
			  		} else
			  			handled = false;
			  		break;
		        }
	    	}
		    // The result is the handled flag from whichever branch ran, so unknown keys and
		    // focus-dependent keys that did nothing return false.
		    r = handled;
	    }
	    
	    return r;
	}
	
	/**
	 * A button with the shared background and focus handler. After setRetValue, clicking it
	 * reports that value. It also carries its own two description lines, which onFocusChange shows
	 * when it gains focus.
	 */
	private class MenuBtn extends Button{
		private int Ret_value;
		View.OnClickListener clicklistener = new OnClickListener(){
			public void onClick(View arg0) {
				Log.i("IPtv", "manView Return VALUE " + Ret_value);
				events.onMainViewItemSelected(Ret_value);
			}
		};
		public String infoText1="";
		public String infoText2="";
		
		public MenuBtn(Context context) {
			super(context);
	    	setGravity(Gravity.CENTER);
	    	setBackgroundDrawable(getResources().getDrawable(R.drawable.k_bottom_menu_btn));
	    	setOnFocusChangeListener(viewMainDialog.this);
		}
		
		/**
		 * Until this is called the button has no click listener from this class. If it were
		 * attached without a call, Ret_value would still be 0, which the listener reads as channel
		 * index 0.
		 */
		public void setRetValue(int r){
			Ret_value = r;
			setOnClickListener(clicklistener);
		}
	}
	
	/**
	 * Only a gain of focus changes anything; when focus is lost, the text stays as it was until
	 * the next focus change or menu refresh. The named fields are checked first, and any other
	 * MenuBtn supplies its own texts.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
    		if(v == btnRadio){
      			infoText.setText(R.string.btn_info1_radio);
      			infoText2.setText(R.string.btn_info2_radio);
      		} else
      		if(v == infoBtn){
      			infoText.setText(R.string.btn_info1_epg);
      			infoText2.setText(R.string.btn_info2_epg);       			
      		} else      			
      		if(v == helpBtn){
      			infoText.setText(R.string.btn_info1_help);
      			infoText2.setText(R.string.btn_info2_help);       			
      		} else
      		if(v == recMenuBtn){
      			infoText.setText(R.string.btn_info1_records);
      			infoText2.setText(R.string.btn_info2_records);       			
      		} else
      		if(v == settingsBtn){
      			infoText.setText(R.string.btn_info1_settings);
      			infoText2.setText(R.string.btn_info2_settings);       			
      		} else
      		if(v == switchFavoritesBtn){
      			infoText.setText(R.string.btn_info1_switch_favorites);
      			infoText2.setText(R.string.btn_info2_switch_favorites);       			
      		} else
      		if(v == addFavoriteBtn){
      			infoText.setText(R.string.btn_info1_add_to_favorites);
      			infoText2.setText(R.string.btn_info2_add_to_favorites);       			
      		} else
      		if(v == watchLaterBtn){
      			infoText.setText(R.string.btn_info1_watch_later);
      			infoText2.setText(R.string.btn_info2_watch_later);
      		}
      		else
      		{
      			// The exact class is compared, so only views created directly as MenuBtn get here,
      			// and other views leave the text unchanged.
      			if(v.getClass() == MenuBtn.class){
      			infoText.setText(((MenuBtn)v).infoText1);
      			infoText2.setText(((MenuBtn)v).infoText2);
      			}
      		}
    	}
	}
	
	/**
	 * Holds the replacement programme text for one channel. index repeats the map key under which
	 * setEpgStrings stores it.
	 */
	private class ExceptChan {
		public int index;
		public String strTop;
		public String strBottom;
		public ExceptChan(int index, String strTop, String strBottom){
			this.index = index;
			this.strTop = strTop;
			this.strBottom = strBottom;
		}
	}
}
