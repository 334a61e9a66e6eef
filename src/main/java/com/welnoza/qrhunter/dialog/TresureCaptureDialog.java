/*
 * Shows a result popup whose layout and sound are chosen by a mode string, with a message line and
 * a Lottie animation, and keeps it open until the user presses its close button. tresureDialog
 * builds mDialog, mMediaPlayer and animgetTresure. Both the close button's handler and closeDialog
 * dismiss the popup, stop the animation and release the player, so either one can end the popup.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.welnoza.qrhunter.R;

public class TresureCaptureDialog {
    private Context context;
    Dialog mDialog;

    Button btnclose;

    TextView txtgetTresure;

    LottieAnimationView animgetTresure;
    MediaPlayer mMediaPlayer;
    public TresureCaptureDialog(Context context) {
        this.context = context;
    }

    /**
     * Mode selects one of seven branches; "PeopleZero" and "1RT" share the people_zero layout and,
     * like "PeoplePlus", use the people_plus sound. Text becomes the message line.
     */
    public void tresureDialog(String Mode,String Text) {

        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(Mode.equals("TresurePlus")){
            mDialog.setContentView(R.layout.custompopup);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_plus);
        }else if(Mode.equals("TresureMinus")){
            mDialog.setContentView(R.layout.tresure_minus);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_minus);
        }else if(Mode.equals("TresureAlready")){
            mDialog.setContentView(R.layout.tresure_already);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_already);
        }else if(Mode.equals("TresureZero")){
            mDialog.setContentView(R.layout.tresure_zero);

            mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_zero);
        }else if(Mode.equals("PeoplePlus")){
            mDialog.setContentView(R.layout.people_plus);

            mMediaPlayer = MediaPlayer.create(context, R.raw.people_plus);
        }else if(Mode.equals("PeopleZero")){
            mDialog.setContentView(R.layout.people_zero);

            mMediaPlayer = MediaPlayer.create(context, R.raw.people_plus);
        }else if(Mode.equals("1RT")){
            mDialog.setContentView(R.layout.people_zero);

            mMediaPlayer = MediaPlayer.create(context, R.raw.people_plus);
        }

        // These lookups run after the branch chain, so they depend on a branch having set a
        // content view that contains btnclose, txtgetTresure and animgetTresure.
        btnclose = (Button)mDialog.findViewById(R.id.btnclose);
        txtgetTresure = (TextView)mDialog.findViewById(R.id.txtgetTresure);
        animgetTresure = (LottieAnimationView)mDialog.findViewById(R.id.animgetTresure);

        txtgetTresure.setText(Text);
        animgetTresure.playAnimation();
        // Animation and sound start before show, so both are already running when the popup
        // appears.
        mMediaPlayer.start();


        mDialog.show();


        // Back presses and outside touches cannot close the popup; only btnclose or closeDialog
        // can.
        mDialog.setCancelable(false);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                animgetTresure.cancelAnimation();
                // The player is released; the next popup creates its own.
                if(mMediaPlayer != null){
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        });

    }

    /**
     * Acts only on a showing dialog, so after the close button has dismissed the popup this call
     * does nothing; exceptions are swallowed.
     */
    public void closeDialog(){
        try {
            if(mDialog != null){
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                    animgetTresure.cancelAnimation();
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            }
        }catch (Exception e){

        }

    }
}
