/*
 * Draws each frame as a full-screen scrolling background and then a cube. Both shapes come from
 * one interleaved vertex buffer and are drawn by one shader program, and its uCube uniform
 * switches between the two looks. onSurfaceCreated must run first: it builds the program, points
 * the attributes into the buffer, looks up the uniforms and uploads both textures. Other code
 * writes the public fields and onDrawFrame reads them each frame; a new image is only flagged
 * through imageid and imageChanged and is uploaded on the next frame. The runnable, posted through
 * the main-looper handler, cycles imageid through IMAGES.
 */
package droids1.prasad.live3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

/**
 * Draws a textured cube, lit by a point light, over a moving background with OpenGL ES 2.0. The
 * wallpaper engine drives it through its public fields.
 */
public class FinalRenderer implements GLSurfaceView.Renderer {
	/** The images that the transit steps through, in order. */
	static final int[] IMAGES = { R.drawable.santacla, R.drawable.snowman };
	/**
	 * The cube's centre sits this far down the negative z axis, inside the 1 to 100 depth range
	 * set in onSurfaceChanged; the light position is measured from it as well.
	 */
	private static final float CUBE_Z = -10f;
	private static final String VERTEX = "uniform mat4 uMVP; uniform mat4 uModel;"
			+ "attribute vec4 aPos; attribute vec3 aNormal; attribute vec2 aTex;"
			+ "varying vec3 vPos; varying vec3 vNormal; varying vec2 vTex;"
			+ "void main() { vPos = vec3(uModel * aPos); vNormal = vec3(uModel * vec4(aNormal, 0.0));"
			+ " vTex = aTex; gl_Position = uMVP * aPos; }";
	// uCube is 1 for the cube, which is lit and half transparent, and 0 for the background,
	// whose texture is shifted by uShift
	private static final String FRAGMENT = "precision mediump float;"
			+ "uniform sampler2D uTex; uniform vec3 uLight; uniform vec2 uShift; uniform float uCube;"
			+ "varying vec3 vPos; varying vec3 vNormal; varying vec2 vTex;"
			+ "void main() { float d = max(dot(normalize(vNormal), normalize(uLight - vPos)), 0.0);"
			+ " vec4 c = texture2D(uTex, vTex + uShift * (1.0 - uCube));"
			+ " gl_FragColor = vec4(c.rgb * mix(1.0, 0.3 + 0.7 * d, uCube), mix(1.0, 0.5, uCube)); }";

	public boolean rotatecubeontouch, autorotation, autoRotate, blending, showback, touched, imageChanged;
	/**
	 * rotationAxis indexes turned, so it must stay 0 to 2 for X, Y or Z; delay counts tenths of a
	 * second between transit steps.
	 */
	public int imageid = R.drawable.santacla, delay, rotationAxis;
	public float cubespeed, cubesize, backspeed, lightdistance, xAngle, yAngle;
	/** Degrees that auto-rotation has turned the cube about X, Y and Z. */
	public final float[] turned = new float[3];
	/** The image that the cube's texture holds. */
	public int loadedImage;
	/** How far the background has moved. */
	public float backOffset;

	public final Handler handler = new Handler(Looper.getMainLooper());
	/** The image transit: steps to the next image and comes again after delay * 100 ms. */
	public final Runnable runnable = new Runnable() {
		public void run() {
			// next stays 0 when imageid is the last entry or is not in IMAGES at all, so the cycle
			// wraps: santacla goes to snowman, and snowman goes back to santacla.
			int next = 0;
			for (int i = 0; i < IMAGES.length - 1; i++) {
				if (IMAGES[i] == imageid)
					next = i + 1;
			}
			imageid = IMAGES[next];
			imageChanged = true;
			// Reposting itself keeps the cycle going until the callback is removed from handler;
			// with delay 15 the next step comes 1500 ms later.
			handler.postDelayed(this, delay * 100);
		}
	};

	private final Resources resources;
	/**
	 * One direct buffer in native order holds the cube and the background, which client-side
	 * vertex arrays read in place.
	 */
	private final FloatBuffer vertices = cube();
	private final float[] projection = new float[16], model = new float[16], mvp = new float[16];
	private int cubeTexture, backTexture, uMVP, uModel, uLight, uShift, uCube;

	public FinalRenderer(GLSurfaceView view) {
		resources = view.getContext().getResources();
	}

