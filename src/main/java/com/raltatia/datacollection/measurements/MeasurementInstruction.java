package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.speedtest.TestUIListener;
import com.raltatia.datacollection.measurements.templates.Measurement;

/**
 * Holds information about what measurement to perform and how to refer to its result when it
 * happened.
 */
@Expose
public class MeasurementInstruction {


    private Measurement measurement;
    private boolean save = true;


    //Equals -1 if does not have one
    private long instructionTime = -1;
    private String name;
    private boolean hasSession;
    private MeasurementManager.SessionPoint sessionPoint;
    /**
     * Created lazily by empty() and shared by every caller, so changes through setSave or
     * setInstructionTime on it affect all users.
     */
    private static MeasurementInstruction emptyInstance;


    private TestUIListener uiListener;

    /**
     * The copy leaves the measurement null, so MeasurementManager.execute does nothing for it
     * until a measurement is set elsewhere.
     */
    public MeasurementInstruction(MeasurementInstruction original) {
        this.name = original.name;
        this.hasSession = original.hasSession;
        this.save = original.save;
        this.instructionTime = original.instructionTime;
        this.sessionPoint = original.sessionPoint;
        this.uiListener = original.uiListener;
    }

    public TestUIListener getUiListener() {
        return uiListener;
    }

    @Expose
    public void setUiListener(TestUIListener uiListener) {
        this.uiListener = uiListener;
    }

    public MeasurementInstruction(String name, Measurement measurement, String session, boolean save) {
        initialize(name, measurement, session, save);
    }

    public MeasurementInstruction(String name, String measurement, String session, boolean save) {
        // The measurement string must match a MeasurementClass constant exactly, otherwise valueOf
        // throws IllegalArgumentException.
        initialize(name, MeasurementManager.MeasurementClass.valueOf(measurement).getMeasurement(), session, save);
    }

    private void initialize(String name, Measurement measurement, String session, boolean save) {
        // "1" marks the start of a session, any other non-empty value its end
        if (session != null && !session.equals("")) {
            this.hasSession = true;
            // Only when a session is given; with null or "" hasSession stays false and
            // sessionPoint stays null.
            this.sessionPoint = session.equals("1") ? MeasurementManager.SessionPoint.START : MeasurementManager.SessionPoint.END;
        }

        this.name = name;
        this.measurement = measurement;
        this.save = save;
    }

    /**
     * The null check is not synchronized, so two threads calling this at once can each create an
     * instance.
     */
    public static MeasurementInstruction empty() {
        if (emptyInstance == null) {
            emptyInstance = new MeasurementInstruction("empty", MeasurementManager.MeasurementClass.EMPTY, "", false);
        }
        return emptyInstance;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public String getName() {
        return name;
    }

    public boolean hasSession() {
        return hasSession;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public MeasurementManager.SessionPoint getSessionPoint() {
        return sessionPoint;
    }


    /**
     * See {@link #getInstructionTime()}
     *
     * @param instructionTime The time the measurement was or should be started.
     */
    public void setInstructionTime(long instructionTime) {
        this.instructionTime = instructionTime;
    }

    /**
     * @return The time a measurement with this instruction was performed or should be
     * performed, or -1 if it has none.
     */
    public long getInstructionTime() {
        return this.instructionTime;
    }


}
