package kr.co.caltetec.kstar.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width at a fixed width/height ratio (square by default)
 * unless the layout fixes its height, optionally with rounded corners. A radius of at least half
 * the size draws a circle.
 */
public class FixedRatioImageView extends ImageView {

    private float mRatio = 1.0f;
    private float mCornerRadius = 0;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float widthOverHeight) {
        mRatio = widthOverHeight;
        requestLayout();
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A height fixed by the layout is kept. A missing media size gives NaN or Infinity; the
        // view then keeps its own measure too.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && mRatio > 0 && !Float.isInfinite(mRatio)) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width / mRatio));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCornerRadius > 0) {
            mRect.set(0, 0, getWidth(), getHeight());
            float r = Math.min(mCornerRadius, Math.min(getWidth(), getHeight()) / 2f);
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, r, r, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
