/*
 * Runs an OpenGL ES 2.0 live wallpaper whose scene is drawn by a FinalRenderer and tuned from one
 * SharedPreferences file. The engine creates its surface view in onCreate, and the view seeds the
 * renderer from the stored preferences. After that, each preference change is copied into the
 * matching renderer field by the listener. The engine also pauses and resumes the view as
 * visibility changes and passes touches on so they turn the cube. A timed runnable on the
 * renderer's handler is cancelled and posted again at each of these points.
 */
package droids1.prasad.live3d.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import droids1.prasad.live3d.FinalRenderer;
import droids1.prasad.live3d.R;

public abstract  class  GLWallpaperService extends WallpaperService {
	public  static final String SHARED_PREFS_NAME="sampleapp1";

	/**
	 * Registers itself as the preference listener for its whole life and unregisters in onDestroy.
	 */
	public class GLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private SharedPreferences mPrefs;

		public WallpaperGLSurfaceView glSurfaceView;

		private boolean rendererHasBeenSet;
		/**
		 * Tenths of a second between image changes, parsed from the test pattern preference; 5
		 * gives a 500 ms post delay.
		 */
		int delay = 5;
		int imageId = 0;
		boolean runnable_enabled = true;
		
		public int rotationAxis=0;

		GLEngine() {
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Returns at once here, since glSurfaceView is only created in onCreate; the view's
			// constructor does the first read of the preferences.
			onSharedPreferenceChanged(mPrefs, null);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Changes that arrive before the view and renderer exist are dropped, so any key read
			// in the view constructor must stay in sync with this method.
			if (glSurfaceView == null || glSurfaceView.renderer == null)
				return;
			final FinalRenderer renderer = glSurfaceView.renderer;

			if (key.equalsIgnoreCase("touchrotation")) {
				if (sharedPreferences.getBoolean("touchrotation",
						renderer.rotatecubeontouch)) {
					renderer.rotatecubeontouch = true;
				} else {
					renderer.rotatecubeontouch = false;
				}
			} else if (key.equalsIgnoreCase("imageid")) {
				// The pending image runnable is cancelled and imageChanged is cleared before
				// imageid is written, then set again afterwards. If the key is missing, the
				// santacla drawable is used.
				runnable_enabled = false;
				renderer.imageChanged = false;
				renderer.handler.removeCallbacks(renderer.runnable);
				renderer.imageid = sharedPreferences.getInt("imageid",
						R.drawable.santacla);
				Log.d("---Santacla :", R.drawable.santacla + "");
				Log.d("---- Other image :", renderer.imageid + "");
				renderer.imageChanged = true;
			} else if (key.equalsIgnoreCase("autorotation")) {
				if (sharedPreferences.getBoolean("autorotation",
						renderer.autorotation)) {
					renderer.autorotation = true;
					renderer.autoRotate = true;
				} else {
					renderer.autorotation = false;
					renderer.autoRotate = false;
				}
			} else if (key.equalsIgnoreCase("blending")) {
				if (sharedPreferences.getBoolean(key, renderer.blending)) {
					renderer.blending = true;
				} else {
					renderer.blending = false;
				}

				// blending mode has to be changed on the GL thread
				glSurfaceView.queueEvent(new Runnable() {
					
					public void run() {
						renderer.setBlendingMode();
					}
				});
			} else if (key.equalsIgnoreCase("cubespeed")) {
				float cuben = (int) renderer.cubespeed * 10;
				// The preference stores speed times ten as an int, so a stored 5 becomes 0.5 after
				// the divide below.
				cuben = sharedPreferences.getInt(key, (int) cuben);
				cuben = cuben / 10f;
				renderer.cubespeed = cuben;
			} else if (key.equalsIgnoreCase("cubesize")) {
				float cuben = (int) (renderer.cubesize * 10f - 2.3f);
				// The stored int s maps to (50 - s) / 10 + 2.3, so a larger stored value gives a
				// smaller cube. The default of 32 gives 1.8 + 2.3 = 4.1, and 50 gives 2.3.
				cuben = sharedPreferences.getInt(key, (int) cuben + 50);
				cuben = (50 - cuben) / 10f + 2.3f;
				renderer.cubesize = cuben;
			} else if (key.equalsIgnoreCase("showback")) {
				if (sharedPreferences.getBoolean("showback", renderer.showback)) {
					renderer.showback = true;
				} else {
					renderer.showback = false;
				}
			} else if (key.equalsIgnoreCase("backgroundspeed")) {
				float cuben = (int) renderer.backspeed * 10;
				cuben = sharedPreferences.getInt(key, (int) cuben);
				cuben = cuben / 10f;
				renderer.backspeed = cuben;
			} else if (key.equalsIgnoreCase("livewallpaper_testpattern")) {
				// The list value is a numeric string, so "05" parses to 5, and the runnable is
				// later posted after 5 * 100 = 500 ms.
				delay = Integer.valueOf(sharedPreferences.getString(
						"livewallpaper_testpattern", "05"));
				renderer.delay = delay;
			} else if(key.equalsIgnoreCase("rotation_axis")) {
				String ra = sharedPreferences.getString( "rotation_axis", "X");
				// X maps to 0 and Y to 1. Any other string maps to 2.
				if (ra.equalsIgnoreCase("X")) {
					rotationAxis =0;
				}else if(ra.equalsIgnoreCase("Y")){
					rotationAxis =1;
				}else {
					rotationAxis =2;
				}
				renderer.rotationAxis=rotationAxis;
				
			}else if (key.equalsIgnoreCase("transitimage")) {
				runnable_enabled = sharedPreferences.getBoolean("transitimage",
						true);
				if (runnable_enabled) {
					// Removing the runnable before posting keeps at most one timer pending, even
					// when the preference is set again.
					renderer.handler.removeCallbacks(renderer.runnable);
					renderer.handler.postDelayed(renderer.runnable,
							(renderer.delay) * 100);
					runnable_enabled = true;
				} else {
					runnable_enabled = false;
					renderer.handler.removeCallbacks(renderer.runnable);
				}

			}else if (key.equalsIgnoreCase("lightdistance")) {
				float cuben = (int) renderer.lightdistance * 10;
				cuben = sharedPreferences.getInt(key, (int) cuben);
				cuben = cuben / 10f;
				renderer.lightdistance = cuben;
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touch delivery must be on for onTouchEvent below to receive gestures.
			setTouchEventsEnabled(true);
			glSurfaceView = new WallpaperGLSurfaceView(
					GLWallpaperService.this);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			
			// rendererHasBeenSet only becomes true through this engine's setRenderer. The view's
			// constructor calls GLSurfaceView's own setRenderer, so that call does not set the
			// flag.
			if (rendererHasBeenSet) {
				
				boolean changeImage = mPrefs.getBoolean("transitimage", true);
				Integer.valueOf(mPrefs.getString(
						"livewallpaper_testpattern", "05"));
				// On becoming visible, the GL thread resumes, and the image timer restarts only
				// when transitimage is enabled.
				if (visible) { glSurfaceView.onResume();
					glSurfaceView.renderer.handler
							.removeCallbacks(glSurfaceView.renderer.runnable);
					if (changeImage) {
						glSurfaceView.renderer.handler.postDelayed(
								glSurfaceView.renderer.runnable,
								(glSurfaceView.renderer.delay) * 100);
					}
					Log.d("onVisibilityChanged", "started");
				} else {
					// A preview that goes invisible keeps its GL thread and timer running; only
					// the real wallpaper pauses.
					if(!isPreview()){
						
						glSurfaceView.onPause();
						glSurfaceView.renderer.handler
								.removeCallbacks(glSurfaceView.renderer.runnable);
					
					Log.d("onVisibilityChanged", "Paused");
				}
				}

			}

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// The timer is cancelled before the view is torn down, so it cannot fire after
			// destruction.
			glSurfaceView.renderer.handler.removeCallbacks(glSurfaceView.renderer.runnable);
			glSurfaceView.onDestroy();
		}

		protected void setRenderer(GLSurfaceView.Renderer renderer) {
			rendererHasBeenSet = true;
		}

		protected void setEGLContextClientVersion(int version) {

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The view handles the gesture first, then the engine's default handling runs.
			glSurfaceView.onTouchEvent(event);
			super.onTouchEvent(event);
		}

		class WallpaperGLSurfaceView extends GLSurfaceView {

			boolean rotation;
			boolean notset = true;
			private FinalRenderer renderer;
			private float touchedX;
			private float touchedY;

			public WallpaperGLSurfaceView(Context context) {
				super(context);
				// GLSurfaceView requires the client version to be set before setRenderer, so these
				// two lines must stay in this order.
				super.setEGLContextClientVersion(2);
				renderer = new FinalRenderer(this);
				super.setRenderer(renderer);
				renderer.autorotation =mPrefs.getBoolean("autorotation",true);
				renderer.blending = mPrefs.getBoolean("blending",false);
				renderer.rotatecubeontouch =mPrefs.getBoolean("touchrotation",true);
				// These defaults match the listener's formulas. Cube size 32 gives 4.1, speed 5
				// gives 0.5, background 30 gives 3.0 and light distance 25 gives 2.5.
				renderer.cubesize = (50-mPrefs.getInt("cubesize", 32))/ 10f + 2.3f;
				renderer.cubespeed = mPrefs.getInt("cubespeed", 5) / 10f;
				renderer.showback = mPrefs.getBoolean("showback", true);
				renderer.backspeed = mPrefs.getInt("backgroundspeed", 30) / 10f;
				// The default here is "15", which gives 1500 ms. The listener falls back to "05".
				delay = Integer.valueOf(mPrefs.getString(
						"livewallpaper_testpattern", "15"));
				renderer.delay = delay;
				runnable_enabled = mPrefs.getBoolean("transitimage", true);
				renderer.lightdistance=mPrefs.getInt("lightdistance", 25)/10f;
				String ra = mPrefs.getString( "rotation_axis", "X");
				int rotationAxis;
				if (ra.equalsIgnoreCase("X")) {
					rotationAxis =0;
				}else if(ra.equalsIgnoreCase("Y")){
					rotationAxis =1;
				}else {
					rotationAxis =2;
				}
				renderer.rotationAxis=rotationAxis;
			}

			// draw onto the wallpaper's surface instead of a view's own
			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}
				
			public void onDestroy() {
				// Calls GLSurfaceView's window-detach hook, which stops its render thread.
				super.onDetachedFromWindow();
			}
			
			
			@Override
			public void onPause() {
				super.onPause();
				
			}

			@Override
			public void onResume() {
				super.onResume();
				
				
			}

			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Autorotation is captured once per gesture, before ACTION_DOWN turns it off, and
				// ACTION_UP or ACTION_CANCEL restores it.
				if (notset) {
					rotation = renderer.autorotation;
					notset = false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& renderer.rotatecubeontouch) {
					renderer.autorotation = false;
					this.touchedX = event.getX();
					this.touchedY = event.getY();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE
						&& renderer.rotatecubeontouch) {
					// Half of the finger movement in pixels is added to the angles, so a 40 px
					// drag to the right raises xAngle by 20.
					float dx = (event.getX() - touchedX) / 2.0f;
					float dy = (event.getY() - touchedY) / 2.0f;
					renderer.touched = true;
					renderer.xAngle += dx;
					renderer.yAngle += dy;
					// The reference point moves with each event, so each MOVE adds only its change
					// since the last event.
					this.touchedX = event.getX();
					this.touchedY = event.getY();

					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					renderer.autorotation = rotation;
					notset = true;
					renderer.touched = false;
				}
				// Every event is consumed, so the view keeps receiving the rest of the gesture
				// even when touch rotation is off.
				return true;
			}

		}

	}
}
