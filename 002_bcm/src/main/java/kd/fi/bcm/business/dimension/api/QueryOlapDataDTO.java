/*
 * Serializable options for an OLAP data query. It holds fixed dimension values, a list of
 * QueryOlapScope filters, the dimensions to show, and flags for null values, dynamic data, member
 * names and permission checks. It holds state only, and its getters return the stored collections
 * themselves.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryOlapDataDTO implements Serializable {

    private static final long serialVersionUID = 1911273118959276057L;

    /**
     * 固定维度
     */
    private Map<String, String> fixDim;

    /**
     * 过滤条件
     */
    private List<QueryOlapScope> filters;

    /**
     * 是否包含空值
     */
    private boolean includeNull;

    /**
     * 是否排除动态数据
     */
    private boolean excludeDynaData;

    /**
     * 显示维度
     */
    private Set<String> showDims = new LinkedHashSet<>(16);

    /**
     * 是否包含名称
     */
    private boolean includeName;

    /**
     * 是否忽略权限
     */
    private boolean ignorePermission;

    /**
     * 是否忽略无权限成员
     */
    private boolean ignoreNoPermissionMember;

    /**
     * fixDim and filters start null, unlike showDims, so readers must handle null when a caller
     * never set them.
     */
    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<QueryOlapScope> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScope> filters) {
        this.filters = filters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    /**
     * Starts as an empty LinkedHashSet, so dimensions come back in the order they were added. A
     * set passed to setShowDims keeps its own ordering.
     */
    public Set<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    /**
     * All five flags are primitives that default to false. An unset flag therefore means
     * permissions are not ignored and null values are not included.
     */
    public boolean isIgnorePermission() {
        return ignorePermission;
    }

    public void setIgnorePermission(boolean ignorePermission) {
        this.ignorePermission = ignorePermission;
    }

    public boolean isIgnoreNoPermissionMember() {
        return ignoreNoPermissionMember;
    }

    public void setIgnoreNoPermissionMember(boolean ignoreNoPermissionMember) {
        this.ignoreNoPermissionMember = ignoreNoPermissionMember;
    }
}
