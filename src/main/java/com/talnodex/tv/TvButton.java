/*
 * Draws a focusable button entirely with Canvas and Paint, in one of four modes chosen by flags: a
 * letter chip, a bare search lens, a circle, or a text label with an optional leading lens.
 * Setters store state and call requestLayout and invalidate, so onMeasure and onDraw always read
 * the latest label, size and flags. onMeasure picks a fixed or text-based size per mode. onDraw
 * shrinks and truncates the label to fit and centers it. Accessibility sees a Button whose text is
 * the label.
 */
package com.talnodex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A small canvas-drawn button (a View that draws with raw Canvas/Paint calls)
 * with a TextView-like API. It can also draw a search "lens", a circle button
 * or a letter chip, and reports itself to accessibility as a Button.
 */
public final class TvButton extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect bounds = new Rect();
    private String label = "";
    private int color = 0xff12265a;
    private int letterAccent = 0xfff05243;
    /**
     * Default text size in pixels: 17 times the display density, with no font-scale factor, so
     * 34px at density 2.
     */
    private float size = 17f * getResources().getDisplayMetrics().density;
    private boolean letterStyle;
    private boolean letterSelected;
    private boolean searchIcon;
    private boolean circle;

    public TvButton(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
        // setDefaultFocusHighlightEnabled exists only from API 26. Without it the platform may
        // overlay its own highlight on the custom focus drawing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setText(CharSequence text) {
        // A null text throws here, because toString is called on it.
        label = text.toString();
        setContentDescription(label);
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return label;
    }

    public void setTextColor(int value) {
        color = value;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        ink.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setTextSize(int unit, float value) {
        size = TypedValue.applyDimension(unit, value,
                getResources().getDisplayMetrics());
        requestLayout();
        invalidate();
    }

    public void setAllCaps(boolean allCaps) {
        // Labels are drawn as given; all-caps is ignored.
    }

    public void setSearchIcon(boolean value) {
        searchIcon = value;
        requestLayout();
        invalidate();
    }

    public void setCircle(boolean value) {
        circle = value;
        requestLayout();
        invalidate();
    }

    public void setLetterStyle(boolean selected, int accent) {
        letterStyle = true;
        letterSelected = selected;
        letterAccent = accent;
        requestLayout();
        invalidate();
    }

    /**
     * The text size is reapplied before measuring because onDraw may leave a smaller fitted size
     * in ink.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ink.setTextSize(size);
        float d = getResources().getDisplayMetrics().density;
        boolean compactSearch = searchIcon && label.isEmpty();
        // Mode precedence is letter, then bare lens, then circle, then text. Example at density 2:
        // a 100px label with the lens gives 100 + 68*2 = 236px wide; without the lens it gives
        // 180px.
        int desiredWidth = letterStyle ? (int) (30f * d)
                : compactSearch ? (int) (52f * d)
                : circle ? (int) (46f * d)
                : (int) Math.ceil(ink.measureText(label) + (searchIcon ? 68 : 40) * d);
        int desiredHeight = letterStyle ? (int) (40f * d) : circle ? (int) (46f * d) : (int) (52f * d);
        setMeasuredDimension(resolveSize(desiredWidth, widthSpec), resolveSize(desiredHeight, heightSpec));
    }

    /**
     * onDraw reads isFocused and isEnabled, so each state change must trigger a redraw.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        if (letterStyle) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The chip radius is capped at 10dp and kept 4dp inside the smaller half-dimension,
            // never below zero. In a 30x40dp chip, min(15, 20) - 4 = 11, so 10dp is used.
            float chipRadius = Math.max(0f, Math.min(10f * d, Math.min(cx, cy) - 4f * d));
            if (letterSelected) {
                p.setColor(letterAccent);
                canvas.drawCircle(cx, cy, chipRadius, p);
                if (isFocused()) {
                    p.setColor(0xffffffff);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2f * d);
                    canvas.drawCircle(cx, cy, chipRadius + 2f * d, p);
                }
            } else if (isFocused()) {
                p.setColor(0xff3146c8);
                canvas.drawRoundRect(cx - 7f * d, cy + 11f * d, cx + 7f * d,
                        cy + 13f * d, d, d, p);
            }
            ink.setColor(letterSelected ? 0xffffffff
                    : isEnabled() ? color : 0xff8c96ab);
            ink.setTextSize(size);
            ink.getTextBounds(label, 0, label.length(), bounds);
            // Subtracting the average of the bounds' top and bottom puts the glyph box's midpoint
            // on cy.
            canvas.drawText(label, cx - ink.measureText(label) / 2f,
                    cy - (bounds.top + bounds.bottom) / 2f, ink);
            return;
        }
        if (searchIcon && label.isEmpty()) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(isEnabled() ? color : 0xff8c96ab);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.2f * d);
            p.setStrokeCap(Paint.Cap.ROUND);
            float cx = getWidth() / 2f - 2f * d, cy = getHeight() / 2f - 2f * d;
            canvas.drawCircle(cx, cy, 6f * d, p);
            canvas.drawLine(cx + 4.5f * d, cy + 4.5f * d,
                    cx + 10f * d, cy + 10f * d, p);
            return;
        }
        // Horizontal room reserves 32dp of padding, or 48dp when the lens takes space. Both limits
        // stay at least 1px.
        float maxWidth = Math.max(1f, getWidth() - (searchIcon ? 48 : 32) * d);
        float maxHeight = Math.max(1f, getHeight() - (searchIcon ? 14 : 20) * d);
        float textSize = size;
        ink.setColor(isEnabled() ? color : 0xff8c96ab);
        // The size steps down by half a dp until the label fits both limits, but stops at the 8dp
        // floor even if it still overflows.
        while (textSize > 8f * d) {
            ink.setTextSize(textSize);
            ink.getTextBounds(label, 0, label.length(), bounds);
            if (ink.measureText(label) <= maxWidth && bounds.height() <= maxHeight) {
                break;
            }
            textSize -= 0.5f * d;
        }
        ink.setTextSize(textSize);
        String drawLabel = label;
        // Each pass drops two characters and adds one ellipsis, for a net loss of one. So "Search"
        // becomes "Sear…", then "Sea…", and a one-character result ends the loop.
        while (drawLabel.length() > 1 && ink.measureText(drawLabel) > maxWidth) {
            drawLabel = drawLabel.substring(0, drawLabel.length() - 2) + "\u2026";
        }
        ink.getTextBounds(drawLabel, 0, drawLabel.length(), bounds);
        float x;
        if (searchIcon) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(ink.getColor());
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f * d);
            p.setStrokeCap(Paint.Cap.ROUND);
            float contentWidth = getWidth() - ink.measureText(drawLabel);
            // The lens occupies a 24dp slot, and lens plus label are centered as one group. The
            // label starts right after that slot.
            float iconLeft = (contentWidth - 24f * d) / 2f;
            float cx = iconLeft + 6f * d, cy = getHeight() / 2f - d;
            canvas.drawCircle(cx, cy, 5f * d, p);
            canvas.drawLine(cx + 3.5f * d, cy + 3.5f * d,
                    cx + 8f * d, cy + 8f * d, p);
            x = iconLeft + 24f * d;
        } else {
            x = (getWidth() - ink.measureText(drawLabel)) / 2f;
        }
        // Example: height 52, top -12, bottom 0 gives a baseline of 32, so the text spans 20 to
        // 32, centered on 26.
        canvas.drawText(drawLabel, x, (getHeight() - bounds.top - bounds.bottom) / 2f, ink);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The Button class name makes screen readers announce a button rather than a plain View.
        info.setClassName("android.widget.Button");
        info.setText(label);
    }
}
