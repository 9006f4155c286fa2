/*
 * Draws one dot per ViewFlow page and fills the dot of the page nearest the current scroll offset.
 * ViewFlow hands itself over through setViewFlow and then reports every scroll change to
 * onScrolled, which stores the offset and redraws. The page count and page width are read from the
 * ViewFlow at measure and draw time.
 */
package com.garderex.PenPen.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewFlow 的页码圆点：每页一个空心圆点，当前页的圆点实心。
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    private ViewFlow viewFlow;
    private int scrollX = 0;
    private float radius;
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Dot radius in pixels; each dot takes a cell four radii wide, e.g. a 6 px radius and 24
        // px cells at density 2.
        radius = 3 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        requestLayout();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        scrollX = h;
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        // 当前页由 onScrolled 的滚动位置算出，翻页结束时不用另外处理
    }

    private int getCount() {
        return viewFlow == null ? 0 : viewFlow.getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 圆点间距为一个直径
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * radius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // Nothing is drawn before a ViewFlow is attached or laid out; the width check also keeps
        // the division below from dividing by zero.
        if (count == 0 || viewFlow.getWidth() == 0) {
            return;
        }
        // Rounds to the nearest page: scrollX 650 on 480 px pages gives 1.35, so dot 1 is filled.
        int current = Math.round((float) scrollX / viewFlow.getWidth());
        // 圆点整体居中
        float left = (getWidth() - count * radius * 4) / 2 + radius * 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * radius * 4, cy, radius, i == current ? fillPaint : strokePaint);
        }
    }
}
