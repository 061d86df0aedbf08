/*
 * Derives, from a template's view, page, filter and cell members, the member scopes and fixed
 * member combinations it covers, as a list of pairs: a dimension-number-to-member-set scope and
 * dimension-to-member combos. Building runs once, lazily, from getScopeAndCombo. It first collects
 * default scopes from view, page and page-property dimensions, and filter scopes from filter
 * dimensions. It then walks the fixed data cells and then each multi-point base point, giving each
 * a scope built by fixScope. Subclasses decide which process members are allowed and may add
 * entries in the afterAddScopeAndCombo hook; combos that pass the checks have their fixed
 * dimensions stripped in place.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public abstract class AbstractComboHandle implements IComboHandle {
    /**
     * 维度范围方案组合，shape： list<p1<scope,combos>>。
     * <br/>
     * scope key：为维度编号，value：维度成员对应的编号。
     * <br/>
     * combos：维度编号到成员编号的固定组合
     */
    private List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> scopeAndCombo;

    /**
     * 所有的维度范围总方案
     * <br/>
     * <b key>维度编号</b>，<b value>对应维度范围内的成员编号</b>
     */
    private Map<String, Set<String>> defaultScope = new HashMap<>();

    /**
     * Maps a filter dimension number to its member numbers; read only to resolve CURRENT members,
     * both in fixed cells and in base-point scopes.
     */
    private Map<String, Set<String>> filterScope = new HashMap<>();
    private BuildComboParam param;
    /**
     * Dimensions pinned to the single current member taken from param mems; a combo whose value
     * differs from that member on any of these is rejected.
     */
    private static final Set<String> COMDIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber());
    /**
     * COMDIM plus PROCESS and AUDITTRIAL: these are left out of the default scope copied by
     * fixScope, skipped in base-point lines and stripped from accepted combos.
     */
    private static final Set<String> FIXEDDIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

    public AbstractComboHandle(BuildComboParam param) {
        this.param = param;
    }

    /**
     * The order matters: view, page and filter members must be collected first, because fixScope
     * and the CURRENT handling read defaultScope and filterScope.
     */
    @Override
    public void buildScopeAndCombo() {
        // 0.统计全部页面纬度，视图(公共)的成员
        getViewAndPageMembers();
        // 1.统计页面中存在多维度的位置
        buildFixCombo();
        // 2.统计多维点位置
        buildFloatCombo();
    }

    @Override
    public List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> getScopeAndCombo() {
        // The list is created before building because addScopeAndCombo appends to it; later calls
        // return the cached result without rebuilding.
        if (scopeAndCombo == null) {
            scopeAndCombo = new ArrayList<>();
            buildScopeAndCombo();// 根据个性化处理方式统计
        }
        return scopeAndCombo;
    }

    protected void addScopeAndCombo(Map<String, Set<String>> scope, List<Map<String, String>> combos) {
        addScopeAndCombo(scope, combos, false);
    }

    /**
     * 把成员范围和组合放入结果集，范围中有空成员集合时不放入
     *
     * @param scope
     * @param combos
     * @param onlyAdd true的时候只把数据放入指定变量，不要额外处理
     */
    protected void addScopeAndCombo(Map<String, Set<String>> scope, List<Map<String, String>> combos, boolean onlyAdd) {
        // If any dimension's set is empty, the whole entry is rejected and the hook is skipped;
        // e.g. a scope mapping Process to an empty set is never stored.
        for (Set<String> mems : scope.values()) {
            if (mems.size() == 0) {
                return;
            }
        }
        scopeAndCombo.add(Pair.onePair(scope, combos));
        // onlyAdd lets the hook itself add derived entries without re-entering the hook.
        if (!onlyAdd) {
            afterAddScopeAndCombo(scope, combos);
        }
    }

    /**
     * Hook run after each entry stored through the non-onlyAdd path; the base does nothing.
     */
    public void afterAddScopeAndCombo(Map<String, Set<String>> scope, List<Map<String, String>> combos) {

    }


    /**
     * 统计固定维度成员位置的组合
     */
    private void buildFixCombo() {
        // 带有多个固定维度的位置，记录成完全确定的单个组合
        List<Map<String, String>> fixCombos = new ArrayList<>();
        // Cells holding a CURRENT member are kept apart, because that dimension's scope comes from
        // the filter members rather than a fixed value.
        List<Map<String, String>> curCombos = new ArrayList<>();
        // 处理当前维度的整体范围
        AtomicBoolean hasDim = new AtomicBoolean(false);
        for (PositionInfo ps : getParam().getSm().getAreaManager().getPostionInfoSet()) {
            RangeModel rm = new RangeModel(ps.getAreaRange());
            // Only sheet 0 is scanned, cell by cell, over each position's area range.
            getParam().getSm().getBook().getSheet(0).iteratorRangeCells(rm, cell -> {
                // 只处理普通区域，其他过滤
                if (cell.isMdDataDomain() && checkIsFixMD(ps, cell.getRow(), cell.getCol())) {
                    Map<String, String> combo = new HashMap<>(1);
                    boolean isCur = false;
                    // 处理单个位置的纬度范围
                    for (IDimMember m : cell.getMemberUserObject()) {
                        if (SystemVarsEnum.CURRENT.getNumber().equals(m.getNumber())) {
                            isCur = true;
                        }
                        combo.put(m.getDimension().getNumber(), m.getNumber());
                    }
                    if (!isCur) {
                        // Set for any cell without CURRENT, even when addCombo then rejects its
                        // combo, so the shared scope may be stored with an empty combo list.
                        hasDim.set(true);
                    }
                    // addCombo checks the combo against the current members and strips fixed
                    // dimensions in place, so a combo whose CURRENT value sat on a fixed dimension
                    // no longer contains CURRENT afterwards.
                    addCombo(isCur ? curCombos : fixCombos, combo);
                }
            });
        }
        // 处理总的范围方案
        addCurScopeAndCombo(fixCombos, curCombos);
        // Combos that addCurScopeAndCombo moved into fixCombos are emitted here only when at least
        // one non-CURRENT cell was found.
        if (hasDim.get()) {
            Map<String, Set<String>> scope = new HashMap<>();
            fixScope(scope);
            addScopeAndCombo(scope, fixCombos);
        }

    }

    /**
     * 检查传入位置是否是固定维度成员位置
     */
    private boolean checkIsFixMD(PositionInfo ps, int row, int col) {
        // 落在多维点动态区域内的位置不是固定维度成员位置
        for (BasePointInfo bp : ps.getBasePoints()) {
            // Horizontal base points claim a column band, others a row band; e.g. a horizontal
            // dynamic range spanning columns 3 to 5 excludes column 4 on every row.
            RangeModel rm = new RangeModel(bp.getDynaRange());
            if (bp.isDirectHoriz()) {
                if (rm.getX_start() <= col && rm.getX_end() >= col) {
                    return false;
                }
            } else {
                if (rm.getY_start() <= row && rm.getY_end() >= row) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Each CURRENT combo becomes its own entry, whose scope replaces the CURRENT dimension with
     * that dimension's filter members; a combo left without CURRENT is handed back to fixCombos.
     */
    private void addCurScopeAndCombo(List<Map<String, String>> fixCombos, List<Map<String, String>> curCombos) {
        if (!curCombos.isEmpty()) {
            Map<String, Set<String>> scope = new HashMap<>();
            fixScope(scope);
            for (Map<String, String> combo : curCombos) {
                List<Map<String, String>> combos = new ArrayList<>(1);
                boolean isCur = false;
                Iterator<Map.Entry<String, String>> dimit = combo.entrySet().iterator();
                while (dimit.hasNext()) {
                    Map.Entry<String, String> dim = dimit.next();
                    if (SystemVarsEnum.CURRENT.getNumber().equals(dim.getValue())) {
                        isCur = true;
                        // The CURRENT dimension becomes a scope entry taken from filterScope and
                        // is removed from the combo; if that dimension has no filter, an empty set
                        // is stored and addScopeAndCombo drops the entry.
                        scope.put(dim.getKey(), filterScope.getOrDefault(dim.getKey(), Collections.emptySet()));
                        dimit.remove();
                    }
                }
                // isCur is false when the fixed-dimension stripping in addCombo already removed
                // the CURRENT member; such combos join the fixed ones.
                if (isCur) {
                    combos.add(combo);
                    addScopeAndCombo(scope, combos);
                } else {
                    fixCombos.add(combo);
                }
            }
        }
    }


    /**
     * 处理多点的情况
     */
    private void buildFloatCombo() {
        // Every base point of every position gets its own entry, built on a fresh fixScope output.
        for (PositionInfo ps : getParam().getSm().getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : ps.getBasePoints()) {
                Map<String, Set<String>> scope = new HashMap<>();
                // 添加单行位置的维度范围
                fixScope(scope);
                // 添加单行位置多点的固定成员组合
                List<Map<String, String>> combos = buildFloatFixCombos(bs);
                if (!bs.getFixMemberPosition().isEmpty()) {// 0点时不要重复统计
                    for (BasePointInnerLineInfo info : bs.getBasePointInnerLineInfo()) {
                        // 处理普通维度的范围
                        if (checkIsNormalDim(info.getDimension().getNumber())) {
                            // 维度成员
                            Set<String> nums = new HashSet<>();
                            // hasScope makes only lines with at least one scope entry override the
                            // fixScope value for their dimension; a line with none keeps the
                            // default.
                            boolean hasScope = false;
                            for (DynaMembScopeInfo scinfo : info.getDynaMembScopes()) {
                                hasScope = true;
                                // The cast on the right side is reached only when the member
                                // number is not CURRENT, and it assumes the member is a DimMember.
                                if (SystemVarsEnum.CURRENT.getNumber().equals(scinfo.getMember().getNumber())
                                        || SystemVarsEnum.CURRENT.getNumber().equals(((DimMember) scinfo.getMember()).getTemp_number())) {
                                    nums.addAll(filterScope.getOrDefault(scinfo.getMember().getDimension().getNumber(), Collections.emptySet()));
                                    // 不要把current+其他范围混在一起处理
                                    continue;
                                }
                                // PR_NONE expands to every member of that dimension in this model
                                // whose ten dpropertyid fields are all zero.
                                if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                                    QFBuilder qb = new QFBuilder("model", "=", getParam().getModel().getModelId());
                                    qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber());
                                    // 用默认属性ID找默认属性
                                    qb.and("dpropertyid1", "=", 0);
                                    qb.and("dpropertyid2", "=", 0);
                                    qb.and("dpropertyid3", "=", 0);
                                    qb.and("dpropertyid4", "=", 0);
                                    qb.and("dpropertyid5", "=", 0);
                                    qb.and("dpropertyid6", "=", 0);
                                    qb.and("dpropertyid7", "=", 0);
                                    qb.and("dpropertyid8", "=", 0);
                                    qb.and("dpropertyid9", "=", 0);
                                    qb.and("dpropertyid10", "=", 0);
                                    DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(),
                                            "number", qb.toArray(), null, -1);
                                    nums.addAll(doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));


                                } else {
                                    // Other members are expanded through their range id and custom
                                    // flag, and the number of each matched member is added.
                                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                                            scinfo.getMember().getNumber(), scinfo.getRangeId(),
                                            scinfo.isCustom(), getParam().getModel().getModelId()
                                    ).matchItems(c -> nums.add(c.getNumber()));
                                }
                            }

                            if (hasScope) {
                                // An empty nums here, e.g. CURRENT on a dimension with no filter
                                // entry, makes addScopeAndCombo drop the whole base-point entry.
                                scope.put(info.getDimension().getNumber(), nums);

                            }
                        }
                    }
                    addScopeAndCombo(scope, combos);
                }
            }
        }

    }


    /**
     * 生成多点各固定成员位置的组合
     * <br/>
     * 维度编号 -》成员编号
     *
     * @param bs
     * @return 固定成员组合列表
     */
    private List<Map<String, String>> buildFloatFixCombos(BasePointInfo bs) {
        List<Map<String, String>> combos = new ArrayList<>();

        // Each fixed-member position yields one combo of dimension number to member number; a
        // later member of the same dimension overwrites an earlier one.
        bs.getFixMemberPosition().values().forEach(fixmem -> {
            Map<String, String> memMap = new HashMap<>();
            fixmem.forEach(mem -> {
                memMap.put(mem.getDimension().getNumber(), mem.getNumber());
            });
            if (!memMap.isEmpty()) {
                addCombo(combos, memMap);
            }

        });

        return combos;
    }

    /**
     * Copies defaultScope without the fixed dimensions, then sets each common dimension to its
     * single current member, and finally sets the process dimension. The default sets are shared
     * by reference, not copied. A common dimension missing from param mems yields a set holding
     * null, which is not treated as empty.
     */
    private void fixScope(Map<String, Set<String>> scope) {
        // 页面维中找出向公共维
        defaultScope.forEach((k, v) -> {
            if (checkIsNormalDim(k)) {
                scope.put(k, v);
            }
        });

        // 添加公共维度范围
        getComdim().forEach(dim -> {
            scope.put(dim, Collections.singleton(getParam().getMems().get(dim)));
        });
        // 添加数据处理标准维度范围:默认特定环节就行
        fixSpecialScope(scope);
    }

    /**
     * Overridable; the base pins the process dimension to the subclass's special process numbers.
     */
    public void fixSpecialScope(Map<String, Set<String>> scope) {
        scope.put(DimTypesEnum.PROCESS.getNumber(), getSpecialProcessNums());
    }

    public abstract Set<String> getSpecialProcessNums();

    /**
     * For the same dimension, later loops overwrite earlier ones: view members, then page ranges,
     * then page property ranges. Filter dimensions go to filterScope instead.
     */
    protected void getViewAndPageMembers() {
        // 获取视图和页面维度成员
        // 视图
        for (ViewPointDimensionEntry e : param.getModel().getViewPointDimensionEntries()) {
            defaultScope.put(e.getDimension().getNumber(), Collections.singleton(e.getMember().getNumber()));
        }
        // 页面
        for (PageDimensionEntry p : param.getModel().getPageDimensionEntries()) {
            Set<String> numbers = new HashSet<>(16);
            // 成员范围：自定义、层次树、按范围等等
            for (Member m : p.getMembers()) {
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(),
                        m.getScope(), String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
            }
            defaultScope.put(p.getDimension().getNumber(), numbers);
        }
        // 过度页面--属性
        for (PageDimPropEntry p : param.getModel().getPagePropEntries()) {
            Set<String> numbers = new HashSet<>(16);
            for (MembProperty m : p.getAllMembProperties()) {
                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(p.getDimension().getMemberEntityNumber(), m.getId(),
                        m.getNumber(), m.getScope(), String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
            }
            defaultScope.put(p.getDimension().getNumber(), numbers);
        }
        for (FilterDimensionEntry f : param.getModel().getFilterDimensionEntries()) {
            Set<String> numbers = new HashSet<>(16);
            for (FilterDimMember m : f.getMembers()) {
                // Non-custom filter members are expanded by member range and custom ones by
                // defined range; both yield member numbers.
                if (!m.isCustom()) {
                    numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(f.getDimension().getMemberEntityNumber(), m.getId(),
                            m.getNumber(), m.getScope(), String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
                } else {
                    numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(f.getDimension().getMemberEntityNumber(), m.getId(),
                            m.getNumber(), m.getScope(), String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
                }
            }

            filterScope.put(f.getDimension().getNumber(), numbers);
        }

    }


    private void addCombo(List<Map<String, String>> fixCombos, Map<String, String> fixCombo) {
        // The order of the && matters: checkCanAddCombos strips fixed dimensions first, so the
        // emptiness test sees the stripped combo; e.g. one holding only matching common dimensions
        // and an allowed process becomes empty and is skipped.
        if (checkCanAddCombos(fixCombo) && (!fixCombo.isEmpty())) {
            fixCombos.add(fixCombo);
        }

    }

    /**
     * Any mismatch makes can false, and a later process entry cannot set it back to true, so the
     * outcome does not depend on map iteration order.
     */
    private boolean checkCanAddCombos(Map<String, String> combo) {
        // 公共维度须与当前成员一致，环节须在可添加范围内；可添加时把固定维度从组合中去掉
        boolean can = true;
        // Example under NormalComboHandle with current Year Y1: {Year: Y1, Process: IRpt, Account:
        // A1} passes and is reduced to {Account: A1}; with Process RAdj it fails and is left
        // unchanged.
        for (Map.Entry<String, String> mem : combo.entrySet()) {
            // 后续处理，把公共维度单独剥离。组合表中去掉公共维度
            if (getComdim().contains(mem.getKey())) {
                if (!mem.getValue().equals(getParam().getMems().get(mem.getKey()))) {
                    can = false;
                }
                // 不考虑last年和上一期的数据处理
                if (DimTypesEnum.YEAR.getNumber().equals(mem.getKey())
                        && "LastYear".equals(mem.getValue())) {
                    can = false;
                }
                if (DimTypesEnum.PERIOD.getNumber().equals(mem.getKey())
                        && "LastPeriod".equals(mem.getValue())) {
                    can = false;
                }
                continue;
                // 把固定的环节剥离出去
            } else if (DimTypesEnum.PROCESS.getNumber().equals(mem.getKey())) {
                can = can && isProcessCanAdd(mem);

            }
        }

        if (can) {
            // Stripping mutates the caller's map, which buildFixCombo and addCurScopeAndCombo rely
            // on.
            removeFixedComFromCombos(combo);
        }

        return can;
    }


    /**
     * Overridable check applied to the process entry of cell and base-point combos.
     */
    protected boolean isProcessCanAdd(Map.Entry<String, String> mem) {
        return getSpecialProcessNums().contains(mem.getValue());
    }

    private void removeFixedComFromCombos(Map<String, String> combo) {
        getFixeddim().forEach(combo::remove);
    }

    /**
     * A dimension is normal when it is not in getFixeddim, which subclasses may override.
     */
    private boolean checkIsNormalDim(String dim) {
        return !getFixeddim().contains(dim);
    }

    public BuildComboParam getParam() {
        return param;
    }

    /**
     * Lets subclasses replace one dimension's default scope after the base has filled it.
     */
    public void addDefaultScope(String dim, Set<String> nums) {
        defaultScope.put(dim, nums);
    }

    public Set<String> getComdim() {
        // Returns the shared static set; subclasses may return another set.
        return COMDIM;
    }

    public Set<String> getFixeddim() {
        return FIXEDDIM;
    }

}
