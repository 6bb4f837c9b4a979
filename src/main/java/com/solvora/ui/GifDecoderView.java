package com.solvora.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The action-bar loader (R.id.ivABLoader). While playing it draws a turning arc; when stopped it
 * draws a refresh arrow if setReplaceWithRefresh(true) was called, otherwise nothing. Clicks go to
 * the listener set with setOnClickListener.
 */
public class GifDecoderView extends View {

    private static final long FRAME_DELAY = 80;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean playing = false;
    private boolean replaceWithRefresh = false;
    private int angle = 0;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            angle = (angle + 30) % 360;
            invalidate();
            if (playing)
                postDelayed(this, FRAME_DELAY);
        }
    };

    public GifDecoderView(Context context) {
        this(context, null);
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void playGif() {
        if (!playing) {
            playing = true;
            removeCallbacks(nextFrame);
            post(nextFrame);
        }
    }

    public void stopPlaying() {
        playing = false;
        removeCallbacks(nextFrame);
        invalidate();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setReplaceWithRefresh(boolean replaceWithRefresh) {
        this.replaceWithRefresh = replaceWithRefresh;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            removeCallbacks(nextFrame);
            post(nextFrame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (playing) {
            canvas.drawArc(bounds, angle, 270, false, paint);
        } else if (replaceWithRefresh) {
            // An open circle running clockwise from 30 to 330 degrees, with an arrow head at its end.
            canvas.drawArc(bounds, 30, 300, false, paint);
            double end = Math.toRadians(330);
            float x = cx + radius * (float) Math.cos(end), y = cy + radius * (float) Math.sin(end);
            for (int side = -1; side <= 1; side += 2) {
                double back = end + 3 * Math.PI / 2 + side * Math.PI / 4;
                canvas.drawLine(x, y, x + radius / 2 * (float) Math.cos(back),
                        y + radius / 2 * (float) Math.sin(back), paint);
            }
        }
    }
}
