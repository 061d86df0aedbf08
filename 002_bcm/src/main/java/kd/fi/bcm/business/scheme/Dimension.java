package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 方案维度: a dimension of a model (bcm_dimension) as the schemes use it: its number, name, short
 * number, the field of entries that holds its member (fieldmapped), its member entity and order.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortnum;
    private String fieldmapped;
    private String membermodel;
    private boolean issys;
    private int seq;

    /**
     * From a row of bcm_dimension; the fields the row does not carry stay empty.
     */
    public Dimension(DynamicObject dy) {
        // The id is read without a check, so every row passed in must carry it.
        this.id = dy.getLong("id");
        this.number = text(dy, "number");
        this.name = text(dy, "name");
        this.shortnum = text(dy, "shortnumber");
        this.fieldmapped = text(dy, "fieldmapped");
        this.membermodel = text(dy, "membermodel");
        // The flag is read when the row carries it or its entity type declares it. Otherwise it
        // stays false.
        if (dy.containsProperty("issysdimension") || dy.getDataEntityType().getProperty("issysdimension") != null) {
            this.issys = dy.getBoolean("issysdimension");
        }
        // Without dseq the order stays 0, which SchemeContext sorts ahead of ordered dimensions.
        if (dy.containsProperty("dseq")) {
            this.seq = dy.getInt("dseq");
        }
    }

    private static String text(DynamicObject dy, String field) {
        // Rows queried with fewer fields give null here instead of failing on the missing
        // property.
        if (!dy.containsProperty(field)) {
            return null;
        }
        Object v = dy.get(field);
        return v == null ? null : v.toString();
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 维度简码 */
    public String getShortnum() {
        return shortnum;
    }

    /** 分录上存放该维度成员的字段 */
    public String getFieldmapped() {
        return fieldmapped;
    }

    /** 成员实体 */
    public String getEntity() {
        // Returns the same value as getMembermodel.
        return membermodel;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    /** 是否系统维度 */
    public boolean isIssys() {
        return issys;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        // May be null when the row carried no number.
        return number;
    }
}
