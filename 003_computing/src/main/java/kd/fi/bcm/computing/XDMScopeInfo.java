package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * 拓展数据模型的取数范围：拓展字段的过滤项（字段、条件、取值），另可带普通维度的范围。
 */
public class XDMScopeInfo extends ScopeInfo {

    /**
     * Both lists are kept apart: field conditions here, ordinary dimension filters in the
     * superclass.
     */
    private final List<XDMDimensionFilterItem> xdmFilters;

    private Long extendsmodelId;

    private String extendsmodelNumber;

    public XDMScopeInfo() {
        this.xdmFilters = new ArrayList<>();
    }

    public XDMScopeInfo(List<XDMDimensionFilterItem> xdmFilters) {
        this.xdmFilters = new ArrayList<>(xdmFilters);
    }

    public List<XDMDimensionFilterItem> getXdmFilters() {
        return xdmFilters;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    /**
     * A scope from script values: field conditions (other XDM scopes) and ordinary scope values.
     */
    public static XDMScopeInfo create(Object[] scopeInfo) {
        XDMScopeInfo info = new XDMScopeInfo();
        if (scopeInfo != null) {
            for (Object item : scopeInfo) {
                info.merge(item);
            }
        }
        return info;
    }

    /**
     * A scope of one extension data model; every field condition must name a field of that model.
     */
    public static XDMScopeInfo create(Long datamodelId, String datamodelNum, Set<String> fieldNumbers, Object[] xdmScope) {
        XDMScopeInfo info = create(xdmScope);
        // Only field conditions are checked against the model; ordinary dimension filters are not.
        // The model set below overrides any model taken from the merged scopes.
        for (XDMDimensionFilterItem item : info.xdmFilters) {
            if (!fieldNumbers.contains(item.getName())) {
                throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
                        "ScriptMemberExtDimensionNode_1", "fi-bcm-computing", new Object[0]), item.getName(), datamodelNum));
            }
        }
        info.extendsmodelId = datamodelId;
        info.extendsmodelNumber = datamodelNum;
        return info;
    }

    private void merge(Object item) {
        if (item instanceof XDMScopeInfo) {
            XDMScopeInfo other = (XDMScopeInfo) item;
            // Field conditions are appended as they are, duplicates included, while ordinary
            // filters are joined per dimension.
            xdmFilters.addAll(other.xdmFilters);
            other.getFilters().forEach(f -> addFilterMembers(f.getName(), f.getValues()));
            // A later scope with a model replaces an earlier one; a scope without a model keeps
            // the earlier model.
            if (other.extendsmodelNumber != null) {
                extendsmodelId = other.extendsmodelId;
                extendsmodelNumber = other.extendsmodelNumber;
            }
        } else if (item instanceof Object[]) {
            for (Object o : (Object[]) item) {
                merge(o);
            }
        } else if (item instanceof Collection && !(item instanceof CharSequence)) {
            for (Object o : (Collection<?>) item) {
                merge(o);
            }
        } else {
            // Everything else, null included, goes to ScopeInfo.create, which rejects null and
            // unsupported values.
            ScopeInfo plain = ScopeInfo.create(item);
            plain.getFilters().forEach(f -> addFilterMembers(f.getName(), f.getValues()));
        }
    }

    @Override
    public String toString() {
        // E.g. "[f1 in [a]]{Entity=[E01]}".
        return xdmFilters + (getFilters().isEmpty() ? "" : super.toString());
    }
}
