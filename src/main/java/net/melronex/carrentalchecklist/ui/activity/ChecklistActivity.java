/*
 * Runs the interactive vehicle checklist screen. On the left is a category list with a live clock
 * header. On the right is either the rows of the chosen category (group headers followed by items)
 * or, for the trailing categories, a zoomable damage sheet on which markers are placed, selected,
 * dragged and deleted. Navigation goes through showCategory, which updates currentCategoryIndex
 * and refreshes both adapters; ChecklistItemAdapter.getItemCount then decides whether the item
 * list or the damage sheet is visible, and it calls loadDamageSheet. Item values, notes and damage
 * markers are written straight into the checklist's model objects. On narrow layouts the items
 * pane slides over the category list, and passing the last category opens ChecklistPhotosActivity.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.ChecklistSession;
import app.checklist.model.Category;
import app.checklist.model.Checklist;
import app.checklist.model.DamageSheetItem;
import app.checklist.model.DamageSheetItemType;
import app.checklist.model.Group;
import app.checklist.model.Item;
import app.net.WebClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.appcore.ui.view.LoadingIndicator;
import net.melronex.carrentalchecklist.R;
import net.melronex.carrentalchecklist.ui.view.ZoomableFrameLayout;

/**
 * Item rows report taps through onItemClick; category rows use onCategoryItemClick instead.
 */
public class ChecklistActivity extends BaseActivity implements CustomRecyclerView.OnItemClickListener {
  private CustomRecyclerView categoriesList;
  private ChecklistCategoryAdapter categoryAdapter;
  /**
   * Display list: the checklist's own categories, then one unnamed separator, then one named entry
   * per available damage sheet image. currentCategoryIndex and both adapters index into this list,
   * not into checklist.categories.
   */
  private ArrayList<Category> categories;
  private TextView clockText;
  private Handler clockHandler;
  private ZoomableFrameLayout damageSheetView;
  ConstraintLayout imageHolder;
  ImageView imageView;
  LoadingIndicator imageProgress;
  private FrameLayout damageSheetHolder;
  private LoadingImageView damageSheetImage;
  private FrameLayout damageItemsHolder;
  /**
   * Marker list of the shown damage sheet. It is the same list object the checklist holds, so
   * adding or removing here changes the checklist's data.
   */
  private ArrayList<DamageSheetItem> damageMarkers;
  /**
   * Markers before this index are drawn fixed; markers from it on can be moved and deleted. It
   * comes from that side's count in the checklist.
   */
  private int damageMarkerSplitIndex;
  private ArrayList<String> damageSheetKeys;
  /**
   * Parallel to damageSheetKeys: entry k holds the markers and the fixed count for the k-th damage
   * sheet category, which sits at categories index checklist.categories.size() + 1 + k.
   */
  private ArrayList<Pair<ArrayList<DamageSheetItem>, Integer>> damageSheetPairs;
  /**
   * Size of the fitted damage sheet image in pixels; together with damageImageTop and
   * damageImageLeft it forms the rectangle that marker positions are stored as fractions of.
   */
  private int damageImageWidth;
  private int damageImageHeight;
  /**
   * Index into damageMarkers of the selected movable marker, or -1. Its view sits one child later
   * in damageItemsHolder because child 0 is not a marker.
   */
  private int selectedDamageIndex = -1;
  private int damageImageTop;
  private int damageImageLeft;
  private Button damageDeleteButton;
  private LinearLayout legendHolder;
  /**
   * Marker type placed by the next short tap on the sheet; null means taps only clear the marker
   * selection.
   */
  private DamageSheetItemType selectedLegend;
  private CustomRecyclerView itemsList;
  private FrameLayout itemsHolder;
  /**
   * The live layout params object of itemsHolder; onListClick and onGlobalLayout change its margin
   * and width in place.
   */
  private FrameLayout.LayoutParams itemsHolderParams;
  private ImageButton listToggleButton;
  private NumberPicker numberPicker;
  private ChecklistItemAdapter itemAdapter;
  /**
   * True while the category list is uncovered; onListClick slides the items pane over it (setting
   * false) or back (setting true).
   */
  private boolean listOpen = true;
  private View infoPopup;
  /**
   * Both popups are inflated once in onCreate and refilled each time they are shown.
   */
  private View notesPopup;
  /**
   * Item whose notes popup is open; infoTouchListener sets it and the notes TextWatcher writes
   * into it.
   */
  private Item selectedItem;
  /**
   * Header progress circles: index 0 is always selected, then one circle per unnamed category, in
   * categories order.
   */
  private ArrayList<Button> categoryCircles = new ArrayList<>();
  private int currentCategoryIndex = 0;
  private DateFormat dateFormat;
  private DateFormat timeFormat;
  /**
   * Notes button of the row that opened the notes popup; its selected state is kept in step with
   * the notes being typed.
   */
  private ImageView notesIndicatorButton;
  /**
   * Whether item rows show the checkout value column; set by the first layout pass and flipped by
   * the action bar toggle.
   */
  private boolean checkoutColumnVisible;
  /**
   * Writes the date and time into the clock header and posts itself again one second later, so
   * after the first run() the clock keeps updating until onDestroy removes the callback.
   */
  private Runnable clockRunnable = new Runnable() {
    @Override
    public void run() {
      Date now = new Date();
      String caption = getString(R.string.checklist_date, dateFormat.format(now), timeFormat.format(now));
      if(clockText != null) clockText.setText(caption);
      clockHandler.postDelayed(this, 1000);
    }
  };

  /**
   * Selects a movable marker and shows the delete button, deselecting every other marker. Child 0
   * of the holder is skipped because it is not a marker, so child i maps to damageMarkers index i
   * - 1. A fixed marker only clears the others and stays unselected itself.
   */
  private void onDamageItemButtonClick(final ImageButton markerButton, boolean movable, View view) {
    for (int i = 1; i < damageItemsHolder.getChildCount(); i++) {
      if (damageItemsHolder.getChildAt(i) != markerButton) {
        damageItemsHolder.getChildAt(i).setSelected(false);
      } else {
        if (movable) {
          selectedDamageIndex = i - 1;
          damageDeleteButton.setVisibility(View.VISIBLE);
          markerButton.setSelected(true);
        }
      }
    }
  }

  /**
   * Toggles the marker type to place. Tapping the active type turns placement off and dims it to
   * 0.3; tapping another type makes it active at full alpha and dims every other legend image.
   */
  private void onLegendClick(DamageSheetItemType itemType, ImageView factorImage, View view) {
    if (selectedLegend == itemType) {
      selectedLegend = null;
      factorImage.setAlpha(0.3f);
    } else {
      selectedLegend = itemType;
      for (int i = 0; i < legendHolder.getChildCount(); i++) {
        ImageView child = (ImageView) legendHolder.getChildAt(i).findViewById(R.id.damageSheetLegend_image);
        child.setAlpha(child != factorImage ? 0.3f : 1f);
      }
    }
  }

  /**
   * Position 0 of the category list is the clock header, so row index - 1 is the categories index.
   * Only rows of type 0 react.
   */
  private void onCategoryItemClick(View view, int index) {
    if (categoryAdapter.getItemViewType(index) == 0) {
      showCategory(index - 1, false);
    }
  }

  /**
   * Flips the checkout column and rebinds all item rows, so each row shows or hides its checkout
   * controls.
   */
  private void onCheckoutColumnToggle(View view) {
    this.checkoutColumnVisible = !this.checkoutColumnVisible;
    findViewById(R.id.checklist_checkout_column_header).setVisibility(this.checkoutColumnVisible ? View.VISIBLE : View.GONE);
    itemAdapter.notifyDataSetChanged();
  }

