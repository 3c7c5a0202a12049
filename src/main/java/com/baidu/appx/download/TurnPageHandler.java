/*
 * Drives TurnPageTextView's two-line vertical flip through two message types on the view's own
 * handler. Message 0 is a five-second beat: with at least three lines it flips the scroll state
 * and restarts the animation. Message 1 is an animation tick: it moves both line offsets up by the
 * scroll step every 4 ms until the outgoing line has risen a full line height. The scroll state
 * picks which offset is outgoing, so consecutive flips alternate the two drawn lines.
 */
package com.baidu.appx.download;

import android.os.Handler;
import android.os.Message;

import com.baidu.appx.view.TurnPageTextView;

public final class TurnPageHandler extends Handler
{
  final TurnPageTextView owner;
  
  public TurnPageHandler(TurnPageTextView view)
  {
    this.owner = view;
  }

  public final void handleMessage(Message msg) {
    super.handleMessage(msg);

    if (msg.what == 0)
    {
      // With fewer than three lines message 0 neither animates nor reschedules itself, so the beat
      // stops.
      if (TurnPageTextView.getLines(this.owner).size() >= 3)
      {

        // Both branches schedule the same messages; only the new state differs, and it decides
        // which offset the coming ticks treat as outgoing.
        if (TurnPageTextView.getScrollState(this.owner) == 1) {
          TurnPageTextView.setScrollState(this.owner, 0);
          if (TurnPageTextView.getHandler(this.owner) != null) {
            // Removing before sending keeps this beat from queuing a duplicate tick or beat
            // alongside one already pending.
            TurnPageTextView.getHandler(this.owner).removeMessages(1);
            TurnPageTextView.getHandler(this.owner).sendEmptyMessageDelayed(1, 0L);
            TurnPageTextView.getHandler(this.owner).removeMessages(0);
            TurnPageTextView.getHandler(this.owner).sendEmptyMessageDelayed(0, 5000L);
          }
        }
        else {
          TurnPageTextView.setScrollState(this.owner, 1);
          if (TurnPageTextView.getHandler(this.owner) != null) {
            TurnPageTextView.getHandler(this.owner).removeMessages(1);
            TurnPageTextView.getHandler(this.owner).sendEmptyMessageDelayed(1, 0L);
            TurnPageTextView.getHandler(this.owner).removeMessages(0);
            TurnPageTextView.getHandler(this.owner).sendEmptyMessageDelayed(0, 5000L);
          }

        }

      }

    }
    else if (msg.what == 1)
    {
      if (TurnPageTextView.getLines(this.owner).size() >  1) {
        if (TurnPageTextView.getScrollState(this.owner) == 1) {
          TurnPageTextView.setOffset(this.owner, TurnPageTextView.getOffset(this.owner) - TurnPageTextView.getScrollStep(this.owner));
          TurnPageTextView.setSecondOffset(this.owner, TurnPageTextView.getSecondOffset(this.owner) - TurnPageTextView.getScrollStep(this.owner));
          this.owner.invalidate();

          // Example with lineHeight 40 and step 2: offset falls from 0 to -40 after 20 ticks. Then
          // offset jumps to 40 and secondOffset to 0, parking the outgoing line below for the next
          // flip. The return stops the ticks until the next beat.
          if (TurnPageTextView.getOffset(this.owner) <= 0.0F - TurnPageTextView.getLineHeight(this.owner))
          {
            TurnPageTextView.setOffset(this.owner, TurnPageTextView.getLineHeight(this.owner));
            TurnPageTextView.setSecondOffset(this.owner, 0.0F);
            this.owner.invalidate();
            return;
          }
        }
        else
        {
          TurnPageTextView.setOffset(this.owner, TurnPageTextView.getOffset(this.owner) - TurnPageTextView.getScrollStep(this.owner));
          TurnPageTextView.setSecondOffset(this.owner, TurnPageTextView.getSecondOffset(this.owner) - TurnPageTextView.getScrollStep(this.owner));
          this.owner.invalidate();

          // Mirror of the state-1 branch with the roles swapped: when secondOffset passes
          // -lineHeight, it is parked one line below and offset is set to 0.
          if (TurnPageTextView.getSecondOffset(this.owner) <= 0.0F - TurnPageTextView.getLineHeight(this.owner))
          {
            TurnPageTextView.setSecondOffset(this.owner, TurnPageTextView.getLineHeight(this.owner));
            TurnPageTextView.setOffset(this.owner, 0.0F);
            this.owner.invalidate();
            return;
          }
        }

        // Reached only while the outgoing line is still moving. The 4 ms delay sets the tick rate,
        // about 20 ticks per flip in the example above. Without a handler the animation halts
        // after one step.
        if (TurnPageTextView.getHandler(this.owner) != null) {
          TurnPageTextView.getHandler(this.owner).removeMessages(1);
          TurnPageTextView.getHandler(this.owner).sendEmptyMessageDelayed(1, 4L);
        }
      }
    }
  }
}
