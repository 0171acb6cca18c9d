/*
 * Draws a focusable, clickable round button with a white left chevron that runs the supplied
 * action when clicked. Its background is a pill-shaped KidsDrawable that is rebuilt whenever focus
 * changes, which switches the border colour and adds the focused ring, and the chevron is painted
 * on top in dp units around the view centre.
 */
package com.talnodex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;

public final class BackIconButton extends View {
  private final float density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public BackIconButton(Context c, Runnable backAction) {
    super(c);
    density = c.getResources().getDisplayMetrics().density;
    setFocusable(true);
    setClickable(true);
    // On API 26 and later the platform focus highlight is turned off, so only the custom focused
    // background marks focus.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setDefaultFocusHighlightEnabled(false);
    }
    setContentDescription("返回书架");
    setBackground(background(false));
    // A new drawable is built on each focus change because KidsDrawable keeps its colours and
    // focused flag in final fields.
    setOnFocusChangeListener((v, hasFocus) -> setBackground(background(hasFocus)));
    setOnClickListener(v -> backAction.run());
  }

  private KidsDrawable background(boolean focused) {
    return
        new KidsDrawable(
            density, 0xfff05243, focused ? 0xff3146c8 : 0xffb73834, focused, true, false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    // Scaling by density after centring lets the path below use dp coordinates: with density 2,
    // the point (3, -8) lands 6 px right of and 16 px above the centre.
    canvas.scale(density, density);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3.2f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    // Left-pointing chevron, in dp around the view centre.
    Path arrow = new Path();
    arrow.moveTo(3, -8);
    arrow.lineTo(-5, 0);
    arrow.lineTo(3, 8);
    canvas.drawPath(arrow, paint);
    canvas.restore();
  }
}
