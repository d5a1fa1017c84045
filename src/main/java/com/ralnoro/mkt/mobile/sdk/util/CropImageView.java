/*
 * An ImageView that switches to MATRIX scaling and scales its drawable uniformly so it covers the
 * padded content area in both directions. The scale is recomputed on every frame change and
 * layout. No translation is applied, so the image sits at the top-left and any overflow is cut off
 * at the right or bottom.
 */
package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	
	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScaleType();
	}

	
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScaleType();
	}

	public CropImageView(Context context) {
		super(context);
		initScaleType();
	}
	
	
	/**
	 * Cross-multiplies the aspect ratios to choose the limiting side. For a 50x50 image in a
	 * 100x200 area, rw=10000 and rh=5000, so cs=200/50=4, giving 200x200, which covers the area.
	 */
	private void updateScale() {
		if (getDrawable() == null) {
	        return;
	    }

	    final float vw = getDrawable().getIntrinsicWidth();
	    final float vh = getDrawable().getIntrinsicHeight();

	    Matrix matrix = getImageMatrix();

	    float width = getWidth() - getPaddingLeft() - getPaddingRight();
	    float height = getHeight() - getPaddingTop() - getPaddingBottom();

	    float rw = vw*height;
	    float rh = vh*width;
	    
	    float cs = 0;
	    
	    // Scale so that the image fills the view in both directions
	    if ((rw) > (rh)) {
	    	cs = (float) height / vh;
	    }
	    else {
	    	cs = (float) width / vw;
	    }
	    
	    // Sets only the scale, with no offset, so the image stays anchored at the content origin.
	    matrix.setScale(cs, cs);
	    setImageMatrix(matrix);
	    
	}


	private void initScaleType() {
		// MATRIX is required for the matrix set in updateScale to be used when drawing.
		setScaleType(ScaleType.MATRIX);
	}


	float scaleX = 0;
	float scaleY = 0;
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		updateScale();
		
	}	
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Runs before super.setFrame, so getWidth and getHeight still report the previous frame.
		// onLayout recomputes with the new size.
		updateScale();
		
		return super.setFrame(l, t, r, b);
	}
	


	
	
	
}
