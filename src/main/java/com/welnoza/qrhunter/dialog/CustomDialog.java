/*
 * Shows a timed, non-cancelable round popup whose layout depends on a round code, plays a sound,
 * and counts down in a DrawTextView until the timer finishes. roundDialog sets up mDialog,
 * mCountDownView and mMediaPlayer. The timer's finish callback calls closeDialog, which tears
 * these down, and then notifies the listener passed to setOnSampleReceivedEvent. The callback
 * calls that listener without a null check, so the listener is expected to be set before the
 * countdown ends.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.utils.CustomCountDownTimer;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.welnoza.qrhunter.utils.DrawTextView;

public class CustomDialog {
    private Context context;
    Dialog mDialog;

    private RelativeLayout relativeEvent;
    private RelativeLayout relativeEvent1;

    LottieAnimationView animgetTresure;

    private DrawTextView mCountDownView;
    private DrawTextView mRankView;
    private DialogEventListener mDialogEventListener;
    MediaPlayer mMediaPlayer;

    public CustomDialog(Context context) {
        this.context = context;
    }

    /**
     * Stretches the text view to fill its container and then adds it, so the drawn text is laid
     * out over the whole RelativeLayout area.
     */
    private void SetView(RelativeLayout mRelativeLayout, DrawTextView mView) {
        mView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mView);
    }
    /**
     * Round picks the layout: "R1T", "R2T" and "R3T" each get their own layout with a countdown
     * view in relativeEvent, and "R3T" also puts a rank line into relativeEvent1. Time is handed
     * unchanged to the countdown timer.
     */
    public void roundDialog(String Round,long Time) {
        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(Round.equals("R1T")){
            mDialog.setContentView(R.layout.popup_round_one_tutorial);

            relativeEvent = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent);

            mCountDownView = new DrawTextView(context);
            mCountDownView.setTextSize(100);
            mCountDownView.setColor("#FFFFFF");

            SetView(relativeEvent,mCountDownView);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_plus);
        }else if(Round.equals("R2T")){
            mDialog.setContentView(R.layout.popup_round_two_tutorial);

            relativeEvent = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent);

            mCountDownView = new DrawTextView(context);
            mCountDownView.setTextSize(100);
            mCountDownView.setColor("#FFFFFF");

            SetView(relativeEvent,mCountDownView);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_plus);
        }else if(Round.equals("R3T")){
            mDialog.setContentView(R.layout.popup_round_three_tutorial);

            relativeEvent = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent);
            relativeEvent1 = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent1);

            mCountDownView = new DrawTextView(context);
            mCountDownView.setTextSize(100);
            mCountDownView.setColor("#FFFFFF");

            SetView(relativeEvent,mCountDownView);

            mRankView = new DrawTextView(context);
            mRankView.setTextSize(100);
            mRankView.setColor("#FFFFFF");

            // The rank line joins a resource prefix, the stored OUR_RANK text and a resource
            // suffix exactly as they are, with no spaces added between them.
            mRankView.setText(context.getResources().getString(R.string.txtGameCurrent)+CustomSharedPre.GetShared(context, "OUR_RANK")+context.getResources().getString(R.string.txtGameTeamRank));

            SetView(relativeEvent1,mRankView);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_plus);
        }



        // Sound and dialog start before the timer, so the countdown begins with the popup already
        // visible.
        mMediaPlayer.start();
        mDialog.show();

        // A new timer with a 1000 tick step is built on each call; it lives only in this local
        // variable, and closeDialog does not touch it.
        CustomCountDownTimer mTimer = new CustomCountDownTimer(Time, 1000, mCountDownView);
        mTimer.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

            @Override
            public void onReceivedEvent() {
                // Teardown runs before the listener is told, so the listener finds the popup
                // already dismissed and the player released.
                closeDialog();
                mDialogEventListener.onReceivedEvent();
            }
        });
        mTimer.start();

        // Cancel is turned off after show; from then on, back presses and outside touches cannot
        // close the popup.
        mDialog.setCancelable(false);
    }
    public void setOnSampleReceivedEvent(DialogEventListener listener) {
        this.mDialogEventListener = listener;
    }

    public interface DialogEventListener {
        public void onReceivedEvent();
    }

    /**
     * animgetTresure is never assigned in this class, so it is skipped; the player is stopped and
     * released.
     */
    public void closeDialog(){
        try {
            if(mDialog != null){
                if (mDialog.isShowing()) {
                    // All cleanup runs only while the dialog is showing, so a second call leaves
                    // the already released player alone.
                    mDialog.dismiss();
                    if (animgetTresure != null) animgetTresure.cancelAnimation();
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        // Nulling the field after release is what makes the null check above skip
                        // this player on any later call.
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            }
        }catch (Exception e){

        }

    }
}
