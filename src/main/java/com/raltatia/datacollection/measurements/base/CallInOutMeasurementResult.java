/*
 * Turns a telephony call-state code into a call-started or call-ended scheduling event; nothing is
 * written to the database.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Holds whether a call is active, derived from the telephony call state.
 */
public class CallInOutMeasurementResult implements Saveable
{

    Boolean callActive;

    public void updateCallState(int callState)
    {
        // IDLE sets false and RINGING or OFFHOOK sets true. Any other code leaves the previous
        // value, including null.
        if (callState == TelephonyManager.CALL_STATE_IDLE)
        {
            callActive = false;
        }
        if (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK)
        {
            callActive = true;
        }
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues)
    {
        // Writes no columns and returns the input unchanged.
        return contentValues;
    }

    @Override
    public ScheduleManager.Event getEvent()
    {
        // Null means updateCallState never saw a known state.
        if (callActive == null)
        {
            return ScheduleManager.Event.EMPTY;
        }

        else
        {
            return callActive ? ScheduleManager.Event.CALL_STARTED : ScheduleManager.Event.CALL_ENDED;
        }
    }
}
