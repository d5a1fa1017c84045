package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Interstitial views are presented modally and are usually taking up most of the screen real-estate. Activity lifecycle management
 * means that this object needs to maintain a strong reference to it self until after it is told to close.
 * This means that clients do not have to maintain their own reference to the object.
 *
 * This class is intended to handle the job of presenting the view, both where it appears on screen and
 * how it fits into the lifecycle.
 *
 * In general implementing classes may want to call {@link #close()} in order to do an orderly shutdown.
 *
 */
public class Interstitial {
    // The delegate must implement this interface.
    public interface Delegate {
        void onConfigurationChanged(Configuration config);

        void onVisibilityChange(boolean visible);

        void close();
    }

    // The view for this interstitial, everything is wrapped in a containing view which is what is returned when getView() is called
    protected ViewGroup view;

    // Optional delegate to respond to changes. Weak reference so that we don't keep it around indefinitely
    protected WeakReference<Delegate> delegate = new WeakReference<Delegate>(null);

    // A benign default that does what you would expect. Your mileage may vary.
    protected Delegate benignDelegate = new Delegate() {
        public void close() {
            doClose();
        }

        public void onConfigurationChanged(Configuration config) {
        }

        public void onVisibilityChange(boolean visible) {
        }
    };

    // Display state. If interstitial uses the standard close zone anchored on the upper-right corner
    //  If interstitial uses the standard close icon, which is a graphic displayed on top of content view.
    //   Default is for it to use these, implementing classes may alter those.
    protected boolean usesCloseArea = true;
    protected boolean usesCloseIcon = true;

    // This is the strong reference to itself, it is properly cleared on close to help GC.
    protected Object strongReference;

    // The view that is presented within the interstitial.
    protected View subView;

    // The place on-screen that the view appears; null means full screen
    public Rect layoutRect = null;

    // The orientation forced on the device. -1 means "do what you want"!
    protected int orientation = -1;

    private Context context;
    /**
     * Empty until onOpen and cleared in onDestroy, so a null getActivity() means the interstitial
     * is not on screen.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private ImageView closeImage;
    // The wrapper that onOpen puts the sub view in; the sub view is only ever removed from it, as
    // its owner may have taken it back already.
    private RelativeLayout internalView;

    /**
     * The delegate is held weakly; once the caller drops it, benignDelegate takes over and its
     * close() calls doClose. strongReference keeps the given object reachable until doClose.
     */
    public Interstitial(View subView, Context context, Object strongReference, Delegate delegate) {
        this.subView = subView;
        this.context = context;
        this.strongReference = strongReference;
        this.delegate = new WeakReference<Delegate>(delegate);
    }

    private RelativeLayout.LayoutParams createCloseLayoutParams() {
        // The close target is a 50-dip square pinned to the upper-right. DisplayHelper needs the
        // activity's window manager, so this only works after onOpen has set activityRef.
        int pixels = new DisplayHelper(getActivity()).dipsToPixels(50);
        RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(pixels, pixels);
        result.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        result.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return result;
    }

    /**
     * Routed through the delegate so it can decide how to close. The default path ends in doClose.
     */
    public void close() {
        getDelegate().close();
    }

    public void doClose() {
        Activity activity = getActivity();
        // Does nothing when not open or already destroyed.
        if (activity == null) {
            return;
        }
        view.setVisibility(View.INVISIBLE);
        internalView.removeView(subView);
        activity.finish();
        // Dropping the self reference only after finish lets the object become collectable once
        // the activity is gone.
        strongReference = null;
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    protected Delegate getDelegate() {
        Delegate result = delegate.get();
        if (result == null) {
            result = benignDelegate;
        }
        return result;
    }

    public View getView() {
        return view;
    }

    public boolean isFullScreen() {
        return layoutRect == null;
    }

    public void onConfigurationChanged(Configuration config) {
        getDelegate().onConfigurationChanged(config);
    }

    // Release the views and the activity reference
    protected void onDestroy() {
        if (subView.getParent() != null) internalView.removeView(subView);
        activityRef.clear();
        view = null;
        closeImage = null;
    }

    protected void onOpen(InterstitialActivity activity) {
        // Must come first: createCloseLayoutParams and setCloseImage below both depend on
        // getActivity().
        activityRef = new WeakReference<>(activity);
        activity.setRequestedOrientation(orientation);
        view = new RelativeLayout(activity);
        RelativeLayout.LayoutParams layoutParams;
        // layoutRect values are used unconverted as pixel size and margins.
        if (isFullScreen()) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(layoutRect.width(), layoutRect.height());
            layoutParams.leftMargin = layoutRect.left;
            layoutParams.topMargin = layoutRect.top;
        }
        view.setLayoutParams(layoutParams);

        internalView = new RelativeLayout(activity);
        // The sub view's own params move to the wrapper, which is centred, and the sub view then
        // fills the wrapper. The sub view must already carry RelativeLayout.LayoutParams, or this
        // cast or addRule fails.
        RelativeLayout.LayoutParams internalLayoutParams = (RelativeLayout.LayoutParams)subView.getLayoutParams();
        internalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        internalView.setLayoutParams(internalLayoutParams);
        subView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        internalView.addView(subView);
        view.addView(internalView);
        // The close image is added after the sub view, so it is drawn above it in the same
        // wrapper.
        if (usesCloseArea) {
            closeImage = new ImageView(activity);
            closeImage.setScaleType(ImageView.ScaleType.FIT_XY);
            closeImage.setLayoutParams(createCloseLayoutParams());
            setCloseImage();
            closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
            internalView.addView(closeImage);
        }
    }

    protected void onVisibilityChange(boolean visible) {
        getDelegate().onVisibilityChange(visible);
    }

    protected void setCloseImage() {
        // The icon comes from the class path, not Android resources. If it is not found, the image
        // is left as it was.
        // Without a close area there is no image to change.
        if (getActivity() == null || closeImage == null) return;
        if (usesCloseIcon) {
            ClassLoader classLoader = getClass().getClassLoader();
            try (InputStream inputStream = classLoader.getResourceAsStream("com/ralnoro/ia/android/sdk/res/icons/aim_close.png")) {
                if (inputStream != null) {
                    Drawable drawable = new BitmapDrawable(context.getResources(), inputStream);
                    closeImage.setImageDrawable(drawable);
                }
            } catch (IOException e) {
                // The icon is already decoded; a failed close changes nothing.
            }
        } else {
            closeImage.setImageDrawable(null);
        }
    }

    /**
     * Stored so that onOpen applies it, and applied at once if already open.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (getActivity() == null) return;
        getActivity().setRequestedOrientation(orientation);
    }

    protected void setUsesCloseIcon(boolean usesCloseIcon) {
        this.usesCloseIcon = usesCloseIcon;
        setCloseImage();
    }

    /**
     * Ignored while open. The interstitial itself is the registry data that InterstitialActivity
     * receives in onLaunch.
     */
    public void show() {
        if (getActivity() != null) return;
        LaggingActivity.start(context, InterstitialActivity.class, this);
    }
}
