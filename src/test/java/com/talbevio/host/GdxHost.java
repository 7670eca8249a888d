package com.talbevio.host;

import android.content.Context;
import android.content.ContextWrapper;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * libGDX inside the driver's JVM: the headless backend (natives, Gdx.app), the GL20 stand-in
 * (stubs/java/stubs/gl), files read from the app's assets as on a phone, and a screen whose size and
 * frame time the caller sets. The caller runs the ApplicationListener itself, on its own thread.
 */
public class GdxHost {
	/**
	 * Screen reads these on every call, so a later start or assignment resizes the screen without
	 * a new Graphics.
	 */
	public static int width = 1080, height = 1920;
	public static float delta;

	/**
	 * Sizes and frame time come from the statics; the rest is MockGraphics's.
	 */
	private static class Screen extends MockGraphics {
		@Override public int getWidth() { return width; }
		@Override public int getHeight() { return height; }
		@Override public int getBackBufferWidth() { return width; }
		@Override public int getBackBufferHeight() { return height; }
		@Override public float getDeltaTime() { return delta; }
	}

	public static void start(Context context, int w, int h) {
		width = w;
		height = h;
		// One HeadlessApplication per JVM: a later start keeps it and only replaces graphics, GL
		// and files.
		if (Gdx.app == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.updatesPerSecond = -1; // no render loop of its own
			new HeadlessApplication(new ApplicationAdapter() {}, config);
		}
		// Set after the HeadlessApplication exists, as its constructor installs graphics and files
		// of its own.
		Gdx.graphics = new Screen();
		Gdx.gl = Gdx.gl20 = stubs.gl.PlainGL20.create();
		Gdx.files = new DefaultAndroidFiles(context.getAssets(), new ContextWrapper(context), false) {
			@Override public FileHandle internal(String path) { return new Asset(context, path); }
			// Internal paths asked for by type go through Asset too, so no internal file is opened
			// by descriptor.
			@Override public FileHandle getFileHandle(String path, Files.FileType type) { return type == Files.FileType.Internal ? internal(path) : super.getFileHandle(path, type); }
		};
	}

	/** An asset read as a stream (the backend's own handle asks for a file descriptor, which Robolectric can't close on Java 17). */
	private static class Asset extends FileHandle {
		private final Context context;

		Asset(Context context, String path) {
			super(new File(path), Files.FileType.Internal);
			this.context = context;
		}
		/**
		 * Child, sibling and parent stay Assets, so paths reached from one are read as streams
		 * too.
		 */
		@Override public FileHandle child(String name) { return new Asset(context, new File(file, name).getPath()); }
		@Override public FileHandle sibling(String name) { return parent().child(name); }
		/**
		 * A top-level path's parent is "", the root of the assets.
		 */
		@Override public FileHandle parent() { return new Asset(context, file.getParent() == null ? "" : file.getParent()); }
		@Override public long length() { return 0; }
		@Override public boolean exists() {
			// Exists opens and closes the asset: any failure counts as absent.
			try (InputStream in = read()) { return true; } catch (Exception e) { return false; }
		}
		@Override public InputStream read() {
			try {
				return context.getAssets().open(path());
			} catch (IOException e) {
				// A missing asset throws GdxRuntimeException, as libGDX's own handles do.
				throw new com.badlogic.gdx.utils.GdxRuntimeException("no asset " + path(), e);
			}
		}
	}

	/** The next frame lasts dt seconds. */
	public static void frame(float dt) {
		// The next delta and frame id are what Gdx.graphics reports until frame is called again.
		delta = dt;
		((MockGraphics) Gdx.graphics).incrementFrameId();
	}
}
