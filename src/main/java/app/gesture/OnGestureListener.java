package app.gesture;

public interface OnGestureListener {
	/**
	 * @param scaleFactor
	 *            缩放因子
	 * @param focusX
	 *            缩放时矩阵的焦点X
	 * @param focusY
	 *            缩放矩阵的焦点Y
	 */
	public void onScale(float scaleFactor, float focusX, float focusY);

	public void onDrag(float dx, float dy);

	/**
	 * Velocities are pixels per second, with signs flipped from the finger's movement.
	 */
	public void onFling(float startX, float startY, float velocityX, float velocityY);
}
