/*
 * Drives the signature step of a checklist. onCreate shapes the screen for one of three cases: a
 * check-out of a RENTAL or CRV operation, a check-in with a contract number, or anything else. It
 * then shows the stored signatures, notes and privacy texts and registers one result launcher per
 * signer. Tapping a signature area opens SignatureActivity, and the matching handler stores the
 * returned bytes on the shared checklist. Tick and privacy answers live only as view selection
 * state until onNextClick validates them, records the tick answers as declarations and either
 * opens the damage report or submits.
 */
package net.melronex.carrentalchecklist.ui.activity;

import static app.checklist.model.Checklist.CheckMode.CHECKIN;
import static app.checklist.model.Checklist.CheckMode.CHECKOUT;
import static app.checklist.model.Checklist.CheckoutOperation.CRV;
import static app.checklist.model.Checklist.CheckoutOperation.RENTAL;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;

import net.melronex.carrentalchecklist.R;

import app.checklist.ChecklistSession;

/**
 * Implements TextWatcher itself so the notes field can report edits to this activity; only
 * afterTextChanged does any work.
 */
public class SignaturesActivity extends BaseActivity implements TextWatcher
{
	// DECLARATIONS
	
	private ActivityResultLauncher<Intent> baseManagerSignatureLauncher;
	/**
	 * Each launcher is bound to its own handler, so a SignatureActivity result reaches the field
	 * of the signer whose area was tapped; all three are assigned at the end of onCreate.
	 */
	private ActivityResultLauncher<Intent> clientSignatureLauncher;
	private ActivityResultLauncher<Intent> driverSignatureLauncher;
	
	/**
	 * View fields are looked up in onCreate after the layout branches run and stay null until
	 * then.
	 */
	private ImageView baseManagerView;
	private Button clientPrivacyButton;
	private ImageView clientView;
	private Button driverPrivacyButton;
	private ImageView driverView;
	private EditText notesInput;
	
	// PRIVATE HELPERS
	
