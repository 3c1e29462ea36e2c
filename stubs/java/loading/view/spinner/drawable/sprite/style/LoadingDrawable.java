/*
 * Stand-in for the indeterminate "double bounce" spinner drawable of the Android-SpinKit library,
 * which is not served here. The app only creates it and sets it as a ProgressBar's indeterminate
 * drawable; the ProgressBar starts and stops it (Animatable). It draws two translucent circles
 * that grow and shrink in turn.
 */
package loading.view.spinner.drawable.sprite.style;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class LoadingDrawable extends Drawable implements Animatable {

    private static final int COLOR = 0xFFFFFFFF;

    private static final int CIRCLE_ALPHA = 153;

    private static final long CYCLE_MS = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private int alpha = 255;

    private float fraction;

    public LoadingDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Scale of the first circle: 0 → 1 → 0 over one cycle; the second one is its opposite.
        float scale = (float) ((1 - Math.cos(2 * Math.PI * fraction)) / 2);
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setAlpha(CIRCLE_ALPHA * alpha / 255);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * scale, paint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * (1 - scale), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
