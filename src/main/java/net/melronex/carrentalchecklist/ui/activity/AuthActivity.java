/*
 * A password screen for a checklist. It labels itself from the checklist's check mode, compares
 * the typed password with the one held in the shared ChecklistSession, and opens
 * SignaturesActivity only when they match. A mismatch shows a dialog and keeps the user on this
 * screen.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.checklist.ChecklistSession;

import net.melronex.carrentalchecklist.R;

import app.checklist.model.Checklist;

public class AuthActivity extends BaseActivity
{
    private EditText passwordField;

    /**
     * The keyboard's Done action only hides the keyboard. Returning true consumes it so default
     * handling does not run, and the password is checked only through onNextClick.
     */
    private boolean handleEditorAction(TextView view, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            hideKeyboard();
            return true;
        }
        return false;
    }

    public void onBackClick(View v)
    {
        hideKeyboard();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        initViews();

        // The field listener and the mode labels are set up only when a checklist is present.
        if (checklist != null)
        {
            passwordField = findViewById(R.id.auth_password);
            passwordField.setOnEditorActionListener((view, actionId, event) ->
            {
                return handleEditorAction(view, actionId, event);
            });

            // Both modes set the same title and differ only in the check-in/check-out label. Any
            // other mode leaves the layout's own text.
            if (checklist.checkMode == Checklist.CheckMode.CHECKOUT)
            {
                TextView auth_title = findViewById(R.id.auth_title);
                TextView auth_checkInOut = findViewById(R.id.auth_checkInOut);

                auth_title.setText(R.string.auth_title);
                auth_checkInOut.setText(R.string.home_checkOut);
            }
            else if (checklist.checkMode == Checklist.CheckMode.CHECKIN)
            {
                TextView auth_title = findViewById(R.id.auth_title);
                TextView auth_checkInOut = findViewById(R.id.auth_checkInOut);

                auth_title.setText(R.string.auth_title);
                auth_checkInOut.setText(R.string.home_checkIn);
            }
        }
    }

    public void onNextClick(View view)
    {
        hideKeyboard();

        // compareTo returns 0 only for an exact, case-sensitive match, so any difference,
        // including extra spaces, shows the dialog. The OK button has no listener and just closes
        // the dialog.
        if (ChecklistSession.getInstance().password.compareTo(passwordField.getText().toString()) != 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_invalidPassword)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
            return;
        }

        // This activity is not finished, so going back from SignaturesActivity returns here.
        startActivity(new Intent(this, SignaturesActivity.class));
    }
}
