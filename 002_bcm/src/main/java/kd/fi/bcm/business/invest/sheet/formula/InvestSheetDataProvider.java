package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.spread.datacollect.SheetDataProvider;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The values of the cells of an investment sheet to the formulas that refer to them by position:
 * an empty cell (or one holding only blanks) of the sheet counts as 0, as amounts of a sheet do.
 */
public class InvestSheetDataProvider extends SheetDataProvider {

    public InvestSheetDataProvider(Sheet sheet) {
        super(sheet);
    }

    @Override
    public Object get(String key) {
        Object value = super.get(key);
        // A blank counts as 0 only when the key exists in the sheet; an unknown key keeps whatever
        // super.get gave, null or the blank text.
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return containsKey(key) ? BigDecimal.ZERO : value;
        }
        return value;
    }
}
