/*
 * Holds a name and a set of sub-results keyed by class and writes them into a ContentValues row:
 * the name under "name", then each sub-result's own columns. It can be filled after construction
 * through setName and putSubResult, or assembled through the Builder. The session-aware saveTo
 * passes the session point down and needs every sub-result to implement SessionSaveable.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

@Expose
public class GenericMeasurementResult implements Saveable, SessionSaveable {
    private static final String TAG = GenericMeasurementResult.class.getSimpleName();

    /**
     * Defaults to empty for the no-arg constructor; the Builder path copies builder.name, which
     * stays null unless setName was called.
     */
    protected String name = "";

    protected HashMap<Class, Saveable> subResults;

    public GenericMeasurementResult() {
        subResults = new HashMap<>();
    }

    protected GenericMeasurementResult(Builder builder) {
        name = builder.name;
        // The builder's map itself is kept, so adding to that builder after build also changes
        // this result.
        subResults = builder.subResults;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Expose
    public Saveable getSubResult(Class resultClass) {
        return subResults.get(resultClass);
    }

    public Saveable putSubResult(Class resultClass, Saveable subResult) {
        // Replaces any sub-result stored for the same class and returns the previous one, or null.
        return subResults.put(resultClass, subResult);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    @Override
    public ContentValues saveTo(ContentValues values) {
        values.put("name", name);

        for (Saveable saveable : subResults.values())
            saveable.saveTo(values);

        return values;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        values.put("name", name);

        for (Saveable saveable : subResults.values())
            ((SessionSaveable) saveable).saveTo(values, sessionPoint);

        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    static class Builder {
        final HashMap<Class, Saveable> subResults = new HashMap<>();
        String name;

        Builder addSubResult(Saveable result) {
            // A null result throws NullPointerException from getClass; a result of a class already
            // present replaces the earlier one.
            subResults.put(result.getClass(), result);

            return this;
        }

        Builder setName(String name) {
            this.name = name;

            return this;
        }

        GenericMeasurementResult build() {
            return new GenericMeasurementResult(this);
        }
    }
}
