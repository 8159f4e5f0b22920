/*
 * Shows one channel's program guide for a chosen day and lets the user record a show or schedule a
 * switch to it. setChannelInfo must be called before the dialog is shown, because the views and
 * both requests read chName and chInfo. onCreateView builds the layout, a date picker and optional
 * weather views, then calls populateTheList, which requests the guide for today plus offDays.
 * readTheEpg fills the list with one show per line, each line starting with "HH:MM", and focuses
 * the last show that has already started. Picking a show leads through showAvailableAction either
 * to requestRecording or to mEvent.requestShow. switch1 shows child 1 while a request runs and
 * child 0 once its reply is handled.
 */
package com.raldalia.IPtv;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class ProgramInfoDialog extends DialogFragment {


    private String chName = "";
    private channelInfo chInfo;
    private int chIndex = 0;
    /**
     * Days after today, set by the date picker. It is used for both request dates and for deciding
     * whether a show is still to come.
     */
    private int offDays = 0;
    private TextView chNameText;
    private ListView theList;
    /**
     * One guide line per element; null until the first reply is read.
     */
    private String[] lines;
    int lastShowIndex = 0;
    private kWeatherView weatherToday, weatherTomorrow;
    private ViewSwitcher switch1;
    private HorizontalDatePicker datePicker;
    /**
     * Must be set before "watch later" is used on a show later today.
     */
    CallbackRequest mEvent;
    private LinearLayout contentView;

    public interface CallbackRequest {
        public void requestShow(int chan, int seconds);
    }

    public void setCallback(CallbackRequest clb) {
        mEvent = clb;
    }

    /**
     * Each call appends another text view, so repeated messages accumulate in contentView.
     */
    private void displayMessage(String msg) {
        switch1.setDisplayedChild(0);
        TextView t1 = new TextView(getActivity());
        t1.setTextSize(25);
        t1.setText(msg);
        contentView.addView(t1);
    }

    private void showAvailableAction(final int lineIndex) {
        final String line = lines[lineIndex];
        final Calendar c = Calendar.getInstance();
        int hour_now = c.get(Calendar.HOUR_OF_DAY);
        // Minutes since midnight, compared with the show's start time in the same unit.
        int min_now = hour_now * 60 + c.get(Calendar.MINUTE);
        int sec_now = c.get(Calendar.SECOND);
        String[] words = line.split(" ");
        String timeStr = words[0];
        String[] itemTime = timeStr.split(":");
        int thisHour = Integer.parseInt(itemTime[0]);
        int thisMin = thisHour * 60 + Integer.parseInt(itemTime[1]);
        // For example, at 14:20:15 a line "15:05 News" gives m_diff = 905 - 860 = 45 and s_diff =
        // 45 * 60 - 15 = 2685 seconds. A 14:00 show gives m_diff = -20.
        final int m_diff = thisMin - min_now;
        final int s_diff = m_diff * 60 - sec_now;

        // only shows on a later day or still to come today can be acted on
        if (offDays > 0 || m_diff > 0) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.future_show_title_) + " " + chName)

                    .setMessage(lines[lineIndex])
                    .setPositiveButton(R.string.record, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestRecording(lineIndex);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .setNeutralButton(R.string.watch_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only today can be scheduled, because s_diff is an offset from the
                            // current time of day.
                            if (offDays > 0) {
                                Toast.makeText(getActivity(), R.string.err_recording_not_today, Toast.LENGTH_LONG).show();
                            } else {
                                // Asks the host to switch to the channel at index chIndex after
                                // s_diff seconds.
                                mEvent.requestShow(chIndex, s_diff);
                                Toast.makeText(getActivity(), getString(R.string.in_) + " " + timeStr + getString(R.string._will_switch_to_) + chName, Toast.LENGTH_LONG).show();
                            }

                        }
                    })
                    .show();
        } else {
            Toast.makeText(getActivity(), R.string.err_recording_too_late, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a GET request with the channel number, the target date and the show's start time with
     * ":00" added, for example "time=15:05:00". Only success or failure is shown; the reply body
     * is not used.
     */
    private void requestRecording(final int lineIndex) {
        String[] words = lines[lineIndex].split(" ");
        String timeStr = words[0];

        httpRequestTask recordingPlease = new httpRequestTask();
        recordingPlease.addObserver(new httpRequestTask.Callback() {
            @Override
            public void onError(String str) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string._error)
                        .setMessage(R.string.err_transaction)
                        .setNeutralButton(R.string.ok, null)
                        .show();
                switch1.setDisplayedChild(0);
            }

            @Override
            public void onComplete(String result) {
                switch1.setDisplayedChild(0);
                Toast.makeText(getActivity(), R.string.recording_request_done, Toast.LENGTH_LONG).show();
            }

        });

        Calendar c = Calendar.getInstance();
        // Adding days rolls over month and year boundaries; the date is formatted in the device's
        // calendar.
        c.add(Calendar.DATE, offDays);
        String dateReq = (String) DateFormat.format("yyyy-MM-dd", c.getTime());

        String recording_request = kSettings.request_recording_url +
                "?tv=" + chInfo.number +
                "&date=" + dateReq +
                "&time=" + timeStr + ":00" +
                "&clientid=" + kSettings.clientId
                ;

        recordingPlease.execute(recording_request);
    }


    /**
     * Splits on the platform line separator, which is "\n" on Android.
     */
    private void readTheEpg(String res) {
        lines = res.split(System.getProperty("line.separator"));
        if (lines.length > 0) {
            ArrayAdapter<String> AA = new ArrayAdapter<String>(getActivity(), R.layout.list_1, lines);
            theList.setAdapter(AA);
            AA.notifyDataSetChanged();

            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);

            // remember the last show that has already started, to focus it
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String[] words = line.split(" ");
                String epgTime = words[0];
                String[] itemTime = epgTime.split(":");
                // a line with no ':' in its first word is no show and is skipped
                if (itemTime.length > 1) {
                    int hi = Integer.parseInt(itemTime[0]);
                    int mi = Integer.parseInt(itemTime[1]);
                    // For example, at 14:20 the lines "13:00", "14:00" and "15:00" leave
                    // lastShowIndex at 1. A show starting exactly at 14:20 does not count, because
                    // the comparison is strictly earlier.
                    if (hi < h || (hi == h && mi < m)) {
                        lastShowIndex = i;
                    }
                }
            }
            TextView t1 = (TextView) contentView.findViewById(R.id.text_info_channel_recordable);
            t1.setText(R.string.pick_a_show);
            theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                                        View v,
                                        int position,
                                        long id) {
                    showAvailableAction(position);
                }
            });

            Log.i("rectest", "focus index=" + lastShowIndex + "/" + lines.length);
        }
        // Leaves the loading state whether or not any line was parsed.
        switch1.setDisplayedChild(0);
        adjustFocus();
    }


    /**
     * Clears the rows, then requests the guide for today plus offDays. A null or empty reply shows
     * the no-info message; a failed request shows the transaction error.
     */
    private void populateTheList() {
        theList.removeAllViewsInLayout();

        httpRequestTask epgPlease = new httpRequestTask();
        Calendar c = Calendar.getInstance();
        epgPlease.addObserver(new httpRequestTask.Callback() {
            @Override
            public void onError(String str) {
                displayMessage(getString(R.string.err_transaction));
            }

            @Override
            public void onComplete(String result) {
                if (result!=null && !result.isEmpty()) {
                    readTheEpg(result);
                } else {
                    displayMessage(getString(R.string.err_no_info_for_this_channel));
                }
            }

        });

        Log.i("EPGfull", "loading EPGfull ... ");
        c.add(Calendar.DATE, offDays);
        String dateReq = (String) DateFormat.format("yyyy-MM-dd", c.getTime());

        String requestStr = kSettings.epg_full_url +
                "?chan=" + chInfo.number +
                "&date=" + dateReq +
                "&clientid=" + kSettings.clientId

                ;
        epgPlease.execute(requestStr);
    }

    /**
     * setSelection takes an adapter position, but getChildAt counts visible rows only. The row may
     * therefore be missing before layout, or be a different show.
     */
    private void adjustFocus() {
        if (theList != null) {
            theList.requestFocus();
            theList.setSelection(lastShowIndex);
            if (theList.getChildAt(lastShowIndex) != null) {
                theList.getChildAt(lastShowIndex).requestFocus();
            } else {
                Log.i("trestrec", "child is null");
            }
        } else {
            Log.i("trestrec", "list is null");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // contentView, theList and switch1 must be assigned before populateTheList below, because
        // its callbacks use them.
        contentView = (LinearLayout) inflater.inflate(R.layout.program_info_layout, null);
        Drawable bg = getResources().getDrawable(R.drawable.main_background);
        getDialog().getWindow().setBackgroundDrawable(bg);
        getDialog().setTitle(R.string.program_info_title);
        // Darkens whatever lies behind the dialog to 75%.
        getDialog().getWindow().setDimAmount(0.75f);


        chNameText = (TextView) contentView.findViewById(R.id.text_info_channel_name);
        chNameText.setText(chName);

        theList = (ListView) contentView.findViewById(R.id.list_channel_epg);


        LinearLayout topPart = (LinearLayout) contentView.findViewById(R.id.program_info_top);

        switch1 = (ViewSwitcher) contentView.findViewById(R.id.program_info_switcher1);
        // Child 1 is the loading state, shown while the guide is requested.
        switch1.setDisplayedChild(1);

        LinearLayout top_ll = (LinearLayout) contentView.findViewById(R.id.info_top_ll);

        datePicker = new HorizontalDatePicker(getActivity(), 7, 1);
        datePicker.setOnDatePicked(new HorizontalDatePicker.DatePickItf() {
            @Override
            public void onDatePicked(int newDate) {
                // Shows the loading state, then reloads the guide for the new day.
                offDays = newDate;
                switch1.setDisplayedChild(1);
                populateTheList();
            }
        });
        top_ll.addView(datePicker);
        // The weather views are added only when the small menu is not forced.
        if (!kSettings.doForceSmallMenu) {
            weatherToday = new kWeatherView(getActivity());
            weatherTomorrow = new kWeatherView(getActivity());
            weatherToday.setTopText(getString(R.string.today));
            weatherTomorrow.setTopText(getString(R.string.tomorrow));
            weatherToday.init(kSettings.weather_url);
            weatherTomorrow.init(kSettings.weather_tomorrow_url);
            topPart.addView(weatherToday);
            topPart.addView(weatherTomorrow);
        }
        populateTheList();


        contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (kSettings.doHideTheUI) {
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acts only on the first key-down of a press, so auto-repeat does not skip days.
                // Returning false lets the dialog's default key handling run as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT: // previous day
                            datePicker.goLeft();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT: // next day
                            datePicker.goRight();
                            break;
                        case KeyEvent.KEYCODE_PROG_YELLOW: // record the selected show
                            // When nothing is selected this is -1, which the range check rejects.
                            // This path records directly, without the time check in
                            // showAvailableAction.
                            int selected = theList.getSelectedItemPosition();
                            if (lines != null && selected >= 0 && selected < lines.length) {
                                requestRecording(selected);
                            }
                            break;
                        case KeyEvent.KEYCODE_F4:
                        case KeyEvent.KEYCODE_DEL:
                        case KeyEvent.KEYCODE_BACK:
                            ProgramInfoDialog.this.getDialog().dismiss();
                            break;
                    }
                }
                return false;
            }

        });

        return contentView;
    }


    /**
     * Must be called before the dialog's view is created, because onCreateView and both requests
     * read these fields.
     */
    public void setChannelInfo(channelInfo ch, int index) {
        chName = ch.name;
        chIndex = index;
        chInfo = ch;
    }

}
