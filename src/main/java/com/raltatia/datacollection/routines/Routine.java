/*
 * Bundles one measurement with the schedule that triggers it, plus session interrupters, a name, a
 * version and a save flag. A Routine is made only through Builder: getBuilder, then setters, then
 * build, which checks the required parts and hands the builder to the private constructor. That
 * constructor copies the builder's fields and works out sessionBased from the schedule's type.
 * getMeasurement unwraps a MeasurementClass into the measurement it holds.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.SessionMeasurement;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleBySession;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

@Expose
public class Routine {
  private static final String TAG = Routine.class.getSimpleName();

  private String name;
  private int version;
  private Measurement measurement;
  private Schedule schedule;
  private List<Session> sessions = new ArrayList<>();
  private boolean saveable;
  private boolean sessionBased;

  private Routine() {
    // Disallow explicit instantiation
  }

  private Routine(Builder builder) {
    name = builder.name;
    version = builder.version;
    measurement = builder.measurement;
    schedule = builder.schedule;
    // The builder's list is taken as is, not copied, so interrupters added to the same builder
    // after build also show up in this routine.
    sessions = builder.interrupters;
    saveable = builder.saveable;
    // True only when the schedule is a ScheduleBySession, as set by setSessionMeasurementSchedule.
    sessionBased = schedule instanceof ScheduleBySession;
  }

  public String getName() {
    return name;
  }

  public int getVersion() {
    return version;
  }

  public Measurement getMeasurement() {
    // A MeasurementClass stored as the measurement is swapped for the measurement it returns, so
    // callers get the concrete instance.
    if (measurement instanceof MeasurementManager.MeasurementClass) {
      return ((MeasurementManager.MeasurementClass)measurement).getMeasurement();
    }
    return measurement;
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public List<Session> getSessions() {
    return sessions;
  }

  @Expose
  public static Builder getBuilder() {
    return new Builder();
  }

  public boolean isSaveable() {
    return saveable;
  }

  public static class Builder {
    private String name;
    private int version;
    private Measurement measurement;
    private Schedule schedule;
    private final List<Session> interrupters;
    private boolean saveable;

    public Builder() {
      interrupters = new ArrayList<>();
      // Routines are saveable unless doNotSave is called.
      saveable = true;
    }

    @Expose
    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    @Expose
    public Builder setVersion(int version) {
      this.version = version;
      return this;
    }

    @Expose
    public Builder doNotSave() {
      saveable = false;
      return this;
    }

    @Expose
    public Builder setSessionMeasurementSchedule(SessionMeasurement measurement, ScheduleBySession
        schedule) {
      // All three schedule setters overwrite both measurement and schedule, so the last one called
      // wins.
      this.measurement = measurement;
      this.schedule = schedule;
      return this;
    }

    @Expose
    public Builder setMeasurementSchedule(Measurement measurement, ScheduleByEvent schedule) {
      this.measurement = measurement;
      this.schedule = schedule;
      return this;
    }

    @Expose
    public Builder addInterrupter(Session interrupter) {
      interrupters.add(interrupter);
      return this;
    }

    @Expose
    public Routine build() {
      // The tag takes whatever name holds now, so setName must come before build or the tag is
      // null.
      if (schedule instanceof SchedulePeriodic) {
        ((SchedulePeriodic) schedule).setTag(name);
      }
      // Builders missing either part, such as one given only a name, fail here with a logged
      // NullPointerException.
      if (measurement == null || schedule == null) {
        XLog.log(TAG, "Neither Measurement nor Scheduler may be null");
        throw new NullPointerException();
      }
      return new Routine(this);
    }

    @Expose
    public Builder setPeriodicMeasurement(Measurement measurement, SchedulePeriodic
        periodicInstruction) {
      this.measurement = measurement;
      this.schedule = periodicInstruction;
      return this;
    }
  }
}
