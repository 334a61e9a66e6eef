/*
 * Counts down on Android's CountDownTimer. On each tick it writes the remaining time as
 * minutes:seconds into a DrawTextView, and at the end it writes "done!" and calls the listener
 * registered through setOnSampleReceivedEvent.
 */
package com.welnoza.qrhunter.utils;

import android.os.CountDownTimer;
import android.util.Log;

public class CustomCountDownTimer extends CountDownTimer {
    DrawTextView mTextField;
    public CustomCountDownTimer(long millisInFuture, long countDownInterval, DrawTextView txtField){
        super(millisInFuture, countDownInterval);
        this.mTextField = txtField;
    }
    private FinishEventListener mFinishEventListener;
    @Override
    public void onTick(long millisUntilFinished) {

        // Integer division truncates, so 125999 ms becomes 125 s, which is shown as "2:05".
        int seconds = (int) (millisUntilFinished / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        mTextField.setText(String.format("%d:%02d", minutes, seconds));

    }

    @Override
    public void onFinish() {
        mTextField.setText("done!");
        Log.d("onFinish","done");
        // There is no null check here, so setOnSampleReceivedEvent must be called before the timer
        // finishes.
        mFinishEventListener.onReceivedEvent();

    }

    public interface FinishEventListener{
        void onReceivedEvent();
    }
    public void setOnSampleReceivedEvent(FinishEventListener listener){
        mFinishEventListener = listener;
    }
}
