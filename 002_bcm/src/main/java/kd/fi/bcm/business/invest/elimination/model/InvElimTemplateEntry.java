package kd.fi.bcm.business.invest.elimination.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 抵销模板分录行: a row (entry invelimtplentry) of an investment elimination template or of an entry
 * of an investment sheet template: the members of the elimination row by dimension field (account,
 * change type, my company, intercompany, audit trail, data sort, GAAP, user-defined dimensions),
 * the organisation combination it is booked on ($HOLDERORG, $INVESTORG or a member number), its
 * description and the expressions of its debit (ruleexpr) and credit (ruleexprdept) amounts - a
 * formula for a template, the extension field of the sheet column for a sheet template.
 */
public class InvElimTemplateEntry {

    /**
     * A field the entry's type lacks, or whose member number is null or empty, gets no key in
     * members. This array's order is the map's order.
     */
    private static final String[] MEMBER_FIELDS = {"account", "changetype", "mycompany", "internalcompany", "audittrail", "datasource",
            "multigaap"};

    private int seq;
    private String description;
    private String entityComb;
    private String ruleExpr;
    private String ruleExprDept;
    /** member numbers by the dimension field of the adjustment row (account, changetype...) */
    private final Map<String, String> members = new LinkedHashMap<>(16);
    /** user-defined dimension member numbers by dimension number */
    private final Map<String, String> userDefined = new LinkedHashMap<>(6);

    /**
     * Built only through load2Model and load2ModelFromSheetSet, which both start from load.
     */
    private InvElimTemplateEntry() {
    }

    /**
     * A row of an investment elimination template.
     */
    public static InvElimTemplateEntry load2Model(DynamicObject entry) {
        InvElimTemplateEntry e = load(entry);
        e.ruleExpr = entry.getString("ruleexpr");
        e.ruleExprDept = entry.getString("ruleexprdept");
        return e;
    }

    /**
     * A row of an entry of an investment sheet template: its amount expressions name extension
     * fields by id.
     */
    public static InvElimTemplateEntry load2ModelFromSheetSet(DynamicObject entry) {
        // Reads the same fields as load2Model; only what the two expressions name differs.
        InvElimTemplateEntry e = load(entry);
        e.ruleExpr = entry.getString("ruleexpr");
        e.ruleExprDept = entry.getString("ruleexprdept");
        return e;
    }

    private static InvElimTemplateEntry load(DynamicObject entry) {
        InvElimTemplateEntry e = new InvElimTemplateEntry();
        e.seq = entry.getInt("seq");
        e.description = entry.getString("description");
        e.entityComb = entry.getString("entitycomb");
        for (String field : MEMBER_FIELDS) {
            if (entry.containsProperty(field)) {
                String number = entry.getString(field + ".number");
                if (number != null && !number.isEmpty()) {
                    e.members.put(field, number);
                }
            }
        }
        // Reads userdefine1 to userdefine6. Unlike the members above, an empty number is kept and
        // only null is skipped. Two fields on one dimension keep the later number.
        for (int i = 1; i <= 6; i++) {
            String field = "userdefine" + i;
            // The field must hold a member before its dotted paths are read.
            if (entry.containsProperty(field) && entry.get(field) != null) {
                String dim = entry.getString(field + ".dimension.number");
                String number = entry.getString(field + ".number");
                if (dim != null && number != null) {
                    e.userDefined.put(dim, number);
                }
            }
        }
        return e;
    }

    public String getDescription() {
        return description;
    }

    public String getEntityComb() {
        return entityComb;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public String getRuleExprDept() {
        return ruleExprDept;
    }

    /**
     * The entry's own map, not a copy: changes made by the caller change the entry.
     */
    public Map<String, String> getMembers() {
        return members;
    }

    public Map<String, String> getUserDefined() {
        return userDefined;
    }
}
