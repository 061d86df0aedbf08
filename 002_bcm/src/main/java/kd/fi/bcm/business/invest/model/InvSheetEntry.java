/*
 * Extends PaperTmplAdjEntry with four plain properties, each behind its own getter and setter: a
 * balance side, a change-type number, an adjust catalog number and a list of InvSheetRow rows.
 */
package kd.fi.bcm.business.invest.model;

import java.util.List;

import kd.fi.bcm.business.papertemplate.PaperTmplAdjEntry;

//投资模板分录扩展类
public class InvSheetEntry extends PaperTmplAdjEntry {

    private static final long serialVersionUID = 4050203100161651083L;

    private String balanceType; //借贷方


    private String relationTypeNumber;//变动类型

    private String adjustCatalogNumber;

    /**
     * The row list is stored and returned by reference, so the caller and this entry share one
     * list and see each other's edits.
     */
    private List<InvSheetRow> rowList;

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getRelationTypeNumber() {
        return relationTypeNumber;
    }

    public void setRelationTypeNumber(String relationTypeNumber) {
        this.relationTypeNumber = relationTypeNumber;
    }

    public List<InvSheetRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<InvSheetRow> rowList) {
        this.rowList = rowList;
    }

    public String getAdjustCatalogNumber() {
        return adjustCatalogNumber;
    }

    public void setAdjustCatalogNumber(String adjustCatalogNumber) {
        this.adjustCatalogNumber = adjustCatalogNumber;
    }


}
