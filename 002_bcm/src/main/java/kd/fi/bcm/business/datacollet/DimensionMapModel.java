package kd.fi.bcm.business.datacollet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 取数维度映射 of a model: which dimension of the ledger (an assist dimension of the general
 * ledger, written by its number) stands for which dimension of the model (bcm_dimmapentity), and
 * which ledger member stands for a model member (bcm_membermapentity; a member without a row
 * stands for itself).
 */
public class DimensionMapModel {

    private final long modelId;
    /** ledger dimension to model dimension number, in the order of the rows */
    private final Map<String, String> otherToBcm = new LinkedHashMap<>(16);

    public DimensionMapModel(long modelId) {
        this.modelId = modelId;
        // Rows are read in id order, and rows with an empty side are skipped. A ledger dimension
        // listed twice keeps its first position but takes the later row's model dimension.
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimmapentity", "asstdim,bcmdim.number bcmdimnum",
                new QFilter[] {new QFilter("model", QCP.equals, modelId)}, "id")) {
            String asst = row.getString("asstdim");
            String bcm = row.getString("bcmdimnum");
            if (asst != null && !asst.isEmpty() && bcm != null && !bcm.isEmpty()) {
                otherToBcm.put(asst, bcm);
            }
        }
    }

    /** Ledger dimension number to the model dimension it stands for. */
    public Map<String, String> getDimMapKeyAsOther() {
        // A copy, so callers cannot change the mapping.
        return new LinkedHashMap<>(otherToBcm);
    }

    /**
     * The ledger dimensions (comma separated, sorted) whose model dimensions the report's common
     * members fix (the page and viewpoint members, by dimension number); empty when none.
     */
    public String getCommonDimen(Map<String, String> commonMembers) {
        // Sorted and without duplicates. For example, mapped ledger dimensions "B" and "A" whose
        // model dimensions are both fixed give "A,B".
        Set<String> dims = new TreeSet<>();
        if (commonMembers != null) {
            otherToBcm.forEach((asst, bcm) -> {
                String member = commonMembers.get(bcm);
                if (member != null && !member.isEmpty()) {
                    dims.add(asst);
                }
            });
        }
        return String.join(",", dims);
    }

    /**
     * Ledger dimension to the ledger members that stand for the member the report fixes on its
     * mapped model dimension, for the template's viewpoint and page dimensions.
     */
    public HashMultimap<String, String> getDimMapKeyAsCommonAssist(List<ViewPointDimensionEntry> viewPoints,
            List<PageDimensionEntry> pages, Map<String, String> commonMembers) {
        HashMultimap<String, String> result = HashMultimap.create();
        // Empty when there are no common members or no mappings.
        if (commonMembers == null || otherToBcm.isEmpty()) {
            return result;
        }
        List<BaseEntry> entries = new ArrayList<>();
        if (viewPoints != null) {
            entries.addAll(viewPoints);
        }
        if (pages != null) {
            entries.addAll(pages);
        }
        // Viewpoint entries come before page entries. Entries without a dimension or without a
        // fixed member are skipped, and the same ledger member added twice is kept once.
        for (BaseEntry entry : entries) {
            if (entry.getDimension() == null) {
                continue;
            }
            String bcmDim = entry.getDimension().getNumber();
            String member = commonMembers.get(bcmDim);
            if (member == null || member.isEmpty()) {
                continue;
            }
            // A model dimension mapped from several ledger dimensions fills each of them, with one
            // member query per mapping.
            otherToBcm.forEach((asst, bcm) -> {
                if (bcm.equals(bcmDim)) {
                    result.putAll(asst, getOtherMembers(asst, member));
                }
            });
        }
        return result;
    }

    /**
     * Whether the organisation is taken from a ledger dimension (the Entity dimension is mapped),
     * so that the organisation of a formula gives way to the mapped one.
     */
    public boolean isReplaceOrg() {
        return otherToBcm.containsValue(DimTypesEnum.ENTITY.getNumber());
    }

    /** The ledger members of the ledger dimension that stand for the model member; the member itself when none is set. */
    public Collection<String> getOtherMembers(String otherDim, String bcmMember) {
        Set<String> members = new TreeSet<>();
        // Rows with an empty ledger member are skipped. The result is sorted and unique.
        for (DynamicObject row : QueryServiceHelper.query("bcm_membermapentity", "asstmember",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("asstdim", QCP.equals, otherDim),
                        new QFilter("bcmmember", QCP.equals, bcmMember)})) {
            String m = row.getString("asstmember");
            if (m != null && !m.isEmpty()) {
                members.add(m);
            }
        }
        // With no mapped ledger member, the model member's own number is used, so the filter still
        // holds one value.
        if (members.isEmpty()) {
            members.add(bcmMember);
        }
        return members;
    }
}
