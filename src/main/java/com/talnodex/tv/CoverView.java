/*
 * Shows one cover bitmap scaled to fill the whole view, with the overflow cropped away.
 */
package com.talnodex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public final class CoverView extends View {
 private Bitmap bitmap; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
 public CoverView(Context c, Bitmap bitmap) { super(c); this.bitmap = bitmap; }
 // Center-crops the bitmap to fill the view; portrait images keep their top edge.
 @Override protected void onDraw(Canvas canvas) {
  // When there is no bitmap, nothing is drawn.
  if (bitmap == null) return;
  // The larger ratio makes the bitmap cover both dimensions: a 300x400 view with a 600x600 bitmap
  // gives scale max(0.5, 0.667) = 0.667, a 450x600 source window and left = 75.
  float width = getWidth(); float height = getHeight(); float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
  float sourceWidth = width / scale; float sourceHeight = height / scale; float left = (bitmap.getWidth() - sourceWidth) / 2f;
  float top = bitmap.getHeight() > bitmap.getWidth() ? 0 : (bitmap.getHeight() - sourceHeight) / 2f;
  // Source coordinates are truncated to whole pixels before drawing.
  canvas.drawBitmap(bitmap, new Rect((int)left, (int)top, (int)(left + sourceWidth), (int)(top + sourceHeight)), new RectF(0, 0, width, height), paint);
 }
}
