package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * 计算范围：每个维度一个过滤项（维度编码和成员编码列表），按加入顺序保存。
 * <p>
 * 范围可由脚本对象（维度的 in、成员及成员数组、其他范围）或文本（"Entity@E01,A@Cash"，维度与成员
 * 以 '@' 或 '.' 分隔，维度可写简码）建立；绑定体系后简码换成维度编码。
 */
@KSObject
public class ScopeInfo {

    /**
     * addMembers keeps one item per dimension name, with each member listed once, in first-seen
     * order.
     */
    private final List<DimensionFilterItem> filters;

    private String modelNum;

    public ScopeInfo() {
        this.filters = new ArrayList<>();
    }

    /**
     * The list is copied but its items are shared. Repeated dimensions in it are joined only by
     * setModelNum.
     */
    public ScopeInfo(List<DimensionFilterItem> filters) {
        this.filters = new ArrayList<>(filters);
    }

    /**
     * The live list; changes made through it change this scope.
     */
    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }

    /**
     * Binds the scope to a model: short dimension numbers become dimension numbers, and filters
     * that then name the same dimension are joined.
     */
    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
        // With no model or no filters, only the number is stored. A null model also clears the
        // previous one.
        if (modelNum == null || filters.isEmpty()) {
            return;
        }
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        List<DimensionFilterItem> normalized = new ArrayList<>(filters.size());
        for (DimensionFilterItem item : filters) {
            // Names that are not short numbers pass through, so dimension numbers stay as they
            // are.
            String dim = short2Number.getOrDefault(item.getName(), item.getName());
            // E.g. "A@Cash,Account@Bank", with A the short number of Account, gives Account [Cash,
            // Bank].
            addMembers(normalized, dim, item.getValues());
        }
        filters.clear();
        filters.addAll(normalized);
    }

    /**
     * A scope from script values: scopes, members, arrays or lists of them, and scope texts.
     */
    public static ScopeInfo create(Object... items) {
        ScopeInfo info = new ScopeInfo();
        // A null array gives an empty scope, but a null element is rejected by collect.
        if (items != null) {
            for (Object item : items) {
                info.collect(item);
            }
        }
        return info;
    }

    /**
     * 从文本建立范围，如 "Entity@E01,A@Cash"，维度简码换成维度编码。
     */
    public static ScopeInfo parserScopeExpr(String crossExpress, String modelNum) {
        ScopeInfo info = new ScopeInfo();
        info.collect(crossExpress);
        info.setModelNum(modelNum);
        return info;
    }

    /**
     * The scope with the dimensions named in the text set to the text's members, e.g. the text
     * "Account@Cash" over a scope with Account in (Cash, Bank) and Entity E01 gives Account Cash
     * and Entity E01. The given scope is left as it is.
     */
    public static ScopeInfo mergeScope(String expression, ScopeInfo scopeInfo, String modelNum) {
        ScopeInfo fromText = parserScopeExpr(expression, modelNum);
        ScopeInfo merged = new ScopeInfo();
        Set<String> textDims = fromText.dimensionNumbers();
        if (scopeInfo != null) {
            for (DimensionFilterItem item : scopeInfo.filters) {
                // Dimension names are compared as written. The given scope's names are not mapped
                // by modelNum here, and the text's dimensions come last.
                if (!textDims.contains(item.getName())) {
                    addMembers(merged.filters, item.getName(), item.getValues());
                }
            }
        }
        for (DimensionFilterItem item : fromText.filters) {
            addMembers(merged.filters, item.getName(), item.getValues());
        }
        merged.modelNum = modelNum;
        return merged;
    }

    /**
     * The filters of the first scope, then those of the second for dimensions the first does not
     * name.
     */
    public static ScopeInfo mergeReduce(ScopeInfo scopeInfo, ScopeInfo other) {
        ScopeInfo merged = new ScopeInfo();
        // Neither scope may be null.
        merged.modelNum = scopeInfo.modelNum != null ? scopeInfo.modelNum : other.modelNum;
        for (DimensionFilterItem item : scopeInfo.filters) {
            addMembers(merged.filters, item.getName(), item.getValues());
        }
        Set<String> dims = merged.dimensionNumbers();
        for (DimensionFilterItem item : other.filters) {
            if (!dims.contains(item.getName())) {
                addMembers(merged.filters, item.getName(), item.getValues());
            }
        }
        return merged;
    }

    /**
     * 排除成员：范围中有该维度时从其成员中去掉，没有时取该维度除去这些成员后的全部成员。
     */
    @KSMethod
    public ScopeInfo except(Object... items) {
        // Binding to this scope's model lets short numbers in the excluded items match this
        // scope's dimension numbers. This scope itself is changed and returned.
        ScopeInfo excluded = create(items);
        excluded.setModelNum(modelNum);
        for (DimensionFilterItem ex : excluded.filters) {
            DimensionFilterItem own = find(filters, ex.getName());
            if (own != null) {
                // Excluding every member leaves the filter in place with an empty member list.
                own.getValues().removeAll(ex.getValues());
            } else {
                if (modelNum == null) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("范围未指定体系，不能排除维度%s的成员。",
                            "ScopeInfo_1", "fi-bcm-computing", new Object[0]), ex.getName()));
                }
                List<String> members = new ArrayList<>();
                for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(ex.getName(), modelNum)) {
                    // Keeps each member once, in the order the reader returns them.
                    if (!ex.getValues().contains(node.getNumber()) && !members.contains(node.getNumber())) {
                        members.add(node.getNumber());
                    }
                }
                filters.add(new DimensionFilterItem(ex.getName(), members));
            }
        }
        return this;
    }

    void addFilterMembers(String dim, Collection<String> members) {
        addMembers(filters, dim, members);
    }

    Set<String> dimensionNumbers() {
        Set<String> dims = new LinkedHashSet<>();
        filters.forEach(f -> dims.add(f.getName()));
        return dims;
    }

    private void collect(Object item) {
        // Null is rejected at any depth, including inside arrays and collections.
        if (item == null) {
            throw new BizRuleException(ResManager.loadKDString("范围参数不能为空。", "ScopeInfo_0", "fi-bcm-computing", new Object[0]));
        }
        if (item instanceof ScopeInfo) {
            for (DimensionFilterItem f : ((ScopeInfo) item).getFilters()) {
                addMembers(filters, f.getName(), f.getValues());
            }
        } else if (item instanceof ScriptMember) {
            ScriptMember member = (ScriptMember) item;
            // A member adds its dimension's number, never a short number.
            addMembers(filters, member.getDimension().getNumber(), java.util.Collections.singletonList(member.getNumber()));
        } else if (item instanceof Object[]) {
            for (Object o : (Object[]) item) {
                collect(o);
            }
        } else if (item instanceof Collection) {
            for (Object o : (Collection<?>) item) {
                collect(o);
            }
        } else if (item instanceof CharSequence) {
            parseText(item.toString());
        } else {
            throw new BizRuleException(String.format(ResManager.loadKDString("不支持的范围参数：%s。", "ScopeInfo_2",
                    "fi-bcm-computing", new Object[0]), item));
        }
    }

    private void parseText(String text) {
        for (String part : text.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int at = p.indexOf('@');
            int sep = at > 0 ? at : p.indexOf('.');
            // A part with neither separator, or with an empty dimension or member, is an error;
            // empty parts between commas are skipped.
            if (sep <= 0 || sep == p.length() - 1) {
                throw new BizRuleException(String.format(ResManager.loadKDString("范围[%s]中维度或成员编码为空。", "ScopeInfo_3",
                        "fi-bcm-computing", new Object[0]), text));
            }
            addMembers(filters, p.substring(0, sep).trim(), java.util.Collections.singletonList(p.substring(sep + 1).trim()));
        }
    }

    private static DimensionFilterItem find(List<DimensionFilterItem> list, String dim) {
        for (DimensionFilterItem f : list) {
            // Names match exactly and case-sensitively.
            if (f.getName().equals(dim)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Adds the members to the dimension's filter (a new one at the end if the dimension has none),
     * skipping members already there.
     */
    static void addMembers(List<DimensionFilterItem> list, String dim, Collection<String> members) {
        DimensionFilterItem item = find(list, dim);
        if (item == null) {
            item = new DimensionFilterItem(dim, new ArrayList<>());
            list.add(item);
        }
        for (String m : members) {
            if (!item.getValues().contains(m)) {
                item.getValues().add(m);
            }
        }
    }

    /**
     * E.g. "{Entity=[E01], Account=[Cash, Bank]}".
     */
    @Override
    public String toString() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        filters.forEach(f -> map.put(f.getName(), f.getValues()));
        return map.toString();
    }
}
