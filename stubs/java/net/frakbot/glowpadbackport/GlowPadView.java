package net.frakbot.glowpadbackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the GlowPad backport library (net.frakbot.glowpadbackport.GlowPadView), which no
 * package registry serves. It keeps the part of the library's API that the call screens use
 * (OnTriggerListener, setOnTriggerListener, reset) with plain drawing and no animation.
 *
 * A handle sits in the centre and four targets lie around it like a dial: 0 right (answer),
 * 1 up, 2 left (decline), 3 down. Grabbing the handle, dragging it onto a target and releasing
 * calls onTrigger(view, target); releasing short of a target triggers nothing. The handle then
 * goes back to the centre.
 */
public class GlowPadView extends View {

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onTrigger(View v, int target);

		void onGrabbedStateChange(View v, int handle);

		void onFinishFinalAnimation();
	}

	private static final int NO_HANDLE = 0;
	private static final int CENTER_HANDLE = 1;
	/**
	 * The four targets are fixed here, unlike GlowPadView, which takes its targets and their
	 * drawables from layout attributes.
	 */
	private static final int[] TARGET_COLORS = { Color.GREEN, Color.GRAY, Color.RED, Color.GRAY };

	private OnTriggerListener listener;
	private boolean grabbed = false;
	private float handleX;
	private float handleY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GlowPadView(Context context) {
		super(context);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	/**
	 * Puts the handle back in the centre and drops a grab in progress.
	 */
	public void reset(boolean animate) {
		// The animate argument is ignored and the handle jumps back at once, whereas GlowPadView
		// animates the reset when it is true.
		grabbed = false;
		invalidate();
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return getHeight() / 2f;
	}

	/** Distance of the targets from the centre. */
	private float targetDistance() {
		return Math.min(getWidth(), getHeight()) / 2f * 0.7f;
	}

	private float handleRadius() {
		return targetDistance() / 4f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - centerX();
		float dy = event.getY() - centerY();
		double distance = Math.hypot(dx, dy);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (distance > handleRadius() * 1.5f) {
				return false;
			}
			grabbed = true;
			handleX = event.getX();
			handleY = event.getY();
			if (listener != null) {
				listener.onGrabbed(this, CENTER_HANDLE);
				listener.onGrabbedStateChange(this, CENTER_HANDLE);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (grabbed) {
				// the handle does not go past the targets
				float scale = distance > targetDistance() ? (float) (targetDistance() / distance) : 1f;
				handleX = centerX() + dx * scale;
				handleY = centerY() + dy * scale;
				invalidate();
			}
			return grabbed;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!grabbed) {
				return false;
			}
			grabbed = false;
			invalidate();
			int target = -1;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= targetDistance() - handleRadius()) {
				// angle counted anticlockwise from the right, with y growing upwards
				double angle = Math.atan2(-dy, dx);
				target = ((int) Math.round(angle / (Math.PI / 2)) + 4) % 4;
			}
			if (listener != null) {
				if (target != -1) {
					listener.onTrigger(this, target);
				}
				listener.onReleased(this, CENTER_HANDLE);
				listener.onGrabbedStateChange(this, NO_HANDLE);
				// Called straight after release with no final animation to wait for, unlike
				// GlowPadView, which calls it when that animation ends.
				listener.onFinishFinalAnimation();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = centerX();
		float cy = centerY();
		float d = targetDistance();
		float r = handleRadius();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 6f);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, d, paint);

		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 4; i++) {
			paint.setColor(TARGET_COLORS[i]);
			canvas.drawCircle(cx + (float) (d * Math.cos(i * Math.PI / 2)), cy - (float) (d * Math.sin(i * Math.PI / 2)),
					r * 0.6f, paint);
		}

		paint.setColor(Color.WHITE);
		canvas.drawCircle(grabbed ? handleX : cx, grabbed ? handleY : cy, r, paint);
	}
}
