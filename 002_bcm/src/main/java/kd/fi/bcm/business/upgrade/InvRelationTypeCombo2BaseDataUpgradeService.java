/*
 * For each model, doInit adds the bcm_invrelatype rows it lacks by number: one for each preset
 * relation type code (category "relation"), then one for each enabled change type (category
 * "change type"). One set of numbers is shared by both passes, so a number already stored or
 * already queued never gets a second row. changeNumberIfAreadyUsed gives user-made change types
 * that hold a preset number a free suffixed number, and renames their change-type relation rows to
 * match. Both methods work one model at a time and save each model in one call.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 股比类型基础资料升级: the relation types of shareholdings, once fixed choices, are base data
 * (bcm_invrelatype) of each model: the preset relation types (category "relation") and one for each
 * enabled change type of the model (category "change type").
 */
public class InvRelationTypeCombo2BaseDataUpgradeService extends BcmUpgradeService {

    /**
     * Adds to each model the relation types it lacks (by number).
     */
    public void doInit(Collection<Long> modelIds) {
        for (Long modelId : modelIds) {
            // Set.add returns false for a number already present, so this set both filters and
            // records what is queued below.
            Set<String> existing = QueryServiceHelper.query("bcm_invrelatype", "number", new QFBuilder("model", "=", modelId).toArray())
                    .stream().map(d -> d.getString("number")).collect(Collectors.toCollection(HashSet::new));
            java.util.List<DynamicObject> toSave = new java.util.ArrayList<>();
            for (Map.Entry<String, InvRelaTypeEnum> e : InvRelationTypeConstant.getCode2InvRelaTypeEnum().entrySet()) {
                // A preset code already stored is skipped, and each added code also blocks a
                // change type with the same number in the next loop.
                if (existing.add(e.getKey())) {
                    toSave.add(newType(modelId, e.getKey(), e.getValue().getDesc(), InvRelationTypeConstant.CatalogEnum.relation.getCode()));
                }
            }
            QFBuilder cf = new QFBuilder("model", "=", modelId);
            // Only enabled change types ("1") get a relation type; disabled ones get none.
            cf.add("enable", "=", "1");
            for (DynamicObject changeType : QueryServiceHelper.query("bcm_invchangetype", "number,name", cf.toArray())) {
                if (existing.add(changeType.getString("number"))) {
                    toSave.add(newType(modelId, changeType.getString("number"), changeType.getString("name"),
                            InvRelationTypeConstant.CatalogEnum.change_type.getCode()));
                }
            }
            // A model that lacks nothing causes no save.
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Renames the change types of the models that are not preset but carry the number of a preset
     * one (number + "_" + a count that makes it unique), so the preset change types can take their
     * numbers; their relation types follow.
     */
    public static void changeNumberIfAreadyUsed(Collection<Long> modelIds) {
        // The preset numbers are the first item (p1) of each DEFAULT_DATA_MAPPER pair.
        Set<String> presetNumbers = InvChangeTypeServiceHelper.DEFAULT_DATA_MAPPER.stream().map(t -> t.p1).collect(Collectors.toSet());
        for (Long modelId : modelIds) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "in", presetNumbers);
            // Only change types with isdefault "0" are renamed; the preset ones keep their
            // numbers.
            qf.add("isdefault", "=", "0");
            DynamicObject[] used = BusinessDataServiceHelper.load("bcm_invchangetype", "id,number", qf.toArray());
            // A model with no conflicting change type skips the second query and the save.
            if (used.length == 0) {
                continue;
            }
            // Holds every change type number of the model, so the new suffix cannot match any of
            // them.
            Set<String> taken = QueryServiceHelper.query("bcm_invchangetype", "number", new QFBuilder("model", "=", modelId).toArray())
                    .stream().map(d -> d.getString("number")).collect(Collectors.toCollection(HashSet::new));
            java.util.List<DynamicObject> changed = new java.util.ArrayList<>();
            for (DynamicObject changeType : used) {
                String old = changeType.getString("number");
                int i = 1;
                // Example: old "A", with "A_1" taken and "A_2" free, i goes 1 then 2 and the new
                // number is "A_2"; adding it to taken keeps later renames from choosing it.
                while (taken.contains(old + "_" + i)) {
                    i++;
                }
                String renamed = old + "_" + i;
                taken.add(renamed);
                changeType.set("number", renamed);
                changed.add(changeType);
                QFBuilder rf = new QFBuilder("model", "=", modelId);
                rf.add("number", "=", old);
                // Only relation rows of the change type category follow the rename; a preset
                // relation row with the same number keeps it.
                rf.add("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
                for (DynamicObject relaType : BusinessDataServiceHelper.load("bcm_invrelatype", "id,number", rf.toArray())) {
                    relaType.set("number", renamed);
                    changed.add(relaType);
                }
            }
            // The renamed change types and relation types are saved together in one call.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject newType(long modelId, String number, String name, String categorized) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bcm_invrelatype");
        type.set("model", modelId);
        type.set("number", number);
        type.set("name", name);
        type.set("categorized", categorized);
        return type;
    }
}
