/*
 * Runs a damage report for the loaded checklist as two linked lists: a category list with a live
 * clock header, and an items panel for the selected category that ends in the summary screen once
 * the last category is passed. onCreate first rebuilds the damage items generated from priced
 * checklist items. It then keeps only the categories that have items or allow an empty item, and
 * adds one header circle per unnamed category. The field currentCategory is the shared state:
 * selectCategory changes it, and both adapters and every dialog read the selected category's items
 * through it. Tapping a row opens a dialog that writes into its DamageItem and refreshes that row,
 * while on narrow screens the items panel slides over the category list by animating its left
 * margin.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.checklist.ChecklistSession;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.carrentalchecklist.R;

import app.checklist.model.Category;
import app.checklist.model.DamageItem;
import app.checklist.model.DamageReportClass;
import app.checklist.model.Group;
import app.checklist.model.Item;

/**
 * Relies on BaseActivity for checklist, holder, holderWidth and widthBreakpoint, and extends its
 * onGlobalLayout below.
 */
public class DamageReportActivity extends BaseActivity
{
    /**
     * Holds the checklist's own DamageReportClass objects in checklist order, so item edits made
     * here change the checklist too; indices into this list are what currentCategory and
     * selectCategory use.
     */
    private ArrayList<DamageReportClass>              categories;
    /**
     * The clock header occupies adapter position 0, so category index i appears at adapter
     * position i + 1.
     */
    private CustomRecyclerView                    categoriesList;
    private CustomRecyclerView.HeaderFooterAdapter categoriesAdapter;
    /**
     * Stays null until onCreate inflates the clock header, which is why the clock runnable checks
     * it before writing.
     */
    private TextView                              clockText;
    /**
     * Set to null in onDestroy after its pending callbacks are removed.
     */
    private Handler                               clockHandler;
    private DateFormat                            dateFormat, timeFormat;
    private FrameLayout                           itemsHolder;
    private CustomRecyclerView                    itemsList;
    /**
     * Kept as a live reference to the items holder's layout params, so onListClick and
     * onGlobalLayout change the margin and width in place and only need to request a layout.
     */
    private FrameLayout.LayoutParams              itemsLayoutParams;
    /**
     * Index 0 is the always-selected start circle made in onCreate; every later entry belongs to
     * one unnamed category, in list order.
     */
    private ArrayList<Button>                     headerCircles = new ArrayList<>();
    private ImageButton                           listButton;
    /**
     * Becomes true when the slide animation ends with the items panel's left margin at the
     * category list's width, and false when it ends at zero; it starts true.
     */
    private boolean                               listHidden    = true;
    /**
     * Index into categories, starting at 0.
     */
    private int                                   currentCategory;
    /**
     * One picker reused by every intensity dialog, so it must be detached from the last dialog and
     * have its range and labels reset before each use.
     */
    private NumberPicker                          valuePicker;
    /**
     * Shows the current date and time, then posts itself again one second later, so a single
     * direct call in onCreate keeps the clock ticking until onDestroy removes the callback.
     */
    private Runnable                              clockRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Date   date = new Date();
            // checklist_date takes two arguments: the long-style date first, then the default time
            // format.
            String text = getString(R.string.checklist_date,
                                    dateFormat.format(date), timeFormat.format(date));

            if (clockText != null) clockText.setText(text);