	/** 36 vertices of the cube's faces, then 4 of the background, each x y z, normal, s t. */
	private static FloatBuffer cube() {
		// 40 vertices of 8 floats each: 6 faces times 6 corners, plus the 4 background corners.
		float[] v = new float[40 * 8];
		// Two triangles per face, given as corners of a square in the face's own two axes.
		int[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, -1 }, { 1, 1 }, { -1, 1 } };
		int k = 0;
		for (int face = 0; face < 6; face++) {
			// n is the axis that the face is normal to, and a and b are the other two axes in
			// cyclic order, so faces 2 and 3 (n=1) span z and x.
			int n = face / 2, a = (n + 1) % 3, b = (n + 2) % 3;
			float side = face % 2 == 0 ? 1 : -1;
			for (int[] c : corners) {
				// c[0] is mirrored with side so that the texture on the negative face also reads
				// left to right when seen from outside; the normal's other two entries stay 0 from
				// the array's initial values.
				v[k + n] = side;
				v[k + a] = c[0] * side;
				v[k + b] = c[1];
				v[k + 3 + n] = side;
				// Corners from -1 to 1 map to texture coordinates from 0 to 1, with t flipped so
				// that c[1]=1 gives t=0, the bitmap's top row.
				v[k + 6] = (c[0] + 1) / 2f;
				v[k + 7] = (1 - c[1]) / 2f;
				k += 8;
			}
		}
		// These corners are already in clip space, at z .999 just inside the far plane, so with
		// identity matrices the quad fills the screen behind the cube; they are ordered for a
		// triangle strip.
		float[] back = { -1, -1, .999f, 0, 0, 1, 0, 1, 1, -1, .999f, 0, 0, 1, 1, 1,
				-1, 1, .999f, 0, 0, 1, 0, 0, 1, 1, .999f, 0, 0, 1, 1, 0 };
		System.arraycopy(back, 0, v, k, back.length);
		FloatBuffer buffer = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(v).position(0);
		return buffer;
	}

	private static void shader(int program, int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		GLES20.glAttachShader(program, shader);
	}

	/**
	 * offset counts floats into a vertex and the stride of 32 bytes is one vertex of 8 floats; the
	 * buffer position set here is where the pointer starts reading.
	 */
	private void attribute(int program, String name, int size, int offset) {
		int location = GLES20.glGetAttribLocation(program, name);
		vertices.position(offset);
		GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 32, vertices);
		GLES20.glEnableVertexAttribArray(location);
	}

	private void load(int texture, int id, int wrap) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has copied the pixels into the texture, so the bitmap is no longer needed.
		bitmap.recycle();
	}

	private void loadImage() {
		// The flag is cleared and imageid copied before the upload, so loadedImage names the image
		// actually uploaded, and a later change raises the flag again for the next frame.
		imageChanged = false;
		loadedImage = imageid;
		load(cubeTexture, loadedImage, GLES20.GL_CLAMP_TO_EDGE);
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		int program = GLES20.glCreateProgram();
		shader(program, GLES20.GL_VERTEX_SHADER, VERTEX);
		shader(program, GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		attribute(program, "aPos", 3, 0);
		attribute(program, "aNormal", 3, 3);
		attribute(program, "aTex", 2, 6);
		uMVP = GLES20.glGetUniformLocation(program, "uMVP");
		uModel = GLES20.glGetUniformLocation(program, "uModel");
		uLight = GLES20.glGetUniformLocation(program, "uLight");
		uShift = GLES20.glGetUniformLocation(program, "uShift");
		uCube = GLES20.glGetUniformLocation(program, "uCube");
		int[] textures = new int[2];
		GLES20.glGenTextures(2, textures, 0);
		cubeTexture = textures[0];
		backTexture = textures[1];
		// The background repeats so that the scroll shift can wrap; the cube's image is clamped to
		// its edges.
		load(backTexture, R.drawable.background, GLES20.GL_REPEAT);
		loadImage();
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Applies the current blending field once; a later change to it takes effect only when
		// setBlendingMode is called again.
		setBlendingMode();
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// A 45 degree field of view, with near 1 and far 100 bracketing the cube at z -10; the
		// background ignores this projection.
		Matrix.perspectiveM(projection, 0, 45f, (float) width / height, 1f, 100f);
	}

	/** Blending draws the cube translucent: blend on, depth test off. */
	public void setBlendingMode() {
		if (blending) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
	}

	/**
	 * Sets only the uniforms that differ per shape; uShift and uLight are set by onDrawFrame.
	 */
	private void draw(int texture, float[] matrix, float[] modelMatrix, float cube, int mode, int first,
			int count) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniformMatrix4fv(uMVP, 1, false, matrix, 0);
		GLES20.glUniformMatrix4fv(uModel, 1, false, modelMatrix, 0);
		GLES20.glUniform1f(uCube, cube);
		GLES20.glDrawArrays(mode, first, count);
	}

	public void onDrawFrame(GL10 unused) {
		if (imageChanged)
			loadImage();
		if (autorotation)
			turned[rotationAxis] = (turned[rotationAxis] + cubespeed) % 360f;
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (showback) {
			// With backspeed 3, four frames give 12, a shift of 0.012 of the texture width; at
			// 1000 the offset is one full width, so wrapping there does not jump the repeating
			// image.
			backOffset = (backOffset + backspeed) % 1000f;
			GLES20.glUniform2f(uShift, backOffset / 1000f, 0f);
			Matrix.setIdentityM(mvp, 0);
			// Identity is both the MVP and the model matrix, so the quad stays at its clip-space
			// corners.
			draw(backTexture, mvp, mvp, 0f, GLES20.GL_TRIANGLE_STRIP, 36, 4);
		}
		// a larger cubesize draws a larger cube; the light stands lightdistance before its front
		float scale = cubesize / 4f;
		// Applied to a vertex from the last call back to the first: scale, auto-rotation about Z,
		// Y and then X, the drag angles (yAngle about X, xAngle about Y), then the move to CUBE_Z.
		Matrix.setIdentityM(model, 0);
		Matrix.translateM(model, 0, 0f, 0f, CUBE_Z);
		Matrix.rotateM(model, 0, xAngle, 0f, 1f, 0f);
		Matrix.rotateM(model, 0, yAngle, 1f, 0f, 0f);
		Matrix.rotateM(model, 0, turned[0], 1f, 0f, 0f);
		Matrix.rotateM(model, 0, turned[1], 0f, 1f, 0f);
		Matrix.rotateM(model, 0, turned[2], 0f, 0f, 1f);
		Matrix.scaleM(model, 0, scale, scale, scale);
		Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
		// With cubesize 4.1 the scale is 1.025, so the front face sits at z -8.975 and the light
		// at -8.975 plus lightdistance.
		GLES20.glUniform3f(uLight, 0f, 0f, CUBE_Z + scale + lightdistance);
		// Drawn after the background, so with blending on the background shows through the cube's
		// half-transparent faces.
		draw(cubeTexture, mvp, model, 1f, GLES20.GL_TRIANGLES, 0, 36);
	}
}
