/*
 * A TextView that, on each size change, picks the largest whole sp size from maximumSize downwards
 * at which its current text wraps within the padded view height. Text set later does not re-run
 * this fit until the size changes again.
 */
package com.talnodex.tv;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

public final class FitSentence extends TextView {
  private final int maximumSize;

  public FitSentence(Context context, int maximumSize) {
    super(context);
    this.maximumSize = maximumSize;
  }

  // Shrinks the text size step by step until the text fits the view, down to 14sp.
  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    int available = width - getPaddingLeft() - getPaddingRight();
    int textHeight = height - getPaddingTop() - getPaddingBottom();
    // Before layout, or when the padding fills the view, the text size is left as it is.
    if (available <= 0 || textHeight <= 0) return;
    // Measuring uses a copy of the view's paint, so the trial sizes do not touch the real paint
    // until one is chosen.
    TextPaint paint = new TextPaint(getPaint());
    float unit = getResources().getDisplayMetrics().scaledDensity;
    // Sizes step down by 1 sp and stop above 14, so 14 itself is never measured; with maximumSize
    // 30 the loop tries 30 down to 15.
    for (int candidate = maximumSize; candidate > 14; candidate--) {
      paint.setTextSize(candidate * unit);
      StaticLayout layout = new StaticLayout(
          getText(), paint, available, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
      if (layout.getHeight() <= textHeight) { setTextSize(TypedValue.COMPLEX_UNIT_SP, candidate); return; }
    }
    // When no size fits, 14 sp is used, or maximumSize if that is smaller.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(maximumSize, 14));
  }
}
