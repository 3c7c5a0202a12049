/*
 * TextView that draws its own text as wrapped lines rising from below its bottom edge.
 * prepareFrame wraps the text at the current width and restarts the timer, and setScrollOffset
 * moves the lines. The timer runs only while the view is attached. The static accessors expose the
 * lines, offset and paint to code that holds the view.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.baidu.appx.download.VerticalScrollTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字从底部向上滚动的View, 由 {@link VerticalScrollTimer} 推动
 */
public final class VerticalScrollTextView extends TextView {

    private final List<String> lines = new ArrayList<String>();

    private float scrollOffset;

    private final VerticalScrollTimer timer = new VerticalScrollTimer(this);

    public VerticalScrollTextView(Context context) {
        super(context);
    }

    /**
     * 按当前宽度把文字拆成行, 并开始下一次计时
     */
    public static void prepareFrame(VerticalScrollTextView view) {
        view.lines.clear();
        String text = view.getText().toString();
        int start = 0;
        while (start < text.length()) {
            // at least one character a line, so a zero width still ends
            int count = Math.max(1, view.getPaint().breakText(text, start, text.length(), true, view.getWidth(), null));
            view.lines.add(text.substring(start, start + count));
            start += count;
        }
        view.timer.start();
    }

    public static float getScrollOffset(VerticalScrollTextView view) {
        return view.scrollOffset;
    }

    public static void setScrollOffset(VerticalScrollTextView view, float offset) {
        view.scrollOffset = offset;
    }

    public static List<String> getLines(VerticalScrollTextView view) {
        // Returns the live list, not a copy.
        return view.lines;
    }

    public static Paint getTextPaint(VerticalScrollTextView view) {
        return view.getPaint();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        timer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        timer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * 行从View底部下方开始, 随偏移上移
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // The paint is shared with TextView, so its colour is set from the current text colour on
        // every draw.
        paint.setColor(getCurrentTextColor());
        float size = paint.getTextSize();
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), 0, getHeight() + (i + 1) * size - scrollOffset, paint);
        }
    }
}
