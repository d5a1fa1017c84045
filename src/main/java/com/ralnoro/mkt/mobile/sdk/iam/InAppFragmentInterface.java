package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * An in-app message shown as a fragment: MobileMessageHelper shows and dismisses it through this.
 */
public interface InAppFragmentInterface {
    void setInAppActionListener(BaseRootView.InAppActionListener listener);

    void setArguments(Bundle args);

    void showInAppFragment(FragmentManager fragmentManager);

    void dismissInAppFragment();
}
