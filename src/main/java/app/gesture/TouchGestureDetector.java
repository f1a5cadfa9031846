/*
 * Turns a touch stream into drag and fling callbacks on OnGestureListener. DOWN records the start
 * point and obtains a VelocityTracker; MOVE reports drag deltas once movement reaches the touch
 * slop; UP may report a fling, and both UP and CANCEL recycle the tracker. Subclasses choose which
 * pointer is read through getActiveX and getActiveY. setListener must be called before a drag,
 * since listener is used without a null check.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import uk.co.senab.photoview.log.LogManager;

public abstract class TouchGestureDetector implements GestureDetector {

	protected OnGestureListener listener;

	final float minFlingVelocity;

	final float touchSlop;

	float lastX;

	float lastY;

	private boolean dragging;

	private VelocityTracker velocityTracker;

	/**
	 * 创建一个新的手势监听器，实际使用时请调用
	 * {@link GestureDetectorFactory#create(Context, OnGestureListener) create}方法
	 */
	public TouchGestureDetector(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public void setListener(final OnGestureListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// The raw action is switched on, so pointer down and up events carrying index bits match
		// no case here.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// 记录一次初始时刻的轨迹记录器，每次有新的事件到来之后都
				// 将新的事件添加到记录器中
				velocityTracker = VelocityTracker.obtain();
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				} else {
					LogManager.getLogger().i("CupcakeGestureDetector", "Velocity tracker is null");
				}

				lastX = getActiveX(event);
				lastY = getActiveY(event);
				dragging = false;
				break;

			case MotionEvent.ACTION_MOVE: {
				final float x = getActiveX(event);
				final float y = getActiveY(event);
				final float dx = x - lastX, dy = y - lastY;

				if (!dragging)
					dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;

				if (dragging) {
					listener.onDrag(dx, dy);
					// lastX and lastY only advance while dragging, so each onDrag delta is
					// measured from the previously reported position.
					lastX = x;
					lastY = y;

					// 将新的事件添加到装置
					if (velocityTracker != null)
						velocityTracker.addMovement(event);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				// 取消时VelocityTracker的任务结束
				if (velocityTracker == null)
					break;
				velocityTracker.recycle();
				velocityTracker = null;
				break;

			case MotionEvent.ACTION_UP:
				if (dragging && velocityTracker != null) {
					lastX = getActiveX(event);
					lastY = getActiveY(event);

					// 将最后的事件放到装置中
					velocityTracker.addMovement(event);

					// Units of 1000 give velocities in pixels per second, the same units as the
					// scaled minimum fling velocity.
					velocityTracker.computeCurrentVelocity(1000);

					final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
							.getYVelocity();

					// A fling needs only one axis at or above minFlingVelocity; the listener
					// receives both velocities negated.
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)
						listener.onFling(lastX, lastY, -vX, -vY);
				}

				if (velocityTracker == null)
					break;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		// Every event is reported as consumed, whatever its action.
		return true;
	}

	@Override
	public boolean isDragging() {
		return dragging;
	}

	abstract float getActiveX(MotionEvent ev);

	abstract float getActiveY(MotionEvent ev);
}
