/*
 * Declares the general NAME and SESSION_INTERRUPTED columns as versioned, typed DbField entries
 * and builds their column definitions. Without session suffixes only NAME is defined; any other
 * suffix mode defines both fields, each without suffixes.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class GeneralDbFields {

    public enum SaveableField implements DbField {
        /**
         * getName returns the constant name, so the columns are called NAME and
         * SESSION_INTERRUPTED; both carry the same version number.
         */
        NAME(3000000, String.class),
        SESSION_INTERRUPTED(3000000, Boolean.class)
                                                 ;

        final int versionNumber;
        final Class type;

        SaveableField(int versionNumber, Class type) {
            this.type = type;
            this.versionNumber = versionNumber;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSessionSuffixes) {
        return addSessionSuffixes == DbUtils.AddSuffixes.NO_SESSION_SUFFIXES ? DbUtils.getColumnDefinitions(new DbField[]{SaveableField.NAME}, addSessionSuffixes) : DbUtils.getColumnDefinitions(SaveableField.values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
    }

}
