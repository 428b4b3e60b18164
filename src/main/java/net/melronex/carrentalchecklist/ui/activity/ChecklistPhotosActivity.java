/*
 * Lets the user step through a checklist's photos, add new ones from the camera or gallery, delete
 * them, and move on to the closing step once past the last slot. The checklist's photos list is
 * the shared state: indices 0 to size-1 are real photos, index size is the shutter slot for adding
 * one, and any larger index ends the screen by starting the next activity. showPhoto is the only
 * method that changes currentIndex; it refreshes the large preview and keeps the side strip
 * (PhotoStripAdapter, with a clock header and a shutter footer) in step, where adapter position
 * equals photo index plus one. A new image flows from pickerLauncher through onPickerResult to
 * convertPhoto on a worker thread, then back to onPhotoConverted on the UI thread. onGlobalLayout
 * and onListClick slide the strip in or out depending on whether the holder width is below the
 * breakpoint.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.ChecklistSession;
import app.checklist.model.Category;
import app.checklist.model.Checklist;
import app.net.WebClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.appcore.ui.view.MaxWidthLinearLayout;
import net.melronex.carrentalchecklist.R;

public class ChecklistPhotosActivity extends BaseActivity {

	/**
	 * Camera target created by onTakePhoto; convertPhoto deletes it after a successful save, and
	 * its Uri is the fallback source in onPickerResult when the result Intent carries neither a
	 * data string nor clip data.
	 */
	private File tempPhotoFile;
	private Uri tempPhotoUri = null;

	private DateFormat dateFormat;
	private DateFormat timeFormat;

	private TextView clockText;
	private Handler clockHandler;
	/**
	 * Reposts itself every 1000 ms for as long as clockHandler keeps it queued; onDestroy removes
	 * it, which is the only thing that stops the loop.
	 */
	private final Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			Date now = new Date();
			String nowString = getString(R.string.checklist_date, dateFormat.format(now), timeFormat.format(now));
			if(clockText != null)
				clockText.setText(nowString);

			clockHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * One circle button per header slot; each one added in onCreate is marked selected.
	 */
	private final ArrayList<Button> headerCircles = new ArrayList<>();

	private MaxWidthLinearLayout buttonsHolder;
	private Button deleteButton;
	private ViewGroup photoHolder;
	private LoadingImageView photoView;
	private TextView shutterLabel;
	private View shutterView;
	/**
	 * Layout params of the preview holder, changed in place by onGlobalLayout and the slide
	 * animation; every change needs requestLayout before it shows on screen.
	 */
	private FrameLayout.LayoutParams photoHolderParams;

	private ImageButton listButton;
	private CustomRecyclerView photoList;
	private LinearLayoutManager layoutManager;
	private PhotoStripAdapter photoAdapter;

	private androidx.activity.result.ActivityResultLauncher<Intent> pickerLauncher;
	/**
	 * Starts true and flips only when a slide animation in onListClick reaches its final frame, so
	 * it still holds the old state while the slide is running.
	 */
	private boolean listVisible = true;

	/**
	 * Index into checklist.photos, or photos.size() for the shutter slot; a larger value triggers
	 * the move to the next screen in showPhoto.
	 */
	private int currentIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checklist_photos);
		initViews();

		//check whether we really have a checklist object
		if(checklist != null) {
			((TextView)findViewById(R.id.checklist_headerInOut)).setText(checklist.checkMode == Checklist.CheckMode.CHECKIN ? R.string.home_checkIn : R.string.home_checkOut);
			LinearLayout headerCirclesHolder = (LinearLayout)findViewById(R.id.checklist_headerCirclesHolder);

			LayoutInflater inflater = LayoutInflater.from(this);
			// The first circle is always added, before any category is looked at.
			ViewGroup circleHolder = (FrameLayout)inflater.inflate(R.layout.view_checklist_header_circle, headerCirclesHolder, false);
			headerCirclesHolder.addView(circleHolder);
			Button button = (Button)circleHolder.findViewById(R.id.checklist_headerCircle);
			button.setSelected(true);
			headerCircles.add(button);

			// A further circle is added only for a category whose name is null or empty; named
			// categories are skipped by the continue.
			for(Category category: checklist.categories) {
				if(category.name != null && !category.name.isEmpty())
					continue;

				circleHolder = (FrameLayout)inflater.inflate(R.layout.view_checklist_header_circle, headerCirclesHolder, false);
				headerCirclesHolder.addView(circleHolder);
				button = (Button)circleHolder.findViewById(R.id.checklist_headerCircle);
				button.setSelected(true);
				headerCircles.add(button);
			}

			photoList = (CustomRecyclerView)findViewById(R.id.checklist_categoriesList);
			photoAdapter = new PhotoStripAdapter();
			photoList.setAdapter(photoAdapter);

			layoutManager = new LinearLayoutManager(this);
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			photoList.setLayoutManager(layoutManager);
			// Clicks arrive as adapter positions, which onPhotoItemClick converts back to photo
			// indices.
			photoList.setOnItemClickListener(this::onPhotoItemClick);

			//set up the clock header
			ViewGroup clockHeader = (ViewGroup)inflater.inflate(R.layout.view_checklist_clock, photoList, false);
			clockText = (TextView)clockHeader.findViewById(R.id.checklist_clock);
			CustomRecyclerView.PlainViewHolder clockHolder = new CustomRecyclerView.PlainViewHolder(clockHeader);
			// The clock sits at adapter position 0, which is why photo index i lives at position i
			// + 1 everywhere below.
			photoList.setHeaderView(clockHolder);

			ViewGroup shutterHeader = (ViewGroup)inflater.inflate(R.layout.view_checklist_photo_shutter, photoList, false);
			shutterView = shutterHeader.findViewById(R.id.checklist_photo_shutter);
			CustomRecyclerView.PlainViewHolder shutterHolder = new CustomRecyclerView.PlainViewHolder(shutterHeader);
			// The shutter footer follows the last photo, at position photos.size() + 1.
			photoList.setFooterView(shutterHolder);

			//set up the date format
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
			timeFormat = DateFormat.getTimeInstance();

			//start the clock
			clockHandler = new Handler();
			// Calling run directly paints the clock at once and queues the next tick; dateFormat,
			// timeFormat and clockHandler must already be set or the first run would throw.
			clockTicker.run();

			buttonsHolder = (MaxWidthLinearLayout)findViewById(R.id.checklist_buttonsHolder);
			deleteButton = (Button)findViewById(R.id.checklist_delete);
			photoHolder = (ViewGroup)findViewById(R.id.checklist_holder);
			photoHolderParams = (FrameLayout.LayoutParams)photoHolder.getLayoutParams();
			photoView = (LoadingImageView)findViewById(R.id.checklist_photo);
			shutterLabel = (TextView)findViewById(R.id.checklist_photo_shutter);
			listButton = (ImageButton)findViewById(R.id.checklist_listButton);
			// Registered during onCreate, as the Activity Result API requires it to happen before
			// the activity is started; both the gallery pick and the camera capture go through
			// this launcher.
			pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPickerResult);

			// With no photos yet, index 0 equals photos.size(), so the screen opens on the shutter
			// slot.
			showPhoto(0);
			// The argument doubles as the permission request code, which
			// onRequestPermissionsResult compares against 1.
			checkCameraPermission(1);
		}
	}

	private void onPhotoItemClick(View view, int position) {
		// Positions of view type 1 are ignored; any other position p selects photo index p - 1, so
		// position 1 shows photo 0 and the footer at size + 1 selects the shutter.
		if(photoAdapter.getItemViewType(position) != 1)
			showPhoto(position - 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the handler stops the self-reposting clock so it no longer fires on a destroyed
		// activity.
		if(clockHandler != null && clockTicker != null) {
			clockHandler.removeCallbacks(clockTicker);
			clockHandler = null;
		}
	}

	@Override
	public void onGlobalLayout() {
		//check whether the holder width changed before the superclass updates it
		boolean layoutChanged = holder.getMeasuredWidth() != holderWidth;
		super.onGlobalLayout();
		if(layoutChanged && popupBackground.getVisibility() != View.GONE)
			onDismissPopup(popupBackground);

		// Below the breakpoint the strip overlays the preview and is hidden by default; on a width
		// change a visible strip slides away, otherwise the preview is stretched to the full
		// parent width.
		if(holderWidth < widthBreakpoint) {
			listButton.setVisibility(View.VISIBLE);

			if(layoutChanged && listVisible)
				onListClick(listButton);

			else if(layoutChanged) {
				photoHolderParams.width = ((ViewGroup)photoHolder.getParent()).getMeasuredWidth();
				photoHolder.requestLayout();
				// Rebinding every row reloads local thumbnails, which are scaled to the strip's
				// measured width at bind time.
				photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount());
			}

		} else if(holderWidth >= widthBreakpoint) {
			listButton.setVisibility(View.INVISIBLE);

			if(layoutChanged && !listVisible)
				onListClick(listButton);

			else {
				// Above the breakpoint the preview fills what the strip leaves: a parent of 1200
				// px with a 400 px strip gives a width of 800 and a left margin of 400.
				int correctWidth = ((ViewGroup)photoHolder.getParent()).getMeasuredWidth() - photoList.getMeasuredWidth();
				if(photoHolderParams.width != correctWidth) {
					photoHolderParams.width = correctWidth;
					photoHolder.requestLayout();
					photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount());
				}

				if(photoHolderParams.leftMargin != photoList.getMeasuredWidth()) {
					photoHolderParams.leftMargin = photoList.getMeasuredWidth();
					photoHolder.requestLayout();
				}
			}
		}
	}

	/**
	 * Runs only when the picker or camera returned OK, and then when the result carries an Intent
	 * or a camera temp URI is pending. The data string wins, then the first clip item, then the
	 * temp file. photoUri can still end up null.
	 */
	private void onPickerResult(androidx.activity.result.ActivityResult result) {
		//photo has been chosen (either from gallery or by taking a photo now)
		if(result != null && result.getResultCode() == RESULT_OK && (result.getData() != null || tempPhotoUri != null)) {
			final Uri photoUri;

			Intent data = result != null ? result.getData() : null;
			if(data != null && data.getDataString() != null) {
				String uriString = data.getDataString();
				photoUri = uriString == null ? null : Uri.parse(uriString);
			} else if(data != null && data.getClipData() != null) {
				ClipData clipData = data.getClipData();
				if(clipData.getItemCount() > 0)
					photoUri = clipData.getItemAt(0).getUri();
				else
					photoUri = null;
			} else if(tempPhotoUri != null) {
				photoUri = tempPhotoUri;
			} else
				photoUri = null;

			// The dialog cannot be cancelled, so the user waits until the worker calls either
			// onPhotoConverted or showConvertError, each of which dismisses it.
			final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.dialog_photoConvert));
			progress.setCancelable(false);

			//convert the image in a background thread
			new Thread(() -> convertPhoto(photoUri, progress)).start();
		}
	}

	/**
	 * Runs on the UI thread. The new photo is appended, so it takes the index the shutter held,
	 * which is currentIndex here, at adapter position currentIndex + 1 below the clock header.
	 */
	private void onPhotoConverted(ProgressDialog progress, File fileOutput) {
		progress.dismiss();
		try {
			checklist.photos.add("file://" + fileOutput.getAbsolutePath());

			photoAdapter.notifyItemInserted(currentIndex + 1);
			showPhoto(currentIndex);
		} catch(IndexOutOfBoundsException e) {
			// If the targeted insert notification throws, the whole list is refreshed instead, and
			// the same index is shown again.
			photoAdapter.notifyDataSetChanged();
			showPhoto(currentIndex);
		}
	}
	/**
	 * Runs on the UI thread after a failed conversion; photos stays unchanged, so the shutter slot
	 * remains current.
	 */
	private void showConvertError(ProgressDialog progress) {
		progress.dismiss();
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(R.string.dialog_photoConvertError)
				.setPositiveButton(R.string.label_ok, null)
				.show();
	}
	/**
	 * Runs on a worker thread, so the photos list and views are only touched inside runOnUiThread
	 * callbacks. If the bitmap comes back null, compress throws NullPointerException, which lands
	 * in the same catch as an IOException.
	 */
	private void convertPhoto(Uri uri, ProgressDialog progress) {
		//scale the chosen photo and save it in our files directory
		Bitmap scaledBitmap = ChecklistSession.getInstance().loadScaledBitmap(this, uri, (int)checklist.maxImageSize);

		//find a new name that we can use
		String newName = null;
		File fileOutput = null;
		// Picks names of the form sessionToken_N.png with N from 0 to 999999, retrying until no
		// file of that name exists in the app's files directory.
		while(fileOutput == null) {
			newName = String.format(Locale.ENGLISH, "%s_%d.png", ChecklistSession.getInstance().sessionToken, (int)(Math.random() * 1000000));
			fileOutput = getFileStreamPath(newName);
			if(fileOutput.exists())
				fileOutput = null;
		}
		try(FileOutputStream fos = openFileOutput(newName, MODE_PRIVATE)) {
			// imageQuality is a fraction, so 0.8 gives 80; PNG output is lossless, and
			// Bitmap.compress ignores the quality value for that format.
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, (int)(checklist.imageQuality * 100.0), fos);
			fos.close();

			//delete the temporary photo file, if one exists
			if(tempPhotoFile != null)
				tempPhotoFile.delete();

			// A final copy is needed because fileOutput is reassigned in the loop and cannot be
			// captured by the lambda.
			final File savedFile = fileOutput;
			runOnUiThread(() -> onPhotoConverted(progress, savedFile));
		} catch(IOException | NullPointerException e) {
			// The file is deleted by name, which removes any partial output, and the error dialog
			// is shown on the UI thread.
			Log.e(ChecklistPhotosActivity.class.getName(), "Unable to convert photo " + uri + ": " + e, e);
			deleteFile(newName);
			runOnUiThread(() -> showConvertError(progress));
		}
	}

	/**
	 * Used only for remote vehicle_photo entries, so it drops the list entry without deleting any
	 * local file.
	 */
	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		//user confirmed to delete this photo
		checklist.photos.remove(currentIndex);
		photoAdapter.notifyItemRemoved(currentIndex + 1);

		// Stepping back keeps the user on a photo: deleting index 2 of 3 leaves size 2, so index 1
		// is shown; deleting the only photo leaves index 0, which is then the shutter.
		int newIndex = currentIndex == checklist.photos.size() && currentIndex > 0 ? currentIndex - 1 : currentIndex;
		showPhoto(newIndex);
	}

	private void onPickFromGallery(DialogInterface dialog, int which) {
		//pick a photo from the gallery
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickerLauncher.launch(intent);
	}
	private void onPickFromGalleryFallback(DialogInterface dialog, int which) {
		//pick a photo from the gallery
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickerLauncher.launch(intent);
	}

	/**
	 * The capture goes into a file of the app's own files directory, exposed through the
	 * FileProvider authority packageName + ".provider", so the camera app can write it and
	 * convertPhoto can later read and delete it.
	 */
	private void onTakePhoto(DialogInterface dialog, int which) {
		//take a photo with the camera
		try {
			Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			//save the photo in our files directory so we can have rights to modify or delete it.
			//also, we are saving to a temporary location, so this file will be deleted as soon
			//as we processed it.
			tempPhotoFile = getFileStreamPath("photo-" + Math.abs(new Date().hashCode()) + ".jpg");
			// An existing file is reused; tempPhotoUri is only replaced when the file exists or
			// could be created.
			if(tempPhotoFile.exists() || tempPhotoFile.createNewFile())
				tempPhotoUri = FileProvider.getUriForFile(ChecklistPhotosActivity.this, getApplicationContext().getPackageName() + ".provider", tempPhotoFile);

			// The camera app gets both write and read access to the Uri passed in EXTRA_OUTPUT.
			takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			takePicture.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);

			pickerLauncher.launch(takePicture);
		} catch(IOException e) {
			Log.e(ChecklistPhotosActivity.class.getName(), "Unable to create temporary file: " + e, e);
			//use picture from gallery
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.dialog_noTempPhotoFile)
					.setPositiveButton(R.string.label_ok, this::onPickFromGalleryFallback)
					.show()
			;
		}
	}

	/**
	 * The index is not range-checked: a negative value would fail on photos.get, while a value
	 * above photos.size() navigates onward.
	 */
	public void showPhoto(int newIndex) {
		//change to show the photo at the given index.
		//first de-select the previous one
		int oldIndex = currentIndex;
		currentIndex = newIndex;
		// Both rows are notified so onBindViewHolder clears the old selection and marks the new
		// one.
		photoAdapter.notifyItemChanged(oldIndex + 1);
		photoAdapter.notifyItemChanged(currentIndex + 1);
		// Scrolls whenever the row lies above the first visible position or at or beyond the last
		// visible one, so a row partly cut off at the bottom is brought fully into view.
		if(currentIndex + 1 < layoutManager.findFirstVisibleItemPosition() || currentIndex + 1 >= layoutManager.findLastVisibleItemPosition())
			photoList.scrollToPosition(currentIndex + 1);

		// Three cases: a real photo shows the preview, the shutter index clears it, and anything
		// beyond opens the next screen. Checkout of a RENTAL or CRV goes to AuthActivity when a
		// PIN is required outside the charter app, otherwise to TermsActivity in the charter app
		// or SignaturesActivity; a checkin with a non-empty contractNo and requestPinToClose goes
		// to AuthActivity; every other case opens SignaturesActivity.
		if(newIndex < checklist.photos.size()) {
			//this is a real photo. show the Delete button
			deleteButton.setVisibility(View.VISIBLE);
			// The button bar is 400 dp wide on a photo and 300 dp on the shutter; at a density of
			// 2.0, 400 dp gives 800 px.
			buttonsHolder.setMaxWidth((int)(400 * getResources().getDisplayMetrics().density));

			String photoPath = checklist.photos.get(currentIndex);
			// Remote entries have the form "vehicle_photo:<id>" optionally followed by "/<date>".
			// The date is passed to loadImage and stays null if parsing fails.
			if(photoPath != null && photoPath.startsWith("vehicle_photo:")) {
				Date fileModDate = null;
				if(photoPath.indexOf("/") != -1) {
					//try to parse the date
					try {
						String modDate = photoPath.substring(photoPath.indexOf("/") + 1);
						fileModDate = WebClient.dateFormat.parse(modDate);
					} catch(ParseException e) {
						e.printStackTrace();
					}

					photoPath = photoPath.substring(0, photoPath.indexOf("/"));
				}
				photoView.loadImage(String.format(Locale.US, "%s/gateway.php?cmd=checklist_photo&uuid=%s&udid=%s&uid=%s&pid=%s",
						WebClient.getInstance().getBaseUrl(this),
						WebClient.getInstance().getUuid(),
						ChecklistSession.getInstance().udid,
						checklist.submissionId,
						photoPath.substring("vehicle_photo:".length())
				), fileModDate);
			} else {
				// Local entries are loaded directly, scaled to the preview's current measured
				// width.
				photoView.setImageBitmap(ChecklistSession.getInstance().loadScaledBitmap(this, Uri.parse(photoPath), photoView.getMeasuredWidth()));
			}
			photoView.setVisibility(View.VISIBLE);
			shutterLabel.setVisibility(View.GONE);
			shutterView.setSelected(false);

		} else if(newIndex == checklist.photos.size()) {
			//this is the shutter
			deleteButton.setVisibility(View.GONE);
			buttonsHolder.setMaxWidth((int)(300 * getResources().getDisplayMetrics().density));
			photoView.setImageDrawable(null);
			photoView.setVisibility(View.INVISIBLE);
			shutterLabel.setVisibility(View.VISIBLE);
			shutterView.setSelected(true);

		} else {
			//the index is bigger than the photos. this means that no more photos
			//are required and our current checklist is complete.
			//proceed with signatures
			if(checklist.checkMode == Checklist.CheckMode.CHECKOUT && (ChecklistSession.getInstance().operationType == Checklist.CheckoutOperation.RENTAL || ChecklistSession.getInstance().operationType == Checklist.CheckoutOperation.CRV))
				if(checklist.requestPinToClose && !ChecklistSession.isCharterApp)
					//authenticate with PIN now if it's required
					startActivity(new Intent(this, AuthActivity.class));
				else
					//Go to signatures. only charter app needs to see terms and conditions
					startActivity(new Intent(this, ChecklistSession.isCharterApp ? TermsActivity.class : SignaturesActivity.class));
			else if(checklist.checkMode == Checklist.CheckMode.CHECKIN && checklist.contractNo != null && !checklist.contractNo.isEmpty() && checklist.requestPinToClose)
				startActivity(new Intent(this, AuthActivity.class));
			else
				startActivity(new Intent(this, SignaturesActivity.class));
		}

		// On a narrow layout the strip slides away after each selection; holderWidth > 0 skips
		// this before the first layout pass.
		if(listVisible && holderWidth > 0 && holderWidth < widthBreakpoint)
			onListClick(listButton);
	}

	/**
	 * Returns true at once when CAMERA is granted; otherwise it queues the rationale dialog and
	 * returns false, and the outcome arrives later through the dialog buttons or
	 * onRequestPermissionsResult.
	 */
	public boolean checkCameraPermission(int permission) {
		//check for the camera permission
		boolean granted = true;
		if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			//ask the user on the UI thread
			runOnUiThread(() -> showCameraPermissionRationale(permission));
			granted = false;
		}
		return granted;
	}

	private void onRequestCameraPermission(int permission, DialogInterface dialog, int which) {
		//request the camera permission
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, permission);
	}

	/**
	 * OK requests the permission with the given request code; Cancel takes the same path as a
	 * refusal.
	 */
	private void showCameraPermissionRationale(int permission) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.dialog_checkPermissions)
				.setNegativeButton(R.string.label_cancel, (dialog, which) -> onCameraPermissionDenied(dialog, which))
				.setPositiveButton(R.string.label_ok, (dialog, which) -> onRequestCameraPermission(permission, dialog, which))
				.show();
	}

	/**
	 * Jumping two past the shutter starts the next screen before this one finishes.
	 */
	private void onCameraPermissionDenied(DialogInterface dialog, int which) {
		showPhoto(checklist.photos.size() + 2);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0] is checked, since just one permission is requested. An interrupted
		// request has no results and counts as refused.
		if(requestCode == 1 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			showPhoto(checklist.photos.size() + 2);
			finish();
		}
	}

	/**
	 * From the first index the screen closes; from any other it steps back one, which from the
	 * shutter returns to the last photo.
	 */
	public void onBackClick(View unused) {
		if(currentIndex == 0)
			finish();
		else
			showPhoto(currentIndex - 1);
	}

	@Override
	public void onBackPressed() {
		//dismiss an open popup first
		if(popupBackground.getVisibility() != View.GONE)
			onDismissPopup(popupBackground);

		else
			onBackClick(null);
	}

	public void onNextClick(View unused) {
		showPhoto(currentIndex + 1);
	}

	/**
	 * Remote vehicle_photo entries ask for confirmation first and only drop the list entry. Local
	 * entries are deleted at once: the file name is the part after the last slash, matching the
	 * bare name convertPhoto gave openFileOutput.
	 */
	public void onDeleteClick(View unused) {
		//delete the photo
		String photoName = checklist.photos.get(currentIndex);

		if(photoName.startsWith("vehicle_photo:")) {
			//a vehicle photo.
			//allow deleting it if the user confirms
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.checklist_photoDeleteConfirm)
					.setPositiveButton(R.string.label_delete, (dialog, which) -> onDeleteConfirmed(dialog, which))
					.setNegativeButton(R.string.label_cancel, null)
					.show();
		} else {
			deleteFile(photoName.substring(photoName.lastIndexOf("/") + 1));
			checklist.photos.remove(currentIndex);
			photoAdapter.notifyItemRemoved(currentIndex + 1);

			int newIndex = currentIndex == checklist.photos.size() && currentIndex > 0 ? currentIndex - 1 : currentIndex;
			showPhoto(newIndex);
		}
	}

	/**
	 * Acts only while the shutter slot is current; on a real photo the click does nothing.
	 */
	public void onPhotoShutterClick(View unused) {
		//open camera or gallery to pick a photo
		if(currentIndex == checklist.photos.size()) {
			// A maxImageNo of 0 or less means no limit; with 5, the dialog appears once 5 photos
			// exist, since currentIndex equals photos.size() here.
			if(checklist.maxImageNo > 0 && currentIndex >= checklist.maxImageNo) {
				//photo limit reached
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(R.string.checklist_photoLimitReached)
						.setPositiveButton(R.string.label_ok, null)
						.show();
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.app_name)
						.setMessage(R.string.dialog_takeOrPickPhoto)
						.setNeutralButton(R.string.dialog_pickPhoto, (dialog, which) -> onPickFromGallery(dialog, which))
						.setPositiveButton(R.string.dialog_takePhoto, (dialog, which) -> onTakePhoto(dialog, which))
						.show();
			}
		}
	}

	/**
	 * Slides the preview's left margin over 300 ms, to 0 when hiding the strip and to the strip's
	 * width when showing it.
	 */
	public void onListClick(View unused) {
		final float startLayoutMargin = photoHolderParams.leftMargin;
		final float endLayoutMargin = listVisible ? 0 : photoList.getMeasuredWidth();
		final float finalListVisible = listVisible ? 0.0f : 1.0f;

		//use a quick animation to toggle the list view
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear blend between the two margins: with a 320 px strip being hidden, the
				// margin reads 160 halfway through.
				photoHolderParams.leftMargin = (int)(startLayoutMargin + (endLayoutMargin - startLayoutMargin) * interpolatedTime);
				photoHolder.requestLayout();

				if(interpolatedTime == 1.0f && finalListVisible == 0.0f)
					listVisible = false;
				else
					if(interpolatedTime == 1.0f)
						listVisible = true;
			}
		};

		animation.setDuration(300);

		// The width is set to the full parent before animating, so the preview slides over the
		// strip instead of being squeezed.
		photoHolderParams.width = ((ViewGroup)photoHolder.getParent()).getMeasuredWidth();
		photoHolder.startAnimation(animation);
	}

	/**
	 * Binds the strip rows: the base adapter supplies the header and footer holders, and this
	 * class fills view type 0, one row per photo.
	 */
	public class PhotoStripAdapter extends CustomRecyclerView.HeaderFooterAdapter<CustomRecyclerView.PlainViewHolder> {
		private final LayoutInflater inflater;

		public PhotoStripAdapter() {
			inflater = LayoutInflater.from(ChecklistPhotosActivity.this);
		}

		@Override
		public CustomRecyclerView.PlainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The holder from the base class is kept for header and footer types; type 0 gets a
			// fresh photo layout.
			CustomRecyclerView.PlainViewHolder holder = super.onCreateViewHolder(parent, viewType);
			if(viewType == 0)
				holder = new CustomRecyclerView.PlainViewHolder(inflater.inflate(R.layout.view_checklist_photo, parent, false));

			return holder;
		}

		@Override
		public void onBindViewHolder(CustomRecyclerView.PlainViewHolder holder, int position) {
			if(getItemViewType(position) == 0) {
				LoadingImageView photoView = (LoadingImageView)holder.itemView.findViewById(R.id.checklist_photo);
				Log.d(ChecklistPhotosActivity.class.getName(), "Using view with tag: " + photoView.getTag() + " for photo " + position);
				// The tag records the position the view was last bound to, which the debug log
				// above prints on reuse.
				photoView.setTag(position);

				// Adapter position 1 maps to photo index 0, because the clock header sits at
				// position 0.
				String photoPath = checklist.photos.get(position - 1);
				if(photoPath != null && photoPath.startsWith("vehicle_photo:")) {
					Date fileModDate = null;
					if(photoPath.contains("/")) {
						//try to parse the date
						try {
							String modDate = photoPath.substring(photoPath.indexOf("/") + 1);
							fileModDate = WebClient.dateFormat.parse(modDate);
						} catch(ParseException e) {
							e.printStackTrace();
						}

						photoPath = photoPath.substring(0, photoPath.indexOf("/"));
					}
					photoView.loadImage(String.format(Locale.US, "%s/gateway.php?cmd=checklist_photo&uuid=%s&udid=%s&uid=%s&pid=%s",
							WebClient.getInstance().getBaseUrl(ChecklistPhotosActivity.this),
							WebClient.getInstance().getUuid(),
							ChecklistSession.getInstance().udid,
							checklist.submissionId,
							photoPath.substring("vehicle_photo:".length())
					), fileModDate);
				} else {
					// Local thumbnails are scaled to the strip's width, which is why layout
					// changes rebind all rows.
					photoView.setImageBitmap(ChecklistSession.getInstance().loadScaledBitmap(ChecklistPhotosActivity.this, Uri.parse(photoPath), photoList.getMeasuredWidth()));
				}

				// Selection mirrors currentIndex, so showPhoto only needs to notify the old and
				// new rows.
				photoView.setSelected(currentIndex == position - 1);
			}
		}

		@Override
		public int getItemCount() {
			// Photo rows plus whatever the base adapter counts, which includes the clock header
			// and shutter footer rows set in onCreate.
			return checklist.photos.size() + super.getItemCount();
		}
	}
}
