/*
 * Builds everything a reconciliation run reads from the request, all within the constructor. It
 * resolves the organization, notes which optional dimensions the model has, and orders the
 * dimensions to select with custom dimensions mapped to preset fields. It loads the applied,
 * enabled templates with their account entries and sorts the organizations into companies,
 * adjusted entities and merge nodes by data source. The parent map and the entity currency mapping
 * stay null until a caller sets them, and the properties map is a free store shared by the steps
 * of the run.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * The context of a reconciliation run, read from the request: for a company its own data against
 * every other company of the model; for a merge organization the data of the companies below it
 * against each other. The enabled templates (bcm_checktmpl) of the scenario are grouped by their
 * elimination type.
 */
public class CheckContext implements ICheckContext {

    /**
     * Only reported through getBatchSize and getCheckJNGroupSize; the context itself never batches
     * anything.
     */
    private static final int BATCH_SIZE = 500;
    private static final int JN_GROUP_SIZE = 200;

    private final CheckParam param;
    private final Pair<Long, String> model;
    /**
     * The organization's id, number and long number, taken from the member node rather than from
     * the request pair.
     */
    private final Tuple<Long, String, String> entity;
    /**
     * A leaf organization is a company; any other is a merge organization.
     */
    private final boolean company;
    private final Map<String, List<CheckTmpl>> checkTmplMap = new LinkedHashMap<>(8);
    /**
     * Preset field name to custom dimension number, paired by position in the constructor.
     */
    private final Map<String, String> fieldMapped = new LinkedHashMap<>(8);
    /**
     * The preset dimensions the model has, in the constructor's fixed order, then the mapped
     * custom dimensions; getSelectField returns the same order.
     */
    private final List<String> allDims = new ArrayList<>(20);
    private final Set<String> leafEntitySet = new LinkedHashSet<>(16);
    private final Set<String> adjEntitySet = new LinkedHashSet<>(16);
    private final Set<String> unLeafEntitySet = new LinkedHashSet<>(8);
    private final Set<Long> unLeafEntityIds = new LinkedHashSet<>(8);
    private final Set<String> srptUnLeafEntitySet = new LinkedHashSet<>(8);
    private final Set<String> csteUnLeafEntitySet = new LinkedHashSet<>(8);
    private final List<Pair<String, String[]>> scopes = new ArrayList<>(8);
    private final Map<String, Object> properties = new HashMap<>(16);
    private final boolean spptMyCompany;
    private final boolean spptMultRule;
    private final boolean spptDataSort;
    /**
     * Null until setParentMap is called.
     */
    private Map<EntityKey, Pair<Long, String>> parentMap;
    private Map<String, String> entCurrencyMapped;

    public CheckContext(CheckParam param) {
        this.param = param;
        this.model = param.getModel();
        String modelNum = model.p2;
        // The request's organization id is resolved to its member node, and id, number and long
        // number are then read from that node.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, param.getEntity().p1);
        this.entity = Tuple.create(org.getId(), org.getNumber(), org.getLongNumber());
        this.company = org.isLeaf();
        // The model's dimension numbers decide both the supported optional dimensions and which
        // presets enter allDims.
        Set<String> dims = new LinkedHashSet<>(MemberReader.getModelDimIDAndNumberMap(model.p1).p1.values());
        this.spptMyCompany = dims.contains(PresetConstant.MYCOMPANY_DIM);
        this.spptMultRule = dims.contains(PresetConstant.RULE_DIM);
        this.spptDataSort = dims.contains(PresetConstant.DATASORT_DIM);
        // The order of this list is the order of the preset dimensions in allDims and so in the
        // selected fields.
        for (String dim : Arrays.asList(PresetConstant.ENTITY_DIM, PresetConstant.ACCOUNT_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.AUDITTRIAL_DIM,
                PresetConstant.CHANGETYPE_DIM, PresetConstant.MYCOMPANY_DIM, PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.RULE_DIM,
                PresetConstant.DATASORT_DIM)) {
            if (dims.contains(dim)) {
                allDims.add(dim);
            }
        }
        List<String> custom = MergeControlHelper.getUserDefineDimensionNumListByModel(model.p1);
        // Custom dimensions are matched to preset fields by index, and the loop stops at the
        // shorter list. With 3 preset fields and 5 custom dimensions, only the first 3 are mapped
        // and selected.
        for (int i = 0; i < custom.size() && i < CheckConstant.PRESET_DIMFIELDS.size(); i++) {
            fieldMapped.put(CheckConstant.PRESET_DIMFIELDS.get(i), custom.get(i));
            allDims.add(custom.get(i));
        }
        loadTemplates();
        loadEntities(org);
        // Each scope is a dimension with the single member number from the request: the year, the
        // period and the scenario.
        scopes.add(Pair.onePair(PresetConstant.FY_DIM, new String[] {param.getYear().p2}));
        scopes.add(Pair.onePair(PresetConstant.PERIOD_DIM, new String[] {param.getPeriod().p2}));
        scopes.add(Pair.onePair(PresetConstant.SCENE_DIM, new String[] {param.getScene().p2}));
    }

