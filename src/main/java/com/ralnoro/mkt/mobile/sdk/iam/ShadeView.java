package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The dimmed, full-screen backdrop that holds an in-app message over the activity.
 */
public class ShadeView extends RelativeLayout {
    public ShadeView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
