/*
 * Converts cube values from a source currency into a target currency and hands the results to the
 * context as coordinate/value pairs. doConvert runs a filtered query, caches each account's
 * exchange method and each change type's change way, then takes one of two paths. The plain path
 * converts every row directly. The equation path, which subclasses enable, first builds equations
 * per row. It then re-queries the values the equation factors refer to and evaluates each
 * equation. The _metadata column layout set in doConvert and the shared equations and errorMsgs
 * collections tie these steps together, so they must run in that order.
 */
package kd.fi.bcm.business.convert.convertor;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorParser;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public abstract class AbstractConvertor implements IConvertor {

  /**
   * Conversion context: supplies model, scopes, currencies and dimensions, holds the
   * exchange/change-way caches, and receives every result pair through addSaveValPair.
   */
  protected ICvtContext _ctx;

  protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

  /**
   * Appended to by prepareHandleSpecialBizCvtLogic, then read by collectQueryFilter and
   * calculateEquation.
   */
  protected List<CvtEquation> equations = new ArrayList<>(10);

  /**
   * Column layout of the main query result, assigned in doConvert. Every index lookup in the
   * conversion methods depends on it, so they may only run after that assignment.
   */
  protected MDResultSetMetaData _metadata;

  /**
   * A set, so the same message reported by many rows or equations appears once in what doConvert
   * and afterConvert return.
   */
  protected Set<String> errorMsgs = new HashSet<>(16);

  /**
   * Overwritten by each handleAcctFilter call, so it reflects the most recent account lookup only.
   */
  protected boolean hasExistFilterAccts = false;

  public AbstractConvertor(ICvtContext ctx) {
    _ctx = ctx;
  }

  @Override
  public void beforeConvert() {}

  /**
   * When any filter ends up with no members (for example the account filter resolved to no
   * convertible accounts), no query is sent and an empty result is returned, so doConvert does
   * nothing.
   */
  protected IMDResultSet doQuery() {
    SQLBuilder sql = buildSQL(true);
    return checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
  }

  /**
   * Filters come from the context scopes first, then fixed additions. The Process scope is skipped
   * here because handleProcessFilter adds its own process filter. The audit-trail scope is used
   * only when the conversion is not parallel and no conversion audit trail is set, since the
   * override below replaces it in that case.
   */
  protected SQLBuilder buildSQL(boolean isIncludeNull) {
    final boolean isTrue = true;
    final boolean isFalse = false;
    SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
    sql.addSelectField(_ctx.getSelectDimKes());
    sql.addMeasures(_ctx.getMeasures());

    boolean hasConvertAudittrial = _ctx.getConvertAudittrial() != null;
    // A Recorder holds the flag because the lambda below cannot assign a local variable.
    final Recorder<Boolean> hasAcctFilter = new Recorder<Boolean>(isFalse);
    _ctx.getScopes().iterator().forEachRemaining(e -> {
      if (e.p1.equals(PresetConstant.AUDITTRIAL_DIM)) {
        if (!_ctx.parallelConvert() && !hasConvertAudittrial) {
          sql.addFilter(e.p1, e.p2);
        }
      } else if (!e.p1.equals(PresetConstant.PROCESS_DIM)) {
        if (e.p1.equals(PresetConstant.ACCOUNT_DIM)) {
          // Scoped account members are narrowed to convertible accounts rather than used as given.
          sql.addFilter(e.p1, handleAcctFilter(e.p2));
          hasAcctFilter.setRecord(isTrue);
        } else {
          sql.addFilter(e.p1, e.p2);
        }
      }
    });

    // 审计追踪过滤
    String[] auditTrailFilters = handleAuditTrailFilter();
    // Applies the audit-trail override only in the case where the scope's audit-trail filter was
    // skipped above.
    if (!_ctx.parallelConvert() && hasConvertAudittrial && auditTrailFilters != null) {
      sql.addFilter(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
    }

    // Without an account scope, every account passing handleAcctFilter's rules is queried, so the
    // account dimension is always filtered.
    if (!hasAcctFilter.getRecord())
      sql.addFilter(PresetConstant.ACCOUNT_DIM, handleAcctFilter());

    // 变动类型过滤
    if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number))
      handleChangeTypeFilter(sql);

    // 流程过滤
    handleProcessFilter(sql);

    // 自定义维度过滤
    handleUserDefinedFilter(sql);

    // doQuery passes true, so empty cells come back as rows and normalBizCvtLogic can write null
    // pairs for them.
    sql.setIncludeNull(isIncludeNull);
    sql.setOnlyNumber(isTrue);
    return sql;
  }

  /**
   * 自定义过滤
   * 
   * @param sql
   */
  protected void handleUserDefinedFilter(SQLBuilder sql) {
    return;
  }

  /**
   * Despite the name, every filter is checked: true only if each has at least one member. For
   * example, {Account:[], Entity:[E1]} gives false.
   */
  protected boolean checkHasAcctFilter(SQLBuilder sql) {
    final boolean isTrue = true;
    final boolean isFalse = false;
    Recorder<Boolean> r = new Recorder<Boolean>(isTrue);
    sql.getFilters().forEach(f -> {
      if (f.p2 == null || f.p2.length == 0)
        r.setRecord(isFalse);
    });
    return r.getRecord();
  }

  private void handleChangeTypeFilter(SQLBuilder sql) {
    String[] filters = getExchangeTypeFilter();
    // replaceOrAddFilter overrides any change-type filter set from the scopes. An empty array
    // stays a filter with no members, which makes checkHasAcctFilter stop the query.
    if (filters != null)
      sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, filters);
  }

  private void handleProcessFilter(SQLBuilder sql) {
    String[] filters = getProcessFilters();
    if (filters != null && filters.length > 0)
      sql.addFilter(PresetConstant.PROCESS_DIM, filters);
  }

  /**
   * Default is the single process held by the context; subclasses may supply several.
   */
  protected String[] getProcessFilters() {
    return new String[] {_ctx.getProcess()};
  }

  /**
   * Result is the intersection of the report's change-type scope and the context filter. For
   * example, scope [A,B,C] and filter [B,D] give [B]. No overlap gives an empty array, and no
   * report scope returns the context filter unchanged.
   */
  protected String[] getExchangeTypeFilter() {
    String[] exchangeTypeFilter = _ctx.getExchangeTypeFilter();
    Pair<String, String[]> changeTypesOnRpt =
        (Pair<String, String[]>) _ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
    if (changeTypesOnRpt != null) {
      List<String> resultChangeType = new ArrayList<>(10);
      resultChangeType.addAll(Arrays.asList(changeTypesOnRpt.p2));
      resultChangeType.retainAll(Arrays.asList(exchangeTypeFilter));
      if (resultChangeType.isEmpty())
        return new String[0];
      else
        return resultChangeType.toArray(new String[0]);
    } else {
      return exchangeTypeFilter;
    }
  }

  /**
   * Nothing is cached or converted when the query returns no rows. The metadata is set before
   * either path because both resolve columns through it.
   */
  @Override
  public Set<String> doConvert() {
    IMDResultSet rs = doQuery();
    if (rs.getFetchSize() > 0) {
      _metadata = rs.getMetaData();
      collect2Cache(rs);
      if (!willGoBizConvertLogic()) {
        normalBizCvtLogic(rs);
      } else
        doSpecialBizCvtLogic(rs);
    }
    return errorMsgs;
  }

  /**
   * Equations must be generated and parsed before they can be evaluated.
   */
  private void doSpecialBizCvtLogic(IMDResultSet rs) {
    prepareHandleSpecialBizCvtLogic(rs);
    execSpecialBizCvtLogic();
  }

  /**
   * 获取生成类型代理
   * 
   * @return
   */
  protected boolean isGenerateLogic() {
    return false;
  }

  /**
   * The target set holds the context's single conversion currency. Removal indexes are sorted in
   * descending order so that deleting one never shifts the ones still to delete. For example, with
   * indexes [5,2] on a seven-item row, removing 5 first leaves position 2 unchanged.
   */
  private void normalBizCvtLogic(IMDResultSet rs) {
    String srcCurr = _ctx.getSrcCurrencyVo().number;
    String measureField = getMeasureField();
    Object originalVal = null;
    BigDecimal cvtVal = null;
    Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
    rs.beforeFirst();
    int processIndex = _metadata.getColIndex(DimTypesEnum.PROCESS.getNumber());
    int auditIndex = _metadata.getColIndex(DimTypesEnum.AUDITTRIAL.getNumber());
    List<String> removeDims = new ArrayList<>(Arrays.asList(_ctx.getFixDims()));
    removeDims.add(getMeasureField());
    List<Integer> removeIndex = removeDims.stream().map(s -> _metadata.getColIndex(s))
        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    String orgNum = _ctx.getRealOrgNum();
    while (rs.next()) {
      Row row = rs.getRow();
      // Numeric cells are read as BigDecimal; text or empty cells keep their raw value.
      originalVal = row.getOriginalValue(measureField) instanceof Number
          ? row.getBigDecimal(measureField)
          : row.getOriginalValue(measureField);
      for (String cvtCurr : cvt2Currency) {
        String currentCurrency = row.getString(PresetConstant.CURRENCY_DIM);
        // A row already in the target currency yields no pair.
        if (cvtCurr.equals(currentCurrency))
          continue;
        // Empty cells are still recorded at their converted coordinates, with a null value.
        if (originalVal == null) {
          _ctx.addSaveValPair(
              Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row.getStrValues()), null));
          continue;
        }

        if (originalVal instanceof BigDecimal) {
          // A change type with change way NONE (other than BOP) copies the amount unchanged; all
          // others go through the rate conversion.
          if (isNoneOfChangeWay(row.getString(PresetConstant.CHANGETYPE_DIM)))
            cvtVal = (BigDecimal) originalVal;
          else
            cvtVal = convertValue(_ctx.getBaseData(), orgNum, srcCurr, cvtCurr,
                row.getString(PresetConstant.ACCOUNT_DIM), rs.getString(PresetConstant.CHANGETYPE_DIM),
                (BigDecimal) originalVal);
          _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row.getStrValues()),
              cvtVal));
        } else // 文本型数据直接付值
          _ctx.addSaveValPair(
              Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row.getStrValues()), originalVal));

      }
    }
  }

  /**
   * 具体的转换逻辑
   * 
   * @param baseData 取值基础数据
   * @param orgNum 编号
   * @param srcCurr 源币种
   * @param cvtCurrency 所选的折算币种
   * @param accNum 科目编号
   * @param ctNum 是变动类型编码
   * @param originalVal 原始值
   * @return
   */
  protected BigDecimal convertValue(BaseData baseData, String orgNum, String srcCurr, String cvtCurrency, String accNum,
      String ctNum, BigDecimal originalVal) {
    // The exchange method and change way come from the context caches filled by collect2Cache,
    // then ConvertUtil.convert applies them to the amount.
    ExchangeEnum exc = _ctx.getCvtExchangeOfAccount(accNum);
    ChangewayEnum ct = _ctx.getChangeWayOfChangeType(ctNum);
    return ConvertUtil.convert(baseData, orgNum, srcCurr, cvtCurrency, accNum, ctNum, exc, ct, originalVal);
  }

  /**
   * 是否没有变动方式
   * 
   * @param changeType
   * @return
   */
  protected boolean isNoneOfChangeWay(String changeType) {
    // BOP is always treated as having a change way. A NONE change type other than BOP returns
    // true, while BOP with NONE returns false and is converted.
    ChangewayEnum cw = _ctx.getChangeWayOfChangeType(changeType);
    return ChangewayEnum.NONE == cw && !"BOP".equals(changeType);
  }

  @Override
  public Set<String> afterConvert() {
    return errorMsgs;
  }

  /**
   * Factor parameters are gathered into one position-keyed filter and fetched in a single query.
   * Found values are cached and snapshotted into a key map, and then every equation is evaluated
   * against that map.
   */
  protected void execSpecialBizCvtLogic() {
    if (equations.isEmpty())
      return;
    HashMultimap<Integer, String> filters = collectQueryFilter();
    Map<String, Object> kvMap = new HashMap<>(16);
    if (!filters.isEmpty()) {
      SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
      sql.addSelectField(_ctx.getSelectDimKes());
      sql.addMeasures(_ctx.getMeasures());
      filters.asMap().forEach((key, value) -> {
        // Position i of a factor's parameters is taken to be column i of the main query's
        // metadata.
        sql.addFilter(getDimKey(key), value.toArray(new String[0]));
      });
      IMDResultSet rs = OlapServiceHelper.queryData(sql);
      collect2Cache(rs);
      kvMap = kvSnapshot(rs);
    }
    calculateEquation(kvMap);
  }

  /**
   * 计算等式
   * 
   * @param kvMap
   */
  protected void calculateEquation(Map<String, Object> kvMap) {
    final boolean isFalse = false;
    final Recorder<CvtFactorExpress> crrFormula = new Recorder<>(null);
    final Recorder<Boolean> notNull = new Recorder<Boolean>(isFalse);
    CalculateEngineProxy engine = getCalculateEngine(kvMap, crrFormula, notNull);
    if (engine == null)
      return;
    int processIndex = _metadata.getColIndex(DimTypesEnum.PROCESS.getNumber());
    // Only fixed dimensions are removed here; unlike the other paths, the measure column is not
    // added to the removal list.
    List<String> removeDims = new ArrayList<>(Arrays.asList(getFixDims()));
    List<Integer> removeFixIndex = removeDims.stream().map(s -> _metadata.getColIndex(s))
        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    equations.forEach(f -> {
      CvtFactorExpress express = f.getRightEquation();
      Object val = null;
      notNull.setRecord(isFalse);
      try {
        if (express != null) {
          crrFormula.setRecord(express);
          val = engine.calculate(express.getFormula());
          if (val instanceof Exception)
            val = BigDecimal.ZERO;
        } else
          val = null;
        addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, -1, removeFixIndex, Arrays.asList(f.getLeftEquation().getParams())),
            val));
      } catch (Exception e) {
        errorMsgs.add(e.getMessage());
      }
    });
  }

  /**
   * Returns null when there are no snapshot values, which ends calculateEquation. Rate and PreRate
   * names are resolved from exchange-rate details, with PreRate using the previous period's base
   * data. Other names are looked up in kvMap under the factor's parameters joined by '|', the same
   * key format kvSnapshot builds. A missing value counts as zero, and a found one sets the
   * recorder to true.
   */
  protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
      Recorder<Boolean> recorder) {
    final boolean isTrue = true;
    if (kvMap.isEmpty())
      return null;

    CalculateEngine engine = CalculateEngine.engine(name -> {
      if (CvtFactorEnum.Rate.name().equals(name) || CvtFactorEnum.PreRate.name().equals(name)) {
        // Factors are read from crrFormula, so calculateEquation must set it before each
        // evaluation.
        String[] params =
            crrFormula.getRecord().getFactors().get(name).getParams();
        String accNum = params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)];
        String orgNum = params[_metadata.getColIndex(PresetConstant.ENTITY_DIM)];
        String changeType = params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)];
        String currency = _ctx.getCvtCurrencyVo().number;
        String srcNum = _ctx.getSrcCurrencyVo().number;
        // The current-period rate is fetched first and then replaced for PreRate.
        RateModel Rate = ConvertUtil.getExchangeRateDetail(_ctx.getBaseData(), orgNum, srcNum, currency);
        if (CvtFactorEnum.PreRate.name().equals(name)) {
          BaseData preBaseData = _ctx.getBaseData().getPreBaseData();
          Rate = ConvertUtil.getExchangeRateDetail(preBaseData, orgNum, srcNum, currency);
        }
        return ConvertUtil.getRate(accNum, changeType, _ctx.getCvtExchangeOfAccount(accNum),
            _ctx.getChangeWayOfChangeType(changeType), Rate);
      } else {
        Object object =
            kvMap.get(String.join("|", crrFormula.getRecord().getFactors().get(name).getParams()));
        if (object != null)
          recorder.setRecord(isTrue);
        return object == null ? BigDecimal.ZERO
            : object instanceof BigDecimal ? (BigDecimal) object : object;
      }
    });

    // The proxy passes each expression straight to the engine built above.
    return new CalculateEngineProxy(engine) {

      @Override
      public Object calculate(String express) {
        return engine.calculate(express);
      }

    };
  }

  protected void addSaveValPair(Pair<String[], Object> p) {
    _ctx.addSaveValPair(p);
  }

  protected String[] getFixDims() {
    return _ctx.getFixDims();
  }

  /**
   * Left sides are always parsed with CvtFactorParser; right-side factors go through the
   * overridable parseParamsByFactor.
   */
  private void parseEquationFactor(List<CvtEquation> equations) {
    equations.forEach(e -> {
      CvtFactorParser.parseParamsByFactor(e.getLeftEquation(), _metadata, _ctx);
      CvtFactorExpress express = e.getRightEquation();
      if (express != null) {
        express.getFactors().values().forEach(f -> parseParamsByFactor(f));
      }
    });
  }

  protected void parseParamsByFactor(CvtFactor f) {
    CvtFactorParser.parseParamsByFactor(f, _metadata, _ctx);
  }

  private String getDimKey(int index) {
    return _metadata.getColName(index);
  }

  /**
   * Each key is a row's string values without the measure, joined by '|'. For example, [E1, A1,
   * CNY, 100] with the measure last gives "E1|A1|CNY" mapped to 100. Non-numeric cells are
   * skipped, so the resolver treats them as zero.
   */
  private Map<String, Object> kvSnapshot(IMDResultSet rs) {
    rs.beforeFirst();
    Map<String, Object> kvMap = new HashMap<>(rs.getFetchSize());
    int measureIndex = _metadata.getColIndex(getMeasureField());
    while (rs.next()) {
      Row row = rs.getRow();
      if (!(rs.getOriginalValue(getMeasureField()) instanceof Number))
        continue;
      List<String> data = new ArrayList<>(row.getStrValues());
      data.remove(measureIndex);
      kvMap.put(Joiner.on('|').join(data), row.getBigDecimal(getMeasureField()));
    }
    return kvMap;
  }

  /**
   * 转换等式中因子过滤条件
   * 
   * @return
   */
  private HashMultimap<Integer, String> collectQueryFilter() {
    HashMultimap<Integer, String> filters = HashMultimap.create();
    equations.iterator().forEachRemaining(cs -> {
      CvtFactorExpress express = cs.getRightEquation();
      if (express != null) {
        express.getFactors().values().forEach(e -> {
          String[] params = e.getParams();
          int i = 0;
          for (String p : params)
            filters.put(i++, p);
        });
      }
    });
    return filters;
  }

  /**
   * 获取过程率，平均率因子
   * 
   * @param rs
   */
  protected void prepareHandleSpecialBizCvtLogic(IMDResultSet rs) {
    rs.beforeFirst();
    List<CvtEquation> equations = null;
    BigDecimal originalVal = null;
    Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
    final SimpleVo immutableCvtCurrencyVo = _ctx.getCvtCurrencyVo();
    int processIndex = _metadata.getColIndex(DimTypesEnum.PROCESS.getNumber());
    int auditIndex = _metadata.getColIndex(DimTypesEnum.AUDITTRIAL.getNumber());
    List<String> removeDims = new ArrayList<>();
    removeDims.addAll(Arrays.asList(_ctx.getFixDims()));
    removeDims.add(getMeasureField());
    List<Integer> removeFixIndex = removeDims.stream().map(s -> _metadata.getColIndex(s))
        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    while (rs.next()) {
      Row row = rs.getRow();
      for (String cvtCurr : cvt2Currency) {
        _ctx.switchCvtCurrencyVo(SimpleVo.newOne(cvtCurr, null));// 转到辅助币
        if (isNoneOfChangeWay(row.getString(PresetConstant.CHANGETYPE_DIM))) {
          originalVal = rs.getBigDecimal(getMeasureField());
          _ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeFixIndex, row.getStrValues()),
              originalVal));
          continue;
        }
        // 生成过程率，平均率因子等式
        String[] params = getDimParams(row);
        try {
          equations = genEquations(params);
          if (equations != null) {
            parseEquationFactor(equations);
            this.equations.addAll(equations);
          }
        } catch (CvtExchangeException e) {
          errorMsgs.add(e.getMessage());
        }
      }
    }

    // 恢复 辅助币种 折算币种
    _ctx.switchCvtCurrencyVo(immutableCvtCurrencyVo);
  }

  /**
   * 判断是否走特殊的业务折算逻辑，比如过程率，平均率
   * 
   * @return
   */
  protected boolean willGoBizConvertLogic() {
    return false;
  }

  /**
   * 生成等式
   * 
   * @param params
   * @return
   */
  protected List<CvtEquation> genEquations(String[] params) {
    List<CvtEquation> equations = new ArrayList<>(1);
    CvtEquation equation = genEquation(params);
    if (equation != null)
      equations.add(equation);
    return equations;
  }

  protected CvtEquation genEquation(String[] params) {
    return null;
  }

  /**
   * 获取数据行中的维度值
   * 
   * @param row
   * @return
   */
  protected String[] getDimParams(Row row) {
    int mesureIndex = row.getColIndex(getMeasureField());
    List<String> data = new ArrayList<>(row.getStrValues());
    data.remove(mesureIndex);
    return data.toArray(new String[0]);
  }

  /**
   * 获取过滤维度的值，<1>不包括度量</>
   * 
   * @param processIndex
   * @param auditIndex
   * @param remodeFixDims
   * @param row
   * @return
   */
  private String[] getFilterFieldVals(int processIndex, int auditIndex, List<Integer> remodeFixDims,
      Collection<String> row) {
    List<String> rowData = new ArrayList<>(row);
    // 将外币核算的流程 Rpt 替换成 IRpt
    if (!_ctx.parallelConvert()) {
      String process = processIndex != -1 ? rowData.get(processIndex) : null;
      if (processIndex != -1 && "Rpt".equals(process))
        rowData.set(processIndex, "IRpt");
      if (auditIndex != -1 && _ctx.getConvertAudittrial() != null)
        rowData.set(auditIndex, _ctx.getConvertAudittrial());
    }
    remodeFixDims.stream().forEach(s -> {
      rowData.remove(s.intValue());
    });
    return rowData.toArray(new String[0]);
  }

  /**
   * 将变动类型，科目的折算方式缓存起来，避免多次查询。
   * 
   * @param rs
   */
  private void collect2Cache(IMDResultSet rs) {
    // 生成类型单独处理,将取到的值放入缓存，不需要从数据库去取
    if (isGenerateLogic())
      return;

    Set<String> acctNums = new HashSet<>(rs.getFetchSize());
    Set<String> changeTypeNums = new HashSet<>(rs.getFetchSize());

    rs.beforeFirst();
    while (rs.next()) {
      acctNums.add(rs.getString(DimTypesEnum.ACCOUNT.getNumber()));
      if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number))
        changeTypeNums.add(rs.getString(DimTypesEnum.CHANGETYPE.getNumber()));
    }

    _ctx.removeHasQueryAccountCvtExchange(acctNums);
    _ctx.removeHasQueryChangeTypeChangeWay(changeTypeNums);

    // An empty set skips its lookup entirely.
    if (!acctNums.isEmpty()) {
      Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>(16);
      executeQuery("bcm_accountmembertree", "number,exchange", acctNums::toArray, e -> {
        acctExchangeMap.put(e.getString("number"),
            ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
      });
      _ctx.add2cacheAccountCvtExchange(acctExchangeMap);
    }

    if (!changeTypeNums.isEmpty()) {
      Map<String, ChangewayEnum> changeTypeMap = new HashMap<>(16);
      executeQuery("bcm_changetypemembertree", "number,changeway", changeTypeNums::toArray, e -> {
        changeTypeMap.put(e.getString("number"),
            ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
      });
      _ctx.add2CacheChangeTypeChangeWay(changeTypeMap);
    }
  }

  /**
   * Loads the entity's records for the current model whose number is among the supplied values,
   * and feeds each one to the consumer.
   */
  private void executeQuery(String entity, String fields, Supplier<Object[]> filterVals, Consumer<DynamicObject> cs) {
    Collection<DynamicObject> coll =
        BusinessDataServiceHelper.loadFromCache(entity, fields, new QFBuilder()
            .add("model", "=", _ctx.getModelVo().id)
            .add("number", "in", filterVals.get()).toArray())
            .values();
    coll.forEach(e -> cs.accept(e));
  }

  /**
   * Select dimensions minus the context's fixed dimensions.
   */
  protected List<String> getFilterFields() {
    String[] allDimKeys = _ctx.getSelectDimKes();
    List<String> filterDimKeys = new ArrayList<>(Arrays.asList(allDimKeys));
    filterDimKeys.removeAll(Arrays.asList(_ctx.getFixDims()));
    return filterDimKeys;
  }

  /**
   * Only the first measure is converted.
   */
  private String getMeasureField() {
    return _ctx.getMeasures()[0];
  }

  protected String[] handleAuditTrailFilter() {
    return new String[] {"ATTotal"};
  }

  /**
   * 获取查询的科目的值
   * 
   * @return
   */
  protected String[] handleAcctFilter(String... membs) {
    QFBuilder qf = new QFBuilder();
    qf.add("model", "=", _ctx.getModelVo().id);
    if (membs != null && membs.length > 0)
      qf.add("number", "in", membs);
    if (getAccountTypeEnumFilterVals() != null)
      qf.add("accounttype", "in", getAccountTypeEnumFilterVals());

    if (!isGenerateLogic()) {
      qf.add("isleaf", "=", "1");
      qf.add("exchange", "!=", ExchangeEnum.NONE.index);
    }

    userdefinedAcctFilter(qf);

    qf.add("storagetype", "in", new String[] {StorageTypeEnum.STORAGE.getOIndex(),
        StorageTypeEnum.DEFAULT.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex()});

    // The key is derived from the filter's text, so identical filters reuse one cached account
    // array instead of querying again.
    String md5Key = StringUtils.stringToMD5(qf.toString());

    String[] accounts = GlobalCacheServiceHelper.getOrLoadNode(md5Key, () -> {
      DataSet coll = QueryServiceHelper.queryDataSet("convertor", "bcm_accountmembertree",
          "number", qf.toArray(), null);
      List<String> numbers = new ArrayList<>(32);
      coll.forEach(e -> numbers.add(e.getString("number")));
      return numbers.toArray(new String[0]);
    });

    hasExistFilterAccts = accounts.length > 0;

    return accounts;
  }

  /**
   * 自定义过滤
   * 
   * @param qf
   */
  protected void userdefinedAcctFilter(QFBuilder qf) {
    return;
  }

  /**
   * Returns the stored indexes of the DEFAULT, CURRENCY and UNCURRENCY data types.
   */
  protected List<Object> getCvtAcctDataType() {
    List<Object> list = new ArrayList<>(10);
    for (DataTypeEnum dt : DataTypeEnum.values()) {
      if (DataTypeEnum.DEFAULT == dt || DataTypeEnum.CURRENCY == dt
          || DataTypeEnum.UNCURRENCY == dt)
        list.add(dt.getOIndex());
    }
    return list;
  }

  /**
   * 获取 科目类型 的过滤值
   */
  protected abstract String[] getAccountTypeEnumFilterVals();

  /**
   * Does nothing for an empty list. Otherwise, the cross dimensions are the select dimensions
   * minus fixed ones, and each fixed dimension is written with the member taken from the context.
   */
  protected void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues, OlapSourceEnum sourceEnum) {
    if (cvtValues.isEmpty())
      return;
    OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
    save.setSourceEnum(sourceEnum);
    save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
    save.setCrossDimensions(getCrossDimensions());
    save.setMeasures(_ctx.getMeasures());
    addfixedDimension(save);
    save.setCellSet(cvtValues);
    save.doSave();
  }

  protected List<Pair<String[], Object>> saveValPairs = new ArrayList<>(10);

  /**
   * Uses the overridable getFixDims, so subclasses changing fixed dimensions also change the save
   * layout.
   */
  private String[] getCrossDimensions() {
    String[] allDimKeys = _ctx.getSelectDimKes();
    List<String> filterDimKeys = new ArrayList<>(Arrays.asList(allDimKeys));
    filterDimKeys.removeAll(Arrays.asList(getFixDims()));
    return filterDimKeys.toArray(new String[0]);
  }

  private void addfixedDimension(OlapSaveBuilder save) {
    addFixedDimensionNew(save);
  }

  /**
   * 设置固定维字段 先使用新版本的
   * 
   * @param save
   */
  protected void addFixedDimensionNew(OlapSaveBuilder save) {
    // Adds each fixed dimension with its member number from the context map.
    _ctx.getFixDim2MembNumber().forEach(save::addFixedDimension);
  }
}
