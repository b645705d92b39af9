package calrerel.auxdirect.de;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows a ripple, a circle growing from the touch point over its children,
 * when touched. Clicks go to its OnClickListener as on any View. AuxDirectActivity delays the
 * click actions by the same 300 ms, so the ripple can play first.
 */
public class RippleView extends RelativeLayout {
    private static final int RIPPLE_DURATION = 300;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleX = 0;
    private float rippleY = 0;
    private long rippleStart = -1;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(0x55FFFFFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rippleX = event.getX();
            rippleY = event.getY();
            rippleStart = SystemClock.uptimeMillis();
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleStart < 0) {
            return;
        }
        float done = (SystemClock.uptimeMillis() - rippleStart) / (float) RIPPLE_DURATION;
        if (done >= 1f) {
            rippleStart = -1;
            return;
        }
        canvas.drawCircle(rippleX, rippleY, done * Math.max(getWidth(), getHeight()), ripplePaint);
        postInvalidateOnAnimation();
    }
}