  /**
   * Converts the picker's index back into a value. Ascending, index n becomes minValue + n;
   * descending numeric items use maxValue - n. For example, range 2..5 with index 1 gives 4, which
   * matches the label built in onItemClick.
   */
  private void onNumericPicked(Item item, int index, DialogInterface dialogInterface, int which) {
    int num = numberPicker.getValue();
    item.value = num;
    item.value = checklist.numericValuesDescending && item.numeric ? item.maxValue - num : item.minValue + num;
    itemAdapter.notifyItemChanged(index);
  }

  /**
   * Stores the typed number. An empty field stores 0; text that does not parse shows the exception
   * message and leaves the value unchanged. Both the OK button and the keyboard Done action call
   * this; the Done action passes a null dialog.
   */
  private void onNumericEntered(EditText input, Item item, int index, DialogInterface dialogInterface, int which) {
    if(!input.getText().toString().isEmpty()) {
      try {
        item.value = Integer.parseInt(input.getText().toString());
        itemAdapter.notifyItemChanged(index);
      }
      catch (NumberFormatException e) {
        new AlertDialog.Builder(ChecklistActivity.this).setTitle(R.string.app_name).setMessage(e.getMessage())
            .setPositiveButton(R.string.label_ok, null).show();
      }
    } else {
      item.value = 0;
      itemAdapter.notifyItemChanged(index);
    }
  }