    private void loadTemplates() {
        // The ids of the templates applied to the scenario. When there are none, checkTmplMap
        // stays empty and isAvailable is false.
        Set<Long> applied = CheckUtil.getApplySceneTmpls(model.p1, param.getScene().p1, CheckConstant.FORM_CHECKTMPL);
        if (applied.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", new ArrayList<>(applied));
        // Only templates with status "1" are loaded. They are sorted by number, so each
        // elimination type's list keeps number order.
        filter.and("status", "=", "1");
        DynamicObject[] rows = BusinessDataServiceHelper.load(CheckConstant.FORM_CHECKTMPL,
                "id,number,elimtype,diffmode,groupdc,islinkage,status,entryentity,entryentity.account,entryentity.myop,entryentity.dc",
                filter.toArray(), "number");
        for (DynamicObject row : rows) {
            CheckTmpl tmpl = new CheckTmpl(row.getLong("id"), row.getString("number"), row.getString("elimtype"), row.getInt("diffmode"),
                    row.getBoolean("groupdc"), row.getInt("islinkage"));
            for (DynamicObject e : row.getDynamicObjectCollection("entryentity")) {
                String account = e.getString("account.number");
                // An entry with no account contributes nothing to the template.
                if (account == null) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(model.p2, PresetConstant.ACCOUNT_DIM, account);
                List<String> covered = new ArrayList<>(8);
                // Each entry carries the numbers returned by getAllChildren of its account node.
                node.getAllChildren().forEach(c -> covered.add(c.getNumber()));
                tmpl.getEntries().add(new CheckTmpl.Entry(e.getLong("id"), account, covered, e.getString("myop"), e.getBoolean("dc")));
            }
            // Grouped by elimination type; the LinkedHashMap keeps the types in the order they are
            // first met.
            checkTmplMap.computeIfAbsent(tmpl.getElimType(), k -> new ArrayList<>(4)).add(tmpl);
        }
    }

    /**
     * Counter companies are the companies (leaf organizations) of the model; the data reconciled
     * is that of the company itself, or of the companies below the merge organization.
     */
    private void loadEntities(IDNumberTreeNode org) {
        // Counter companies are the leaf, non-shared entity members, excluding the node whose
        // number is the entity dimension's own.
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM, model.p2)) {
            if (node.isLeaf() && !node.isShare() && !PresetConstant.ENTITY_DIM.equals(node.getNumber())) {
                leafEntitySet.add(node.getNumber());
            }
        }
        // A company reconciles only itself, so all the merge-node sets stay empty.
        if (company) {
            adjEntitySet.add(org.getNumber());
            return;
        }
        List<IDNumberTreeNode> below = new ArrayList<>(org.getAllChildren());
        // The merge organization itself is put first so it is classified along with the nodes
        // below it.
        below.add(0, org);
        for (IDNumberTreeNode node : below) {
            if (node.isLeaf()) {
                adjEntitySet.add(node.getNumber());
            } else {
                unLeafEntitySet.add(node.getNumber());
                unLeafEntityIds.add(node.getId());
                // The data source is looked up per merge node for the request's scenario, year and
                // period.
                MergeDataSourceEnum source = MergeControlHelper.getMergeSource(model.p1, param.getScene().p1, param.getYear().p1,
                        param.getPeriod().p1, node.getId());
                // A CSTE node goes to the CSTE set even when it is the organization itself. A node
                // with any other source goes to the other set only when it lies below the
                // organization, so the organization never enters that set.
                if (source == MergeDataSourceEnum.CSTE) {
                    csteUnLeafEntitySet.add(node.getNumber());
                } else if (node != org) {
                    srptUnLeafEntitySet.add(node.getNumber());
                }
            }
        }
    }

    @Override
    public CheckParam getCheckParam() {
        return param;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    @Override
    public boolean isAvailable() {
        // The context is usable only with a positive organization id and at least one template
        // group.
        return entity.p1 != null && entity.p1 > 0L && !checkTmplMap.isEmpty();
    }

    @Override
    public boolean isCompany() {
        return company;
    }

    /** A merge organization reconciles its companies' data with the adjustments made in it. */
    @Override
    public boolean isIncludeADJ() {
        return !company;
    }

    @Override
    public boolean isSpptMyCompany() {
        return spptMyCompany;
    }

    @Override
    public boolean isSpptMultRule() {
        return spptMultRule;
    }

    @Override
    public boolean isSpptDataSort() {
        return spptDataSort;
    }

    @Override
    public boolean isBatchDiff() {
        // Any non-null checkRecordIds option makes the run a batch difference.
        return param.get("checkRecordIds") != null;
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        // Every execute type other than "1" is monitored, including a missing one, which counts as
        // "0".
        return !"1".equals(getCheckExecuteType());
    }

    @Override
    public String getCheckExecuteType() {
        Object type = param.get("checkExecuteType");
        return type == null ? "0" : type.toString();
    }

    @Override
    public int getBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    public int getCheckJNGroupSize() {
        return JN_GROUP_SIZE;
    }

    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    @Override
    public Map<String, String> getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public List<String> getAllDims() {
        return allDims;
    }

    @Override
    public String[] getSelectField() {
        // A new array is built on each call, so changing it leaves allDims as it was.
        return allDims.toArray(new String[0]);
    }

    @Override
    public String[] getMeasures() {
        // The money field is the only value read.
        return new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        return scopes;
    }

    @Override
    public Set<String> getLeafEntitySet() {
        return leafEntitySet;
    }

    @Override
    public Set<String> getAdjEntitySet() {
        return adjEntitySet;
    }

    @Override
    public Set<String> getUnLeafEntitySet() {
        return unLeafEntitySet;
    }

    @Override
    public Collection<Long> getUnLeafEntityIds() {
        return unLeafEntityIds;
    }

    @Override
    public Set<String> getSrptUnLeafEntitySet() {
        return srptUnLeafEntitySet;
    }

    @Override
    public Set<String> getCsteUnLeafEntitySet() {
        return csteUnLeafEntitySet;
    }

    @Override
    public Map<EntityKey, Pair<Long, String>> getParentMap() {
        return parentMap;
    }

    @Override
    public void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap) {
        // The setter does not copy the map; later changes a caller makes to it show through
        // getParentMap.
        this.parentMap = parentMap;
    }

    @Override
    public Map<String, String> getEntCurrencyMapped() {
        return entCurrencyMapped;
    }

    @Override
    public void setEntCurrencyMapped(Map<String, String> entCurrencyMapped) {
        this.entCurrencyMapped = entCurrencyMapped;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void putProperty(String key, Object value) {
        // A repeated key replaces the earlier value.
        properties.put(key, value);
    }
}
