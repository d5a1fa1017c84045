/*
 * Builds a small in-app message banner from PushData. The banner is a fixed-size box anchored to
 * the bottom centre of its parent. It holds an image on the left, up to three lines of body text
 * beside it, and a close button at the top right. The constructor reads colours, font and borders
 * from the push content, falling back to grey defaults, and keeps the first action's link and
 * event. Tapping the box reports that event and link to the listener inherited from BaseRootView,
 * and the close button reports a dismiss; neither does anything until a listener is set.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.io.InputStream;

public class SmallIAMRootView extends BaseRootView {
    private static final String logTag = SmallIAMRootView.class.getSimpleName();
    public static final Object TAG_ROOT_LAYOUT = SmallIAMRootView.class.getName() + ".TAG_ROOT_LAYOUT";
    public static final Object TAG_BODY = SmallIAMRootView.class.getName() + ".TAG_BODY";
    public static final Object TAG_GRAPHIC = SmallIAMRootView.class.getName() + ".TAG_GRAPHIC";
    public static final Object TAG_CLOSE_BTN = SmallIAMRootView.class.getName() + ".TAG_CLOSE_BTN";
    private RelativeLayout container;
    private TextView body;
    private ImageView graphic;
    private RelativeLayout graphicBorderLayout;

    private PushData pushData;
    private String link;
    private String event;

    private boolean visible = true;

    public SmallIAMRootView(Context context, PushData pushData, String imagePath) {
        super(context, pushData, imagePath);
        this.pushData = pushData;

        // Only the first action is used. With no actions, link and event stay null and are passed
        // on as null when the box is tapped.
        if (pushData.actions != null && pushData.actions.length > 0) {
            link = pushData.actions[0].link;
            event = pushData.actions[0].event;
        }

        // These defaults stay in effect when bodyFont or background is absent, or when parsing
        // fails before reaching them.
        int bodyColor = Color.parseColor("#4e4e4e");
        int bgColor = Color.parseColor("#efefef");
        int fontSize = 12;
        int fontStyle = Typeface.NORMAL;
        boolean border = false;
        int borderColor = 0;
        // One try covers all styling. An unparsable color jumps to the catch and skips every later
        // field. If borderColor fails, the background and border flag are
        // already set, so the border is drawn with color 0.
        try {
            if (pushData.content.bodyFont != null) {

                // main alert body
                if (pushData.content.bodyFont.color != null) {
                    bodyColor = Color.parseColor(pushData.content.bodyFont.color);
                }
                // The size is applied in sp units further down, so a size of 14 gives 14sp text.
                fontSize = pushData.content.bodyFont.size;
                // Any style other than these three strings, including null, keeps Typeface.NORMAL.
                if ("normal".equals(pushData.content.bodyFont.style)) {
                    fontStyle = Typeface.NORMAL;
                } else if ("bold".equals(pushData.content.bodyFont.style)) {
                    fontStyle = Typeface.BOLD;
                } else if ("italic".equals(pushData.content.bodyFont.style)) {
                    fontStyle = Typeface.ITALIC;
                }
            }
            if (pushData.content.background != null) {
                bgColor = Color.parseColor(pushData.content.background.color);
                border = pushData.content.background.border;
                borderColor = Color.parseColor(pushData.content.background.borderColor);
            }
        } catch (Exception e) {
            SLog.w(logTag, "Error parsing push data: " + e.getMessage());
        }

        // the small IAM is anchored to the bottom of the view
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(lp);
        container = new RelativeLayout(getContext());

        // The box is sized from 360 by 76 through ImageHandler.pixelsToDip, and the graphic takes
        // 85 of that width on the left.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 360), ImageHandler.pixelsToDip(context, 76));

        container.setLayoutParams(llp);
        ShapeDrawable rect = new ShapeDrawable();
        rect.setShape(new RectShape());
        rect.getPaint().setColor(bgColor);
        if (border) {
            ShapeDrawable borderRect = new ShapeDrawable();
            borderRect.setShape(new RectShape());
            borderRect.getPaint().setColor(borderColor);
            borderRect.getPaint().setStrokeWidth(4);
            borderRect.getPaint().setStyle(Paint.Style.STROKE);
            Drawable[] array = {
                    rect, borderRect
            };
            // Layers draw in array order, so the fill is painted first and the border stroke on
            // top of it.
            LayerDrawable layerDrawable = new LayerDrawable(array);
            // The stroke is centred on the edge, so 2 of its 4 pixels fall inside the box; a
            // padding of 3 keeps the children clear of it.
            container.setPadding(3, 3, 3, 3);
            container.setBackground(layerDrawable);
        } else {
            container.setBackground(rect);
        }

        // Taps anywhere on the box that its children do not consume count as the message action;
        // the close button consumes its own clicks.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                notifyAction();
            }
        });
        graphic = new ImageView(getContext());
        // A generated id is required because the text column is placed RIGHT_OF the graphic slot
        // by id.
        graphic.setId(View.generateViewId());
        graphic.setTag(TAG_GRAPHIC);
        graphic.setBackgroundColor(bgColor);
        RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(context, 85), ImageHandler.pixelsToDip(context, 76));
        glp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        glp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        graphic.setLayoutParams(glp);
        graphic.setPadding(0, 0, 0, 0);
        graphic.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The image is loaded at the 85 by 76 slot size. If loading yields null, the slot shows
        // only the background colour.
        Bitmap image = ImageHandler.loadAndScaleImage(getContext(), imagePath, 85, 76);
        if (image != null) {
            graphic.setImageBitmap(image);
        }

        // With a graphic border, the image is wrapped in a layout of the same size whose
        // background draws the stroke. The drawable's padding of 3 becomes that layout's padding
        // and insets the image.
        if (pushData.content.graphicBorder != null && pushData.content.graphicBorder.border) {

            graphic.setCropToPadding(true);
            ShapeDrawable gRect2 = new ShapeDrawable();
            gRect2.setShape(new RectShape());
            try {
                if (pushData.content.graphicBorder.borderColor != null) {
                    // A null or unparsable border colour leaves the paint at its default colour,
                    // while the stroke is still drawn.
                    gRect2.getPaint().setColor(Color.parseColor(pushData.content.graphicBorder.borderColor));
                }
            } catch (Exception e) {
                SLog.w(logTag, "Error parsing graphic border color: " + e.getMessage());
            }
            gRect2.getPaint().setStrokeWidth(4);
            gRect2.getPaint().setStyle(Paint.Style.STROKE);
            gRect2.setPadding(3, 3, 3, 3);
            graphicBorderLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams gblp = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(context, 85), ImageHandler.pixelsToDip(context, 76));

            gblp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            gblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            graphicBorderLayout.setLayoutParams(gblp);
            graphicBorderLayout.setId(View.generateViewId());
            graphicBorderLayout.addView(graphic);
            graphicBorderLayout.setBackground(gRect2);
        }

        // RIGHT_OF must name the direct child of container, so the id comes from whichever view
        // was actually added.
        int graphicChildId;
        if (graphicBorderLayout != null) {
            container.addView(graphicBorderLayout);
            graphicChildId = graphicBorderLayout.getId();
        } else {
            container.addView(graphic);
            graphicChildId = graphic.getId();
        }

        RelativeLayout dim_bg = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dlp.addRule(RelativeLayout.RIGHT_OF, graphicChildId);
        dlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // These 20-pixel margins separate the text from the graphic on the left and from the box
        // edge on the right.
        dlp.setMargins(20, 0, 20, 0);
        dim_bg.setLayoutParams(dlp);

        body = new TextView(getContext());
        body.setId(View.generateViewId());
        body.setTag(TAG_BODY);
        // A null body shows an empty text view instead of failing.
        String text = pushData.content.body != null ? pushData.content.body : "";
        body.setText(text);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // This keeps the current typeface family and applies only the parsed style.
        body.setTypeface(body.getTypeface(), fontStyle);
        body.setTextColor(bodyColor);
        body.setGravity(Gravity.START);
        // Text longer than three lines is cut off with an ellipsis at the end.
        body.setMaxLines(3);
        body.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        blp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        body.setLayoutParams(blp);

        dim_bg.addView(body);
        container.addView(dim_bg);

        ImageButton btn = new ImageButton(getContext());
        btn.setTag(TAG_CLOSE_BTN);
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn.setLayoutParams(btnLp);
        // A transparent background makes only the icon visible.
        btn.setBackgroundColor(0);
        // The icon is read from the classpath, not from Android resources. When the file is
        // missing, the result is null and the button has no image.
        Drawable d = loadDrawable("com/ralnoro/mkt/mobile/sdk/res/ic_mm_close.png");
        btn.setImageDrawable(d);
        // The close button only notifies the listener; removing the view is left to that listener.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inAppActionListener != null) {
                    inAppActionListener.onInAppMessageDismiss();
                }
            }
        });
        container.addView(btn);
        this.addView(container);
        this.setTag(TAG_ROOT_LAYOUT);
    }

    /**
     * The event and link may be null when the push data had no actions.
     */
    private void notifyAction() {
        if (inAppActionListener != null) {
            inAppActionListener.onInAppMessageAction(this, event, link);
        }
    }

    /**
     * Opens the named file through the class loader and wraps the decoded bitmap in a drawable. It
     * returns null when the file is absent or when closing the stream throws.
     */
    private Drawable loadDrawable(String res) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(res)) {
            if (is != null) {
                Bitmap bm = BitmapFactory.decodeStream(is);
                return new BitmapDrawable(getResources(), bm);
            } else {
                return null;
            }
        } catch (IOException e) {
            // Only closing failed; there is no drawable to return.
            return null;
        }
    }

}