  /**
   * Handles a tap on an item row, including taps forwarded from the title's touch listener. Items
   * with a positive range or with options get a picker dialog; other numeric items get a free text
   * field; all remaining items are switches toggled directly. Group rows and other view types are
   * ignored.
   */
  @Override
  public void onItemClick(View view, final int index) {
    if(itemAdapter.getItemViewType(index) == 0) {
      Object data = itemAdapter.getItem(index);
      if(data instanceof Item) {
        final Item item = (Item) data;
        if((item.numeric && (item.minValue > 0 || item.maxValue > 0)) || item.options != null) {
          // The picker is a single shared view, so it must be detached from the previous dialog
          // before it can be placed in a new one.
          if(numberPicker.getParent()!=null) ((ViewGroup)numberPicker.getParent()).removeView(numberPicker);
          if(item.options == null) {
            numberPicker.invalidate();
            final int delta = item.minValue;
            // One label per value in range. For example, 2..5 gives 2, 3, 4, 5 ascending, or 5, 4,
            // 3, 2 when the checklist wants descending numeric values.
            String[] values = new String[item.maxValue - item.minValue + 1];
            for (int i = item.minValue, j = 0; i <= item.maxValue; ++i, ++j) {
              values[j] = String.valueOf(checklist.numericValuesDescending && item.numeric ? item.maxValue - j : i);
            }
            // A stored value outside the range starts the picker at minValue. For example,
            // ascending 2..5 with value 4 gives index 2; descending gives index 5 - 4 = 1, which
            // also shows the label 4.
            int value = item.value < item.minValue || item.value > item.maxValue ? item.minValue : item.value;
            int numericValue = value - delta;
            numericValue = checklist.numericValuesDescending && item.numeric ? item.maxValue - value : numericValue;
            // The previous labels are cleared before the range changes, and the new ones are set
            // once the range matches them. This way the picker never reads a label it lacks.
            numberPicker.setDisplayedValues(null);
            numberPicker.setMinValue(0);
            numberPicker.setValue(numberPicker.getMinValue());
            numberPicker.setMaxValue(values.length - 1);
            numberPicker.setDisplayedValues(values);
            numberPicker.setValue(numericValue);
          } else {
            numberPicker.invalidate();
            // Ordered as above, so the picker never reads a label it lacks.
            numberPicker.setDisplayedValues(null);
            numberPicker.setMinValue(0);
            numberPicker.setValue(numberPicker.getMinValue());
            numberPicker.setMaxValue(item.options.length - 1);
            numberPicker.setDisplayedValues(item.options);
            numberPicker.setMinValue(item.minValue);
            // For options the picker index is the option index; a stored value outside the options
            // starts at index 0.
            numberPicker.setValue(item.value >= 0 && item.value < item.options.length ? item.value : 0);
          }
          // OK hands the picker index to onNumericPicked; Cancel leaves the item unchanged.
          new AlertDialog.Builder(this).setTitle(R.string.app_name)
              .setView(numberPicker)
              .setPositiveButton(R.string.label_ok,
                      (dialogInterface, which) -> onNumericPicked(item, index, dialogInterface, which))
              .setNegativeButton(R.string.label_cancel, null)
              .show();
        } else {
          if(item.numeric) {
            // Other numeric items are typed into a number field inflated from a layout and titled
            // with the item name.
            final LinearLayout numericLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.view_checklist_item_number, null);
            ((TextView) numericLayout.findViewById(R.id.checklist_item_text)).setText(item.name);
            numericLayout.findViewById(R.id.checklist_item_text).setVisibility(View.VISIBLE);
            final EditText input = numericLayout.findViewById(R.id.checklist_item_number);
            // A value of 0 or less opens with an empty field instead of a number.
            input.setText(item.value > 0 ? String.valueOf(item.value) : "");
            // The keyboard's Done action stores the value as OK does, without pressing OK.
            // Returning true consumes the action.
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                  onNumericEntered(input, item, index, null, 0);
                  return true;
                }
                return false;
              }
            });
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setView(numericLayout)
                .setPositiveButton(R.string.label_ok,
                    (dialogInterface, which) -> onNumericEntered(input, item, index, dialogInterface, which))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
          } else {
            // Switch items: any nonzero value counts as on, so a tap sets it to 0, and 0 becomes
            // 1.
            item.value = item.value == 0 ? 1 : 0;
            itemAdapter.notifyItemChanged(index);
          }
        }
      }
    }
  }

  /**
   * Category column adapter. The clock is registered as the header view, so each category row sits
   * one position after its categories index.
   */
  public class ChecklistCategoryAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder> {
    private LayoutInflater inflater = LayoutInflater.from(ChecklistActivity.this);

    @Override
    public CustomRecyclerView.PlainViewHolder onCreateViewHolder(
        ViewGroup viewGroup, int type) {
      // The base adapter supplies holders for the header and footer types; type 0 rows get the
      // category layout instead.
      CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(viewGroup, type);
      if(type == 0) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_checklist_category,
            viewGroup, false);
        holder = new CustomRecyclerView.PlainViewHolder(view);
      }
      return holder;
    }

    @Override
    public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int pos) {
      if(getItemViewType(pos) == 0) {
        // position 0 is the clock header
        pos--;
        Category cat = categories.get(pos);
        Button titleText = holder.itemView.findViewById(R.id.checklist_title);
        View divider = holder.itemView.findViewById(R.id.checklist_divider);
        // Unnamed categories render as a divider line only. Named ones show a title that is
        // selected when it is the current category.
        if(cat.name == null || cat.name.isEmpty()) {
          divider.setVisibility(View.VISIBLE);
          titleText.setVisibility(View.GONE);
        } else {
          divider.setVisibility(View.GONE);
          titleText.setVisibility(View.VISIBLE);
          titleText.setText(cat.name);
          titleText.setSelected(currentCategoryIndex == pos);
        }
      }
    }

    @Override
    public int getItemCount() {
      // Rows are the base count plus one per category.
      return super.getItemCount() + categories.size();
    }
  }

  /**
   * Shows the damage sheet for the current category and rebuilds its markers once the image is
   * loaded. Relative index example: with 5 checklist categories, index 5 is the unnamed separator
   * and index 6 is the first damage sheet, giving 6 - 5 - 1 = 0. ChecklistItemAdapter.getItemCount
   * calls this, so it runs on every item list refresh that lands on a damage sheet.
   */
  public void loadDamageSheet() {
    itemsList.setVisibility(View.GONE);
    damageSheetHolder.setVisibility(View.VISIBLE);
    int relativeIndex = currentCategoryIndex - checklist.categories.size() - 1;
    String image = null;
    if(damageSheetPairs != null && relativeIndex < damageSheetPairs.size()) {
      image = damageSheetKeys.get(relativeIndex);
      damageMarkers = damageSheetPairs.get(relativeIndex).first;
      damageMarkerSplitIndex = damageSheetPairs.get(relativeIndex).second;
    }
    while(damageItemsHolder.getChildCount() > 1) damageItemsHolder.removeViewAt(1);
    damageSheetView.resetZoom();
    // The result callback clears and resets again before redrawing, so each completed load leaves
    // only the markers it adds itself.
    damageSheetImage.loadImageWithCallback(image, checklist.date, new WebClient.CacheCallback() {
      @Override
      public void onStart() {
      }

      @Override public void onResult(String error, String file) {
        while(damageItemsHolder.getChildCount() > 1) damageItemsHolder.removeViewAt(1);
        damageSheetView.resetZoom();
        if(damageSheetImage != null && damageSheetImage.getDrawable() != null) {
          final float density = getResources().getDisplayMetrics().density;
          final int height = damageSheetImage.getDrawable().getIntrinsicHeight();
          final int width = damageSheetImage.getDrawable().getIntrinsicWidth();
          final int holderHeight = damageSheetImage.getMeasuredHeight();
          final int holderWidth = damageSheetImage.getMeasuredWidth();
          // Fits the drawable inside the measured view, keeping its aspect ratio: first at full
          // width, then at full height if it is too tall. For example, a 1000x800 view and a
          // 2000x1000 image give 1000x500 at top 150 + topMargin; a 1000x2000 image gives 400x800
          // at left 300 + leftMargin.
          damageImageWidth = holderWidth;
          damageImageHeight = (int) (((double) height/ width) * damageImageWidth);
          if(damageImageHeight > holderHeight) {
            damageImageHeight = holderHeight;
            damageImageWidth = (int) (((double) width/ height) * damageImageHeight);
          }
          damageImageTop = (holderHeight - damageImageHeight)/2 +
                  ((FrameLayout.LayoutParams)damageSheetImage.getLayoutParams()).topMargin;
          damageImageLeft = (holderWidth - damageImageWidth)/2 +
                  ((FrameLayout.LayoutParams)damageSheetImage.getLayoutParams()).leftMargin;
          // Markers before damageMarkerSplitIndex are drawn fixed; later ones can be dragged and
          // deleted.
          int i = 0;
          for (DamageSheetItem damageSheetItem : damageMarkers) {
            addDamageMarker(damageSheetItem, (i++) >= damageMarkerSplitIndex);
          }
        }
      }
    });
  }

  /**
   * Opens the enlarged category image: the view shrinks to a 50 dp placeholder and hides while the
   * progress indicator runs. The category URL is stored as the view's tag. ImageDisplayTask
   * compares it when the download finishes and drops a result whose URL no longer matches, so
   * closing the overlay discards a late result.
   */
  public void onImageClick(View view) {
    final float density = getResources().getDisplayMetrics().density;
    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
    params.width = params.height = (int) (50 * density);
    imageView.requestLayout();
    imageView.setVisibility(View.INVISIBLE);
    imageProgress.setVisibility(View.VISIBLE);
    final Category category = categories.get(currentCategoryIndex);
    imageView.setTag(category.imageUrl);
    imageHolder.setVisibility(View.VISIBLE);
    WebClient.getInstance().fetchFileAsync(this, category.imageUrl, category.lastModified,
            new ImageLoadCallback(this, density, category, params));
  }

  /**
   * Shows the item's hint in the shared info popup, anchored at the row's info button. The view's
   * tag holds the Item set during binding.
   */
  public void onInfoClick(View view) {
    Object data = view.getTag();
    if(data instanceof Item) {
      Item item = (Item) data;
      ((TextView) infoPopup.findViewById(R.id.checklist_info)).setText(item.hint);
      showPopup(infoPopup, view.findViewById(R.id.checklist_infoButton), Gravity.TOP|Gravity.RIGHT,
              WindowManager.LayoutParams.WRAP_CONTENT, true);
    }
  }

  /**
   * Fills the notes popup for selectedItem, which infoTouchListener sets just before calling this.
   * In CHECKOUT mode the editable field holds checkinNotes and any checkoutNotes appear as a
   * separate text; in other modes the field edits checkoutNotes. The keyboard is then shown for
   * the focused field, and the TextWatcher set in onCreate writes each edit back.
   */
  public void onNotesClick(View view) {
    Object data = view.getTag();
    if(!(data instanceof Item)) return;
    EditText text = notesPopup.findViewById(R.id.checklist_notes);
    if(checklist.checkMode == Checklist.CheckMode.CHECKOUT) {
      if(selectedItem.checkoutNotes != null && !selectedItem.checkoutNotes.isEmpty()) {
        TextView checkinNotes = notesPopup.findViewById(R.id.checklist_checkin_notes);
        checkinNotes.setVisibility(View.VISIBLE);
        checkinNotes.setText(selectedItem.checkoutNotes != null && !selectedItem.checkoutNotes.isEmpty() ?
                selectedItem.checkoutNotes : null);
      } else {
        notesPopup.findViewById(R.id.checklist_checkin_notes).setVisibility(View.GONE);
      }
      text.setText(selectedItem.checkinNotes != null && !selectedItem.checkinNotes.isEmpty() ? selectedItem.checkinNotes : "");
    } else {
      notesPopup.findViewById(R.id.checklist_checkin_notes).setVisibility(View.GONE);
      text.setText(selectedItem.checkoutNotes != null && !selectedItem.checkoutNotes.isEmpty() ? selectedItem.checkoutNotes : "");
    }
    showPopupWindow(notesPopup, view.findViewById(R.id.checklist_notesButton), Gravity.TOP|Gravity.RIGHT,
        WindowManager.LayoutParams.WRAP_CONTENT, true, true);
    text.requestFocus();
    InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  /**
   * Hides the image overlay and clears the tag, which also makes any pending ImageDisplayTask
   * ignore its result.
   */
  public void onImageCloseClick(View view) {
    imageHolder.setVisibility(View.GONE);
    imageView.setImageBitmap(null);
    imageView.setTag(null);
  }

  /**
   * Unit prices are in cents: 1250 shows as € 12.50, with the decimal separator of the default
   * locale.
   */
  public void onUnitPriceClick(View view) {
    Object data = view.getTag();
    if(data instanceof Item) {
      Item item = (Item) data;
      ((TextView) infoPopup.findViewById(R.id.checklist_info)).setText(
          String.format(Locale.getDefault(), "€ %.02f", (float)item.unitPrice / 100f));
      showPopup(infoPopup, view.findViewById(R.id.checklist_unitPriceButton), Gravity.TOP|Gravity.RIGHT,
              WindowManager.LayoutParams.WRAP_CONTENT, true);
    }
  }

  /**
   * A single translation string is shown only when there is no translation map. Otherwise each map
   * entry whose language key has an image in checklist.textMap becomes a row with that flag image
   * and the text. Entries with unknown keys are skipped, and no popup appears if none remain.
   */
  public void onTranslationClick(View view) {
    Object data = view.getTag();
    if(data instanceof Item) {
      Item item = (Item) data;
      LayoutInflater inflater = LayoutInflater.from(this);
      if(item.translationMap == null && item.translation != null && !item.translation.isEmpty()) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translation, null);
        ((TextView) viewGroup.findViewById(R.id.checklist_translation)).setText(item.translation);
        showPopup(viewGroup, view.findViewById(R.id.checklist_translationsButton), Gravity.TOP|Gravity.RIGHT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
      } else if(item.translationMap != null && item.translationMap.size() > 0) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translations_holder, null);
        for(Map.Entry<String, String> entry : item.translationMap.entrySet()) {
          if(checklist.textMap.containsKey(entry.getKey())) {
            String imageUrl = checklist.textMap.get(entry.getKey());
            ViewGroup holder = (ViewGroup) inflater.inflate(R.layout.popup_checklist_item_translations, viewGroup, false);
            ((LoadingImageView) holder.findViewById(R.id.checklist_translation_flag))
                .loadImage(imageUrl, new Date(new Date().getTime() - 7 * 24 * 3600 * 1000));
            ((TextView) holder.findViewById(R.id.checklist_translation)).setText(entry.getValue());
            viewGroup.addView(holder);
          }
        }
        if(viewGroup.getChildCount() > 0) {
          showPopup(viewGroup, view.findViewById(R.id.checklist_translationsButton),  Gravity.TOP|Gravity.RIGHT,
                  WindowManager.LayoutParams.WRAP_CONTENT, true);
        }
      }
    }
  }

  /**
   * Slides the items pane by animating its left margin over 300 ms: to 0 when the list is open
   * (covering the category column), or to the category column's width when closed. The width is
   * first fixed to the parent's full width, so the pane moves instead of shrinking. listOpen flips
   * only when the animation reaches its end.
   */
  public void onListClick(View view) {
    final float target = listOpen ? 0 : 1;
    final float startLeft = itemsHolderParams.leftMargin;
    final float endLeft = categoriesList.getMeasuredWidth() * target;
    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        itemsHolderParams.leftMargin = (int)(startLeft + (endLeft - startLeft) * interpolatedTime);
        itemsList.requestLayout();
        if(interpolatedTime == 1 && target == 0) listOpen = false;
        else if(interpolatedTime == 1) listOpen = true;
      }
    };
    animation.setDuration(300);
    itemsHolderParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
    itemsHolder.startAnimation(animation);
  }

  /**
   * Passing the last category makes showCategory open the photos screen.
   */
  public void onNextClick(View view) {
    showCategory(currentCategoryIndex + 1, false);
  }

  /**
   * On the first category, going back asks before finishing the activity; elsewhere it moves to
   * the previous named category.
   */
  public void onBackClick(View view) {
    if(currentCategoryIndex == 0) {
      new AlertDialog.Builder(this)
              .setTitle(R.string.app_name)
              .setMessage(R.string.dialog_backConfirm)
              .setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              })
              .setNegativeButton(R.string.label_cancel, null).show();
    } else {
      showCategory(currentCategoryIndex - 1, true);
    }
  }

  /**
   * The back key calls onDismissPopup while the popup background is showing, and navigates back
   * only otherwise.
   */
  @Override
  public void onBackPressed() {
    if(popupBackground.getVisibility() != View.GONE) {
      onDismissPopup(popupBackground);
    } else {
      onBackClick(null);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_checklist);
    initViews();
    // All wiring below happens only when checklist is set; without it the layout is shown with no
    // views wired.
    if(checklist != null) {
      ((TextView) findViewById(R.id.checklist_headerInOut)).setText(checklist.checkMode == Checklist.CheckMode.CHECKIN ?
              R.string.home_checkIn : R.string.home_checkOut);
      this.imageHolder = findViewById(R.id.checklist_imageHolder);
      this.imageProgress = findViewById(R.id.checklist_imageProgress);
      this.imageView = findViewById(R.id.checklist_image);
      // Refits an open enlarged image after every layout pass. It fits into 90% of the overlay
      // minus 20 dp: on a 1000x800 overlay at density 2 the box is 860x680, and a 400x300 drawable
      // becomes 860x645. Params change only when they differ, so a settled layout does not request
      // another one.
      this.imageHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if(imageView.getTag() != null && imageView.getVisibility() == View.VISIBLE) {
            final float density = getResources().getDisplayMetrics().density;
            int maxWidth = (int) (imageHolder.getMeasuredWidth() * 0.9 - density * 20);
            int maxHeight = (int) (imageHolder.getMeasuredHeight() * 0.9 - density * 20);
            Drawable drawable = imageView.getDrawable();
            if(drawable != null) {
              int calcHeight = (int) (((float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth()) * maxWidth);
              if (calcHeight > maxHeight) {
                calcHeight = maxHeight;
                maxWidth = (int) (((float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight()) * calcHeight);
              } else {
                maxHeight = calcHeight;
              }
              FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
              if (params.width != maxWidth || params.height != maxHeight) {
                params.width = maxWidth;
                params.height = maxHeight;
                imageView.requestLayout();
              }
            }
          }
        }
      });
      damageSheetView = findViewById(R.id.checklist_damageSheet);
      damageSheetHolder = findViewById(R.id.checklist_damageSheetHolder);
      damageDeleteButton = findViewById(R.id.checklist_damageSheet_delete);
      damageSheetImage = findViewById(R.id.checklist_damageSheetImage);
      damageItemsHolder = findViewById(R.id.checklist_damageSheetItemHolder);
      legendHolder = findViewById(R.id.checklist_damageSheetLegend);

      damageSheetView.requestDisallowInterceptTouchEvent(false);
      // Sheet touches are watched but not consumed (the listener returns false), so the zoomable
      // layout still pans and zooms. Movement is summed per gesture, and on release a total under
      // 20 px on both axes counts as a tap.
      damageSheetView.setOnTouchListener(new View.OnTouchListener() {
        private float totalDx;
        private float totalDy;
        private float x;
        private float y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            totalDx = totalDy = 0;
            x = event.getX();
            y = event.getY();
          } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            totalDx += Math.abs(event.getX() - x);
            totalDy += Math.abs(event.getY() - y);
            x = event.getX();
            y = event.getY();
          } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // a short tap places the selected marker or clears the selection
            if(totalDx < 20 && totalDy < 20) {
              if(selectedLegend != null) {
                DamageSheetItem item = new DamageSheetItem();
                item.existedAlready = false;
                // A marker placed while zoomed in stores 1/zoom as its scale, so it is drawn at
                // the same on-screen size it had when placed.
                item.scale = 1f/damageSheetView.getScale();
                item.damageSheetItemTypeId = (item.itemType = selectedLegend).uid;
                int location[] = new int[2];
                int holderLocation[] = new int[2];
                damageSheetView.getLocationOnScreen(location);
                damageItemsHolder.getLocationOnScreen(holderLocation);
                // The tap is converted from the sheet's coordinates into the marker holder's
                // unzoomed coordinates, then into fractions of the fitted image. For example, with
                // the image at left 0 and 1000 px wide, an unzoomed point at x 250 stores
                // position.x 0.25.
                PointF origin = new PointF((location[0] - holderLocation[0] + event.getX()) * item.scale,
                    (location[1] - holderLocation[1] + event.getY()) * item.scale);
                item.position = new PointF((origin.x - damageImageLeft)/damageImageWidth,
                        (origin.y - damageImageTop)/damageImageHeight);
                // New markers go into the checklist's list and are always movable.
                damageMarkers.add(item);
                addDamageMarker(item, true);
              } else {
                if(selectedDamageIndex != -1) {
                  if(damageItemsHolder.getChildCount() > selectedDamageIndex +1) {
                    View child = damageItemsHolder.getChildAt(selectedDamageIndex +1);
                    if(child != null) child.setSelected(false);
                  }
                  selectedDamageIndex = -1;
                  damageDeleteButton.setVisibility(View.GONE);
                }
              }
            }
          }
          return  false;
        }
      });
      // The first header circle is added unconditionally and stays selected.
      ViewGroup headerCircles = findViewById(R.id.checklist_headerCirclesHolder);
      LayoutInflater inflater = LayoutInflater.from(this);
      FrameLayout circleContainer = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle,
          headerCircles, false);
      headerCircles.addView(circleContainer);
      Button clientCircle = circleContainer.findViewById(R.id.checklist_headerCircle);
      clientCircle.setSelected(true);
      categoryCircles.add(clientCircle);
      categories = new ArrayList<>();
      categories.addAll(checklist.categories);
      // This unnamed category separates the checklist categories from the damage sheets and gets
      // its own header circle.
      categories.add(new Category(null));
      damageSheetPairs = new ArrayList<>();
      damageSheetKeys = new ArrayList<>();
      // For a reparation checkout every fixed-marker count is zeroed, so all markers on every side
      // are movable.
      if(checklist.checkoutOperation != null && checklist.checkoutOperation == Checklist.CheckoutOperation.REPARATION) {
        checklist.frontCount = 0;
        checklist.backCount = 0;
        checklist.leftCount = 0;
        checklist.rightCount = 0;
        checklist.topCount = 0;
      }
      // Each side with an image URL adds a named category, a markers/count pair and the image key
      // in one step, keeping the three lists aligned. The charter app uses front, back, left,
      // right; otherwise the order is front, right, back, left, roof.
      if(ChecklistSession.isCharterApp) {
        if(checklist.vehicle.vehicleType.frontImageUrl != null && !checklist.vehicle.vehicleType.frontImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_front)));
          // The Pair keeps the checklist's marker list itself and the count as it is at this
          // point.
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.frontItems, checklist.frontCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.frontImageUrl);
        }
        if(checklist.vehicle.vehicleType.backImageUrl != null && !checklist.vehicle.vehicleType.backImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_back)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.backItems, checklist.backCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.backImageUrl);
        }
        if(checklist.vehicle.vehicleType.leftImageUrl != null && !checklist.vehicle.vehicleType.leftImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_left)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.leftItems, checklist.leftCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.leftImageUrl);
        }
        if(checklist.vehicle.vehicleType.rightImageUrl != null && !checklist.vehicle.vehicleType.rightImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_right)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.rightItems, checklist.rightCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.rightImageUrl);
        }
      } else {
        if(checklist.vehicle.vehicleType.frontImageUrl != null && !checklist.vehicle.vehicleType.frontImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_front)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.frontItems, checklist.frontCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.frontImageUrl);
        }
        if(checklist.vehicle.vehicleType.rightImageUrl != null && !checklist.vehicle.vehicleType.rightImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_right)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.rightItems, checklist.rightCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.rightImageUrl);
        }
        if(checklist.vehicle.vehicleType.backImageUrl != null && !checklist.vehicle.vehicleType.backImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_back)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.backItems, checklist.backCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.backImageUrl);
        }
        if(checklist.vehicle.vehicleType.leftImageUrl != null && !checklist.vehicle.vehicleType.leftImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_left)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.leftItems, checklist.leftCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.leftImageUrl);
        }
        if(checklist.vehicle.vehicleType.topImageUrl != null && !checklist.vehicle.vehicleType.topImageUrl.isEmpty()) {
          categories.add(new Category(getString(R.string.checklist_damage_roof)));
          damageSheetPairs.add(new Pair<ArrayList<DamageSheetItem>, Integer>(checklist.topItems, checklist.topCount));
          damageSheetKeys.add(checklist.vehicle.vehicleType.topImageUrl);
        }
      }

      LayoutInflater legendInflater = LayoutInflater.from(this);
      // One legend row per marker type, dimmed to 0.3 until it is chosen in onLegendClick.
      for (final DamageSheetItemType itemType : checklist.damageSheetItemTypes.values()) {
        LinearLayout legendItem = (LinearLayout) legendInflater.inflate(R.layout.view_damage_sheet_legend_item, legendHolder,
            false);
        legendHolder.addView(legendItem);
        ImageView legendImage = legendItem.findViewById(R.id.damageSheetLegend_image);
        legendImage.setImageBitmap(itemType.imageBitmap);
        legendImage.setAlpha(0.3f);
        TextView text = legendItem.findViewById(R.id.damageSheetLegend_text);
        text.setText(itemType.name);
        legendItem.setOnClickListener(view -> onLegendClick(itemType, legendImage, view));
      }

      // One more header circle per unnamed category, in list order; showCategory selects them by
      // counting unnamed categories.
      for(Category category : categories) {
        if(category.name == null || category.name.isEmpty()) {
          FrameLayout categoryCircleContainer = (FrameLayout) inflater.inflate(R.layout.view_checklist_header_circle,
                  headerCircles, false);
          headerCircles.addView(categoryCircleContainer);
          categoryCircles.add(categoryCircleContainer.findViewById(R.id.checklist_headerCircle));
        }
      }

      categoriesList = findViewById(R.id.checklist_categoriesList);
      categoryAdapter = new ChecklistCategoryAdapter();
      categoriesList.setAdapter(categoryAdapter);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(RecyclerView.VERTICAL);
      categoriesList.setLayoutManager(layoutManager);
      categoriesList.setOnItemClickListener(this::onCategoryItemClick);
      // currentCategoryIndex is already 0, so for a named first category this only sets the
      // checkout-column controls. The block that touches the item adapter runs only when the index
      // changes.
      showCategory(0, false);
      ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.view_checklist_clock, categoriesList, false);
      clockText = headerView.findViewById(R.id.checklist_clock);
      categoriesList.setHeaderView(new CustomRecyclerView.PlainViewHolder(headerView));
      dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
      timeFormat = DateFormat.getTimeInstance();
      clockHandler = new Handler();
      // Running the clock once shows the time immediately and starts the one-second repost chain.
      clockRunnable.run();
      itemsList = findViewById(R.id.checklist_itemsList);
      itemsHolder = findViewById(R.id.checklist_itemsHolder);
      itemsHolderParams = (FrameLayout.LayoutParams) itemsHolder.getLayoutParams();
      itemAdapter = new ChecklistItemAdapter();
      itemsList.setAdapter(itemAdapter);
      LinearLayoutManager itemLayoutManager = new LinearLayoutManager(this);
      itemLayoutManager.setOrientation(RecyclerView.VERTICAL);
      itemsList.setLayoutManager(itemLayoutManager);
      // The buttons layout is the items list's footer, so it appears after the last row.
      itemsList.setFooterView(new CustomRecyclerView.PlainViewHolder(
          inflater.inflate(R.layout.view_checklist_buttons, itemsList, false)
      ));
      listToggleButton = findViewById(R.id.checklist_listButton);
      // One picker is shared by every picker dialog. Blocking descendant focus keeps its inner
      // text from being edited by keyboard, and the wheel does not wrap from the last value to the
      // first.
      numberPicker = new NumberPicker(this);
      numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
      numberPicker.setWrapSelectorWheel(false);
      infoPopup = inflater.inflate(R.layout.popup_checklist_info, null, false);
      notesPopup = inflater.inflate(R.layout.popup_checklist_item_notes, null, false);
      ((EditText) notesPopup.findViewById(R.id.checklist_notes)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
          if(!hasFocus) onDismissPopup(popupBackground);
        }
      });
      ((EditText) notesPopup.findViewById(R.id.checklist_notes)).addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable editable) {
          if(checklist.checkMode == Checklist.CheckMode.CHECKOUT) {
            selectedItem.checkinNotes = editable.toString();
            notesIndicatorButton.setSelected(selectedItem.checkinNotes != null && !selectedItem.checkinNotes.isEmpty());
          } else {
            selectedItem.checkoutNotes = editable.toString();
            notesIndicatorButton.setSelected((selectedItem.checkinNotes != null && !selectedItem.checkinNotes.isEmpty())
                    || (selectedItem.checkoutNotes != null && !selectedItem.checkoutNotes.isEmpty()));
          }
        }
      });
      findViewById(R.id.action_bar_toggle_checkout_column).setOnClickListener(
          this::onCheckoutColumnToggle
      );
      View holder = findViewById(R.id.holder);
      // Runs once, at the first layout: the checkout column starts visible only for a CHECKIN
      // checklist on a holder at least widthBreakpoint wide. The listener removes itself, so later
      // toggles are not overwritten on each layout.
      holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          checkoutColumnVisible = checklist.checkMode == Checklist.CheckMode.CHECKIN &&
                  holder.getMeasuredWidth() >= widthBreakpoint;
          itemAdapter.notifyDataSetChanged();
          findViewById(R.id.checklist_checkout_column_header).setVisibility(checkoutColumnVisible ?
                  View.VISIBLE : View.GONE);
          holder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }
  }

  /**
   * Removes the selected movable marker from the checklist's list and its view (one child later,
   * since child 0 is not a marker), then clears the selection. It does nothing when no marker is
   * selected.
   */
  public void onDamageSheetDeleteClick(View view) {
    if(selectedDamageIndex >= 0 && selectedDamageIndex < damageMarkers.size()) {
      damageMarkers.remove(selectedDamageIndex);
      damageItemsHolder.removeViewAt(selectedDamageIndex + 1);
      selectedDamageIndex = -1;
      damageDeleteButton.setVisibility(View.GONE);
    }
  }

  /**
   * Stops the clock. Removing the pending callback before nulling the handler keeps run() from
   * posting again.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if(clockHandler != null && clockRunnable != null) {
      clockHandler.removeCallbacks(clockRunnable);
      clockHandler = null;
    }
  }

  /**
   * Reacts to layout changes. measured is true when the holder's width differs from holderWidth as
   * read before super.onGlobalLayout() runs. A width change calls onDismissPopup while a popup is
   * showing.
   */
  @Override
  public void onGlobalLayout() {
    final boolean measured = holder.getMeasuredWidth() != holderWidth;
    super.onGlobalLayout();
    if(measured && popupBackground.getVisibility() != View.GONE) onDismissPopup(popupBackground);
    // Narrow layout: the list toggle is shown. On a width change an open category list is covered;
    // otherwise the pane is set to the parent's full width and the rows rebind.
    if (holderWidth < widthBreakpoint) {
      listToggleButton.setVisibility(View.VISIBLE);
      if (measured && listOpen) onListClick(listToggleButton);
      else if (measured) {
        itemsHolderParams.width = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth();
        itemsList.requestLayout();
        itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
      }
    } else if (holderWidth >= widthBreakpoint) {
      listToggleButton.setVisibility(View.INVISIBLE);
      if (measured && !listOpen) onListClick(listToggleButton);
      else {
        int calcWidth = ((ViewGroup) itemsHolder.getParent()).getMeasuredWidth() - categoriesList.getMeasuredWidth();
        if (itemsHolderParams.width != calcWidth) {
          itemsHolderParams.width = calcWidth;
          itemsHolder.requestLayout();
          itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount());
        }
      }
    }
    // Any width change rebinds every row, since row binding depends on holderWidth.
    if(measured) itemAdapter.notifyDataSetChanged();
  }

  /**
   * Creates the view for one marker. Its size scales with the fitted image width relative to 1024
   * px and with the marker's own scale: on a 512 px wide image at scale 1 the factor is 0.5, so a
   * 64 px bitmap draws at 32 px plus 5 dp padding per side. The translation centres the bitmap on
   * the marker's fractional position. Markers that existed already use the type's alternate
   * bitmap.
   */
  public void addDamageMarker(final DamageSheetItem damageSheetItem, boolean movable) {
    float factor = ((((float)damageImageWidth)/1024f) * damageSheetItem.scale);
    float density = getResources().getDisplayMetrics().density;
    final int padding = (int)(density * 5);
    Bitmap bitmap = damageSheetItem.existedAlready ? damageSheetItem.itemType.exImageBitmap :
            damageSheetItem.itemType.imageBitmap;
    final ImageButton markerButton = new ImageButton(this);
    markerButton.setBackgroundResource(R.drawable.damage_sheet_item);
    markerButton.setMinimumHeight(0);
    markerButton.setPadding(padding, padding, padding, padding);
    markerButton.setTag(damageSheetItem);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.width = (int) (bitmap.getWidth() * factor) + 2 * padding;
    params.height = (int) (bitmap.getHeight() * factor) + 2 * padding;
    markerButton.setTranslationX(damageImageLeft
            + damageSheetItem.position.x * damageImageWidth
        - (bitmap.getWidth() * factor) / 2f - padding);
    markerButton.setTranslationY(damageImageTop
            + damageSheetItem.position.y * damageImageHeight
        - (bitmap.getHeight() * factor) / 2f - padding);
    damageItemsHolder.addView(markerButton, params);
    markerButton.setImageBitmap(bitmap);
    markerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    if(movable) {
      // Only a selected marker follows the finger. On press it stops the parent from intercepting,
      // so the sheet does not pan. Each move shifts the marker by the raw finger delta divided by
      // the zoom, because the raw delta is in screen pixels. lastX and lastY are updated after
      // every event, including the press, so the first move starts from the press point.
      markerButton.setOnTouchListener(new View.OnTouchListener() {
        private float lastX;
        private float lastY;
        private float totalDx;
        private float totalDy;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            totalDy = totalDx = 0;
            if(markerButton.isSelected()) view.getParent().requestDisallowInterceptTouchEvent(true);
          } else if(event.getAction() == MotionEvent.ACTION_MOVE && markerButton.isSelected()) {
            float dx = (event.getRawX() - lastX) / damageSheetView.getScale();
            float dy = (event.getRawY() - lastY) / damageSheetView.getScale();
            totalDx += Math.abs(dx);
            totalDy += Math.abs(dy);
            markerButton.animate().translationX(markerButton.getTranslationX() + dx)
                    .translationY(markerButton.getTranslationY() + dy).setDuration(0);
          } else if(event.getAction() == MotionEvent.ACTION_UP) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
            // A short release on an unselected marker selects it through the click listener. Any
            // other release writes the marker's centre back into its fractional position, the
            // reverse of the placement in addDamageMarker.
            if(totalDx < 20 && totalDy < 20 && !markerButton.isSelected()) markerButton.performClick();
            else {
              DamageSheetItem sheetItem = (DamageSheetItem) markerButton.getTag();
              sheetItem.position.x = ((markerButton.getTranslationX() - damageImageLeft+
                              markerButton.getMeasuredWidth()/2)/damageImageWidth);
              sheetItem.position.y = ((markerButton.getTranslationY() - damageImageTop +
                              markerButton.getMeasuredHeight()/2)/damageImageHeight);
            }
          }
          lastX = event.getRawX();
          lastY = event.getRawY();
          return false;
        }
      });
    }
    // Every marker gets the click listener; the movable flag decides whether a click selects it.
    markerButton.setOnClickListener(view -> onDamageItemButtonClick(markerButton, movable, view));
  }

  /**
   * Moves to a category. Unnamed categories are skipped in the given direction, and a tab past the
   * end opens ChecklistPhotosActivity. The checkout column controls exist only on the checklist
   * categories of a CHECKIN checklist, not on damage sheets. Nothing beyond those controls happens
   * if tab is already current.
   */
  public void showCategory(int tab, boolean previous) {
    if(tab < categories.size()) {
      if(checklist.checkMode == Checklist.CheckMode.CHECKIN && tab < checklist.categories.size()) {
        findViewById(R.id.action_bar_toggle_checkout_column).setVisibility(View.VISIBLE);
        findViewById(R.id.checklist_checkout_column_header).setVisibility(checkoutColumnVisible ?
                View.VISIBLE : View.GONE);
      } else {
        findViewById(R.id.action_bar_toggle_checkout_column).setVisibility(View.GONE);
        findViewById(R.id.checklist_checkout_column_header).setVisibility(View.GONE);
      }
      Category category = categories.get(tab);
      boolean emptyCategory = category.name == null || category.name.isEmpty();
      if(!emptyCategory) {
        int oldIndex = currentCategoryIndex;
        if (currentCategoryIndex != tab) {
          currentCategoryIndex = tab;
          // Category rows sit one position after their index because of the clock header.
          categoryAdapter.notifyItemChanged((oldIndex + 1));
          categoryAdapter.notifyItemChanged((currentCategoryIndex + 1));
          categoriesList.scrollToPosition(currentCategoryIndex + 1);
          // Circle j (counting from 1) belongs to the j-th unnamed category and is selected once
          // that category is at or before tab; circle 0 is left selected.
          int j = 0;
          for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            if (cat.name == null || cat.name.isEmpty()) {
              j++;
              if (j < categoryCircles.size()) categoryCircles.get(j).setSelected(i <= tab);
            }
          }
          itemAdapter.notifyDataSetChanged();
          // The count switches the pane; a hidden items list is not laid out, so it would never ask.
          itemAdapter.getItemCount();
          itemsList.scrollToPosition(0);
          // On a narrow screen, choosing a category covers the category list.
          if (listOpen && holderWidth < widthBreakpoint) onListClick(listToggleButton);
        }
      } else {
        // unnamed entries only separate sections, skip them
        showCategory(tab + (previous ? -1 : 1), previous);
      }
    } else {
      Intent intent = new Intent(this, ChecklistPhotosActivity.class);
      startActivity(intent);
    }
  }

  /**
   * Item column for the current category: each group is one header row followed by one row per
   * item, with the buttons layout as footer. Its getItemCount also switches between the list and
   * the damage sheet.
   */
  public class ChecklistItemAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder> {
    private LayoutInflater inflater = LayoutInflater.from(ChecklistActivity.this);
    private float density = getResources().getDisplayMetrics().density;
    /**
     * The row touch listeners keep the list from intercepting from the press on and do their own
     * hit testing on release, so one listener on a holder can serve several buttons. All return
     * false, so normal handling continues.
     */
    private View.OnTouchListener categoryTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          view.getParent().requestDisallowInterceptTouchEvent(true);
        } else {
          if(view instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {
            ImageView imageButton = ((ViewGroup)view).findViewById(R.id.checklist_categoryImage);
            Rect rect = new Rect();
            imageButton.getHitRect(rect);
            final float density = getResources().getDisplayMetrics().density;
            // The category image's hit area grows by 35 dp on each side; at density 2 that is 70
            // px.
            float ratio = 35;
            rect.left -= density * ratio;
            rect.right += density * ratio;
            rect.top -= density * ratio;
            rect.bottom += density * ratio;
            if (rect.contains((int)event.getX(), (int)event.getY())) onImageClick(view);
          }
          view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
      }
    };

    /**
     * The title holder's tag is the row position set in onBindViewHolder; releasing on it acts as
     * a tap on the item.
     */
    private View.OnTouchListener titleTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          view.getParent().requestDisallowInterceptTouchEvent(true);
        } else {
          if(view instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {
            int pos = (Integer) view.getTag();
            if (pos >= 0 && pos < getItemCount() &&
                    getItemViewType(pos) == 0) {
              Item item = (Item) getItem(pos);
              onItemClick(view, pos);
            }
          }
          view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
      }
    };

    /**
     * Picks the first visible child of the info holder that contains the release point. The notes
     * button records the item and its indicator view before onNotesClick, which reads both. Any
     * child other than the translation, notes or price button opens the hint.
     */
    private View.OnTouchListener infoTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          view.getParent().requestDisallowInterceptTouchEvent(true);
        } else {
          if(view instanceof ViewGroup && event.getAction() == MotionEvent.ACTION_UP) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
              View button = viewGroup.getChildAt(i);
              if(button.getVisibility() == View.VISIBLE) {
                Rect rect = new Rect();
                button.getHitRect(rect);
                if(rect.contains((int)event.getX(), (int)event.getY())) {
                  if (button.getId() == R.id.checklist_translationsButton) {
                    onTranslationClick(view);
                  } else if (button.getId() == R.id.checklist_notesButton) {
                    selectedItem = (Item) view.getTag();
                    notesIndicatorButton = (ImageView) button;
                    onNotesClick(view);
                  } else if (button.getId() == R.id.checklist_unitPriceButton) {
                    onUnitPriceClick(view);
                  } else {
                    onInfoClick(view);
                  }
                  break;
                }
              }
            }
          }
          view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
      }
    };

    public ChecklistItemAdapter() {
      setHasStableIds(false);
    }

    /**
     * Maps a row position to its Group or Item. With groups A (2 items) and B (1 item): 0 = A, 1
     * and 2 = A's items, 3 = B, 4 = B's item. Positions past the last row return null.
     */
    public Object getItem(int position) {
      Category category = categories.get(currentCategoryIndex);
      // each group takes one row, followed by one row per item
      int i = 0;
      for(Group group : category.groups) {
        int first = i + 1;
        if(i == position) return group;
        else if(position < first + group.items.size()) return group.items.get(position - first);
        else i = first + group.items.size();
      }
      return null;
    }

    @Override
    public CustomRecyclerView.PlainViewHolder onCreateViewHolder(
        ViewGroup viewGroup, int type) {
      CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(viewGroup, type);
      // Type 0 rows get the item layout and type 10 the group layout, each with its touch
      // listeners attached once at creation; other types keep the base holder.
      if(type == 0) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_checklist_item,
            viewGroup, false);
        holder = new CustomRecyclerView.PlainViewHolder(view);
        holder.itemView.findViewById(R.id.checklist_infoHolder).setOnTouchListener(infoTouchListener);
        holder.itemView.findViewById(R.id.checklist_titleHolder).setOnTouchListener(titleTouchListener);
      } else if(type == 10) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_checklist_group,
                viewGroup, false);
        holder = new CustomRecyclerView.PlainViewHolder(view);
        holder.itemView.findViewById(R.id.checklist_categoryHolder).setOnTouchListener(categoryTouchListener);
      }
      return holder;
    }

    @Override
    public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int pos) {
       // Group rows: the divider stops 72 dp short of the right edge while the checkout column is
       // shown. Only the first group (row 0) also shows the category title, its inline translation
       // and, if the category has an image URL, the image button.
       if(getItemViewType(pos) == 10) {
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                  holder.itemView.findViewById(R.id.checklist_divider).getLayoutParams();
          float density = getResources().getDisplayMetrics().density;
          params.rightMargin = (int)(density * (checkoutColumnVisible ? 72: 0));
         Group group = (Group) getItem(pos);
          TextView titleText = holder.itemView.findViewById(R.id.checklist_title);
          titleText.setText(group.name);
          TextView translationText = holder.itemView.findViewById(R.id.checklist_translation);
          if(group.translationInline != null && !group.translationInline.isEmpty()) {
            translationText.setText(group.translationInline);
            translationText.setVisibility(View.VISIBLE);
          } else {
            translationText.setVisibility(View.GONE);
          }
          if(pos == 0) {
            holder.itemView.findViewById(R.id.checklist_categoryHolder).setVisibility(View.VISIBLE);
            Category category = categories.get(currentCategoryIndex);
            TextView categoryText = holder.itemView.findViewById(R.id.checklist_categoryTitle);
            categoryText.setText(category.name);
            TextView categoryTranslationText = holder.itemView.findViewById(R.id.checklist_categoryTranslation);
            if(category.translationInline != null && !category.translationInline.isEmpty()) {
              categoryTranslationText.setVisibility(View.VISIBLE);
              categoryTranslationText.setText(category.translationInline);
            } else {
              categoryTranslationText.setVisibility(View.GONE);
            }
            holder.itemView.findViewById(R.id.checklist_categoryImage).setVisibility((category.imageUrl != null
                    && category.imageUrl.length() > 0) ? View.VISIBLE : View.GONE);
          } else {
            holder.itemView.findViewById(R.id.checklist_categoryHolder).setVisibility(View.GONE);
          }
        }
      else if(getItemViewType(pos) == 0) {
        Item item = (Item) getItem(pos);
        // Item rows: on holders narrower than 400 dp the row shifts 100 dp left while the checkout
        // column is shown.
        holder.itemView.findViewById(R.id.checklist_checkout_column).setVisibility(checkoutColumnVisible ?
                View.VISIBLE: View.GONE);
        if (holderWidth < this.density * 400) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
              holder.itemView.findViewById(R.id.checklist_item).getLayoutParams();
          params.leftMargin = checkoutColumnVisible ? (int) (-100 * this.density) : 0;
        }
        // The position tag lets titleTouchListener find the row again.
        holder.itemView.findViewById(R.id.checklist_titleHolder).setTag(pos);
        TextView titleText = holder.itemView.findViewById(R.id.checklist_title);
        titleText.setText(item.name);
        TextView translationText = holder.itemView.findViewById(R.id.checklist_translation);
        if(item.translationInline != null && !item.translationInline.isEmpty()) {
          translationText.setText(item.translationInline);
          translationText.setVisibility(View.VISIBLE);
        } else {
          translationText.setVisibility(View.GONE);
        }
        ImageView infoButton = holder.itemView.findViewById(R.id.checklist_infoButton);
        ViewGroup infoHolder = holder.itemView.findViewById(R.id.checklist_infoHolder);
        LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) infoHolder.getLayoutParams();
        TextView infoText = holder.itemView.findViewById(R.id.checklist_info);
        ImageView notesButton = holder.itemView.findViewById(R.id.checklist_notesButton);
        ImageView translationsButton = holder.itemView.findViewById(R.id.checklist_translationsButton);
        ImageView unitPriceButton = holder.itemView.findViewById(R.id.checklist_unitPriceButton);
        // infoHolder's tag gives the touch listener and the popup handlers the bound Item.
        infoHolder.setTag(item);
        if(item.hint != null && !item.hint.isEmpty()) {
          infoText.setText(item.hint);
          item.required = false;
          infoButton.setVisibility(View.VISIBLE);
          infoText.setVisibility(View.GONE);
        } else {
          item.required = false;
          infoButton.setVisibility(View.GONE);
        }
        // The price button appears for positive unit prices and is highlighted when a non-numeric
        // item is on.
        unitPriceButton.setVisibility(item.unitPrice > 0 ? View.VISIBLE : View.GONE);
        unitPriceButton.setSelected(!item.numeric && item.value != 0);
        // The notes indicator is lit in CHECKIN mode when checkout notes exist, and in CHECKOUT
        // mode when either note exists.
        boolean showNotesIndicator;
        if(checklist.checkMode == Checklist.CheckMode.CHECKIN && item.checkoutNotes != null && !item.checkoutNotes.isEmpty()) {
          showNotesIndicator = true;
        } else if(checklist.checkMode == Checklist.CheckMode.CHECKOUT) {
          if((item.checkoutNotes != null && !item.checkoutNotes.isEmpty()) || (item.checkinNotes != null && !item.checkinNotes.isEmpty())) {
            showNotesIndicator = true;
          } else {
            showNotesIndicator = false;
          }
        } else {
          showNotesIndicator = false;
        }
        notesButton.setSelected(showNotesIndicator);
        // The value control matches the tap behaviour in onItemClick: a picker button for ranges
        // or options, a manual number button for other numeric items, and a switch otherwise. The
        // checkout column mirrors it with checkoutValue. Option items show the option at index
        // value when it is in range, else the raw number.
        if((item.numeric && (item.minValue > 0 || item.maxValue > 0)) || item.options != null) {
          holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.VISIBLE);
          holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.GONE);
          ((Button) holder.itemView.findViewById(R.id.checklist_numericButton))
              .setText(item.options != null && item.options.length > item.value ? item.options[item.value] : String.valueOf(item.value));
          infoButton.setSelected(false);
          holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.VISIBLE);
          holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.GONE);
          ((Button) holder.itemView.findViewById(R.id.checklist_checkout_numericButton))
              .setText(item.options != null && item.options.length > item.checkoutValue ? item.options[item.checkoutValue] : String.valueOf(item.checkoutValue));
        } else if(item.numeric) {
          holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.VISIBLE);
          ((Button) holder.itemView.findViewById(R.id.checklist_numericManualButton))
                  .setText(String.valueOf(item.value));
          infoButton.setSelected(false);
          holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.VISIBLE);
          ((Button) holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton))
              .setText(String.valueOf(item.checkoutValue));
        } else {
          holder.itemView.findViewById(R.id.checklist_switchButton).setVisibility(View.VISIBLE);
          holder.itemView.findViewById(R.id.checklist_numericButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_numericManualButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_switchButton)
              .setSelected(item.value != 0);
          infoButton.setSelected(item.value != 0);
          holder.itemView.findViewById(R.id.checklist_checkout_switchButton).setVisibility(View.VISIBLE);
          holder.itemView.findViewById(R.id.checklist_checkout_numericButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_checkout_numericManualButton).setVisibility(View.GONE);
          holder.itemView.findViewById(R.id.checklist_checkout_switchButton)
              .setSelected(item.checkoutValue != 0);
        }
        // The translations button appears when a translation map exists or a single translation is
        // set; it is highlighted like the switch for non-numeric items that are on.
        if(item.translationMap != null || (item.translation != null && !item.translation.isEmpty())) {
          translationsButton.setVisibility(View.VISIBLE);
          translationsButton.setSelected(!item.numeric && item.value != 0);
        } else {
          translationsButton.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Besides counting, this switches the visible pane. On a damage sheet category it loads the
     * sheet and reports no rows; otherwise it shows the list and adds one row per group plus one
     * per item to the base count.
     */
    @Override
    public int getItemCount() {
      int count = super.getItemCount();
      if(currentCategoryIndex >= checklist.categories.size()) {
        // the damage sheet replaces the item list
        loadDamageSheet();
        count = 0;
      } else {
        itemsList.setVisibility(View.VISIBLE);
        damageSheetHolder.setVisibility(View.GONE);
        Category category = categories.get(currentCategoryIndex);
        for(Group group : category.groups) {
          count += group.items.size() + 1;
        }
      }
      return count;
    }

    /**
     * Normal rows (base type 0) holding a Group become type 10; items keep type 0.
     */
    @Override
    public int getItemViewType(int position) {
      int superViewType = super.getItemViewType(position);
      if(superViewType == 0) {
        Object data = getItem(position);
        // 10 marks group header rows
        if(data instanceof Group) return 10;
      }
      return superViewType;
    }
  }
}
