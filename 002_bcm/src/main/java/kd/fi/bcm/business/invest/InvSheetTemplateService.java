/*
 * Reads investment working-paper templates and their entries for a consolidation model, and builds
 * the filters that decide which templates apply in a period. The three querySheetTemp overloads
 * resolve the year and period members, take the period's last date, and keep templates that are in
 * effect on that date and sit under the investment-elimination catalog. Only the relation-type
 * overload also applies status, relation-type and per-user permission filters, taking the excluded
 * ids from readOrWritePermSheetTemp. queryPeriodUseTempDyByGroupIdAndNumber builds on the group
 * overload to find one entry, and getMaxEntrySeq builds on getSheetEntryList to number new
 * entries.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 投资底稿模板服务类
 */
public class InvSheetTemplateService {

    /**
     * 根据底稿模板【投资账套布局】获取模型下的扩展维度
     *
     * @param templateId 底稿模板id
     * @return 扩展维度集合
     */
    public static DynamicObject[] getInvSheetAccLayout(Long templateId) {
        // Two steps: first read the layout rows to get the extension-dimension ids, then load the
        // dimension objects themselves.
        QFBuilder qfBuilder = new QFBuilder("template.id", "=", templateId);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invsheetacclayout",
                "id,extdimid.id as extdimid,extdimid.name as name,extdimid.number as number", qfBuilder.toArray());
        // A Set drops duplicate dimension ids, so each dimension is loaded once even if several
        // layout rows point to it.
        Set<Long> extdimids = doc.stream().map(dy -> dy.getLong("extdimid")).collect(Collectors.toSet());
        // The result follows "dseq" order, not layout-row order; if the template has no layout
        // rows the id set is empty.
        DynamicObject[] extdims = BusinessDataServiceHelper.load("bcm_structofextend", "id,name,number", new QFilter[]{new QFilter("id", "in", extdimids)}, "dseq");
        return extdims;
    }

    /**
     * 获取该底稿模板关联的投资关系类型
     *
     * @param templateId 底稿模板id
     * @return 关系类型id集合
     */
    public static List<Long> getInvSheetTempRelationType(Long templateId) {
        // The path "invrelationtype.fbasedataid" reads a multi-value base-data field, so the query
        // returns one row per linked relation type.
        String baseDataId = String.join(".", "invrelationtype", "fbasedataid");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", baseDataId, new QFBuilder("id", "=", templateId).toArray());
        // Returns an empty list when the template does not exist or has no relation types.
        List<Long> relationTypeList = query.stream().map(dy -> dy.getLong(baseDataId)).collect(Collectors.toList());
        return relationTypeList;
    }


    /**
     * 通过 模型id和模板id 查询 底稿模板分录
     */
    public static DynamicObjectCollection getSheetEntryList(Long modelId, Long templateId) {
        String selectFields = "id,name,number,model,scenario,templatecatalog";
        // 按模型和模板过滤分录
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter templateFilter = new QFilter("sheettemplate.id", "=", templateId);
        QFilter[] filters = {modelFilter, templateFilter};
        String orderBys = "number";
        // Rows come back sorted by "number", which getMaxEntrySeq scans to find the highest
        // serial.
        DynamicObjectCollection dcs = QueryServiceHelper.query("getSheetEntryList", "bcm_invsheetttplentrys", selectFields, filters, orderBys);
        return dcs;
    }

    /**
     * Returns the next three-digit serial for a new entry. Only entry numbers made of the template
     * number plus exactly three digits count. Example: template "T01" with entries "T01001",
     * "T01003" and "T01COPY": the serials are 1 and 3, "T01COPY" is skipped, and the result is
     * "004". With no matching entries it returns "001".
     */
    public static String getMaxEntrySeq(Long modelId, Long templateId, String templateNumber) {
        int maxSeq = 0;
        DynamicObjectCollection sheetEntryList = InvSheetTemplateService.getSheetEntryList(modelId, templateId);
        for (int i = 0; i < sheetEntryList.size(); i++) {
            DynamicObject entryLast = sheetEntryList.get(i);
            String numberLast = (String) entryLast.get("number");
            if (numberLast.startsWith(templateNumber)) {
                // entry number前面部分和template一样，从模板编码之后开始找流水号
                String substring = numberLast.substring(templateNumber.length());
                // 流水号是数字，且长度是3，说明是增加的，而不是复制模板生成的
                if (StringUtils.isNumeric(substring) && substring.length() == 3) {
                    // A serial of 999 gives "1000", because %03d only sets a minimum width.
                    maxSeq = Math.max(maxSeq, Integer.parseInt(substring));
                }
            }
        }
        // 返回最大流水号加一
        return String.format("%03d", (maxSeq + 1));
    }


    /**
     * 读取/写入权限设置 过滤无权限的 投资底稿模板
     *
     * @param modelId 模型id
     * @return p1底稿id,p2底稿目录id
     */
    public static kd.fi.bcm.common.Pair<List<Long>, List<Long>> readOrWritePermSheetTemp(Long modelId) {
        // Returns (template ids, catalog ids) that the current user may not use. An admin gets two
        // empty lists, which callers use as "exclude nothing".
        long currUserId = RequestContext.get().getCurrUserId();
        String modelIdStr = String.valueOf(modelId);
        // 判断用户是否是管理员
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(currUserId, modelIdStr);
        // 如果是管理员那么不需要进入卡权限过程
        if (adminUserBol) {
            return kd.fi.bcm.common.Pair.onePair(Collections.emptyList(), Collections.emptyList());
        }
        String userIdStr = String.valueOf(currUserId);
        // 权限设置
        // 获取@无权限@的 投资底稿模板id
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", modelIdStr, userIdStr);
        List<Long> noPermTempIds = tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        // 获取@无权限@的 投资底稿模板目录id
        ArrayListMultimap<String, Long> catalogPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", modelIdStr, userIdStr);
        List<Long> noPermCatalogs = catalogPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        // 根据底稿目录权限查长编码  拼接like
        QFBuilder filterNoPerm = new QFBuilder("id", "in", noPermCatalogs);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplatecatalog", "longnumber", filterNoPerm.toArray());
        // Appending "!%" matches the descendants of each catalog. Example: a denied catalog with
        // long number "A" gives "A!%", which matches "A!B" and "A!B!C" but not "AB".
        Set<String> longNumberLike = query.parallelStream().map(dy -> dy.getString("longnumber")).map(str -> str + "!%").collect(Collectors.toSet());
        // 拼接权限
        for (String longLike : longNumberLike) {
            // Each like clause is OR-ed, so a catalog is denied if it is listed itself or sits
            // under any denied catalog.
            filterNoPerm.or("longnumber", "like", longLike);
        }
        // 无权限的编码长编码 需要先按当前模型过滤下
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and(filterNoPerm);
        // 查询出投资底稿模板目录树下 所有无权限的id
        DynamicObjectCollection noPermCatalogDy = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", qfBuilder.toArray());
        // 获取 底稿模板目录下 无权限的id
        List<Long> noPermCatalogIds = noPermCatalogDy.parallelStream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 底稿无权限id集合,底稿目录无权限id集合
        return kd.fi.bcm.common.Pair.onePair(noPermTempIds, noPermCatalogIds);
    }


    /**
     * 根据当前会计期间查询 投资底稿模板
     * 使用非集团维度(投资关系类型集合)
     *
     * @return 当前会计期间内的底稿模板
     */
    public static DynamicObjectCollection querySheetTemp(Long modelId, Long year, Long period, String relationType, String rltCatalog) {
        // If either member cannot be found, an empty collection is returned before any permission
        // or date work is done.
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, year);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, period);
        // 查询不到年/期间 返回空集合
        if (fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return new DynamicObjectCollection();
        }
        // 权限设置
        kd.fi.bcm.common.Pair<List<Long>, List<Long>> pair = InvSheetTemplateService.readOrWritePermSheetTemp(modelId);
        // 获取当前期间的结束日期
        Date lastDate = PeriodUtils.getPeriodLastDate(modelId, fyNode.getNumber(), periodNode.getNumber());
        // 投资底稿模板是投资消除目录下的模板 按目录长编码过滤
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                // 按投资关系类型 分类取 过滤
                .and("invrelationtype.fbasedataid.number", "=", relationType)
                .and("invrelationtype.fbasedataid.categorized", "=", rltCatalog)
                // 已经生效的 和 权限过滤的
                .and("status", "=", InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())
                // 在当前期间内有效的底稿
                .and("effectivedate", "<", lastDate)
                .and(new QFilter("expiringdate", ">=", lastDate).or("expiringdate", "=", null))
                .and("id", "not in", pair.p1)
                .and("templatecatalog", "not in", pair.p2)
                // 底稿目录长编码以投资消除目录开头的
                .and("templatecatalog.longnumber", "like", TemplateCatalogEnum.INVELIM.getLongnumber() + "%");
        // 查询字段
        String[] selectFields = InvSheetTemplateConstant.getSelectSimpleFields();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        return query;
    }


    /**
     * 根据当前会计期间查询 投资底稿模板
     * 使用集团维度(集团自身id) 获取集团内底稿模板
     *
     * @return 当前会计期间内的底稿模板
     */
    public static DynamicObjectCollection querySheetTemp(Long modelId, Long year, Long period, Long groupId) {
        // Unlike the relation-type overload, this one applies neither status nor permission
        // filters, so disabled templates of the group can be returned.
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, year);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, period);
        // 查询不到年/期间 返回空集合
        if (fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return new DynamicObjectCollection();
        }
        // 获取当前期间的结束日期
        Date lastDate = PeriodUtils.getPeriodLastDate(modelId, fyNode.getNumber(), periodNode.getNumber());
        // Only templates tied to the given group are kept, with the same date window and catalog
        // rule as the other overloads.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                // 集团内底稿
                .and("group", "=", groupId)
                // 在当前期间内有效的底稿
                .and("effectivedate", "<", lastDate)
                .and(new QFilter("expiringdate", ">=", lastDate).or("expiringdate", "=", null))
                // 底稿目录长编码以投资消除目录开头的
                .and("templatecatalog.longnumber", "like", TemplateCatalogEnum.INVELIM.getLongnumber() + "%");
        // 查询字段
        String[] selectFields = InvSheetTemplateConstant.getSelectSimpleFields();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        return query;
    }


    /**
     * Looks up an entry by number in the group's template for the given period. It returns null
     * when the group has no valid template or that template has no entry with this number.
     */
    public static DynamicObject queryPeriodUseTempDyByGroupIdAndNumber(Long groupId, String tempNumber, long modelId, long yearId, long periodId) {
        // 获取分录的模版
        DynamicObjectCollection sheetTemps = querySheetTemp(modelId, yearId, periodId, groupId);
        if (sheetTemps.isEmpty()) {
            return null;
        }
        // When several templates of the group are valid, only the first row returned is used; the
        // query sets no sort order.
        DynamicObject sheetTempDy = sheetTemps.get(0);
        long pkValue = sheetTempDy.getLong("id");
        QFBuilder qfBuilder = new QFBuilder("sheettemplate", "=", pkValue).and("number", "=", tempNumber);
        String selectProperties = "id,number,name,sheettemplate.id,sheettemplate.number,sheettemplate.name";
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invsheetttplentrys", selectProperties, qfBuilder.toArray());
        if (load == null || load.length == 0) {
            return null;
        }
        DynamicObject dynamicObject = load[0];
        // 对分录设置sheettemplate字段
        dynamicObject.set("sheettemplate", sheetTempDy);
        return dynamicObject;
    }

    /**
     * 根据当前会计期间查询 投资底稿模板
     * 使用集团维度 and 非集团维度 获取全部底稿模板
     *
     * @return 当前会计期间内的底稿模板
     */
    public static DynamicObjectCollection querySheetTemp(Long modelId, Long year, Long period) {
        // Widest overload: no group, relation-type, status or permission filter, only model, date
        // window and the investment-elimination catalog.
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, year);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, period);
        // 查询不到年/期间 返回空集合
        if (fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode) {
            return new DynamicObjectCollection();
        }
        // 获取当前期间的结束日期
        Date lastDate = PeriodUtils.getPeriodLastDate(modelId, fyNode.getNumber(), periodNode.getNumber());
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                // 在当前期间内有效的底稿
                .and("effectivedate", "<", lastDate)
                .and(new QFilter("expiringdate", ">=", lastDate).or("expiringdate", "=", null))
                // 底稿目录长编码以投资消除目录开头的
                .and("templatecatalog.longnumber", "like", TemplateCatalogEnum.INVELIM.getLongnumber() + "%");
        // 查询字段
        String[] selectFields = InvSheetTemplateConstant.getSelectSimpleFields();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        return query;
    }
}
