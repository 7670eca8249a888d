/*
 * Pairs a start schedule event with the list of events that end it, assembled through a fluent
 * Builder. The static get shortcut builds a session whose only end is the start event's
 * complement. A Session gets its fields only by copying them from a Builder in build.
 */
package com.raltatia.datacollection.interrupters;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.ArrayList;
import java.util.List;

@Expose
public class Session {
    private ScheduleManager.Event start;
    private List<ScheduleManager.Event> ends;

    @Expose
    public static Session get(ScheduleManager.Event start) {
        return getBuilder()
                .setStart(start)
                .addEnd(start.getComplement())
                .build();
    }

    public ScheduleManager.Event getStart() {
        return start;
    }

    public List<ScheduleManager.Event> getEnds() {
        return ends;
    }

    private Session() {
    }

    private Session(Builder builder) {
        start = builder.start;
        // The builder's list is handed over, not copied, so ends added to the same Builder after
        // build also appear in the built session's list.
        ends = builder.ends;
    }

    @Expose
    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private ScheduleManager.Event start;
        private List<ScheduleManager.Event> ends = new ArrayList<>();

        @Expose
        public Builder setStart(ScheduleManager.Event start) {
            this.start = start;
            return this;
        }

        @Expose
        public Builder addEnd(ScheduleManager.Event end) {
            this.ends.add(end);
            return this;
        }

        @Expose
        public Session build() {
            return new Session(this);
        }
    }
}
