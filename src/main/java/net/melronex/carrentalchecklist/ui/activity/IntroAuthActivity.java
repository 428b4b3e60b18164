/*
 * Runs the second sign-in step, where another code is typed on the same kind of keypad and sent to
 * ChecklistSession.login. The login callback goes through postAuthResult to run onAuthResult on
 * the UI thread. Success opens HomeActivity and closes this screen. On failure the spinner is
 * hidden and either the register dialog or an error alert is shown, depending on the session's
 * authError flag.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.checklist.ChecklistSession;

import net.melronex.carrentalchecklist.R;

public class IntroAuthActivity extends BaseActivity {

    private EditText cidInput;
    private FrameLayout progressBar;
    private Button submitButton;

    /**
     * Works like the first screen's keypad: delete trims one character and any id not listed
     * appends "0".
     */
    public void onButtonClick(View v) {
        if (v.getId() == R.id.intro_cid_del) {
            if (cidInput.getText().length() > 0)
                cidInput.setText(cidInput.getText().toString().substring(0, cidInput.getText().length() - 1));
            return;
        }
        int n;
        switch (v.getId()) {
            case R.id.intro_cid_1: n = 1; break;
            case R.id.intro_cid_2: n = 2; break;
            case R.id.intro_cid_3: n = 3; break;
            case R.id.intro_cid_4: n = 4; break;
            case R.id.intro_cid_5: n = 5; break;
            case R.id.intro_cid_6: n = 6; break;
            case R.id.intro_cid_7: n = 7; break;
            case R.id.intro_cid_8: n = 8; break;
            case R.id.intro_cid_9: n = 9; break;
            default: n = 0;
        }
        cidInput.setText(cidInput.getText().toString() + String.valueOf(n));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_auth);

        // Runs before the lookups below, as on the first screen.
        initViews();

        progressBar = (FrameLayout) findViewById(R.id.intro_progressBar);
        cidInput = (EditText) findViewById(R.id.intro_cid);
        submitButton = (Button) findViewById(R.id.intro_submit);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        TextView versionText = (TextView) findViewById(R.id.version);
        // The title shows the app name plus " v" and the version, or the name alone when none is
        // found.
        versionText.setText(getString(R.string.app_name) + (!version.isEmpty() ? " v"+version : ""));
    }

    private void onAuthResult(String error, Boolean result) {
        // A null or false result is a failure even without error text, which leaves the alert's
        // message empty.
        if (error != null || result == null || !result) {
            progressBar.setVisibility(View.GONE);
            if (ChecklistSession.getInstance().authError) {
                showRegisterDialog(error);
            }
            else {
                new AlertDialog.Builder(IntroAuthActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(error)
                        .setPositiveButton(R.string.label_ok, null)
                        .show();
            }
        } else {
            // Finishing after the switch keeps Back on the home screen from returning to this
            // step.
            startActivity(new Intent(IntroAuthActivity.this, HomeActivity.class));
            finish();
        }
    }
    private void postAuthResult(String error, Boolean result) {
        // The login callback may arrive off the main thread, so the handling is always posted to
        // the UI thread.
        runOnUiThread(() -> IntroAuthActivity.this.onAuthResult(error, result));
    }

    public void onSubmitClick(View v) {
        // The spinner stays up until onAuthResult hides it on failure or the screen finishes on
        // success.
        if (cidInput.getText().length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            ChecklistSession.getInstance().login(IntroAuthActivity.this, cidInput.getText().toString(), (error, result) -> IntroAuthActivity.this.postAuthResult(error, result));
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.signatures_fillForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }
}
