package com.localytics.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

/**
 * X-shaped View showing an error.
 */
class InboxErrorImage extends View
{
    private static final int DEFAULT_STROKE_WIDTH_DP = 4;
    private float start;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Field initialisers run after the View constructor, so getContext() and getResources() are
     * already usable here.
     */
    private int color = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
    private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DP, getResources().getDisplayMetrics());

    protected InboxErrorImage(Context context)
    {
        super(context, null, 0);

        // Of the total stroke width (so + or - stroke width / 2),  half of the stroke is inside of the total.
        // Also, the stroke rotated by 45 degrees adds an extra stroke width/2 along each dimension.
        // We create a square of this smaller size, and inset along both diagonals.
        double totalDimension = Math.sqrt(Math.pow(strokeWidth, 2) / 2);
        double remainingStrokeInside = strokeWidth / 2;
        // This works out to half the stroke width: a 4dp stroke at density 2 is 8px, so start =
        // sqrt(32 - 16) = 4px.
        start = (float) Math.sqrt(Math.pow(totalDimension, 2) - Math.pow(remainingStrokeInside, 2));
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas)
    {
        // BUTT caps stop the stroke at the endpoints; other caps would extend it half a stroke
        // width past the inset.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);

        canvas.drawLine(start, start, getWidth() - start, getHeight() - start, paint);
        canvas.drawLine(start, getHeight() - start, getWidth() - start, start, paint);
    }
}
