/*
 * Runs the TV screen: it loads the channel list, plays the chosen entry through one MediaPlayer
 * drawn on surfaceView1, and stacks the menu, recent list, number entry, recordings, radio,
 * timeshift and Home TV views in mainFrame. Every remote key goes through dispatchKeyEvent and
 * routeKey, which hand it to whichever overlay is up, or else use it to change channel. The mode
 * field tells the player callbacks, the idle timer and the HDMI poll what is playing. playingUrl
 * and surfaceReady let playback wait until the surface exists. A single Handler drives the service
 * heartbeat, HDMI polling, idle shutdown, recording progress and delayed channel switches, and
 * onDestroy cancels them all.
 */
package com.raldalia.IPtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * The launcher activity: loads the channel list, plays the current channel on surfaceView1 and
 * shows viewMainDialog over it; the other dialogs and views of the app are opened from here.
 */
public class ActivityMain extends Activity implements kChannelList.channelListCallback, viewMainDialog.mainViewEvents,
		SurfaceHolder.Callback, NumbersInputView.NumbersInputDoneListener, recentList.RecentChannelsListener,
		SettingsDialogFragment.settingsCallback, ProgramInfoDialog.CallbackRequest,
		SimpleRecordedDialogView.SimpleRecordedShowSelected, radioListView2.radioSelectEvents,
		TShiftControlsView.TshiftControlsItf, bsnetTvDialog.BsnettvDialogItf {

	/**
	 * Values of mode: what the player is showing now, which decides how keys, player callbacks,
	 * the idle timer and the HDMI poll behave.
	 */
	private static final int MODE_CHANNEL = 0, MODE_RECORDING = 1, MODE_RADIO = 2, MODE_HOMETV = 3, MODE_IDLE = 4;
	/**
	 * Handler periods in milliseconds: service heartbeat, HDMI poll, recording progress refresh,
	 * and how often to check again whether the radio list has finished loading.
	 */
	private static final int ALIVE_MS = 5000, HDMI_POLL_MS = 1000, PROGRESS_MS = 1000, RADIO_WAIT_MS = 200;
	/**
	 * SEEK_STEP_MS is the rewind and forward jump of 30 s; MAX_RECENT caps recentChannels.
	 */
	private static final int SEEK_STEP_MS = 30000, MAX_RECENT = 10;
	/**
	 * Packages started from the menu through the package manager's launch intent.
	 */
	private static final String XBMC_PACKAGE = "org.xbmc.xbmc", YOUTUBE_PACKAGE = "com.google.android.youtube",
			FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * Created on the UI thread, so every runnable posted to it runs there and may touch views.
	 */
	private final Handler handler = new Handler();
	private RelativeLayout mainFrame;
	private SurfaceView surface;
	private SurfaceHolder holder;
	/**
	 * Set by the SurfaceHolder callbacks; while it is false, playUrl only records the URL and
	 * surfaceCreated starts it later.
	 */
	private boolean surfaceReady = false;
	/**
	 * Null when nothing plays; stopPlayer releases it and each playUrl creates a new one.
	 */
	MediaPlayer player;
	/**
	 * The last URL asked for, kept so that surfaceCreated can start it again after the surface
	 * returns.
	 */
	String playingUrl;
	private int mode = MODE_CHANNEL;
	/**
	 * List index of the last ordinary channel played (never the Home TV entry); Back from
	 * recordings, radio, Home TV and idle returns to it.
	 */
	private int playingIndex = 0;
	/**
	 * False until a load succeeds; keys and the idle timer do nothing until then, and the load
	 * that sets it also starts playback.
	 */
	private boolean listReady = false;
	/**
	 * Set when the additional settings open; the next showMenu rebuilds the menu instead of only
	 * updating it.
	 */
	private boolean menuStale = false;
	/**
	 * Last value read from kSettings.getHdmiStatus, compared with each new poll to detect a
	 * change.
	 */
	private int hdmiStatus = 0;

	private viewMainDialog mainView;
	private ChannelToast chToast;
	private NumbersInputView numbersView;
	private recentList recentView;
	/**
	 * Most recent first, no repeats, at most MAX_RECENT entries; filled only by playChannel.
	 */
	private final LinkedList<channelInfo> recentChannels = new LinkedList<channelInfo>();
	private kDebugLog debugLog;
	private TextView subtitlesText;
	private TShiftControlsView tshiftView;
	private SimpleRecordedDialogView recordedView;
	private radioList radios;
	private radioListView2 radioView;
	private bsnetTvDialog homeDialog;
	private View playbackControls;
	private SeekBar seekBar;
	private TextView timeText;
	/**
	 * Index to play when runFutureShow fires; only the latest request is kept.
	 */
	private int futureChannel;
	/**
	 * Position in ms where the next prepared recording seeks; zero plays it from the start.
	 */
	private int resumeAt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen size is stored first because onVideoSize later fits the picture into it.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		kSettings.measured_screen_x = dm.widthPixels;
		kSettings.measured_screen_y = dm.heightPixels;
		kSettings.readSettings(this);
		kSettings.dumpBuildInfos(this);
		// kChannelList reads its favourite lists from this context's preferences, so this must run
		// before loadChannelList.
		kChannelList.setContext(this);

		setContentView(R.layout.activity_main);
		mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);
		surface = (SurfaceView) findViewById(R.id.surfaceView1);
		holder = surface.getHolder();
		// The callbacks set surfaceReady; a channel started before the surface exists waits for
		// it.
		holder.addCallback(this);
		subtitlesText = (TextView) findViewById(R.id.subtitlesTextView);
		debugLog = new kDebugLog((TextView) findViewById(R.id.textView1));
		setupPlaybackControls();
		chToast = new ChannelToast(this);
		// Added after the layout's own views so the toast draws over them; setupTimeshift inserts
		// its bar just beneath it.
		mainFrame.addView(chToast, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		applySettings();

		// The service is started and then told by broadcast that the app is up; runAlive repeats a
		// heartbeat every ALIVE_MS after that.
		startService(new Intent(this, Serv1.class));
		tellService(Serv1.MSG_TVAPP_STARTED, null);
		handler.postDelayed(runAlive, ALIVE_MS);
		handler.postDelayed(runHdmiCheck, HDMI_POLL_MS);
		// Arms the idle timer; every key press arms it again.
		resetIdle();
		loadChannelList();
	}

	/**
	 * Shows what the settings turn on or off: clock, debug log, vendor logo, subtitle size.
	 */
	private void applySettings() {
		findViewById(R.id.analogClock1).setVisibility(kSettings.doShowAnalogClock ? View.VISIBLE : View.GONE);
		findViewById(R.id.textView1).setVisibility(kSettings.doDisplayDebug ? View.VISIBLE : View.GONE);
		debugLog.maxLines = kSettings.doDisplayDebug ? 7 : 0;
		ImageView logo = (ImageView) findViewById(R.id.bsnet_logo);
		if (kSettings.doShowLogos) logo.setImageDrawable(kSettings.vendor.getLogo());
		logo.setVisibility(kSettings.doShowLogos ? View.VISIBLE : View.GONE);
		subtitlesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSettings.subtitlesFontSize);
	}

	private void loadChannelList() {
		// Keys are ignored until onChannelListReady runs, and that run counts as a first load, so
		// it restores lastCmd and starts playback again.
		listReady = false;
		TheChannelList.init(kSettings.channellist_url, this);
	}

	@Override
	public void onChannelListReady() {
		kChannelList list = TheChannelList.channels;
		// An empty list leaves listReady as it was and builds no menu, so on a first load the keys
		// stay ignored.
		if (list.size() == 0) {
			Toast.makeText(this, R.string.err_emty_channel_list, Toast.LENGTH_LONG).show();
			return;
		}
		boolean first = !listReady;
		listReady = true;
		// The saved channel is restored only on a first load and only while a channel is on; an
		// out-of-range lastCmd falls back to 0, so lastCmd 12 with 10 entries selects entry 0.
		if (first && mode == MODE_CHANNEL) list.setCurrent(kSettings.lastCmd < list.size() ? kSettings.lastCmd : 0);
		buildMainView();
		mainView.magicallyAppear();
		// Later reloads, after settings or favourites change, rebuild the menu but leave the
		// current stream playing.
		if (first && mode == MODE_CHANNEL) playChannel(list.getCurrent());
	}

	@Override
	public void onChannelListError(String err) {
		Log.e("IPtv", "channel list error: " + err);
		Toast.makeText(this, R.string.err_no_connectivity, Toast.LENGTH_LONG).show();
	}

	/**
	 * A new menu on the list as it is now, over everything else; it keeps the current channel.
	 */
	private void buildMainView() {
		kChannelList list = TheChannelList.channels;
		// A first menu is shown; a rebuilt one keeps the visibility of the menu it replaces.
		boolean visible = mainView == null || mainView.getVisibility() == View.VISIBLE;
		// init fills a new view from whole arrays of names and shows, so the old view is removed
		// rather than refreshed.
		if (mainView != null) mainFrame.removeView(mainView);
		mainView = new viewMainDialog(this);
		mainView.init(list.getNames(), list.getShowsNow(), list.getShowsLater(), list.getCurrent());
		mainView.addListener(this);
		// Added last, so it draws above every view already in mainFrame.
		mainFrame.addView(mainView);
		mainView.update(null, null, list.getCurrent());
		mainView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		menuStale = false;
	}

	private void showMenu() {
		// When stale, the menu is rebuilt from the list; otherwise only its selection moves to the
		// current channel.
		if (menuStale) buildMainView();
		else mainView.update(null, null, TheChannelList.channels.getCurrent());
		mainView.magicallyAppear();
	}

	private boolean menuShown() {
		return mainView != null && mainView.getVisibility() == View.VISIBLE;
	}

	// ---- playing ----

	/**
	 * Plays channel index of the list: the toast, the service, timeshift controls and lastCmd
	 * follow it. The Home TV channel opens its dialog instead.
	 */
	void playChannel(int index) {
		kChannelList list = TheChannelList.channels;
		channelInfo ch = list.getChannelInfo(index);
		list.setCurrent(index);
		// The Home TV entry still becomes current, but playingIndex, lastCmd and the recent list
		// are untouched, so cancelling its dialog returns to the channel that was playing before.
		if (ch.hasFlag(channelInfo.CH_FLAG_HOMETV)) {
			showHomeTv(ch);
			return;
		}
		playingIndex = index;
		kSettings.lastCmd = index;
		// Persisted so that the next start resumes on this channel.
		kSettings.writeSettings(this);
		// Any earlier occurrence (by equals) is removed and the channel goes to the front; with 10
		// entries held, an 11th new channel pushes out the oldest.
		recentChannels.remove(ch);
		recentChannels.addFirst(ch);
		if (recentChannels.size() > MAX_RECENT) recentChannels.removeLast();
		chToast.showMe(ch.name, ch.showNow);
		// The service is told only about entries that have a streamer address.
		if (!ch.ip.isEmpty()) tellService(Serv1.MSG_TVAPP_GOT_STREAMER, ch.ip);
		// Done before playUrl so the timeshift bar belongs to the new channel.
		setupTimeshift(ch);
		playUrl(ch.getUrl(), MODE_CHANNEL);
	}

	private void setupTimeshift(channelInfo ch) {
		// The previous channel's bar always goes; a new one is made only for channels with
		// timeshift data while timeshift is enabled.
		if (tshiftView != null) mainFrame.removeView(tshiftView);
		tshiftView = null;
		if (ch.tsInfo == null || !kSettings.doEnableTimeShift) return;
		tshiftView = new TShiftControlsView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Inserting at the toast's index puts the bar just beneath the toast in drawing order.
		mainFrame.addView(tshiftView, mainFrame.indexOfChild(chToast), lp);
		tshiftView.init(ch, this);
	}

	/**
	 * Starts url on the surface (or as sound for the radio); false when the player refuses it.
	 */
	boolean playUrl(String url, int newMode) {
		// Only one MediaPlayer exists at a time; stopPlayer also saves the recording position when
		// a recording is being left.
		stopPlayer();
		mode = newMode;
		playingUrl = url;
		// Returns true with nothing started; surfaceCreated calls back here with playingUrl and
		// mode.
		if (!surfaceReady) return true;
		player = new MediaPlayer();
		// Radio is sound only, so no display is attached.
		if (mode != MODE_RADIO) player.setDisplay(holder);
		player.setOnPreparedListener(onPrepared);
		player.setOnErrorListener(onError);
		player.setOnInfoListener(onInfo);
		player.setOnCompletionListener(onCompletion);
		player.setOnVideoSizeChangedListener(onVideoSize);
		player.setOnTimedTextListener(onTimedText);
		try {
			player.setDataSource(url);
			// Preparation is asynchronous: onPrepared starts playback and onError reports a
			// failure.
			player.prepareAsync();
		} catch (Exception e) {
			debugLog.push("player: " + e.getMessage());
			// An exception from setDataSource or prepareAsync goes through the same error listener
			// as a playback error, so the user gets the same toast or radio status.
			onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return false;
		}
		debugLog.push("playing " + url);
		return true;
	}

	private void stopPlayer() {
		// Progress updates are cancelled first because runProgress reads the player.
		handler.removeCallbacks(runProgress);
		if (player == null) return;
		// Saved before release, while the position can still be read.
		if (mode == MODE_RECORDING) saveProgress();
		player.release();
		player = null;
		subtitlesText.setText("");
	}

	private final MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
				// Each timed-text track found is selected so that subtitles reach onTimedText; a
				// player that cannot list its tracks throws, and playback goes on without
				// subtitles.
				for (int i = 0; i < tracks.length; i++)
					if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) mp.selectTrack(i);
			} catch (RuntimeException e) {
				Log.i("IPtv", "no subtitles: " + e);
			}
			if (mode == MODE_RECORDING) {
				// The seek bar's range is the duration in ms, so its progress values are
				// positions.
				seekBar.setMax(mp.getDuration());
				if (resumeAt > 0) mp.seekTo(resumeAt);
				handler.post(runProgress);
			}
			mp.start();
			if (mode == MODE_RADIO && radioView != null) radioView.updateStatusText(radioListView2.ST_TEXT.ST_PLAYING, "");
		}
	};

	private final MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			debugLog.push("player error " + what + "/" + extra);
			if (mode == MODE_RADIO && radioView != null) radioView.updateStatusText(radioListView2.ST_TEXT.ST_ERROR, "" + what);
			else Toast.makeText(ActivityMain.this, R.string.err_streamer, Toast.LENGTH_SHORT).show();
			// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
			// for it as well.
			return true;
		}
	};

	private final MediaPlayer.OnInfoListener onInfo = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			debugLog.push("player info " + what + "/" + extra);
			// Info events are only logged; false leaves them unhandled.
			return false;
		}
	};

	private final MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Home TV plays a series of items: when one ends, the dialog supplies the URL of the
			// next.
			if (mode == MODE_HOMETV && homeDialog != null) playUrl(homeDialog.getNextPlayable(), MODE_HOMETV);
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener onVideoSize = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Fits the video into the measured screen and keeps its aspect ratio; comparing cross
			// products avoids a division. A 1920x800 video on 1280x720 gives 1920*720 > 800*1280,
			// so the size is 1280 wide by 1280*800/1920 = 533 high.
			if (!kSettings.doResizeSurface || width <= 0 || height <= 0) return;
			int sx = kSettings.measured_screen_x, sy = kSettings.measured_screen_y;
			RelativeLayout.LayoutParams lp = width * sy > height * sx
					? new RelativeLayout.LayoutParams(sx, sx * height / width)
					: new RelativeLayout.LayoutParams(sy * width / height, sy);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surface.setLayoutParams(lp);
		}
	};

	private final MediaPlayer.OnTimedTextListener onTimedText = new MediaPlayer.OnTimedTextListener() {
		@Override
		public void onTimedText(MediaPlayer mp, TimedText text) {
			// A null text clears the subtitle line.
			subtitlesText.setText(text == null ? "" : text.getText());
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		surfaceReady = true;
		// Starts, in the same mode, a URL that was asked for while there was no surface or that
		// was stopped when the surface was destroyed.
		if (playingUrl != null && player == null) playUrl(playingUrl, mode);
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		surfaceReady = false;
		// The player draws on this surface, so it is released with it; playingUrl stays set for
		// surfaceCreated.
		stopPlayer();
	}

	// ---- keys ----

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are acted on; key-up events go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// In idle mode any key only wakes the box: it replays the last channel and the key
			// itself is consumed.
			if (mode == MODE_IDLE) {
				resetIdle();
				chToast.hideNow();
				playChannel(playingIndex);
				return true;
			}
			resetIdle();
			if (routeKey(event.getKeyCode(), event)) return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Gives a key to the view that is up, or acts on it for the channel; false leaves it to the
	 * focused view.
	 */
	private boolean routeKey(int keyCode, KeyEvent event) {
		// The order decides who gets the key: a visible Home TV dialog, the recordings list, the
		// radio list, the menu, the recent list, recording or Home TV playback, the timeshift bar,
		// and finally the channel keys.
		if (!listReady) return false;
		if (homeDialog != null && homeDialog.getVisibility() == View.VISIBLE) return homeDialog.handleKeyEvents(event);
		if (recordedView != null) return recordedView.handleKeyEvents(event);
		if (radioView != null) return radioView.handleKeyEvent(event);
		if (menuShown()) return mainView.handleKeyDown(keyCode, event);
		if (recentView != null) return recentKey(keyCode);
		if (mode == MODE_RECORDING) return recordingKey(keyCode);
		// While a Home TV item plays with its dialog hidden, Back stops it and shows the dialog
		// again.
		if (mode == MODE_HOMETV && homeDialog != null && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			stopPlayer();
			homeDialog.setVisibility(View.VISIBLE);
			return true;
		}
		// Timeshift keys reveal the bar and are handled by it.
		if (tshiftView != null && TShiftControlsView.isHandled(keyCode)) {
			tshiftView.setVisibility(View.VISIBLE);
			return tshiftView.handleKeyDown(keyCode, event);
		}
		int n = TheChannelList.channels.size();
		switch (keyCode) {
		case KeyEvent.KEYCODE_CHANNEL_UP:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up wraps forward from playingIndex: with 20 entries, index 19 goes to 0.
			playChannel((playingIndex + 1) % n);
			return true;
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Adding n before the modulo keeps the result non-negative: from 0 with 20 entries, (0
			// + 20 - 1) % 20 = 19.
			playChannel((playingIndex + n - 1) % n);
			return true;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
			showMenu();
			return true;
		case KeyEvent.KEYCODE_LAST_CHANNEL:
			showRecent();
			return true;
		default:
			// Digit key codes are consecutive, so subtracting KEYCODE_0 gives the digit.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				numberInput(keyCode - KeyEvent.KEYCODE_0);
				return true;
			}
		}
		return false;
	}

	private void numberInput(int digit) {
		// The entry view is created on the first digit, with its range running from 1 to the
		// highest channel number in the list; later digits go to the same view until it reports
		// success or failure.
		if (numbersView == null) {
			numbersView = new NumbersInputView(this);
			numbersView.min = 1;
			for (int i = 0; i < TheChannelList.channels.size(); i++)
				numbersView.max = Math.max(numbersView.max, TheChannelList.channels.getChannelInfo(i).getNumber());
			numbersView.addCallbacks(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mainFrame.addView(numbersView, lp);
		}
		numbersView.newInput(digit);
	}

	private void numberInputDone() {
		// Forgetting the view makes the next digit start a new entry.
		mainFrame.removeView(numbersView);
		numbersView = null;
	}

	@Override
	public void onNumberInputSuccess(int number) {
		numberInputDone();
		// The first entry whose number matches is played; if none matches, a toast is shown.
		for (int i = 0; i < TheChannelList.channels.size(); i++) {
			if (TheChannelList.channels.getChannelInfo(i).getNumber() == number) {
				playChannel(i);
				return;
			}
		}
		Toast.makeText(this, R.string.toast_no_such_channel, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNumberInputFail() {
		numberInputDone();
		Toast.makeText(this, R.string.toast_no_such_channel, Toast.LENGTH_SHORT).show();
	}

	private void showRecent() {
		// At least two entries are needed: the current channel and one before it.
		if (recentChannels.size() < 2) return;
		recentView = new recentList(this);
		recentView.addCallbacks(this);
		mainFrame.addView(recentView);
		recentView.setData(recentChannels.toArray(new channelInfo[0]));
		recentView.doMagic();
	}

	/**
	 * Every key is consumed while the recent list is up; keys not listed here go to postpone.
	 */
	private boolean recentKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			recentView.selectPrev();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_LAST_CHANNEL:
			recentView.selectNext();
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			recentView.selectCurrentNow();
			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			onRecentCanceled();
			break;
		default:
			recentView.postpone();
		}
		return true;
	}

	@Override
	public void onRecentSelected(int pos) {
		// The entry is matched back to a list index by identity, or by number and URL when a
		// reload has made new objects; if nothing matches, nothing plays.
		channelInfo ch = recentChannels.get(pos);
		onRecentCanceled();
		for (int i = 0; i < TheChannelList.channels.size(); i++) {
			channelInfo c = TheChannelList.channels.getChannelInfo(i);
			if (c == ch || (c.number.equals(ch.number) && c.getUrl().equals(ch.getUrl()))) {
				playChannel(i);
				return;
			}
		}
	}

	@Override
	public void onRecentCanceled() {
		mainFrame.removeView(recentView);
		recentView = null;
	}

	// ---- the menu ----

	@Override
	public void onMainViewItemSelected(int itemID) {
		kChannelList list = TheChannelList.channels;
		// Item IDs at or above RET_VALUE_INFO_REQUESTED ask for the info of entry itemID minus
		// that value; other non-negative IDs are entries to play; the rest go to the command
		// switch.
		if (itemID >= viewMainDialog.RET_VALUE_INFO_REQUESTED) {
			int index = itemID - viewMainDialog.RET_VALUE_INFO_REQUESTED;
			ProgramInfoDialog info = new ProgramInfoDialog();
			info.setChannelInfo(list.getChannelInfo(index), index);
			info.setCallback(this);
			info.show(getFragmentManager(), "info");
			return;
		}
		if (itemID >= 0) {
			mainView.magicallyDisappear();
			playChannel(itemID);
			return;
		}
		switch (itemID) {
		case viewMainDialog.RET_VALUE_ADD_FAVORITE:
			kSettings.lastCmd = playingIndex = list.getCurrent(); // the list keeps the current channel where it moved
			kSettings.writeSettings(this);
			buildMainView();
			break;
		case viewMainDialog.RET_VALUE_BSNETTV:
			playChannel(list.getCurrent());
			break;
		case viewMainDialog.RET_VALUE_RECORDED:
			showRecorded();
			break;
		case viewMainDialog.RET_VALUE_RADIO:
			if (radios == null) radios = new radioList();
			// Runs at once and then reschedules itself every RADIO_WAIT_MS until the radio list is
			// complete.
			waitForRadios.run();
			break;
		case viewMainDialog.RET_VALUE_SHOW_SETTINGS:
			SettingsDialogFragment settings = new SettingsDialogFragment();
			settings.setCallbacks(this);
			settings.show(getFragmentManager(), "settings");
			break;
		case viewMainDialog.RET_VALUE_UPDATE_CHECK:
			checkForUpdate();
			break;
		case viewMainDialog.RET_VALUE_SHOWHELP:
			showHelp();
			break;
		case viewMainDialog.RET_VALUE_SHOW_XBMC:
			startOtherApp(XBMC_PACKAGE);
			break;
		case viewMainDialog.RET_VALUE_SHOW_YOUTUBE:
			startOtherApp(YOUTUBE_PACKAGE);
			break;
		case viewMainDialog.RET_VALUE_SHOW_FACEBOOK:
			startOtherApp(FACEBOOK_PACKAGE);
			break;
		default:
			Log.i("IPtv", "menu result " + itemID);
		}
	}

	@Override
	public void onMainViewCanceled() {
		mainView.magicallyDisappear();
	}

	@Override
	public void onFutureShowRequested(int itemID, int delay) {
		futureChannel = itemID;
		handler.removeCallbacks(runFutureShow);
		// The delay is given in seconds; a new request replaces any pending one.
		handler.postDelayed(runFutureShow, delay * 1000L);
	}

	@Override
	public void requestShow(int chan, int seconds) {
		onFutureShowRequested(chan, seconds);
	}

	private final Runnable runFutureShow = new Runnable() {
		@Override
		public void run() {
			// Checked when the timer fires, since the list may have shrunk in the meantime.
			if (futureChannel < TheChannelList.channels.size()) playChannel(futureChannel);
		}
	};

	// ---- recordings ----

	private void showRecorded() {
		mainView.magicallyDisappear();
		recordedView = new SimpleRecordedDialogView(this);
		recordedView.setListeners(this);
		mainFrame.addView(recordedView);
		recordedView.magicallyAppear();
	}

	private void closeRecorded() {
		mainFrame.removeView(recordedView);
		recordedView = null;
	}

	@Override
	public void onSelected(final String source, final String name, String text) {
		closeRecorded();
		if (tshiftView != null) tshiftView.setVisibility(View.GONE);
		chToast.showMe(name, text);
		// A stored position above zero offers a choice between resuming and starting over;
		// resumeAt is reset first so that a value from an earlier recording is not used.
		final int kept = kSettings.getRecentProgress(source, name, this);
		resumeAt = 0;
		if (kept <= 0) {
			playRecording(source);
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.continue_question)
			.setPositiveButton(R.string.from_last_time, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					resumeAt = kept;
					playRecording(source);
				}
			})
			.setNegativeButton(R.string.from_begining, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					playRecording(source);
				}
			})
			.show();
	}

	@Override
	public void onCanceled() {
		recordedView.magicallyDisappear();
		closeRecorded();
	}

	private void playRecording(String url) {
		playbackControls.setVisibility(View.VISIBLE);
		seekBar.setProgress(0);
		playUrl(url, MODE_RECORDING);
	}

	private void setupPlaybackControls() {
		playbackControls = findViewById(R.id.playback_controls_layout);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		timeText = (TextView) findViewById(R.id.timeTextView);
		findViewById(R.id.pause_img_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pauseResume();
			}
		});
		findViewById(R.id.rwnd_img_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				seekBy(-SEEK_STEP_MS);
			}
		});
		findViewById(R.id.ffwd_img_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				seekBy(SEEK_STEP_MS);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only drags by the user seek; showProgress's setProgress calls also arrive here,
				// with fromUser false.
				if (fromUser && player != null) player.seekTo(progress);
			}
			public void onStartTrackingTouch(SeekBar bar) {
			}
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	private void pauseResume() {
		if (player == null) return;
		if (player.isPlaying()) player.pause();
		else player.start();
		((ImageView) findViewById(R.id.pause_img_btn)).setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void seekBy(int ms) {
		if (player == null) return;
		// Clamped to the range from 0 to the duration: at 0:20 a step of -30 s lands at 0.
		int to = Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + ms));
		player.seekTo(to);
		showProgress(to);
	}

	private void saveProgress() {
		kSettings.saveCurrentProgress(player.getCurrentPosition(), this);
	}

	private void showProgress(int pos) {
		seekBar.setProgress(pos);
		timeText.setText(clock(pos) + " / " + clock(player.getDuration()));
	}

	private static String clock(int ms) {
		// For 3,725,000 ms: 3725 s gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so the
		// text is 1:02:05.
		int s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	private final Runnable runProgress = new Runnable() {
		@Override
		public void run() {
			if (player == null) return;
			showProgress(player.getCurrentPosition());
			// The position is saved every PROGRESS_MS so that a resume point exists even if
			// playback is not stopped cleanly.
			saveProgress();
			handler.postDelayed(this, PROGRESS_MS);
		}
	};

	private boolean recordingKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			// Back leaves the recording and returns to the last channel.
			stopPlayer();
			playbackControls.setVisibility(View.GONE);
			playChannel(playingIndex);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			pauseResume();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			seekBy(-SEEK_STEP_MS);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			seekBy(SEEK_STEP_MS);
			return true;
		}
		return false;
	}

	// ---- radio ----

	private final Runnable waitForRadios = new Runnable() {
		@Override
		public void run() {
			// Polled instead of called back; complete is read from the radio list each time.
			if (!radios.complete) {
				handler.postDelayed(this, RADIO_WAIT_MS);
				return;
			}
			mainView.magicallyDisappear();
			radioView = new radioListView2(ActivityMain.this);
			radioView.init(radios, ActivityMain.this);
			mainFrame.addView(radioView);
		}
	};

	@Override
	public void onRadioSelected(String url, String name) {
		if (tshiftView != null) tshiftView.setVisibility(View.GONE);
		playUrl(url, MODE_RADIO);
	}

	@Override
	public void onCancelRadioView() {
		mainFrame.removeView(radioView);
		radioView = null;
		// Closing the radio list returns to live TV on the last channel.
		playChannel(playingIndex);
	}

	// ---- timeshift ----

	@Override
	public boolean OnPlaybackRequested(String url) {
		// An empty URL means a return to live: the last channel's own stream is played.
		if (url.isEmpty()) return playUrl(TheChannelList.channels.getChannelInfo(playingIndex).getUrl(), MODE_CHANNEL);
		return playUrl(url, MODE_CHANNEL);
	}

	@Override
	public boolean OnTshiftPlayPause() {
		if (player == null) return false;
		pauseResume();
		return true;
	}

	@Override
	public void OnTshiftError() {
		tshiftView.setVisibility(View.GONE);
		debugLog.push("timeshift error");
	}

	// ---- Home TV ----

	private void showHomeTv(channelInfo ch) {
		if (mainView != null) mainView.magicallyDisappear();
		if (homeDialog != null) mainFrame.removeView(homeDialog);
		homeDialog = new bsnetTvDialog(this, this, ch.getUrl());
		mainFrame.addView(homeDialog);
	}

	@Override
	public void onBsnettvDialogSelect(String url) {
		// Hidden rather than removed, so that Back during playback can show it again.
		homeDialog.setVisibility(View.INVISIBLE);
		if (tshiftView != null) tshiftView.setVisibility(View.GONE);
		playUrl(url, MODE_HOMETV);
	}

	@Override
	public void onBsnettvDialogCanceled() {
		mainFrame.removeView(homeDialog);
		homeDialog = null;
		playChannel(playingIndex);
	}

	// ---- settings ----

	@Override
	public void onClientIdDialogShow() {
		final View v = getLayoutInflater().inflate(R.layout.password_prompt_layout, null);
		((EditText) v.findViewById(R.id.edit_client_id)).setText(kSettings.clientId);
		new AlertDialog.Builder(this)
			.setTitle(R.string.password_prompt)
			.setView(v)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String id = ((EditText) v.findViewById(R.id.edit_client_id)).getText().toString().trim();
					// The id must have exactly clientIdLength characters after trimming; otherwise
					// nothing is saved and the dialog closes with a toast.
					if (id.length() != kSettings.clientIdLength) {
						Toast.makeText(ActivityMain.this, R.string.err_clientid_length, Toast.LENGTH_LONG).show();
						return;
					}
					kSettings.clientId = id;
					kSettings.clientPass = ((EditText) v.findViewById(R.id.edit_client_pass)).getText().toString();
					kSettings.writeSettings(ActivityMain.this);
					// The list is reloaded with the new credentials, which counts as a first load
					// again.
					loadChannelList();
				}
			})
			.setNegativeButton(R.string.Cancel, null)
			.show();
	}

	@Override
	public void onChannelListChanged() {
		kSettings.lastCmd = TheChannelList.channels.getCurrent(); // a new favourite may have moved it
		applySettings();
		// Because the reload counts as a first load, it restores lastCmd and restarts playback on
		// that channel.
		loadChannelList();
	}

	@Override
	public void pleaseRestart() {
		recreate();
	}

	@Override
	public void onShowAdditionalSettings() {
		// Settings opened from here may change what the menu shows, so the next showMenu rebuilds
		// it.
		menuStale = true;
		AdditionalSettingsDialog more = new AdditionalSettingsDialog();
		more.mEvents = this;
		more.show(getFragmentManager(), "more");
	}

	private void checkForUpdate() {
		updateTask update = new updateTask();
		update.setContext(this);
		update.forceDownload = true;
		update.forceManual = true;
		update.setCallbacks(new updateTask.UpdateCheckDone() {
			public void onUpdateAvailable() {
				Toast.makeText(ActivityMain.this, R.string.updating_now, Toast.LENGTH_LONG).show();
			}
			public void onUpdateUnavailable() {
				Log.i("IPtv", "no update");
			}
			public void onErrorCheckingForUpdates() {
				Toast.makeText(ActivityMain.this, R.string.progress_version_check_fail, Toast.LENGTH_LONG).show();
			}
		});
		update.execute("");
	}

	private void showHelp() {
		Dialog help = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		help.setContentView(R.layout.web_vew_layout);
		((WebView) help.findViewById(R.id.webview)).loadUrl(kSettings.webhelp_url);
		help.show();
	}

	private void startOtherApp(final String packageName) {
		// The user confirms first; a package with no launch intent gives a toast instead.
		new AlertDialog.Builder(this)
			.setTitle(R.string.xbmc_confirm_title)
			.setMessage(R.string.xbmc_confirm_q)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
					if (launch == null) Toast.makeText(ActivityMain.this, R.string.err_couldnt_start_activity, Toast.LENGTH_LONG).show();
					else startActivity(launch);
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	// ---- idle, HDMI and the service ----

	private void resetIdle() {
		handler.removeCallbacks(runIdle);
		// A value of zero or less turns idle shutdown off; otherwise each key press restarts the
		// countdown.
		if (kSettings.doIdleShutdownTime > 0) handler.postDelayed(runIdle, kSettings.doIdleShutdownTime);
	}

	private final Runnable runIdle = new Runnable() {
		@Override
		public void run() {
			if (!listReady) return;
			if (tshiftView != null) tshiftView.setVisibility(View.GONE);
			// Switches to chanstop_url in idle mode, so the next key replays playingIndex.
			playUrl(kSettings.chanstop_url, MODE_IDLE);
			chToast.showMe(getString(R.string.idle_chan_message_1), getString(R.string.idle_chan_message_2), true);
		}
	};

	private final Runnable runHdmiCheck = new Runnable() {
		@Override
		public void run() {
			int status = kSettings.getHdmiStatus();
			// Acts only on a change while a channel is playing: -1 stops the player, and a change
			// from -1 to 1 restarts the last channel; the new status is remembered in every case.
			if (status != hdmiStatus && listReady && mode == MODE_CHANNEL) {
				if (status == -1) stopPlayer();
				else if (status == 1 && hdmiStatus == -1) playChannel(playingIndex);
			}
			hdmiStatus = status;
			handler.postDelayed(this, HDMI_POLL_MS);
		}
	};

	private final Runnable runAlive = new Runnable() {
		@Override
		public void run() {
			tellService(Serv1.MSG_TVAPP_IS_ALIVE, null);
			handler.postDelayed(this, ALIVE_MS);
		}
	};

	private void tellService(byte command, String streamer) {
		// The broadcast's action is the service receiver's class name; command goes as a byte
		// extra, and streamer is added only when given.
		Intent i = new Intent(Serv1.serviceBroadcastReceiver.class.getName());
		i.putExtra("command", command);
		if (streamer != null) i.putExtra("streamer", streamer);
		sendBroadcast(i);
	}

	@Override
	protected void onDestroy() {
		// Every pending runnable is removed first, so none runs on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		debugLog.stop();
		stopPlayer();
		if (TheChannelList.channels != null) TheChannelList.channels.deinit();
		tellService(Serv1.MSG_TVAPP_STOPPED, null);
		super.onDestroy();
	}
}
