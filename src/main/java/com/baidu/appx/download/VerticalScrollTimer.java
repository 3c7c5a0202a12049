/*
 * Advances VerticalScrollTextView's scroll offset by 0.3 once the three-second countdown ends,
 * after preparing a frame and requesting a redraw. onTick is empty, and nothing in this class
 * restarts the timer.
 */
package com.baidu.appx.download;

import android.os.CountDownTimer;

import com.baidu.appx.view.VerticalScrollTextView;

public final class VerticalScrollTimer extends CountDownTimer
{
  final VerticalScrollTextView owner;

  public VerticalScrollTimer(VerticalScrollTextView view)
  {
    super(3000L, 1000L);
    this.owner = view;
  }

  public final void onFinish() {
    VerticalScrollTextView.prepareFrame(this.owner);
    this.owner.invalidate();
    VerticalScrollTextView.setScrollOffset(this.owner, VerticalScrollTextView.getScrollOffset(this.owner) + 0.3F);

    // Wraps to 0 once the offset reaches the view height plus one text size per line, e.g. height
    // 100, 4 lines and text size 20 give 180.
    if (VerticalScrollTextView.getScrollOffset(this.owner) >= this.owner.getHeight() + VerticalScrollTextView.getLines(this.owner).size() * VerticalScrollTextView.getTextPaint(this.owner).getTextSize()) {
      VerticalScrollTextView.setScrollOffset(this.owner, 0.0F);
    }
  }

  public final void onTick(long millisUntilFinished)
  {
  }
}
