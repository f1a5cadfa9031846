/*
 * Draws decoded video frames as a textured quad with OpenGL ES 2.0 and converts YUV to RGB in
 * fragment shaders. A producer calls setVideoChanged (or setVideoParams) to size the plane buffers
 * for the frame layout, then feedFrame copies each frame into those buffers and sets frameReady.
 * On the GL thread, onSurfaceCreated builds the three programs and textures through initGl.
 * onDrawFrame then picks a program from videoCodec and colorFormat, uploads the planes as textures
 * and draws two triangles. setVideoChanged, feedFrame and onDrawFrame are synchronized on the
 * renderer, so a plane is never rewritten during an upload. frameReady stays set across draws, so
 * the last frame repeats until markFrameConsumed or onSurfaceChanged clears it.
 */
package app.matrix;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Frame size in pixels as last set by setVideoChanged. It sizes the plane buffers, the texture
	 * uploads, the aspect ratio and the renderbuffer made in initGl.
	 */
	int videoWidth = 0;
	int videoHeight = 0;
	
	/**
	 * Vertex stage shared by all three programs: it transforms a_position by u_mvpMatrix and
	 * passes a_texCoord to the fragment stage through v_texCoord.
	 */
	private String vertexSource()
	{
		StringBuffer vertex = new StringBuffer();
		
		vertex.append("attribute vec4 a_position;");
		vertex.append("attribute vec2 a_texCoord;");
		vertex.append("varying vec2 v_texCoord;");
		vertex.append("uniform mat4 u_mvpMatrix;");
		vertex.append("void main()");
		vertex.append("{");
			vertex.append("gl_Position = u_mvpMatrix * a_position;");
			vertex.append("v_texCoord = a_texCoord;");
		vertex.append("}");

		return vertex.toString();
	}
	
	private String yuvFragmentSource()
	{
		StringBuffer frag = new StringBuffer();

		// Each preprocessor directive must end its own line, so these lines get a newline; the
		// remaining statements can run together on one line.
		frag.append("#ifdef GL_ES\n");
		frag.append("precision highp float;\n");
		frag.append("#endif\n");
		frag.append("varying vec2 v_texCoord;");
		frag.append("uniform sampler2D s_texture;");
		frag.append("uniform sampler2D y_texture;");
		frag.append("uniform sampler2D u_texture;");
		frag.append("uniform sampler2D v_texture;");
		frag.append("void main()");
		frag.append("{");
		frag.append("float nx,ny,r,g,b,y,u,v;");
		frag.append("nx=v_texCoord.x;");
		frag.append("ny=v_texCoord.y;");
		// Samples all three planes at the same coordinate, so each half-size chroma texture is
		// stretched over the whole quad like the luma texture.
		frag.append("y=texture2D(y_texture,v_texCoord).r;");
		frag.append("u=texture2D(u_texture,v_texCoord).r;");
		frag.append("v=texture2D(v_texture,v_texCoord).r;");

		// Expands studio-range luma and centers chroma on zero. For a gray texel with y=u=v=0.5, y
		// becomes 1.1643*0.4375 = 0.5094 and u=v=0, so r=g=b=0.5094.
		frag.append("y=1.1643*(y-0.0625);");
		frag.append("u=u-0.5;");
		frag.append("v=v-0.5;");

		frag.append("r=y+1.5958*v;");
		frag.append("g=y-0.39173*u-0.81290*v;");
		frag.append("b=y+2.017*u;");
		frag.append("gl_FragColor = vec4(r,g,b,1.0);");
		frag.append("}");
		return frag.toString();
	}

	/**
	 * Fragment stage for the semiplanar layout: one luminance-alpha texture carries the
	 * interleaved chroma, and the shader uses its .r channel as U and its .a channel as V.
	 */
	private String yuv2rgbFragmentSource() {
		StringBuffer frag = new StringBuffer();
		frag.append("precision mediump float;\n");
		frag.append("varying vec2 v_texCoord;\n");
		frag.append("uniform sampler2D y_texture;\n");
		frag.append("uniform sampler2D u_texture;");
		// GLSL fills a mat3 by columns, and yuv * yuv2rgb takes the dot product of the vector with
		// each column. The result is r = y + 1.2802v, g = y - 0.214821u - 0.380589v and b = y +
		// 2.127982u.
		frag.append("const mat3 yuv2rgb = mat3(1, 0, 1.2802,1, -0.214821, -0.380589,1, 2.127982, 0);");
		frag.append("void main()");
		frag.append("{");
		frag.append("vec3 yuv = vec3(1.1643 * (texture2D(y_texture, v_texCoord).r - 0.0627),texture2D(u_texture, v_texCoord).r - 0.5,texture2D(u_texture, v_texCoord).a - 0.5);\n");
		frag.append("vec3 rgb = yuv * yuv2rgb;\n");
		frag.append("gl_FragColor = vec4(rgb, 1.0);\n");
		frag.append("}");
		return frag.toString();
	}

	/**
	 * Fragment stage that outputs the sampled texel unchanged; onDrawFrame pairs it with an RGBA
	 * upload, so the buffer's bytes show directly as RGBA colors.
	 */
	private String lumaFragmentSource() {
		StringBuffer frag = new StringBuffer();
		frag.append("precision mediump float;\n");
		frag.append("varying vec2 v_texCoord;\n");
		frag.append("uniform sampler2D y_texture;\n");
		frag.append("void main()");
		frag.append("{");
		frag.append("gl_FragColor = vec4(texture2D(y_texture, v_texCoord).rgba);");
		frag.append("}");
		return frag.toString();
	}

	/**
	 * Returns a compiled shader handle, or 0 when the handle cannot be created or compilation
	 * fails. A failed shader is deleted before the return, so callers only need to test for 0.
	 */
	private static int compileShader( int type, String shaderCode )
	{
		final int[] compileStatus = new int[1];

		int shader = GLES20.glCreateShader( type );
		if( 0 == shader ) return 0;

		GLES20.glShaderSource( shader, shaderCode );
		GLES20.glCompileShader( shader );

		GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0  );

		if( compileStatus[0] == 0 ) // if compilation failed
		{
			GLES20.glDeleteShader( shader );
			shader = 0;
		}

		return shader;
	}
	
	/**
	 * Builds a program from a vertex source and a fragment source and returns its handle, or 0
	 * when either shader, the program object or the link fails.
	 */
	private static int linkProgram( String vertexShaderSource, String fragmentShaderSource )
	{
		int vertexShader;
		int fragmentShader;
		int programHandle;
		final int[] linkStatus = new int[1];

		vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, vertexShaderSource );
		if( 0 == vertexShader )
		{
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}

		fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource );
		if( 0 == fragmentShader )
		{
			GLES20.glDeleteShader(fragmentShader);
			return 0;
		}

		programHandle = GLES20.glCreateProgram();
		if( 0 == programHandle )
		{
			GLES20.glDeleteProgram(programHandle);
			return 0;
		}
		
		GLES20.glAttachShader(programHandle, vertexShader);
		GLES20.glAttachShader(programHandle, fragmentShader);

		GLES20.glLinkProgram(programHandle);
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		
		if( 0 == linkStatus[0] )
		{
			GLES20.glDeleteProgram(programHandle);
			return 0;
		}
		
		// After a successful link the program holds its own compiled code, so these calls only
		// flag the shaders for deletion, and GL frees them together with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		
		return programHandle;
	}
	
	/**
	 * Builds projection and model-view matrices with Matrix4, combines them into the shared
	 * mvpMatrix field and uploads the result. The first argument is used as the uniform location,
	 * and callers pass each program's u_mvpMatrix location.
	 */
	private void uploadMvpMatrix(int programHandle, int width, int height, float rotation)
	{
		Matrix4 projectionMat = new Matrix4();
		Matrix4 modelViewMat = new Matrix4();
		
		projectionMat.loadIdentity();
		// The aspect ratio comes from the video size, not the surface size; 640x480 gives 1.3333.
		// A zero height makes the float division give infinity or NaN instead of throwing.
		float aspect = ((float)width) / height;
		projectionMat.perspective( 1, aspect, 1f, 1f );
		
		modelViewMat.loadIdentity();
		modelViewMat.translate( 0.0f, 0.0f, -1.0f );
		// The rotation is the videoRotation value stored by setVideoChanged, passed unchanged to
		// Matrix4.rotate.
		modelViewMat.rotate( rotation, 0.0f, 0.0f, 0.1f );
		
		mvpMatrix.multiply( modelViewMat.getMatrix(), projectionMat.getMatrix() );
		GLES20.glUniformMatrix4fv( programHandle, 1, false, mvpMatrix.getBuffer() );
	}
	
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	
	/**
	 * Interleaved quad with five floats (20 bytes) per vertex, matching the stride given to
	 * glVertexAttribPointer. V is 0 on the top edge (Y=1), so the first row of the buffer lands on
	 * the top of the quad.
	 */
	private final float vertexData[] = {
			// X, Y, Z, U, V
	        -1.0f,  1.0f, 0.0f, 0.f, 0.f,
	        -1.0f, -1.0f, 0.0f, 0.f, 1.f,
	         1.0f, -1.0f, 0.0f, 1.f, 1.f,
	         1.0f,  1.0f, 0.0f, 1.f, 0.f,
	};
	/**
	 * Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to vertex 2 and together
	 * cover the quad; onDrawFrame draws all six indices.
	 */
	private final short indexData[] = {
			0, 1, 2, 0, 2, 3
	};
	
	/**
	 * Program handles from linkProgram, valid only in the GL context in which initGl ran.
	 */
	private int yuvProgram;
	private int yuv2rgbProgram;
	private int lumaProgram;

	/**
	 * Attribute and uniform locations, looked up per program in initGl. GL returns -1 for a name a
	 * program lacks, and the yuv2rgb program declares no v_texture, so it gets no V location.
	 */
	private int yuvPositionLoc;
	private int yuvTexCoordLoc;
	private int yuv2rgbPositionLoc;
	private int yuv2rgbTexCoordLoc;
	private int lumaPositionLoc;
	private int lumaTexCoordLoc;

	
	private int yuvMvpLoc;
	private int yuv2rgbMvpLoc;
	private int lumaMvpLoc;

	private int yuvYTextureLoc;
	private int yuvUTextureLoc;
	private int yuvVTextureLoc;
	private int yuv2rgbYTextureLoc;
	private int yuv2rgbUTextureLoc;
	private int lumaYTextureLoc;
	/**
	 * Texture names, generated once in initGl and reused every frame; onDrawFrame re-specifies
	 * each texture's storage with glTexImage2D on each draw.
	 */
	private int yTextureIds[];
	private int uTextureIds[];
	private int vTextureIds[];
	/**
	 * Framebuffer and renderbuffer names, plus the renderbuffer's queried width and height, all
	 * filled in initGl.
	 */
	private IntBuffer frameBufferIds;
	private IntBuffer renderBufferIds;

	private IntBuffer renderWidthBuffer;
	private IntBuffer renderHeightBuffer;
	
	/**
	 * Direct buffers that the GL uploads read from, as GLES20 needs direct buffers for client
	 * data. setVideoChanged allocates them for the current layout and feedFrame fills them; they
	 * stay null until setVideoChanged runs.
	 */
	private ByteBuffer yPlane=null;
	private ByteBuffer uPlane=null;
	private ByteBuffer vPlane=null;
	
	//video parameters
	private int videoRotation = 0;;
	
	/**
	 * Written by feedFrame on the producer side and read by onDrawFrame on the GL thread.
	 */
	boolean frameReady = false;
	
	//colorformat: 0 planar, 2 packed, other semiplanar
	int colorFormat = 0;
	
	/**
	 * Clears the ready flag, so later draws show only the black clear color until feedFrame
	 * supplies a new frame.
	 */
	public void markFrameConsumed()
	{
		frameReady = false;
	}
	
	/**
	 * Copies the quad and index arrays once into native-order direct buffers and rewinds them,
	 * because GL reads a client buffer starting at its position.
	 */
	public VideoRenderer()
	{
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
								.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexData).position(0);
		
		indexBuffer = ByteBuffer.allocateDirect(indexData.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indexData).position(0);
	}
	
	/**
	 * Passes the current colorFormat field through, so the layout stays whatever setVideoChanged
	 * last set; the initial value is 0, planar.
	 */
	public void setVideoParams( int mediaProfileID, int rotation,int videoWidth, int videoHeight){
		setVideoChanged( mediaProfileID,rotation, videoWidth, videoHeight,colorFormat);
	}
	/**
	 * Codec id that selects the draw path; only 4128 takes the luma-program path in onDrawFrame.
	 */
	int videoCodec = 4128;
	/**
	 * Must run before feedFrame, because it allocates the plane buffers. Since it is synchronized,
	 * it cannot swap the buffers while feedFrame or onDrawFrame is using them.
	 */
	public synchronized void setVideoChanged( int mediaProfileID,  int rotation, int videoWidth, int videoHeight, int colorFormat) {
		videoRotation = rotation;
		// the codec bits of the media profile select the codec id
		videoCodec = 4128;
		// For example, mediaProfileID 0x2005 masks to 0x2000 = 8192 and gives 8224; any masked
		// value other than 8192 or 12288 keeps 4128.
		switch ( mediaProfileID & 0xF000 )
		{
			case 8192:
				videoCodec = 8224;
				break;
			case 12288:
				videoCodec = 12320;
				break;
		}
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		DLog.log("OpenGRenderer", "setVideoChanged mediaProfileID : "+mediaProfileID+" videoWidth : "+videoWidth+" videoHeight : "+videoHeight+" videoCodec : "+videoCodec);
		
		this.colorFormat = colorFormat;
		DLog.log("OpenGRenderer","#Video setVideoChanged videoCodec : "+videoCodec+" videoRotation : "+videoRotation
		+" videoWidth : "+videoWidth+" videoHeight : "+videoHeight+" colorFormat : "+colorFormat);
		// Planar 4:2:0: for 640x480, ySize = 307200 and chromaSize = 76800, giving separate U and
		// V buffers of 76800 bytes each.
		if(colorFormat==0)// YUV420
		{
			ySize = this.videoWidth*this.videoHeight;
			chromaSize = ySize/4;
			yPlane = ByteBuffer.allocateDirect(ySize);
			uPlane = ByteBuffer.allocateDirect(chromaSize);
			vPlane = ByteBuffer.allocateDirect(chromaSize);
			yPlane.clear();
			uPlane.clear();
			vPlane.clear();
			uCopy = new byte[chromaSize];
			vCopy = new byte[chromaSize];
		}
		else
		{
			// Packed layout: four bytes per pixel in one buffer, so 640x480 needs 1228800 bytes.
			// uPlane, vPlane and chromaSize keep their earlier values.
			if(colorFormat==0x02)// packed, 4 bytes per pixel
			{
				ySize = this.videoWidth * this.videoHeight * 4;
				yPlane = ByteBuffer.allocateDirect(ySize);
				yPlane.clear();
				yPlane.position(0);
			}
			else// YUV420SP
			{
				// Semiplanar layout: a Y buffer as in the planar case, then one buffer of
				// interleaved chroma pairs, 153600 bytes for 640x480.
				ySize = this.videoWidth*this.videoHeight;
				chromaSize = ySize/4;
				yPlane = ByteBuffer.allocateDirect(ySize);
				uPlane = ByteBuffer.allocateDirect(chromaSize*2);
				yPlane.clear();
				uPlane.clear();
				frameCopy = new byte[ySize];
				uCopy = new byte[chromaSize*2];
			}
		}
	}
	
	/**
	 * Byte counts of the luma (or whole packed) plane and of one chroma plane, set by
	 * setVideoChanged; feedFrame uses them to slice each input frame.
	 */
	int ySize=0;
	int chromaSize=0;

    /**
     * Heap arrays that each frame's chroma bytes pass through on their way into uPlane and vPlane.
     */
    byte[] frameCopy=null;
    byte[] uCopy=null;
    byte[] vCopy=null;

    public int getColorFormat(){
        return this.colorFormat;
    }

    public int getVideoHeight(){
        return this.videoHeight;
    }

    public int getVideoRotation(){
        return this.videoRotation;
    }

    public int getVideoWidth(){
        return this.videoWidth;
    }

	/**
	 * Copies one frame from input into the plane buffers and marks it ready. A frame shorter than
	 * the layout needs is dropped without touching frameReady, so the previous frame keeps
	 * showing.
	 */
	public synchronized void feedFrame(byte[] input,int len)
	{
		if(colorFormat==0)//YUV420
		{
			// Needs ySize + 2*chromaSize bytes. For 640x480 that is 460800, with U starting at
			// offset 307200 and V at offset 384000.
			if(len<ySize+chromaSize+chromaSize)
				return;
			frameReady = true;
			yPlane.put(input, 0, ySize );
			// Each put advances the buffer position; rewinding to 0 makes the next put and the GL
			// upload both start at the first byte.
			yPlane.position(0);
			System.arraycopy( input, ySize, uCopy, 0, chromaSize );
			uPlane.put( uCopy );
			uPlane.position(0);
			System.arraycopy( input, ySize+chromaSize, vCopy, 0, chromaSize );
			vPlane.put( vCopy );
			vPlane.position(0);
		}
		else
		{
			if(colorFormat==0x02)//packed
			{
				// len must not exceed ySize, because ByteBuffer.put throws BufferOverflowException
				// when less space remains than it is given.
				yPlane.put( input, 0, len);
				yPlane.position(0);
				frameReady = true;
			}
			else
			{//YUV420SP
				// Here the chroma is one interleaved block of 2*chromaSize bytes, so the planar
				// total applies as well.
				if(len<ySize+chromaSize+chromaSize)
					return;
				frameReady = true;
				yPlane.put(input, 0, ySize );
				yPlane.position(0);
				// Copies the interleaved block as it is; the yuv2rgb shader reads the first byte
				// of each pair as U and the second as V.
				System.arraycopy( input, ySize, uCopy, 0, chromaSize*2 );
				uPlane.put( uCopy );
				uPlane.position(0);
			}
		}
	}
	
	/**
	 * Runs on the GL thread, and holding the renderer lock keeps feedFrame from rewriting a plane
	 * during an upload. It clears to black first, so the surface stays black when no frame is
	 * ready.
	 */
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
 		gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
		
		if(!frameReady)
			return;

		// Codec 4128 uses the luma program with an RGBA upload of yPlane, whatever colorFormat is;
		// any other codec chooses a program by colorFormat.
		if(videoCodec == 4128)
		{
			if(frameReady && yPlane!=null)
			{
				GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glUseProgram( lumaProgram );
				
				// Datas for the position information
				vertexBuffer.position(0);
				// Both attributes read the same interleaved buffer with a 20-byte stride. The
				// position starts at float 0 with 3 components, and the texture coordinate starts
				// at float 3 with 2 components.
				GLES20.glVertexAttribPointer( lumaPositionLoc, 3, GLES20.GL_FLOAT, false,
											   5 * 4, vertexBuffer );
				// Datas for texture coordinate
				vertexBuffer.position(3);
				GLES20.glVertexAttribPointer( lumaTexCoordLoc, 2, GLES20.GL_FLOAT, false,
											   5 * 4, vertexBuffer );
				// Attribute Enable
				GLES20.glEnableVertexAttribArray( lumaPositionLoc );
				GLES20.glEnableVertexAttribArray( lumaTexCoordLoc );
				// Upload the matrix to the model
				uploadMvpMatrix(lumaMvpLoc, this.videoWidth, this.videoHeight, this.videoRotation);
				GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0]);
				// Reads videoWidth*videoHeight*4 bytes from yPlane, which is the size
				// setVideoChanged allocates for the packed layout.
				GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, videoWidth,
									  videoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
									  yPlane);
				// Set texture parameters
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
										 GLES20.GL_LINEAR );
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
										 GLES20.GL_LINEAR );
				GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
										 GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
										 GLES20.GL_CLAMP_TO_EDGE );
				// Attach fragment shader texture with fragment shader "y_texture" uniform
				GLES20.glUniform1i( lumaYTextureLoc, 0);
			}
		}
		else
		{
			if(frameReady && yPlane!=null)
			{
				if(this.colorFormat==0)// YUV420
				{
					GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
					GLES20.glUseProgram( yuvProgram );
					
					// Datas for the position information
					vertexBuffer.position(0);
					GLES20.glVertexAttribPointer( yuvPositionLoc, 3, GLES20.GL_FLOAT, false,
												   5 * 4, vertexBuffer );
					// Datas for texture coordinate
					vertexBuffer.position(3);
					GLES20.glVertexAttribPointer( yuvTexCoordLoc, 2, GLES20.GL_FLOAT, false,
												   5 * 4, vertexBuffer );
					// Attribute Enable
					GLES20.glEnableVertexAttribArray( yuvPositionLoc );
					GLES20.glEnableVertexAttribArray( yuvTexCoordLoc );
					// Upload the matrix to the model
					uploadMvpMatrix(yuvMvpLoc, this.videoWidth, this.videoHeight, this.videoRotation);
					GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0]);
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth,
										  videoHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
										  yPlane);
					// Set texture parameters
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
											 GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
											 GLES20.GL_CLAMP_TO_EDGE );
					// Attach fragment shader "y_texture" uniform to the texture
					GLES20.glUniform1i( yuvYTextureLoc, 0);
					// U is bound to unit 1 and V to unit 2. Each glUniform1i value must match its
					// unit, or the shader samples the wrong plane; uniforms also apply only to the
					// program made current by glUseProgram above.
					GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, vTextureIds[0]);
					// Chroma is half size in each direction. Rows of videoWidth/2 bytes are tightly
					// packed; initGl sets the unpack alignment to 1 for the rows to line up.
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth/2,
										  videoHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
										  vPlane);
					// Set texture parameters
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
											 GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
											 GLES20.GL_CLAMP_TO_EDGE );
					// Attach fragment shader "v_texture" uniform to the texture
					GLES20.glUniform1i( yuvVTextureLoc, 2);
					GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, uTextureIds[0]);
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth/2,
										  videoHeight/2, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
										  uPlane);
					// Set texture parameters
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
											 GLES20.GL_LINEAR );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
											 GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
											 GLES20.GL_CLAMP_TO_EDGE );
					// Attach fragment shader "u_texture" uniform to the texture
					GLES20.glUniform1i( yuvUTextureLoc, 1);
				}
				else
				{
					GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);
					GLES20.glUseProgram( yuv2rgbProgram );

					// Datas for the position information
					vertexBuffer.position(0);
					GLES20.glVertexAttribPointer( yuv2rgbPositionLoc, 3, GLES20.GL_FLOAT, false,
							5 * 4, vertexBuffer );
					// Datas for texture coordinate
					vertexBuffer.position(3);
					GLES20.glVertexAttribPointer( yuv2rgbTexCoordLoc, 2, GLES20.GL_FLOAT, false,
							5 * 4, vertexBuffer );
					// Attribute Enable
					GLES20.glEnableVertexAttribArray( yuv2rgbPositionLoc );
					GLES20.glEnableVertexAttribArray( yuv2rgbTexCoordLoc );
					// Upload the matrix to the model
					uploadMvpMatrix(yuv2rgbMvpLoc, this.videoWidth, this.videoHeight, this.videoRotation);
					GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, yTextureIds[0]);
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, videoWidth,
							videoHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
							yPlane);
					// Set texture parameters
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
							GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
							GLES20.GL_LINEAR );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
							GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
							GLES20.GL_CLAMP_TO_EDGE );
					// Attach fragment shader "y_texture" uniform to the texture
					GLES20.glUniform1i( yuv2rgbYTextureLoc, 0);
					GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
					GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, uTextureIds[0]);
					// Two bytes per texel: for 640x480, 320x240 texels read all 153600 interleaved
					// chroma bytes, the first byte of each pair into the luminance (.r) channel
					// and the second into alpha (.a).
					GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, videoWidth/2,
							videoHeight/2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE,
							uPlane);
					// Set texture parameters
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
							GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
							GLES20.GL_LINEAR );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
							GLES20.GL_CLAMP_TO_EDGE );
					GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
							GLES20.GL_CLAMP_TO_EDGE );
					// Attach fragment shader "u_texture" uniform to the texture
					GLES20.glUniform1i( yuv2rgbUTextureLoc, 1);
				}
			}
		}
		
		//draw the rectangle
		GLES20.glDrawElements( GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer );
	}
	
	/**
	 * Reused by uploadMvpMatrix on every draw to hold the combined matrix.
	 */
	private Matrix4 mvpMatrix = new Matrix4();

	/**
	 * Creates every GL object for the current context: an offscreen framebuffer whose renderbuffer
	 * is sized to the video dimensions known at that moment, the three programs with their
	 * locations, and the three texture names.
	 */
	private void initGl()
	{
		String vertexSrc = vertexSource();
		String yuvFragSrc = yuvFragmentSource();
		String yuv2rgbFragSrc = yuv2rgbFragmentSource();
		String lumaFragSrc = lumaFragmentSource();
		frameBufferIds = IntBuffer.allocate(1);
		renderBufferIds = IntBuffer.allocate(1);
		GLES20.glEnable( GLES20.GL_TEXTURE_2D );
		GLES20.glGenFramebuffers(1, frameBufferIds);
		GLES20.glGenRenderbuffers(1, renderBufferIds);
		GLES20.glActiveTexture( GLES20.GL_ACTIVE_TEXTURE );
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferIds.get(0));
		GLES20.glClear(0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferIds.get(0));
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, videoWidth, videoHeight);
		renderWidthBuffer = IntBuffer.allocate(1);
		renderHeightBuffer = IntBuffer.allocate(1);
		GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_WIDTH, renderWidthBuffer);//width
		GLES20.glGetRenderbufferParameteriv(GLES20.GL_RENDERBUFFER, GLES20.GL_RENDERBUFFER_HEIGHT, renderHeightBuffer);//height

		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, renderBufferIds.get(0));

		// Rebinds the default framebuffer so that onDrawFrame draws to the window surface rather
		// than to the offscreen one.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glClear(0);
		// All three programs share one vertex source, but each is linked separately and so has its
		// own attribute and uniform locations.
		yuvProgram = linkProgram( vertexSrc, yuvFragSrc);
		yuv2rgbProgram = linkProgram(vertexSrc, yuv2rgbFragSrc);
		lumaProgram = linkProgram(vertexSrc, lumaFragSrc);
		
		yuvPositionLoc = GLES20.glGetAttribLocation( yuvProgram, "a_position" );
		yuvTexCoordLoc = GLES20.glGetAttribLocation( yuvProgram, "a_texCoord" );

		yuv2rgbPositionLoc = GLES20.glGetAttribLocation(yuv2rgbProgram, "a_position");
		yuv2rgbTexCoordLoc = GLES20.glGetAttribLocation(yuv2rgbProgram, "a_texCoord");

		lumaPositionLoc = GLES20.glGetAttribLocation(lumaProgram, "a_position");
		lumaTexCoordLoc = GLES20.glGetAttribLocation(lumaProgram, "a_texCoord");

		yuvMvpLoc = GLES20.glGetUniformLocation( yuvProgram, "u_mvpMatrix" );
		yuv2rgbMvpLoc = GLES20.glGetUniformLocation( yuv2rgbProgram, "u_mvpMatrix" );
		lumaMvpLoc = GLES20.glGetUniformLocation( lumaProgram, "u_mvpMatrix" );

		GLES20.glEnable( GLES20.GL_TEXTURE_2D );
		yuvYTextureLoc = GLES20.glGetUniformLocation( yuvProgram, "y_texture" );
		yuv2rgbYTextureLoc = GLES20.glGetUniformLocation( yuv2rgbProgram, "y_texture" );
		lumaYTextureLoc = GLES20.glGetUniformLocation(lumaProgram, "y_texture");
		yTextureIds = new int[1];
		GLES20.glGenTextures( 1, yTextureIds, 0);
		GLES20.glEnable( GLES20.GL_TEXTURE_2D );
		yuvUTextureLoc = GLES20.glGetUniformLocation( yuvProgram, "u_texture");
		yuv2rgbUTextureLoc = GLES20.glGetUniformLocation( yuv2rgbProgram, "u_texture");
		uTextureIds = new int[1];
		GLES20.glGenTextures(1, uTextureIds, 0);
		GLES20.glEnable( GLES20.GL_TEXTURE_2D );
		yuvVTextureLoc = GLES20.glGetUniformLocation( yuvProgram, "v_texture");
		vTextureIds = new int[1];
		GLES20.glGenTextures(1, vTextureIds, 0);
		// The planes' rows are tightly packed, so every upload reads them with alignment 1.
		GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1 );
		
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}
	/**
	 * Sizes the viewport to the whole surface and clears the ready flag, so only the clear color
	 * shows until feedFrame delivers another frame.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		DLog.log("OpenGRenderer","onSurfaceChanged");
		GLES20.glActiveTexture(GLES20.GL_ACTIVE_TEXTURE);
		GLES20.glViewport( 0, 0, width, height );
		
		frameReady = false;
	}
	/**
	 * Runs on the GL thread whenever a context is created, including after a lost context, so
	 * initGl rebuilds every program, texture and buffer name.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		DLog.log("OpenGRenderer","onSurfaceCreated");
		initGl();
	}

}
