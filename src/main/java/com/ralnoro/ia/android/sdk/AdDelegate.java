package com.ralnoro.ia.android.sdk;

import android.graphics.Rect;

// What an ad tells its owner. Every method has a default that does nothing; the will* questions
// answer true, so that an owner that does not care never vetoes.
public class AdDelegate {

    public void onLoaded(AbstractAd ad) {
    }

    public void onDefaultLoaded(AbstractAd ad) {
    }

    public void onLoadFailed(AbstractAd ad, int errorCode, String description, String detail) {
    }

    public void onClosed(AbstractAd ad) {
    }

    public void onActionFinished(AbstractAd ad) {
    }

    public void onExpandFinished(AbstractAd ad) {
    }

    public void onResizeFinished(AbstractAd ad) {
    }

    public boolean willBeginAction(AbstractAd ad, String url) {
        return true;
    }

    public boolean willClose(AbstractAd ad) {
        return true;
    }

    public boolean willExpand(AbstractAd ad, String url) {
        return true;
    }

    public boolean willResize(AbstractAd ad, Rect rect) {
        return true;
    }
}
