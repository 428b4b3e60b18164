/*
 * Shows an image fetched by URL through WebClient, with a spinning LoadingIndicator centered over
 * it while an image is pending. A load records the URL, clears the view and starts an asynchronous
 * fetch; the callback decodes the cached file scaled down toward the view width and applies it
 * only if the recorded URL still matches, so a newer request or a drawable set meanwhile wins.
 * lock guards the URL, date, file name and owned bitmap, and the override flag marks calls from
 * code already holding it. A positive ratio fixes the measured aspect, and growing past the loaded
 * image triggers a reload.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.melronex.appcore.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import app.net.WebClient;

import l2.RoundedImageView;
import l2.ShapeImageView;

public class LoadingImageView extends FrameLayout {
    
    private static final String TAG = LoadingImageView.class.getName();
    
    private Context context;
    
    private ImageView imageView;
    /**
     * Bitmap this view owns; it is recycled whenever another bitmap, a drawable or a clear
     * replaces it, so a caller must not keep using a bitmap it passed in once that bitmap is
     * replaced.
     */
    private Bitmap bitmap;
    
    private boolean forceVertical;
    
    /**
     * Guards imageUrl, imageDate, localFilename, bitmap and the displayed image between UI calls
     * and the fetch callback.
     */
    private final Object lock = new Object();
    
    /**
     * Width divided by height; any value above 0 makes onMeasure derive one dimension from the
     * other, while 0 or less leaves measuring to FrameLayout.
     */
    private float ratio;
    
    /**
     * URL of the latest request; the fetch callback compares against it to discard results of
     * outdated requests, and applyDrawable clears it.
     */
    private String imageUrl;
    /**
     * Absolute path of the cached file behind the shown image, set only after a successful load
     * and cleared by the other image changes.
     */
    private String localFilename;
    private Date imageDate;
    
    private LoadingIndicator loadingIndicator;
    
    /**
     * Scale type reapplied after each image change; null when none was set or the attribute
     * matched no ScaleType.
     */
    private ImageView.ScaleType scaleType;
    
    public LoadingImageView(Context context, AttributeSet attrs) {
        // Defaults: ratio 0, so no aspect constraint, and a RoundedImageView unless attributes ask
        // for another image view.
        this(context, attrs, 0, false, false, false);
    }
    
    public Drawable getDrawable() {
        return imageView.getDrawable();
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public ImageView getImageView() {
        return imageView;
    }
    
    public String getLocalFilename() {
        return localFilename;
    }
    
    /**
     * Recycles only a bitmap this view holds; System.gc only asks the runtime to collect.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            
            bitmap = null;
            
            System.gc();
        }
    }
    
    /**
     * Callers in this class pass override = true only while already holding lock.
     */
    protected void clearImage(boolean override) {
        if (!override) {
            synchronized (lock) {
                imageView.setImageDrawable(null);
                imageUrl = null;
                imageDate = null;
                localFilename = null;
                recycleBitmap();
            }
        } else {
            imageView.setImageDrawable(null);
            imageUrl = null;
            imageDate = null;
            localFilename = null;
            recycleBitmap();
        }
    }
    
    /**
     * Unlike applyDrawable it leaves imageUrl and imageDate alone, so a pending fetch can still
     * match and replace the bitmap set here.
     */
    protected void applyBitmap(Bitmap bitmap, boolean override) {
        // skip if the bitmap to be set is already shown by this view
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            // The early return is needed because the code below recycles the previously owned
            // bitmap: passing the bitmap already shown would recycle the very bitmap just set.
            BitmapDrawable sourceDrawable = (BitmapDrawable) imageView.getDrawable();
            if (sourceDrawable.getBitmap() == bitmap) {
                return;
            }
        }
        if (!override) {
            synchronized (lock) {
                localFilename = null;
                
                // The new bitmap goes onto the image view before the old one is recycled, so the
                // view never draws a recycled bitmap.
                imageView.setImageBitmap(bitmap);
                
                recycleBitmap();
                this.bitmap = bitmap;
                
                // A null bitmap means nothing to show, so the indicator appears.
                loadingIndicator.setVisibility(bitmap != null ? GONE : VISIBLE);
                
                if (scaleType != null) {
                    imageView.setScaleType(scaleType);
                }
            }
        } else {
            localFilename = null;
            
            imageView.setImageBitmap(bitmap);
            
            recycleBitmap();
            this.bitmap = bitmap;
            
            loadingIndicator.setVisibility(bitmap != null ? GONE : VISIBLE);
            
            if (scaleType != null) {
                imageView.setScaleType(scaleType);
            }
        }
    }
    
    protected void applyDrawable(Drawable drawable, boolean override) {
        // Identity comparison, so an equal but distinct drawable is still applied.
        if (imageView.getDrawable() == drawable) {
            return;
        }
        
        if (!override) {
            synchronized (lock) {
                localFilename = null;
                
                imageView.setImageDrawable(drawable);
                
                // Clearing imageUrl makes any fetch still in flight fail its URL check and leave
                // this drawable in place; it also makes the next load of the same URL fetch again.
                imageUrl = null;
                recycleBitmap();
                imageDate = null;
                
                loadingIndicator.setVisibility(drawable != null ? GONE : VISIBLE);
                
                if (scaleType != null) {
                    imageView.setScaleType(scaleType);
                }
            }
        } else {
            localFilename = null;
            
            imageView.setImageDrawable(drawable);
            
            imageUrl = null;
            recycleBitmap();
            imageDate = null;
            
            loadingIndicator.setVisibility(drawable != null ? GONE : VISIBLE);
            
            if (scaleType != null) {
                imageView.setScaleType(scaleType);
            }
        }
    }
    
    public void loadImage(String imageUrl, Date imageDate) {
        loadImageInternal(imageUrl, imageDate, null, false);
    }
    
    public void loadImageWithCallback(String imageUrl, Date imageDate, final WebClient.CacheCallback callbackOuter) {
        loadImageInternal(imageUrl, imageDate, callbackOuter, false);
    }
    
    /**
     * Starts a load unless the same URL is already shown. Callers in this class pass override =
     * true only from inside lock, and that path skips the drawable test. With a null URL the view
     * is cleared and no fetch starts, and since applyDrawable(null) shows the indicator, it stays
     * visible.
     */
    public void loadImageInternal(String imageUrl, Date imageDate, final WebClient.CacheCallback callbackOuter, boolean override) {
        // should only load if this instance currently shows different image
        boolean load = true;
        if (!override) {
            synchronized (lock) {
                if (this.imageUrl == null || !this.imageUrl.equals(imageUrl) || getDrawable() == null) {
                    // remove any drawables currently attached to the image view
                    setImageDrawable(null);
                    
                    // since URL has changed, delete any reference to local file
                    localFilename = null;
                    // Must follow setImageDrawable(null), which resets imageUrl and imageDate to
                    // null.
                    this.imageUrl = imageUrl;
                    this.imageDate = imageDate;
                } else {
                    load = false;
                }
            }
        } else {
            if (this.imageUrl == null || this.imageUrl.compareTo(imageUrl) != 0) {
                // remove any drawables currently attached to the image view
                setImageDrawable(null);
                
                // since URL has changed, delete any reference to local file
                localFilename = null;
                this.imageUrl = imageUrl;
                this.imageDate = imageDate;
            } else {
                load = false;
            }
        }
        if (load && imageUrl != null) {
            // try to fetch image from web
            WebClient.getInstance().fetchFileAsync(context, imageUrl, imageDate, new WebClient.CacheCallback() {
                
                @Override
                public void onStart() {
                    // execute ui operations on ui thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The callback thread is not assumed to be the main thread, so the view change
                    // is posted to the main looper.
                    handler.post(() -> clearImageView());
                }
                
                // Only clears the image view's drawable; the owned bitmap, imageUrl and indicator
                // state are untouched.
                private void clearImageView() {
                    // delete previous set image
                    imageView.setImageDrawable(null);
                }
                
                @Override
                public void onResult(String errorMessage, String filenameLocal) {
                    // Shows the indicator while decoding, unless a newer URL or drawable has
                    // replaced this one. It goes through applyBitmap, so imageUrl survives for the
                    // check further down.
                    if (imageUrl.equals(LoadingImageView.this.imageUrl)) {
                        setImageBitmap(null);
                    }
                    
                    if (errorMessage == null) {
                        // success
                        try {
                            // retrieve the bitmap dimensions - this is needed in order to calculate the correct...
                            // ...sample size downscale factor powered by 2
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds only outWidth and outHeight are filled and
                            // decodeStream returns null, so no pixels are allocated.
                            options.inJustDecodeBounds = true;
                            FileInputStream boundsInput = context.openFileInput(filenameLocal);
                            Bitmap currentBitmap = BitmapFactory.decodeStream(boundsInput, null, options);
                            boundsInput.close();
                            int bmpWidth = options.outWidth, bmpHeight = options.outHeight;
                            // Zero or negative dimensions mean the file could not be read as an
                            // image; that falls through to the "No bitmap dimensions" error below.
                            if (bmpHeight > 0 && bmpWidth > 0) {
                                int inSampleSize = 1;
                                int reqWidth = getMeasuredWidth();
                                // A width of 0 means the view has not been measured yet, so the
                                // display width is used instead.
                                if (reqWidth == 0) {
                                    Log.d(TAG, "Image view width is zero - using screen dimensions as image size indicator");
                                    WindowManager wm = (WindowManager) LoadingImageView.this.context.getSystemService(Context.WINDOW_SERVICE);
                                    Point size = new Point();
                                    wm.getDefaultDisplay();
                                    wm.getDefaultDisplay().getSize(size);
                                    reqWidth = size.x;
                                }
                                // if image is vertically embedded adjust width according to screen aspect ratio
                                if (bmpWidth <= bmpHeight) {
                                    // Portrait or square images get a width target scaled by their
                                    // aspect. Example: 1000x2000 in a 600 px wide view gives
                                    // reqWidth 0.5 * 600 = 300, and the step below then picks
                                    // sample size 2.
                                    reqWidth = (int) (((float) bmpWidth / (float) bmpHeight) * reqWidth);
                                }
                                // inSampleSize becomes 2 to the power floor(log2(bmpWidth /
                                // reqWidth)), the largest power of two that keeps the decoded
                                // width at or above reqWidth. Example: 2000 px wide with reqWidth
                                // 480 gives log2(4.17) = 2.06, factor 2, sample size 4, decoded
                                // width 500. Widths at or below reqWidth keep sample size 1.
                                if (bmpWidth > reqWidth) {
                                    // calculate the linear width downscale factor
                                    int sizeFactorWidth = (int) Math.floor((Math.log((double) reqWidth / (double) bmpWidth)) / Math.log(0.5d));
                                    // the downscale factor (a power of two) to be applied to reduce memory size
                                    inSampleSize = (int) Math.pow(2, sizeFactorWidth);
                                }
                                // set the desired options to fill this bitmap
                                options.inBitmap = currentBitmap;
                                options.inDither = false;
                                // The second pass decodes pixels with the computed sample size
                                // from a freshly opened stream, since the first stream was
                                // consumed and closed.
                                options.inJustDecodeBounds = false;
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                options.inPurgeable = true;
                                options.inSampleSize = inSampleSize;
                                options.inScaled = false;
                                FileInputStream input = context.openFileInput(filenameLocal);
                                final Bitmap decodedBitmap = BitmapFactory.decodeStream(input, null, options);
                                input.close();
                                // Re-checked under the lock because another load or a drawable may
                                // have replaced imageUrl during the fetch and decode; then the
                                // decoded bitmap is dropped and callbackOuter is not called.
                                synchronized (lock) {
                                    // check again if image URL that has been loaded matches any pending image URL
                                    if (LoadingImageView.this.imageUrl != null
                                            && LoadingImageView.this.imageUrl.compareTo(imageUrl) == 0) {
                                        // override = true since lock is held here; applyBitmap
                                        // resets localFilename, so it is set only afterwards.
                                        LoadingImageView.this.applyBitmap(decodedBitmap, true);
                                        // save cache file in member to allow retrieval through getter
                                        localFilename = context.getFileStreamPath(filenameLocal).getAbsolutePath();
                                        // force re-layout and re-draw
                                        LoadingImageView.this.requestLayout();
                                        LoadingImageView.this.imageView.requestLayout();
                                        if (callbackOuter != null) {
                                            callbackOuter.onResult(null, filenameLocal);
                                        }
                                    }
                                    // Returns whether or not the URL matched, so the error
                                    // handling below runs only for unreadable dimensions.
                                    return;
                                }
                            }
                            // Each error path hides the indicator, logs the formatted message and
                            // hands it to callbackOuter with a null file name.
                            loadingIndicator.setVisibility(GONE);
                            String msg = context.getString(R.string.error_message, "No bitmap dimensions");
                            Log.w(TAG, msg);
                            if (callbackOuter != null) {
                                callbackOuter.onResult(msg, null);
                            }
                        } catch (IOException ex) {
                            loadingIndicator.setVisibility(GONE);
                            String msg = context.getString(R.string.error_message, ex.toString());
                            Log.w(TAG, msg);
                            if (callbackOuter != null) {
                                callbackOuter.onResult(msg, null);
                            }
                        }
                    } else {
                        loadingIndicator.setVisibility(GONE);
                        String msg = context.getString(R.string.error_message, errorMessage);
                        Log.w(TAG, msg);
                        if (callbackOuter != null) {
                            callbackOuter.onResult(msg, null);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * This method will re-load the URL assigned to this instance, i.e. the image view will be refreshed from the URL
     * 
     * @param imageUrl the URL to be loaded
     */
    protected void reloadImage(String imageUrl, Date imageDate, boolean override) {
        // The override flag is passed through unchanged; onSizeChanged uses it while holding lock.
        loadImageInternal(imageUrl, imageDate, null, override);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example without forceVertical: ratio 1.5 and width 600 give height 400; if the parent
        // offers only 300 height, the width shrinks to 600 * 300 / 400 = 450 and the offered
        // height spec is kept. With forceVertical the roles swap: height 400 gives width 600, and
        // a 500 px width limit turns the height into 400 * 500 / 600 = 333.
        if (ratio > 0) {
            int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
            getLayoutParams();
            if (forceVertical) {
                // override width parameter to force constraint by parent
                int ratioWidth = (int) (ratio * requestedHeight);
                // check if auto scaling is desired and if resulting width exceeds request
                if (requestedWidth > 0 && ratioWidth > requestedWidth) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight * requestedWidth / ratioWidth, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(ratioWidth, MeasureSpec.EXACTLY);
                }
            } else {
                // override height parameter to force constraint by parent
                requestedHeight = (int) (requestedWidth / ratio);
                // check if auto scaling is desired and if resulting height exceeds request
                if (MeasureSpec.getSize(heightMeasureSpec) > 0 && requestedHeight > MeasureSpec.getSize(heightMeasureSpec)) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth * MeasureSpec.getSize(heightMeasureSpec) / requestedHeight, MeasureSpec.EXACTLY);
                } else {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.EXACTLY);
                }
            }
            // enforce measurement dimensions
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            // measure children with the enforced specs
            int childCount = this.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = this.getChildAt(i);
                // The indicator gets its height only as an upper bound from requestedHeight, which
                // holds the ratio-derived height without forceVertical and the offered height with
                // it; other children get the enforced specs as they are.
                if (childView == loadingIndicator) {
                    childView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.AT_MOST));
                } else {
                    childView.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // No ratio: FrameLayout measures normally.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /*
     * Reloads the image if the view has become larger than the loaded drawable.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (imageView != null) {
            // force a re-layout
            imageView.requestLayout();
            // check if the image should be reloaded
            synchronized (lock) {
                Drawable drawable = imageView.getDrawable();
                if (imageUrl != null && drawable != null) {
                    // Example: an image decoded to 250 px width in a view that grows to 480 px
                    // triggers a reload, whose decode then targets the new measured width.
                    if (drawable.getIntrinsicWidth() < width || drawable.getIntrinsicHeight() < height) {
                        // URL and date are copied before clearImage nulls the fields; the cleared
                        // imageUrl also makes the override path of loadImageInternal load.
                        String url = imageUrl;
                        Date date = imageDate;
                        clearImage(true);
                        // trigger the reload
                        reloadImage(url, date, true);
                    }
                }
            }
        }
    }

    public void setCornerRadius(float radius) {
        // Has an effect only when the inner view is a RoundedImageView, which is the case when
        // useImageView was false.
        if (imageView instanceof RoundedImageView) {
               RoundedImageView roundedImageView = (RoundedImageView) imageView;
               roundedImageView.setCornerRadius(radius);
        }
    }
    
    public void setImageBitmap(Bitmap bitmap) {
        applyBitmap(bitmap, false);
    }
    
    public void setImageDrawable(Drawable drawable) {
        applyDrawable(drawable, false);
    }
    
    public void setImageUrl(String imageUrl) {
        loadImageInternal(imageUrl, null, null, false);
    }
    
    /**
     * onMeasure reads the value on its next measure pass.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        this.invalidate();
    }
    
    public void setRatioForceVertical(boolean forceVertical) {
        this.forceVertical = forceVertical;
        this.invalidate();
    }
    
    public void setResourceDrawable(int resId) {
        synchronized (lock) {
            // Goes through applyDrawable, so imageUrl and imageDate are cleared and a pending
            // fetch will not overwrite this drawable.
            Drawable drawable = getResources().getDrawable(resId, context.getTheme());
            localFilename = null;
            applyDrawable(drawable, true);
            recycleBitmap();
            if (scaleType != null) {
                imageView.setScaleType(scaleType);
            }
        }
    }
    
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Stored so applyBitmap and applyDrawable reapply it after each image change.
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }
    
    /**
     * The flag arguments act as defaults that XML attributes can only turn on: useImageView and
     * useShapeImage are true if either the argument or the attribute is true, while the ratio and
     * forceVertical attributes override their arguments.
     */
    public LoadingImageView(Context context, AttributeSet attrs, float defaultRatio, boolean defaultForceVertical,
            boolean defaultUseImageView, boolean defaultUseShapeImage) {
        super(context, attrs);
        
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.LoadingImageView, 0, 0);
        
        float ratio = styledAttrs.getFloat(R.styleable.LoadingImageView_ratio, defaultRatio);
        boolean forceVertical = styledAttrs.getBoolean(R.styleable.LoadingImageView_forceVertical, defaultForceVertical);
        boolean useImageView = defaultUseImageView
                || styledAttrs.getBoolean(R.styleable.LoadingImageView_useImageView, false);
        boolean useShapeImageView = defaultUseShapeImage
                || styledAttrs.getBoolean(R.styleable.LoadingImageView_useShapeImage, false);
        
        this.context = context;
        // instantiate the image view
        imageView = useImageView ? (useShapeImageView ? new ShapeImageView(context) : new ImageView(context, null)) : new RoundedImageView(context, null);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.ratio = ratio;
        this.forceVertical = forceVertical;
        
        // add loading indicator
        loadingIndicator = new LoadingIndicator(context, null);
        int tint = styledAttrs.getColor(R.styleable.LoadingImageView_indicatorTint, Color.BLACK);
        loadingIndicator.setImageTintList(ColorStateList.valueOf(tint));
        
        if (useImageView) {
            // The scaleType attribute is read as an ImageView.ScaleType ordinal, defaulting to
            // CENTER; an ordinal with no match leaves the scale type unchanged and the field null.
            int typeOrdinal = styledAttrs.getInt(R.styleable.LoadingImageView_scaleType,
                    ImageView.ScaleType.CENTER.ordinal());
            for (ImageView.ScaleType value : ImageView.ScaleType.values()) {
                if (value.ordinal() == typeOrdinal) {
                    imageView.setScaleType(value);
                    scaleType = value;
                    break;
                }
            }
            // adjustViewBounds defaults to true when attrs exist but lack the attribute, and is
            // false when there are no attrs at all.
            if (attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                imageView.setAdjustViewBounds(true);
            } else {
                imageView.setAdjustViewBounds(false);
            }
        } else {
            ((RoundedImageView) imageView).setCornerRadius(styledAttrs.getDimension(R.styleable.LoadingImageView_cornerRadius, 0));
            ((RoundedImageView) imageView).setCornerRadiusBottomLeft(styledAttrs.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomLeft, -1));
            ((RoundedImageView) imageView).setCornerRadiusBottomRight(styledAttrs.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomRight, -1));
            ((RoundedImageView) imageView).setCornerRadiusTopLeft(styledAttrs.getDimension(R.styleable.LoadingImageView_cornerRadiusTopLeft, -1));
            ((RoundedImageView) imageView).setCornerRadiusTopRight(styledAttrs.getDimension(R.styleable.LoadingImageView_cornerRadiusTopRight, -1));
            if (attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                imageView.setAdjustViewBounds(true);
            } else {
                imageView.setAdjustViewBounds(false);
            }
        }
        
        // The image fills the frame and is added before the indicator, so the indicator draws on
        // top.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.MATCH_PARENT;
        if (!(imageView instanceof RoundedImageView)) {
            imageView.setClipToOutline(false);
        }
        addView(imageView, params);
        
        int size = LayoutParams.WRAP_CONTENT;
        // The indicator is WRAP_CONTENT unless indicatorSize is set, and it starts hidden until an
        // image change shows it.
        if (styledAttrs.hasValue(R.styleable.LoadingImageView_indicatorSize)) {
            size = (int) styledAttrs.getDimension(R.styleable.LoadingImageView_indicatorSize, size);
        }
        params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        addView(loadingIndicator, params);
        loadingIndicator.setVisibility(GONE);
        
        // recycle the TypedArray
        styledAttrs.recycle();
    }
    
}
