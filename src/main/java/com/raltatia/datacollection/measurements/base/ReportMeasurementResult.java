/*
 * Collects a user's problem report (problem type and subtype as text and as numbers, sentiment,
 * free-text detail, a manually placed location and the adjusted flags) and writes it as one set of
 * database columns. Values arrive through the exposed setters, one per reported item; saveTo then
 * walks every SaveableField in declaration order and fetches each value through getFieldValue, so
 * the enum alone decides which columns are written and under what names. Unlike the other results
 * here, there is no shared instance and getEvent returns null rather than a schedule event.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class ReportMeasurementResult implements Saveable, SessionSaveable {

    /**
     * Each item keeps both its text and its numeric code; the two are set separately and nothing
     * ties them together.
     */
    private String problemType;
    private int problemTypeInt;
    private String problemSubtype;
    private int problemSubtypeInt;
    private boolean sentimentAdjusted;
    private String sentiment;
    private int sentimentInt;
    private boolean detailAdjusted;
    private String detail;
    private boolean locationAdjusted;
    /**
     * Manual latitude and longitude stay 0.0 until their setters run, so an unset position is
     * saved as 0.0 rather than null.
     */
    private double manLat;
    private double manLng;
    private LocationContext locationContext;
    private String appQoePackage;
    private String appQoeActivity;
    /**
     * appQoeLastUsed is an Integer wrapper, so unlike the int fields it can be saved as null.
     */
    private Integer appQoeLastUsed;
    private String appQoeExperience;
    private String appQoeComment;
    private String custQuestionId;
    private String custQuestionText;
    private String custResponseId;
    private String custResponseText;

    /**
     * Named setLocAdj but stores locationAdjusted, which is saved as RP_LOC_ADJ.
     */
    @Expose
    public void setLocAdj(boolean locAdj) {
        locationAdjusted = locAdj;
    }

    @Expose
    public void setManLat(double manLat) {
        this.manLat = manLat;
    }

    @Expose
    public void setManLng(double manLng) {
        this.manLng = manLng;
    }

    @Expose
    public void setProblemType(String problemType) {
        this.problemType = problemType;
    }

    @Expose
    public void setProblemTypeInt(int problemTypeInt) {
        this.problemTypeInt = problemTypeInt;
    }

    @Expose
    public void setProblemSubtype(String problemSubtype) {
        this.problemSubtype = problemSubtype;
    }

    @Expose
    public void setProblemSubtypeInt(int problemSubtypeInt) {
        this.problemSubtypeInt = problemSubtypeInt;
    }

    @Expose
    public void setSentimentAdjusted(boolean sentimentAdjusted) {
        this.sentimentAdjusted = sentimentAdjusted;
    }

    @Expose
    public void setSentiment(String sentiment) {
        this.sentiment = sentiment;
    }

    @Expose
    public void setSentimentInt(int sentimentInt) {
        this.sentimentInt = sentimentInt;
    }

    @Expose
    public void setDetailAdj(boolean detailAdj) {
        detailAdjusted = detailAdj;
    }

    @Expose
    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Expose
    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    /**
     * Column definitions; the first number is a version tag handed to DbUtils along with upVersion
     * and downVersion, and RP_MAN_LOC_CONTEXT, the AppQoE columns and the custom question columns
     * carry higher tags than the original set.
     */
    public enum SaveableField implements DbField {
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000,Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        /**
         * Stored as the Integer code from LocationContext, not as the enum name.
         */
        RP_MAN_LOC_CONTEXT(3019000,Integer.class),
        /* AppQoE */
        RP_APPQOE_PACKAGE(3022000,String.class),
        RP_APPQOE_ACTIVITY(3022000,String.class),
        RP_APPQOE_LAST_USED(3022000,Integer.class),
        RP_APPQOE_EXPERIENCE(3022000,String.class),
        RP_APPQOE_COMMENT(3022000,String.class),
        /* CustomQuestionResponder */
        RP_CUST_QUESTION_ID(3024000,String.class),
        RP_CUST_QUESTION_TXT(3024000,String.class),
        RP_CUST_RESPONSE_ID(3024000,String.class),
        RP_CUST_RESPONSE_TXT(3024000,String.class);

        int version;
        Class type;

        SaveableField(int value, Class type) {
            this.type = type;
            this.version = value;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        // The plain overload writes the bare enum names, e.g. RP_PROBLEM_TYPE.
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(contentValues, field.getName(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // Each column name gets the session point's abbreviation appended, so one report can
            // be saved at several session points into distinct columns.
            DbUtils.putValue(contentValues, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }
        return contentValues;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        // Returns null rather than ScheduleManager.Event.EMPTY, so a caller gets no event object
        // at all.
        return null;
    }

    /**
     * Both getColumnNames helpers pass the full SaveableField list, so adding a constant also adds
     * its column to the table definition and the upgrade list.
     */
    public static List<String> getColumnNames(int upVersion, int downVersion, String tableName, DbUtils.AddSuffixes addSuffix) {
        return DbUtils.getUpgradeStatements(upVersion, downVersion, tableName, SaveableField.values(), addSuffix);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffix) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffix);
    }

    /**
     * Primitive fields are boxed on return, so an unset int, boolean or double is saved as 0,
     * false or 0.0, while unset String fields are saved as null.
     */
    private Object getFieldValue(DbField field) {
        SaveableField f = (SaveableField) field;
        switch (f) {
            case RP_PROBLEM_TYPE:
                return problemType;
            case RP_PROBLEM_TYPE_INT:
                return problemTypeInt;
            case RP_PROBLEM_SUBTYPE:
                return problemSubtype;
            case RP_PROBLEM_SUBTYPE_INT:
                return problemSubtypeInt;
            case RP_SENTIMENT_ADJ:
                return sentimentAdjusted;
            case RP_SENTIMENT:
                return sentiment;
            case RP_SENTIMENT_INT:
                return sentimentInt;
            case RP_DETAIL_ADJ:
                return detailAdjusted;
            case RP_DETAIL:
                return detail;
            case RP_LOC_ADJ:
                return locationAdjusted;
            case RP_MAN_LAT:
                return manLat;
            case RP_MAN_LNG:
                return manLng;
            case RP_MAN_LOC_CONTEXT:
                // An unset location context is saved as null; otherwise the stored code is -1, 0
                // or 1.
                return (locationContext != null ? locationContext.getIntRepresentation() : null);
            case RP_APPQOE_PACKAGE:
                return appQoePackage;
            case RP_APPQOE_ACTIVITY:
                return appQoeActivity;
            case RP_APPQOE_LAST_USED:
                return appQoeLastUsed;
            case RP_APPQOE_EXPERIENCE:
                return appQoeExperience;
            case RP_APPQOE_COMMENT:
                return appQoeComment;
            case RP_CUST_QUESTION_ID:
                return custQuestionId;
            case RP_CUST_QUESTION_TXT:
                return custQuestionText;
            case RP_CUST_RESPONSE_ID:
                return custResponseId;
            case RP_CUST_RESPONSE_TXT:
                return custResponseText;
            default:
                return null;
        }
    }

    /**
     * Maps a location context to the integer stored in RP_MAN_LOC_CONTEXT: UNKNOWN is -1, INDOORS
     * 0, OUTDOORS 1.
     */
    public enum LocationContext {
        UNKNOWN(-1), INDOORS(0), OUTDOORS(1);

        /**
         * The -1 initializer is always replaced by the constructor argument.
         */
        private int intRepresentation = -1;

        LocationContext(int _intRepresentation) {
            intRepresentation = _intRepresentation;
        }

        int getIntRepresentation() {
            return intRepresentation;
        }

    }

    public class AppQoeReporter {
    }

    public class CustomQuestionResponder {
    }
}
