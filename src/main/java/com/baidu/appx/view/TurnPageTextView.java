/*
 * Draws a title line and a description wrapped to the view's width, then pages through the
 * description with a vertical scroll. onMeasure fixes the height at 48 dp, requires an exact width
 * and greedily wraps the text into lines. onDraw paints the title and up to four body rows,
 * shifted by offset and secondOffset. setContent resets the offsets, creates a fresh
 * TurnPageHandler and queues its first message five seconds out, while stop cancels it. Static
 * accessors expose the scroll state, offsets, step, line height, handler and lines to code outside
 * the class.
 */
package com.baidu.appx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.baidu.appx.download.DensityUtil;
import com.baidu.appx.download.TurnPageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动数秒、换行显示效果View<br>
 * 
 */
public class TurnPageTextView extends TextView {

    private final int titleTextSize = 13;

    /**
     * Text sizes in dp: 13 for the title and 11 for body lines.
     */
    private final int textSize = 11;

    /**
     * Zero, used both as the first character index and as the x coordinate of every drawn line.
     */
    private final int startIndex = 0;

    private final int titleLineCount = 1;

    /**
     * Delay in milliseconds before the first scroll message after setContent.
     */
    private final int scrollDelay = 5000;

    private final int maxLineCount = 2;

    /**
     * Field initializers run after the TextView constructor, so getContext is usable here; this
     * value is both the measured view height and the starting secondOffset.
     */
    private final float lineHeight = DensityUtil.dip2px(this.getContext(), 48);

    private final float initialOffset = 0.0f;

    private final float initialSecondOffset = lineHeight;

    private final int scrollDivisor = 24;

    /**
     * One twenty-fourth of the line height; if dip2px turns 48 dp into 96 px, each step is 4 px.
     */
    private final float scrollStep = lineHeight / scrollDivisor;

    private final int stepCount = 4;

    private final int titleGap = 3;

    /**
     * Stands for one character when cutting text and for one row when indexing lines.
     */
    private final int stepUnit = 1;

    private final int initialState = 0;

    /**
     * Read and written from outside through the static accessors; nothing in this class changes it
     * after construction.
     */
    private int scrollState = initialState;

    /**
     * Index of the first body line drawn; reset to zero whenever non-empty content is set.
     */
    private int currentIndex = startIndex;

    private int titleColor = 0xFFFFFFFF;

    private int textColor = 0xFFFFFFFF;

    private String title;

    private String text;

    private float viewWidth;

    /**
     * Vertical shift applied to the title and to body rows one and two.
     */
    private float offset = initialOffset;

    /**
     * Vertical shift for body rows three and four, starting one full view height down.
     */
    private float secondOffset = initialSecondOffset;

    /**
     * Target for scroll messages; it is null after stop and rebuilt by initState.
     */
    private Handler handler = null;

    /**
     * Filled by onMeasure from text; while it is empty, onDraw draws nothing.
     */
    private List<String> lines = new ArrayList<String>();

    /**
     * The TextView's own Paint, resized and recolored for the title and the body within each
     * onDraw.
     */
    private Paint paint;

    /**
     * 获取每次滚动的步长
     */
    public static float getScrollStep(TurnPageTextView tTextView) {
        return tTextView.scrollStep;
    }

    /**
     * 获取一行的高度
     */
    public static float getLineHeight(TurnPageTextView tTextView) {
        return tTextView.lineHeight;
    }

    /**
     * 设置文字文本滚动参数
     */
    public static void setScrollState(TurnPageTextView tTextView, int curScrollState) {
        tTextView.scrollState = curScrollState;
    }

    /**
     * 获取文字文本滚动参数
     */
    public static int getScrollState(TurnPageTextView tTextView) {
        return tTextView.scrollState;
    }

    /**
     * 设置文字文本滚动参数
     */
    public static void setOffset(TurnPageTextView tTextView, float offset) {
        tTextView.offset = offset;
    }

    /**
     * 获取文字文本滚动参数
     */
    public static float getOffset(TurnPageTextView tTextView) {
        return tTextView.offset;
    }

    /**
     * 设置文字文本滚动参数
     */
    public static void setSecondOffset(TurnPageTextView tTextView, float offset) {
        tTextView.secondOffset = offset;
    }

    /**
     * 获取文字文本滚动参数
     */
    public static float getSecondOffset(TurnPageTextView tTextView) {
        return tTextView.secondOffset;
    }

    /**
     * 文字文本滚动Handler
     */
    public static Handler getHandler(TurnPageTextView tTextView) {
        return tTextView.handler;
    }

    /**
     * 获取分行后的文本
     */
    public static List getLines(TurnPageTextView tTextView) {
        return tTextView.lines;
    }

    /**
     * Resets both offsets and replaces the handler without removing the old handler's messages;
     * setContent removes them before calling this.
     */
    private void initState() {
        offset = initialOffset;
        secondOffset = initialSecondOffset;
        handler = new TurnPageHandler(this);
    }

    /**
     * 构造函数
     */
    public TurnPageTextView(Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     */
    public TurnPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = getPaint();
        initState();
    }

