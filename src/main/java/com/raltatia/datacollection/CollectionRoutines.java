package com.raltatia.datacollection;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.utils.Utils;

/**
 * Starts/Stops measurement collection with the help of {@link CollectionRoutinesService}.
 */
@Expose
@SuppressWarnings("unused")
public class CollectionRoutines {

    /**
     * Cached after the first read, so a later change to the stored "autoExport" preference is not
     * seen by this process once this has been read.
     */
    private static Boolean autoExportEnabled;

    /**
     * The work runs in CollectionRoutinesService, not on the caller's thread. The enum travels as
     * a serializable extra under "collection_routine_method", the key the service reads back.
     * RaltaTiaNdcSdk.context must be set before any public method here is called.
     */
    public static void dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod routineMethod) {

        Intent startIntent = new Intent(RaltaTiaNdcSdk.context, CollectionRoutinesService.class);
        startIntent.putExtra("collection_routine_method", routineMethod);
        RaltaTiaNdcSdk.context.startService(startIntent);
    }

    /**
     * Turn Off all kind of measurement/data collections.
     */
    public static void turnOffDataCollection() {

        dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod.TURN_OFF_DATA_COLLECTION);
    }

    /**
     * Start measurement/data collection at a slower rate.
     */
    public static void startSlowerDataCollection() {

        dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod.START_SLOWER_DATA_COLLECTION);
    }

    /**
     * Start measurement/data collection at the standard rate.
     */
    public static void startStandardDataCollection() {

        dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod.START_STANDARD_DATA_COLLECTION);
    }

    /**
     * Start measurement/data collection at a faster rate.
     */
    public static void startFasterDataCollection() {

        dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod.START_FASTER_DATA_COLLECTION);
    }

    /**
     * Start measurement/data collection at the fastest rate.
     */
    public static void startFastestDataCollection() {

        dispatchRoutineMethod(CollectionRoutinesService.CollectionRoutineMethod.START_FASTEST_DATA_COLLECTION);
    }

    public static boolean isAutoExportEnabled() {
        if (autoExportEnabled == null) {
            // Reads false when the preference has never been written.
            autoExportEnabled = RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("autoExport", false);
        }
        return autoExportEnabled;
    }
}
