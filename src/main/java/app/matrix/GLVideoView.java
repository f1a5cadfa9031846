/*
 * Sets up an OpenGL ES 2.0 surface view that owns one VideoRenderer and redraws only when a render
 * is requested.
 */
package app.matrix;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLVideoView extends GLSurfaceView {
	private VideoRenderer renderer = null;
	public GLVideoView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		renderer = new VideoRenderer();
		
		setRenderer( renderer );
        setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	}
	
	public VideoRenderer getRenderer() {
		return renderer;
	}
}
