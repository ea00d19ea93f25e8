/*
 * Renders rows of strings as aligned plain text. toString first finds the column count and the
 * widest cell of each column, then pads every cell to that width with two spaces between columns.
 * Rows may differ in length or hold nulls, and both show as empty cells. Trailing spaces are cut
 * from every line. With header set, the first row is followed by a dashed line as wide as each
 * column.
 */
package com.nokia.em.bts.coreasset.application.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain text table: columns padded to their widest cell.
 */
public class TextTable {

    private static final String COLUMN_GAP = "  ";

    private final boolean header;
    private final List<String[]> rows = new ArrayList<String[]>();

    /**
     * @param header true to underline the first row
     */
    public TextTable(boolean header) {
        this.header = header;
    }

    public void addRow(String... cells) {
        // Cloning the array keeps later changes to the caller's array out of the table.
        rows.add(cells.clone());
    }

    @Override
    public String toString() {
        int columns = 0;
        for (String[] row : rows) {
            columns = Math.max(columns, row.length);
        }
        int[] widths = new int[columns];
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                // Example: rows {"id","type"} and {"12","RRH"} give widths 2 and 4, so the second
                // line becomes "12  RRH" once its trailing pad is cut.
                widths[i] = Math.max(widths[i], cell(row, i).length());
            }
        }

        // A table without rows gives the empty string, because the column count stays 0 and the
        // row loop never runs.
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) {
                text.append(lineSeparator);
            }
            String[] row = rows.get(r);
            StringBuilder line = new StringBuilder();
            StringBuilder underline = new StringBuilder();
            for (int i = 0; i < columns; i++) {
                if (i > 0) {
                    line.append(COLUMN_GAP);
                    underline.append(COLUMN_GAP);
                }
                String value = cell(row, i);
                line.append(value);
                for (int pad = value.length(); pad < widths[i]; pad++) {
                    line.append(' ');
                }
                for (int dash = 0; dash < widths[i]; dash++) {
                    underline.append('-');
                }
            }
            text.append(trimEnd(line));
            if (header && r == 0) {
                text.append(lineSeparator).append(trimEnd(underline));
            }
        }
        return text.toString();
    }

    private static String cell(String[] row, int index) {
        // Indexes past a short row's end are treated like nulls, so short rows need no padding by
        // the caller.
        if (index >= row.length || row[index] == null) {
            return "";
        }
        return row[index];
    }

    private static String trimEnd(StringBuilder line) {
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == ' ') {
            end--;
        }
        return line.substring(0, end);
    }
}