            clockHandler.postDelayed(this, 1000);
        }
    };
    private ItemAdapter itemsAdapter;

    /**
     * Categories are taken only from rows of view type 0; position - 1 turns the adapter position
     * into a category index because of the clock header. Other rows, such as the header, do
     * nothing.
     */
    private void onCategoryClick(View view, int position)
    {
        if (categoriesAdapter.getItemViewType(position) == 0)
        {
            selectCategory(position - 1, false);
        }
    }

    /**
     * Lists the intensities whose cost is above zero, in a fixed order, and offers them in a
     * picker dialog with NoDamage added. When no intensity is priced, it opens an editor for
     * costsNoDamage instead.
     */
    public void showDamageTypeDialog(View view, final int itemIndex)
    {
        final DamageItem damageItem = itemsAdapter.getItem(itemIndex);
        final ArrayList<DamageItem.DamageIntensity> intensities = new ArrayList<>();
        ArrayList<String> intensityLabels = new ArrayList<>();

        // intensities and intensityLabels grow together, so picker value i always names
        // intensities.get(i).
        if (damageItem.costsLightScratch > 0)
        {
            intensities.add(DamageItem.DamageIntensity.LightScratch);
            intensityLabels.add(getString(R.string.damageReport_item_lightScratch));
        }
        if (damageItem.costsHeavyScratch > 0)
        {
            intensities.add(DamageItem.DamageIntensity.HeavyScratch);
            intensityLabels.add(getString(R.string.damageReport_item_heavyScratch));
        }
        if (damageItem.costsLightDent > 0)
        {
            intensities.add(DamageItem.DamageIntensity.LightDent);
            intensityLabels.add(getString(R.string.damageReport_item_lightDent));
        }
        if (damageItem.costsHeavyDent > 0)
        {
            intensities.add(DamageItem.DamageIntensity.HeavyDent);
            intensityLabels.add(getString(R.string.damageReport_item_heavyDent));
        }
        if (damageItem.costsReplacement > 0)
        {
            intensities.add(DamageItem.DamageIntensity.Replacement);
            intensityLabels.add(getString(R.string.damageReport_item_replacement));
        }

        if (damageItem.costsCustom > 0)
        {
            intensities.add(DamageItem.DamageIntensity.Custom);

            // The tax system is chosen in this order: the item's own value, then the
            // checklist-wide value, then a built-in default.
            String law;
            if (damageItem.taxSystem != null && !damageItem.taxSystem.isEmpty())
            {
                law = damageItem.taxSystem;
            }
            else if (checklist.damageReportTaxSystem != null && !checklist.damageReportTaxSystem.isEmpty())
            {
                law = checklist.damageReportTaxSystem;
            }
            else
            {
                law = "it_std_22";
            }

            // When the number returned for the chosen law is 0, the plain custom label is used;
            // any other value goes into the VAT label as its second argument.
            int vat = ChecklistSession.getInstance().parseTrailingNumber(law);

            if (vat == 0) intensityLabels.add(getString(R.string.damageReport_item_custom,
                                                        damageItem.costsCustom));
            else intensityLabels.add(getString(R.string.damageReport_item_customVat,
                                               damageItem.costsCustom, vat));
        }

        if (intensities.size() > 0)
        {
            // NoDamage is inserted at index 0. For example, with only LightScratch and Replacement
            // priced, the picker shows NoDamage, LightScratch and Replacement at values 0, 1 and
            // 2.
            intensities.add(0, DamageItem.DamageIntensity.NoDamage);
            intensityLabels.add(0, getString(R.string.damageReport_item_noDamage));

            // A view can have only one parent, and the picker may still be inside the previous
            // dialog's layout, so it is detached before setView adds it again.
            if (valuePicker.getParent() != null)
            {
                ((ViewGroup) valuePicker.getParent()).removeView(valuePicker);
            }
            valuePicker.invalidate();

            // The previous dialog's labels are cleared first, because the picker reads its labels
            // around the current value whenever the value or range changes. The value is reset to
            // 0 before the range changes so it stays valid under both the old and the new range.
            // The labels are set last because setDisplayedValues rejects an array shorter than
            // max - min + 1.
            valuePicker.setDisplayedValues(null);
            valuePicker.setMinValue(0);
            valuePicker.setValue(0);
            valuePicker.setMaxValue(intensities.size() - 1);

            // Preselects the item's current intensity. When that intensity is not offered, for
            // example when it is null, the value stays 0, which is NoDamage.
            for (int i = 0; i < intensities.size(); ++i)
            {
                if (damageItem.intensity == intensities.get(i))
                {
                    valuePicker.setValue(i);
                    break;
                }
            }

            valuePicker.setDisplayedValues(intensityLabels.toArray(new String[0]));

            // The submit lambda captures this call's intensities list and reads the picker value
            // only when it is pressed, so both always refer to the same dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setView(valuePicker)
                    .setPositiveButton(R.string.label_submit,
                                       (d, which) -> applyDamageType(damageItem, intensities,
                                                                     itemIndex, d, which))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        }
        else
        {
            // This is the branch for items with no priced intensity: the flat cost in
            // costsNoDamage is edited directly.
            LinearLayout costsInputLayout = (LinearLayout) LayoutInflater.from(this)
                                                                         .inflate(R.layout.view_checklist_item_number,
                                                                                  null);
            ((TextView) costsInputLayout.findViewById(R.id.checklist_item_text)).setText(R.string.damageReport_modifyCosts);
            costsInputLayout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

            final EditText costsInput = (EditText) costsInputLayout.findViewById(R.id.checklist_item_number);
            costsInput.setHint("");
            // Signed decimals are accepted, so a cost can be entered as a negative number.
            costsInput.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED |
                                            InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                            InputType.TYPE_CLASS_NUMBER);
            // Prefills two decimals in the default locale, so 12.5 may show as "12,50";
            // applyItemCost turns the comma back into a point before parsing.
            costsInput.setText(String.format(Locale.getDefault(),
                                             "%.02f", damageItem.costsNoDamage));

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setView(costsInputLayout)
                    .setPositiveButton(R.string.label_submit,
                                       (dl, which) -> applyItemCost(costsInput, itemIndex,
                                                                    damageItem, dl, which))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();

            // Attached after show() so the listener can press the dialog's positive button, which
            // then goes through the same path as tapping submit.
            costsInput.setOnEditorActionListener(
                    (v, actionId, event) -> onDoneKeyDialog(dialog, v, actionId, event));
        }
    }

    /**
     * Edits the name of an item without priced intensities. For an item with any priced intensity
     * it returns without showing anything, because those rows use the picker dialog.
     */
    public void showDescriptionDialog(View view, final int itemIndex)
    {
        final DamageItem damageItem = itemsAdapter.getItem(itemIndex);

        if (damageItem.costsCustom > 0 ||
                damageItem.costsLightDent > 0 ||
                damageItem.costsHeavyDent > 0 ||
                damageItem.costsLightScratch > 0 ||
                damageItem.costsHeavyScratch > 0 ||
                damageItem.costsReplacement > 0) return;

        LinearLayout descriptionInputLayout = (LinearLayout) LayoutInflater.from(this)
                                                                           .inflate(R.layout.view_checklist_item_number,
                                                                                    null);
        ((TextView) descriptionInputLayout.findViewById(R.id.checklist_item_text)).setText(R.string.damageReport_modifyLabel);
        descriptionInputLayout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

        final EditText descriptionInput = (EditText) descriptionInputLayout.findViewById(R.id.checklist_item_number);
        descriptionInput.setHint("");
        descriptionInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        descriptionInput.setText(damageItem.name);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(descriptionInputLayout)
                .setPositiveButton(R.string.label_submit,
                                   (dl, which) -> applyItemDescription(damageItem,
                                                                       descriptionInput, itemIndex, dl, which))
                .setNegativeButton(R.string.label_cancel, null)
                .show();

        descriptionInput.setOnEditorActionListener((v, actionId, event) -> onDoneKeyDescription(
                dialog, v, actionId, event));
    }

    /**
     * Submitting an empty cost field does not set the cost; it asks whether to delete the item,
     * and only a confirmation reaches deleteItem.
     */
    private void applyItemCost(EditText costsInput, int itemIndex, DamageItem damageItem,
                               DialogInterface dialogInterface, int which)
    {
        if (costsInput.getText().length() == 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.damageReport_deleteConfirm)
                    .setPositiveButton(R.string.label_submit,
                                       (d, w) -> deleteItem(itemIndex, d, w))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        }
        else
        {
            // Double.parseDouble accepts only a point as the decimal separator, so "12,50" becomes
            // "12.50" and parses to 12.5. Text that is no number, such as "-" alone, changes
            // nothing.
            try
            {
                damageItem.costsNoDamage = Double.parseDouble(costsInput.getText()
                                                                        .toString()
                                                                        .replaceAll(",", "."));
            }
            catch (NumberFormatException e)
            {
                return;
            }
            itemsAdapter.notifyItemChanged(itemIndex);
        }
    }

    /**
     * Any text is stored as the name, including an empty one, and the row is rebound to show it.
     */
    private void applyItemDescription(DamageItem damageItem, EditText descriptionInput,
                                      int itemIndex, DialogInterface dialogInterface, int which)
    {
        damageItem.name = descriptionInput.getText().toString();
        itemsAdapter.notifyItemChanged(itemIndex);
    }

    /**
     * Maps the picker's value back through the list that was built when the dialog opened. That
     * list's order matches the labels shown, so value 0 gives NoDamage.
     */
    private void applyDamageType(DamageItem damageItem,
                                 ArrayList<DamageItem.DamageIntensity> intensities, int itemIndex,
                                 DialogInterface dialogInterface, int which)
    {
        damageItem.intensity = intensities.get(valuePicker.getValue());
        itemsAdapter.notifyItemChanged(itemIndex);
    }

    /**
     * Turns the keyboard's Done action into a press of the dialog's submit button and consumes the
     * event; any other action is left to the default handling.
     */
    private static boolean onDoneKeyDialog(AlertDialog dialog, TextView v, int actionId,
                                           KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }

        return false;
    }

    /**
     * Does the same Done-to-submit handling for the cost dialog opened from promptInsertCost.
     */
    private static boolean onDoneKeyCosts(int which, AlertDialog dialog, TextView v, int actionId,
                                          KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }

        return false;
    }

    /**
     * Does the same Done-to-submit handling for the description dialog.
     */
    private static boolean onDoneKeyDescription(AlertDialog dialog, TextView v, int actionId,
                                                KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }

        return false;
    }

    /**
     * Reacts to Next rather than Done, matching the IME_ACTION_NEXT set on the label field in
     * onReportInsertClick, so Next submits the label and opens the cost dialog.
     */
    private static boolean onNextKeyDialog(AlertDialog dialog, TextView v, int actionId,
                                           KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_NEXT)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }

        return false;
    }

    /**
     * Removes the item from the selected category, which is the checklist's own class object, so
     * the deletion carries through to the checklist.
     */
    private void deleteItem(int itemIndex, DialogInterface dialogInterface, int which)
    {
        categories.get(currentCategory).items.remove(itemIndex);
        itemsAdapter.notifyItemRemoved(itemIndex);
        // The rows below move up one, so they are bound again to carry their new position tags.
        itemsAdapter.notifyItemRangeChanged(itemIndex, itemsAdapter.getItemCount() - itemIndex);
    }

    /**
     * Moves to the given category. Unnamed categories are stepped over in the direction of travel,
     * any index at or past the end opens the summary instead, and one before the first leaves the
     * screen as back does at the first category.
     */
    public void selectCategory(int index, boolean backward)
    {
        // One before the first category closes the screen, so skipping backward past a leading
        // unnamed category also finishes.
        if (index < 0) finish();
        else if (index < categories.size())
        {
            DamageReportClass category = categories.get(index);

            // Runs before the unnamed check, and the recursive call sets the add button again for
            // the category it lands on.
            findViewById(R.id.checklist_add).setVisibility(
                    category.hasEmptyItem ? View.VISIBLE : View.GONE);

            // Unnamed categories only separate sections; skip to the next one
            if (category.name == null || category.name.isEmpty())
            {
                // The recursion ends because each step moves the index one place toward -1 or
                // categories.size(), and both of those leave this branch.
                selectCategory(index + (backward ? -1 : 1), backward);
                return;
            }

            int oldCategory = currentCategory;
            // Reselecting the current category does nothing more. This also covers the first call
            // from onCreate when category 0 is named, because currentCategory starts at 0.
            if (oldCategory == index) return;

            currentCategory = index;
            // Adapter positions are one ahead of category indices, matching
            // categories.get(position - 1) in CategoryAdapter.onBindViewHolder.
            categoriesAdapter.notifyItemChanged(oldCategory + 1);
            categoriesAdapter.notifyItemChanged(currentCategory + 1);

            // Brings the newly selected title into view in the category list.
            categoriesList.scrollToPosition(currentCategory + 1);

            // Circle k (k ≥ 1) stands for the k-th unnamed category and is selected when that
            // category is at or before index. For categories [unnamed, A, unnamed, B] and index 3,
            // circles 1 and 2 are both selected; for index 1, only circle 1.
            int headerIndex = 0;

            for (int i = 0; i < categories.size(); ++i)
            {
                if (categories.get(i).name == null || categories.get(i).name.isEmpty())
                {
                    ++headerIndex;

                    if (headerIndex < headerCircles.size())
                    {
                        headerCircles.get(headerIndex).setSelected(i <= index);
                    }
                }
            }

            // Rebinding everything is needed because getItemCount and getItem both follow
            // currentCategory, so every row now belongs to another category.
            itemsAdapter.notifyDataSetChanged();
            itemsList.scrollToPosition(0);

            // On narrow screens with listHidden set, this slides the panel's margin to zero so the
            // new category's items are in view.
            if (listHidden && holderWidth < widthBreakpoint)
            {
                onListClick(listButton);
            }
        }
        else
        {
            // Any index at or past the end opens the summary without changing currentCategory, so
            // coming back returns to the last category shown.
            startActivity(new Intent(this, DamageReportSummaryActivity.class));
        }
    }

    @Override
    public void onBackPressed()
    {
        onBackClick(null);
    }

    /**
     * Goes one category back, skipping unnamed ones backward, or leaves the screen from the first
     * category.
     */
    public void onBackClick(View view)
    {
        if (currentCategory == 0)
        {
            finish();
        }
        else
        {
            selectCategory(currentCategory - 1, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_report);

        initViews();

        // Without a checklist only the layout and initViews run; none of the lists, adapters or
        // the clock are set up.
        if (checklist == null) return;

        // Drop damage items previously generated from checklist items
        for (int i = 0; i < checklist.damageReportClasses.size(); ++i)
        {
            for (int j = checklist.damageReportClasses.get(i).items.size() - 1; j >= 0; --j)
            {
                // Generated items are recognized by a uid that starts with "I", the prefix written
                // below. Walking j downward keeps the remaining indices valid while items are
                // removed.
                if (checklist.damageReportClasses.get(i).items.get(j).uid != null &&
                        !checklist.damageReportClasses.get(i).items.get(j).uid.isEmpty() &&
                        checklist.damageReportClasses.get(i).items.get(j).uid.substring(0, 1).compareTo("I") == 0)
                {
                    checklist.damageReportClasses.get(i).items.remove(j);
                }
            }
        }

        // Generate damage items from priced checklist items
        for (int i = 0; i < checklist.categories.size(); ++i)
        {
            Category category = checklist.categories.get(i);

            for (int j = 0; j < category.groups.size(); ++j)
            {
                Group group = category.groups.get(j);

                for (int k = 0; k < group.items.size(); ++k)
                {
                    Item item = group.items.get(k);

                    // A checklist item yields a damage item only if it has a positive unit price
                    // and a class id. It must also be either numeric with checkoutValue above
                    // value, or option-less and non-numeric with checkoutValue non-zero and value
                    // zero.
                    if (item.unitPrice <= 0) continue;
                    if (item.damageReportClassId == null || item.damageReportClassId.isEmpty())
                        continue;
                    if (!item.numeric && !((item.options == null || item.options.length == 0) &&
                            item.checkoutValue != 0 && item.value == 0)) continue;
                    if (item.numeric && item.checkoutValue <= item.value) continue;

                    // The "I" prefix is what the cleanup loop above matches, so items generated on
                    // one visit are replaced rather than duplicated on the next.
                    String uid = String.format(Locale.getDefault(), "I%s", item.uid);
                    // Every class whose uid equals the item's class id gets its own generated
                    // entry.
                    for (int l = 0; l < checklist.damageReportClasses.size(); ++l)
                    {
                        if (checklist.damageReportClasses.get(l).uid.compareTo(item.damageReportClassId) == 0)
                        {
                            boolean found = false;

                            for (int m = checklist.damageReportClasses.get(l).items.size() - 1; m >= 0; --m)
                            {
                                if (checklist.damageReportClasses.get(l).items.get(m).uid != null &&
                                        checklist.damageReportClasses.get(l).items.get(m).uid.compareTo("uid") == 0)
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) continue;

                            // A non-numeric item counts as a single unit; a numeric one counts the
                            // shortfall.
                            int quantity = 1;
                            if (item.numeric)
                            {
                                quantity = item.checkoutValue - item.value;
                            }

                            DamageItem newItem = new DamageItem();
                            newItem.damageClassId = item.damageReportClassId;
                            // The price is divided by 100.0, so for example a unit price of 250
                            // and a quantity of 3 (checkoutValue 4, value 1) gives 7.5.
                            newItem.costsNoDamage = item.unitPrice * quantity / 100.0;
                            newItem.name = item.name;
                            newItem.taxSystem = item.unitPriceTaxSystem;
                            newItem.taxSystemLaw = item.unitPriceTaxSystemLaw;
                            newItem.uid = uid;

                            checklist.damageReportClasses.get(l).items.add(newItem);
                        }
                    }
                }
            }
        }

        // The first circle is the start marker; it is selected here and never changed by
        // selectCategory.
        ViewGroup  headerCirclesHolder = (LinearLayout) findViewById(R.id.checklist_headerCirclesHolder);
        FrameLayout circleHolder;
        Button     circle;
        LayoutInflater inflater      = LayoutInflater.from(this);
        circleHolder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle,
                                                      headerCirclesHolder, false);
        headerCirclesHolder.addView(circleHolder);
        circle = (Button) circleHolder.findViewById(R.id.checklist_headerCircle);
        circle.setSelected(true);
        headerCircles.add(circle);

        categories = new ArrayList<>();

        for (int i = 0; i < checklist.damageReportClasses.size(); ++i)
        {
            DamageReportClass category = checklist.damageReportClasses.get(i);
            // A class with no items is shown only when hasEmptyItem is set, so a user can still
            // add items to it.
            if ((category.items == null || category.items.isEmpty()) && !category.hasEmptyItem)
                continue;

            categories.add(category);

            // Only unnamed categories, which act as section separators, get a header circle.
            if (category.name != null && !category.name.isEmpty()) continue;

            circleHolder = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle,
                                                          headerCirclesHolder, false);
            headerCirclesHolder.addView(circleHolder);
            headerCircles.add((Button) circleHolder.findViewById(R.id.checklist_headerCircle));
        }

        categoriesList = (CustomRecyclerView) findViewById(R.id.checklist_categoriesList);
        categoriesAdapter = new CategoryAdapter();
        categoriesList.setAdapter(categoriesAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setOnItemClickListener(
                (view, position) -> onCategoryClick(view, position));
        // The clock header takes adapter position 0, which is the reason for the position - 1 and
        // + 1 shifts between adapter positions and category indices.
        ViewGroup headerView = (ViewGroup) inflater.inflate(
                R.layout.view_checklist_clock, categoriesList, false);
        clockText = (TextView) headerView.findViewById(R.id.checklist_clock);
        categoriesList.setHeaderView(new CustomRecyclerView.PlainViewHolder(headerView));

        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        timeFormat = DateFormat.getTimeInstance();
        clockHandler = new Handler();
        // The first tick runs at once, so the clock text is filled before the first one-second
        // delay.
        clockRunnable.run();

        itemsList = (CustomRecyclerView) findViewById(R.id.checklist_itemsList);
        itemsHolder = (FrameLayout) findViewById(R.id.checklist_itemsHolder);
        // A reference is kept rather than a copy, so later width and margin changes act on the
        // holder directly.
        itemsLayoutParams = (FrameLayout.LayoutParams) itemsHolder.getLayoutParams();
        itemsAdapter = new ItemAdapter();
        itemsList.setAdapter(itemsAdapter);
        LinearLayoutManager itemsLayoutManager = new LinearLayoutManager(this);
        itemsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        itemsList.setLayoutManager(itemsLayoutManager);
        // The footer holds the layout's buttons after the last item.
        itemsList.setFooterView(new CustomRecyclerView.PlainViewHolder(
                inflater.inflate(R.layout.view_checklist_buttons, itemsList, false)));

        listButton = (ImageButton) findViewById(R.id.checklist_listButton);
        // This runs once itemsAdapter and listButton are assigned, because an unnamed category 0
        // moves the selection on to the next category.
        selectCategory(0, false);

        // Created after selectCategory, because only the dialogs use it.
        valuePicker = new NumberPicker(this);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // opening the keyboard, and turning off wrapping stops the wheel at the first and last
        // options.
        valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        valuePicker.setWrapSelectorWheel(false);

        findViewById(R.id.action_bar_toggle_checkout_column).setVisibility(View.GONE);

        final View holderView = findViewById(R.id.holder);
        // A one-shot listener: after the first full layout it rebinds the items once, then removes
        // itself so later layouts don't run it.
        holderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                itemsAdapter.notifyDataSetChanged();
                holderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removing the callback ends the self-reposting clock, so no further updates are posted
        // after the activity is destroyed.
        if (clockHandler != null && clockRunnable != null)
        {
            clockHandler.removeCallbacks(clockRunnable);
            clockHandler = null;
        }
    }

    @Override
    public void onGlobalLayout()
    {
        // The width comparison is taken before super.onGlobalLayout() runs; holderWidth is read
        // only after that call.
        boolean holderSizeChanged = holder.getMeasuredWidth() != holderWidth;

        super.onGlobalLayout();

        // On a narrow screen the list button is shown. On a width change the panel slides if
        // listHidden is set, otherwise it is given the parent's full width and its rows are
        // rebound.
        if (holderWidth < widthBreakpoint)
        {
            listButton.setVisibility(View.VISIBLE);

            if (holderSizeChanged && listHidden)
            {
                onListClick(listButton);
            }
            else if (holderSizeChanged)
            {
                itemsLayoutParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
                itemsList.requestLayout();
                itemsAdapter.notifyItemRangeChanged(0, itemsAdapter.getItemCount());
            }
        }
        else if (holderWidth >= widthBreakpoint)
        {
            // INVISIBLE rather than GONE, so the button keeps its space. A wide screen slides the
            // panel back if listHidden is false, and otherwise sizes it to sit beside the list.
            listButton.setVisibility(View.INVISIBLE);

            if (holderSizeChanged && !listHidden)
            {
                onListClick(listButton);
            }
            else
            {
                // The panel gets the space left beside the category list; a parent 1200 pixels
                // wide with a list 400 wide gives 800.
                int width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth() -
                        categoriesList.getMeasuredWidth();

                // The layout is requested only when the width actually differs; an unconditional
                // request would run this global-layout callback again on every pass.
                if (itemsLayoutParams.width != width)
                {
                    itemsLayoutParams.width = width;
                    itemsHolder.requestLayout();
                    itemsAdapter.notifyItemRangeChanged(0, itemsAdapter.getItemCount());
                }
            }
        }

        // A width change rebinds all rows, so they are laid out again at the new width.
        if (holderSizeChanged)
        {
            itemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Animates the items panel's left margin from its current value to 0 when listHidden is set,
     * or to the category list's width when it isn't. For a 300-pixel list, sliding from 0 reaches
     * 150 halfway through the 300 ms run and 300 at the end.
     */
    public void onListClick(View v)
    {
        final float startMargin, endMargin, targetValue;

        if (listHidden)
        {
            targetValue = 0;
        }
        else
        {
            targetValue = 1.0f;
        }

        // Slide the items panel from its current margin to the list's width (or to zero)
        startMargin = itemsLayoutParams.leftMargin;
        endMargin = categoriesList.getMeasuredWidth() * targetValue;

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation)
            {
                itemsLayoutParams.leftMargin = (int) (startMargin +
                                                              (endMargin - startMargin) *
                                                                      interpolatedTime);
                itemsList.requestLayout();

                // The flag changes only on the final frame, so listHidden keeps its old value
                // while the animation runs.
                if (interpolatedTime == 1.0f && targetValue == 0)
                {
                    listHidden = false;
                }
                else if (interpolatedTime == 1.0f)
                {
                    listHidden = true;
                }
            }
        };
        animation.setDuration(300);

        // The panel is given the parent's full width before animating, so it keeps that width
        // while its margin moves.
        itemsLayoutParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
        itemsHolder.startAnimation(animation);
    }

    public void onNextClick(View v)
    {
        selectCategory(currentCategory + 1, false);
    }

    /**
     * The first of two dialogs for adding a custom item: this one asks for the label, and
     * submitting it opens the cost dialog through promptInsertCost.
     */
    public void onReportInsertClick(View view)
    {
        LinearLayout descriptionInputLayout = (LinearLayout) LayoutInflater.from(this)
                                                                           .inflate(R.layout.view_checklist_item_number,
                                                                                    null);
        ((TextView) descriptionInputLayout.findViewById(R.id.checklist_item_text)).setText(R.string.damageReport_insertLabel);
        descriptionInputLayout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

        final EditText descriptionInput = (EditText) descriptionInputLayout.findViewById(R.id.checklist_item_number);
        descriptionInput.setHint("");
        descriptionInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        descriptionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        descriptionInput.setText("");

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(descriptionInputLayout)
                .setPositiveButton(R.string.label_submit,
                                   (dl, which) -> promptInsertCost(descriptionInput, dl, which))
                .setNegativeButton(R.string.label_cancel, null)
                .show();

        descriptionInput.setOnEditorActionListener(
                (v, actionId, event) -> onNextKeyDialog(dialog, v, actionId, event));
    }

    /**
     * An empty label ends the flow without asking for a cost; otherwise the label field is passed
     * on so addCostItem can read it.
     */
    private void promptInsertCost(final EditText labelInput, DialogInterface dialogInterface,
                                  int which)
    {
        if (labelInput.getText().length() == 0) return;

        LinearLayout costsInputLayout = (LinearLayout) LayoutInflater.from(this)
                                                                     .inflate(R.layout.view_checklist_item_number,
                                                                              null);
        ((TextView) costsInputLayout.findViewById(R.id.checklist_item_text)).setText(R.string.damageReport_insertCosts);
        costsInputLayout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);

        final EditText costsInput = (EditText) costsInputLayout.findViewById(R.id.checklist_item_number);
        costsInput.setHint("");
        // Unlike the cost editor in showDamageTypeDialog, this field has no signed flag.
        costsInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                        InputType.TYPE_CLASS_NUMBER);
        costsInput.setText("");

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(costsInputLayout)
                .setPositiveButton(R.string.label_submit,
                                   (dl, w) -> addCostItem(costsInput, labelInput, dl, w))
                .setNegativeButton(R.string.label_cancel, null)
                .show();

        costsInput.setOnEditorActionListener(
                (v, actionId, event) -> onDoneKeyCosts(which, dialog, v, actionId, event));
    }

    private void addCostItem(final EditText costsInput, final EditText labelInput,
                             DialogInterface dialogInterface, int which)
    {
        // An empty amount adds nothing, and so does one that is no number, such as "." alone.
        if (costsInput.getText().length() == 0) return;

        DamageItem damageItem = new DamageItem();
        // The new item is tied to the current category's class, and no uid is set here.
        damageItem.damageClassId = categories.get(currentCategory).uid;
        damageItem.name = labelInput.getText().toString();
        try
        {
            damageItem.costsNoDamage = Double.parseDouble(costsInput.getText()
                                                                    .toString()
                                                                    .replaceAll(",", "."));
        }
        catch (NumberFormatException e)
        {
            return;
        }
        categories.get(currentCategory).items.add(damageItem);
        // The item is appended, so its index is the list's new size minus one.
        itemsAdapter.notifyItemInserted(categories.get(currentCategory).items.size() - 1);
    }

    /**
     * Lists the categories below the clock header. Unnamed categories are shown as dividers, and
     * named ones as titles selected when they are the current category.
     */
    public class CategoryAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder>
    {
        private LayoutInflater inflater;

        public CategoryAdapter()
        {
            this.inflater = LayoutInflater.from(DamageReportActivity.this);
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int position)
        {
            if (getItemViewType(position) == 0)
            {
                // The header shifts category rows by one adapter position.
                DamageReportClass category = categories.get(position - 1);

                Button titleWidget = (Button) holder.itemView.findViewById(R.id.checklist_title);
                View   dividerView = holder.itemView.findViewById(R.id.checklist_divider);

                if (category.name == null || category.name.isEmpty())
                {
                    dividerView.setVisibility(View.VISIBLE);
                    titleWidget.setVisibility(View.GONE);
                }
                else
                {
                    dividerView.setVisibility(View.GONE);
                    titleWidget.setVisibility(View.VISIBLE);
                    titleWidget.setText(category.name);
                    titleWidget.setSelected(currentCategory == (position - 1));
                }
            }
        }

        @Override
        public CustomRecyclerView.PlainViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Rows of other view types keep whatever holder the base adapter creates.
            CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(parent, viewType);

            if (viewType == 0)
            {
                holder = new CustomRecyclerView.PlainViewHolder(this.inflater.inflate(
                        R.layout.view_checklist_category, parent, false));
            }

            return holder;
        }

        @Override
        public int getItemCount()
        {
            // Adds the base adapter's own count to the number of categories.
            return categories.size() + super.getItemCount();
        }
    }

    /**
     * Lists the current category's items, each with a title area and a button that shows the
     * chosen intensity or the flat cost. Touches on either open the matching dialog for that row.
     */
    public class ItemAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder>
    {
        private final float              density      = getResources().getDisplayMetrics().density;
        private       LayoutInflater     inflater;
        private       View.OnTouchListener damageButtonListener, titleListener;

        public ItemAdapter()
        {
            this.inflater = LayoutInflater.from(DamageReportActivity.this);
            // One listener pair serves every row; each row's position is read from the view tag
            // set in onBindViewHolder.
            damageButtonListener = (v, event) -> onDamageButtonTouch(v, event);
            titleListener = (v, event) -> onTitleTouch(v, event);
            setHasStableIds(false);
        }

        /**
         * On ACTION_DOWN the parent is told not to intercept, so the scrolling list can't take the
         * tap; on any later event that block is lifted again. Returning false leaves the event to
         * normal handling, and on ACTION_UP the picker or cost dialog opens for the tagged row.
         */
        private boolean onDamageButtonTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            else
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    v.performClick();

                    // The tag holds the bound position and is checked against getItemCount() before use.
                    int itemIndex = (int) v.getTag();

                    if (itemIndex >= 0 && itemIndex < getItemCount() && getItemViewType(itemIndex) == 0)
                    {
                        DamageItem     damageItem = getItem(itemIndex);
                        showDamageTypeDialog(v, itemIndex);
                    }
                }

                v.getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }

        /**
         * Handles the title area the same way, choosing the picker dialog for items with any
         * priced intensity and the name dialog for all others.
         */
        private boolean onTitleTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            else
            {
                if (v instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP)
                {
                    v.performClick();

                    ViewGroup viewGroup = (ViewGroup) v;
                    int       itemIndex = (int) v.getTag();

                    if (itemIndex >= 0 && itemIndex < getItemCount() && getItemViewType(itemIndex) == 0)
                    {
                        DamageItem     damageItem = getItem(itemIndex);

                        if (damageItem.costsCustom > 0 ||
                                   damageItem.costsLightScratch > 0 ||
                                   damageItem.costsHeavyScratch > 0 ||
                                   damageItem.costsLightDent > 0 ||
                                   damageItem.costsHeavyDent > 0 ||
                                   damageItem.costsReplacement > 0)
                        {
                            showDamageTypeDialog(viewGroup, itemIndex);
                        }
                        else
                        {
                            showDescriptionDialog(viewGroup, itemIndex);
                        }
                    }
                }

                v.getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int position)
        {
            if (getItemViewType(position) == 0)
            {
                DamageItem item = getItem(position);

                // Writing the position into both tags on every bind keeps the shared touch
                // listeners pointing at the row's current item after inserts, removals and
                // recycling.
                holder.itemView.findViewById(R.id.checklist_titleHolder).setTag(position);
                holder.itemView.findViewById(R.id.damage_report_button).setTag(position);
                ((TextView) holder.itemView.findViewById(R.id.checklist_title)).setText(item.name);

                // The options are rebuilt here only to find the label for the current intensity.
                // Appending NoDamage at the end instead of the start doesn't matter for that
                // lookup.
                ArrayList<DamageItem.DamageIntensity> intensities   = new ArrayList<>();
                ArrayList<String>                     intensityTexts = new ArrayList<>();

                if (item.costsLightScratch > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.LightScratch);
                    intensityTexts.add(getString(R.string.damageReport_item_lightScratch));
                }
                if (item.costsHeavyScratch > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.HeavyScratch);
                    intensityTexts.add(getString(R.string.damageReport_item_heavyScratch));
                }
                if (item.costsLightDent > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.LightDent);
                    intensityTexts.add(getString(R.string.damageReport_item_lightDent));
                }
                if (item.costsHeavyDent > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.HeavyDent);
                    intensityTexts.add(getString(R.string.damageReport_item_heavyDent));
                }
                if (item.costsReplacement > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.Replacement);
                    intensityTexts.add(getString(R.string.damageReport_item_replacement));
                }

                if (item.costsCustom > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.Custom);

                    String law;
                    if (item.taxSystem != null && !item.taxSystem.isEmpty())
                    {
                        law = item.taxSystem;
                    }
                    else if (checklist.damageReportTaxSystem != null && !checklist.damageReportTaxSystem.isEmpty())
                    {
                        law = checklist.damageReportTaxSystem;
                    }
                    else
                    {
                        law = "it_std_22";
                    }

                    int vat = ChecklistSession.getInstance().parseTrailingNumber(law);

                    if (vat == 0) intensityTexts.add(getString(R.string.damageReport_item_custom,
                                                               item.costsCustom));
                    else intensityTexts.add(getString(R.string.damageReport_item_customVat,
                                                      item.costsCustom, vat));
                }

                if (intensities.size() > 0)
                {
                    intensities.add(DamageItem.DamageIntensity.NoDamage);
                    intensityTexts.add(getString(R.string.damageReport_item_noDamage));

                    for (int i = 0; i < intensities.size(); ++i)
                    {
                        // A null intensity is shown as NoDamage. An item with Replacement priced
                        // and no intensity chosen therefore shows the NoDamage label on its
                        // button.
                        if ((item.intensity == null &&
                                     intensities.get(i) == DamageItem.DamageIntensity.NoDamage) ||
                                item.intensity == intensities.get(i))
                        {
                            ((Button) holder.itemView.findViewById(R.id.damage_report_button))
                                    .setText(intensityTexts.get(i));
                        }
                    }
                }
                else
                {
                    ((Button) holder.itemView.findViewById(R.id.damage_report_button))
                            .setText(String.format(Locale.getDefault(),
                                                   "\u20ac %.02f", item.costsNoDamage));
                }
            }
        }

        @Override
        public CustomRecyclerView.PlainViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(parent, viewType);

            // The touch listeners are attached once per created row; which item they act on comes
            // from the tags refreshed in each bind.
            if (viewType == 0)
            {
                holder = new CustomRecyclerView.PlainViewHolder(this.inflater.inflate(
                        R.layout.view_damage_report_item, parent, false));
                holder.itemView.findViewById(R.id.checklist_titleHolder).setOnTouchListener(
                        titleListener);
                holder.itemView.findViewById(R.id.damage_report_button).setOnTouchListener(
                        damageButtonListener);
            }

            return holder;
        }

        @Override
        public int getItemCount()
        {
            int       count    = super.getItemCount();
            DamageReportClass category = null;

            // Before onCreate fills categories, and whenever none qualify, only the base count is
            // returned, so the adapter can be queried before categories is set.
            if (categories != null && !categories.isEmpty())
            {
                category = categories.get(currentCategory);
            }

            return count + ((category != null) ? category.items.size() : 0);
        }

        /**
         * The position is used directly as the index into the current category's items.
         */
        public DamageItem getItem(int position)
        {
            return categories.get(currentCategory).items.get(position);
        }
    }
}
