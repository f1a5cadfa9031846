/*
 * Keeps track of one active pointer id across multi-touch events so the inherited drag and fling
 * logic follows a single finger. onTouchEvent updates activePointerId, turns it into
 * activePointerIndex, then delegates to TouchGestureDetector, whose getActiveX and getActiveY read
 * coordinates at that index.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;

import uk.co.senab.photoview.Compat;

public abstract class SinglePointerGestureDetector extends TouchGestureDetector {
	private static final int INVALID_POINTER_ID = -1;

	private int activePointerId = INVALID_POINTER_ID;

	private int activePointerIndex = 0;

	public SinglePointerGestureDetector(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = Compat.getPointerIndex(event.getAction());
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					// 抬起的是活动指针时，切换到另一个指针
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = event.getPointerId(newPointerIndex);
					// Re-seeding lastX and lastY from the remaining finger keeps the next move's
					// delta from jumping by the distance between the fingers.
					lastX = event.getX(newPointerIndex);
					lastY = event.getY(newPointerIndex);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// 手指抬起或取消，清除活动指针
				activePointerId = INVALID_POINTER_ID;
				break;
		}

		// With no active pointer the lookup uses id 0; an index that getX or getY rejects makes
		// those getters fall back to the event's default coordinates.
		activePointerIndex = event.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId
				: 0);
		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	@Override
	float getActiveX(MotionEvent ev) {
		try {
			return ev.getX(activePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	@Override
	float getActiveY(MotionEvent ev) {
		try {
			return ev.getY(activePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}
}
