/*
 * Keeps StdMdRow rows in a list, its only state, and yields them as IRow in the order they were
 * added.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Rows of standard source data, in the order they were added.
 */
public class StdMdDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>();

    /**
     * Accepts only StdMdRow, so every row the iterator yields is one.
     */
    public void addRow(StdMdRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }
}
