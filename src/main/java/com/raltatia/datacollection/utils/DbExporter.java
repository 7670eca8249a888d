/*
 * Exports a cursor to a timestamped CSV file under the external storage directory. The first line
 * holds the column names and each row follows as one line, with quoting applied by writeLine.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the rows of an upload cursor to a CSV file on external storage
 * (raltatia_export/&lt;package&gt;/&lt;table&gt;_&lt;time&gt;.csv), a local copy of what is sent. The cursor is
 * left where it was.
 */
public class DbExporter {
    private final Context context;
    private final String tableName;

    public DbExporter(Context context, String tableName) {
        this.context = context;
        this.tableName = tableName;
    }

    public File export(Cursor cursor) throws IOException {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "raltatia_export" + File.separator + context.getPackageName());
        // isDirectory is checked first, so an existing folder is not taken as a failed mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, tableName + "_" + System.currentTimeMillis() + ".csv");

        // Kept so the finally block can put the cursor back even if writing throws.
        int position = cursor.getPosition();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            String[] columns = cursor.getColumnNames();
            writeLine(writer, columns);
            // On an empty cursor moveToFirst is false, and the file holds only the header line.
            if (cursor.moveToFirst()) {
                String[] values = new String[columns.length];
                do {
                    for (int i = 0; i < columns.length; i++) {
                        // Blob columns are left empty. Every other type is written as the text
                        // getString returns.
                        values[i] = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i);
                    }
                    writeLine(writer, values);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.moveToPosition(position);
        }
        return file;
    }

    /**
     * Writes one CSV line. A null value becomes an empty field, and a value containing a comma,
     * quote or newline is quoted with its quotes doubled. For example, [1, null, a"b,c] is written
     * as 1,,"a""b,c".
     */
    private static void writeLine(Writer writer, String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            String value = values[i];
            if (value != null) {
                if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                    value = "\"" + value.replace("\"", "\"\"") + "\"";
                }
                writer.write(value);
            }
        }
        writer.write('\n');
    }
}
