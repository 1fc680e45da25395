package droids1.prasad.live3d.live;

/**
 * The wallpaper service that Android starts (see AndroidManifest.xml): each engine draws a
 * FinalRenderer scene with OpenGL ES 2.0.
 */
public class LiveWallpaper extends GLWallpaperService {
	@Override
	public Engine onCreateEngine() {
		GLEngine engine = new GLEngine();
		engine.setEGLContextClientVersion(2);
		// the engine's view builds its own FinalRenderer in onCreate; this lets the engine follow
		// visibility
		engine.setRenderer(null);
		return engine;
	}
}
