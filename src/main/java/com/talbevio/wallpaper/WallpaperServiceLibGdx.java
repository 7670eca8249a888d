package com.talbevio.wallpaper;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.talbevio.ctrairtheme.wallpaper.CTRWallpaperRendererLibGdx;

/** The live wallpaper service: the theme's renderer on libGDX's Android backend. */
public class WallpaperServiceLibGdx extends AndroidLiveWallpaperService {
	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
		// The renderer gets the service as its Context, together with a default configuration.
		initialize(new CTRWallpaperRendererLibGdx(this), new AndroidApplicationConfiguration());
	}
}
