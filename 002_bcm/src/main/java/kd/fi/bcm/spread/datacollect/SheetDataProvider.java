package kd.fi.bcm.spread.datacollect;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The values of the cells of a sheet to formulas that refer to them by position ("B3", "$B$3").
 */
public class SheetDataProvider implements IExternalDataProvider {

    private final Sheet sheet;

    public SheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    /** (row, column) of an A1 position, from 0; null when the key is no position. */
    private static int[] position(String key) {
        if (key == null) {
            return null;
        }
        String k = key.replace("$", "").trim().toUpperCase(java.util.Locale.ENGLISH);
        int i = 0;
        int col = 0;
        while (i < k.length() && k.charAt(i) >= 'A' && k.charAt(i) <= 'Z') {
            col = col * 26 + (k.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == k.length()) {
            return null;
        }
        for (int j = i; j < k.length(); j++) {
            if (!Character.isDigit(k.charAt(j))) {
                return null;
            }
        }
        int row = Integer.parseInt(k.substring(i));
        return row < 1 ? null : new int[] {row - 1, col - 1};
    }

    @Override
    public boolean containsKey(String key) {
        int[] p = position(key);
        return sheet != null && p != null && p[0] < sheet.getMaxRowCount() && p[1] < sheet.getMaxColumnCount();
    }

    @Override
    public Object get(String key) {
        int[] p = position(key);
        if (sheet == null || p == null) {
            return null;
        }
        Cell cell = sheet.getCell(p[0], p[1]);
        return cell == null ? null : cell.getValue();
    }
}
