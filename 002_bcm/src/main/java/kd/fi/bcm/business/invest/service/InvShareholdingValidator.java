/*
 * Validates one investment-shareholding record, held as a DynamicObject or a fastjson JSONObject,
 * through checks that each return a localized error message or null when the rule holds. Call
 * setEntity before any check: every check reads fields through getKey, and the ones that wrap the
 * entity with Optional.of throw when no entity is set. One instance is meant to be reused across
 * records. Its maps cache member lookups, loaded base data, child sets and direct-holding sums,
 * and the set of seen key combinations makes uniqueCombo catch duplicates across all records
 * checked by the same instance. Member lookups go through MemberReader against the model id passed
 * to the constructor.
 */
package kd.fi.bcm.business.invest.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class InvShareholdingValidator<T> implements InvValidator<T> {

    private long modelId;
    private T entity;
    /**
     * Caches each selected organization id against the numbers of its descendants, so each tree
     * walk runs once per id.
     */
    private final Map<Long, Set<String>> org2children;
    /**
     * Keyed by the model id and the member number joined as text, for example model 7 and number
     * "A1" give "7A1".
     */
    private final Map<String, IDNumberTreeNode> treeNodeMap;
    /**
     * Holds every "&"-joined combination accepted so far and is never cleared by setEntity, so a
     * repeat from any earlier record is reported.
     */
    private final Set<String> stockRadioKeys;
    /**
     * Cache of loaded base data by id; when the load finds nothing, computeIfAbsent stores no
     * entry, so that id is queried again on the next call.
     */
    private final Map<Object, DynamicObject> entityMapFromLoad;
    /**
     * Sums of other shareholders' direct ratios, keyed by investee number followed by shareholder
     * number.
     */
    private final Map<String, BigDecimal> cache = new HashMap<>(16);

    public InvShareholdingValidator(long modelId) {
        this.modelId = modelId;
        this.org2children = new HashMap<>(16);
        this.treeNodeMap = new HashMap<>(16);
        this.stockRadioKeys = new HashSet<>(16);
        this.entityMapFromLoad = new HashMap<>(16);
    }

    @Override
    public void setEntity(Object data) {
        // Unchecked cast: any object is accepted, but getKey returns null for anything other than
        // a DynamicObject or JSONObject, so every field then reads as missing.
        this.entity = (T) data;
    }

    /**
     * A shared member is swapped for the member it was copied from before collecting children. The
     * check then uses the real subtree, and the child set is cached under the original selected
     * id.
     */
    public ChildrenIncludeValidator prepareChildren(Long selectedOrgId) {
        return new ChildrenIncludeValidator(this.org2children.computeIfAbsent(selectedOrgId, k -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, selectedOrgId);
            if (node.isShare()) {
                Long copyFromId = node.getCopyfromId();
                node = MemberReader.findEntityMemberById(modelId, copyFromId);
            }
            return TreeStructureServiceHelper.getNumbers(node.getAllChildren(0));
        }));
    }

    public String notNull(String key, String propName) {
        Object o = getKey(this.entity, key);
        if (Objects.isNull(o)) {
            String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_17",
                "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String nonEmptyAndUndeletedDependentSource(String entityName, String idKey, String inputKey, String loadKey, String propName) {
        Object id = getKey(this.entity, idKey);
        Object input = getKey(this.entity, inputKey);
        // The id is unboxed as a Long, so it must hold a Long. This branch runs only when a
        // nonzero reference id exists but the input value is missing, which tells a deleted source
        // apart from a plain empty field.
        if (Objects.nonNull(id) && (long) id != 0 && Objects.isNull(input)) {
            // Loads the referenced record by primary key, excluding rows whose isdelete flag is
            // not "0".
            DynamicObject dynamicObject = this.entityMapFromLoad.computeIfAbsent(id, pk -> {
                QFilter pkQf = new QFilter("id", "=", pk);
                QFilter qf = new QFilter("isdelete", "=", "0");
                QFilter[] qfs = {pkQf, qf};
                Map<Object, DynamicObject> objectDynamicObjectMap =
                    BusinessDataServiceHelper.loadFromCache(MetadataServiceHelper.getDataEntityType(entityName), qfs);
                return objectDynamicObjectMap.get(pk);
            });
            Object o = Optional.ofNullable(dynamicObject).map(dy -> dy.get(loadKey)).orElseGet(() -> null);
            // When no undeleted record is found, or the loaded record has no value under loadKey,
            // the message says the dependent base data was deleted. Otherwise the generic
            // empty-or-deleted message is returned.
            if (Objects.isNull(o)) {
                String msg = ResManager.loadKDString("%1$s依赖的基础资料已被删除,请重新选择。", "InvShareholdingValidator_18",
                    "fi-bcm-business");
                return String.format(msg, propName);
            }
            String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_17",
                "fi-bcm-business");
            return String.format(msg, propName);
        }
        // Reached when the id is missing or 0, or when the input is present. Only a missing input
        // fails here.
        if (Objects.isNull(input)) {
            String msg = ResManager.loadKDString("%1$s为空或已被删除，请重新录入。", "InvShareholdingValidator_17",
                "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String baseDataNotNull(String key, String propName) {
        Object id = getKey(this.entity, key);
        // Null, 0 and -1 all count as no selection, so a -1 placeholder id fails the same way as
        // an empty field.
        if (Objects.isNull(id) || (long) id == 0L || (long) id == -1L ) {
            String msg = ResManager.loadKDString("请核对%1$s是否正确。", "InvShareholdingValidator_19", "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String independentOrg(String numberKey, String propName) {
        // Looks the number up in the entity tree of the model's number. A missing number or a
        // missing isindependentorg property defaults to independent, so only an explicit false
        // fails.
        boolean isDep = Optional.of(this.entity).map(i -> getKey(i, numberKey)).map(String.class::cast)
            .map(number -> this.treeNodeMap.computeIfAbsent(this.modelId + number,
                k -> MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.modelId), number)))
            .map(node -> node.getProperty("isindependentorg")).map(Boolean.class::cast).orElseGet(() -> true);

        if (!isDep) {
            String msg = ResManager.loadKDString("%1$s需为独立法人公司。", "InvShareholdingValidator_20", "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String uniqueCombo(String relationType, String ... keys) {
        LinkedList<String> list = new LinkedList<>();
        // Non-string values make the cast throw. Null values are skipped, and the list length
        // check below then skips the uniqueness test.
        for (String key : keys) {
            Object obj = getKey(this.entity, key);
            if (Objects.nonNull(obj)) {
                list.add((String)obj);
            }
        }
        list.add(relationType);
        // Checked only when every key had a value. Set.add returning false marks a duplicate. For
        // example, values "S1" and "E1" with relation type "X" give "S1&E1&X", and a second record
        // with the same values fails.
        if (list.size() == (keys.length + 1) && !this.stockRadioKeys.add(String.join("&", list))) {
            String msg = ResManager.loadKDString("%1$s+%2$s+%3$s组合不唯一。", "InvShareholdingValidator_21", "fi-bcm-business");
            // The list is passed as format arguments. The message has three placeholders, so with
            // more than two keys the extra values are not shown.
            return String.format(msg, list.toArray());
        }
        return null;
    }

    public String uniqueComboByKey(String relationTypeKey, String ... keys) {
        // A missing relation type skips the uniqueness check entirely rather than failing it.
        return Optional.ofNullable(this.entity).map(e -> getKey(e, relationTypeKey)).map(String.class::cast)
            .map(relationType -> uniqueCombo(relationType, keys)).orElseGet(() -> null);
    }

    /**
     * Decimal ratios are summed with their fractions kept: 33.9 + 33.9 + 33.9 sums as 101.7 and
     * fails. Missing values count as 0; the sum must fall in 0 to 100 inclusive.
     */
    public String stockRadioSumLessThen100(String propNames, String ... keys) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String key : keys) {
            sum = sum.add(Optional.ofNullable(this.entity).map(e -> getKey(e, key)).map(radio -> {
                if (radio instanceof BigDecimal) {
                    return (BigDecimal)radio;
                }
                return BigDecimal.valueOf(LongUtil.toLong(radio));
            }).orElseGet(() -> BigDecimal.ZERO));
        }
        // The sum must be non-negative as well as at most 100, so a negative ratio can make the
        // sum fail even when the other ratios are in range.
        if (sum.compareTo(new BigDecimal(100)) <= 0 && sum.signum() >= 0) {
            return null;
        }
        String msg = ResManager.loadKDString("%1$s持股比例数值超出范围【0,100】。", "InvShareholdingValidator_22", "fi-bcm-business");
        return String.format(msg, propNames);
    }

    public String notEquals(String shareholderKey, String investedCompanyKey) {
        Object shareholder = getKey(this.entity, shareholderKey);
        Object investedCompany = getKey(this.entity, investedCompanyKey);
        // The raw values are compared with equals, so a missing shareholder passes. Values of
        // different types (for example a Long and a String) never match.
        if (Objects.nonNull(shareholder) && shareholder.equals(investedCompany)) {
            return ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvShareholdingValidator_23", "fi-bcm-business");
        }
        return null;
    }

    public String ratioBetween0To100(String numberKey, String propName) {
        // Unlike stockRadioSumLessThen100, a missing or unparsable value fails here. Optional.map
        // turns the parse failure's null into empty, and orElseGet gives false. With compareTo,
        // "100.00" passes and "-0.01" fails.
        boolean isBetween0To100 = Optional.of(this.entity).map(i -> getKey(i, numberKey))
            .map(obj -> {
                if (obj instanceof BigDecimal) {
                    return (BigDecimal)obj;
                }
                try {
                    return new BigDecimal(obj.toString());
                } catch (Exception e) {
                    return null;
                }
            })
            .map(ratio -> ratio.compareTo(BigDecimal.ZERO) >= 0 && ratio.compareTo(new BigDecimal(100)) <= 0)
            .orElseGet(() -> false);
        if (!isBetween0To100) {
            String msg = ResManager.loadKDString("%1$s持股比例数值超出范围【0,100】。", "InvShareholdingValidator_22", "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String entHaveReadwritePerm(String idKey, PermissionService permissionService, Long dimensionId, String propName) {
        // A missing id returns null, so only a present id without write permission yields an
        // error.
        return Optional.of(this.entity)
            .map(i -> getKey(i, idKey))
            .map(LongUtil::toLong)
            .filter(id -> !permissionService.hasWritePerm(dimensionId, id))
            .map(id -> {
                String msg = ResManager.loadKDString("您无[%1$s]写权限。", "InvShareholdingValidator_24", "fi-bcm-business");
                return String.format(msg, propName);
            }).orElseGet(() -> null);
    }

    public String entHavePerm(String idKey, PermissionService permissionService, Long dimensionId, String propName) {
        return Optional.of(this.entity)
            .map(i -> getKey(i, idKey))
            .map(LongUtil::toLong)
            .filter(id -> permissionService.hasNoPerm(dimensionId, id))
            .map(id -> {
                String msg = ResManager.loadKDString("您无[%1$s]读权限。", "InvShareholdingValidator_25", "fi-bcm-business");
                return String.format(msg, propName);
            }).orElseGet(() -> null);
    }

    private Object getKey(T entity, String key) {
        if (entity instanceof DynamicObject) {
            // For a DynamicObject the key is passed whole; only the JSONObject branch splits it on
            // dots.
            return ((DynamicObject)entity).get(key);
        }
        if (entity instanceof JSONObject) {
            String[] split = key.split("\\.");
            JSONObject jsonObject = (JSONObject)entity;
            // Walks a dotted path and returns the first value that is not a JSONObject, even
            // before the path ends. For {"org":{"id":5}}, "org.id" gives 5, and "org.id.x" also
            // gives 5. A missing step gives null, and a path that ends on a JSONObject falls
            // through to null.
            for (String s : split) {
                Object step = jsonObject.get(s);
                if (!(step instanceof JSONObject)) {
                    return step;
                }
                jsonObject = (JSONObject)step;
            }
        }
        return null;
    }

    public String independentOrgIC(String shareholder, String propName) {
        // The shareholder comes from the intercompany member tree; doCheckIndependent maps it to
        // the entity tree by number.
        return doCheckIndependent(shareholder, propName, "bcm_icmembertree");
    }

    public String independentOrgEnt(String investedCompany, String propName) {
        return doCheckIndependent(investedCompany, propName, "bcm_entitymembertree");
    }

    private String doCheckIndependent(String shareholder, String propName, String entityNumber) {
        boolean isIndependent = Optional.of(this.entity)
            .map(i -> getKey(i, shareholder))
            .map(LongUtil::toLong).filter(id -> id != 0)
            .map(id -> {
                // An entity-tree id is read directly. An intercompany id is first turned into its
                // number, then resolved as an entity member, because the independence flag is read
                // from the entity tree.
                if (entityNumber.equals("bcm_entitymembertree")) {
                    return MemberReader.findMemberById(modelId, entityNumber, id);
                }
                String number = MemberReader.findMemberById(modelId, entityNumber, id).getNumber();
                return MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
            }).filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
            .map(node -> node.getProperty("isindependentorg"))
            .map(Boolean.class::cast).orElseGet(() -> true);

        if (!isIndependent) {
            String msg = ResManager.loadKDString("%1$s需为独立法人公司。", "InvShareholdingValidator_20", "fi-bcm-business");
            return String.format(msg, propName);
        }
        return null;
    }

    public String notEqualsOrg(String investedCompany, String shareholder) {
        // The two ids live in different trees (entity and intercompany), so they are compared by
        // member number rather than by id. The same number in both trees means the same
        // organization.
        String investedCompanyNumber = Optional.of(this.entity).map(i -> getKey(i, investedCompany)).map(LongUtil::toLong)
            .filter(id -> id != 0L)
            .map(id -> MemberReader.findMemberById(modelId, "bcm_entitymembertree", id)).map(IDNumberTreeNode::getNumber)
            .orElseGet(() -> null);

        String shareholderNumber = Optional.of(this.entity).map(i -> getKey(i, shareholder)).map(LongUtil::toLong)
            .filter(id -> id != 0L)
            .map(id -> MemberReader.findMemberById(modelId, "bcm_icmembertree", id)).map(IDNumberTreeNode::getNumber)
            .orElseGet(() -> null);

        // A missing or unresolved invested company never matches, so the check passes when either
        // side cannot be resolved.
        if (Objects.nonNull(investedCompanyNumber) && !investedCompanyNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber()) &&
            investedCompanyNumber.equals(shareholderNumber)) {
            return ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvShareholdingValidator_23", "fi-bcm-business");
        }
        return null;
    }

    public String validateDirectInvestee(DynamicObjectCollection directRelaDys, String shareholder, String investedCompany) {
        // The shareholder's intercompany member is mapped to the entity member with the same
        // number; if none exists, the direct-holding check is skipped.
        Optional<String> shareholderOp = Optional.of(this.entity)
            .map(i -> getKey(i, shareholder)).map(LongUtil::toLong)
            .filter(id -> id != 0L)
            .map(id -> {
                String number = MemberReader.findMemberById(modelId, "bcm_icmembertree", id).getNumber();
                return MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
            }).filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
            .map(IDNumberTreeNode::getNumber);

        Optional<String> investedCompanyOp = Optional.of(this.entity).map(i -> getKey(i, investedCompany)).map(LongUtil::toLong)
            .filter(id -> id != 0L)
            .map(id -> MemberReader.findMemberById(modelId, "bcm_entitymembertree", id))
            .filter(node -> node != IDNumberTreeNode.NotFoundTreeNode)
            .map(IDNumberTreeNode::getNumber);

        if (shareholderOp.isPresent() && investedCompanyOp.isPresent()) {
            // The current record's ratio is always read from "confirmscale". A missing or
            // unparsable value counts as 0.
            BigDecimal numberKey = Optional.of(this.entity).map(i -> getKey(i, "confirmscale"))
                .map(obj -> {
                    if (obj instanceof BigDecimal) {
                        return (BigDecimal)obj;
                    }
                    try {
                        return new BigDecimal(obj.toString());
                    } catch (Exception e) {
                        return null;
                    }
                }).orElseGet(() -> BigDecimal.ZERO);

            String investedCompanyNumber = investedCompanyOp.get();
            String shareholderNumber = shareholderOp.get();
            // Adds the direct ratios of rows for the same investee held by other shareholders. The
            // current pair is excluded so the record is not counted against itself. The result is
            // cached for the life of this validator, so later calls for the same pair do not
            // reread the collection passed in.
            BigDecimal bigDecimal = cache.computeIfAbsent(investedCompanyNumber + shareholderNumber, key -> {
                BigDecimal cal = new BigDecimal("0");
                Iterator<DynamicObject> iterator = directRelaDys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    if (investedCompanyNumber.equals(next.getString("investeecompany.number"))) {
                        if (!shareholderOp.get().equals(next.getString("shareholder.number"))) {
                            cal = cal.add(next.getBigDecimal("confirmscale"));
                        }
                    }
                }
                return cal;
            });
            // For example, other shareholders holding 40 and 30 of investee E1 plus a current
            // ratio of 35 give 105, which exceeds 100 and fails; exactly 100 passes.
            BigDecimal ratio = numberKey.add(bigDecimal);
            if (ratio.compareTo(new BigDecimal(100)) > 0) {
                String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。", "InvShareholdingValidator_26", "fi-bcm-business");
                return String.format(msg, investedCompanyNumber);
            }
        }
        return null;
    }

    public String sceneHavePeriod(String model, String scenario, String period, String msg) {
        // This local modelId is read from the record and hides the field, so the lookup uses the
        // record's own model. Each value must be a Long, or the cast throws.
        Long modelId = (Long) getKey(this.entity, model);
        Long scenarioId = (Long) getKey(this.entity, scenario);
        Long periodId = (Long) getKey(this.entity, period);
        // Any missing or zero id skips the check, leaving empty fields to the other validators.
        if (!(Objects.isNull(modelId) || modelId == 0L ||
            Objects.isNull(scenarioId) || scenarioId == 0L ||
            Objects.isNull(periodId) || periodId == 0L)) {
            IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
            String sceneNumber = sceneMember.getNumber();
            List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                .getOrDefault(sceneNumber, Collections.emptyList());
            // The caller's message must take the period number first and the scenario number
            // second.
            if (!periodIds.contains(periodId)) {
                return String.format(msg,
                    MemberReader.findPeriodMemberById(modelId, periodId).getNumber(),
                    sceneMember.getNumber());
            }
        }
        return null;
    }

    public String staticStockInvestedCompanyNotNull(String relationTypeKey, String investedCompanyKey) {
        Object id = getKey(this.entity, investedCompanyKey);
        // Only an unset invested company (null, 0 or -1) triggers a message. Its wording depends
        // on whether the relation type is direct holding, and an unrecognized type returns null.
        if (Objects.isNull(id) || (long) id == 0L || (long) id == -1L ) {
            Object relationType = getKey(this.entity, relationTypeKey);
            InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType((String) relationType);
            if (Objects.isNull(relaTypeEnum)) return null;
            if (InvRelaTypeEnum.DirectRelaType == relaTypeEnum) {
                return ResManager.loadKDString("直接持股的被投资单位需在当前视图中存在，请核对被投资单位是否正确。", "InvShareholdingValidator_27", "fi-bcm-business");
            }
            return ResManager.loadKDString("当前行合并节点下未找到录入的被投资单位，请核对被投资单位是否正确。", "InvShareholdingValidator_28", "fi-bcm-business");
        }
        return null;
    }

    /**
     * 按持股类型校验确认持股比例与计算持股比例或少数股东持股比例的关系
     */
    public String staticStockRadioRelation(String relationTypeKey, String equScaleKey, String confirmScaleKey, String minConfirmScaleKey) {
        Object relationType = getKey(this.entity, relationTypeKey);
        InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType((String) relationType);
        if (Objects.isNull(relaTypeEnum)) return null;
        Object confirmScale = getKey(this.entity, confirmScaleKey);
        if (Objects.isNull(confirmScale)) return null;
        // The relation type string is also parsed as a number. Codes above 5 are the custom types;
        // they still need a matching enum, because the null check above returns first.
        if (LongUtil.toLong(relationType) > 5L ) {
            Object equScale = getKey(this.entity, equScaleKey);
            // Object.equals is used here. For BigDecimal that compares scale, so 50.0 and 50.00
            // count as different.
            if (!confirmScale.equals(equScale)) {
                String msg = ResManager.loadKDString("自定义持股比例类型时，要求确认持股比例【%1$s】和计算持股比例【%2$s】一致。", "InvShareholdingValidator_29", "fi-bcm-business");
                return String.format(msg, confirmScaleKey, equScaleKey);
            }
        }else if (InvRelaTypeEnum.MinRelaType == relaTypeEnum || InvRelaTypeEnum.SameLevelRelaType == relaTypeEnum) {
            Object minConfirmScale = getKey(this.entity, minConfirmScaleKey);
            if (!confirmScale.equals(minConfirmScale)) {
                String msg = ResManager.loadKDString("自定义持股比例类型时，要求确认持股比例【%1$s】和少数股东持股比例【%2$s】一致。", "InvShareholdingValidator_30", "fi-bcm-business");
                return String.format(msg, confirmScaleKey, minConfirmScaleKey);
            }
            return null;
        }
        // Remaining types need confirm plus minority scale to equal exactly 100, e.g. 60 and 40. A
        // missing minority scale counts as 0.
        Object minConfirmScale = Optional.ofNullable(getKey(this.entity, minConfirmScaleKey)).orElse(BigDecimal.ZERO);
        BigDecimal sum;
        if (minConfirmScale instanceof BigDecimal && confirmScale instanceof BigDecimal) {
            sum = ((BigDecimal)minConfirmScale).add((BigDecimal) confirmScale);
        } else {
            // When either value is not a BigDecimal, both are parsed from their string form. A
            // value that cannot be parsed throws NumberFormatException instead of returning a
            // message.
            sum = new BigDecimal(String.valueOf(minConfirmScale)).add(new BigDecimal(String.valueOf(confirmScale)));
        }
        // compareTo ignores scale, so 60.0 plus 40 equals 100 and passes.
        if (sum.compareTo(new BigDecimal(100)) != 0) {
            String msg = ResManager.loadKDString("非【%1$s或%2$s】类型，要求确认持股比例【%3$s】和少数股东持股比例【%4$s】之和为100%%。", "InvShareholdingValidator_31", "fi-bcm-business");
            return String.format(msg, InvRelaTypeEnum.MinRelaType.getDesc(), InvRelaTypeEnum.SameLevelRelaType.getDesc(), confirmScaleKey, minConfirmScaleKey);
        }
        return null;
    }

    /**
     * Checks membership against the descendant numbers of one consolidation node, as built by
     * prepareChildren. The set is shared with the outer cache.
     */
    public class ChildrenIncludeValidator {
        private final Set<String> childrenNums;

        private ChildrenIncludeValidator(Set<String> childrenNums) {
            this.childrenNums = childrenNums;
        }

        public String childCheck(String numberKey, String propName) {
            boolean isChildren = Optional.of(InvShareholdingValidator.this.entity)
                .map(i -> InvShareholdingValidator.this.getKey(i, numberKey)).map(childrenNums::contains).orElseGet(() -> true);
            if (!isChildren) {
                String msg = ResManager.loadKDString("%1$s只能设置为当前合并节点的下级单位。", "InvShareholdingValidator_32", "fi-bcm-business");
                return String.format(msg,propName);
            }
            return null;
        }

        public String childCheckBy(IDNumberTreeNode investedCompany, String propName) {
            // An unresolved company is treated like a missing one and passes, so only a resolved
            // member outside the subtree fails.
            String number = investedCompany == IDNumberTreeNode.NotFoundTreeNode ? null : investedCompany.getNumber();
            boolean isChildren = Optional.ofNullable(number).map(childrenNums::contains).orElseGet(() -> true);
            if (!isChildren) {
                String msg = ResManager.loadKDString("%1$s只能设置为当前合并节点的下级单位。", "InvShareholdingValidator_32", "fi-bcm-business");
                return String.format(msg,propName);
            }
            return null;
        }
    }
}
