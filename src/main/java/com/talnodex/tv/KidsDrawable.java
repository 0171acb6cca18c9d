/*
 * Paints the rounded card and button backgrounds used by the views: a soft offset shadow, a filled
 * rounded rectangle and a border, plus a thicker white border and an inner blue ring when focused.
 * Instances are immutable, so callers build a new one to change colours or focus. Every size is
 * given in dp and multiplied by density.
 */
package com.talnodex.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class KidsDrawable extends Drawable {
    private final float density; private final int fill, edge; private final boolean focused, pill, square;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public KidsDrawable(float density, int fill, int edge, boolean focused, boolean pill, boolean square) {
        this.density = density; this.fill = fill; this.edge = edge; this.focused = focused; this.pill = pill; this.square = square;
    }
    @Override public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds()); float d = density; paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
        // Square mode: a plain fill of the bounds, no shadow or border.
        if (square) { paint.setColor(fill); canvas.drawRect(getBounds(), paint); return; }
        // The 3 dp inset keeps the shadow, drawn 2 dp lower, and the outer half of the 4 dp border
        // inside the bounds; in pill mode a 60 dp tall button insets to 54 dp and gets a 27 dp
        // radius, otherwise corners are 18 dp.
        r.inset(3 * d, 3 * d); float radius = pill ? r.height() / 2f : 18 * d;
        // The shadow is the same shape shifted 2 dp down in a translucent dark colour; it is drawn
        // first, so the fill covers all of it except its lower edge.
        paint.setColor(0x200d2540); canvas.drawRoundRect(new RectF(r.left, r.top + 2*d, r.right, r.bottom + 2*d), radius, radius, paint);
        paint.setColor(fill); canvas.drawRoundRect(r, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((focused?4:1.2f)*d); paint.setColor(focused?0xffffffff:edge);
        canvas.drawRoundRect(r, radius, radius, paint);
        // The inner ring sits 2 dp inside the border, with its radius reduced by the same amount
        // and floored at zero.
        if (focused) { RectF inner=new RectF(r); inner.inset(2*d,2*d); paint.setColor(0xff3146c8); paint.setStrokeWidth(1.8f*d); canvas.drawRoundRect(inner, Math.max(0,radius-2*d), Math.max(0,radius-2*d), paint); }
        paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Alpha and the colour filter go to the shared paint, so they apply to every part drawn, and
     * getOpacity always reports the drawable as translucent.
     */
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @SuppressWarnings("deprecation") @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
