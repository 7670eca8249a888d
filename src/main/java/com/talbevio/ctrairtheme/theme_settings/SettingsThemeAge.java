/*
 * Builds the wallpaper settings view: a line of text with the current wallpaper state, a list of
 * themes and a switch between live and static wallpaper. onCreateView inflates the layout, fills
 * the text and the list, wires the switch, and registers a receiver for "ACTION_WALLPAPER_CHANGED"
 * that refreshes the same three views when the wallpaper changes elsewhere. Flipping the switch
 * rebuilds the list for the chosen mode and broadcasts "LAUNCHER_SET_WALLPAPER" with the package
 * name and type, plus the current wallpaper index when static is chosen. The receiver is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package com.talbevio.ctrairtheme.theme_settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.talbevio.analytics.TrackingHelper;
import com.talbevio.ctrairtheme.R;
import com.talbevio.launcher.Launcher;
import com.talbevio.settings.adapters.ThemesAdapter;
import com.talbevio.settings.fragments.SettingsThemeAgeFragment;
import com.talbevio.settings.models.Theme;
import com.talbevio.wallpaper.WallpaperHelper;
import com.talbevio.wallpaper.WallpaperSetter;

import java.util.ArrayList;

public class SettingsThemeAge extends SettingsThemeAgeFragment {
    private View mRootView = null;
    Activity mContext;
    /**
     * A new instance is made on every onCreateView and kept here, so onDestroyView unregisters
     * exactly the instance that was registered.
     */
    private BroadcastReceiver receiver;
    private boolean isRegistered = false;

    public SettingsThemeAge() {
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.launcher_settings_dialog_theme_age, container, false);
        // A final copy of the inflated root, so the anonymous receiver and switch listeners can
        // reach its child views after onCreateView returns.
        final View rootView = mRootView;

        receiver = new BroadcastReceiver() {
            // Brings the state text, the list and the switch back in line with the wallpaper type
            // reported by WallpaperHelper.
            public void onReceive(Context poContext, Intent intent) {
                String action = intent.getAction();
                if (action.equals("ACTION_WALLPAPER_CHANGED")) {
                    TextView ftvWallpaperState = (TextView) rootView.findViewById(R.id.wallpaper_state);
                    ftvWallpaperState.setText(WallpaperHelper.getWallpaperState(mContext));
                    modifyListView(rootView, WallpaperHelper.isWallpaperType(Launcher.WallpaperType.LIVE));
                    Switch sLiveWallpaper = (Switch) rootView.findViewById(R.id.sw_theme_live);
                    // The listener is detached before setChecked because setChecked fires
                    // OnCheckedChangeListener. Without this, syncing the switch here would send a
                    // new "LAUNCHER_SET_WALLPAPER" broadcast. A fresh listener is attached
                    // afterwards.
                    sLiveWallpaper.setOnCheckedChangeListener(null);
                    sLiveWallpaper.setChecked(WallpaperHelper.isWallpaperType(Launcher.WallpaperType.LIVE));
                    sLiveWallpaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            Intent intent;
                            Log.i("Settings", "live");
                            modifyListView(rootView, b);
                            // The tracking call gets the inverse of the switch state, so it
                            // receives true when static is chosen.
                            TrackingHelper.wallpaperSetOnSettings(Launcher.getInstance(), !b);
                            intent = new Intent("LAUNCHER_SET_WALLPAPER");
                            intent.putExtra("PackageName", mContext.getPackageName());
                            if (b) {
                                intent.putExtra("WallpaperType", "LIVE");
                                ftvWallpaperState.setText(WallpaperHelper.getLiveStateString(getContext()));
                            } else {
                                intent.putExtra("WallpaperType", "STATIC");
                                // Only the static request carries a WallpaperID, the index
                                // returned by WallpaperSetter.getCurrentWallpaperIndex.
                                intent.putExtra("WallpaperID", WallpaperSetter.getCurrentWallpaperIndex(getContext()));
                                ftvWallpaperState.setText(WallpaperHelper.getStaticStateString(getContext()));
                            }
                            getContext().sendBroadcast(intent);
                        }
                    });
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroyView, so a recreated view registers only its
        // own receiver; isRegistered keeps the unregister from running twice or running when
        // registration never happened.
        getContext().registerReceiver(receiver, intentFilter);
        isRegistered = true;

        TextView ftvWallpaperState = (TextView) rootView.findViewById(R.id.wallpaper_state);
        ftvWallpaperState.setText(WallpaperHelper.getWallpaperState(mContext));

        loadThemes();
        modifyListView(rootView, WallpaperHelper.isWallpaperType(Launcher.WallpaperType.LIVE));
        final Switch sLiveWallpaper = (Switch) rootView.findViewById(R.id.sw_theme_live);
        sLiveWallpaper.setTextOff("Off");
        sLiveWallpaper.setTextOn("On");
        // The switch is set before its listener is attached, so showing the initial state sends no
        // broadcast.
        sLiveWallpaper.setChecked(WallpaperHelper.isWallpaperType(Launcher.WallpaperType.LIVE));
        sLiveWallpaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Intent intent;
                Log.i("Settings", "live");
                modifyListView(rootView, b);
                TrackingHelper.wallpaperSetOnSettings(Launcher.getInstance(), !b);
                intent = new Intent("LAUNCHER_SET_WALLPAPER");
                intent.putExtra("PackageName", mContext.getPackageName());
                if (b) {
                    intent.putExtra("WallpaperType", "LIVE");
                    ftvWallpaperState.setText(WallpaperHelper.getLiveStateString(getContext()));
                } else {
                    intent.putExtra("WallpaperType", "STATIC");
                    intent.putExtra("WallpaperID", WallpaperSetter.getCurrentWallpaperIndex(getContext()));
                    ftvWallpaperState.setText(WallpaperHelper.getStaticStateString(getContext()));
                }
                getContext().sendBroadcast(intent);
            }
        });
        return mRootView;
    }

    /**
     * Replaces the list's adapter with a new ThemesAdapter built from loadThemes() and the live
     * flag b. On each call the list is rebuilt from scratch instead of updating the old adapter.
     * When b is false, the current static wallpaper index is also stored in
     * Launcher.mStaticWallpaper.
     */
    private void modifyListView(View rootView, boolean b) {
        ListView lvThemes = (ListView) rootView.findViewById(R.id.lvThemes);
        ArrayList<Theme> themes = loadThemes();
        mThemesAdapter = new ThemesAdapter(getActivity(), themes, b);

        lvThemes.setAdapter(mThemesAdapter);
        if (!b) {
            Launcher.mStaticWallpaper = WallpaperSetter.getCurrentWallpaperIndex(getContext());
        }
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before unregistering, so a second onDestroyView call skips the
        // unregister step.
        if (isRegistered) {
            isRegistered = false;
            getContext().unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }


}
