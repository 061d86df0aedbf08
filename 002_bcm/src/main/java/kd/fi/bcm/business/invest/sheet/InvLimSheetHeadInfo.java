package kd.fi.bcm.business.invest.sheet;

import java.io.Serializable;

/**
 * 底稿表头信息: one shareholding relation an elimination paper floats a line for; the shareholder
 * (as intercompany member), the invested company (as entity member) and the relation type with
 * its name and category.
 */
public class InvLimSheetHeadInfo implements Serializable {

    /**
     * A fixed id keeps serialized instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Long shareholderId;
    private final Long investedCompanyId;
    private final String relationType;
    private final String relationTypeName;
    private final String categorized;

    /**
     * No argument is checked, so any of them may be null.
     */
    public InvLimSheetHeadInfo(Long shareholderId, Long investedCompanyId, String relationType, String relationTypeName,
            String categorized) {
        this.shareholderId = shareholderId;
        this.investedCompanyId = investedCompanyId;
        this.relationType = relationType;
        this.relationTypeName = relationTypeName;
        this.categorized = categorized;
    }

    /** 投资公司 (intercompany member id) */
    public Long getShareholderId() {
        return shareholderId;
    }

    /** 被投资公司 (entity member id) */
    public Long getInvestedCompanyId() {
        return investedCompanyId;
    }

    /** 股权关系类型编码 */
    public String getRelationType() {
        return relationType;
    }

    /**
     * The display name of the relation type, alongside its code.
     */
    public String getRelationTypeName() {
        return relationTypeName;
    }

    /** the category code of the relation type (InvRelationTypeConstant.CatalogEnum) */
    public String getCategorized() {
        return categorized;
    }
}
