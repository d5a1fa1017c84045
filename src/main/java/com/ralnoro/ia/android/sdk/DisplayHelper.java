/*
 * Converts between density-independent pixels (dips) and physical pixels using the default
 * display's density, captured once when the helper is built from an activity. It also measures the
 * screen and views in dips. The rect converters apply the int converters edge by edge. viewRect
 * and appRect both measure the activity's content view through topView and the private on-screen
 * measurement, so view rects come out relative to that content view.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public class DisplayHelper {
    private final Activity activity;
    private final float density;

    // Convert measures
    public final int dipsToPixels(int dips) { return Math.round(dips * density); }
    /**
     * Rounds to the nearest dip, so a round trip can drift: at density 1.5, 1 px gives round(0.67)
     * = 1 dip, which converts back to round(1.5) = 2 px.
     */
    public final int pixelsToDips(int pixels) { return Math.round(pixels / density); }
    public final Rect dipsToPixels(Rect dips) {
        return new Rect(
            dipsToPixels(dips.left),
            dipsToPixels(dips.top),
            dipsToPixels(dips.right),
            dipsToPixels(dips.bottom)
        );
    }
    public final Rect pixelsToDips(Rect pixels) {
        return new Rect(
            pixelsToDips(pixels.left),
            pixelsToDips(pixels.top),
            pixelsToDips(pixels.right),
            pixelsToDips(pixels.bottom)
        );
    }

    DisplayHelper(Activity activity) {
        this.activity = activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Read once here, so these conversions do not see any later change of density.
        density = metrics.density;
    }

    private Rect viewRectInDips(View view) {
        int pixelLeft, pixelTop;
        int[] position = {0, 0};
        // A view that is not attached to a window keeps the origin 0, 0.
        if (view.getWindowToken() != null) {
            view.getLocationOnScreen(position);
        }
        pixelLeft = position[0];
        pixelTop = position[1];
        return pixelsToDips(new Rect(pixelLeft, pixelTop, pixelLeft + view.getWidth(), pixelTop + view.getHeight()));
    }

    // Size and location rect for the application
    public final Rect appRect() {
        Rect topRect = viewRectInDips(topView());
        return new Rect(0, 0, topRect.width(), topRect.height());
    }

    // Size rect for the screen
    public final Rect screenRect() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return new Rect(0, 0, pixelsToDips(metrics.widthPixels), pixelsToDips(metrics.heightPixels));
    }

    // The top level view in the activity hierarchy (the application view)
    public final ViewGroup topView() {
        Activity lastParent = activity;
        Activity parent = activity.getParent();
        while (parent != null) {
            lastParent = parent;
            parent = parent.getParent();
        }
        return (ViewGroup) lastParent.findViewById(android.R.id.content);
    }

    // Size and location rect for a view relative to the top level view
    public final Rect viewRect(View view) {
        Rect topRect = viewRectInDips(topView());
        Rect rect = viewRectInDips(view);
        // Offsets are taken from the content view's on-screen origin: at density 1.5, a content
        // view at (0, 48) px and a view at (30, 108) px give left 20 and top 40 dips.
        int left = rect.left - topRect.left, right = left + pixelsToDips(view.getWidth());
        int top = rect.top - topRect.top, bottom = top + pixelsToDips(view.getHeight());
        return new Rect(left, top, right, bottom);
    }
};
