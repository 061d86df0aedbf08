package kd.fi.bcm.business.invest.extdim.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.extdim.InvExtDataQueryService;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;

/**
 * 投资扩展数据结果集: the rows of investment extension data (bcm_extenddata_inv) a query found, in id
 * order, read one at a time: each is the value of one extension member of a shareholding relation.
 */
public class InvEDResultSet {

    private DynamicObject[] rows = new DynamicObject[0];
    /**
     * -1 before the first row: next() must be called before any getter.
     */
    private int cursor = -1;

    public void populate(EdQueryComInfo edQueryComInfo) {
        // Repopulating starts the reading again before the first row.
        rows = new InvExtDataQueryService().populate(edQueryComInfo);
        cursor = -1;
    }

    /** Moves to the next row; false past the last. */
    public boolean next() {
        // The cursor stops at rows.length, so further calls keep returning false.
        if (cursor < rows.length) {
            cursor++;
        }
        return cursor < rows.length;
    }

    public void close() {
        rows = new DynamicObject[0];
        cursor = -1;
    }

    private DynamicObject row() {
        // Throws ArrayIndexOutOfBoundsException before the first next() or after next() has given
        // false.
        return rows[cursor];
    }

    public Long getId() {
        return row().getLong(InvExtDataConstant.ID);
    }

    /** The extension member the row holds a value of. */
    public String getExtendMember() {
        return row().getString(InvExtDataConstant.ACCOUNT);
    }

    /** 我方单位: the unit (merge) organisation. */
    public String getUnitCompany() {
        return row().getString(InvExtDataConstant.ORG);
    }

    /** 往来单位: the shareholder. */
    public String getHoldCompany() {
        return row().getString(InvExtDataConstant.INTERNAL_COMPANY);
    }

    /** The invested company. */
    public String getInvCompany() {
        return row().getString(InvExtDataConstant.ENTITY);
    }

    public String getRelationType() {
        return row().getString(InvExtDataConstant.RELATION_TYPE);
    }

    public String getCategorized() {
        return row().getString(InvExtDataConstant.RLT_CATEGORIZED);
    }

    /** The value the row keeps: its number, date or text, by its data type. */
    public Object getValue() {
        String type = row().getString(InvExtDataConstant.DATA_TYPE);
        // The data type names the field the value was saved in. A null or any other type reads the
        // text field.
        if (InvExtDataConstant.INV_NUM_EXT.equals(type) || InvExtDataConstant.INV_DATE_EXT.equals(type)) {
            return row().get(type);
        }
        return row().getString(InvExtDataConstant.INV_TEXT_EXT);
    }
}
