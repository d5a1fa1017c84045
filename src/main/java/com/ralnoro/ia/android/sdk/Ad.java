/*
 * Adds the ad's MRAIDWebView as a child stretched to fill the banner; the shorter constructors
 * chain to the three-argument one, so every path adds it.
 */
package com.ralnoro.ia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

// A banner: the ad's MRAIDWebView fills the view.
public class Ad extends AbstractAd {

    public Ad(Context context) {
        this(context, null);
    }

    public Ad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Ad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
