/*
 * Clips the image to an oval, or for type 1 a rounded rectangle, and strokes the same path as a
 * white border. The path is rebuilt whenever the size or type changes, so onDraw only clips, draws
 * and strokes.
 */
package com.garderex.PenPen.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像。类型 0 为联系人，画成圆形；类型 1 为群组，画成圆角方形。外加一圈白边。
 */
public class CircleImageView extends ImageView {

    private int type = 0;
    private Path clipPath = new Path();
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 头像总是居中裁剪后填满
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * 0 联系人，1 群组
     */
    public void setType(int type) {
        this.type = type;
        updatePath();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath();
    }

    private void updatePath() {
        // The shape is inset by half the stroke so the border stays inside the padded area: at
        // density 2 the stroke is 4 px and the inset 2 px.
        float half = borderPaint.getStrokeWidth() / 2;
        RectF rect = new RectF(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        clipPath.reset();
        if (type == 1) {
            // The corner radius is a fifth of the shorter side, e.g. 20 px on a 100 px square.
            float corner = Math.min(rect.width(), rect.height()) / 5;
            clipPath.addRoundRect(rect, corner, corner, Path.Direction.CW);
        } else {
            clipPath.addOval(rect, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring before stroking leaves the border unclipped, so the half of the stroke outside
        // the path is not cut off.
        canvas.restore();
        canvas.drawPath(clipPath, borderPaint);
    }
}
