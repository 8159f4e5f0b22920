/*
 * Collects digits entered one at a time and shows them in an inflated text view. A pause of
 * INPUT_DELAY ms after the last digit ends the entry. Each newInput restarts the timer on a
 * Handler bound to the creating thread. When the timer fires, the digits are parsed and every
 * registered listener gets onNumberInputSuccess if the value lies within min and max, or
 * onNumberInputFail otherwise or when parsing fails.
 */
package com.raldalia.IPtv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NumbersInputView extends LinearLayout {

    public interface NumbersInputDoneListener{
        public void onNumberInputSuccess(int number);
        public void onNumberInputFail();
    }
    /**
     * A set, so adding the same listener twice registers it once; the order of notification is
     * unspecified.
     */
    private Set<NumbersInputDoneListener> callbacks = new HashSet<NumbersInputDoneListener>();
    private final int MAX_CHAN_LENGTH = 4;
    private final int INPUT_DELAY = 2500; // ms
    /**
     * Bound to the looper of the constructing thread, so runInputDone runs on that thread.
     */
    private Handler hnd = new Handler();
    private TextView tv1;
    NumbersInputDoneListener mListener;
    /**
     * Inclusive bounds, both 0 by default; until they are set, only an entry such as "0" or "00"
     * succeeds.
     */
    public int min, max;
    private String strNum;
    private int number;

    public NumbersInputView(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainv = li.inflate(R.layout.numbers_toast, null);
        tv1 = (TextView) mainv.findViewById(R.id.numbers_text);

        strNum = "";
        addView(mainv);
    }

    public void addCallbacks(NumbersInputDoneListener cb){
        callbacks.add(cb);
    }

    public void newInput(int dig){
        // strNum only grows here. Once it holds MAX_CHAN_LENGTH digits, further digits are dropped
        // and the timer is not restarted.
        if(strNum.length()+1 <= MAX_CHAN_LENGTH){
            strNum += dig;
            tv1.setText(strNum);
            // Removing before posting keeps only the latest timer. For example, digits 1, 2 and 3
            // typed one second apart fire once, 2.5 s after the 3.
            hnd.removeCallbacks(runInputDone);
            hnd.postDelayed(runInputDone, INPUT_DELAY);
        }
    }

    private Runnable runInputDone = new Runnable(){
        @Override
        public void run() {
            try{
                // Leading zeros are accepted, so "007" gives 7.
                number = Integer.parseInt(strNum);
                if(  number >= min && number <= max){
                    Log.i("NumbersInputView", "res str = "+strNum);
                    Iterator<NumbersInputDoneListener> iter = callbacks.iterator();
                    while(iter.hasNext()){
                        NumbersInputDoneListener ni = iter.next();
                        ni.onNumberInputSuccess(number);
                    }

                }
                else{
                    Iterator<NumbersInputDoneListener> iter = callbacks.iterator();
                    while(iter.hasNext()){
                        NumbersInputDoneListener ni = iter.next();
                        ni.onNumberInputFail();
                    }
                }
            }
            catch(NumberFormatException ex){

                Log.i("NumbersInputView", "NumberFormatException:"+ex.getMessage()+" str="+strNum);
                Iterator<NumbersInputDoneListener> iter = callbacks.iterator();
                while(iter.hasNext()){
                    NumbersInputDoneListener ni = iter.next();
                    ni.onNumberInputFail();
                }
            }

        }
    };

}
