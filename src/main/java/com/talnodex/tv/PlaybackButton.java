/*
 * A focusable, clickable round button that draws a play, pause or replay icon in white over a pill
 * background. setState chooses the icon and the spoken description and then redraws. Focus changes
 * also redraw, and the background is rebuilt on every draw from the current focus.
 */
package com.talnodex.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class PlaybackButton extends View {
  // 0 = play, 1 = pause, 2 = replay.
  int state = 0; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float density = getResources().getDisplayMetrics().density;
  public PlaybackButton(Context c) { super(c); setFocusable(true); setClickable(true); setState(0); }
  /**
   * invalidate schedules onDraw so that the new icon shows.
   */
  public void setState(int value) { state = value; setContentDescription(value == 1 ? "暂停" : value == 2 ? "重播" : "播放"); invalidate(); }
  /**
   * The background is painted inside onDraw instead of being set on the view, so a redraw is
   * needed for focus to show.
   */
  @Override protected void onFocusChanged(boolean focused, int direction, Rect previous) { super.onFocusChanged(focused, direction, previous); invalidate(); }
  /**
   * The background is drawn first so that the icon sits on top of it.
   */
  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); newBackground(canvas);
    canvas.save(); canvas.translate(getWidth()/2f, getHeight()/2f); canvas.scale(density,density); paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL);
    // The play triangle spans x from -6 to 11 dp, so its bounding box is centred 2.5 dp right of
    // the view centre.
    if (state == 0) { Path p=new Path(); p.moveTo(-6,-11); p.lineTo(11,0); p.lineTo(-6,11); p.close(); canvas.drawPath(p,paint); }
    else if (state == 1) { canvas.drawRoundRect(-8,-10,-3,10,1,1,paint); canvas.drawRoundRect(3,-10,8,10,1,1,paint); }
    else { Path p=new Path(); p.moveTo(0,-7); p.lineTo(0,-11); p.lineTo(-5,-6); p.lineTo(0,-1); p.lineTo(0,-5); p.cubicTo(3.31f,-5,6,-2.31f,6,1); p.cubicTo(6,4.31f,3.31f,7,0,7); p.cubicTo(-3.31f,7,-6,4.31f,-6,1); p.lineTo(-8,1); p.cubicTo(-8,5.42f,-4.42f,9,0,9); p.cubicTo(4.42f,9,8,5.42f,8,1); p.cubicTo(8,-3.42f,4.42f,-7,0,-7); p.close(); canvas.drawPath(p,paint); }
    canvas.restore(); }
  void newBackground(Canvas canvas) {
    // The pill drawable is sized to the full view on each draw, so it follows the current size and
    // focus.
    KidsDrawable background=new KidsDrawable(density,0xffd92f41,0xffffc1ca,isFocused(),true,false); background.setBounds(0,0,getWidth(),getHeight()); background.draw(canvas);
  }
}
