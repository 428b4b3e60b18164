/*
 * Runs the entry screen, where a code is typed on a digit keypad and sent for authentication, with
 * a sliding tutorial panel that also holds a contact form. A layout listener sizes the panel to
 * the screen's holder and parks it just below the visible area. openTutorial slides it in or out
 * and flips tutorialOpen, which the back button, the layout listener and the contact callback all
 * read. Contact and authentication requests go through the ChecklistSession singleton, and their
 * callbacks move back onto the UI thread before they touch views. A successful authentication
 * hands over to IntroAuthActivity and closes this screen.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checklist.ChecklistSession;
import app.checklist.model.ContactRequest;

import net.melronex.carrentalchecklist.R;

public class IntroActivity extends BaseActivity {

    private EditText cidInput;
    private FrameLayout progressBar;
    private FrameLayout.LayoutParams tutorialParams;
    private Button submitButton;
    private ViewPager tutorialPager;
    private FrameLayout tutorialHolder;
    /**
     * True only after an opening slide has finished, and false again once a closing slide
     * finishes; it is not set during the animation.
     */
    private boolean tutorialOpen;
    /**
     * The contact request's progress dialog, dismissed with the screen if the request is pending.
     */
    private ProgressDialog contactProgress;

    /**
     * Serves six pages to the tutorial pager, five picture pages followed by the contact form as
     * the last page.
     */
    public class TutorialAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;

        public TutorialAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the last position, getCount()-1 = 5, inflates the form layout; positions 0 to 4
            // share the picture layout.
            View view = this.inflater.inflate(position != getCount()-1 ? R.layout.view_intro_tutorial_1 : R.layout.view_intro_tutorial_form, container, false);
            if (view != null) {
                container.addView(view);
                if (position != getCount()-1) {
                    ImageView image = (ImageView) view.findViewById(R.id.intro_tutorial_image);
                    // Positions 0 to 4 map to pictures 1 to 5, so a count above six would leave
                    // extra pages with the layout's default image.
                    switch (position) {
                        case 0: image.setImageResource(R.drawable.intro_tutorial_1); break;
                        case 1: image.setImageResource(R.drawable.intro_tutorial_2); break;
                        case 2: image.setImageResource(R.drawable.intro_tutorial_3); break;
                        case 3: image.setImageResource(R.drawable.intro_tutorial_4); break;
                        case 4: image.setImageResource(R.drawable.intro_tutorial_5); break;
                    }
                }
                else {
                    TextView text = (TextView) view.findViewById(R.id.contact_intro);
                    // Puts the app name into the form's intro text through a formatted string
                    // resource.
                    text.setText(getString(R.string.intro_tutorial_form_text, getString(R.string.app_name)));
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    @Override
    public void onBackPressed() {
        // While the panel is open, Back slides it away instead of leaving the screen.
        if (tutorialOpen)
            openTutorial(null);
        else
            super.onBackPressed();
    }

    /**
     * Handles every keypad key; the delete key drops the last character, so "123" becomes "12",
     * and an empty field stays empty.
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
            // Any id not listed, meant to be the zero key, appends "0".
            default: n = 0;
        }
        cidInput.setText(cidInput.getText().toString() + String.valueOf(n));
    }

    public void onContactSubmitClick(View v) {
        hideKeyboard();

        // The form fields live inside a pager page, so they are looked up through the pager, not
        // the activity's own view tree.
        String name = ((EditText) tutorialPager.findViewById(R.id.contact_name)).getText().toString();
        String city = ((EditText) tutorialPager.findViewById(R.id.contact_city)).getText().toString();
        String email = ((EditText) tutorialPager.findViewById(R.id.contact_email)).getText().toString();
        String phone = ((EditText) tutorialPager.findViewById(R.id.contact_phone)).getText().toString();
        String msg = ((EditText) tutorialPager.findViewById(R.id.contact_text)).getText().toString();

        // Phone is the only optional field; the other four must be non-empty before the email
        // format is checked.
        if (name.isEmpty() || city.isEmpty() || email.isEmpty() || msg.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.contact_completeForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.contact_invalidEmail)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
        else {
            ContactRequest request = new ContactRequest();
            request.city = city;
            request.email = email;
            request.name = name;
            request.phone = phone;
            request.text = msg;
            // Kept in a field as well as a local so onDestroy can dismiss the dialog if the screen
            // goes away while the request is pending.
            final ProgressDialog progressDialog = contactProgress = ProgressDialog.show(this, null, getString(R.string.contact_submitting));
            ChecklistSession.getInstance().sendContactRequest(this, request, new ChecklistSession.ResultCallback<Boolean>() {
                @Override
                public void onResult(String error, Boolean result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Returning here on a destroyed screen keeps the dialog and alerts
                            // from touching a dead window.
                            if (isDestroyed())
                                return;
                            progressDialog.dismiss();

                            // A null or false result counts as a failure even when no error text
                            // came back, in which case the alert has no message.
                            if (error != null || result == null || !result) {
                                new AlertDialog.Builder(IntroActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(error)
                                        .setPositiveButton(R.string.label_ok, null)
                                        .show();
                            }
                            else {
                                ((EditText) tutorialPager.findViewById(R.id.contact_name)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_city)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_email)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_phone)).setText("");
                                ((EditText) tutorialPager.findViewById(R.id.contact_text)).setText("");
                                // The panel is open while the form is in use, so this call slides
                                // it closed.
                                openTutorial(null);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Runs before the view lookups below; what it sets up is not visible in this class.
        initViews();

        progressBar = (FrameLayout) findViewById(R.id.intro_progressBar);
        cidInput = (EditText) findViewById(R.id.intro_cid);
        submitButton = (Button) findViewById(R.id.intro_submit);
        tutorialHolder = (FrameLayout) findViewById(R.id.intro_tutorial_holder);
        tutorialPager = (ViewPager) findViewById(R.id.intro_tutorial);
        tutorialPager.setAdapter(new TutorialAdapter(this));

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves the version empty, so only the app name is shown.
            version = "";
        }
        TextView versionText = (TextView) findViewById(R.id.version);
        // With versionName "2.1" the label reads the app name followed by " v2.1".
        versionText.setText(getString(R.string.app_name) + (!version.isEmpty() ? " v"+version : ""));

        final ImageButton backButton = (ImageButton) findViewById(R.id.intro_tutorial_back);
        final ImageButton fwdButton = (ImageButton) findViewById(R.id.intro_tutorial_forward);
        tutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // NOOP
            }

            @Override
            public void onPageSelected(int position) {
                // Hides Back on the first page and Forward on the last, the form page at index 5.
                backButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                fwdButton.setVisibility(position == tutorialPager.getAdapter().getCount()-1 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // NOOP
            }
        });
        final View holderView = findViewById(R.id.intro_holder);
        // Runs on every layout pass, so the panel keeps matching the holder's height after size
        // changes.
        holderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = holderView.getMeasuredHeight();
                // The first pass sets the panel as tall as the holder and pushes it down by that
                // height, e.g. 900 px tall with a 900 px top margin, fully off screen.
                if (tutorialParams == null) {
                    tutorialParams = (FrameLayout.LayoutParams) tutorialHolder.getLayoutParams();
                    tutorialParams.topMargin = h;
                    tutorialParams.height = h;
                    tutorialHolder.requestLayout();
                }
                if (tutorialParams.height != h) {
                    // An open panel keeps its top margin so a resize does not push it out of view;
                    // a closed one stays parked below.
                    if (!tutorialOpen)
                        tutorialParams.topMargin = h;
                    tutorialParams.height = h;
                    tutorialHolder.requestLayout();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a contact dialog that may still be showing so it does not outlive the window.
        if (contactProgress != null)
            contactProgress.dismiss();
    }

    public void onSubmitClick(View v) {
        // An empty code shows the fill-form alert instead of starting a request.
        if (cidInput.getText().length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            ChecklistSession.getInstance().authenticate(this, cidInput.getText().toString(), new ChecklistSession.ResultCallback<Boolean>() {
                @Override
                public void onResult(String error, Boolean result) {
                    // Unlike the contact callback, this check runs before the hop to the UI
                    // thread.
                    if (isDestroyed())
                        return;
                    runOnUiThread(() -> {
                        if (error != null || result == null || !result) {
                            // A session-flagged auth error hands over to the register dialog.
                            progressBar.setVisibility(View.GONE);
                            // The session's authError flag picks the register dialog over the
                            // plain error alert.
                            if (ChecklistSession.getInstance().authError)
                                showRegisterDialog(error);
                            else {
                                new AlertDialog.Builder(IntroActivity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(error)
                                        .setPositiveButton(R.string.label_ok, null)
                                        .show();
                            }
                        }
                        else {
                            // Finishing after the switch removes this screen from the back stack;
                            // the spinner is left showing because the screen closes.
                            startActivity(new Intent(IntroActivity.this, IntroAuthActivity.class));
                            finish();
                        }
                    });
                }
            });
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.signatures_fillForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }

    public void onTutorialBackClick(View v) {
        // Stops at the first page, so an extra tap does nothing.
        if (tutorialPager.getCurrentItem() > 0)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem()-1, true);
    }

    public void onTutorialForwardClick(View v) {
        // Stops at the last page, the contact form.
        if (tutorialPager.getCurrentItem() < tutorialPager.getAdapter().getCount()-1)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem()+1, true);
    }

    /**
     * Toggles the panel: when closed it slides from its parked margin to 0, when open it slides
     * back down to its own height. It needs tutorialParams, which the first layout pass sets.
     */
    public void openTutorial(View v) {
        hideKeyboard();

        final float end = tutorialOpen ? 1.0f : 0.0f;
        int h = tutorialHolder.getMeasuredHeight();
        final float start_top = tutorialParams.topMargin;
        // With h = 900, closing gives end_top = 900 and opening gives 0.
        final float end_top = h * end;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Interpolates the margin; opening from 900, the halfway point gives a margin of
                // 450.
                tutorialParams.topMargin = (int)(start_top + (end_top-start_top) * interpolatedTime);
                tutorialHolder.requestLayout();

                // tutorialOpen changes only on the last frame, so a Back press mid-slide still
                // reads the previous state.
                if (interpolatedTime == 1.0f && end == 0.0f)
                    tutorialOpen = true;
                else if (interpolatedTime == 1.0f)
                    tutorialOpen = false;
            }
        };
        animation.setDuration(300);

        // When opening, the margin is moved up by one pixel and laid out once before the animation
        // starts.
        if (end == 0.0f) {
            tutorialParams.topMargin--;
            tutorialHolder.requestLayout();
        }
        tutorialHolder.startAnimation(animation);
    }
}
