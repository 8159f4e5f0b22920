package com.raldalia.IPtv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;

/**
 * This is the Recorded TV dialog that pops up in the Main Screen 
 */
public class SimpleRecordedDialogView extends RelativeLayout implements AdapterView.OnItemClickListener{
	private static final int VIEW_STATE_CHANNELS = 1;  ///< show the list of channels
	private static final int VIEW_STATE_SHOWS = 2;  ///< show the list of shows on a channel
	private static final int VIEW_STATE_WAITING = 3;  ///< show the progress bar
	private SimpleRecordedShowSelected mEvent;  ///< who handles the events we generate.
	/** Sets the listener 
	@param event		The listener.
	*/
	public void setListeners(SimpleRecordedShowSelected event){
		mEvent = event;
	}
	/**
	 * Initialize all UI elements, request the channel list
	 * and prepare the show animation
	 * @param context The context of the application
	 */
	public SimpleRecordedDialogView (Context context){
		super(context);
		cont = context;
		viewState = VIEW_STATE_CHANNELS;
        // The dialog covers the whole measured screen with a translucent black veil; the 50 pixel
        // padding on each side is why the inner frame is 100 smaller.
        setLayoutParams(new RelativeLayout.LayoutParams(
            kSettings.measured_screen_x, kSettings.measured_screen_y));
        setBackgroundColor(Color.argb(75,0,0,0));
        setPadding(50,50,50,50);
        LinearLayout mainFrame = new LinearLayout(cont);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.setGravity(Gravity.CENTER_HORIZONTAL);
        mainFrame.setLayoutParams(new RelativeLayout.LayoutParams(
            kSettings.measured_screen_x-100, kSettings.measured_screen_y-100));
        int pad_in = 20;
        mainFrame.setPadding(pad_in,pad_in,pad_in,pad_in);
        mainFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_background));

		datePicker = new HorizontalDatePicker(context,5,0);
		theList = new ListView(context);
 	    pb1= new ProgressBar(context);
 	    pb1.setLayoutParams(new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
 	    switcher= new ViewSwitcher(context);
		tittleText = new TextView(cont);
		tittleText.setText(R.string.records_title);
		tittleText.setTextAppearance(cont,android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);  
		tittleText.setTextSize(21.0f);
		tittleText.setGravity(Gravity.CENTER_HORIZONTAL);
		
 		switcher.addView(pb1);
 		switcher.addView(theList);
        mainFrame.addView(tittleText);
		LinearLayout topLayout = new LinearLayout(cont);
		topLayout.setGravity(Gravity.CENTER);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		/* we'll have three views: two for prev and next buttons
		 * the third the date picker*/
		nextV = new ImageView(cont);
		nextV.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_ff));
		nextV.setLayoutParams(new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        prevV = new ImageView(cont);
		Drawable img2 = getResources().getDrawable(android.R.drawable.ic_media_rew);
		int imgw = img2.getIntrinsicWidth();
		prevV.setImageDrawable(img2);
		prevV.setLayoutParams(new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Day 0 is today, the leftmost day, so the previous arrow starts dimmed; offset 6 dims the
		// next arrow instead.
		prevV.setAlpha(0.5f);

		// The picker width leaves room for the outer margin of 100, the inner padding of 40 and
		// both arrow images; with 1280 wide and 48 pixel images it is 1280-100-40-96 = 1044.
		datePicker.carefullySetWidth(kSettings.measured_screen_x -100 -40-imgw*2);
	     
		topLayout.addView(prevV);
		topLayout.addView(datePicker);
	    topLayout.addView(nextV);
        mainFrame.addView(topLayout);

		mainFrame.addView(switcher);
        addView(mainFrame);

		prevV.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View v){
            	datePicker.goLeft();
            }});
		nextV.setOnClickListener(new View.OnClickListener(){ 
            @Override
            public void onClick(View v){
            	datePicker.goRight();
            }});
        theList.setOnItemClickListener(this);

		datePicker.setOnDatePicked(new HorizontalDatePicker.DatePickItf(){ 
            @Override
			public void onDatePicked(int day){
            	daysOffset = day;
            	// Arrows are dimmed at the two ends of the seven days 0 to 6 to show that no
            	// further step is possible.
            	if (day==0){
            		prevV.setAlpha(0.5f);
            	}else{
                	prevV.setAlpha(1.0f);
            	}
            	if (day==6){
            		nextV.setAlpha(0.5f);
            	}else{
                	nextV.setAlpha(1.0f);
            	}
            	// A date change while shows are listed re-requests that channel's list for the new
            	// day; in the channel list or while waiting it only records the offset.
            	if ( viewState == VIEW_STATE_SHOWS){
            		/* show the waiting screen and request the show list */
            		viewState = VIEW_STATE_WAITING;
            		// The switcher holds the progress bar first and the list second, so
            		// showPrevious shows the progress bar and showNext shows the list.
            		switcher.showPrevious();
            		requestShowsList(selectedChannel);
            		theList.requestFocus();
            		}
            }});

		httpRequestTask channelsPlease = new httpRequestTask();
		channelsPlease.setTimeout();
		channelsPlease.addObserver (new httpRequestTask.Callback() {
	        @Override
	        public void onError(String err) { }

            @Override
            public void onComplete(String result) {
            	Log.i ("testrec","channels... onComplete ");
               	// Responses are split on the device line separator, so each channel or show must
               	// be on its own line.
               	String[] channel_lines =result.split(System.getProperty("line.separator"));
               	chanArray = new String[channel_lines.length];
               	chanNArray = new String[channel_lines.length];
               	for (int i =0;i<channel_lines.length;i++ ){
               		String[] line = channel_lines[i].split("\t");

               		// Lines without exactly two tab-separated fields become empty rows with no
               		// channel number, so positions keep matching the list rows.
               		if (line.length==2){
               			chanArray[i]=line[1]; // channel lable
               			chanNArray[i]=line[0]; // channel number
               		}else{
               			chanArray[i] = "";
               		}
               	}
            	fillChanList();
            	switcher.showNext();
          		theList.requestFocus() ;
               	}
		 });
    	channelsPlease.execute(kSettings.recorded_shows_url+"?clientid="+kSettings.clientId+"&clientpass="+kSettings.clientPass);

		// The show animation slides in from 600 pixels to the left; the hide animation is built on
		// first use because the width is only known after layout.
		aniShow = new TranslateAnimation(-600, 0, 0, 0);
		aniShow.setDuration(300);
		aniHide = null;
	}
	/**
	 * Request the show list  by making a HTTP Request to the server.
	 * 
	 * @param chanI		Channel index
	 *   
	 */
	private void requestShowsList(int chanI){
		selectedChannel = chanI;
		String targetUrl = getRequestUrl();
		if (targetUrl.isEmpty()){
			Log.i ("rectest","couldnt figure the URL");
			return;
		}
    	tittleText.setText(cont.getString (R.string.records_title) + " - "+chanArray[chanI]);
		httpRequestTask showPlease = new httpRequestTask();
		showPlease.setTimeout();
		showPlease.addObserver (new httpRequestTask.Callback() {
	        @Override
	        public void onError(String err) {
	        	// On error the show list holds a single message row, with no show behind it.
	        	showArray = new String[1];
	        	showsArray = new RecordedShow[1];
            	showArray[0] = cont.getString(R.string.err_records_http);
	    		Log.e ("IPtv","couldnt load the show list");
	    		fillShowList();
            	switcher.showNext();
          		theList.requestFocus() ;}

            @Override
            public void onComplete(String result) {
               	String[] lines =result.split(System.getProperty("line.separator"));
               	showsArray = new RecordedShow[lines.length];
               	showArray = new String[lines.length];
               	for (int i =0; i<lines.length;i++ ){
               		String[] line = lines[i].split("\t");
               		// Rows with too few fields appear as empty list entries with a null
               		// RecordedShow, which onItemClick then ignores.
               		if (line.length>4){
               			showsArray[i] = new RecordedShow("http://"+line[1]+line[2],line[4],line[3],line[0]);
               			showArray[i] =line[0]+" "+line[4];
               		}else{
               			showArray[i] = "";
               		}
               	}
            	fillShowList();
            	switcher.showNext();
                theList.requestFocus() ;
               	}
		 });
    	String req = getRequestUrl();
		showPlease.execute(req);

	}

	/** Build the show list request URL for the selected channel and day,
	 *  or an empty string if no channel is selected
	 */
	private String getRequestUrl(){
		String showRequestUrl = "";
    	// selectedChannel stays -1 until a channel is picked, and then the URL is empty so
    	// requestShowsList sends nothing.
    	if (selectedChannel>=0){
			Calendar calendar = Calendar.getInstance();
			// The offset counts days back from today, so an offset of 2 asks for the recordings of
			// the day before yesterday.
			calendar.add(Calendar.DATE, -daysOffset );
        	String dateReq = (String) DateFormat.format("yyyy-MM-dd", calendar.getTime());
        	String chanReq = chanNArray[selectedChannel];
        	showRequestUrl =kSettings.get_records_url+"?tv="+chanReq+"&date="+dateReq+"&hd=1"+"&clientid="+kSettings.clientId+"&clientpass="+kSettings.clientPass;
    	}
    	return showRequestUrl;
	}
	/** Create a list of the currently available recorded TV shows
	 */
	private void fillShowList(){
		// The old adapter is kept when showArray is empty, so the previous rows stay visible.
		theList.removeAllViewsInLayout();
		if (showArray!=null && showArray.length>0){
			ArrayAdapter<String> aa = new ArrayAdapter<String>(cont,R.layout.list_1,  showArray);
			theList.setAdapter(aa);
		}
		viewState = VIEW_STATE_SHOWS;
		theList.requestFocus() ;
	}
	/**
	 * Make a list of currently available recorded channels
	 * based on the chanArray from the HTTP Response
	 *
	 */
	private void fillChanList(){
		tittleText.setText(R.string.records_title);
		theList.removeAllViewsInLayout();
		ArrayAdapter<String> aa = new ArrayAdapter<String>(cont,R.layout.list_1,  chanArray);
		theList.setAdapter(aa);
		viewState	= VIEW_STATE_CHANNELS;
		theList.requestFocus() ;
	}
	private int daysOffset = 0; 
	private int selectedChannel = -1;
	private String[] chanArray = null;
	private String[] chanNArray = null;
	String[] showArray;
	RecordedShow[] showsArray;
	/** Handle the click event
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id){
		// In the shows state pos indexes showsArray, which has one slot for each row of showArray.
		if (viewState == VIEW_STATE_CHANNELS){
			viewState = VIEW_STATE_WAITING;
			switcher.showPrevious();
			requestShowsList(pos);}
		else if (showsArray[pos] != null){
			mEvent.onSelected(showsArray[pos].url,showsArray[pos].name,
			cont.getString(R.string._recording)+" "+
			cont.getString(R.string._from)+showsArray[pos].time+", "+
			cont.getString(R.string._length)+" "+showsArray[pos].dura+" "+
			cont.getString(R.string._min)
			);
		}
	}
	Context cont;
	private int viewState;
	private ImageView prevV;
	private ImageView nextV;
	private HorizontalDatePicker datePicker;
	private ViewSwitcher switcher;
	private ProgressBar pb1;
	private ListView theList;
	private TextView tittleText;
	/** Handle the key Events
	 * 
	 * @param event	The event to process
	 * @return	true if the event is accepted.
	 */
	public boolean handleKeyEvents(KeyEvent event){
		boolean handled = true;
		// Keys are not consumed while a request is in flight, so the caller handles them instead.
		if (viewState ==VIEW_STATE_WAITING) return false;
		switch (event.getKeyCode()) {
			///////// BACK ////////
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_DEL:
	        case KeyEvent.KEYCODE_ESCAPE:
	        	// Back from the show list returns to the channel list and reselects the channel
	        	// last opened; from the channel list it closes the dialog.
	        	if (viewState == VIEW_STATE_CHANNELS ||viewState == VIEW_STATE_WAITING ){
	        		mEvent.onCanceled();
            	}else{
	            	// Rebuilding the channel list takes the cached chanArray and makes no new
	            	// request.
	            	fillChanList();
	            	theList.setSelection(selectedChannel) ;
            	}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				datePicker.goLeft();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				datePicker.goRight();
				break;

			default :
				handled = false;
		}
		return handled;
	}
	private class RecordedShow{
		public final String url;
		public final String name;
		public final String dura;
		public final String time;
		public RecordedShow(String u, String n,String d, String t){
			url=u;
			name=n;
			dura=d;
			time=t;
		}
	}
	Animation aniShow;
	Animation aniHide;
	/** Appear - make ourselves visible and run the show animation
	 */
	public void magicallyAppear(){
		setVisibility(View.VISIBLE);
		if (kSettings.doAnimateMenus){
			startAnimation(aniShow);}
	}	
	/** Disappear - run the hide animation and make ourselves invisible
	 */
	public void magicallyDisappear(){
		// The hide animation keeps the width measured on the first call, even if the view is later
		// resized.
		if (aniHide == null){
			int thisWidth = getWidth();

			aniHide = new TranslateAnimation(0, -thisWidth, 0, 0);
			aniHide.setDuration(300);
			// The view becomes invisible only when the slide ends, so it stays drawn for the 300
			// ms animation.
			aniHide.setAnimationListener(new Animation.AnimationListener(){public void onAnimationStart(Animation animation) {}public void onAnimationRepeat(Animation animation) {} public void onAnimationEnd(Animation animation) {setVisibility(View.INVISIBLE);}});
			}
		if (kSettings.doAnimateMenus){
			startAnimation(aniHide);
			}
		else{
			// Without animation the view is hidden at once.
			setVisibility(View.INVISIBLE);
		}
	}

	public interface SimpleRecordedShowSelected {
		/** Callback function. call this to let the caller know if the
		 *  user has selected a recorded show  
		 * 
		 * @param source	URL of the recorded show source
		 * @param name		the name of the show
		 * @param text		Human readable info
		 */
			void onSelected(String source, String name, String text);
			/**
			 * Callback function call this to inform the caller that the
			 * dialog has been canceled
			 */
			void onCanceled();
		}
}
