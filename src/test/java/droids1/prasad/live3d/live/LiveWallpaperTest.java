/*
 * Runs the live wallpaper under Robolectric and checks how saved settings, touches, visibility and
 * the main looper's clock reach the FinalRenderer that the engine builds. Each test starts the
 * service as Android would and reads the renderer out of the engine's view by reflection. The
 * tests call renderer callbacks directly on the test thread, so frames happen in step with the
 * assertions. idle advances the main looper's clock so that the image transit fires at known
 * times.
 */
package droids1.prasad.live3d.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import droids1.prasad.live3d.FinalRenderer;
import droids1.prasad.live3d.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperTest.ShadowEngine.class)
public class LiveWallpaperTest {
	/** Answers isPreview(), which reads a host wrapper that Robolectric does not attach. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Static because the shadow instance is created by Robolectric; setUp resets it because
		 * static state outlives a test.
		 */
		static boolean preview;

		@Implementation
		public boolean isPreview() {
			return preview;
		}
	}

	private SharedPreferences prefs;
	private GLWallpaperService.GLEngine engine;
	private FinalRenderer renderer;

	@Before
	public void setUp() {
		ShadowEngine.preview = false;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				GLWallpaperService.SHARED_PREFS_NAME, 0);
	}

	/** Starts the wallpaper as Android does: binds the service, creates its engine and shows it. */
	private void start() throws Exception {
		LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
		engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		// onCreate builds the view and its renderer and applies the saved settings.
		engine.onCreate(engine.getSurfaceHolder());
		// The renderer is a private field of the engine's view, so it is reached through
		// reflection.
		Field field = GLWallpaperService.GLEngine.WallpaperGLSurfaceView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		renderer = (FinalRenderer) field.get(engine.glSurfaceView);
	}

	private void idle(long millis) {
		// Runs each task posted on the main looper that falls due within millis, such as the
		// transit runnable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x) {
		// Down and event times are 0 and y is fixed at 100, so only the action and x vary.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	@Test
	public void startAppliesDefaultsThenSavedSettings() throws Exception {
		start();
		assertEquals(4.1f, renderer.cubesize, 1e-5f);
		assertEquals(0.5f, renderer.cubespeed, 1e-5f);
		assertEquals(0, renderer.rotationAxis);
		assertEquals(15, renderer.delay);
		assertTrue(renderer.autorotation && renderer.showback && !renderer.blending);

		// Settings are read again on the next start; a larger cubesize setting gives a smaller
		// cube, with 50 becoming 2.3.
		prefs.edit().putInt("cubesize", 50).putString("rotation_axis", "Y").commit();
		start();
		assertEquals(2.3f, renderer.cubesize, 1e-5f);
		assertEquals(1, renderer.rotationAxis);
	}

	@Test
	public void framesTurnCubeAboutAxisMoveBackgroundAndLoadNewImage() throws Exception {
		start();
		// Committed after start, so the change must reach the running renderer.
		prefs.edit().putString("rotation_axis", "Z").commit();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		assertEquals(R.drawable.santacla, renderer.loadedImage);
		// Four frames at cubespeed 0.5 turn the cube 2 degrees about Z, and the default background
		// speed of 3 per frame moves the offset to 12.
		for (int i = 0; i < 4; i++)
			renderer.onDrawFrame(null);
		assertArrayEquals(new float[] { 0f, 0f, 2f }, renderer.turned, 1e-5f);
		assertEquals(12f, renderer.backOffset, 1e-5f);

		// Picking an image sets imageid and the change flag; the next frame uploads it and clears
		// the flag, while the turn and scroll stay put.
		prefs.edit().putBoolean("autorotation", false).putBoolean("showback", false)
				.putInt("imageid", R.drawable.snowman).commit();
		renderer.onDrawFrame(null);
		assertArrayEquals(new float[] { 0f, 0f, 2f }, renderer.turned, 1e-5f);
		assertEquals(12f, renderer.backOffset, 1e-5f);
		assertEquals(R.drawable.snowman, renderer.loadedImage);
		assertFalse(renderer.imageChanged);
	}

	@Test
	public void settingChangesReachRunningRenderer() throws Exception {
		start();
		// Speeds and light distance are scaled by a tenth (20 to 2, 7 to 0.7, 40 to 4), cubesize
		// 10 becomes 6.3, and the transit delay comes from the test pattern string.
		prefs.edit().putBoolean("touchrotation", false).putBoolean("blending", true)
				.putInt("cubespeed", 20).putInt("cubesize", 10).putInt("backgroundspeed", 7)
				.putString("livewallpaper_testpattern", "8").putInt("lightdistance", 40)
				.putString("rotation_axis", "y").commit();
		assertFalse(renderer.rotatecubeontouch);
		assertTrue(renderer.blending);
		assertEquals(2f, renderer.cubespeed, 1e-5f);
		assertEquals(6.3f, renderer.cubesize, 1e-5f);
		assertEquals(0.7f, renderer.backspeed, 1e-5f);
		assertEquals(8, renderer.delay);
		assertEquals(4f, renderer.lightdistance, 1e-5f);
		assertEquals(1, renderer.rotationAxis);

		// Lowercase axis letters are accepted, and an unknown letter such as W selects index 2.
		prefs.edit().putString("rotation_axis", "W").commit();
		assertEquals(2, renderer.rotationAxis);
		prefs.edit().putString("rotation_axis", "X").putBoolean("autorotation", false).commit();
		assertEquals(0, renderer.rotationAxis);
		// Turning autorotation off clears both auto-rotation flags.
		assertFalse(renderer.autorotation || renderer.autoRotate);
	}

	@Test
	public void dragTurnsCubeAndPausesAutorotationUntilRelease() throws Exception {
		start();
		touch(MotionEvent.ACTION_DOWN, 100);
		// A 40 pixel drag turns xAngle by 20 degrees and pauses auto-rotation while the screen is
		// touched.
		touch(MotionEvent.ACTION_MOVE, 140);
		assertEquals(20f, renderer.xAngle, 1e-5f);
		assertTrue(renderer.touched);
		assertFalse(renderer.autorotation);
		touch(MotionEvent.ACTION_UP, 140);
		assertTrue(renderer.autorotation);
		assertFalse(renderer.touched);
		touch(MotionEvent.ACTION_DOWN, 100);
		// Cancel ends a drag just as a release does.
		touch(MotionEvent.ACTION_CANCEL, 140);
		assertTrue(renderer.autorotation);
		assertFalse(renderer.touched);

		// With touch rotation off, a drag leaves the angle and auto-rotation alone.
		prefs.edit().putBoolean("touchrotation", false).commit();
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 140);
		assertEquals(20f, renderer.xAngle, 1e-5f);
		assertTrue(renderer.autorotation);
	}

	@Test
	public void transitStepsImageAfterDelayAndPickingImageStopsIt() throws Exception {
		start();
		renderer.onSurfaceCreated(null, null);
		prefs.edit().putBoolean("transitimage", true).commit();
		// Delay 15 gives 1500 ms, so one millisecond short of that the image has not stepped yet.
		idle(1499);
		assertEquals(R.drawable.santacla, renderer.imageid);
		idle(1);
		assertEquals(R.drawable.snowman, renderer.imageid);
		// The step only flags the image; the frame uploads it.
		renderer.onDrawFrame(null);
		assertEquals(R.drawable.snowman, renderer.loadedImage);
		// The cycle wraps back to the first image.
		idle(1500);
		assertEquals(R.drawable.santacla, renderer.imageid);

		// Picking an image stops the transit.
		prefs.edit().putInt("imageid", R.drawable.snowman).commit();
		idle(3000);
		assertEquals(R.drawable.snowman, renderer.imageid);
	}

	@Test
	public void visibilityStartsAndStopsTransitAndDestroyEndsGlThread() throws Exception {
		start();
		// Showing the wallpaper starts the transit under default settings, and hiding it stops the
		// transit.
		engine.onVisibilityChanged(true);
		idle(1500);
		assertEquals(R.drawable.snowman, renderer.imageid);
		engine.onVisibilityChanged(false);
		idle(3000);
		assertEquals(R.drawable.snowman, renderer.imageid);

		// In preview, hiding does not stop the transit, which steps snowman back to santacla.
		ShadowEngine.preview = true;
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		idle(1500);
		assertEquals(R.drawable.santacla, renderer.imageid);

		// GLSurfaceView keeps its GL thread in a private field, read here by reflection.
		Field field = GLSurfaceView.class.getDeclaredField("mGLThread");
		field.setAccessible(true);
		Thread glThread = (Thread) field.get(engine.glSurfaceView);
		assertTrue(glThread.isAlive());
		// After destroy the GL thread ends, setting changes no longer reach the renderer, and the
		// transit no longer steps.
		engine.onDestroy();
		glThread.join(5000);
		assertFalse(glThread.isAlive());
		prefs.edit().putInt("cubespeed", 20).commit();
		assertEquals(0.5f, renderer.cubespeed, 1e-5f);
		idle(1500);
		assertEquals(R.drawable.santacla, renderer.imageid);
	}
}
