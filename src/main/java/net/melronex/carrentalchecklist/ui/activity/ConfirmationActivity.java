package net.melronex.carrentalchecklist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.checklist.ChecklistSession;
import app.checklist.model.Checklist;

import net.melronex.carrentalchecklist.R;

public class ConfirmationActivity extends BaseActivity {
	@Override
	public void onBackPressed() {
		//behave like the close button
		onCloseClick(null);
	}

	/**
	 * Clearing the task keeps back from returning to the finished checklist screens. With
	 * autoReset set, the user goes to the intro screen instead of home.
	 */
	public void onCloseClick(View unused) {
		//hide the keyboard and navigate to the intro or home activity
		hideKeyboard();

		Intent intent = new Intent(this, ChecklistSession.getInstance().autoReset ? IntroAuthActivity.class : HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirmation);
		initViews();
		// Without a checklist (a signature request) the header view is taken out, as in SignatureActivity.
		if (checklist == null) {
			View header = findViewById(R.id.checklist_header);
			((ViewGroup) header.getParent()).removeView(header);
		}
		//check whether we really have a checklist object or a signature confirmation
		if(checklist != null || getIntent().getBooleanExtra("signature_confirm", false)) {
			// The extra defaults to false, so the check-in or check-out texts are used unless a
			// signature confirmation was requested.
			if(getIntent() != null && getIntent().getBooleanExtra("signature_confirm", false)) {
				((TextView)findViewById(R.id.confirmation_title)).setText(R.string.signatureRequest_confirm_top);
				((TextView)findViewById(R.id.confirmation_middle)).setText(R.string.signatureRequest_confirm_middle);
				((TextView)findViewById(R.id.confirmation_bye)).setText(R.string.signatureRequest_confirm_bottom);

			} else {
				if(checklist.checkMode == Checklist.CheckMode.CHECKIN) {
					((TextView) findViewById(R.id.confirmation_title)).setText(R.string.confirmation_checkinTitle);
					((TextView) findViewById(R.id.confirmation_bye)).setText(R.string.confirmation_checkinBye);
				} else {
					((TextView) findViewById(R.id.confirmation_title)).setText(R.string.confirmation_checkoutTitle);
					((TextView) findViewById(R.id.confirmation_bye)).setText(R.string.confirmation_checkoutBye);
				}
			}
		} else
			//no checklist here. redirect the user
			onCloseClick(null);
	}
}
