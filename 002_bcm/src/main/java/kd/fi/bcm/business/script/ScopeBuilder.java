package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * The dimension scope of a run script: for each dimension the members the script works on. A
 * dimension appears once; adding it again replaces its members.
 */
public class ScopeBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DimensionScopeInfo> scopes = new ArrayList<>(10);

    public void addDimensionScope(String dimNum, String... scope) {
        // Searches linearly. A dimension already present keeps its position and only its members
        // change.
        for (DimensionScopeInfo info : scopes) {
            if (info.getDimNum().equals(dimNum)) {
                // The array is kept as passed, not copied, so the caller's later changes to it
                // show in the scope.
                info.setScope(scope);
                return;
            }
        }
        // New dimensions are appended, which sets the order of the filters and of toString.
        scopes.add(new DimensionScopeInfo(dimNum, scope));
    }

    /** The scopes in the order their dimensions were added; removing from the list narrows the scope. */
    public List<DimensionScopeInfo> getScopes() {
        return scopes;
    }

    /** The scope as the script engine takes it: one filter per dimension. */
    public ScopeInfo genScopeInfo() {
        // One filter per dimension, in added order. An empty scope gives a filter with no values.
        ScopeInfo info = new ScopeInfo();
        for (DimensionScopeInfo scope : scopes) {
            DimensionFilterItem item = new DimensionFilterItem();
            item.setName(scope.getDimNum());
            item.getValues().addAll(Arrays.asList(scope.getScope()));
            info.getFilters().add(item);
        }
        return info;
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(";", "scope[", "]");
        // For example, "scope[E:A,B;C:X]".
        scopes.forEach(s -> sj.add(s.toString()));
        return sj.toString();
    }

    /**
     * The members of one dimension in the scope.
     */
    public static class DimensionScopeInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String dimNum;
        private String[] scope;

        public DimensionScopeInfo(String dimNum, String... scope) {
            this.dimNum = dimNum;
            // Null becomes an empty array, so getScope and toString never see null.
            this.scope = scope == null ? new String[0] : scope;
        }

        public String getDimNum() {
            return dimNum;
        }

        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope == null ? new String[0] : scope;
        }

        @Override
        public String toString() {
            return dimNum + ":" + String.join(",", scope);
        }
    }
}
