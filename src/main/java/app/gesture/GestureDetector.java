/*
 * Contract for touch-based drag and scale detection: events passed to onTouchEvent are reported to
 * the listener given to setListener.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureDetector {

	/**
	 * 设置监听器，用来接收拖动/缩放事件。
	 * 
	 * @param listener
	 *            需要处理事件的监听器。
	 */
	public void setListener(final OnGestureListener listener);

	/**
	 * 监听拖动操作的方法
	 */
	public boolean onTouchEvent(MotionEvent event);

	/**
	 * 是否在缩放过程中。
	 */
	public boolean isScaling();

	/**
	 * 是否在拖动过程中。
	 */
	public boolean isDragging();
}