    /**
     * 构造函数
     */
    public TurnPageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = getPaint();
    }

    /**
     * 设置title
     */
    public final void setTitle(String title) {
        this.title = title;
        // Only triggers a redraw, because the title's width plays no part in line splitting.
        invalidate();
    }

    /**
     * 测量宽度，并按宽度把正文拆分成多行
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        // Lines are cut to this width, so any width mode other than EXACTLY throws.
        if (modeWidth != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("TurnPageTextView can only run at EXACTLY mode!");
        }

        // The height is one line height whatever the parent allows.
        this.setMeasuredDimension((int) viewWidth, (int) lineHeight);

        lines.clear();
        // The body text size is set before measuring characters, so the widths match what onDraw
        // uses for body rows.
        paint.setTextSize(DensityUtil.dip2px(this.getContext(), textSize));

        StringBuilder sBuilder = new StringBuilder();

        float widthInLine = 0.0f;

        // Greedy wrap by character. For example, with a 100 px width and 30 px characters, the
        // fourth character pushes the width to 120. The next iteration emits a 3-character line,
        // and the overflowing character starts the next one. Empty or no text yields no lines.
        for (int i = 0; text != null && i < text.length(); i++) {
            if (widthInLine < viewWidth) {
                sBuilder.append(text.charAt(i));
                widthInLine += paint.measureText(text.substring(i, i + stepUnit));

                if (i == text.length() - 1) {
                    lines.add(sBuilder.toString());
                }
            } else {
                // The character that pushed the width past the limit is cut from this line and
                // kept in the builder to start the next one.
                lines.add(sBuilder.toString().substring(startIndex,
                        sBuilder.toString().length() - stepUnit));
                sBuilder.delete(startIndex, sBuilder.length() - stepUnit);
                widthInLine = paint.measureText(text.substring(i - stepUnit, i));
                i--;
            }
        }
    }

    /**
     * 设置文本内容，并在延时后开始翻页滚动
     */
    public final void setContent(String content) {
        this.text = content;
        // Null or empty content returns before the index is reset or scrolling is rescheduled; the
        // next measure pass then produces no lines.
        if (text == null || text.length() == 0) {
            return;
        }
        currentIndex = startIndex;
        invalidate();

        // The old handler's pending page turn and scroll steps go with it.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        initState();

        if (handler != null) {
            handler.removeMessages(0);
            // Message 0 is queued after scrollDelay; stop removes that same message code.
            handler.sendEmptyMessageDelayed(0, scrollDelay);
        }
    }

    /**
     * 设置正文颜色
     */
    @Override
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /**
     * 设置标题颜色
     */
    public final void setTitleColor(int color) {
        titleColor = color;
        invalidate();
    }

    /**
     * 绘制标题和正文各行
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until onMeasure has produced lines; once there are lines, title must be
        // non-null because it is measured and drawn below.
        if (lines.size() == 0) {
            return;
        }
        // render title text size
        paint.setTextSize(DensityUtil.dip2px(this.getContext(), titleTextSize));
        paint.setColor(titleColor);
        Rect bounds = new Rect();
        paint.getTextBounds(title, startIndex, title.length() - stepUnit, bounds);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // Rounded-up font height, used as the title baseline and as the base for the first two
        // body rows.
        float titleHeight = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

        // 画行1(title)
        canvas.drawText(title, startIndex, titleLineCount * titleHeight + offset,
                paint);

        // render text size
        paint.setTextSize(DensityUtil.dip2px(this.getContext(), textSize));
        paint.setColor(textColor);

        Paint.FontMetrics textFontMetrics = paint.getFontMetrics();

        float textHeight = (float) Math.ceil(textFontMetrics.descent - textFontMetrics.ascent);

        // 画行1
        if (currentIndex <= lines.size() - stepUnit) {
            // Rows one and two sit just below the title and move with offset; each row is drawn
            // only if that index exists in lines.
            canvas.drawText(lines.get(currentIndex), startIndex,
                    titleHeight + textHeight + offset, paint);
        }

        // 画行2
        if (currentIndex + stepUnit <= lines.size() - stepUnit) {
            canvas.drawText(lines.get(currentIndex + stepUnit), startIndex,
                    titleHeight + textHeight * 2.f + offset, paint);
        }

        paint.setTextSize(DensityUtil.dip2px(this.getContext(), textSize));
        paint.setColor(textColor);

        Paint.FontMetrics secondFontMetrics = paint.getFontMetrics();

        // Not rounded, unlike textHeight above.
        float textHeightSecond = secondFontMetrics.descent - secondFontMetrics.ascent;

        // 画行3
        if (currentIndex + 2 <= lines.size() - stepUnit) {
            // Rows three and four use fixed 16 and 32 dp positions plus secondOffset, which starts
            // at lineHeight, so at rest they lie below the 48 dp the view measures itself as.
            canvas.drawText(lines.get(currentIndex + 2), startIndex, textHeightSecond / 2.f
                    + DensityUtil.dip2px(this.getContext(), 16) - titleGap + secondOffset,
                    paint);
        }

        // 画行4
        if (currentIndex + 2 + stepUnit <= lines.size() - stepUnit) {
            canvas.drawText(lines.get(currentIndex + 2 + stepUnit), startIndex, textHeightSecond
                    / 2.f + DensityUtil.dip2px(this.getContext(), 32) - titleGap + secondOffset,
                    paint);
        }
    }

    /**
     * 停止翻页滚动
     */
    public final void stop() {
        // Clears any pending message 0 before dropping the handler; setContent later makes a new
        // one.
        if (handler != null) {
            handler.removeMessages(0);
        }
        handler = null;
    }
}
