package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One condition on a source dimension of a data-integration scheme, as the member mapping gives
 * it: the source and target dimension, the scope (MapScopeEnum index: 1 equals, 2 range, 3 like,
 * 4 include, ...), the member(s) with the comparison and the parameter key the source system
 * receives them under (a range has two of each), the SQL condition with its parameters, and the
 * mapped source members as the service flow is sent them ("in" and the like -> members).
 */
public class CellFilterInfo {

    private String srcDim;
    private String targetDim;
    private int type;
    private String member;
    private String symbol;
    private String paramKey;
    private Pair<String, String> memberPair;
    private Pair<String, String> symbolPair;
    private Pair<String, String> paramKeyPair;
    private String sql;
    /**
     * Parameters in the order the ? marks appear in sql, two for a range; addSqlParam only
     * appends, so they must be added in that order.
     */
    private final List<Object> sqlParam = new ArrayList<>(2);
    /**
     * Stays null until it is set.
     */
    private Map<String, String> originalValue;

    public String getSrcDim() {
        return srcDim;
    }

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public String getTargetDim() {
        return targetDim;
    }

    public void setTargetDim(String targetDim) {
        this.targetDim = targetDim;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public void setMemberPair(Pair<String, String> memberPair) {
        this.memberPair = memberPair;
    }

    public void setSymbolPair(Pair<String, String> symbolPair) {
        this.symbolPair = symbolPair;
    }

    public void setParamKeyPair(Pair<String, String> paramKeyPair) {
        this.paramKeyPair = paramKeyPair;
    }

    /** The SQL condition on the source column, " = ?" and the like. */
    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<Object> getSqlParam() {
        return sqlParam;
    }

    public void addSqlParam(Object param) {
        sqlParam.add(param);
    }

    public Map<String, String> getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Map<String, String> originalValue) {
        this.originalValue = originalValue;
    }

    @Override
    public String toString() {
        // Joins the source dimension, the condition and its parameters, e.g. "acct = ?[x]".
        return srcDim + sql + sqlParam;
    }
}
