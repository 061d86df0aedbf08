package kd.fi.bcm.business.invest.extdim.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdComInfo;

/**
 * 投资扩展数据保存信息: the extension data of one shareholding relation to save - the unit (merge)
 * organisation, shareholder, invested company, relation type and its category, the fixed
 * dimensions (Scenario, Year, Period) - and its values, one a column (an extension member; a column
 * with an id updates the row of that id).
 */
public class InvEDSaveComInfo extends EdComInfo {

    private String unitOrg;
    private String sharehold;
    private String investOrg;
    private String relationType;
    private String categorized;
    private String templateNumber;
    /**
     * Empty by default, so an info whose columns were never set saves no rows.
     */
    private EDColumn[] cols = new EDColumn[0];
    private Object[] values = new Object[0];
    /**
     * Keeps the order of adding; adding a dimension again replaces its member.
     */
    private final Map<String, String> fixedDimension = new LinkedHashMap<>(4);

    public InvEDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public String getUnitOrg() {
        return unitOrg;
    }

    public void setUnitOrg(String unitOrg) {
        this.unitOrg = unitOrg;
    }

    public String getSharehold() {
        return sharehold;
    }

    public void setSharehold(String sharehold) {
        this.sharehold = sharehold;
    }

    public String getInvestOrg() {
        return investOrg;
    }

    public void setInvestOrg(String investOrg) {
        this.investOrg = investOrg;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    public void setCategorized(String categorized) {
        this.categorized = categorized;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public EDColumn[] getCols() {
        return cols;
    }

    /**
     * The columns (extension members) and their values, by the columns' indexes.
     */
    public void setColsAndValues(EDColumn[] cols, Object[] values) {
        // Both arrays are kept as given. Values are found by each column's colIndex, not by its
        // place in cols.
        this.cols = cols;
        this.values = values;
    }

    /** The value of the column. */
    public Object getValue(EDColumn col) {
        // A colIndex past the end of values gives null, which the save stores as empty text. A
        // negative colIndex throws ArrayIndexOutOfBoundsException.
        return col.getColIndex() < values.length ? values[col.getColIndex()] : null;
    }

    public void addfixedDimension(String dim, String value) {
        fixedDimension.put(dim, value);
    }

    public Map<String, String> getfixedDimension() {
        return fixedDimension;
    }
}
