/*
 * Shows a large in-app message as a dialog whose content view is built from PushData and a local
 * image path, both passed in the fragment arguments. showInAppFragment adds it under a fixed tag
 * that MobileMessageHelper later uses to find it. A user action, a dismissal or a cancel is
 * forwarded to the listener given to setInAppActionListener, and then the dialog closes.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

/**
 * An in-app message dialog for large messages.
 */
public class LargeMessageFragmentX extends DialogFragment implements BaseRootView.InAppActionListener, InAppFragmentInterface {
    private LargeIAMRootView rootView;
    private PushData pushData;
    private BaseRootView.InAppActionListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets only the message view show, without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Arguments must be set before the fragment is shown, because they are read here without a
        // null check. PushData is decoded from its JSON form only when no instance is held yet.
        if (pushData == null) {
            pushData = (PushData) InternalSingleton.get().getJsonHandler().fromJson(getArguments().getString("push_data"), PushData.class);
        }
        // The "bmp_parcel" key holds the image path string that the creator supplied, not a
        // parcel.
        String bitmapPath = getArguments().getString("bmp_parcel");
        rootView = new LargeIAMRootView(getActivity(), pushData, bitmapPath);
        // The view's action and dismiss callbacks route through this fragment, so it can notify
        // its listener and close itself.
        rootView.setInAppActionListener(this);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // request a window without the title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            FrameLayout.LayoutParams lp;
            // Portrait gets 320 wide by 480 high, and landscape swaps them to 480 by 320. Each
            // value goes through ImageHandler.pixelsToDip first.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp = new FrameLayout.LayoutParams(ImageHandler.pixelsToDip(getActivity(), 320), ImageHandler.pixelsToDip(getActivity(), 480));
            } else {
                lp = new FrameLayout.LayoutParams(ImageHandler.pixelsToDip(getActivity(), 480), ImageHandler.pixelsToDip(getActivity(), 320));
            }
            rootView.setLayoutParams(lp);
        }
    }

    @Override
    public void dismissInAppFragment() {
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or an outside touch reaches the listener here, because it does
        // not go through onInAppMessageDismiss.
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onInAppMessageAction(BaseRootView view, String action, String link) {
        if (actionListener != null) {
            actionListener.onInAppMessageAction(view, action, link);
        }
        dismiss();
    }

    @Override
    public void onInAppMessageDismiss() {
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        dismiss();
    }

    @Override
    public void setInAppActionListener(BaseRootView.InAppActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void showInAppFragment(FragmentManager sfm) {
        // MobileMessageHelper looks the fragment up by this exact tag, so changing it breaks
        // finding and dismissing it.
        show(sfm, "sas.mobile.message.tag");
    }
}
