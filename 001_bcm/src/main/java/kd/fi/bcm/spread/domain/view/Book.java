/*
 * Holds a report's sheets in the order they were added and links each sheet back to this book.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a report.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Sheet> sheets = new ArrayList<>(1);

    public Sheet getSheet(int index) {
        Sheet sheet = sheets.get(index);
        // Sheet's book field is transient, so the link is set again on each read, e.g. after
        // deserialization.
        sheet.setBook(this);
        return sheet;
    }

    public Sheet addSheet(String name) {
        Sheet sheet = new Sheet(name);
        sheet.setBook(this);
        sheets.add(sheet);
        return sheet;
    }
}
