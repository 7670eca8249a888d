package com.talbevio.settings.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevio.launcher.R;
import com.talbevio.settings.models.Theme;

import java.util.ArrayList;

/** The theme list: each row shows the theme's wallpaper, its title and whether it is locked. */
public class ThemesAdapter extends ArrayAdapter<Theme> {
	private final boolean mLiveOn;

	public ThemesAdapter(Activity activity, ArrayList<Theme> themes, boolean liveOn) {
		super(activity, R.layout.launcher_settings_theme_item, themes);
		mLiveOn = liveOn;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Recycled rows are reused as they are. Every view and the alpha are set again below, so
		// nothing carries over from another theme.
		if (row == null)
			row = View.inflate(getContext(), R.layout.launcher_settings_theme_item, null);
		// A row inflated with a null parent does not apply the layout params of its root in the
		// layout file.
		Theme theme = getItem(position);
		((ImageView) row.findViewById(R.id.theme_wallpaper)).setImageResource(theme.wallpaperRes);
		((TextView) row.findViewById(R.id.theme_title)).setText(theme.title);
		((TextView) row.findViewById(R.id.theme_lock)).setText(theme.locked ? R.string.theme_locked : R.string.theme_unlocked);
		// While the live wallpaper is on, the static wallpapers are shown dimmed.
		row.setAlpha(mLiveOn ? 0.5f : 1f);
		return row;
	}
}
