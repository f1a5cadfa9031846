package app.gesture;

import android.content.Context;

public abstract class GestureDetectorFactory {

	/**
	 * 创建手势监听器
	 * 
	 * @param context
	 *            环境
	 * @param listener
	 *            手势监听器
	 * @see OnGestureListener
	 */
	public static GestureDetector create(Context context, OnGestureListener listener) {
		// The listener is attached before the detector is handed out.
		final GestureDetector detector = new ScaleGestureDetector(context);
		detector.setListener(listener);

		return detector;
	}
}
