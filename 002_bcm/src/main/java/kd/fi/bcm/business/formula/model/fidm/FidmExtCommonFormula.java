package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * The base of the formulas that read another model's extension data: the model (id, show number,
 * number), the extension data model (id, number) and group (number, type), the fields read, and
 * the dimensions given.
 */
public abstract class FidmExtCommonFormula extends FidmCommonFormula {

    /**
     * The model as id, show number and number; null until set.
     */
    private Tuple<Long, String, String> model;
    private Pair<Long, String> extModel;
    /**
     * The group as number and type.
     */
    private Pair<String, String> extGroup;
    /**
     * Empty rather than null until set, so a formula with no fields can still be read without a
     * null check.
     */
    private String[] extfields = new String[0];
    private Pair<String[], String[]> multiRow;
    /**
     * Empty rather than null until set.
     */
    private String[] allDimShortNumber = new String[0];

    protected FidmExtCommonFormula(String name) {
        super(name);
    }

    public Tuple<Long, String, String> getModel() {
        return model;
    }

    public void setModel(Tuple<Long, String, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getExtModel() {
        return extModel;
    }

    public void setExtModel(Pair<Long, String> extModel) {
        this.extModel = extModel;
    }

    public Pair<String, String> getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(Pair<String, String> extGroup) {
        this.extGroup = extGroup;
    }

    public String[] getExtfields() {
        return extfields;
    }

    public void setExtfields(String[] extfields) {
        this.extfields = extfields;
    }

    public void setMultiRow(Pair<String[], String[]> multiRow) {
        this.multiRow = multiRow;
    }

    public void setAllDimShortNumber(String[] allDimShortNumber) {
        this.allDimShortNumber = allDimShortNumber;
    }
}
