/*
 * Builds a large in-app message layout entirely in code from a PushData message. The layout is an
 * image plus a text column holding the title, the body and up to three action buttons. Colors,
 * fonts, borders and corner radii come from the message, mostly falling back to built-in defaults
 * when absent or unparseable. The device orientation at construction sets the root direction and
 * the child sizes. In portrait the image sits above the text, in landscape beside it. Each child
 * gets a string tag for lookup with findViewWithTag, and a button click passes its action's event
 * and link to the inherited inAppActionListener.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;

public class LargeIAMRootView extends BaseRootView {

    private static final String logTag = LargeIAMRootView.class.getSimpleName();

    /**
     * Child views kept as fields. imageBorderLayout stays null unless the message asks for a
     * graphic border.
     */
    private ImageView imageView;
    private LinearLayout imageBorderLayout;
    private TextView titleView;
    private TextView bodyView;
    private LinearLayout textLayout;
    private LinearLayout buttonLayout;

    /**
     * Each tag is the class name plus a suffix. The root, the image, the title, the body and each
     * of the three buttons get one.
     */
    public static final Object TAG_ROOT_LAYOUT = LargeIAMRootView.class.getName() + ".TAG_ROOT_LAYOUT";
    public static final Object TAG_GRAPHIC = LargeIAMRootView.class.getName() + ".TAG_GRAPHIC";
    public static final Object TAG_TITLE = LargeIAMRootView.class.getName() + ".TAG_TITLE";
    public static final Object TAG_BODY = LargeIAMRootView.class.getName() + ".TAG_BODY";
    public static final Object[] TAG_BUTTON = new Object[] {
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_1",
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_2",
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_3"
    };

    public LargeIAMRootView(Context ctx, PushData pushData, String imagePath) {
        super(ctx, pushData, imagePath);

        // Defaults used when the message gives no color. borderColor starts fully transparent.
        int titleTextColor = Color.parseColor("#4e4e4e");
        int bodyTextColor = Color.parseColor("#4e4e4e");
        int backgroundColor = Color.parseColor("#efefef");
        boolean mainBorder = false;
        int borderColor = 0x00000000;

        // One try covers all of this color parsing, so the first failure skips the rest. For
        // example, a background with border true but a null borderColor still sets backgroundColor
        // and mainBorder, then throws, leaving borderColor transparent. A bad title color instead
        // leaves the body and background colors at their defaults as well.
        try {
            PushData.MsgFont titleFont = pushData.content.titleFont;
            if (titleFont != null) {
                titleTextColor = Color.parseColor(titleFont.color);
            }
            PushData.MsgFont bodyFont = pushData.content.bodyFont;
            if (bodyFont != null) {
                bodyTextColor = Color.parseColor(bodyFont.color);
            }
            PushData.MsgColor background = pushData.content.background;
            if (background != null) {
                backgroundColor = Color.parseColor(background.color);
                mainBorder = pushData.content.background.border;  // Defaults to false if not specified
                borderColor = Color.parseColor(pushData.content.background.borderColor);
            }
        } catch (Exception e) {
            SLog.w(LargeIAMRootView.logTag, "Unable to parse color specification: " + e.getMessage());
        }

        // THE BACKGROUND AND BORDER

        ShapeDrawable backgroundShape = new ShapeDrawable();
        backgroundShape.setShape(new RectShape());
        backgroundShape.getPaint().setColor(backgroundColor);
        // The 3-pixel padding keeps the children off the 4-pixel border stroke drawn over the
        // background.
        if (mainBorder) {
            ShapeDrawable borderShape= new ShapeDrawable();
            borderShape.setShape(new RectShape());
            borderShape.getPaint().setColor(borderColor);
            borderShape.getPaint().setStrokeWidth(4);
            borderShape.getPaint().setStyle(Paint.Style.STROKE);
            // LayerDrawable draws in array order: the background first, the border stroke on top.
            Drawable[] layers = { backgroundShape, borderShape };
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            setPadding(3, 3, 3, 3);
            setBackground(layerDrawable);
        } else {
            setBackground(backgroundShape);
        }

        // THE GRAPHIC AND GRAPHIC BORDER

        this.imageView = new ImageView(getContext());
        this.imageView.setTag(LargeIAMRootView.TAG_GRAPHIC);
        this.imageBorderLayout = null;
        this.imageView.setPadding(0, 0,0, 0);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With a graphic border, the image is wrapped in a LinearLayout whose background is the
        // stroke. The drawable's 3-pixel padding becomes that layout's padding, so the image sits
        // inside the border.
        if (pushData.content.graphicBorder != null && pushData.content.graphicBorder.border) {
            this.imageView.setCropToPadding(true);
            ShapeDrawable plainBorder = new ShapeDrawable();
            plainBorder.setShape(new RectShape());
            plainBorder.getPaint().setColor(parseColor(pushData.content.graphicBorder.borderColor, Color.BLACK));
            plainBorder.getPaint().setStrokeWidth(4);
            plainBorder.getPaint().setStyle(Paint.Style.STROKE);
            plainBorder.setPadding(3,3,3,3);
            this.imageBorderLayout = new LinearLayout(getContext());
            this.imageBorderLayout.addView(this.imageView);
            this.imageBorderLayout.setBackground(plainBorder);
        }
        // A null bitmap leaves the ImageView empty, but it is still added and sized below.
        Bitmap bitmap = ImageHandler.loadAndScaleImage(ctx, imagePath, 320, 227);
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        }

        // THE TITLE

        this.titleView = new TextView(getContext());
        this.titleView.setTag(LargeIAMRootView.TAG_TITLE);
        // The title is capped at two lines. The 16sp size applies only when the message has no
        // title font.
        this.titleView.setMaxLines(2);
        String s = pushData.content.title != null ? pushData.content.title : "";
        this.titleView.setText(s);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        PushData.MsgFont msgFontTitle = pushData.content.titleFont;
        if (msgFontTitle != null) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgFontTitle.size);
            // Style names match exactly and case-sensitively. Any other value, such as "Bold",
            // keeps the default typeface.
            if ("normal".equals(pushData.content.titleFont.style)) {
                this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.NORMAL);
            } else if ("bold".equals(pushData.content.titleFont.style)) {
                this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.BOLD);
            } else if ("italic".equals(pushData.content.titleFont.style)) {
                this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.ITALIC);
            }
        }
        this.titleView.setLetterSpacing(0.1f);
        this.titleView.setTextColor(titleTextColor);
        this.titleView.setPadding(27, 12, 27, 12);
        this.titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        // THE BODY

        this.bodyView = new TextView(getContext());
        this.bodyView.setTag(LargeIAMRootView.TAG_BODY);
        // The body loses one line per action, down to a floor of two. No actions or 0 actions give
        // 5, 1 gives 4, 2 gives 3, and 3 or more give 2. The count uses every action, even though
        // only the first three become buttons.
        if (pushData.actions == null) {
            this.bodyView.setMaxLines(5);
        } else {
            this.bodyView.setMaxLines(Math.max(2, 5 - pushData.actions.length));
        }
        s = pushData.content.body != null ? pushData.content.body : "";
        this.bodyView.setText(s);
        this.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        PushData.MsgFont msgFontBody = pushData.content.bodyFont;
        if (msgFontBody != null) {
            this.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgFontBody.size);
            if ("normal".equals(pushData.content.bodyFont.style)) {
                this.bodyView.setTypeface(this.bodyView.getTypeface(), Typeface.NORMAL);
            } else if ("bold".equals(pushData.content.bodyFont.style)) {
                this.bodyView.setTypeface(this.bodyView.getTypeface(), Typeface.BOLD);
            } else if ("italic".equals(pushData.content.bodyFont.style)) {
                this.bodyView.setTypeface(this.bodyView.getTypeface(), Typeface.ITALIC);
            }
        }
        this.bodyView.setTextColor(bodyTextColor);
        this.bodyView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.bodyView.setPadding(27, 12, 27, 12);
        this.bodyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // THE TEXT LAYOUT (which will contain the title and body and buttons)

        this.textLayout = new LinearLayout(getContext());
        this.textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.textLayout.setOrientation(LinearLayout.VERTICAL);
        // Painted with the message background, so the text column matches the root fill.
        this.textLayout.setBackgroundColor(backgroundColor);
        this.textLayout.addView(this.titleView);
        this.textLayout.addView(this.bodyView);

        // THE BUTTONS

        this.buttonLayout = new LinearLayout(getContext());
        this.buttonLayout.setOrientation(LinearLayout.VERTICAL);
        this.buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int buttonCount = 0; // maximum of 3
        PushData.Action[] actions = pushData.actions != null ? pushData.actions : new PushData.Action[0];
        for (PushData.Action action : actions) {
            // TAG_BUTTON has three entries, so only the first three actions get a button.
            if (buttonCount == LargeIAMRootView.TAG_BUTTON.length) {
                break;
            }

            Button button = new Button(getContext());
            // The tag index is read before buttonCount increments, so buttons get tags 1, 2 and 3
            // in action order.
            button.setTag(LargeIAMRootView.TAG_BUTTON[buttonCount++]);// note increment
            LinearLayout.LayoutParams buttonLP;
            // constrainWidths stretches each button to the column width; otherwise the button
            // wraps its label. Both cases use a height of 38 passed through pixelsToDip.
            if (pushData.constrainWidths) {
                buttonLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageHandler.pixelsToDip(ctx, 38));
            } else {
                buttonLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ImageHandler.pixelsToDip(ctx, 38));
            }
            buttonLP.setMargins(0, 12, 0, 12);
            button.setLayoutParams(buttonLP);

            button.setPadding(ImageHandler.pixelsToDip(ctx, 5), 0, ImageHandler.pixelsToDip(ctx, 5), 0);
            s = action.label != null ? action.label : "";
            // Labels are cut to 18 characters, so a 25-character label shows only its first 18.
            if (s.length() > 18) {
                s = s.substring(0, 18);
            }
            button.setText(s);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setTypeface(Typeface.DEFAULT);
            PushData.MsgFont buttonMsgFont = action.font;
            if (buttonMsgFont != null) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonMsgFont.size);
                if ("normal".equals(action.font.style)) {
                    button.setTypeface(button.getTypeface(), Typeface.NORMAL);
                } else if ("bold".equals(action.font.style)) {
                    button.setTypeface(button.getTypeface(), Typeface.BOLD);
                } else if ("italic".equals(action.font.style)) {
                    button.setTypeface(button.getTypeface(), Typeface.ITALIC);
                }
            }

            // THE BUTTON BACKGROUND AND BORDER

            boolean buttonBorder = true; // by default
            // With no action background, the button gets a border and the message background. With
            // one, its border flag decides the border, and its color (if it parses) decides the
            // fill.
            int buttonBackgroundColor = backgroundColor; // by default
            PushData.MsgColor buttonBackground = action.background;
            if (buttonBackground != null) {
                buttonBorder = buttonBackground.border;
                if (buttonBackground.color != null) {
                    buttonBackgroundColor = parseColor(buttonBackground.color, backgroundColor);
                }
            }
            button.setMinWidth(90);
            // Button text uses the title color unless the action font gives a color that parses.
            button.setTextColor(titleTextColor);
            PushData.MsgFont buttonFont = action.font;
            if (buttonFont != null) {
                if (buttonFont.color != null) {
                    button.setTextColor(parseColor(buttonFont.color, titleTextColor));
                }
            }
            // This plain fill stays only when there is neither a border nor an explicit background
            // color; otherwise the setBackground call below replaces it.
            button.setBackgroundColor(buttonBackgroundColor);
            button.setGravity(Gravity.CENTER);  // Gravity.CENTER is vertical and horizontal
            button.setAllCaps(false);
            // Removes the state-driven elevation animation, so presses do not add a shadow to the
            // custom background.
            button.setStateListAnimator(null);

            // The radius goes through pixelsToDip only when positive. The eight array entries are
            // the x and y radii of the four corners.
            int cornerRadius = action.cornerRadius > 0 ? ImageHandler.pixelsToDip(ctx, action.cornerRadius) : 0;
            float[] cornerRadii = new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius };

            ShapeDrawable backgroundButtonOuterShape;
            // Border layer: a 4-pixel stroke, rounded when a radius is set, and black unless the
            // action gives a border color that parses.
            if (buttonBorder) {
                backgroundButtonOuterShape = new ShapeDrawable();
                backgroundButtonOuterShape.setShape(new RectShape());
                if (action.cornerRadius > 0) {
                    backgroundButtonOuterShape.setShape(new RoundRectShape(cornerRadii, null, null));
                }
                backgroundButtonOuterShape.getPaint().setColor(Color.BLACK); // default
                if (action.background != null && action.background.borderColor != null) {
                    backgroundButtonOuterShape.getPaint().setColor(parseColor(action.background.borderColor, Color.BLACK));
                }
                backgroundButtonOuterShape.getPaint().setStrokeWidth(4);
                backgroundButtonOuterShape.getPaint().setStyle(Paint.Style.STROKE);
            } else {
                backgroundButtonOuterShape = null;
            }

            ShapeDrawable backgroundButtonInnerShape;
            // The fill layer exists only when the action's background gives a color.
            if (buttonBackground != null && buttonBackground.color != null) {
                backgroundButtonInnerShape = new ShapeDrawable();
                backgroundButtonInnerShape.setShape(new RectShape());
                if (action.cornerRadius > 0) {
                    backgroundButtonInnerShape.setShape(new RoundRectShape(cornerRadii, null, null));
                }
                backgroundButtonInnerShape.getPaint().setColor(buttonBackgroundColor);
            } else {
                backgroundButtonInnerShape = null;
            }

            // The border goes first, with the fill drawn over it, so innerIndex is 1 when the
            // border exists and 0 otherwise. The border is inset 2 pixels and the fill 3 pixels
            // from each edge.
            if (backgroundButtonOuterShape != null || backgroundButtonInnerShape != null) {
                ArrayList<Drawable> layers = new ArrayList<>();
                int innerIndex = 0;
                if (backgroundButtonOuterShape != null) {
                    layers.add(backgroundButtonOuterShape);
                    ++innerIndex;
                }
                layers.add(backgroundButtonInnerShape);
                LayerDrawable buttonLayerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
                if (backgroundButtonInnerShape != null) {
                    buttonLayerDrawable.setLayerInset(innerIndex, 3, 3, 3, 3);
                }
                if (backgroundButtonOuterShape != null) {
                    buttonLayerDrawable.setLayerInset(0, 2, 2, 2, 2);
                }
                button.setBackground(buttonLayerDrawable);
            }

            // THE BUTTON ACTION

            button.setOnClickListener(new ActionClickListener(action));

            // NOW ADD THE BUTTON TO THE BUTTON LAYOUT

            this.buttonLayout.addView(button);
        }

        // The buttons stack under the body inside the text column.
        this.textLayout.addView(this.buttonLayout);

        // Determine the orientation of the device (portrait or landscape)
        int currentOrientation = ctx.getResources().getConfiguration().orientation;
        // Portrait gives a text column 320 wide that takes the remaining height through weight 1.
        // Any other orientation gives a column 245 wide with wrapped height.
        LinearLayout.LayoutParams textLP;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            textLP = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(ctx, 320), ViewGroup.LayoutParams.FILL_PARENT);
            textLP.weight = 1.0f;
        } else {
            textLP = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(ctx, 245), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.textLayout.setLayoutParams(textLP);
        // Only landscape lays the image and the text side by side. Portrait and undefined
        // orientations stack them vertically.
        setOrientation(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // The image, or its border wrapper, is added before the text, so it lands above or to the
        // left of the text.
        if (this.imageBorderLayout == null) {
            // No outide border and background required for the image
            addView(this.imageView);
        } else {
            // Add the bordered outer layout to the root view, and build up from there
            addView(this.imageBorderLayout);
        }
        addView(this.textLayout);

        setGravity(Gravity.CENTER);

        // The image is 320 by 227 in portrait, the same bounds passed to loadAndScaleImage, and
        // 235 by 227 otherwise.
        LinearLayout.LayoutParams graphicLP;
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            graphicLP = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(ctx, 320), ImageHandler.pixelsToDip(ctx, 227));
            graphicLP.gravity = Gravity.CENTER;
        } else {
            graphicLP = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(ctx, 235), ImageHandler.pixelsToDip(ctx, 227));
            graphicLP.gravity = Gravity.CENTER;
        }
        if (this.imageView != null) {
            // Applied to the ImageView itself even when it sits inside the border wrapper, which
            // is also a LinearLayout.
            this.imageView.setLayoutParams(graphicLP);
        }

        setTag(LargeIAMRootView.TAG_ROOT_LAYOUT);
    }

    // A missing or malformed color keeps the default instead of failing the whole message.
    private static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            SLog.w(LargeIAMRootView.logTag, "Unable to parse color specification: " + e.getMessage());
            return defaultColor;
        }
    }

    //
    // ACTION CLICK LISTENER INNER CLASS
    //

    private class ActionClickListener implements View.OnClickListener {

        /**
         * The action whose label, link and event this listener reports.
         */
        private PushData.Action action;

        public ActionClickListener(PushData.Action action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // Logs the label, the link and the event on every click.
            SLog.d(LargeIAMRootView.logTag, "IAM Action: %s %s %s", this.action.label, this.action.link, this.action.event);
            // The listener is read at click time, so a listener set after construction is still
            // used. With none set, the click is only logged.
            if (LargeIAMRootView.this.inAppActionListener != null) {
                LargeIAMRootView.this.inAppActionListener.onInAppMessageAction(LargeIAMRootView.this, this.action.event, this.action.link);
            }
        }
    }
}
