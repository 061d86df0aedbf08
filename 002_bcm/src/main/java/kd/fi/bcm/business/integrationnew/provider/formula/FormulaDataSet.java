/*
 * Collects FormulaRow results in a list and hands them out as IRows in the order they were added.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The results of the ledger formulas of a run.
 */
public class FormulaDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>();

    /**
     * Accepts only FormulaRow, so every row the iterator yields is one.
     */
    public void addRow(FormulaRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }
}
