/*
 * Lets the user pick a recorded show in three lists: a channel, one of the last seven days, then a
 * show of that channel and day. The channel list is fetched from kSettings.recorded_shows_url and
 * replaces the codes passed to newInstance; the day list is built locally. Once both a channel and
 * a day have been clicked, a show request is built from them. Its tab-separated reply is parsed
 * into parallel display and show arrays. Clicking a parsed show hides the dialog and hands its
 * URL, name and a description to the host activity, which must implement recorded_listener.
 */
package com.raldalia.IPtv;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class recorded_dialog extends DialogFragment {

	public interface recorded_listener {
		void onRecordedShowSelected(String url, String name, String description);
	}
	
	recorded_listener mListener;

	/**
	 * The host is checked on attach, so a host without recorded_listener fails here with a
	 * ClassCastException naming it, not later on a show click.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        mListener = (recorded_listener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement recorded show Listener");
	    }
	}

	 /**
	  * The channels travel in the arguments bundle and are read back in onCreate.
	  */
	 static recorded_dialog newInstance(String[] channels) {
		recorded_dialog R = new recorded_dialog();
    
	    Bundle args = new Bundle();
	    args.putStringArray("channels", channels);
	    R.setArguments(args);

	    return R;
	  }

	String[] chanArray,			// channel codes
			 dateArray,			// 7 days, [0] = today, formatted "E dd-MMM-yyyy"
			 showArray;			// shows for selected channel and day, or a hint line
	
	/**
	 * Parallel to showArray; an entry is null where its reply line had too few fields.
	 */
	RecordedShow[] showsArray;
	
	selectedAdapter<String> chanAdapter,
							dateAdapter;
	
	LinearLayout   rootLayout;
	
	TextView text1, text2, text3;
	ListView list1, list2, list3;
	
	ViewSwitcher switch1;
	
	HorizontalDatePicker datePicker;
	
	String showRequestUrl;
	
	Handler mHandler = new Handler();

	/**
	 * The show request in flight, kept so a newer request can cancel it before starting.
	 */
	httpRequestTask recordedPlease; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These codes are replaced once the fetched channel list arrives.
		chanArray = getArguments().getStringArray("channels");
	}

	private void findViews() {
		text1 = (TextView) rootLayout.findViewById(R.id.r_text1);
		list1 = (ListView) rootLayout.findViewById(R.id.r_scroll_1);

		text2 = (TextView) rootLayout.findViewById(R.id.r_text2);
		list2 = (ListView) rootLayout.findViewById(R.id.r_scroll_2);
		
		text3 = (TextView) rootLayout.findViewById(R.id.r_text3);
		list3 = (ListView) rootLayout.findViewById(R.id.r_scroll_3);

		switch1 = (ViewSwitcher) rootLayout.findViewById(R.id.r_switcher1);
		
	}

	
	
	private void doShowRequest(String url) {
		if (recordedPlease != null)
			recordedPlease.cancel(true);
		recordedPlease = new httpRequestTask();
		recordedPlease.addObserver(new httpRequestTask.Callback() {
			@Override
			public void onError(String err) {
				Log.e("recorded_dialog", "http request error: " + err);
			}
			@Override
			public void onComplete(String r) {
				// Splits on the platform line separator, which is a newline on Android.
				String [] lines = r.split(System.getProperty("line.separator"));
				showsArray = new RecordedShow[lines.length];
				showArray = new String[lines.length];
				for (int i=0; i<lines.length; i++) {
					String[] line = lines[i].split("\t");
					if (line.length > 4) {
						showsArray[i] = new RecordedShow("http://" + line[1] + line[2], line[4], line[3], line[0]);
						showArray[i] = line[0] + line[4];
					} else {
						Log.e("recorded_dialog", "boom - " + lines[i]);
						showArray[i] = "";
					}
				}
				Log.i("recorded_dialog", "lines.length = " + lines.length + " lines[0]="+lines[0]);
				// Switches back to child 1 before the new list is attached.
				switch1.setDisplayedChild(1);
				fillContentList();
			}
		});
		recordedPlease.execute(url);

	}

	/**
	 * Builds showRequestUrl only when both a channel and a day are selected; otherwise it returns
	 * false and changes nothing. The day index counts back from today, matching fillDateList, so
	 * index 2 asks for the date two days ago as yyyy-MM-dd. The channel code is the first tab
	 * field of its line. It also clears the show list and switches to child 0 while the request
	 * runs.
	 */
	private boolean getShowRequestURL() {
		boolean res = false;
		if (chanAdapter != null && dateAdapter != null) {
			int mySel1 = chanAdapter.getSeletedPos();
			int mySel2 = dateAdapter.getSeletedPos();
			if (mySel1 >= 0 && mySel2 >= 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_MONTH, -mySel2);
				String dateReq = (String) DateFormat.format("yyyy-MM-dd", calendar.getTime());
				String chanReq = chanArray[mySel1].split("\t")[0];
				showRequestUrl = kSettings.get_records_url + "?tv=" + chanReq + "&date=" + dateReq;
				Log.i("recorded_dialog","request = "+showRequestUrl);
				list3.removeAllViewsInLayout();
				switch1.setDisplayedChild(0);
				res = true;
			}
		}
		return res;
	}
	
	private Runnable runShowRequest = new Runnable() { 
		
		@Override
		public void run() {
			// Nothing is requested while the dialog is hidden.
			if (getDialog().isShowing()) {
				if (getShowRequestURL()) {
					doShowRequest(showRequestUrl);
				}
			}
		} 
	};

	private void reactOnSelecion() {
				// Runs the request step right away, inside the click handler.
				runShowRequest.run();
	}

	/**
	 * A failed fetch is ignored and the channel list stays empty; on success the reply lines
	 * become chanArray and the list takes focus.
	 */
	private void prepareChanList() {		
		httpRequestTask channelsPlease = new httpRequestTask();
		channelsPlease.addObserver(new httpRequestTask.Callback() {
			@Override
			public void onError(String err) {
			}
			@Override
			public void onComplete(String r) {
				chanArray = r.split(System.getProperty("line.separator"));
				fillChanList();
				list1.requestFocus();
			}
		});
		channelsPlease.execute(kSettings.recorded_shows_url);	
	}

	private void fillChanList() {
		chanAdapter = new selectedAdapter<String>(getActivity(),
				R.layout.list_2, chanArray);
		chanAdapter.setNotifyOnChange(true);
		list1.setAdapter(chanAdapter);
		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the clicked channel so getShowRequestURL can read it, then tries the
				// request.
				chanAdapter.setSelectedPos(position);
				reactOnSelecion();
			}
		});
	}

	private void fillDateList() {
		// Index 0 is today and each later index one day earlier, seven days in all.
		dateArray = new String[7];
		Calendar calendar = Calendar.getInstance();
		for(int i=0; i<dateArray.length; i++) {
			dateArray[i] = (String) DateFormat.format("E dd-MMM-yyyy", calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		dateAdapter = new selectedAdapter<String>(getActivity(), R.layout.list_2, dateArray);
		list2.setAdapter(dateAdapter);
		list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dateAdapter.setSelectedPos(position);
				reactOnSelecion();
			}
		});
	}

	/**
	 * Runs at creation and after each completed request; before any reply showArray is null and a
	 * single hint row is shown instead.
	 */
	private void fillContentList() {
		if (getDialog().isShowing()) {
			if (showArray == null) {
				showArray = new String[1];
				showArray[0] = "Изберете дата/канал на записа";
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_1, showArray);
			list3.setAdapter(adapter);
			list3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// hint lines and unparsed lines have no show behind them
					if (showsArray == null || position >= showsArray.length || showsArray[position] == null)
						return;
					// Hides rather than dismisses, so the fragment keeps its lists and selections
					// for the next showing.
					getDialog().hide();
					mListener.onRecordedShowSelected(showsArray[position].url, 
													 showsArray[position].name, 
													 "Запис от " + showsArray[position].time + ", дължина " + 
																   showsArray[position].dura + "мин.");
				}
			});
		}
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootLayout = (LinearLayout) inflater.inflate(R.layout.recorded_layout, null);

        Drawable bg = getResources().getDrawable(R.drawable.main_background); 
        getDialog().getWindow().setBackgroundDrawable(bg);

        // Views must be found before anything below touches the lists or the switcher.
        findViews();

		switch1.setDisplayedChild(1);

		getDialog().setTitle("Записани предавания");
		
        // The channel fetch is asynchronous and fills its list later; the day and show lists are
        // ready at once.
        prepareChanList();
        fillDateList();
        fillContentList();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// DEL hides the dialog as BACK does; since false is returned, the dialog's own key
				// handling still sees every key.
				if (keyCode == KeyEvent.KEYCODE_DEL ||
					keyCode == KeyEvent.KEYCODE_BACK) {
					getDialog().hide();
				}
				mHandler.removeCallbacks(runShowRequest);
				return false;
			}        	
        });
        

        rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		rootLayout.setSystemUiVisibility(LinearLayout.SYSTEM_UI_FLAG_LOW_PROFILE | 
									 LinearLayout.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
						             LinearLayout.SYSTEM_UI_FLAG_FULLSCREEN);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getDialog().getWindow().setDimAmount((float) 75.0);
		
		return rootLayout;
	}

	/**
	 * Immutable holder for one parsed reply line.
	 */
	private class RecordedShow {
		public RecordedShow(String url, String name, String dura, String time) {
			this.url = url;
			this.name = name;
			this.dura = dura;
			this.time = time;
		}
		public final String url;
		public final String name;
		public final String dura;
		public final String time;
	}


}
