/*
 * Shows a non-cancelable popup built from the capture_people layout, and reports whether that
 * popup is on screen. AddMyTeamDialog(String, String) creates the Dialog and stores it in mDialog,
 * which isDialog and closeDialog then read. Before that method runs, mDialog is null, so isDialog
 * returns false and closeDialog does nothing.
 */
package com.welnoza.qrhunter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.utils.DrawTextView;

public class AddMyTeamDialog {
    private Context context;
    Dialog mDialog;

    Button btnAddQrScan;
    Button btnClose;
    EditText editAddName;

    private RelativeLayout relativeEvent;

    private DialogEventListener mDialogEventListener;


    public AddMyTeamDialog(Context context) {
        this.context = context;
    }

    private void SetView(RelativeLayout mRelativeLayout, DrawTextView mView) {
        mView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.addView(mView);
    }

    public void AddMyTeamDialog(String title,String Text) {

        Log.d("AddMyTeamDialog", "CapturePeople");

        // Each call builds a new Dialog and overwrites mDialog, so isDialog and closeDialog only
        // ever see the latest one.
        mDialog = new Dialog(context);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog window background.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.capture_people);

        mDialog.show();

        // With cancel turned off, back presses and outside touches do not close the popup, so it
        // ends only through btnClose or closeDialog.
        mDialog.setCancelable(false);

        btnClose = (Button) mDialog.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


        btnAddQrScan = (Button) mDialog.findViewById(R.id.btnAddQrScan);

        btnAddQrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }



    public void setOnSampleReceivedEvent(DialogEventListener listener) {
        this.mDialogEventListener = listener;
    }

    public interface DialogEventListener {
        public void onReceivedEvent();
    }

    /**
     * Returns true only when a dialog exists and is showing; if the check throws, the result is
     * false.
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

    /**
     * Dismisses only a showing dialog, so a second call does nothing; any exception is swallowed.
     */
    public void closeDialog(){
        try {
            if(mDialog != null){
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }catch (Exception e){

        }
    }
}
