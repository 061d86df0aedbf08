/*
 * Validates an external OLAP query request, turns its filters into member-number sets per
 * dimension, applies entity permission and parent-company rules, then reads the cube and returns
 * rows. queryData checks the fixed Year, Period and Scenario members, the display dimensions and
 * each filter, and returns a failed ApiResultDTO on the first problem. A filter that carries a
 * scope other than the RangeEnum VALUE_10 code is expanded through the member tree. The resulting
 * map from dimension number to member numbers goes to queryOlap, which adds it as SQL filters and
 * emits one row per cell: the display-dimension members in set order, then the money value.
 */
package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapDataDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapScope;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

public class OlapDataQueryHelper {

  /**
   * Used both to time the query (startWatch and infoEnd) and to log failures.
   */
  private static WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapDataQueryHelper.class);

  /**
   * Invalid input produces a failure result rather than an exception, and the checks run in order,
   * so the first failing check decides the message. An Entity filter is mandatory because both the
   * permission check and the parent-company expansion work on that set.
   */
  public static ApiResultDTO queryData(String modelNum, QueryOlapDataDTO dto) {
    Map<String, String> fixDims = dto.getFixDim();
    if (fixDims == null || fixDims.isEmpty()) {
      return ApiResultDTO.fail("fixDim is required.");
    }

    String year = fixDims.get("Year");
    String period = fixDims.get("Period");
    String scenario = fixDims.get("Scenario");
    if (StringUtils.isEmpty(year) || StringUtils.isEmpty(period) || StringUtils.isEmpty(scenario)) {
      return ApiResultDTO.fail("Year|Period|Scenario is required.");
    }
    long modelId = MemberReader.findModelIdByNum(modelNum);
    // 查出所有维度
    Map<String, String> allDimMap = MemberReader.getDimNumberMapNameById(modelId);

    // 检查要展示的维度
    Set<String> showDims = dto.getShowDims();
    // Blank or whitespace-only names are removed in place from the request's own set before
    // validation, so they are not reported as unknown dimensions.
    showDims.removeIf(k -> StringUtils.trimToNull(k) == null);
    for (String showDim : showDims) {
      if (!allDimMap.containsKey(showDim)) {
        return ApiResultDTO.fail(String.format("showDim:%s is not exists.", showDim));
      }
    }
    Map<String, Set<String>> membersMap = new HashMap<>(16);
    List<QueryOlapScope> filters = dto.getFilters();
    //检查参数
    for (QueryOlapScope dim : filters) {
      if (!allDimMap.containsKey(dim.getDim())) {
        return ApiResultDTO.fail(String.format("dim:%s is not exists.", dim.getDim()));
      }
      if(CollectionUtils.isEmpty(dim.getVal())) {
        return ApiResultDTO.fail(String.format("dim:%s val is required.", dim.getDim()));
      }
      // A filter whose scope is something other than the VALUE_10 code is expanded value by value
      // through the member tree. With no scope, or with that code, the given numbers are used as
      // they are, without checking that they exist.
      if(!StringUtils.isEmpty(dim.getScope()) && !dim.getScope().equals(String.valueOf(RangeEnum.VALUE_10.getValue()))) {
        String entityName = MemberReader.getEntityNumberByDim(modelNum,dim.getDim());
        for(String val : dim.getVal()){
          IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum,dim.getDim(),val);
          if(node == null || node == IDNumberTreeNode.NotFoundTreeNode){
            return ApiResultDTO.fail(String.format("dim:%s val:%s is not exists.", dim.getDim(),val));
          }
          Set<String> flatNumbers = QueryMemberDetailsHelper.getMemberIdsByRange4Number(entityName,node.getId(),node.getNumber(),Integer.parseInt(dim.getScope()),String.valueOf(modelId));
          // Values of the same dimension from several filter entries merge into one set, so
          // repeated dimensions act as a union and duplicates collapse.
          membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(flatNumbers.size())).addAll(flatNumbers);
        }
      }else {
        membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(16)).addAll(dim.getVal());
      }
    }

    // Checked only after all filters are merged, so an Entity filter whose scope expansion yields
    // nothing also fails here.
    if (!membersMap.containsKey("Entity") || membersMap.get("Entity").isEmpty()) {
      return ApiResultDTO.fail("not found the effective entity.");
    }

    // 主体权限校验
    if (!dto.isIgnorePermission() && !MemberPermHelper.isModelAdmin(modelId)) {
      // Permission is checked on member ids, so each entity number is resolved to its node. The
      // id-to-number map then turns denied ids back into numbers, either for the message or for
      // removal.
      long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
      Set<String> numbers = membersMap.get("Entity");
      Map<Long, String> numberIdMap = new HashMap<>(numbers.size());
      numbers.forEach(n -> {
        IDNumberTreeNode node1 = MemberReader.findMemberByNumber(modelNum, "Entity", n);
        numberIdMap.put(node1.getId(), node1.getNumber());
      });
      Set<Long> noPermIds = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimId, "bcm_entitymembertree", numberIdMap.keySet());
      Set<String> noPermNumbers = noPermIds.stream().map(numberIdMap::get).collect(Collectors.toSet());

      // 是否忽略没有权限的成员
      boolean ignorePermCheck = Boolean.parseBoolean(System.getProperty("fi.bcm.queryolapdata.ignorePermCheck", "false"));//是否完全忽略权限
      // The request fails, listing the denied entities, only when neither the
      // fi.bcm.queryolapdata.ignorePermCheck system property nor the request's
      // ignoreNoPermissionMember flag is set; otherwise denied entities are dropped. Because
      // numbers is the same set held in membersMap, that removal narrows the Entity filter used by
      // the query.
      if (!ignorePermCheck && !dto.isIgnoreNoPermissionMember() && !noPermIds.isEmpty()) {
        return ApiResultDTO.fail(String.format("Entity:%s don't have read or write permission.", String.join(",", noPermNumbers)));
      } else if (!noPermNumbers.isEmpty()) {
        numbers.removeAll(noPermNumbers);
      }
    }
    // 处理包含父子公司
    Set<String> process = membersMap.get("Process");
    // Parent-child handling applies only when a Process filter exists and shares at least one
    // member with the pool from OrgRelaProcessMembPool.
    boolean includeParentChild = process != null && CollectionUtils.containsAny(OrgRelaProcessMembPool.getRelaProcessMembPool(), process);

    if (includeParentChild) {
      // 主体的父公司都要带上
      Set<String> entity = membersMap.get("Entity");
      // Looks up the parent of each filtered entity among this model's members with status C,
      // skipping the node numbered Entity. Each hit adds a combined member to the same Entity set;
      // for example, entity E1 under parent P adds P_E1, so the query also matches that combined
      // number.
      QFilter filter = new QFilter("model", "=", modelId);
      filter.and(new QFilter("number", "in", entity));
      filter.and(new QFilter("status", "=", "C"));
      filter.and(new QFilter("number", "!=", "Entity"));
      QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", filter.toArray())
          .forEach((DynamicObject e) -> entity.add(e.getString("parent.number") + "_" + e.getString("number")));
    }

    // When no display dimension is given, every dimension of the model is shown, in the key order
    // of the map returned by MemberReader.
    showDims = showDims == null || showDims.isEmpty() ? new LinkedHashSet<>(allDimMap.keySet()) : showDims;
    Map<String, Object> data = queryOlap(modelNum, showDims, membersMap, dto);
    return ApiResultDTO.success(data);
  }

  /**
   * Builds an SQLBuilder over the money measure, with the display dimensions as selected fields
   * and the fixed dimensions plus member sets as filters, then streams the reader into a list of
   * rows. The result map holds "dimension", the display dimensions in the order used for each row,
   * and "datas", the rows with the money value as the last column.
   */
  public static Map<String, Object> queryOlap(String modelNum, Set<String> showDims, Map<String, Set<String>> members,
                                               QueryOlapDataDTO dto) {
    log.startWatch();
    Map<String, Object> result = new HashMap<>(16);
    // 缓存成员名称
    MultiKeyMap<String,String> nameMap = new MultiKeyMap();
    // Names are prepared in advance for every filtered member. Each label takes the form
    // number|name, or just the number when the name is empty; for example, E1 named Head Office
    // becomes E1|Head Office.
    if (dto.isIncludeName()) {
      members.forEach((k, v) -> v.forEach(num -> {
        String name = MemberReader.findMemberByNumber(modelNum, k, num).getName();
        name = StringUtils.isNotEmpty(name) ? num + "|" + name : num;
        nameMap.put(k,num,name);
      }));
    }
    // 查询数据
    SQLBuilder sql = new SQLBuilder(modelNum);
    sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
    sql.addSelectField(showDims.toArray(new String[0]));
    // The row cap comes from the fi.bcm.queryolapdata.top system property, defaulting to 200000; a
    // non-numeric value throws NumberFormatException here.
    int top = Integer.parseInt(System.getProperty("fi.bcm.queryolapdata.top","200000"));

    // 设置是否包括空值
    sql.setIncludeNull(dto.isIncludeNull());
    // 设置是否排除动态表数据
    sql.setExcludeDynaData(dto.isExcludeDynaData());

    // 参数是固定维度和过滤条件
    dto.getFixDim().forEach((k, v) -> sql.addFilter(k, v));
    // Member filters are added after the fixed ones, one per dimension in the merged map,
    // including dimensions that are not shown.
    members.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));

    List<List<Object>> rowList = new ArrayList<>(1024);
    try(MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql)){
      while (resultSet.next()) {
        List<Object> row = new ArrayList<>(16);
        showDims.forEach(dim -> {
          String number = resultSet.getString(dim);
          if (dto.isIncludeName()) {
            // Result members that were not among the filters, such as those of unfiltered display
            // dimensions, are named the first time they appear and cached by dimension and number.
            if(!nameMap.containsKey(dim,number)){
              String name = MemberReader.findMemberByNumber(modelNum, dim, number).getName();
              name = StringUtils.isNotEmpty(name) ? number + "|" + name : number;
              nameMap.put(dim,number,name);
            }
            row.add(nameMap.get(dim,resultSet.getString(dim)));
          } else {
            row.add(number);
          }
        });
        row.add(resultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        rowList.add(row);
        // The check runs after the row is added, so with the default the query fails on row
        // 200001. The whole result is discarded rather than truncated.
        if (rowList.size() > top) {
          throw new RuntimeException("olap data is too large,limit:" + top);
        }
      }
    } catch (Exception e) {
      log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
      // Try-with-resources closes the reader before this handler runs. Runtime exceptions,
      // including the size-limit one, are rethrown unchanged, and checked ones are wrapped.
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
    result.put("dimension", showDims);
    result.put("datas", rowList);
    log.infoEnd("query olap data end,result size is:" + rowList.size());
    return result;
  }
}
