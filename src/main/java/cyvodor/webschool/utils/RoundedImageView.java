/*
 * Image view that clips its own drawing to a circle. On each draw it rebuilds one reused path as a
 * circle fitted to the view's current size, clips the canvas to it, lets the normal image drawing
 * run inside that clip, and then restores the canvas.
 */
package cyvodor.webschool.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture is clipped to a circle.
 */
public class RoundedImageView extends AppCompatImageView {

    /**
     * Reused on every draw, so no new path is created per frame.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // For a 120 by 80 view the circle is centred at 60, 40 with radius 40, half of the shorter
        // side.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving first lets restore remove the clip, so drawing after this view is not clipped.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
