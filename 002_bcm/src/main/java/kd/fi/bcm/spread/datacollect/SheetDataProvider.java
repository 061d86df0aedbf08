package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The values of the cells of a sheet to formulas that refer to them by position ("B3", "$B$3") or area ("A1:B3").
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
        // "$B$3" becomes "B3", which gives (2, 1).
        String k = key.replace("$", "").trim().toUpperCase(java.util.Locale.ENGLISH);
        int i = 0;
        int col = 0;
        while (i < k.length() && k.charAt(i) >= 'A' && k.charAt(i) <= 'Z') {
            // Letters count from 1 in base 26: "AB" is 1*26+2 = 28, index 27.
            col = col * 26 + (k.charAt(i) - 'A' + 1);
            i++;
        }
        // A key with no letters, or no digits after them, is no position.
        if (i == 0 || i == k.length()) {
            return null;
        }
        for (int j = i; j < k.length(); j++) {
            if (!Character.isDigit(k.charAt(j))) {
                return null;
            }
        }
        // More digits than an int can hold makes parseInt throw.
        int row = Integer.parseInt(k.substring(i));
        // Row 0 is no position. Rows count from 1 in the key.
        return row < 1 ? null : new int[] {row - 1, col - 1};
    }

    @Override
    public boolean containsKey(String key) {
        // The ':' must come after the first character. An area is contained only when both corners
        // are.
        if (key != null && key.indexOf(':') > 0) {
            String[] ends = key.split(":", 2);
            return containsKey(ends[0]) && containsKey(ends[1]);
        }
        int[] p = position(key);
        // Only containsKey checks the sheet's bounds; get does not.
        return sheet != null && p != null && p[0] < sheet.getMaxRowCount() && p[1] < sheet.getMaxColumnCount();
    }

    /** The value of the cell at an A1 position; of an area ("A1:B3"), the list of its cells' values row by row. */
    @Override
    public Object get(String key) {
        if (key != null && key.indexOf(':') > 0) {
            String[] ends = key.split(":", 2);
            int[] from = position(ends[0]);
            int[] to = position(ends[1]);
            if (sheet == null || from == null || to == null) {
                return null;
            }
            List<Object> values = new ArrayList<>();
            // Corners may come in any order: "B2:A1" is read as "A1:B2", giving A1, B1, A2, B2.
            for (int r = Math.min(from[0], to[0]); r <= Math.max(from[0], to[0]); r++) {
                for (int c = Math.min(from[1], to[1]); c <= Math.max(from[1], to[1]); c++) {
                    // xy2Pos takes the column first.
                    values.add(get(ExcelUtils.xy2Pos(c, r)));
                }
            }
            return values;
        }
        int[] p = position(key);
        if (sheet == null || p == null) {
            return null;
        }
        Cell cell = sheet.getCell(p[0], p[1]);
        return cell == null ? null : cell.getValue();
    }
}
