/*
 * Shows a timed, non-cancelable capture popup with a team line, a second text line, a Lottie
 * animation, a sound and a countdown drawn in a DrawTextView. CapturePeople fills the views and
 * starts a CustomCountDownTimer that it keeps in mTimer. When the timer finishes, the callback
 * stops the animation and the player, notifies the listener from setOnSampleReceivedEvent, and
 * calls closeDialog. closeDialog cancels mTimer, stops the animation and the player, and dismisses
 * the popup, while isDialog reports whether the popup is up.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.utils.Constants;
import com.welnoza.qrhunter.utils.CustomCountDownTimer;
import com.welnoza.qrhunter.utils.DrawTextView;

public class PeopleCaptureDialog {
    private Context context;
    Dialog mDialog;

    private RelativeLayout relativeEvent;

    LottieAnimationView animgetTresure;
    LottieAnimationView animcapturePeople;

    TextView txtcaptureTeam;
    TextView txtcaptureTresure;

    private DrawTextView mCountDownView;
    private DialogEventListener mDialogEventListener;
    MediaPlayer mMediaPlayer;

    /**
     * Kept as a field so that closeDialog can reach the countdown of the latest popup.
     */
    CustomCountDownTimer mTimer;

    public PeopleCaptureDialog(Context context) {
        this.context = context;
    }

    private void SetView(RelativeLayout mRelativeLayout, DrawTextView mView) {
        mView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mView);
    }
    /**
     * title goes to txtcaptureTeam and Text goes to txtcaptureTresure; each call replaces mDialog,
     * mMediaPlayer and mTimer.
     */
    public void CapturePeople(String title,String Text) {

        Log.d("mPeopleCaptureDialog", "CapturePeople");

        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // All view lookups come after setContentView, because findViewById searches the layout set
        // here.
        mDialog.setContentView(R.layout.capture_people);

        relativeEvent = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent);

        mCountDownView = new DrawTextView(context);
        mCountDownView.setTextSize(100);
        mCountDownView.setColor("#ffffff");

        SetView(relativeEvent,mCountDownView);

        txtcaptureTeam = (TextView)mDialog.findViewById(R.id.txtcaptureTeam);
        txtcaptureTresure = (TextView)mDialog.findViewById(R.id.txtcaptureTresure);
        animcapturePeople = (LottieAnimationView)mDialog.findViewById(R.id.animcapturePeople);

        mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_already);

        txtcaptureTeam.setText(title);
        txtcaptureTresure.setText(Text);
        animcapturePeople.playAnimation();
        mMediaPlayer.start();

        mDialog.show();

        // TIME_FREEZE_ (30000 ms) with a 1000 ms tick gives about 30 ticks on mCountDownView.
        mTimer = new CustomCountDownTimer(Constants.TIME_FREEZE_, 1000, mCountDownView);
        mTimer.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

            @Override
            public void onReceivedEvent() {
                Log.d("onReceivedEvent","capturePeople_finish");
                // The sound is stopped and its player released and cleared here, so closeDialog
                // skips the player and goes on to dismiss.
                animcapturePeople.cancelAnimation();
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // The listener runs before closeDialog, so isDialog still returns true while the
                // listener is running.
                mDialogEventListener.onReceivedEvent();
                closeDialog();
            }
        });
        mTimer.start();

        mDialog.setCancelable(false);
    }

    public void setOnSampleReceivedEvent(DialogEventListener listener) {
        this.mDialogEventListener = listener;
    }

    public interface DialogEventListener {
        public void onReceivedEvent();
    }

    /**
     * Returns true only for a dialog that has been created and is showing; if the check throws,
     * the result is false.
     */
    public boolean isDialog(){
        try {
            if(mDialog == null){
                return false;
            }else if(!mDialog.isShowing()){
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            return false;
        }
    }

    public void closeDialog(){
        try {
            if(mDialog != null){
                // Teardown runs only while the dialog is showing, so a repeat call, such as the
                // finish callback after an earlier close, does nothing.
                if (mDialog.isShowing()) {
                    mTimer.cancel();
                    animcapturePeople.cancelAnimation();

                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    // Here dismissal comes last, after the timer, animation and player have been
                    // stopped.
                    mDialog.dismiss();
                }
            }
        }catch (Exception e){

        }

    }
}
