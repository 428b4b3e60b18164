/*
 * Base activity for the checklist screens. initViews, called after the layout is set, builds the
 * custom toolbar title and fills the checklist header twice: inline, and in an inflated copy that
 * opens as a popup when the holder is narrower than the width breakpoint. The popup background
 * view keeps the open PopupWindow in its tag, and back presses and dismissal read it from there.
 * Device registration and checklist submission run through ChecklistSession callbacks, each handed
 * to runOnUiThread before it touches dialogs. Submission uploads first, then emails, then shows
 * any penalties and either the confirmation or retry and discard dialogs.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.DateFormat;
import java.util.Date;

import app.checklist.ChecklistSession;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.carrentalchecklist.R;

import app.checklist.model.Checklist;

/**
 * Base class for Activity that have access to a Checklist.
 */
public class BaseActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Popup copy of the checklist header, filled with the same values as the inline header and
     * shown by onHeaderClick.
     */
    protected LinearLayout headerLayout;
    /**
     * Inline header views that onGlobalLayout hides or shows as one group. Entries for removed
     * fields are null, and index 0, the base separator, is never removed, so it serves as the
     * probe for the group's visibility.
     */
    private View[] headerViews;
    /**
     * Its tag holds the current PopupWindow, and any visibility other than GONE means a popup is
     * open.
     */
    protected FrameLayout popupBackground;
    /**
     * Taken from the session in initViews. onResume sends most activities home when it is null.
     */
    protected Checklist checklist;
    /**
     * Given in dp and turned into pixels once in onCreate: 500 at density 2.0 becomes 1000.
     */
    public float widthBreakpoint = 500f;
    protected ViewGroup holder;
    /**
     * Last measured holder size, cached so onGlobalLayout acts only when the size changes.
     * onHeaderClick compares holderWidth with the breakpoint.
     */
    protected int holderWidth;
    protected int holderHeight;
    /**
     * Set only in onConfigurationChanged, so it stays 0 until the first configuration change.
     */
    protected int orientation;

    /**
     * Update the authentication popup, or replace it with a message dialog.
     *
     * @param message the message to show instead of the popup, or <code>null</code> to show the confirmation.
     */
    private void showAuthResult(String message, LinearLayout layout, String userUid, AlertDialog dialog) {
        // A null message means registration has reached the confirmation step, so the user id is
        // shown and the spinner is hidden. Any other message closes the popup and shows the
        // message in its own dialog.
        if(message == null) {
            ((TextView)layout.findViewById(R.id.text)).setText(getString(R.string.dialog_deviceRegisterConfirm));
            ((TextView)layout.findViewById(R.id.label)).setText(userUid);
            layout.findViewById(R.id.label).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.progress).setVisibility(View.GONE);
        } else {
            dialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }

    /**
     * Post an authentication progress message on the UI thread.
     *
     * @param message the authentication progress message.
     */
    private void postAuthProgress(LinearLayout layout, AlertDialog dialog,
                                  String message, String userUid) {
        // Registration progress callbacks end here, and views are updated only on the UI thread.
        runOnUiThread(() -> showAuthResult(message, layout, userUid, dialog));
    }

    /**
     * Called when a device registration result is posted by {@link #postRegisterResult(AlertDialog, String, Boolean)}.
     *
     * @param dialog the authentication dialog view.
     * @param error  the message to show, or <code>null</code> to show the registration success message.
     */
    private void showRegisterResult(AlertDialog dialog, String error) {
        // The auth popup is closed first, so the result dialog replaces it. A null error shows the
        // success text.
        dialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(error != null ? error : getString(R.string.dialog_deviceRegistered))
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    /**
     * Post a device registration result on the UI thread.
     *
     * @param dialog        the authentication dialog view.
     * @param error         the message to show, or <code>null</code> on success.
     * @param registerError Ignored.
     * @see #showRegisterResult(AlertDialog, String)
     */
    private void postRegisterResult(AlertDialog dialog, String error, Boolean registerError) {
        // registerError is not read, and only whether error is null decides what is shown.
        runOnUiThread(() -> showRegisterResult(dialog, error));
    }

    /**
     * Called when the register dialog 'register' button is pressed.
     *
     * @param dialog the authentication dialog.
     * @param which  Specifies which button was clicked.
     */
    private void showAuthPopup(DialogInterface dialog, int which) {
        // The view is inflated without a parent. The label stays hidden until showAuthResult
        // supplies a user id.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_auth_popup, null, false);
        layout.findViewById(R.id.label).setVisibility(View.GONE);
        AlertDialog authDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(layout)
                .setPositiveButton(R.string.label_cancel, null)
                .show();
        // When the dialog layout has a standard message view, its text size and typeface are
        // copied so the custom text matches it. The label gets twice that size.
        View messageView = authDialog.findViewById(android.R.id.message);
        if (messageView != null) {
            ((TextView)layout.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) messageView).getTextSize());
            ((TextView)layout.findViewById(R.id.text)).setTypeface(((TextView) messageView).getTypeface());
            ((TextView)layout.findViewById(R.id.label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) messageView).getTextSize() * 2);
            ((TextView)layout.findViewById(R.id.label)).setTypeface(((TextView) messageView).getTypeface());
        }
        // Registration starts only after the dialog is showing, because both callbacks update or
        // dismiss authDialog.
        ChecklistSession.getInstance().startRegistration(this,
                (message, userUid) -> postAuthProgress(layout, authDialog, message, userUid),
                (message, registerError) -> postRegisterResult(authDialog, message, registerError));
    }

    /**
     * Clear the {@link ChecklistSession#authError} flag when the register dialog 'cancel' button is pressed.
     *
     * @param dialog Ignored.
     * @param which  Ignored.
     */
    private static void clearRegisterFlag(DialogInterface dialog, int which) {
        // Runs from the cancel button of the register dialog.
        ChecklistSession.getInstance().authError = false;
    }

    /**
     * Switch the action bar title to its short form with a subtitle when the full title would overlap the buttons.
     */
    private void updateActionBarLayout(LinearLayout button_holder, Rect bounds, LoadingImageView img, Paint paint, TextView title, TextView subtitle, String titleStr, LinearLayout holder, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The view tag counts layout passes for unchanged bounds. It is reset when the bounds
        // change or the buttons are not laid out yet (left is 0). A new bounds pass sets it to 0
        // and each later pass adds one, so after six full passes at tag 5 the method returns
        // early. This stops the margin and bias changes below from re-laying out forever.
        if (button_holder.getLeft() == 0 || left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            v.setTag(null);
        } else if (v.getTag() != null && (Integer) v.getTag() == 5) {
            return;
        }

        float titleWidth;
        int holderWidth = right - left;
        // Fifteen dp on each side of the logo, in pixels: 60 at density 2.0.
        float imgMargin = 15 * 2 * getResources().getDisplayMetrics().density;

        // Width of the full "app - manager" title, measured once in initViews, plus the logo and
        // its margins.
        titleWidth = bounds.width() + img.getMeasuredWidth() + imgMargin;

        // The title is centred, so its right edge sits at holderWidth/2 + titleWidth/2. With a
        // holder of 1000 and a title of 400 the edge is at 700, and buttons starting at 650 force
        // the short title with the manager moved to the subtitle.
        if (holderWidth / 2f + titleWidth / 2f > button_holder.getLeft()) {
            String appName = ChecklistSession.getInstance().appName;
            // Measured apart, so bounds keeps the full title's size for the next pass.
            Rect shortBounds = new Rect();
            paint.getTextBounds(appName, 0, appName.length(), shortBounds);

            titleWidth = shortBounds.width() + img.getMeasuredWidth() + imgMargin;
            title.setText(ChecklistSession.getInstance().appName);
            subtitle.setText(String.format("%s %s", getString(R.string.checklist_headerBaseManager), ChecklistSession.getInstance().baseManagerName));
            subtitle.setVisibility(View.VISIBLE);
        } else {
            title.setText(titleStr);
            subtitle.setVisibility(View.GONE);
        }

        // Checked again with the width in use. If the title still overlaps, it is left-aligned
        // with a 45 dp right margin. Otherwise it stays centred.
        boolean overlap = holderWidth / 2f + titleWidth / 2f > button_holder.getLeft();
        ((ConstraintLayout.LayoutParams) holder.getLayoutParams()).horizontalBias = overlap ? 0 : 0.5f;
        ((ConstraintLayout.LayoutParams) holder.getLayoutParams()).rightMargin = (int) ((overlap ? 45 : 0) * getResources().getDisplayMetrics().density);

        // Passes are counted only once the buttons have a position, so early passes cannot use up
        // the limit.
        if (button_holder.getLeft() != 0)
            v.setTag(v.getTag() != null ? (int) v.getTag() + 1 : 0);
    }

    /**
     * Show a dialog offering to register the device.
     *
     * @param message the dialog message.
     */
    public void showRegisterDialog(String message) {
        // Register opens the auth popup and starts registration. Cancel clears the session's
        // authError flag.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.register, this::showAuthPopup)
                .setNegativeButton(R.string.label_cancel, BaseActivity::clearRegisterFlag)
                .show();
    }

    /**
     * Hide the Android keyboard if it is shown.
     */
    void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Initialize {@link #holder} and {@link #checklist} properties from the application layout (must be called AFTER
     * initializing the Activity layout).
     */
    void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar skip the title setup but still get the holder, popup and
        // header setup below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            String img_url = ChecklistSession.getInstance().docImageUrl;

            Date docDate = ChecklistSession.getInstance().lastModified;

            LoadingImageView img = (LoadingImageView) findViewById(R.id.action_bar_logo);
            TextView title = (TextView) findViewById(R.id.action_bar_title);
            TextView subtitle = findViewById(R.id.action_bar_subtitle);

            // The logo is clipped to its outline. It loads the session image URL when one is set,
            // or falls back to the launcher icon.
            if (img != null) {
                img.setClipToOutline(true);
                if (img_url != null) {
                    img.loadImage(img_url, null);
                } else {
                    img.setResourceDrawable(R.mipmap.ic_launcher);
                }
            }

            if (img != null && title != null) {
                // Title choice: app and manager name with layout-driven shortening, the app name
                // alone, or the app name string resource, in that order.
                if (ChecklistSession.getInstance().appName != null) {
                    if (ChecklistSession.getInstance().baseManagerName != null) {
                        String docName = String.format("%s - %s", ChecklistSession.getInstance().appName, ChecklistSession.getInstance().baseManagerName);

                        // Measured once with the title's own paint. The layout listener reuses
                        // these bounds on every pass.
                        Rect bounds = new Rect();
                        Paint textPaint = title.getPaint();
                        textPaint.getTextBounds(docName, 0, docName.length(), bounds);

                        LinearLayout title_holder = (LinearLayout) findViewById(R.id.action_bar_title_holder);
                        LinearLayout button_holder = findViewById(R.id.action_bar_button_holder);

                        // Runs on every layout change of the action bar holder, so the title
                        // adapts when the width changes.
                        findViewById(R.id.action_bar_holder).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateActionBarLayout(button_holder, bounds, img, textPaint, title, subtitle, docName, title_holder, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                    } else {
                        title.setText(ChecklistSession.getInstance().appName);
                        subtitle.setVisibility(View.GONE);
                    }
                } else {
                    title.setText(R.string.app_name);
                    subtitle.setVisibility(View.GONE);
                }

            }
        }
        // This activity's onGlobalLayout watches the holder's size to switch the header between
        // inline and popup.
        holder = findViewById(R.id.holder);
        if (holder != null) {
            holder.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        popupBackground = findViewById(R.id.checklist_popupBackground);

        // A snapshot at init time. Later changes to the session's checklist are not picked up
        // here.
        checklist = ChecklistSession.getInstance().checklist;

        DateFormat.getDateInstance();
        // The header is filled only when there is a checklist and the layout has an inline header.
        if (checklist != null && findViewById(R.id.checklist_headerVehicle) != null) {
            headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_checklist_header, null, false);

            ((TextView) findViewById(R.id.checklist_headerBase)).setText(checklist.base.name);
            ((TextView) headerLayout.findViewById(R.id.checklist_headerBase)).setText(checklist.base.name);
            ((TextView) findViewById(R.id.checklist_headerVehicle)).setText(checklist.vehicle.licensePlate);
            ((TextView) headerLayout.findViewById(R.id.checklist_headerVehicle)).setText(checklist.vehicle.licensePlate);

            // Each optional field follows one pattern: if its value is null or empty, the value,
            // label and separator leave the inline header, and the value's parent row leaves the
            // popup copy. Otherwise both copies get the text.
            LinearLayout checklist_header = findViewById(R.id.checklist_header);

            if (ChecklistSession.getInstance().checklistId == null || ChecklistSession.getInstance().checklistId.isEmpty()) {
                checklist_header.removeView(findViewById(R.id.checklist_headerOperation));
                checklist_header.removeView(findViewById(R.id.checklist_headerOperationLabel));
                checklist_header.removeView(findViewById(R.id.checklist_headerOperationSep));
                headerLayout.removeView((View) headerLayout.findViewById(R.id.checklist_headerOperation).getParent());
            } else {
                ((TextView) findViewById(R.id.checklist_headerOperation)).setText(ChecklistSession.getInstance().checklistId);
                ((TextView) headerLayout.findViewById(R.id.checklist_headerOperation)).setText(ChecklistSession.getInstance().checklistId);
            }
            // Contract and client are removed together when the contract number is missing, even
            // if a contract name is set.
            if (checklist.contractNo == null || checklist.contractNo.isEmpty()) {
                checklist_header.removeView(findViewById(R.id.checklist_headerContract));
                checklist_header.removeView(findViewById(R.id.checklist_headerContractLabel));
                checklist_header.removeView(findViewById(R.id.checklist_headerContractSep));
                checklist_header.removeView(findViewById(R.id.checklist_headerClient));
                checklist_header.removeView(findViewById(R.id.checklist_headerClientLabel));
                checklist_header.removeView(findViewById(R.id.checklist_headerClientSep));
                headerLayout.removeView((View) headerLayout.findViewById(R.id.checklist_headerContract).getParent());
                headerLayout.removeView((View) headerLayout.findViewById(R.id.checklist_headerClient).getParent());
            } else {
                ((TextView) findViewById(R.id.checklist_headerContract)).setText(checklist.contractNo);
                ((TextView) headerLayout.findViewById(R.id.checklist_headerContract)).setText(checklist.contractNo);

                ((TextView) findViewById(R.id.checklist_headerClient)).setText(checklist.contractName);
                ((TextView) headerLayout.findViewById(R.id.checklist_headerClient)).setText(checklist.contractName);
            }
            if (checklist.operationNo == null || checklist.operationNo.isEmpty()) {
                checklist_header.removeView(findViewById(R.id.checklist_headerOperationNo));
                checklist_header.removeView(findViewById(R.id.checklist_headerOperationNoLabel));
                checklist_header.removeView(findViewById(R.id.checklist_headerOperationNoSep));
                headerLayout.removeView((View) headerLayout.findViewById(R.id.checklist_headerOperationNo).getParent());
            } else {
                ((TextView) findViewById(R.id.checklist_headerOperationNo)).setText(checklist.operationNo);
                ((TextView) headerLayout.findViewById(R.id.checklist_headerOperationNo)).setText(checklist.operationNo);
            }
            if (checklist.driverName == null || checklist.driverName.isEmpty()) {
                checklist_header.removeView(findViewById(R.id.checklist_headerDriver));
                checklist_header.removeView(findViewById(R.id.checklist_headerDriverLabel));
                checklist_header.removeView(findViewById(R.id.checklist_headerDriverSep));
                headerLayout.removeView((View) headerLayout.findViewById(R.id.checklist_headerDriver).getParent());
            } else {
                ((TextView) findViewById(R.id.checklist_headerDriver)).setText(checklist.driverName);
                ((TextView) headerLayout.findViewById(R.id.checklist_headerDriver)).setText(checklist.driverName);
            }

            // Built after the removals, so removed views are no longer in the hierarchy and
            // findViewById gives null for them. The loops in onGlobalLayout skip those nulls.
            headerViews = new View[]{
                    findViewById(R.id.checklist_headerBaseSep),
                    findViewById(R.id.checklist_headerBaseLabel),
                    findViewById(R.id.checklist_headerBase),
                    findViewById(R.id.checklist_headerOperationSep),
                    findViewById(R.id.checklist_headerOperationLabel),
                    findViewById(R.id.checklist_headerOperation),
                    findViewById(R.id.checklist_headerContractSep),
                    findViewById(R.id.checklist_headerContractLabel),
                    findViewById(R.id.checklist_headerContract),
                    findViewById(R.id.checklist_headerClientSep),
                    findViewById(R.id.checklist_headerClientLabel),
                    findViewById(R.id.checklist_headerClient),
                    findViewById(R.id.checklist_headerOperationNoSep),
                    findViewById(R.id.checklist_headerOperationNoLabel),
                    findViewById(R.id.checklist_headerOperationNo),
                    findViewById(R.id.checklist_headerDriverSep),
                    findViewById(R.id.checklist_headerDriverLabel),
                    findViewById(R.id.checklist_headerDriver)
            };

        }
    }

    @Override
    public void onBackPressed() {
        // While a popup is open, back closes it instead of leaving the activity.
        if (popupBackground != null && popupBackground.getVisibility() != View.GONE)
            onDismissPopup(popupBackground);
        else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per instance. A second scaling would multiply the breakpoint again.
        widthBreakpoint = widthBreakpoint * getResources().getDisplayMetrics().density;
    }

    /**
     * "Dismiss" a popup window and the popup background by hiding them and setting them unfocused.
     *
     * @param view the view holding the popup window as its tag.
     */
    public void onDismissPopup(View view) {
        // Does nothing unless the tag is a PopupWindow. In that case the background also stays
        // visible.
        Object tag = view.getTag();
        if(tag instanceof PopupWindow) {
            PopupWindow popupWindow = (PopupWindow) tag;
            popupWindow.setFocusable(false);
            popupWindow.dismiss();
            hideKeyboard();
            // Hiding the background is what onBackPressed and onHeaderClick read as "no popup
            // open".
            popupBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Global layout fires often, so the header is toggled only when the holder's measured size
        // changes.
        if(holder != null && (holder.getMeasuredWidth() != holderWidth || holder.getMeasuredHeight() != holderHeight)) {
            holderHeight = holder.getMeasuredHeight();
            holderWidth = holder.getMeasuredWidth();
            // Below the breakpoint the inline header fields are hidden, and tapping the header
            // shows them in a popup. At or above it they are shown again. The probe at index 0
            // avoids looping when the group is already in the wanted state.
            if (holderWidth < widthBreakpoint) {
                if (headerViews != null && headerViews[0].getVisibility() == View.VISIBLE) {
                    for (View header_view : headerViews)
                        if (header_view != null)
                            header_view.setVisibility(View.GONE);
                }
            } else if (headerViews != null && headerViews[0].getVisibility() == View.GONE) {
                for (View header_view : headerViews)
                    if (header_view != null)
                        header_view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show the header in a popup if the checklist holder width is below the header popup breakpoint.
     *
     * @param view the clicked view, used as the popup anchor.
     */
    public void onHeaderClick(View view) {
        // The popup width is the smaller of 300 dp and 80% of the holder: at density 2.0 with a
        // 500 px holder, min(600, 400) gives 400.
        if (holderWidth < widthBreakpoint && findViewById(R.id.checklist_popupBackground).getVisibility() != View.VISIBLE) {
            showPopup(headerLayout, view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, (int) Math.min(300 * getResources().getDisplayMetrics().density, holder.getMeasuredWidth() * .8), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a user id, every activity but the intro restarts at the intro with a cleared
        // task. Without a checklist, screens other than intro, intro-auth, home, vehicles,
        // signature and confirmation restart at home.
        if (!(this instanceof IntroActivity) && ChecklistSession.getInstance().userUid == null) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (!(this instanceof IntroActivity) && !(this instanceof IntroAuthActivity) && !(this instanceof HomeActivity) && !(this instanceof VehiclesActivity) && !(this instanceof SignatureActivity) && !(this instanceof ConfirmationActivity) && checklist == null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }



    /**
     * Show a popup anchored to a view.
     *
     * @param contentView the content view to show as popup.
     * @param anchor      the anchor view.
     * @param gravity     the gravity for popup.
     * @param width       the popup desired width.
     * @param alignTop    set to <code>true</code> to place the popup at the anchor's top, else at its bottom.
     */
    public void showPopup(final View contentView, final View anchor, final int gravity, int width, boolean alignTop) {
        // A non-focusable popup, which closes when its content is tapped.
        showPopupWindow(contentView, anchor, gravity, width, alignTop, false);
    }

    /**
     * Show a generic popup window.
     *
     * @param contentView the content view to show as popup.
     * @param anchor      the anchor view.
     * @param gravity     the gravity for popup.
     * @param width       the popup desired width.
     * @param alignTop    set to <code>true</code> to place the popup at the anchor's top, else at its bottom.
     * @param focusOnly   set to <code>true</code> to focus control (allows using keyboard).
     */
    public void showPopupWindow(final View contentView, final View anchor, final int gravity, int width, boolean alignTop, boolean focusOnly) {
        // Anchor bounds in screen coordinates, used for the popup's offsets.
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1]
                + anchor.getHeight());

        // For right gravity the x offset is measured from the right edge: decor width 1080 and
        // anchor left 900 give 180. For centred gravity the x offset is 0.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            anchorRect.left = getWindow().getDecorView().getWidth() - anchorRect.left;
        } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
            anchorRect.left = 0;
        }

        // Popups that do not need focus close on any tap on their content. Focusable ones take
        // focus so the keyboard can be used in them.
        if (!focusOnly)
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDismissPopup(popupBackground);
                }
            });
        else {
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
        }

        // The holder given here is replaced by contentView through setContentView below.
        PopupWindow popup = new PopupWindow(holder, width,
                LinearLayout.LayoutParams.WRAP_CONTENT, focusOnly);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setFocusable(focusOnly);
        popup.setContentView(contentView);
        // The y offset is the anchor's top or bottom edge, as alignTop selects.
        popup.showAtLocation(contentView, gravity, anchorRect.left, alignTop ? anchorRect.top : anchorRect.bottom);

        // Only one popup is tracked, and a new one overwrites the tag of the previous one.
        popupBackground.setTag(popup);
        popupBackground.setVisibility(View.VISIBLE);
    }

	private static void updateProgress(ProgressDialog dialog, Double progress)
	{
		// Upload progress fills 900 of the dialog's 1000 steps: a progress of 0.5 gives 450, and
		// null gives 0. The rest is left for the email step.
		dialog.setProgress(progress!=null?(int)(progress*900):0);
	}
	
	private void updateProgressOnUiThread(ProgressDialog dialog, String message, Double progress)
	{
		// The progress message is not shown. Only the value updates the dialog.
		runOnUiThread(()->updateProgress(dialog,progress));
	}
	
	private void navigateHome(DialogInterface dialogInterface, int which)
	{
		// Auto-reset sessions return to the authenticated intro, and others return to home. Either
		// way the task is cleared.
		startActivity(new Intent(this,ChecklistSession.getInstance().autoReset?IntroAuthActivity.class:HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}
	
	private void showDiscardDialog(DialogInterface dialogInterface, int which)
	{
		// A second confirmation before the checklist is discarded.
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_discardConfirm).setPositiveButton(R.string.label_discardChecklist,this::navigateHome).setNegativeButton(R.string.label_cancel,null).show();
	}
	
	private void onSubmitResult(String message, Pair<String,Double> data, ProgressDialog dialog)
	{
		// A successful upload returns the submission id and the penalties, which go on to the
		// email step. Any message or missing data closes the progress dialog and shows the error
		// dialog.
		if (message==null&&data!=null)
			submitSignatures(data.first,data.second,dialog);
		
		else
		{
			dialog.dismiss();
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_submissionError).setPositiveButton(R.string.label_retry,null).setNegativeButton(R.string.label_discardChecklist,this::showDiscardDialog).show();
		}
	}
	
	private void postSubmitResult(ProgressDialog dialog, String message, Pair<String,Double> data)
	{
		runOnUiThread(()->onSubmitResult(message,data,dialog));
	}
	
	private void goToConfirmation(DialogInterface dialogInterface, int which)
	{
		// Opens confirmation without clearing the task or finishing this activity.
		startActivity(new Intent(this,ConfirmationActivity.class));
	}
	
	private void retrySubmit(String submissionId, double penalties, ProgressDialog dialog, DialogInterface dialogInterface, int which)
	{
		// Emails again with the same submission id and penalties, reusing the same progress
		// dialog.
		submitSignatures(submissionId,penalties,dialog);
	}
	
	private void discardChecklistAndGoHome(DialogInterface dialogInterface, int which)
	{
		// The keyboard is hidden before the task is cleared and this activity finishes.
		hideKeyboard();
		startActivity(new Intent(this,ChecklistSession.getInstance().autoReset?IntroAuthActivity.class:HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}
	
	private void showRetryOrDiscardDialog(String submissionId, double penalties, ProgressDialog dialog, DialogInterface dialogInterface, int which)
	{
		// The second step after the penalties: retry the email or go home.
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_submissionError).setPositiveButton(R.string.label_retry,(di,w)->retrySubmit(submissionId,penalties,dialog,di,w)).
				setNegativeButton(R.string.label_cancel,this::discardChecklistAndGoHome).show();
	}
	
	private void retrySubmitFromDialog(String submissionId, double penalties, ProgressDialog dialog, DialogInterface dialogInterface, int which)
	{
		submitSignatures(submissionId,penalties,dialog);
	}
	
	private void abandonSubmissionAndGoHome(DialogInterface dialogInterface, int which)
	{
		hideKeyboard();
		startActivity(new Intent(this,ChecklistSession.getInstance().autoReset?IntroAuthActivity.class:HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}
	
	private void showSubmissionResult(String message, Boolean result, ProgressDialog dialog, double penalties, String submissionId)
	{
		// Failure is a message, or a null or false result. With penalties, the amount is shown
		// first and then retry or cancel is offered. Without penalties, the error dialog offers
		// these straight away.
		if (message!=null||result==null||!result)
		{
			dialog.dismiss();
			
			if (penalties>0)
			{
				// Show the penalties first, then offer to retry or discard.
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.dialog_penalties,penalties)).setPositiveButton(R.string.label_ok,(dialogInterface, which)->showRetryOrDiscardDialog(submissionId,penalties,dialog,dialogInterface,which)).show();
			}
			
			else
			{
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.dialog_submissionError).setPositiveButton(R.string.label_retry,(dialogInterface, which)->retrySubmitFromDialog(submissionId,penalties,dialog,dialogInterface,which))
						.setNegativeButton(R.string.label_cancel,(dialogInterface, which)->abandonSubmissionAndGoHome(dialogInterface,which)).show();
			}
		}
		
		else
		{
			// On success, penalties above zero are shown before moving to the confirmation.
			// Otherwise the confirmation opens directly.
			dialog.dismiss();
			
			if (penalties>0)
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.dialog_penalties,penalties)).setPositiveButton(R.string.label_ok,(dialogInterface,which)->goToConfirmation(dialogInterface,which)).show();
			
			else startActivity(new Intent(this,ConfirmationActivity.class));
		}
	}
	
	private void postSubmissionResult(ProgressDialog dialog, double penalties, String submissionId, String message, Boolean result)
	{
		runOnUiThread(()->showSubmissionResult(message,result,dialog,penalties,submissionId));
	}
	
	private static void setProgressAlmostDone(ProgressDialog dialog)
	{
		// 950 of 1000 marks that the upload is done and the email is pending.
		dialog.setProgress(950);
	}
	
	public void submitSignatures(String submissionId, double penalties, ProgressDialog dialog)
	{
		runOnUiThread(()->setProgressAlmostDone(dialog));
		// The email result comes back through postSubmissionResult on the UI thread.
		ChecklistSession.getInstance().emailChecklist(this,submissionId,(msg,result)->postSubmissionResult(dialog,penalties,submissionId,msg,result));
	}
	
	/**
	 * Uploads and emails the checklist with a progress dialog, then shows the penalties and the
	 * confirmation, or offers to retry or discard.
	 */
	void submitChecklist()
	{
		// The dialog cannot be cancelled, and hiding the number format leaves only the bar. The
		// maximum of 1000 matches the 900 and 950 steps used above.
		final ProgressDialog dialog=new ProgressDialog(this);
		
		dialog.setMessage(getString(R.string.submission_submitting));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgressNumberFormat(null);
		dialog.setMax(1000);
		dialog.setProgress(0);
		dialog.show();
		
		// Progress and the final result are both posted to the UI thread before they touch the
		// dialog.
		ChecklistSession.getInstance().uploadChecklist(this,checklist,(msg,progress)->updateProgressOnUiThread(dialog,msg,progress),(message,data)->postSubmitResult(dialog,message,data));
	}
}
