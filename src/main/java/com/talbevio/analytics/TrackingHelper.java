/*
 * Sends launcher analytics events to a shared Google Analytics Tracker and, when a resource flag
 * allows it, to Firebase Analytics, where the category name becomes the Firebase event name. The
 * many named helpers each fix a category, action and optional label or value, then pass them to
 * one of the send overloads. Each overload gates on the launcher being the default home app unless
 * forced, and the Tracker path also needs isAllowed, which matches against resource allow-lists.
 * Some helpers also record an EventDetails through EventCollector, and the recommended-app helpers
 * read or update RecommendedLibrary. getCountry does a blocking background lookup that the
 * campaign helpers run on their own threads.
 */
package com.talbevio.analytics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.talbevio.at.api.ClickSource;
import com.talbevio.launcher.LauncherApplication;
import com.talbevio.launcher.R;
import com.talbevio.launcher.categories.AppCategory;
import com.talbevio.launcher.recommended.RecommendedLibrary;
import com.talbevio.settings.CommonLauncher;
import com.talbevio.settings.Settings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingHelper {

    public static final String TAG = TrackingHelper.class.getSimpleName();

    /**
     * Category strings are sent as the hit category and as the Firebase event name; isAllowed
     * compares them case-insensitively against the allowed-categories resource, so renaming one
     * can silently stop its hits reaching the Tracker.
     */
    public static final String CATEGORY_BASIC = "Basic";
    public static final String CATEGORY_SHOP = "Shop";
    public static final String CATEGORY_LAUNCHER = "Launcher";
    public static final String CATEGORY_FIRST_LAUNCH = "First Launch";
    public static final String CATEGORY_MONETIZATION = "Monetisation: Recommended in Allapps";
    public static final String CATEGORY_RECOMMENDED_APP_ALLAPS = "App Conversion allaps";
    public static final String CATEGORY_RECOMMENDED_APP_ALLAPS_ACTION = "App Conversion Action allaps";
    public static final String CATEGORY_RECOMMENDED_APP_WIDGET = "Recommended apps widget";
    public static final String CATEGORY_RECOMMENDED_APP_WIDGET_ACTION = "App conversion in recommended apps widget";
    public static final String CATEGORY_RECOMMENDED_APP_NOTIFICATION = "Monetisation: Recommended in Notifications";
    public static final String CATEGORY_RECOMMENDED_APP_NOTIFICATION_ACTION = "App Conversion in Recommended Notifications";
    public static final String CATEGORY_LEADBOLT = "LeadBolt";
    public static final String CATEGORY_LEADBOLT_ACTION = "LeadBolt Action";
    public static final String CATEGORY_TAPJOY = "TapJoy";
    public static final String CATEGORY_TAPJOY_ACTION = "TapJoy Action";
	public static final String CATEGORY_BLUESTACKS = "BlueStacks";
	public static final String CATEGORY_BLUESTACKS_ACTION = "BlueStacks Action";
    public static final String CATEGORY_APP_CONVERSION = "App Conversion";
    public static final String CATEGORY_APP_CONVERSION_ACTION = "App Conversion Action";
    public static final String CATEGORY_SETTINGS = "Settings";
    public static final String CATEGORY_BEHAVIOR = "Behavior";
    public static final String CATEGORY_BEHAVIOR_ACTION_INSTALL = "Categories by install";
    public static final String CATEGORY_BEHAVIOR_ACTION_WIDGET_SET = "Widgets Set";
    public static final String CATEGORY_BEHAVIOR_ACTION_OLI = "Behavior Action Other Launchers Installed";
    public static final String CATEGORY_BEHAVIOR_ACTION_AIC = "Behavior Action App in Category";
    public static final String CATEGORY_BEHAVIOR_ACTION_WIDGET_REMOVED = "Widgets Removed";
    public static final String CATEGORY_BEHAVIOR_ACTION_CLICK = "Categories by click";
    public static final String CATEGORY_BEHAVIOR_ACTION_LAUNCH = "Categories by launch";
    public static final String CATEGORY_FEED = "Feed";

    public static final String CATEGORY_USER_BEHAVIOR = "User Behavior";

    public static final String CATEGORY_WALLPAPER_USAGE = "Wallpaper Usage";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_PS = "Popup Shown";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_PA = "Popup Action";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_SIS = "Set in Settings";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_SIW = "Set in Widget";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_SLW = "Live Wallpaper";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_SW = "Set Wallpaper";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_WSIS = "Wallpaper Set in settings";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_WSIW = "Wallpaper Set in widget";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_UIS = "Unlock in Settings";
    public static final String CATEGORY_WALLPAPER_USAGE_ACTION_UIW = "Unlock in Widget";


    /**
     * Action and label strings; isAllowed checks actions against the allowed-actions resource in
     * the same case-insensitive way as categories.
     */
    public static final String SETTINGS_EVENT_OPEN = "Theme Settings Opened";
    public static final String EVENT_DEVELOPERS_APP = "TrackedApplicationAndTime";
    public static final String EVENT_AllAppsClick = "AllApps";
    public static final String EVENT_FolderClick = "Folder";
    public static final String EVENT_NEWS_WIDGET = "news widget";
    public static final String EVENT_CLOCK_WIDGET = "clock widget";
    public static final String EVENT_WEATHER_WIDGET = "weather widget";
    public static final String EVENT_VALUE_ON = "on";
    public static final String EVENT_VALUE_OFF = "off";
    public static final String WIDGET_CONVERSION = "Widget Conversion";
    public static final String EVENT_RecommendedClick = "Click";
    public final static String EVENT_RecommendedInstall = "Install";
    public final static String EVENT_RecommendedRun = "Run";
    
    public static final String CCS_EVENT_SHOP_PURCHASE = "ccs.wallaper.shop.purchased";
    public static final String CCS_EVENT_SHOP_SET = "ccs.wallaper.shop.set";
    public static final String CCS_EVENT_SHOP_PURCHASE_INIT = "ccs.wallaper.shop.purchase_initiated";
    public static final String CCS_EVENT_SHOP_SCREEN = "ccs.walls.shop.shown";

    public static final String CCS_EVENT_WALLPAPER_WIDGET = "ccs.wallsad.widget";
    public static final String CCS_EVENT_LAUNCER_SESSION = "Launcher Session";

    public static final String CCS_CATEGORY_WALLPAPER_USAGE = "Wallpapers Usage";
    public static final String CCS_CATEGORY_NEW_WIDGET = "New Widget";
    public static final String CCS_ACTION_LOCK_SCREEN = "Lock Screens set";
    public static final String CCS_EVENT_LOCK_SWIPE = "Swipe";
    public static final String CCS_EVENT_LOCK_PATTERN = "Pattern";
    public static final String CCS_EVENT_LOCK_PHONEDEFAULT = "Native";

    public static final String CCS_EVENT_MORE_SETTINGS = "More Settings";
    public static final String CCS_EVENT_MORE_UPDATE = "css.settings.more.update";
    public static final String CCS_EVENT_MORE_REMOVE = "Remove Theme";
    public static final String CCS_EVENT_MORE_VISITSITE = "css.settings.more.visitsite";
    public static final String CCS_EVENT_MORE_TALBEVIO = "css.settings.more.talbevio";
    public static final String CCS_EVENT_MORE_SOUND = "Sounds";
    public static final String CCS_EVENT_MORE_SOUND_ON = "Sounds on";
    public static final String CCS_EVENT_MORE_SOUND_OFF = "Sounds off";
    public static final String CCS_EVENT_MORE_SORTING = "Sorting";
    public static final String CCS_EVENT_MORE_SORTING_ON = "Sorting on";
    public static final String CCS_EVENT_MORE_SORTING_OFF = "Sorting off";
    public static final String CCS_EVENT_MORE_CHAR_ANIMATION = "css.settings.more.char.animation";

    public static final String CCS_FIRST_LAUNCH_EVENT = "First Launch";
    public static final String CCS_FIRST_LAUNCH_EVENT_WELCOME_SHOWN = "Welcome Shown";
    public static final String CCS_FIRST_LAUNCH_EVENT_WELCOME_PASSED = "Welcome Passed";
    public static final String CCS_FIRST_LAUNCH_EVENT_PERMISSION_SHOWN = "Permission Shown";
    public static final String CCS_FIRST_LAUNCH_EVENT_PERMISSION_PASSED = "Permission Passed";
    public static final String CCS_FIRST_LAUNCH_EVENT_COMPLETE = "Setup Complete";
    public static final String CCS_FIRST_LAUNCH_GAME_LINK_CLICK = "Game Link Click";
    public static final String CCS_FIRST_LAUNCH_CLOSE_TUTORIAL = "Succes Screen Close";

    /**
     * Shared by every send overload and session method; it stays null until one of them fetches it
     * from the LauncherApplication, and getTracker returns it as it stands.
     */
    public static Tracker mTracker;

    /**
     * Created on first use in a send overload, and only when the firebase_analytics_enabled
     * resource is true, so it stays null if that flag is off.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static boolean fromWidget = false;

    /**
     * Returns the calling app's package name, so the value depends on which package the Context
     * belongs to.
     */
    public static String getCategoryName(Context c) {
        return c.getPackageName();
    }

    /**
     * The selection flag becomes the hit value: true sends 1, false sends 0, with the launcher
     * name as label.
     */
    public static void otherLauncherInstalled(Context c, String value, boolean isSelected) {
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_OLI, value, isSelected ? 1 : 0);
    }

    /**
     * qty travels as the numeric hit value, with the category name as label.
     */
    public static void appInCategory(Context c, String value, long qty) {
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_AIC, value, qty);
    }

    /**
     * Filed under the first-launch category, not Behavior, though the action is the same
     * widget-set action used elsewhere.
     */
    public static void setWidget(Context c, String value) {
        send(c, CATEGORY_FIRST_LAUNCH, CATEGORY_BEHAVIOR_ACTION_WIDGET_SET, value);
    }

    public static void removeWidget(Context c, String value) {
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_WIDGET_REMOVED, value);
    }

    public static void installCategory(Context c, String value) {
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_INSTALL, value);
    }

    /**
     * The session length goes out as the hit value under the label "session"; the unit is whatever
     * the caller measured.
     */
    public static void launchSession(Context c, long period) {
        send(c, CATEGORY_BASIC, CCS_EVENT_LAUNCER_SESSION, "session", period);
    }

    /** ====== INSTALL EVENTS ======== **/

    public static void firstLaunch(Context c) {
        // Category and action are the same string here.
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT);
    }

    /**
     * Records a THEME_INSTALLATION event with EventCollector before the analytics hit, so the
     * local record is made even when the hit is filtered out.
     */
    public static void firstLaunchWelcomeShown(Context c) {
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.THEME_INSTALLATION;

        EventCollector.saveEvent(c, details);

        // Forced, so this hit is sent even while the launcher is not yet the default home app,
        // which is the usual state during first launch.
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT_WELCOME_SHOWN, true);
    }

    public static void firstLaunchWelcomeClosed(Context c) {
        // Forced like the welcome-shown hit; the permission hits below are not, so they drop out
        // unless the launcher is already default.
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT_WELCOME_PASSED, true);
    }

    public static void firstLaunchPermissionShown(Context c) {
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT_PERMISSION_SHOWN);
    }

    public static void firstLaunchPermissionClosed(Context c) {
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT_PERMISSION_PASSED);
    }

    public static void firstLaunchTermsAndConditions(Context c) {
    }

    public static void firstLaunchWallpaperSet(Context c) {
    }

    public static void firstLaunchWidgetPassed(Context c) {
    }

    /**
     * Saves a THEME_ACTIVATION event first, then sends an unforced hit that only goes out if the
     * launcher is default by now.
     */
    public static void firstLaunchComplete(Context c) {
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.THEME_ACTIVATION;

        EventCollector.saveEvent(c, details);

        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_EVENT_COMPLETE);
    }

    /** ====== GAME LINKS ======== **/

    public static void firstLaunchGameInstall(Context c) {
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_GAME_LINK_CLICK);
    }

    public static void firstLaunchCloseTutorial(Context c) {
        send(c, CCS_FIRST_LAUNCH_EVENT, CCS_FIRST_LAUNCH_CLOSE_TUTORIAL);
    }

    /** ====== NEWS FEED EVENTS ======== **/

    public static void feedRopePulled(Context c) {
        send(c, CATEGORY_FEED, "Rope Pulled");
    }

    public static void feedNewsClick(Context c, String provider) {
        // The news provider is passed as the label, so reports can split clicks by provider.
        send(c, CATEGORY_FEED, "News Click", provider);
    }

    public static void feedBannerClick(Context c) {
        send(c, CATEGORY_FEED, "Banner Click");
    }

    public static void feedScrolledAds(Context c, int adNumber) {
        // The int is turned into a label string, e.g. adNumber 3 gives the label "3"; no numeric
        // value is attached.
        send(c, CATEGORY_FEED, "Scrolled ads", ""+adNumber);
    }

    /** ====== NEWS FEED WALLPAPER WIDGET EVENTS ======== **/

    public static void wallpaperWidgetAdd(Context c) {
    }

    public static void wallpaperWidgetRemove(Context c) {
    }

    public static void wallpaperWidgetClick(Context c) {
    }

    /** ====== SHOP EVENTS ======== **/

    public static void wallpapersShop(Context c) {
    }

    public static void setFromWidget(boolean value) {
        fromWidget = value;
    }

    public static void wallpapersShopPurchaseInit(Context c, int WallpaperId) {
    }

    public static void wallpapersShopPurchase(Context c, int WallpaperId) {
    }

    public static void wallpapersSet(Context c, int WallpaperId) {
    }

    /** ====== SETTINGS EVENTS ======== **/

    public static void setSwipeLockScreen(Context c) {
        // The three lock-screen helpers share this category and action and differ only in the
        // label: Swipe, Pattern or Native.
        send(c, CATEGORY_SETTINGS, CCS_ACTION_LOCK_SCREEN, CCS_EVENT_LOCK_SWIPE);
    }

    public static void setPatternLockScreen(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_ACTION_LOCK_SCREEN, CCS_EVENT_LOCK_PATTERN);
    }

    public static void setNativeLockScreen(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_ACTION_LOCK_SCREEN, CCS_EVENT_LOCK_PHONEDEFAULT);
    }

    public static void settingsOpened(Context c) {
        send(c, CATEGORY_SETTINGS, SETTINGS_EVENT_OPEN);
    }

    // More Settings secion

    public static void setSoundOn(Context c) {
        // Sound and sorting toggles, and removeTheme, all use the More Settings action; the label
        // says which setting and which state.
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_SETTINGS, CCS_EVENT_MORE_SOUND_ON);
    }

    public static void setSoundOff(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_SETTINGS, CCS_EVENT_MORE_SOUND_OFF);
    }

    public static void setSortingOn(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_SETTINGS, CCS_EVENT_MORE_SORTING_ON);
    }

    public static void setSortingOff(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_SETTINGS, CCS_EVENT_MORE_SORTING_OFF);
    }

    public static void setCharAnimationOn(Context c) {
        // Character animation uses its own action, with "on" or "off" as the label.
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_CHAR_ANIMATION, EVENT_VALUE_ON);
    }

    public static void setCharAnimationOff(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_CHAR_ANIMATION, EVENT_VALUE_OFF);
    }

    public static void openTalbeVio(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_TALBEVIO);
    }

    public static void removeTheme(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_SETTINGS, CCS_EVENT_MORE_REMOVE);
    }

    public static void visitWebSite(Context c) {
        send(c, CATEGORY_SETTINGS, CCS_EVENT_MORE_VISITSITE);
    }

    public static void newsWidgetOnEvent(Context c) {
    }

    public static void newsWidgetOffEvent(Context c) {
    }

    public static void clockWidgetOnEvent(Context c) {
    }

    public static void clockWidgetOffEvent(Context c) {
    }

    /**
     * Weather widget toggles report "on" or "off" as the label under the weather widget action.
     */
    public static void weatherWidgetOnEvent(Context c) {
        send(c, CATEGORY_SETTINGS, EVENT_WEATHER_WIDGET, EVENT_VALUE_ON);
    }

    public static void weatherWidgetOffEvent(Context c) {
        send(c, CATEGORY_SETTINGS, EVENT_WEATHER_WIDGET, EVENT_VALUE_OFF);
    }

    // Basic events ======================

    public static void timeLaunchedDeveloperAppEvent(Context c, String name, long time) {
        send(c, CATEGORY_BASIC, EVENT_DEVELOPERS_APP, name, time);
    }

    public static void originalThemeInstalled(Context c, boolean installed) {
        // The label is "YES" when installed is true and "NO" otherwise.
        String payload = "NO";
        if (installed) {
            payload = "YES";
        }
        send(c, CATEGORY_BASIC, "Original game installed", payload);
    }

    // Widget conversion ============================

    public static void gameWidgetClick(Context c) {
        // The three game widget helpers share category and action and differ only by the Click,
        // Install or Run label.
        send(c, WIDGET_CONVERSION, "Game Widget", EVENT_RecommendedClick);
    }

    public static void gameWidgetInstall(Context c) {
        send(c, WIDGET_CONVERSION, "Game Widget", EVENT_RecommendedInstall);
    }

    public static void gameWidgetRun(Context c) {
        send(c, WIDGET_CONVERSION, "Game Widget", EVENT_RecommendedRun);
    }

    /**
     * Only records an AD_CLICK through EventCollector with the promo widget as click source; no
     * analytics hit is sent.
     */
    public static void promoClick(Context c, String name) {
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.AD_CLICK;
        details.packageName = name;
        details.clickSource = ClickSource.PROMO_WIDGET;

        EventCollector.saveEvent(c, details);
    }

    /**
     * Records an APP_INSTALL through EventCollector with the promo widget as source; no analytics
     * hit.
     */
    public static void promoInstall(Context c, String name) {
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.APP_INSTALL;
        details.packageName = name;
        details.clickSource = ClickSource.PROMO_WIDGET;

        EventCollector.saveEvent(c, details);
    }

    /**
     * Records an APP_OPEN with an UNDEFINED click source, since no source is known for a plain
     * launch.
     */
    public static void appLaunch(Context c, String name) {
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.APP_OPEN;
        details.packageName = name;
        details.clickSource = ClickSource.UNDEFINED;

        EventCollector.saveEvent(c, details);
    }

    // Recommended apps
    // source: 0 = all apps, 1 = recommended apps widget, 2 = notification

    public static void recommendedClick(Context c, String packageCategory,
                                        String id, String mProvider, int source) {

        // Saves an AD_CLICK with the recommendations source through EventCollector before any hit,
        // so the record is kept even if all hits are filtered.
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.AD_CLICK;
        details.packageName = id;
        details.clickSource = ClickSource.RECOMMENDATIONS;

        EventCollector.saveEvent(c, details);

        // A summary hit sent for every recommended click whatever the provider or source, with the
        // package id as label.
        send(c, "All Apps Conversion", EVENT_RecommendedClick, id);

        // Make a list of parameters
        ArrayList<Param> params = new ArrayList<>(2);
        params.add(new Param("category", packageCategory));
        params.add(new Param("packageID", id));

        // Provider names are matched exactly and case-sensitively; two of them get a pair of hits
        // (id as action, then id as label), the third only the action hit, and any other name gets
        // none.
        if (mProvider.equals("LeadBolt")) {
            send(c, CATEGORY_LEADBOLT, id, EVENT_RecommendedClick, params);
            send(c, CATEGORY_LEADBOLT_ACTION, EVENT_RecommendedClick, id, params);
        } else if (mProvider.equals("TapJoy")) {
            send(c, CATEGORY_TAPJOY, id, EVENT_RecommendedClick, params);
            send(c, CATEGORY_TAPJOY_ACTION, EVENT_RecommendedClick, id, params);
        } else if (mProvider.equals("BlueStacks")) {
            send(c, CATEGORY_BLUESTACKS_ACTION, EVENT_RecommendedClick, id, params);
        }

        Log.d("tracking", "recommendedClick source=" + source);
        // A source outside 0, 1 or 2 sends no source hits but still sends the app conversion and
        // behavior hits below. For example provider matching one of the paired names and source 1
        // gives 1 + 2 + 2 + 2 + 1 = 8 sends.
        if (source == 0) {
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS, id, EVENT_RecommendedClick, params);
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS_ACTION, EVENT_RecommendedClick, id, params);
        } else if (source == 1) {
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET, id, EVENT_RecommendedClick, params);
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET_ACTION, EVENT_RecommendedClick, id, params);
        } else if (source == 2) {
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION, id, EVENT_RecommendedClick, params);
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION_ACTION, EVENT_RecommendedClick, id, params);
        }

        // The overall conversion pair is sent for every click, mirroring the per-provider and
        // per-source pairs.
        send(c, CATEGORY_APP_CONVERSION, id, EVENT_RecommendedClick, params);
        send(c, CATEGORY_APP_CONVERSION_ACTION, EVENT_RecommendedClick, id, params);

        // Counts the click by app category, with packageCategory as the label.
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_CLICK, packageCategory);
    }

    public static void recommendedInstall(Context c, AppCategory recommendedCategory,
                                          String id, String mProvider, int source) {

        // Saves an APP_INSTALL with the recommendations source through EventCollector before any
        // hit.
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.APP_INSTALL;
        details.packageName = id;
        details.clickSource = ClickSource.RECOMMENDATIONS;

        EventCollector.saveEvent(c, details);

        // Summary install hit sent regardless of provider or source.
        send(c, "All Apps Conversion", EVENT_RecommendedInstall, id);

        // Make a list of parameters
        ArrayList<Param> params = new ArrayList<>(2);
        // Unlike the click path, only the package id is attached; the category is looked up
        // separately below.
        params.add(new Param("packageID", id));

        String category;
        // The category lookup runs before saveRecommended records the id.
        category = RecommendedLibrary.getInstance().getRecommendedCategory(c, id);

        RecommendedLibrary.getInstance().saveRecommended(c, id);

        // Same provider and source branching as the click path, with the Install action in place
        // of Click.
        if (mProvider.equals("LeadBolt")) {
            send(c, CATEGORY_LEADBOLT, id, EVENT_RecommendedInstall, params);
            send(c, CATEGORY_LEADBOLT_ACTION, EVENT_RecommendedInstall, id, params);
        } else if (mProvider.equals("TapJoy")) {
            send(c, CATEGORY_TAPJOY, id, EVENT_RecommendedInstall, params);
            send(c, CATEGORY_TAPJOY_ACTION, EVENT_RecommendedInstall, id, params);
        } else if (mProvider.equals("BlueStacks")) {
            send(c, CATEGORY_BLUESTACKS_ACTION, EVENT_RecommendedInstall, id, params);
        }

        if (source == 0) {
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS, id, EVENT_RecommendedInstall, params);
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS_ACTION, EVENT_RecommendedInstall, id, params);
        } else if (source == 1) {
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET, id, EVENT_RecommendedInstall, params);
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET_ACTION, EVENT_RecommendedInstall, id, params);
        } else if (source == 2) {
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION, id, EVENT_RecommendedInstall, params);
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION_ACTION, EVENT_RecommendedInstall, id, params);
        }

        // The overall conversion pair goes out for every install.
        send(c, CATEGORY_APP_CONVERSION, id, EVENT_RecommendedInstall, params);
        send(c, CATEGORY_APP_CONVERSION_ACTION, EVENT_RecommendedInstall, id, params);

        // The category returned by RecommendedLibrary is the label here; the recommendedCategory
        // parameter is not read.
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_INSTALL, category);
    }

    public static void recommendedRun(Context c, String id, String mProvider, int source) {

        // Saves an APP_OPEN with the recommendations source through EventCollector before any hit.
        EventDetails details = new EventDetails();
        details.eventType = EventCollector.EventType.APP_OPEN;
        details.packageName = id;
        details.clickSource = ClickSource.RECOMMENDATIONS;

        EventCollector.saveEvent(c, details);

        // Summary run hit sent regardless of provider or source.
        send(c, "All Apps Conversion", EVENT_RecommendedRun, id);

        // Make a list of parameters
        ArrayList<Param> params = new ArrayList<>(2);
        params.add(new Param("packageID", id));

        // The category is held in a local so the behavior hit at the end can use it after the id
        // has been passed to removeRecommended.
        String category = RecommendedLibrary.getInstance().getRecommendedCategory(c, id);

        // After this, RecommendedLibrary has been told to drop the id, so a later run of the same
        // app goes through this same removal step again.
        RecommendedLibrary.getInstance().removeRecommended(c, id);

        Log.i("tracking", "Run provider = " + mProvider);

        // Same provider and source branching as the click and install paths, with Run as the
        // action.
        if (mProvider.equals("LeadBolt")) {
            send(c, CATEGORY_LEADBOLT, id, EVENT_RecommendedRun, params);
            send(c, CATEGORY_LEADBOLT_ACTION, EVENT_RecommendedRun, id, params);
        } else if (mProvider.equals("TapJoy")) {
            send(c, CATEGORY_TAPJOY, id, EVENT_RecommendedRun, params);
            send(c, CATEGORY_TAPJOY_ACTION, EVENT_RecommendedRun, id, params);
        } else if (mProvider.equals("BlueStacks")) {
            send(c, CATEGORY_BLUESTACKS_ACTION, EVENT_RecommendedRun, id, params);
        }

        if (source == 0) {
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS, id, EVENT_RecommendedRun, params);
            send(c, CATEGORY_RECOMMENDED_APP_ALLAPS_ACTION, EVENT_RecommendedRun, id, params);
        } else if (source == 1) {
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET, id, EVENT_RecommendedRun, params);
            send(c, CATEGORY_RECOMMENDED_APP_WIDGET_ACTION, EVENT_RecommendedRun, id, params);
        } else if (source == 2) {
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION, id, EVENT_RecommendedRun, params);
            send(c, CATEGORY_RECOMMENDED_APP_NOTIFICATION_ACTION, EVENT_RecommendedRun, id, params);
        }

        send(c, CATEGORY_APP_CONVERSION, id, EVENT_RecommendedRun, params);
        send(c, CATEGORY_APP_CONVERSION_ACTION, EVENT_RecommendedRun, id, params);

        // Counts the launch by category, using the value fetched before removal.
        send(c, CATEGORY_BEHAVIOR, CATEGORY_BEHAVIOR_ACTION_LAUNCH, category);
    }


    /** ====== WALLPAPER USAGE EVENTS ======== **/

    public static void popupShow(Context c, boolean firstShow) {
        // The label is "First" when firstShow is true and "Second" otherwise.
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_PS, firstShow ? "First" : "Second");
    }

    public static void popupAction(Context c, String action) {
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_PA, action);
    }

    public static void setInSettings(Context c, boolean staticWall) {
        // Static wallpapers are labelled "Static", anything else "Live".
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_SIS, staticWall ? "Static" : "Live");
    }

    public static void setInWidget(Context c, boolean staticWall) {
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_SIW, staticWall ? "Static" : "Live");
    }

    public static void setLiveWallpaper(Context c, boolean isDefaultAction) {
        // Sent under Settings, not the wallpaper usage category, with "On" or "Off" as label.
        send(c, CATEGORY_SETTINGS, CATEGORY_WALLPAPER_USAGE_ACTION_SLW, isDefaultAction ? "On" : "Off" );
    }

    public static void setWallpaperInSetings(Context c, String id) {
        send(c, CATEGORY_SETTINGS, CATEGORY_WALLPAPER_USAGE_ACTION_WSIS, id);
    }

    public static void setWallpaperInWidget(Context c, String id) {
        send(c, CATEGORY_SETTINGS, CATEGORY_WALLPAPER_USAGE_ACTION_WSIW, id);
    }

    public static void unlockInSettings(Context c, String value, long time) {
        // The time goes out as the numeric hit value next to the value label.
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_UIS, value, time);
    }

    public static void unlockInWidget(Context c, String value, long time) {
        send(c, CATEGORY_WALLPAPER_USAGE, CATEGORY_WALLPAPER_USAGE_ACTION_UIW, value, time);
    }

    /* TIME EVENTS */

    public static void newsFeedTimeSpent(Context c, long secondsSpent) {
        // Seconds go out as the hit value under the fixed label "Time Spent"; the category is Feed
        // and the action "FeedTime".
        send(c, CATEGORY_FEED, "FeedTime", "Time Spent", secondsSpent);
    }

    public static void allappsTimeSpent(Context c, long secondsInAllapps) {
        // Same shape as the feed timer but under Behavior with the all-apps action.
        send(c, CATEGORY_BEHAVIOR, "Time in AllApps", "Time Spent", secondsInAllapps);
    }

    /* CAMPAIGN EVENTS */

    public static void widgetCampaignClick(final Context context, final String type) {
        // A new thread runs the send because getCountry waits for a background lookup; doing that
        // wait here keeps it off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The category is built from the type, e.g. type "Clock" gives "Campaign Clock",
                // and the country code is the label.
                send(context, "Campaign " + type, "Click", getCountry(context));
            }
        }).start();
    }

    public static void widgetCampaignRun(final Context context, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(context, "Campaign " + type, "Run", getCountry(context));
            }
        }).start();
    }

    public static void widgetCampaignWasInstalled(final Context context, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(context, "Campaign " + type, "Was Installed", getCountry(context));
            }
        }).start();
    }

    public static void widgetCampaignInstall(final Context context, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(context, "Campaign " + type, "Install", getCountry(context));
            }
        }).start();
    }

    /**
     * Runs the lookup in an AsyncTask and then blocks on get() until it finishes, so the caller's
     * thread waits for the geocoder; if get() throws, the empty string is returned.
     */
    public static String getCountry(final Context c) {
        AsyncTask<Void, Void, String> getCountryAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty if any step below throws, which sends control to the locale fallback
                // after the try.
                String result = "";
                try {
                    // Users under 13 only get the locale country, no location lookup
                    if (c.getResources().getBoolean(R.bool.welcome_age_checker) && Settings.getUserAge(c) < 13) {
                        // When the age check resource is on and the stored age is under 13, the
                        // locale country is returned at once and no location is read.
                        return Locale.getDefault().getCountry();
                    }
                    LocationManager mLocationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                    // The passive provider only reports a location another app already obtained; a
                    // null here makes the next call throw, which the catch turns into the locale
                    // fallback.
                    Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    Geocoder geocoder = new Geocoder(c);
                    // Asks for at most one address; an empty list makes get(0) throw and also ends
                    // in the fallback.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    result = addresses.get(0).getCountryCode();
                } catch (Exception e) {
                    // Any failure in the permission, location or geocoder steps lands here and
                    // only prints the trace.
                    e.printStackTrace();
                }
                // An empty or null result covers any failed or skipped lookup, or an address with
                // no country code. In that case the locale's country is used, which may itself be
                // empty on a device with no region set.
                if (result == null || result.equals("")){
                    result = Locale.getDefault().getCountry();
                }
                return result;
            }
        };

        // The task is started and then waited on right away, so the lookup is effectively
        // synchronous for the caller.
        getCountryAsyncTask.execute();
        String result = "";
        try {
            result = getCountryAsyncTask.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Holds the task's result, or the empty string when waiting failed.
        return result;
    }

    //AGREEMENT EVENT
    public static void agreementCheckbox(Context c, boolean isDefaultAction) {
        // Filed under first launch with the permission-passed action; the checkbox state becomes
        // the value, 1 when isDefaultAction is true, else 0.
        send(c, CATEGORY_FIRST_LAUNCH, CCS_FIRST_LAUNCH_EVENT_PERMISSION_PASSED, "Agreement Checkbox", isDefaultAction ? 1 : 0);
    }

    public static void allAppsClick(Context c) {
    }

    public static void folderClick(Context c) {
    }

    public static void searchBarClick(Context c) {
        // Text search and voice search clicks share the User Behavior category and differ by
        // action.
        send(c, CATEGORY_USER_BEHAVIOR, "Google Search");
    }

    public static void searchBarVoiceClick(Context c) {
        send(c, CATEGORY_USER_BEHAVIOR, "Google Hello");
    }

    public static void newsWidgetClick(Context c) {
        send(c, "New Widget", "News click");
    }

    public static void newsWidgetAdClick(Context c) {
        send(c, "New Widget", "Ad click");
    }

    public static void wallpaperSetOnSetup(Context c, boolean staticWallpaper) {
        // The static or live choice is the label, under the wallpaper usage category string
        // written inline.
        send(c, "Wallpapers Usage", "Set on Setup", staticWallpaper ? "Static" : "Live");
    }

    public static void wallpaperSetOnSettings(Context c, boolean staticWallpaper) {
        send(c, "Settings", "Set in Settings", staticWallpaper ? "Static" : "Live");
    }

    public static void wallpaperSetInWidget(Context c, boolean staticWallpaper) {
        send(c, "Settings", "Set in Widget", staticWallpaper ? "Static" : "Live");
    }

    public static void wallpaperSetOther(Context c) {
        send(c, "Settings", "Set Other");
    }

    /**
     * Only starts the session when the launcher is default; the Tracker is fetched only if none is
     * held yet.
     */
    public static void startSession(Context c) {
        if(CommonLauncher.isMyLauncherDefault(c,false)){
            Log.i("tracking","startSession ");
            if(mTracker == null){
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            if(mTracker!=null){
                mTracker.setScreenName("launcher");
                // setNewSession on the screen view marks the start of a new analytics session
                // tagged with the "launcher" screen name.
                mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            }
        }
    }

    public static void startNewsSession(Context c) {
        if(CommonLauncher.isMyLauncherDefault(c,false)){
            Log.i("tracking","startNewsSession ");
            // Unlike startSession, this re-fetches the Tracker on every call, replacing whatever
            // the shared field held.
            mTracker = ((LauncherApplication)c.getApplicationContext()).getTracker();
            if( mTracker!=null){
                mTracker.setScreenName("news");
                mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            }
        }
    }

    public static void startAllapsSession(Context c) {
        if(CommonLauncher.isMyLauncherDefault(c,false)){

            Log.i("tracking","endNewsSession ");
            mTracker = ((LauncherApplication)c.getApplicationContext()).getTracker();
            if( mTracker!=null){
                // Tags the new session with the "allapps" screen name, after re-fetching the
                // Tracker like the news variant.
                mTracker.setScreenName("allapps");
                mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            }

        }
    }

    /**
     * Ends the visible session by starting a new one under the "lockscreen" screen name, so time
     * after this point is attributed to that screen.
     */
    public static void endSession(Context c) {
        if(CommonLauncher.isMyLauncherDefault(c,false)) {
            Log.i("tracking","endSession ");
            mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            if (mTracker != null) {
                mTracker.setScreenName("lockscreen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            }
        }
    }

    /**
     * Base overload: category and action only. The default-launcher check gates both the Tracker
     * hit and the Firebase log.
     */
    public static void send(Context c, String categoryName, String action) {
        if(CommonLauncher.isMyLauncherDefault(c,false)) {

            // The Tracker is fetched lazily from the application object on the first send and then
            // reused by every overload.
            if (mTracker == null) {
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            // The allow-list check applies only to the Tracker hit; the Firebase branch below does
            // not call isAllowed, so filtered categories still reach Firebase when the flag is on.
            if (mTracker != null && isAllowed(c, categoryName, action)) {
                Log.i("tracking", "categoryName=" + categoryName + ";action " + action);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(categoryName)
                        .setAction(action)
                        .build());
            }

            // Send same data to Google Firebase Analytics framework
            if(c.getResources().getBoolean(R.bool.firebase_analytics_enabled)){
                // Firebase is created once from the application context and shared by every send
                // overload.
                if (mFirebaseAnalytics == null){
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
                }
                if (mFirebaseAnalytics != null) {
                    // The bundle carries only the action; the category is the Firebase event name
                    // itself.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseParam.ACTION, action);
                    mFirebaseAnalytics.logEvent(categoryName, bundle);
                }
            }
        }
    }

    /**
     * Same as the base overload except that force true skips the default-launcher check, so
     * first-launch hits can go out before the launcher is chosen.
     */
    public static void send(Context c, String categoryName, String action, boolean force) {
        if(force || CommonLauncher.isMyLauncherDefault(c,false)) {
            if (mTracker == null) {
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            if (mTracker != null && isAllowed(c, categoryName, action)) {
                Log.i("tracking", "categoryName=" + categoryName + ";action " + action);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(categoryName)
                        .setAction(action)
                        .build());
            }

            // Send same data to Google Firebase Analytics framework
            if(c.getResources().getBoolean(R.bool.firebase_analytics_enabled)){
                if (mFirebaseAnalytics == null){
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
                }
                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseParam.ACTION, action);
                    mFirebaseAnalytics.logEvent(categoryName, bundle);
                }
            }
        }
    }

    /**
     * Adds a label to the Tracker hit and to the Firebase bundle; the action check in isAllowed is
     * unchanged.
     */
    public static void send(Context c, String categoryName, String action, String label) {
        if(CommonLauncher.isMyLauncherDefault(c,false)) {
            if (mTracker == null) {
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            if (mTracker != null && isAllowed(c, categoryName, action)) {
                Log.i("tracking", "categoryName=" + categoryName + ";action " + action + " " + label);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(categoryName)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }

            // Send same data to Google Firebase Analytics framework
            if(c.getResources().getBoolean(R.bool.firebase_analytics_enabled)){
                if (mFirebaseAnalytics == null){
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
                }
                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseParam.ACTION, action);
                    bundle.putString(FirebaseParam.LABEL, label);
                    mFirebaseAnalytics.logEvent(categoryName, bundle);
                }
            }
        }
    }

    /**
     * Adds a numeric value; Firebase gets it with putLong under the value key alongside action and
     * label.
     */
    public static void send(Context c, String categoryName, String action, String label, long value) {
        if(CommonLauncher.isMyLauncherDefault(c,false)) {
            if (mTracker == null) {
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            if (mTracker != null && isAllowed(c, categoryName, action)) {
                Log.i("tracking", "categoryName=" + categoryName + ";action " + action + " " + label + " value " +value);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(categoryName)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }

            // Send same data to Google Firebase Analytics framework
            if(c.getResources().getBoolean(R.bool.firebase_analytics_enabled)){
                if (mFirebaseAnalytics == null){
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
                }
                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseParam.ACTION, action);
                    bundle.putString(FirebaseParam.LABEL, label);
                    bundle.putLong(FirebaseParam.VALUE, value);
                    mFirebaseAnalytics.logEvent(categoryName, bundle);
                }
            }
        }
    }

    /**
     * As the four-argument overload with force: force sends even when the launcher is not default.
     */
    public static void send(Context c, String categoryName, String action, String label, long value, boolean force) {
        // With force true the default-launcher check is skipped; otherwise it behaves like the
        // overload without force.
        if (force || CommonLauncher.isMyLauncherDefault(c, false)){
            if (mTracker == null){
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            if (mTracker != null && isAllowed(c, categoryName, action)){
                Log.i("tracking", "categoryName=" + categoryName + ";action " + action + " " + label + " value " +value);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(categoryName)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }

            // Send same data to Google Firebase Analytics framework
            if(c.getResources().getBoolean(R.bool.firebase_analytics_enabled)){
                if (mFirebaseAnalytics == null) {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(c.getApplicationContext());
                }
                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseParam.ACTION, action);
                    bundle.putString(FirebaseParam.LABEL, label);
                    bundle.putLong(FirebaseParam.VALUE, value);
                    mFirebaseAnalytics.logEvent(categoryName, bundle);
                }
            }
        }
    }

    /**
     * Used by the recommended-app paths; each Param is set on the hit by name. This overload logs
     * to the Tracker only and has no Firebase branch.
     */
    public static void send(Context c, String categoryName, String action, String label, ArrayList<Param> params) {
        if (CommonLauncher.isMyLauncherDefault(c, false)){
            // The log line is built up alongside the hit so it lists every parameter that was set.
            String log = "categoryName = " + categoryName + " action " + action;
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(categoryName)
                    .setLabel(label)
                    .setAction(action);
            // Params are applied in list order; a repeated name would be set again with the later
            // value.
            for (int i = 0; i < params.size(); i++){
                log += " parameter=" + params.get(i).name + " value=" + params.get(i).value;
                event.set(params.get(i).name, params.get(i).value);
            }

            if (mTracker == null){
                mTracker = ((LauncherApplication) c.getApplicationContext()).getTracker();
            }
            // The hit is built before the allow-list check, but only sent if the Tracker exists
            // and the category and action pass.
            if (mTracker != null && isAllowed(c, categoryName, action)){
                Log.i("tracking", log);
                mTracker.send(event.build());
            }
        }
    }


    /**
     * Returns true when both allow-lists pass: an empty list allows everything, otherwise the name
     * must match an entry ignoring case.
     */
    public static boolean isAllowed(final Context c, String categoryName, String action){
        boolean result = true;

        // Read from resources on every call, so a resource change takes effect without any cached
        // state.
        String[] s = c.getResources().getStringArray(R.array.analytics_allowed_categories);
        // An empty category list allows every category and action alike, since the action list is
        // not checked at all on this path.
        if(s.length==0){
            return result;
        }

        result = false;
        for(String item: s){
            // Both sides are upper-cased, e.g. an entry "settings" matches category "Settings".
            if(item.toUpperCase().equals(categoryName.toUpperCase())){
                result = true;
                break;
            }
        }

        // A category with no match fails here without reading the actions list.
        if(result==false){
            return result;
        }

        s = c.getResources().getStringArray(R.array.analytics_allowed_actions);
        // With the category allowed and an empty actions list, every action is allowed.
        if(s.length==0){
            return result;
        }

        result = false;
        for(String item: s){
            // Actions use the same case-insensitive match, so an entry "click" allows the action
            // "Click".
            if(item.toUpperCase().equals(action.toUpperCase())){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A name-value pair that send adds to a hit; the name is used as the hit field key.
     */
    public static class Param {
        public String name;
        public String value;
        /**
         * Package-private, so only code in this package can build params.
         */
        Param(String name, String value){
            this.name = name;
            this.value = value;
        }
    }

    /**
     * May return null if no send or session method has run yet to fetch the Tracker.
     */
    public static Tracker getTracker() {
        return mTracker;
    }

    /**
     * Bundle keys for the Firebase logs; the send overloads use the action, label and value keys.
     */
    public class FirebaseParam {
        public static final String ACTION = "action_name";
        public static final String CATEGORY = "category_name";
        public static final String EVENT = "event_name";
        public static final String LABEL = "label_name";
        public static final String VALUE = "value";

        /**
         * Protected, so it cannot be built outside the package or subclasses; only its constants
         * are read here.
         */
        protected FirebaseParam() {
        }
    }
}