	private void handleBaseManagerSignature(ActivityResult result)
	{
		// Stores the base manager's signature from SignatureActivity on the checklist and shows it
		// as a bitmap.
		final Intent data=result.getData();
		
		// A cancelled result or one without an intent leaves the stored signature and the shown
		// image unchanged.
		if (result.getResultCode()==RESULT_OK&&data!=null)
		{
			// getByteArrayExtra returns null when the extra is absent, so an OK result without
			// "data" clears the stored signature while the previous image stays on screen.
			checklist.signatureBaseManager=data.getByteArrayExtra("data");
			
			if (checklist.signatureBaseManager!=null)
				baseManagerView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signatureBaseManager,0,checklist.signatureBaseManager.length));
		}
	}
	
	private void handleClientSignature(ActivityResult result)
	{
		final Intent data=result.getData();
		
		if (result.getResultCode()==RESULT_OK&&data!=null)
		{
			// Same flow as the base manager handler, writing the client's signature field.
			checklist.signature=data.getByteArrayExtra("data");
			
			if (checklist.signature!=null)
				clientView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signature,0,checklist.signature.length));
		}
	}
	
	private void handleDriverSignature(ActivityResult result)
	{
		final Intent data=result.getData();
		
		if (result.getResultCode()==RESULT_OK&&data!=null)
		{
			// Same flow again, writing the driver's signature field.
			checklist.signatureDriver=data.getByteArrayExtra("data");
			
			if (checklist.signatureDriver!=null)
				driverView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signatureDriver,0,checklist.signatureDriver.length));
		}
	}
	
	// HELPERS
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// Edits are copied only when their Editable hashes like the notes field's current text;
		// the watcher is registered only on the notes field.
		if (s.hashCode()==notesInput.getText().hashCode())
			checklist.notes=s.toString();
	}
	
	// USER INTERFACE
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signatures);
		
		initViews();
		
		// Without a checklist the full layout stays as inflated and none of the fields, listeners
		// or launchers below are set.
		if (checklist==null) return;
		
		// Check-out of a rental or CRV operation hides the tick boxes, so onNextClick skips the
		// tick and notes checks for it.
		if (checklist.checkMode==CHECKOUT&&(ChecklistSession.getInstance().operationType==RENTAL||ChecklistSession.getInstance().operationType==CRV))
		{
			// Hide tick boxes.
			findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
			((TextView)findViewById(R.id.signatures_checkInOut)).setText(R.string.home_checkOut);
			
			// Outside the charter app only the client signs a rental check-out, together with the
			// terms and, when present, their translation.
			if (!ChecklistSession.isCharterApp)
			{
				findViewById(R.id.signatures_baseManagerHolder).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
				
				// Show the terms of service and, if available, their translation.
				((TextView)findViewById(R.id.signatures_terms)).setText(Html.fromHtml(checklist.textTerms));
				
				if (checklist.textTermsTranslation!=null&&!checklist.textTermsTranslation.isEmpty())
					//noinspection deprecation
					((TextView)findViewById(R.id.signatures_termsTranslation)).setText(Html.fromHtml(checklist.textTermsTranslation));
				
				else findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
			}
			
			else
			{
				// In the charter app the terms are hidden while the base manager, client and
				// driver areas all stay.
				findViewById(R.id.signatures_terms).setVisibility(View.GONE);
				findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
			}
		}
		
		else if (checklist.checkMode==CHECKIN&&checklist.contractNo!=null&&!checklist.contractNo.isEmpty())
		{
			// Check-in with a contract number. Hide terms of service.
			((TextView)findViewById(R.id.signatures_checkInOut)).setText(R.string.home_checkIn);
			// A check-in with a contract number never shows terms.
			findViewById(R.id.signatures_terms).setVisibility(View.GONE);
			findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
			
			if (!ChecklistSession.isCharterApp)
			{
				// Outside the charter app the client is the only signer and answers the ticks.
				findViewById(R.id.signatures_baseManagerHolder).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
				((TextView)findViewById(R.id.signatures_text)).setText(R.string.signatures_text);
				
				// Hide the damage report ticks if there are no damage report classes.
				if (checklist.damageReportClasses==null||checklist.damageReportClasses.size()==0)
				{
					// Hiding ticks 4 and 5 makes onNextClick skip them and leaves only three
					// declarations; it also means tick 5 cannot send the check-in to the damage
					// report.
					findViewById(R.id.signatures_tick4).setVisibility(View.GONE);
					findViewById(R.id.signatures_tick5).setVisibility(View.GONE);
				}
			}
			
			// Hide tick boxes in the charter app.
			else findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
		}
		
		else
		{
			((TextView)findViewById(R.id.signatures_checkInOut)).setText(checklist.checkMode==CHECKIN?R.string.home_checkIn:R.string.home_checkOut);
			// In this fallback case the base manager holder is the only signature area not hidden.
			// The notes are hidden as well, so the button reads as a plain submit.
			findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
			findViewById(R.id.signatures_notesHolder).setVisibility(View.GONE);
			findViewById(R.id.signatures_terms).setVisibility(View.GONE);
			findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
			findViewById(R.id.signatures_clientPrivacy).setVisibility(View.GONE);
			findViewById(R.id.signatures_clientPrivacyTranslation).setVisibility(View.GONE);
			findViewById(R.id.signatures_clientHolder).setVisibility(View.GONE);
			findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
			findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
			findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
			((TextView)findViewById(R.id.signatures_text)).setText(R.string.signatures_intro);
			((Button)findViewById(R.id.signatures_submit)).setText(R.string.label_submit);
		}
		
		// Looked up after the branches, because hiding a view does not remove it and the lookups
		// still succeed.
		baseManagerView=findViewById(R.id.signatures_baseManager);
		clientPrivacyButton=findViewById(R.id.signatures_clientPrivacy);
		clientView=findViewById(R.id.signatures_client);
		driverPrivacyButton=findViewById(R.id.signatures_driverPrivacy);
		driverView=findViewById(R.id.signatures_driver);
		notesInput=findViewById(R.id.signatures_notes);
		
		// The watcher is attached before setText, so the initial text also passes through
		// afterTextChanged back into checklist.notes.
		notesInput.addTextChangedListener(this);
		notesInput.setText(checklist.notes);
		
		if (checklist.signatureBaseManager!=null) baseManagerView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signatureBaseManager,0,checklist.signatureBaseManager.length));
		
		if (checklist.signature!=null) clientView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signature,0,checklist.signature.length));
		
		if (checklist.signatureDriver!=null) driverView.setImageBitmap(BitmapFactory.decodeByteArray(checklist.signatureDriver,0,checklist.signatureDriver.length));
		
		// The privacy text goes on both confirmation buttons as plain text, and its translation
		// goes through Html. When textPrivacy is empty, the buttons keep their layout text and the
		// translation buttons are not touched.
		if (checklist.textPrivacy!=null&&!checklist.textPrivacy.isEmpty())
		{
			clientPrivacyButton.setText(checklist.textPrivacy);
			driverPrivacyButton.setText(checklist.textPrivacy);
			
			Button clientPrivacyTranslationButton=findViewById(R.id.signatures_clientPrivacyTranslation);
			Button driverPrivacyTranslationButton=findViewById(R.id.signatures_driverPrivacyTranslation);
			
			if (checklist.textPrivacyTranslation!=null&&!checklist.textPrivacyTranslation.isEmpty())
			{
				//noinspection deprecation
				clientPrivacyTranslationButton.setText(Html.fromHtml(checklist.textPrivacyTranslation));
				//noinspection deprecation
				driverPrivacyTranslationButton.setText(Html.fromHtml(checklist.textPrivacyTranslation));
			}
			
			else
			{
				clientPrivacyTranslationButton.setVisibility(View.GONE);
				driverPrivacyTranslationButton.setVisibility(View.GONE);
			}
		}
		
		// Registration happens in onCreate because activity-result launchers must be registered
		// before the activity is started.
		baseManagerSignatureLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->handleBaseManagerSignature(result));
		clientSignatureLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->handleClientSignature(result));
		driverSignatureLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->handleDriverSignature(result));
	}
	
	public void onBackClick(View v)
	{
		hideKeyboard();
		finish();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	public void onNextClick(View v)
	{
		// Checks run in a fixed order: signatures and privacy, then tick answers, then
		// declarations, then notes, then routing. Each failed check shows a dialog and returns
		// without changing screens.
		hideKeyboard();
		
		// Require the signatures and privacy confirmations this mode asks for.
		if (((checklist.contractNo!=null&&!checklist.contractNo.isEmpty())||checklist.signatureBaseManager==null)&&(ChecklistSession.isCharterApp||checklist.signature==null||!clientPrivacyButton.isSelected())&&(!ChecklistSession.isCharterApp||checklist.signatureBaseManager==null||checklist.signature==null||checklist.signatureDriver==null||!clientPrivacyButton.isSelected()||!driverPrivacyButton.isSelected()))
		{
			// Reached only when all three groups fail. Outside the charter app, the screen passes
			// if the client signed and confirmed privacy, or if there is no contract number and
			// the base manager signed. In the charter app, it passes if all three signatures and
			// both confirmations are present, or with the same base-manager exception. Example: a
			// non-charter check-in with contract "C1" and a client signature but no privacy
			// confirmation fails every group and shows this dialog.
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.signatures_fillForm).setPositiveButton(R.string.label_ok,null).show();
			return;
		}
		
		// Ensure every visible tick is answered.
		if (findViewById(R.id.signatures_ticksHolder).getVisibility()==View.VISIBLE)
			if (findViewById(R.id.signatures_tick1_yes).isSelected()==false&&findViewById(R.id.signatures_tick1_no).isSelected()==false||findViewById(R.id.signatures_tick2_yes).isSelected()==false&&findViewById(R.id.signatures_tick2_no).isSelected()==false||findViewById(R.id.signatures_tick3_yes).isSelected()==false&&findViewById(R.id.signatures_tick3_no).isSelected()==false||findViewById(R.id.signatures_tick4).getVisibility()==View.VISIBLE&&findViewById(R.id.signatures_tick4_yes).isSelected()==false&&findViewById(R.id.signatures_tick4_no).isSelected()==false||findViewById(R.id.signatures_tick5).getVisibility()==View.VISIBLE&&findViewById(R.id.signatures_tick5_yes).isSelected()==false&&findViewById(R.id.signatures_tick5_no).isSelected()==false)
			{
				// Each shown tick needs yes or no selected; ticks 4 and 5 count only when their
				// own view is visible.
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.signatures_fillForm).setPositiveButton(R.string.label_ok,null).show();
				return;
			}
		
		if (!ChecklistSession.isCharterApp)
		{
			// Declarations hold true for each yes: three entries, or five when tick 4 is visible.
			// Tick 5 is read whenever tick 4 is visible, since both are hidden together. In the
			// charter app the list is left unchanged.
			checklist.declarations=new ArrayList<>(Arrays.asList(findViewById(R.id.signatures_tick1_yes).isSelected(),findViewById(R.id.signatures_tick2_yes).isSelected(),findViewById(R.id.signatures_tick3_yes).isSelected()));
			
			if (findViewById(R.id.signatures_tick4).getVisibility()==View.VISIBLE)
			{
				checklist.declarations.add(findViewById(R.id.signatures_tick4_yes).isSelected());
				checklist.declarations.add(findViewById(R.id.signatures_tick5_yes).isSelected());
			}
		}
		
		// Ensure notes are filled in if tick 3 is 'yes'.
		if (findViewById(R.id.signatures_ticksHolder).getVisibility()==View.VISIBLE&&findViewById(R.id.signatures_tick3_yes).isSelected())
		{
			// Tick 3 answered yes makes notes mandatory; an empty string is rejected like a
			// missing note.
			if (checklist.notes==null|checklist.notes.isEmpty())
			{
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.signatures_fillNotes).setPositiveButton(R.string.label_ok,null).show();
				return;
			}
		}
		
		// Check-ins go to the damage report in the charter app or when tick 5 is 'yes'.
		if (checklist.checkMode==CHECKIN&&(ChecklistSession.isCharterApp||findViewById(R.id.signatures_tick5).getVisibility()==View.VISIBLE&&findViewById(R.id.signatures_tick5_yes).isSelected()))
		{
			// The damage report is opened instead of submitting, and this screen stays on the back
			// stack.
			startActivity(new Intent(this,DamageReportActivity.class));
			return;
		}
		
		submitChecklist();
	}
	
	/**
	 * Toggles a privacy confirmation. The translation buttons toggle their original button.
	 */
	public void onPrivacyClick(View v)
	{
		// Translation buttons redirect the toggle to their original button, so only the originals
		// hold the state onNextClick reads.
		if (v.getId()==R.id.signatures_clientPrivacyTranslation) v=clientPrivacyButton;
		else if (v.getId()==R.id.signatures_driverPrivacyTranslation) v=driverPrivacyButton;
		
		v.setSelected(!v.isSelected());
	}
	
	/**
	 * Launches the signature input screen for the clicked signature area.
	 */
	public void onSignatureClick(View v)
	{
		Intent intent=new Intent(this,SignatureActivity.class);
		
		// Any view other than the base manager or client holder launches the driver signature.
		if (v.getId()==R.id.signatures_baseManagerHolder) baseManagerSignatureLauncher.launch(intent);
		else if (v.getId()==R.id.signatures_clientHolder) clientSignatureLauncher.launch(intent);
		else driverSignatureLauncher.launch(intent);
	}
	
	/**
	 * Each yes/no pair acts like a radio pair that can also be cleared. Tapping "no" selects it
	 * and clears "yes", and tapping it again leaves both unselected, which onNextClick rejects
	 * while the ticks are shown.
	 */
	public void onTick1NoClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick1_yes).setSelected(false);
	}
	
	public void onTick1YesClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick1_no).setSelected(false);
	}
	
	public void onTick2NoClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick2_yes).setSelected(false);
	}
	
	public void onTick2YesClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick2_no).setSelected(false);
	}
	
	public void onTick3NoClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick3_yes).setSelected(false);
	}
	
	/**
	 * Selecting yes here is what makes onNextClick require notes.
	 */
	public void onTick3YesClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick3_no).setSelected(false);
	}
	
	public void onTick4NoClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick4_yes).setSelected(false);
	}
	
	public void onTick4YesClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick4_no).setSelected(false);
	}
	
	public void onTick5NoClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick5_yes).setSelected(false);
	}
	
	/**
	 * Yes on tick 5 sends a check-in to the damage report instead of submitting directly.
	 */
	public void onTick5YesClick(View v)
	{
		v.setSelected(!v.isSelected());
		if (v.isSelected()) findViewById(R.id.signatures_tick5_no).setSelected(false);
	}
}
