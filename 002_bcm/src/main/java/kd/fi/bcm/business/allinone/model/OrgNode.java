package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * One organization of a merge run as the consolidation services see it: its currencies, its
 * relation member to its parent ("Parent_Org"), how it is merged, and the direct children that
 * take part in this scenario, year and period. Travels between services as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrgNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String parentNumber;
    private String ec;
    private String pc;
    private int level;
    private boolean leaf;
    private boolean skipMerge;
    private boolean skipAggOprt;
    /**
     * This default stays when no merge source is set, including JSON read without the field.
     */
    private MergeDataSourceEnum mergeType = MergeDataSourceEnum.SIRpt;
    /**
     * The list stays empty until extendDirectChildren fills it.
     */
    private List<OrgNode> children = new ArrayList<>(10);

    /**
     * The no-argument constructor lets the JSON reader in cast2Self build the node before setting
     * fields.
     */
    public OrgNode() {
    }

    public OrgNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** The organization's own currency. */
    public String getEC() {
        return ec;
    }

    public void setEC(String ec) {
        this.ec = ec;
    }

    /** The parent's currency, the one this organization is converted to; null at the top. */
    public String getPC() {
        return pc;
    }

    public void setPC(String pc) {
        this.pc = pc;
    }

    /**
     * The currency the organization's data is consolidated in: its parent's, or its own when it has
     * no parent.
     */
    @JsonIgnore
    public String getCslCurrency() {
        // For example, a child of a USD parent consolidates in USD, while a top organization with
        // no PC uses its own EC.
        return pc != null ? pc : ec;
    }

    /** The relation member of the organization under its parent, e.g. "P1_E2". */
    @JsonIgnore
    public String getRelaWithParent() {
        // A null or empty parent number gives the own number alone, as for a top organization.
        return parentNumber == null || parentNumber.isEmpty() ? number : parentNumber + "_" + number;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** No child takes part in the merge (after the children have been extended). */
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** The merge structure does not merge this organization into its parent. */
    public boolean isSkipMerge() {
        return skipMerge;
    }

    public void setSkipMerge(boolean skipMerge) {
        this.skipMerge = skipMerge;
    }

    /** The organization's aggregation operator is "skip": it is not summed into its parent. */
    public boolean isSkipAggOprt() {
        return skipAggOprt;
    }

    public void setSkipAggOprt(boolean skipAggOprt) {
        this.skipAggOprt = skipAggOprt;
    }

    public MergeDataSourceEnum getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeDataSourceEnum mergeType) {
        this.mergeType = mergeType;
    }

    public List<OrgNode> getChildren() {
        return children;
    }

    public void setChildren(List<OrgNode> children) {
        // Null becomes an empty list, so the child helpers can always stream it.
        this.children = children == null ? new ArrayList<>(0) : children;
    }

    /** Numbers of the children that are summed into this organization. */
    @JsonIgnore
    public String[] getNoSkipAggOprtChildrenNums() {
        return children.stream().filter(c -> !c.isSkipAggOprt()).map(OrgNode::getNumber).toArray(String[]::new);
    }

    /** Relation members of the children that are summed into this organization. */
    @JsonIgnore
    public String[] getNoSkipAggOprtChildrenRelaWithParent() {
        return children.stream().filter(c -> !c.isSkipAggOprt()).map(OrgNode::getRelaWithParent).toArray(String[]::new);
    }

    /** Relation members of all children. */
    @JsonIgnore
    public String[] getChildrenRelaWithParent() {
        return children.stream().map(OrgNode::getRelaWithParent).toArray(String[]::new);
    }

    /** Id and relation member of each child the merge structure merges into this organization. */
    @JsonIgnore
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        PairList<Long, String> pairs = new PairList<>();
        // Unlike the helpers above, this one filters on skipMerge, not skipAggOprt.
        children.stream().filter(c -> !c.isSkipMerge()).forEach(c -> pairs.addPair(c.getId(), c.getRelaWithParent()));
        return pairs;
    }

    @Override
    public String toString() {
        try {
            // Derived getters are marked @JsonIgnore, so only stored fields are written and read
            // back.
            return JSONUtils.toString(this);
        } catch (IOException e) {
            // An IO failure becomes a business exception with an empty error code and the IO
            // message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    public static OrgNode cast2Self(String json) {
        try {
            // Unknown properties are ignored because of the class annotation, so extra fields in
            // the JSON do not fail the read.
            return JSONUtils.cast(json, OrgNode.class);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
