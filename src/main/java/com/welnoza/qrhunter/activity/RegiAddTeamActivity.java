/*
 * Shows the add-my-team dialog as soon as the activity is created: it builds the dialog with this
 * activity as its context and calls the dialog's AddMyTeamDialog method with two empty strings.
 */
package com.welnoza.qrhunter.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welnoza.qrhunter.dialog.AddMyTeamDialog;

public class RegiAddTeamActivity extends AppCompatActivity {

    AddMyTeamDialog mAddMyTeamDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddMyTeamDialog = new AddMyTeamDialog(RegiAddTeamActivity.this);
        mAddMyTeamDialog.AddMyTeamDialog("", "");
    }
}
