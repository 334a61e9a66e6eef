/*
 * Builds the end-of-game popup. It shows the final rank and the team's money, both read from
 * shared preferences, offers a survey button that opens a web form, and plays a sound until the
 * finish button is pressed. finishDialog does all the setup in one pass. The finish button's
 * handler uses mMediaPlayer, which is assigned later in the same call, before the dialog is shown.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.welnoza.qrhunter.utils.DrawTextView;

public class FinishDialog {
    private Context context;
    Dialog mDialog;

    private RelativeLayout relativeEvent1;

    MediaPlayer mMediaPlayer;
    private RelativeLayout relativeCoin;

    private DrawTextView mRankView;
    private DrawTextView mCoinView;
    private Button btnSurvey;
    private Button btnFinish;

    public FinishDialog(Context context) {
        this.context = context;
    }

    private void SetView(RelativeLayout mRelativeLayout, DrawTextView mView) {
        mView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mView);
    }
    public void finishDialog() {
        mDialog = new Dialog(context);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.setContentView(R.layout.popup_finish);

        relativeEvent1 = (RelativeLayout) mDialog.findViewById(R.id.relativeEvent1);
        relativeCoin = (RelativeLayout) mDialog.findViewById(R.id.relativeCoin);

        btnSurvey = (Button) mDialog.findViewById(R.id.btnSurvey);
        btnSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The form address is parsed into a Uri and given to whatever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform?usp=sf_link");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                // The activity is started from the dialog's context, and the dialog itself stays
                // open.
                context.startActivity(intent);
            }
        });

        btnFinish = (Button) mDialog.findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses, then stops and releases the media player started below.
                mDialog.dismiss();
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        });


        mRankView = new DrawTextView(context);
        mRankView.setTextSize(100);
        mRankView.setColor("#ffffff");

        // The final rank line joins a resource prefix, the stored OUR_RANK text and a resource
        // suffix.
        mRankView.setText(context.getResources().getString(R.string.txtGameFinal)+CustomSharedPre.GetShared(context, "OUR_RANK")+context.getResources().getString(R.string.txtGameTeamRank));

        SetView(relativeEvent1,mRankView);

        mCoinView = new DrawTextView(context);
        mCoinView.setTextSize(100);
        mCoinView.setColor("#ffffff");

        // The stored money text is parsed as a Double; a stored value that is not a number makes
        // valueOf throw NumberFormatException, which is not caught here.
        Double coin = Double.valueOf(CustomSharedPre.GetShared(context, "OUR_TEAM_MONEY"));
        // The cast drops the fraction toward zero, so "1250.75" is shown as 1250 and "-3.9" as -3.
        int Coin = (int) coin.doubleValue();

        mCoinView.setText(String.valueOf(Coin));
        SetView(relativeCoin,mCoinView);

        // The player is created after the views are filled, so the sound starts only just before
        // show.
        mMediaPlayer = MediaPlayer.create(context, R.raw.tresure_plus);

        mMediaPlayer.start();
        mDialog.show();


        // After this, back presses and outside touches cannot close the popup; only btnFinish
        // dismisses it.
        mDialog.setCancelable(false);
    }
}
