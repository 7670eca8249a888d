package com.talbevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

/** Host commands for the launcher's options menu and the phone's wallpaper. */
final class ThemeCommands {

	private ThemeCommands() {
	}

	/** `menu [item]`: the activity's options menu (the menu key); lists the items, or selects the one titled so. */
	static void menu(Activity a, String item) {
		// A fresh menu on every call. Prepare follows create, in the order the framework uses
		// before showing a menu.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem m = menu.getItem(i);
			if (item == null)
				System.out.println("menu item " + m.getTitle());
			else if (m.getTitle().toString().equalsIgnoreCase(item)) {
				// Prints the boolean onMenuItemSelected returns, whether the item was handled.
				System.out.println("menu " + m.getTitle() + ": " + a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m));
				return;
			}
		}
		if (item != null)
			System.out.println("no menu item " + item);
	}

	/** `wallpaper [file.png]`: what the WallpaperManager holds (a live component, or the bitmap's size and middle colour). */
	static void wallpaper(Context app, String file) throws Exception {
		WallpaperManager wm = WallpaperManager.getInstance(app);
		WallpaperInfo info = wm.getWallpaperInfo();
		Bitmap b = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// A live wallpaper is reported even when a bitmap is also set.
		if (info != null)
			System.out.println("wallpaper live " + info.getComponent().flattenToShortString());
		else if (b == null)
			System.out.println("wallpaper none");
		else {
			System.out.println("wallpaper static " + b.getWidth() + "x" + b.getHeight()
					+ String.format(" #%06X", b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF));
			if (file != null)
				try (FileOutputStream f = new FileOutputStream(file)) {
					// PNG is lossless, so the quality argument has no effect.
					b.compress(Bitmap.CompressFormat.PNG, 100, f);
				}
		}
	}
}
