package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 模板范围: whether a member of a dimension lies in the range a report template takes from the
 * dimension, through its viewpoint, page, page-property and filter dimensions, and the members of
 * a dimension a template holds.
 */
public class TemplateRangeService {

    private TemplateRangeService() {
    }

    /** Whether filter dimensions (or their property values) of the template take in the member. */
    public static class RangeStatus {

        private boolean hit;

        private boolean included;

        /**
         * hit records that some filter applied to the dimension. included is ORed, so one matching
         * member is enough and a later miss cannot undo it.
         */
        void take(boolean in) {
            hit = true;
            included |= in;
        }

        /** True when no filter applies to the dimension or one takes the member in. */
        public boolean isInner() {
            return !hit || included;
        }

        public boolean isHit() {
            return hit;
        }
    }

    private static Set<Long> expand(String entity, long memberId, int scope, TemplateModel tm, Map<String, Set<Long>> cache) {
        // Example key: "bcm_entitymembertree|100|10".
        String key = entity + "|" + memberId + "|" + scope;
        // A null cache gives a throwaway map, so nothing is reused across calls.
        Map<String, Set<Long>> c = cache == null ? new HashMap<>() : cache;
        return c.computeIfAbsent(key, k -> QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberId, scope,
                String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS));
    }

    private static boolean isOfEntity(String entity, String memberEntity) {
        return entity != null && entity.equals(memberEntity);
    }

    /**
     * Whether the member lies in the template's viewpoint and page range of the member entity's
     * dimension; true when the template does not restrict the dimension there.
     */
    public static boolean isViewInnerRange(String entity, TemplateModel tm, Long memberId) {
        Boolean in = viewInnerRange(entity, tm, memberId);
        return in == null || in;
    }

    /** null when the viewpoint and page dimensions do not restrict the dimension. */
    private static Boolean viewInnerRange(String entity, TemplateModel tm, Long memberId) {
        // The first viewpoint entry of the entity with a member decides alone, by exact id with no
        // range.
        for (ViewPointDimensionEntry e : tm.getViewPointDimensionEntries()) {
            if (isOfEntity(entity, e.getDimension().getMemberEntityNumber()) && e.getMember() != null) {
                // Long.equals is used, so the stored id matches only when it is a Long.
                return memberId.equals(e.getMember().get("id"));
            }
        }
        for (PageDimensionEntry e : tm.getPageDimensionEntries()) {
            // A page entry with no members does not restrict, and the check goes on to the next
            // kind.
            if (isOfEntity(entity, e.getDimension().getMemberEntityNumber()) && !e.getMembers().isEmpty()) {
                for (Member m : e.getMembers()) {
                    if (expand(entity, m.getId(), m.getScope(), tm, null).contains(memberId)) {
                        return true;
                    }
                }
                // Once a page entry applies, page-property entries are not looked at.
                return false;
            }
        }
        for (PageDimPropEntry e : tm.getPagePropEntries()) {
            if (isOfEntity(entity, e.getDimension().getMemberEntityNumber()) && !e.getAllMembProperties().isEmpty()) {
                for (MembProperty p : e.getAllMembProperties()) {
                    if (QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, p.getId(), p.getNumber(), p.getScope(),
                            String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS).contains(memberId)) {
                        return true;
                    }
                }
                return false;
            }
        }
        // null stands apart from false: the dimension is unrestricted here rather than excluded.
        return null;
    }

    /** The filter members (not property values) of the dimension that take in the member. */
    public static void handleFilterDimRange(RangeStatus status, String entity, TemplateModel tm, Long memberId,
            Map<String, Set<Long>> cache) {
        for (FilterDimensionEntry e : tm.getFilterDimensionEntries()) {
            if (!isOfEntity(entity, e.getDimension().getMemberEntityNumber())) {
                continue;
            }
            for (FilterDimMember m : e.getMembers()) {
                // Custom members are property values and are handled by handleFilterPropRange.
                if (!m.isCustom()) {
                    // Each plain member marks the status hit, whether or not it takes in the
                    // member.
                    status.take(expand(entity, m.getId(), m.getScope(), tm, cache).contains(memberId));
                }
            }
        }
    }

    /** The filter property values of the dimension that take in the member. */
    public static void handleFilterPropRange(RangeStatus status, String entity, TemplateModel tm, Long memberId,
            Map<String, Set<Long>> cache) {
        for (FilterDimensionEntry e : tm.getFilterDimensionEntries()) {
            if (!isOfEntity(entity, e.getDimension().getMemberEntityNumber())) {
                continue;
            }
            for (FilterDimMember m : e.getMembers()) {
                MembProperty p = m.getMembProperty();
                // A custom member without a property is skipped and does not count as a hit.
                if (m.isCustom() && p != null) {
                    status.take(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, p.getId(), p.getNumber(), p.getScope(),
                            String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS).contains(memberId));
                }
            }
        }
    }

    public static boolean isInnerRange(String entity, TemplateModel tm, Long memberId) {
        // Passes false, so a dimension the template does not restrict gives false here.
        // isViewInnerRange gives true in that case.
        return isInnerRange(entity, tm, memberId, false);
    }

    /**
     * Whether the member lies in the template's range of the member entity's dimension (viewpoint,
     * page and filter); a dimension the template does not restrict takes in every member when
     * isUnlimitedIn, else none. The member is given by its id (a number or its text).
     */
    public static boolean isInnerRange(String entity, TemplateModel tm, Object memberIdValue, boolean isUnlimitedIn) {
        Long memberId = LongUtil.toLong(memberIdValue);
        Boolean view = viewInnerRange(entity, tm, memberId);
        // An exclusion by viewpoint or page is final, and filters cannot add the member back.
        if (view != null && !view) {
            return false;
        }
        RangeStatus status = new RangeStatus();
        handleFilterDimRange(status, entity, tm, memberId, null);
        handleFilterPropRange(status, entity, tm, memberId, null);
        // isUnlimitedIn decides only when neither viewpoint/page nor any filter touches the
        // dimension. If the view gives true and no filter hits, isInner() is true.
        if (view == null && !status.isHit()) {
            return isUnlimitedIn;
        }
        return status.isInner();
    }

    /**
     * The numbers of the dimension's members the template holds: those of its viewpoint, page and
     * filter dimensions with their ranges, and those its rows and columns lay out.
     */
    public static Set<String> findMembsBySpecificDim(String dimNum, TemplateModel tm) {
        Set<String> numbers = new LinkedHashSet<>();
        String modelNum = MemberReader.findModelNumberById(tm.getModelId());
        for (ViewPointDimensionEntry e : tm.getViewPointDimensionEntries()) {
            // A viewpoint member is added alone, without expanding a range.
            if (dimNum.equals(e.getDimension().getNumber()) && e.getMember() != null && e.getMember().getNumber() != null) {
                numbers.add(e.getMember().getNumber());
            }
        }
        for (PageDimensionEntry e : tm.getPageDimensionEntries()) {
            if (dimNum.equals(e.getDimension().getNumber())) {
                for (Member m : e.getMembers()) {
                    numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(e.getDimension().getMemberEntityNumber(),
                            m.getId(), m.getNumber(), m.getScope(), String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS));
                }
            }
        }
        for (FilterDimensionEntry e : tm.getFilterDimensionEntries()) {
            if (dimNum.equals(e.getDimension().getNumber())) {
                for (FilterDimMember m : e.getMembers()) {
                    // Property-value filters add no numbers here.
                    if (!m.isCustom()) {
                        numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(e.getDimension().getMemberEntityNumber(),
                                m.getId(), m.getNumber(), m.getScope(), String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS));
                    }
                }
            }
        }
        // One bcm_templatemember row per template is assumed.
        DynamicObject memberInfo = BusinessDataServiceHelper.loadSingle("bcm_templatemember", "template,rowcolinfo",
                new QFilter[] {new QFilter("template", QCP.equals, tm.getId())});
        if (memberInfo != null) {
            for (DynamicObject row : memberInfo.getDynamicObjectCollection("rowcolinfo")) {
                String dims = row.getString("dimension");
                String members = row.getString("member");
                if (dims == null || members == null) {
                    continue;
                }
                // Dimensions are split on '|' and members on '#', then paired by position.
                // "Entity|Account" with "E01#A01" gives A01 for Account.
                String[] d = dims.split("\\|");
                String[] m = members.split("#");
                // Extra items on the longer side have no partner and are ignored.
                for (int i = 0; i < d.length && i < m.length; i++) {
                    // Only numbers that exist in the model's dimension are kept.
                    if (dimNum.equals(d[i]) && MemberReader.findMemberByNumber(modelNum, dimNum, m[i]) != IDNumberTreeNode.NotFoundTreeNode) {
                        numbers.add(m[i]);
                    }
                }
            }
        }
        return numbers;
    }

    /** The whole models of the templates. */
    public static List<TemplateModel> getWholeTemplateModels(Collection<Long> templateIds) {
        List<TemplateModel> models = new ArrayList<>(templateIds.size());
        for (Long id : templateIds) {
            // One template model is loaded per id, in the collection's iteration order.
            models.add(TemplateUtil.getTemplateModel(id));
        }
        return models;
    }
}
