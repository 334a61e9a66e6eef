/*
 * Shows a timed, non-cancelable popup from the popup_yellow_card layout, with a Lottie animation,
 * a sound and a countdown drawn in a DrawTextView. PenaltyCard sets everything up and starts a
 * CustomCountDownTimer. The timer's finish callback stops the animation and the player, notifies
 * the listener given to setOnSampleReceivedEvent, and then calls closeDialog. closeDialog can also
 * be called directly to dismiss the popup early.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.utils.CustomCountDownTimer;
import com.welnoza.qrhunter.utils.DrawTextView;

public class PenaltyCardDialog {
    private Context context;
    Dialog mDialog;

    private RelativeLayout relativeEvent;

    LottieAnimationView animgetTresure;
    LottieAnimationView animcapturePeople;


    private DrawTextView mCountDownView;
    private DialogEventListener mDialogEventListener;
    MediaPlayer mMediaPlayer;

    public PenaltyCardDialog(Context context) {
        this.context = context;
    }

    private void SetView(RelativeLayout mRelativeLayout, DrawTextView mView) {
        mView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mView);
    }
    /**
     * Time goes unchanged to the countdown timer, which uses a 1000 tick step; each call builds a
     * new dialog, player and timer.
     */
    public void PenaltyCard(long Time) {

        Log.d("PenaltyCardDialog", "PenaltyCard");

        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.setContentView(R.layout.popup_yellow_card);

        relativeEvent = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent);

        mCountDownView = new DrawTextView(context);
        mCountDownView.setTextSize(100);
        mCountDownView.setColor("#ffffff");

        SetView(relativeEvent,mCountDownView);

        // The animation view comes from the layout, so it can only be looked up after
        // setContentView.
        animcapturePeople = (LottieAnimationView)mDialog.findViewById(R.id.animcapturePeople);

        mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_already);
        animcapturePeople.playAnimation();
        mMediaPlayer.start();

        mDialog.show();

        CustomCountDownTimer mTimer = new CustomCountDownTimer(Time, 1000, mCountDownView);
        mTimer.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

            @Override
            public void onReceivedEvent() {
                // On finish, the player is stopped, reset, released and nulled here, so the player
                // branch in closeDialog finds null and skips it.
                animcapturePeople.cancelAnimation();

                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // The listener is told before closeDialog runs, so it is called while the popup is
                // still showing.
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
     * Dismissal comes before any other cleanup, and the whole body runs only while the dialog is
     * showing; exceptions are swallowed.
     */
    public void closeDialog(){
        try {
            if(mDialog != null){
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    animgetTresure.cancelAnimation();
                    // Here the player is stopped and reset, but it is not released or cleared.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                    }
                }
            }
        }catch (Exception e){

        }

    }
}
