/*
 * Builds a price list from the checklist's damage items, lets the user take a discount off and
 * collect a signature, and on submit packs these into a DamageReport attached to the checklist.
 * onCreate fills positions and total once. afterTextChanged recomputes only the shown figure from
 * total and discount. handleSignature sets signature, which onSubmitClick requires before it
 * builds the report.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Locale;

import net.melronex.carrentalchecklist.R;

import app.checklist.model.DamageItem;
import app.checklist.model.DamageReport;
import app.checklist.model.DamageReportClass;
import app.checklist.model.PriceLine;

/**
 * Summary of the damage report: the priced items, the discount and total, the terms, the other
 * damages answer and the client's signature. Submit stores them in checklist.damageReport and
 * uploads and emails the checklist.
 */
public class DamageReportSummaryActivity extends BaseActivity implements TextWatcher
{
    private ActivityResultLauncher<Intent> signatureLauncher;
    /**
     * Priced rows in checklist order, filled once in onCreate; the same list object becomes the
     * report's positions on submit.
     */
    private ArrayList<PriceLine>           positions = new ArrayList<>();
    /**
     * Sum of positions, set once in onCreate; the discount is never subtracted from this field,
     * only from the displayed figure.
     */
    private double                         total;
    private double                         discount;
    /**
     * Bytes returned by SignatureActivity; null until a signature arrives, and submit refuses to
     * continue while it is null.
     */
    private byte[]                         signature;
    private TextView                       totalText;

    /**
     * The price of the chosen intensity, or costsNoDamage for an item without priced intensities.
     */
    private static double getPrice(DamageItem item)
    {
        if (item.intensity == null) return item.costsNoDamage;

        switch (item.intensity)
        {
            case LightScratch: return item.costsLightScratch;
            case HeavyScratch: return item.costsHeavyScratch;
            case LightDent:    return item.costsLightDent;
            case HeavyDent:    return item.costsHeavyDent;
            case Replacement:  return item.costsReplacement;
            case Custom:       return item.costsCustom;
            // Any other intensity prices at 0, which onCreate treats as an item to leave off the
            // list.
            default:           return 0;
        }
    }

    private void handleSignature(ActivityResult result)
    {
        if (result.getResultCode() == RESULT_OK && result.getData() != null)
        {
            // A result without the "data" extra leaves signature null, so the preview is not
            // touched and submit still asks for a signature.
            signature = result.getData().getByteArrayExtra("data");

            if (signature != null)
                ((ImageView) findViewById(R.id.damageReportSummary_signature)).setImageBitmap(BitmapFactory.decodeByteArray(signature, 0, signature.length));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_report_summary);

        initViews();

        // Without a checklist no rows, discount listener or signature launcher are set up.
        if (checklist == null) return;

        LinearLayout positionsList = (LinearLayout) findViewById(R.id.damageReportSummary_positions);

        // One row per item that costs something; items left at NoDamage or 0 are not listed.
        for (DamageReportClass damageReportClass : checklist.damageReportClasses)
        {
            for (DamageItem item : damageReportClass.items)
            {
                PriceLine priceLine = new PriceLine();
                priceLine.item = item;
                priceLine.price = getPrice(item);
                // The skip comes before the add, so total counts only the prices that are listed.
                if (priceLine.price == 0) continue;

                positions.add(priceLine);
                total += priceLine.price;

                View row = LayoutInflater.from(this).inflate(R.layout.view_damage_report_summary_item, positionsList, false);
                ((TextView) row.findViewById(R.id.damageReportSummary_itemName)).setText(item.name);
                ((TextView) row.findViewById(R.id.damageReportSummary_itemPrice)).setText(String.format(Locale.getDefault(), "\u20ac %.02f", priceLine.price));
                positionsList.addView(row);
            }
        }

        totalText = (TextView) findViewById(R.id.damageReportSummary_total);
        // Starts with the undiscounted total; afterTextChanged replaces it as the discount is
        // typed.
        totalText.setText(getString(R.string.damageReportSummary_total, total));
        ((EditText) findViewById(R.id.damageReportSummary_discount)).addTextChangedListener(this);

        if (checklist.damageReportTermsTranslation == null || checklist.damageReportTermsTranslation.isEmpty())
            findViewById(R.id.damageReportSummary_termsTranslation).setVisibility(View.GONE);

        // Registered in onCreate because AndroidX allows registerForActivityResult only before the
        // activity is started.
        signatureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleSignature);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Double.parseDouble accepts only a point as the decimal separator, so "12,50" becomes
        // "12.50" and parses to 12.5.
        try
        {
            // Only commas are replaced, so "1.234,50" becomes "1.234.50", fails to parse and
            // counts as no discount.
            discount = s.length() == 0 ? 0 : Double.parseDouble(s.toString().replaceAll(",", "."));
        }
        catch (NumberFormatException ex)
        {
            discount = 0;
        }
        // Example: a total of 150 and a discount of "20,5" show 129.5. Nothing limits the
        // discount, so 200 off 150 shows -50.
        totalText.setText(getString(R.string.damageReportSummary_total, total - discount));
    }

    /**
     * TextWatcher requires these two methods; only afterTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void onBackClick(View v)
    {
        hideKeyboard();
        finish();
    }

    public void onTermsClick(View v)
    {
        // One handler serves both terms views: the translation view opens the translated terms,
        // and any other view opens the original ones.
        startActivity(new Intent(this, TextActivity.class)
                .putExtra("title", getString(R.string.damageReportSummary_terms))
                .putExtra("text", v.getId() == R.id.damageReportSummary_termsTranslation ? checklist.damageReportTermsTranslation : checklist.damageReportTerms));
    }

    /**
     * Yes and no work as a choice: selecting one side clears the other.
     */
    public void onOtherDamagesClick(View v)
    {
        // Tapping the selected side again deselects it, so it is possible for neither side to be
        // selected.
        v.setSelected(!v.isSelected());
        if (v.isSelected())
            findViewById(v.getId() == R.id.damageReportSummary_otherDamagesYes ? R.id.damageReportSummary_otherDamagesNo : R.id.damageReportSummary_otherDamagesYes).setSelected(false);
    }

    public void onSignatureClick(View v)
    {
        signatureLauncher.launch(new Intent(this, SignatureActivity.class));
    }

    public void onSubmitClick(View v)
    {
        hideKeyboard();

        if (signature == null)
        {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.signatures_fillForm).setPositiveButton(R.string.label_ok, null).show();
            return;
        }

        DamageReport damageReport = new DamageReport();
        // The list is assigned, not copied, so the report shares this activity's list.
        damageReport.positions = positions;
        damageReport.discount = discount;
        // Only Yes is checked, so an answer left blank is stored as false, the same as No.
        damageReport.otherDamages = findViewById(R.id.damageReportSummary_otherDamagesYes).isSelected();
        damageReport.signature = signature;
        damageReport.taxSystem = checklist.damageReportTaxSystem;
        damageReport.taxSystemLaw = checklist.damageReportTaxSystemLaw;
        damageReport.terms = checklist.damageReportTerms;
        damageReport.termsTranslation = checklist.damageReportTermsTranslation;
        checklist.damageReport = damageReport;

        submitChecklist();
    }
}
