/*
 * Draws one bitmap as a textured quad on a GLSurfaceView, using OpenGL ES 2 shaders when the
 * version is 2 and the GL10 fixed pipeline otherwise. onSurfaceCreated chooses the Helper and
 * creates the texture, so it must run before any frame is drawn. Each onDrawFrame binds the
 * texture and calls the subclass's updateImage. That method can call setTexImage to copy a bitmap
 * into a power-of-two canvas, upload it, and rebuild the quad's coordinates. The frame then draws
 * the quad at mDstRect, the surface-pixel rectangle shared with both helpers.
 */
package jp.co.dradania.exilimconnect.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLTextureDrawer implements GLSurfaceView.Renderer {
	private static final boolean USE_OES = false; //GLES10.GL_OES_EGL_image_external

	private static final String TAG = "GLTextureDrawer";

	/**
	 * The texture side starts at TEX_SIZE and doubles until the bitmap fits, so it is always a
	 * power of two.
	 */
	private static final boolean POWER_OF_2_TEX_SIZE = true;
	private static final int TEX_SIZE = 512;

	protected int mSerfaceWidth;
	protected int mSerfaceHeight;

	private int mTextureId;
	private int mTexSize;
	private Bitmap mTexBitmap;
	private Canvas mTexCanvas;

	protected int[] mSrcRect = new int[4];
	/**
	 * Holds left, top, width and height in surface pixels, with top measured down from the top
	 * edge.
	 */
	protected float[] mDstRect = new float[4];

	/**
	 * A value of 2 selects the GLES20 path; any other value uses the GL10 calls.
	 */
	protected int mVersion;

	public GLTextureDrawer(int version) {
		super();

		mVersion = version;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The texture is bound before updateImage, so the texImage2D call in setTexImage uploads
		// into mTextureId.
		if (mVersion == 2) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		} else {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		}

		updateImage(gl);

		mHelper.drawTex(gl, mDstRect[0], mDstRect[1], 0, mDstRect[2], mDstRect[3]);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mSerfaceWidth = width;
		mSerfaceHeight = height;
		// ES 2 has no projection here, because Helper2 puts its vertices straight into clip space.
		// The GL10 branch sets up a pixel ortho projection with y pointing up.
		if (mVersion == 2) {
			GLES20.glViewport(0, 0, width, height);
		} else {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluOrtho2D(gl, 0f, width, 0f, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mVersion == 2) {
			// Helper2 compiles and links shaders in its constructor, which needs the current GL
			// context, so it is built here on the GL thread.
			mHelper = new Helper2();
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glDisable(GLES20.GL_DITHER);
			GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		} else {
			mHelper = new Helper1();
			gl.glClearColor(0, 0, 0, 1f);
			gl.glDisable(GL10.GL_DITHER);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

		createTexture(gl);
	}

	/**
	 * Runs once per frame with the texture bound on unit 0; subclasses call setTexImage from here
	 * when they have a new bitmap.
	 */
	protected abstract void updateImage(GL10 gl);

	protected void setTexImage(GL10 gl, Bitmap bitmap, RectF dstRect) {
		mDstRect[0] = dstRect.left;
		mDstRect[1] = dstRect.top;
		mDstRect[2] = dstRect.width();
		mDstRect[3] = dstRect.height();

		// The texture bitmap is reallocated only when none exists or the bitmap no longer fits,
		// and it never shrinks. For example, 600x400 grows 512 to 1024. A 3000-pixel side goes
		// 512, 1024, 2048, 4096, which is over 2048, so the method returns without uploading. By
		// then mDstRect has already been updated.
		if (mTexBitmap == null ||
				(POWER_OF_2_TEX_SIZE
						? (mTexSize < bitmap.getWidth() || mTexSize < bitmap.getHeight())
						: false)) {
			int texSize = TEX_SIZE;
			while (POWER_OF_2_TEX_SIZE &&
					(texSize < bitmap.getWidth() || texSize < bitmap.getHeight())) {
				texSize *= 2;
			}
			if (POWER_OF_2_TEX_SIZE && texSize > 2048) {
				return;
			}
			mTexSize = texSize;
			mTexBitmap = Bitmap.createBitmap(mTexSize, mTexSize, Bitmap.Config.ARGB_8888);
			mTexCanvas = new Canvas(mTexBitmap);
		}

		// The bitmap is drawn at the top-left corner and the canvas is not cleared first, so
		// texels outside it keep earlier content. The texture coordinates sample only the bitmap's
		// area.
		mTexCanvas.drawBitmap(bitmap, 0, 0, null);

		// Uploads the whole mTexSize square, at level 0, to whichever texture is currently bound.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTexBitmap, 0);

		// Only ES 2 needs clip-space vertices; Helper1 places its fixed unit quad with matrices in
		// drawTex.
		if (mVersion == 2) {
			mHelper.createVerteces(mDstRect[0], mDstRect[1], mDstRect[2], mDstRect[3],
					mSerfaceWidth, mSerfaceHeight);
		}
		// For example, a 600x400 bitmap in a 1024 texture gives ratios of about 0.586 and 0.391.
		mHelper.createTexCoords(bitmap.getWidth(), bitmap.getHeight(), mTexSize);
	}

	/**
	 * Generates one texture name and binds it to unit 0 with linear filtering and repeat wrapping.
	 * ES 2 allows GL_REPEAT here because setTexImage only produces power-of-two sizes.
	 */
	private void createTexture(GL10 gl) {
		int[] textures = new int[1];
		if (mVersion == 2) {
			GLES20.glGenTextures(1, textures, 0);
		} else {
			gl.glGenTextures(1, textures, 0);
		}
		mTextureId = textures[0];
		if (mVersion == 2) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
					GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
					GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR);
		} else {
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		}
	}

	/**
	 * Owns the vertex and texture coordinate buffers for a four-vertex triangle strip, and caches
	 * the last edges and ratios so the buffers are rebuilt only when those change.
	 */
	private abstract class Helper {
		private float mLeft, mTop, mRight, mBottom;
		protected float mHRatio, mVRetio;

		/**
		 * Strip order is bottom-left, top-left, bottom-right, top-right.
		 */
		protected final float[] VERTECES = {
				-1, -1, 0,
				-1, 1, 0,
				1, -1, 0,
				1, 1, 0
		};
		protected FloatBuffer mVertexBuffer;

		/**
		 * v is flipped so the bitmap's top row (v=0) lands on the top vertices.
		 */
		protected final float[] TEXCOORDS = {
				0, 1,
				0, 0,
				1, 1,
				1, 0
		};
		protected FloatBuffer mTexcoordBuffer;

		public Helper() {
			mVertexBuffer = createBuffer(VERTECES);
			mTexcoordBuffer = createBuffer(TEXCOORDS);
		}

		public abstract void drawTex(GL10 gl, float x, float y, float z, float w, float h);

		public void createVerteces(float x, float y, float w, float h, int sw, int sh) {

			// Maps pixels to the -1..1 range. For example, x=100, w=200 and sw=400 give left -0.5
			// and right 0.5. Negating y turns y=0 (top=-1) into clip-space top 1.
			float left = ((x) / sw) * 2f - 1f;
			float top = ((y) / sh) * 2f - 1f;
			float right = ((x + w) / sw) * 2f - 1f;
			float bottom = ((y + h) / sh) * 2f - 1f;

			top = -top;
			bottom = -bottom;

			// Allocates a new direct buffer only when an edge has changed since the last call.
			if (left != mLeft || top != mTop || right != mRight || bottom != mBottom) {
				mLeft = left;
				mTop = top;
				mRight = right;
				mBottom = bottom;

				float[] vertexs = {
						mLeft, mBottom, 0,
						mLeft, mTop, 0,
						mRight, mBottom, 0,
						mRight, mTop, 0
				};

				mVertexBuffer = createBuffer(vertexs);
			}
		}

		/**
		 * Ratios are the share of the texture that the bitmap covers, and they become the largest
		 * u and v in the strip.
		 */
		public void createTexCoords(int w, int h, int tex) {
			float hRatio = (float) w / tex;
			float vRatio = (float) h / tex;

			if (hRatio != mHRatio || vRatio != mVRetio) {
				mHRatio = hRatio;
				mVRetio = vRatio;

				float[] texCoords = {
						0, vRatio,
						0, 0,
						mHRatio, vRatio,
						mHRatio, 0
				};
				mTexcoordBuffer = createBuffer(texCoords);
			}
		}

		protected FloatBuffer createBuffer(float[] vertexs) {
			FloatBuffer buffer;
			// Four bytes per float in native byte order, as GL reads them. Position is reset to 0
			// so drawing reads from the first element.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexs.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			buffer = byteBuffer.asFloatBuffer();
			buffer.put(vertexs).position(0);

			return buffer;
		}

		/**
		 * Logs any compiler info log. Returns the shader handle, or -1 after deleting the shader
		 * if compilation failed.
		 */
		protected int compileShader(int shaderType, String source) {

			int shader = GLES20.glCreateShader(shaderType);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] logLength = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
			if (logLength[0] > 0) {
				String log = GLES20.glGetShaderInfoLog(shader);
				Log.e(TAG, "Shader compile log:" + log);
			}
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				Log.e(TAG, "Couldn't compile shader");
				GLES20.glDeleteShader(shader);
				shader = -1;
			}
			return shader;
		}
	}

	private Helper mHelper;

	/**
	 * Draws the unit quad through the GL10 modelview matrix, using the pixel projection from
	 * onSurfaceChanged.
	 */
	private class Helper1 extends Helper {
		private Helper1() {
			super();
		}

		@Override
		public void drawTex(GL10 gl, float x, float y, float z, float w, float h) {
			// The modelview matrix is reset each frame so transforms do not build up across
			// frames.
			gl.glMatrixMode(GL10.GL_MODELVIEW);

			gl.glLoadIdentity();

			// Transforms apply to vertices in reverse order. Translating by (1,1) gives 0..2,
			// scaling gives 0..w and 0..h, and this call then offsets by x and by the surface
			// height less y+h, because y is measured from the top. For example,
			// w=200 gives a quad from x to x+200.
			gl.glTranslatef(x, mSerfaceHeight - y - h, z);

			gl.glScalef(w / 2f, h / 2f, 1);

			gl.glTranslatef(1, 1, 0);

			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexcoordBuffer);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
			// VERTECES.length / 3 gives the 4 vertices of the strip.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTECES.length / 3);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
	}

	/**
	 * Draws with a minimal shader pair, using the clip-space vertices from createVerteces.
	 */
	private class Helper2 extends Helper {
		/**
		 * Position passes through unchanged because createVerteces already produces clip
		 * coordinates.
		 */
		private static final String VERTEX_SHADER =
				"attribute vec4 position;" +

						"attribute vec2 texcoord;" +
						"" +
						"varying vec2 texcoordVarying;" +
						"void main()" +
						"{" +
						"gl_Position = position;" +
						"texcoordVarying = texcoord;" +
						"}";

		private static final String FRAGMENT_SHADER =
				"precision mediump float;" +
						"" +
						"varying vec2 texcoordVarying;" +
						"uniform sampler2D texture;" +

						"void main()" +
						"{" +
						"gl_FragColor = texture2D(texture, texcoordVarying);" +
						"}";

		private int mProgram;

		private int mShPosition, mShTexcoord;
		private int mShTexture;

		public Helper2() {
			super();
			int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
			int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);


			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vertex);
			GLES20.glAttachShader(mProgram, fragment);
			GLES20.glLinkProgram(mProgram);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "Could not link program: ");
				Log.e(TAG, GLES20.glGetProgramInfoLog(mProgram));
				GLES20.glDeleteProgram(mProgram);
				mProgram = 0;
			}

			mShPosition = GLES20.glGetAttribLocation(mProgram, "position");
			mShTexcoord = GLES20.glGetAttribLocation(mProgram, "texcoord");
			mShTexture = GLES20.glGetUniformLocation(mProgram, "texture");

			// The program is made current once, here. drawTex never calls glUseProgram, so it
			// relies on the program staying current.
			GLES20.glUseProgram(mProgram);
		}

		@Override
		public void drawTex(GL10 gl, float x, float y, float z, float w, float h) {
			// Points the sampler at texture unit 0, where onDrawFrame binds mTextureId.
			GLES20.glUniform1i(mShTexture, 0);

			GLES20.glEnableVertexAttribArray(mShTexcoord);
			GLES20.glVertexAttribPointer(mShTexcoord, 2, GLES20.GL_FLOAT, false, 0, mTexcoordBuffer);

			GLES20.glEnableVertexAttribArray(mShPosition);
			GLES20.glVertexAttribPointer(mShPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			GLES20.glDisableVertexAttribArray(mShPosition);
			GLES20.glDisableVertexAttribArray(mShTexcoord);
		}
	}
}
