/*
 * Hosts SmallIAMRootView inside a full-screen shade that catches touches. The fragment arguments
 * carry the PushData as JSON and an image path, which onCreateView turns into the banner. The
 * fragment sits between the banner and an outer listener: each action or dismiss is forwarded, and
 * then the fragment removes itself. Removal relies on the fixed tag and back-stack id recorded by
 * showInAppFragment, so the fragment must be added through that method. onDetach reports a dismiss
 * only when the fragment leaves by another path.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class SmallMessageFragmentX extends Fragment implements BaseRootView.InAppActionListener, InAppFragmentInterface {
    public static final String ARG_PUSH_DATA = "push_data";
    public static final String ARG_BMP_PARCEL = "bmp_parcel";
    public static final Object TAG_SHADE = SmallMessageFragmentX.class.getName() + ".TAG_SHADE";
    private static final String logTag = SmallMessageFragmentX.class.getSimpleName();
    private BaseRootView.InAppActionListener actionListener;
    private PushData pushData;
    private SmallIAMRootView rootView;
    private int fragmentId;
    /**
     * Set once removeFragment has run. The removal it commits detaches the fragment later, and
     * onDetach then does not report a second dismiss.
     */
    private boolean removing = false;

    private void removeFragment() {
        removing = true;
        // The lookup uses the same tag that showInAppFragment adds the fragment under.
        Fragment f = getFragmentManager().findFragmentByTag("sas.mobile.message.tag");
        if (f != null) {
            SLog.d(logTag, "Removing fragment.");
            getFragmentManager().beginTransaction().remove(f).commit();
            // This pops the back-stack entry recorded at commit. The inclusive flag removes that
            // entry itself, so Back does not return to an empty entry.
            getFragmentManager().popBackStack(fragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            SLog.w(logTag, "Fragment not found.");
        }
    }

    @Override
    public void dismissInAppFragment() {
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        removeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JsonHandler mapper = new JsonHandler();
        ShadeView shade = new ShadeView(getContext());
        shade.setTag(TAG_SHADE);
        // Being clickable keeps touches on the shade from reaching the views underneath.
        shade.setClickable(true);
        shade.setFocusable(true);
        shade.setFocusableInTouchMode(true);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shade.setLayoutParams(lp);
        String pson = getArguments().getString(ARG_PUSH_DATA);
        pushData = (PushData) mapper.fromJson(pson, PushData.class);
        String filePath = getArguments().getString(ARG_BMP_PARCEL);
        rootView = new SmallIAMRootView(getContext(), pushData, filePath);
        rootView.setInAppActionListener(this);
        shade.addView(rootView);
        shade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SLog.d(logTag, "Shade touch!");
                // Only touch-up dismisses, so one tap gives one dismiss; touches that the banner's
                // clickable views consume never arrive here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismissInAppFragment();
                }
                return false;
            }
        });
        return shade;
    }

    @Override
    public void onDetach() {
        // When removeFragment has already run, the dismiss or action was reported before, so
        // nothing more is sent.
        if (!removing && actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        super.onDetach();
    }

    @Override
    public void onInAppMessageAction(BaseRootView rootView, String event, String link) {
        if (actionListener != null) {
            actionListener.onInAppMessageAction(rootView, event, link);
        }
        removeFragment();
    }

    @Override
    public void onInAppMessageDismiss() {
        if (actionListener != null) {
            actionListener.onInAppMessageDismiss();
        }
        removeFragment();
    }

    @Override
    public void setInAppActionListener(BaseRootView.InAppActionListener iaml) {
        this.actionListener = iaml;
    }

    @Override
    public void showInAppFragment(FragmentManager fm) {
        // commit returns the back-stack id, which removeFragment later uses to pop this entry.
        fragmentId = fm
                .beginTransaction()
                .add(android.R.id.content, this, "sas.mobile.message.tag")
                .addToBackStack("In-App Message")
                .commit();
    }

}
