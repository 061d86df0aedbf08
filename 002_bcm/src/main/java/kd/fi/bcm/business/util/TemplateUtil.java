/*
 * Provides static helpers for consolidation report templates. They move templates, adjustments and
 * related records between catalog nodes, and resolve which version of a template group applies to
 * a year and period. They load TemplateModel objects through a read cache, then the application
 * cache, then the database, and persist a template's page and row/column member layout. They also
 * work out how far each organization has got in preparing its reports. The status path runs
 * fillReportStatus → getCommitReportCount, which combines org and currency resolution, report
 * queries, template distribution, version resolution and permission filtering into one
 * ReportEditStatus per organization. Many methods share a per-call Guava Table of entity
 * properties through getDTProperty.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every public member is static, and the class holds no per-instance state; only the logger and
 * the batch-size constant are fields.
 */
public class TemplateUtil {

    private static final Log log = LogFactory.getLog(TemplateUtil.class);

    /**
     * Threshold and slice size for saveTemplateMemberInfo: when a template has more than this many
     * row/column entries, they are written in slices of this size with raw SQL fix-ups instead of
     * one object save. For example, 12001 entries give 3 slices: [0,5000), [5000,10000) and
     * [10000,12001).
     */
    private static final int SAVESIZE = 5000;

    /**
     * 移动报表模板
     * @param model 模型id
     * @param reportNumbers 模板编码
     * @param newnodeId 移动到的目录id
     */
    public static void moveReportTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Restricts the load to the model, the given numbers and the common template types, so
        // records of other template types that share a number are not moved.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
        // Only id and catalog are read; the catalog reference is overwritten with the target node
        // id, which is passed as a string.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_templateentity", "id,templatecatalog", qfBuilder.toArray());
        // Ids are collected while updating so that the cached models of exactly these templates
        // can be evicted after the save.
        List<Long> ids = new ArrayList<>(dos.length);
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
            ids.add(p.getLong("id"));
        });
        SaveServiceHelper.save(dos);
        // Evicts the cached template models of the moved ids once the save has completed, so later
        // reads do not return the old catalog.
        TemplateServiceHelper.removeTemplateModelCacheByIds(model, ids.toArray());
    }

    /**
     * 移动投资接口表
     * @param model 模型id
     * @param reportNumbers 投资单编码
     * @param newnodeId 移动到的目录id
     */
    public static void moveInvTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Investment interface templates are matched by billno, not number; name and billno are
        // loaded only to build the log text.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billno", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invelimtemplate", "templatecatalog,name,billno", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);

        // One operation-log line is written per moved record, formatted as "billno name" inside
        // the localized success message.
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business");
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager.loadKDString("%1$s 移动成功"
                , "TemplateUtil_0", "fi-bcm-business"), (d.getString("billno")+" "+d.getString("name"))
            )).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invelimtemplate");
    }

    /**
     * 移动穿透取数模板
     * @param model 模型id
     * @param reportIds 模板id
     * @param newnodeId 移动到的目录id
     */
    public static void moveAnalysisHelperTemplate(long model, Object[] reportIds, String newnodeId) {
        // Unlike the other move methods, this one matches by id, writes no operation log and
        // evicts no cache.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("id", QCP.in, reportIds);
        DynamicObject[] analysisHelper = BusinessDataServiceHelper.load("bcm_analysishelper", "id,templatecatalog", qfBuilder.toArray());
        Arrays.stream(analysisHelper).forEach(p -> p.set("templatecatalog", newnodeId));
        SaveServiceHelper.save(analysisHelper);
    }

    /**
     * 移动变动案例模板
     *
     * @param model 模型id
     * @param reportNumbers 模板编码
     * @param newnodeId 移动到的目录id
     */
    public static void moveChangCaseTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Change-case templates are matched by number within the model; the log text below uses
        // "number name" for each record.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invchangecaseentity", "templatecatalog,name,number", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);

        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business");
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager.loadKDString("%1$s 移动成功", "TemplateUtil_0"
            , "fi-bcm-business"), (d.getString("number")+" "+d.getString("name")))
        ).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invchangecaseentity");
    }

    /**
     * 获取模板模型
     */
    public static TemplateModel getTempModel(Object id) {
        // Thin alias kept for callers; the caching and loading logic lives in getTemplateModel.
        return getTemplateModel(id);
    }

    /**
     * 通过编码获取模板
     */
    public static DynamicObjectCollection getTempByNumber(Collection<String> tempNums,long modelId, String selProps){
        // Returns plain query rows (not full entities) with the fields the caller names in
        // selProps, limited to FIX and DYNA templates. The type codes are compared as strings.
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter numQF = new QFilter("number", "in", tempNums);
        QFilter tmpTypeQF = new QFilter("templatetype", "in", Lists.newArrayList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType())));
        DynamicObjectCollection dys =QueryServiceHelper.query("bcm_templateentity",selProps, new QFilter[] { modelQF, numQF,tmpTypeQF});
        return dys;
    }

    /**
     * 是否包含流程维度
     * @param pageDimensionEntries
     * @return
     */
    public static boolean isProcessInPageDim(List<PageDimensionEntry> pageDimensionEntries){
        // Collects the dimension number of every page entry and checks for the process dimension;
        // an empty list returns false.
        List<String> list = new ArrayList<>();
        pageDimensionEntries.forEach(pageDimensionEntry -> list.add(pageDimensionEntry.getDimension().getNumber()));
        return list.contains(DimTypesEnum.PROCESS.getNumber());
    }

    /**
     * 模板树过滤最高版本
     * @param templateColls
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        // Keeps, for each template number, only the row with the highest versionnumber and removes
        // all other rows from the given collection in place. The collection must therefore support
        // removeIf. Example: rows A/1.0 (id 5) and A/2.0 (id 9) plus B/1.0 (id 7) leave ids 9 and
        // 7.
        Set<Long> passes = new HashSet<>();
        // Caches property lookups per form and field so that each row reads fields by property
        // object rather than by repeated name resolution.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString(getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e))));
        // 取编码相同不同版本最高的版本
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1){
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            } else {
                // The comparator negates the ascending BigDecimal comparison, so the list is
                // sorted descending and index 0 holds the highest version. List.sort is stable, so
                // among equal versions the first in input order wins.
                tmpList.sort(new Comparator<DynamicObject>() {
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * (o1.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o1)).compareTo(o2.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o2))));
                    }
                });
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0)))) ;
            }
        });

        // Removes every row whose id was not selected as the top version of its number group.
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)))){
                return false;
            } else {
                return true;
            }
        });
    }

    /**
     * 查询模板目录下的模板ID,包括子节点的模板id
     * @param modelId
     * @param templatecatalogId
     * @return
     */
    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId){
        // Finds templates under a catalog and all of its descendants, using the dotted longnumber
        // path. Example: catalog "01.02" matches itself and "01.02.05" through the ".%" suffix,
        // but not "01.020". An unknown catalog id returns an empty list.
        DynamicObject cataLog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", QCP.equals, templatecatalogId)});
        if(cataLog == null){
            return new ArrayList<>();
        }
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        qf.add("longnumber", QCP.like, cataLog.getString("longnumber")+".%");
        qf.or("longnumber", QCP.equals, cataLog.getString("longnumber"));
        Set<Long> cataLogIds = QueryServiceHelper.query("bcm_templatecatalog", "id", qf.toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // Templates are matched only by catalog, so every version and type filed under those
        // catalogs is returned.
        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("templatecatalog", QCP.in, cataLogIds).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询模板同组模板ID
     * @param templateId
     * @return
     */
    public static List<Long> getTemplateIds(Long templateId){
        // Returns the ids of every template in the same group (all versions), or an empty list
        // when the id does not exist.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        if(template == null){
            return new ArrayList<>();
        }
        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("group", QCP.equals, template.getLong("group")).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取模板编码和ID
     * @param templateIds
     * @return
     */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds){
        // Maps number to id; when several versions share a number, the row read last overwrites
        // the earlier ones.
        Map<String, Long> number2Id = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(dy -> number2Id.put(dy.getString("number"), dy.getLong("id")));
        return number2Id;
    }

    /**
     * 根据模板ID,模板编码集合获取存在的报告ID
     * @param reportColls
     * @param number2Id
     * @return
     */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Map<String, Long> number2Id){
        // For each report whose template number is a key of number2Id, adds the report's template
        // id to the result.
        Set<Long> existReport = new HashSet<>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

        reportColls.forEach(rpt -> {
            String number = rpt.getString(getDTProperty(form2key2DTProps, "bcm_reportentity", "template.number" , rpt));
            Long id = number2Id.get(number);
            if(id != null){
                existReport.add(rpt.getLong(getDTProperty(form2key2DTProps, "bcm_reportentity", "template", rpt)));
                number2Id.remove(id);
            }
        });

        return existReport;
    }

    /**
     * 根据表单标识和字段标识获取字段属性
     */
    public static IDataEntityProperty getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form, String key, DynamicObject obj) {
        // Lazily resolves a property from the row's own entity type and memoizes it under (form,
        // key). The form string only names the cache slot, so callers must pass rows of one type
        // per form key, or clear the table between queries with different field sets.
        IDataEntityProperty property = form2key2DTProps.get(form, key);
        if (property == null) {
            property = obj.getDataEntityType().getProperties().get(key);
            form2key2DTProps.put(form, key, property);
        }

        return property;
    }

    /**
     * 生效版本生效年对应的生效模板，key:source tpl id , val: take effect tpl id
     */
    public static Map<Long,Long> getRightTplIdByVersioned( Long modelId, Long yearId, Long periodId, Set<Long> templateIds, boolean includeEnable) {
        // Resolves, for each source template, the version of its group that applies to the year
        // and period. It reads each source's group, then loads every version of those groups
        // (enabled only unless includeEnable is set), ordered by group and versionnumber. A
        // version with no effective date maps its own id to itself. A dated version that falls in
        // the period window maps source id → version id. Because versions arrive in ascending
        // order, a later matching version overwrites an earlier one, so the highest matching
        // version wins. Example: source 11 in group G, versions 11 (v1) and 12 (v2) both in range
        // → {11→12}.
        Map<Long,Long> source2Right = new HashMap<>();

        DynamicObject modelDo =  EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo =  EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum = MemberReader.findMemberById(modelId,"bcm_fymembertree",yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo,yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo,yearNum, periodDo);

        // Returns an empty map when the model or period settings yield no date window, so callers
        // see no applicable version.
        if(firstDate == null || lastDate ==null){
            return source2Right;
        }

        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

        //        时间范围内的模板
        Map<Long, Long> group2SourceId = new HashMap<>();
        // Keys by group; if two given templates share a group, only the last one read remains that
        // group's source id.
        QueryServiceHelper.query("bcm_templateentity","id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(t -> group2SourceId.put(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", t)), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", QCP.in, group2SourceId.keySet());
        // Status "1" restricts the versions to enabled ones; includeEnable=true keeps every
        // status.
        if(!includeEnable){
            builder.add("status", QCP.equals, "1");
        }

        // Cleared because the next query selects a different field set, so properties memoized
        // from the first row type must not be reused.
        form2key2DTProps.clear();
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                "id,group,effectivedate, expiringdate,versionnumber",
                builder.toArray(), "group, versionnumber").stream()
            .collect(Collectors.groupingBy(e -> e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", e))));

        templateGroups.forEach((group,tpls)->{
            for (DynamicObject t: tpls){
                Long id = t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t));
                Date effectivedate = t.getDate(getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", t));
                // Undated versions are keyed by their own id rather than by the source id, so the
                // map can contain keys that were not in templateIds.
                if (effectivedate ==null) {
                    source2Right.put(id,id);
                } else if (TemplateStartPeriodUtil.isRangeForStartPeriod(modelId, firstDate,lastDate, t, periodDo, null)) {
                    source2Right.put(group2SourceId.get(group),t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)));
                }
            }
        });
        return source2Right;
    }

    /**
     * 各期间生效的模板，row: period id, column: source tpl id , val: take effect tpl id
     */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(Long modelId, Long yearId, Collection<Long> periodIds,Collection<Long> templateIds, boolean includeEnable) {
        // Batch form of getRightTplIdByVersioned: the table row is the period id, the column is
        // the source template id and the value is the version that applies. Templates and the year
        // number are loaded once and then tested against each period's window.
        Table<Long, Long, Long> source2Right = HashBasedTable.create();
        DynamicObject modelDo =  EntityVersioningUtil.getModelFilter(modelId);

        //        时间范围内的模板
        Map<Long, Long> group2SourceId = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity","id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", QCP.in, group2SourceId.keySet());
        if(!includeEnable){
            builder.add("status", QCP.equals, "1");
        }

        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                builder.toArray(), "group, versionnumber").stream()
            .collect(Collectors.groupingBy(e -> e.getLong("group")));
        // Period records are fetched once for all ids; each one supplies its own first and last
        // day below.
        DynamicObject[] periodDos =  EntityVersioningUtil.getSPeriods(periodIds);
        String yearNum = MemberReader.findMemberById(modelId,"bcm_fymembertree",yearId).getNumber();
        for (DynamicObject periodDo : periodDos) {
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            // A period whose window cannot be derived gets no row in the table.
            if (firstDate != null && lastDate != null) {
                templateGroups.forEach((group,tpls)->{
                    for (DynamicObject t: tpls){
                        Long id = t.getLong("id");
                        Date effectivedate = t.getDate("effectivedate");
                        if (effectivedate ==null) {
                            source2Right.put(periodDo.getLong("id"), id,id);
                        } else if (TemplateStartPeriodUtil.isRangeForStartPeriod(modelId, firstDate,lastDate, t, periodDo, null)) {
                            source2Right.put(periodDo.getLong("id"), group2SourceId.get(group),t.getLong("id"));
                        }
                    }
                });
            }
        }
        return source2Right;
    }

    public static Map<Long,Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds){
        return getRightTplIdByVersioned(modelId,yearId,periodId,templateIds,false);
    }

    /**
     * 获取同组所有启用版本的模板，key:source tpl id , val: 同组模板集合
     */
    public static Map<Long,List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {

        // Maps each given template id to every enabled version of its group. If several given ids
        // share a group, only the last one read becomes the key for that group.
        Map<Long, Long> group2SourceId = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity","id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));

        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                new QFBuilder("group", QCP.in, group2SourceId.keySet()).add("status",QCP.equals,"1").toArray(), "group, versionnumber").stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        Map<Long, List<DynamicObject>> srctempGroups = new HashMap<>(16);
        for(Map.Entry<Long, List<DynamicObject>> entry : templateGroups.entrySet()){
            srctempGroups.put(group2SourceId.get(entry.getKey()), entry.getValue());
        }

        return srctempGroups;
    }

    /**
     * Returns id → name for the given ids; ids that are not found are simply absent.
     */
    public static Map<Long,String> batchFindTemplateNameByIds(List<Long> templateIds){
        Map<Long, String> id2NameMap = new HashMap<Long, String>();

        QueryServiceHelper.query("bcm_templateentity","id,name", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(dy -> {
            String s = id2NameMap.put(dy.getLong("id"), dy.getString("name"));
        });

        return id2NameMap;
    }

    public static void addFilterForUserAuth(Set<Long> tempIds,Long modelId,Long userId){
    }

    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuthTmpNums, Set<String> notHasAuthTmpNums, QFilter qf) {
    }

    public static void setGroupAuth(Long modelId, Long userId, Set<String> groupHasAuthTempNums, Set<String> groupNotHasAuthTempNums, QFilter qf) {
    }

    /**
     * 判断当前模板变更单的模板在返回结果中是否需要过滤
     * true: 在notHasAuthTmpNums，groupNotHasAuthTempNums中，或者默认用户没有权限
     * false：默认有权限或者在hasAuthTmpNums,groupHasAuthTempNums、allTempNums任一列表中
     * @param tempNum
     * @param isdefaulthasauth 用户默认是否有权限设置值
     * @param notHasAuthTmpNums 用户无权限编码
     * @param groupNotHasAuthTempNums 组无权限编码
     * @param allTempNums 已设置权限的编码
     * @return true 过滤， false：不过滤
     */
    public static boolean isFilter(String tempNum, boolean isdefaulthasauth, Set<String> notHasAuthTmpNums,
        Set<String> groupNotHasAuthTempNums, Set<String> allTempNums) {
        // With default access on, a template is filtered only if the user or a group is explicitly
        // denied. With default access off, it is also filtered when its number appears in none of
        // the auth lists. Example: default off, "T1" only in the allow list → neither denied nor
        // missing → false, so it is shown.
        boolean result;
        if (isdefaulthasauth){
            result = notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum);
        } else {
            result = notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)
                || !allTempNums.contains(tempNum);
        }
        return result;
    }

    public static void addFilterForUserAuth(QFilter qFilter,Long modelId,Long userId){
    }

    /**
     * ANDs an id restriction onto the caller's filter, limiting results to templates distributed
     * to the organization.
     */
    public static void addFilterForOrgDis(QFilter qFilter,Long modelId,Long orgId){
        Set<Long> tempIds = getTempDisOrgs(modelId, orgId);
        qFilter.and(new QFilter("id", QCP.in, tempIds));
    }

    /**
     * 获取组织有权限的模板
     * @param modelId
     * @param orgId
     * @return
     */
    public static Set<Long> getTempDisOrgs(Long modelId,Long orgId){
        return  TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId,orgId);
    }

    /**
     * With includeSameNumOrg, collects every entity member in the model that has the same number
     * as the given org. It then returns every template distributed to any of them. An org id that
     * is not found yields an empty set.
     */
    public static Set<Long> getTempDisOrgs(Long modelId,Long orgId, boolean includeSameNumOrg){
        if(!includeSameNumOrg){
            return getTempDisOrgs(modelId, orgId);
        }
        Set<Long> tempIds = new HashSet<>(16);
        //获取组织节点，按编码找出所有orgid对应的组织
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId,orgId);
        if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
            QFBuilder builder = new QFBuilder("model","=",modelId);
            builder.add("number","=",treeNode.getNumber());
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id",builder.toArray());
            Set<Long> orgIds = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());

            //获取模板组织的对照关系，求模板
            Map<Long,Set<Long>> temp2OrgIds = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);
            // Adds a template as soon as any same-number org id appears in its distribution set;
            // duplicates collapse in the set.
            for (Map.Entry<Long,Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
                for (Long id : orgIds) {
                    if (tOrgEntry.getValue().contains(id)) {
                        tempIds.add(tOrgEntry.getKey());
                    }
                }
            }
        }
        return tempIds;
    }

    /**
     * Rows are ordered by number and then ascending version, so for each number the last put,
     * which is the highest version, decides the default-access flag. Example: T1 v1 false and v2
     * true → T1→true. Only enabled versions are considered.
     */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups){
        QFilter qFilter = new QFilter("group", QCP.in, groups);
        qFilter.and(new QFilter("status", QCP.equals, "1"));
        DynamicObjectCollection temps =QueryServiceHelper.query("bcm_templateentity","number,isdefaulthasauth",new QFilter[]{qFilter},"number desc,versionnumber asc");
        Map<String, Boolean> numAndDefault = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(temps)){
            numAndDefault = new HashMap<>(temps.size());
            for (DynamicObject temp : temps) {
                numAndDefault.put(temp.getString("number"), temp.getBoolean("isdefaulthasauth"));
            }

        }
        return numAndDefault;
    }

    /**
     * True only when the template has no viewpoint, page, page-property or filter entries, meaning
     * every dimension sits on rows or columns.
     */
    public static boolean isAllDimInRC(TemplateModel templateModel) {
        return (templateModel.getViewPointDimensionEntries().size() == 0)
                &&  (templateModel.getPageDimensionEntries().size() == 0)
                &&  (templateModel.getPagePropEntries().size() == 0)
                &&  (templateModel.getFilterDimensionEntries().size() == 0);
    }


    /**
     * 返回模板变更单的模板编码是否需要过滤的map,用于过滤，写入回写缓存
     * @return
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates,Long modelId,Long userId){
        // Builds number → filter flag for the given templates. The four auth sets are passed to
        // setUserAuth and setGroupAuth, merged into allTempNums, and then evaluated by isFilter
        // against the default-access flag of each number's highest enabled version.
        List<String> tempNums = templates.stream().map(t -> t.getNumber()).collect(Collectors.toList());
        QFilter qf = new QFilter("template.number", QCP.in, tempNums);
        QFilter groupQf = new QFilter("template.number", QCP.in, tempNums);

        //加入模板的包含用户和不包含用户设置
        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        TemplateUtil.setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums, qf);

        //加入模板的包含用户组（系统组用户0）和不包含用户（系统组用户0）组织设置
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        TemplateUtil.setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);

        //将以上四处设置汇总
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);

        //同组下有最高版本是否默认有权限
        Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
        Map<String, Boolean> maxVersionDefault = TemplateUtil.getMaxVersionDefault(groups);
        Map<String, Boolean> result = Maps.newHashMap();
        tempNums.forEach(n->{
            // Numbers with no enabled version in their group have no default flag and are left out
            // of the result entirely.
            if (maxVersionDefault.get(n) != null){
                boolean isDefaultHasAuth = maxVersionDefault.get(n);
                boolean isFilter = TemplateUtil.isFilter(n, isDefaultHasAuth,notHasAuthTmpNums,groupNotHasAuthTempNums,allTempNums);
                result.put(n, isFilter);
            }
        });
        return result;
    }

    /**
     * Turns (row, column) into a single-cell A1 range; note that xy2Pos takes the column first.
     * Returns the first position area that contains it, or null when the cell is outside all of
     * them.
     */
    public static PositionInfo getPositionInfo(SpreadManager spmodel,int r,int c){
        PositionInfo base = null;
        String position=ExcelUtils.xy2Pos(c, r);
        for(PositionInfo positionInfo:spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            if(SpreadAreaUtil.isInArea(position+":"+position, spreadArea)) {
                base=positionInfo;
                break;
            }
        }
        return base;
    }

    /**
     * Finds the area holding the cell and computes headrow from the area's start cell; a negative
     * headrow returns false. Otherwise it tests whether the first sheet's cell at headrow in the
     * same column carries an "ext_col" user object equal to the entity dimension number.
     */
    public static boolean isExtEntity(SpreadManager spmodel,int r,int c){
        PositionInfo po = TemplateUtil.getPositionInfo(spmodel,r,c);
        if(po!=null) {
            int headrow=ExcelUtils.pos2Y(po.getAreaRange().split(":")[0])-1;
            if(headrow >= 0) {
                return DimTypesEnum.ENTITY.getNumber().equals(spmodel.getBook().getSheet(0).getCell(headrow, c).getUserObject("ext_col"));
            }
        }
        return false;
    }

    /**
     * Submits one background task per template id and returns without waiting for them. Each task
     * rebuilds the spread from the cached model and saves its member info; failures inside
     * saveTemplateMemberInfo are logged there.
     */
    public static void updateTemplateMemberInfos(Collection<Long> templateIds){
        for(Long id :templateIds){
            ThreadPoolService.runInUpdateTemplateLinkInfoThread(()->{
                TemplateModel template = getTempModel(id);
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                saveTemplateMemberInfo(template, sm);
            });
        }
    }

    /**
     * 保存模板的页面维度成员及行列区域成员信息
     */
    public static void saveTemplateMemberInfo(TemplateModel template,SpreadManager sm){
        // Persists a summary of which members a template covers. Templates that are not saved by
        // dimension, have no area ranges, are not FIX or DYNA, or have no unextended position area
        // are skipped silently. It loads or creates the bcm_templatemember row, rebuilds its
        // page/viewpoint strings and row/column entries, and writes them.
        try {
            if(!template.isSaveByDim()) {
                return;
            }
            if(template.getAreaRangeEntries().isEmpty()) {
                return;
            }
            int type = template.getTemplateType();
            if(type !=TemplateTypeEnum.FIX.getType() && type != TemplateTypeEnum.DYNA.getType()) {
                return;
            }
            PositionInfo positionInfo = sm.getFirstUnExtendInfo();

            if(positionInfo == null){
                return;
            }

            long templateId = template.getId();
            QFilter filter = new QFilter("template", QCP.equals,templateId);
            DynamicObject memberInfo = BusinessDataServiceHelper.loadSingle("bcm_templatemember",
                    "memberInfoId,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
                    filter.toArray());
            boolean isNew =false;
            if(memberInfo == null){
                memberInfo = BusinessDataServiceHelper.newDynamicObject("bcm_templatemember");
                memberInfo.set("modelid",template.getModelId());
                memberInfo.set("template", templateId);
                // The id is generated up front so that the raw SQL insert on the large-save path
                // can use the same id as the entries' parent fid.
                memberInfo.set("id", GlobalIdUtil.genGlobalLongId());
                isNew =true;
            }
            long memberInfoId = memberInfo.getLong("id");

            // Format: dimensions are joined by '|'. Members are joined by '|' per dimension, with
            // several page members joined by '@' and a non-10 scope appended after '#'. Example:
            // viewpoint Scenario=Actual and page Entity with E1 (scope 10) and E2 (scope 20) give
            // "Scenario|Entity" and "Actual|E1@E2#20".
            StringBuilder pageViewDim = new StringBuilder();
            StringBuilder pageViewMember = new StringBuilder();
            //视点
            template.getViewPointDimensionEntries().forEach(e1 -> {
                pageViewDim.append(e1.getDimension().getNumber()).append("|");
                pageViewMember.append(e1.getMember().getNumber()).append("|");
            });
            //页
            template.getPageDimensionEntries().forEach(e1 ->{
                pageViewDim.append(e1.getDimension().getNumber()).append("|");
                List<Member> members = e1.getMembers();
                if(members.isEmpty()) {
                    // An empty member list writes "null@"; the deleteCharAt below strips the '@',
                    // leaving "null|" for that dimension.
                    pageViewMember.append("null").append("@");
                }
                members.forEach(m ->{
                    // Scope 10 is written as the bare number; any other scope gets a "#scope"
                    // suffix.
                    if(m.getScope()!=10) {
                        pageViewMember.append(m.getNumber()).append("#").append(m.getScope());
                    }else {
                        pageViewMember.append(m.getNumber());
                    }
                    pageViewMember.append("@");
                });
                // Removes the trailing '@' after the last member before closing the dimension with
                // '|'.
                pageViewMember.deleteCharAt(pageViewMember.length()-1);
                pageViewMember.append("|");
            });
            //剔除多余分隔符
            String dimString = pageViewDim.length() == 0 ? null : pageViewDim.substring(0, pageViewDim.length()-1);
            String member = pageViewMember.length() == 0 ? null : pageViewMember.substring(0, pageViewMember.length()-1);
            memberInfo.set("pageviewdim",dimString );
            memberInfo.set("pageviewmember",member);
            // The two arrays follow the placeholder order of the SQL in saveMemberInfo (id, model,
            // template, dim, member) and updateMemberInfo (dim, member, id).
            Object[] param = isNew ? new Object[]{memberInfoId,template.getModelId(),templateId,dimString,member} : new Object[]{dimString,member,memberInfoId};

            DynamicObjectCollection entrys = memberInfo.getDynamicObjectCollection("rowcolinfo");
            // Entries are rebuilt from scratch on every save, so stale cells never survive.
            entrys.clear();
            StringBuilder rowColDim = new StringBuilder();
            //行列维度 行范围
            List<AreaRangeEntry> areaRangeEntries = template.getAreaRangeEntries();
            // Only the area range equal to the first unextended position contributes its row
            // dimensions, then its column dimensions. Example: rows Account and columns Period
            // give "Account|Period" once the trailing '|' is cut.
            for (AreaRangeEntry rangeEntry : areaRangeEntries) {
                if(rangeEntry.getAreaRange().equals(positionInfo.getAreaRange())) {
                    rangeEntry.getRowDimEntries().forEach(row->{
                        rowColDim.append(row.getDimension().getNumber()).append("|");
                    });
                    rangeEntry.getColDimEntries().forEach(col->{
                        rowColDim.append(col.getDimension().getNumber()).append("|");
                    });
                    break;
                }
            }

            // Requires the matching range to contribute at least one dimension; an empty builder
            // makes substring throw, the outer catch logs it and nothing is saved.
            String dim = rowColDim.substring(0, rowColDim.length()-1);
            List<String> members = new ArrayList<>(10);
            Sheet sheet = sm.getBook().getSheet(0);
            StringBuilder temp = new StringBuilder();
            // Each multidimensional data cell with a KEY_DIM_FLAG list produces one string of its
            // DimMember values joined by '#'. The shared builder is reset per cell.
            sheet.iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getUserObject("KEY_DIM_FLAG") != null) {
                    temp.setLength(0);
                    List<DimMember> dimMembers = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                    dimMembers.forEach(m->{
                        temp.append(m).append("#");
                    });
                    members.add(temp.substring(0,temp.length()-1));
                }
            });

            // Every cell entry shares the same dimension string, so member strings line up
            // positionally with "dim".
            members.forEach(m -> {
                DynamicObject entry = entrys.addNew();
                entry.set("id",GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("member", m);
            });

            // Dynamic templates get one extra entry flagged isfloat, with no member.
            if(type == TemplateTypeEnum.DYNA.getType()) {
                DynamicObject entry = entrys.addNew();
                entry.set("id",GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("isfloat", 1);
            }
            // Large path: old entry rows are deleted by SQL, entries are written slice by slice,
            // and each slice's parent fid is set by updateFid. The base row is then inserted or
            // updated through raw SQL instead of saving the whole object.
            if(entrys.size()>SAVESIZE) {
                int start = 0,end =SAVESIZE;
                int part = entrys.size()/SAVESIZE;
                if(entrys.size()%SAVESIZE !=0) {
                    part ++;
                }
                deleteOldEntry(memberInfoId);
                for(int i=0;i<part;i++) {
                    // Clamps the last slice to the collection size, e.g. end 15000 becomes 12001
                    // for 12001 entries.
                    if(end>entrys.size()) {
                        end = entrys.size();
                    }
                    List<DynamicObject> saveList = entrys.subList(start, end);
                    // Slices are saved as standalone entry rows; the link to the parent is
                    // restored right after by updateFid.
                    BusinessDataWriter.save(entrys.getDynamicObjectType(),saveList.toArray(new DynamicObject[0]));
                    List<Object[]> params = new ArrayList<>(SAVESIZE);
                    saveList.forEach(obj ->{
                        Object[] p = new Object[] {memberInfoId,obj.getLong("id")};
                        params.add(p);
                    });
                    updateFid(params);
                    start +=SAVESIZE;
                    end +=SAVESIZE;
                }
                // New rows are inserted; the return only skips the update branch, which would
                // otherwise run for existing rows.
                if(isNew) {
                    saveMemberInfo(param);
                    return ;
                }
                updateMemberInfo(param);
            }else {
                // Small path: one save of the parent object writes the page strings and all
                // entries together.
                BusinessDataWriter.save(memberInfo.getDataEntityType(),new DynamicObject[] {memberInfo});
            }
        }catch (Exception e) {
            log.error("TemplateUtil-saveTemplateMemberInfo: " + template.getNumber(), e);
        }
    }

    /**
     * Each parameter pair is (parent fid, entry id); a null or empty list does nothing.
     */
    private static void updateFid(List<Object[]> params){
        String updateSql = "update t_bcm_template_areamember set fid = ? where fentryid = ?";
        if(params != null && params.size()>0) {
            DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
        }
    }

    /**
     * Removes every area-member row of the parent before the sliced re-save, so rows from the
     * previous layout do not remain.
     */
    private static void deleteOldEntry(Long fid) {
        String deleteSql = "delete from t_bcm_template_areamember where fid = " + fid;
        DB.execute(DBRoute.of("bcm"), deleteSql);
    }

    /**
     * Parameters must be in the insert column order built in saveMemberInfo's caller; empty or
     * null arrays are ignored.
     */
    private static void saveMemberInfo(Object[] param){
        String sql ="insert into t_bcm_template_basemember (fid,fmodelid,ftemplateid,fpageviewdim,fpageviewmember) values (?,?,?,?,?)";
        if(param != null && param.length>0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * Parameters are (pageviewdim, pageviewmember, fid), matching the update's placeholder order.
     */
    private static void updateMemberInfo(Object[] param){
        String sql ="update t_bcm_template_basemember set fpageviewdim = ?,fpageviewmember = ? where fid = ?";
        if(param != null && param.length>0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 获取维度名称
     * @param modelId
     * @param dimNum
     * @return
     */
    public static String getDimName(Long modelId, String dimNum) {
        // Returns the dimension's display name; an unknown number throws KDBizException instead of
        // falling back to the number.
        Map<String, DynamicObject> map=MemberReader.getDimDyoByModelId(modelId);
        DynamicObject object = map.get(dimNum);
        String name = dimNum;
        if (Objects.nonNull(object)) {
            name = object.getString("name");
        }else{
            throw new KDBizException(String.format("getDimName_dimNum 【%s】 not exit", dimNum));
        }
        return name;
    }


    /**
     * Builds a member filter for one dimension of a template. It uses the members of the first
     * page entry for that dimension; only if that yields none does it use the first matching
     * page-property entry. Members of the first matching filter entry are always added. All
     * member-range filters are OR-ed together and AND-ed onto the model filter. Non-managers
     * additionally get the read/write permission filter.
     */
    public static QFilter getTemplatePageMemberFilter(String dimNum, long dimId, TemplateModel tm) {
        long modelId = tm.getModelId();
        QFilter modelFilter = new QFilter("model", QCP.equals, tm.getModelId());
        // Set only when the page entry has at least one member, so a page entry with no members
        // still lets the page-property entries be consulted.
        boolean isHit = false;
        List<QFilter> qFilters = new ArrayList<>(16);
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // page
        for (PageDimensionEntry pde : tm.getPageDimensionEntries()) {
            if (!pde.getDimension().getNumber().equals(dimNum)) {
                continue;
            }
            for (Member member : pde.getMembers()) {
                // The boolean passed to MembRangeItem is false for member ranges and true for
                // property-based ranges (see the page-property loop).
                qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(),
                        false, modelId).buildFilterByScope());
                isHit = true;
            }
            break;
        }

        // pageprop
        if (!isHit) {
            for (PageDimPropEntry pagePropEntry : tm.getPagePropEntries()) {
                if (!pagePropEntry.getDimension().getNumber().equals(dimNum)) {
                    continue;
                }
                for(MembProperty membProperty : pagePropEntry.getAllMembProperties()){
                    qFilters.add(new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(), membProperty.getScope(),
                            true, modelId).buildFilterByScope());
                }
                break;
            }
        }

        // filter
        for (FilterDimensionEntry filterDimensionEntry : tm.getFilterDimensionEntries()) {
            if (!filterDimensionEntry.getDimension().getNumber().equals(dimNum)) {
                continue;
            }
            for (Member member : filterDimensionEntry.getMembers()) {
                qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(),
                        false, modelId).buildFilterByScope());
            }
            break;
        }

        // The first filter becomes the root and the rest are OR-ed onto that same object, so the
        // first QFilter in the list is mutated.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            QFilter memFilter = null;
            for (QFilter qFilter : qFilters) {
                if (memFilter == null) {
                    memFilter = qFilter;
                } else {
                    memFilter.or(qFilter);
                }
            }

            if (memFilter != null) {
                modelFilter.and(memFilter);
            }
        }

        // A null permission filter adds no restriction.
        if (!MemberPermHelper.isModelManager(modelId)) {
            QFilter hasPermFilter = PermissionServiceImpl.getInstance(modelId)
                    .getReadOrWritePermFilter(dimId, entityName, "id");
            if (hasPermFilter != null)
                modelFilter.and(hasPermFilter);
        }

        return modelFilter;
    }

    /**
     * 根据模板id集合批量获取模板模型
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean isSimpleModel) {
        // Simple mode uses a per-model map in the common cache under "queryTemplateList"+modelId.
        // On a cache miss, the loader queries all ids. On a hit, ids missing from the map are
        // looked up in the application cache, and the rest are queried. The merged map is then
        // written back. Full mode checks the read cache, then the application cache (refilling the
        // read cache), and queries only the remaining ids.
        List<TemplateModel> templateModelList = new ArrayList<>(16);
        Map<Long, TemplateModel> queryTemplateMap = new HashMap<>(16);
        if (!templateIds.isEmpty()) {
            List<Long> notCacheId = new ArrayList<>(16);
            // AtomicBoolean because it is changed inside lambdas; true means the per-model
            // common-cache map needs no rewrite.
            AtomicBoolean flag = new AtomicBoolean(true);
            if (isSimpleModel) {
                queryTemplateMap.putAll(GlobalCacheServiceHelper.getCommonCache().getOrLoad("queryTemplateList" + modelId, () -> {
                    Map<Long, TemplateModel> queryTemplateCache = new HashMap<>(templateIds.size());
                    queryTemplateModels(modelId, templateIds, templateModelList, true);
                    templateModelList.forEach(e -> {
                        TemplateModel model = queryTemplateCache.put(e.getId(), e);
                    });
                    flag.set(false);
                    return queryTemplateCache;
                }));
                if (flag.get()) {
                    // Any id missing from the cached map marks the map as changed, whether it is
                    // then found in the application cache or has to be queried.
                    templateIds.forEach(k -> {
                        if (!queryTemplateMap.containsKey(k)) {
                            String templateSerial1 = AppCacheServiceHelper.get(ReportRedisCache.getAppCacheKey(k), String.class);
                            if (StringUtils.isNotEmpty(templateSerial1)) {
                                TemplateModel t = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial1);
                                templateModelList.add(t);
                                queryTemplateMap.put(k, t);
                            } else {
                                notCacheId.add(k);
                            }
                            flag.set(false);
                        }
                    });
                }
            } else {
                for (Long templateId : templateIds) {
                    String templateIdStr = templateId.toString();
                    TemplateModel tm = (TemplateModel) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).getIfPresent(templateIdStr);

                    if (tm == null) {
                        String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
                        if (StringUtils.isNotEmpty(templateSerial)) {
                            tm = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(templateIdStr,tm);
                        }
                    }

                    if (tm != null) {
                        templateModelList.add(tm);
                    } else {
                        notCacheId.add(templateId);
                    }
                }
            }
            // A no-op when every id was found in a cache.
            queryTemplateModels(modelId, notCacheId, templateModelList, isSimpleModel);
            // Only freshly queried models are merged in; models found in the application cache
            // were already put into the map in the loop above.
            if (!flag.get()) {
                if (!notCacheId.isEmpty()) {
                    templateModelList.forEach(e -> {
                        if (notCacheId.contains(e.getId())) {
                            queryTemplateMap.put(e.getId(), e);
                        }
                    });
                }
                GlobalCacheServiceHelper.getCommonCache().replaceCache("queryTemplateList" + modelId, queryTemplateMap);
            }
        }
        // The cached simple map can hold templates from earlier calls, so the result is filtered
        // back to the requested ids.
        return isSimpleModel ? queryTemplateMap.values().stream().filter(e -> templateIds.contains(e.getId())).collect(Collectors.toList()) : templateModelList;
    }

    /**
     * 缓存DynamicObject对象转换为模板模型对象
     *
     * @param modelId 模型id
     * @param dynas 模板DynamicObject对象
     * @param notCacheId 未缓存的模板id集合
     * @param templateModelList 模板转换模型结果集合
     * @param isSimpleModel 是否简单模型
     * @param isNeedCache 是否保存结果到缓存
     */
    public static void transferDynaObj2Model(long modelId, DynamicObject[] dynas, List<Long> notCacheId, List<TemplateModel> templateModelList, boolean isSimpleModel, boolean isNeedCache) {
        // Converts loaded template rows into TemplateModel objects. It first prefetches, in bulk,
        // the permission classes, page and viewpoint members, and defined-property values they
        // reference. It publishes those maps in ThreadCache for the conversion loop and removes
        // them afterwards. With isNeedCache, each model is also stored under the same keys
        // batchGetTemplateModel reads.
        Map<Long, DynamicObject> permissionClassMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("entityname", QCP.equals, "bcm_templateentity");
        // Permission classes are looked up for notCacheId, so the rows passed in are expected to
        // be those same templates.
        qFilter.and("entityid", QCP.in, notCacheId);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", qFilter.toArray());
        if (load.length > 0) {
            Arrays.stream(load).forEach(dynamicObject -> {
                DynamicObject object = permissionClassMap.put(dynamicObject.getLong("entityid"), dynamicObject);
            });
        }

        Map<String, Set<Long>>  memberMap = new HashMap<>(16);

        Set<Long> dpMemberIds = new HashSet<>(16);

        for (DynamicObject dyna : dynas) {
            //页维度
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                // Member ids are grouped by their member entity (membermodel), so each member
                // entity is queried once.
                memberMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>()).add(memId);
            }

            //视点
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for (DynamicObject entry : viePointEntries) {
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                memberMap.computeIfAbsent(dim.getString("membermodel"), key -> new HashSet<>()).add(memId);
            }

            DynamicObjectCollection filtermembentry = dyna.getDynamicObjectCollection("filtermembentry");
            filtermembentry.forEach(e -> {
               // Only filter rows that reference a defined property contribute ids to the
               // property-value lookup.
               if(e.getDynamicObject("filtermemproperty") != null){
                   dpMemberIds.add(e.getLong("filtermembid"));
               }
            });
        }

        Map<String, DynamicObject> memMap = new HashMap<>(memberMap.size());
        String selectFields = "id,name,number";
        for (Map.Entry<String, Set<Long>> entry : memberMap.entrySet()) {
            Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields, new QFilter[]{new QFilter("id", QCP.in, entry.getValue())});
            memCollMap.forEach((k, v) -> {
                // Keys combine the member entity and member id with '|', which is the form used
                // when members are later read from this shared map.
                DynamicObject object = memMap.put(entry.getKey() + "|" +v.getLong("id"), v);
            });
        }

        // 缓存自定义属性
        if (! dpMemberIds.isEmpty()){
            selectFields = "id,name,number,propertyid";
            DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", selectFields, new QFilter[]{new QFilter("id", QCP.in, dpMemberIds)});
            Map<Long, DynamicObject> dpDyo = new HashMap<>(16);
            if(dpDynamicCollection != null){
                Arrays.stream(dpDynamicCollection).forEach(dyo -> {
                    DynamicObject object = dpDyo.put(dyo.getLong("id"), dyo);
                });
            }
            ThreadCache.put("dim_mem_dp_filtermem", dpDyo);
        }

        ThreadCache.put("template_dis_permclass", permissionClassMap);
        // getMemCacheMap falls back to this key when a caller's own key holds no map.
        ThreadCache.put("template_dim_mem", memMap);
        for (DynamicObject dynamicObject : dynas) {
            TemplateModel templateRef;
            // Simple models are cached under the ReportRedisCache key; full models are cached
            // under the plain id both in the application cache and in the read cache.
            if (isSimpleModel) {
                templateRef = new TemplateModel();
                templateRef.loadDynaObj2SimpleModel(dynamicObject);
                if (isNeedCache) {
                    AppCacheServiceHelper.put(ReportRedisCache.getAppCacheKey(templateRef.getId()), ObjectSerialUtil.toByteSerialized(templateRef));
                }
            } else {
                templateRef = TemplateModel.genImmutableModel(dynamicObject);
                if (isNeedCache) {
                    AppCacheServiceHelper.put(dynamicObject.getString("id"), ObjectSerialUtil.toByteSerialized(templateRef));
                    GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(dynamicObject.getString("id"), templateRef);
                }
            }
            templateModelList.add(templateRef);
        }
        // Keys are removed after the loop so that later work on the same thread does not see this
        // batch's lookup maps.
        ThreadCache.remove("dim_mem_dp_filtermem");
        ThreadCache.remove("template_dis_permclass");
        ThreadCache.remove("template_dim_mem");
    }

    /**
     * Simple mode loads only the simple-model fields, ordered by createtime; full mode loads whole
     * entities. Results are always written to the caches.
     */
    private static void queryTemplateModels(long modelId, List<Long> notCacheId, List<TemplateModel> templateModelList, boolean isSimpleModel) {
        if (!notCacheId.isEmpty()) {
            DynamicObject[] dynas;
            if (isSimpleModel) {
                dynas = BusinessDataServiceHelper.load("bcm_templateentity", TemplateModel.getSimpleModelSeleter(), new QFilter[]{new QFilter("id", QCP.in, notCacheId)}, "createtime");
            } else {
                dynas = BusinessDataServiceHelper.load(notCacheId.toArray(), MetadataServiceHelper.getDataEntityType("bcm_templateentity"));
            }
            transferDynaObj2Model(modelId, dynas, notCacheId, templateModelList, isSimpleModel, true);
        }
    }

    /**
     * Returns the map stored under key, or the template member map when that key holds no map; the
     * result is null if neither is present.
     */
    public static Map<String, DynamicObject> getMemCacheMap(String key) {
        Object o = ThreadCache.get(key);
        if (o instanceof Map) {
            return (Map<String, DynamicObject>) o;
        } else {
            return (Map<String, DynamicObject>) ThreadCache.get("template_dim_mem");
        }
    }

    /**
     * Templates sort by sequence, number and newest version first; reports sort by entity path,
     * then template order, then cycle table order.
     */
    public static String getListEntryOrderBy(boolean isTemplate) {
        return isTemplate ? "sequence,number,versionnumber desc" : "entity.longnumber,template.sequence,template.number,cycletable.sequence";
    }

    /**
     * 填充组织节点编制情况
     * */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root){
        // When the params carry no orgs, the root and all its descendants are used, and the params
        // are updated with them. Status results, keyed by org id, are re-keyed by entity number so
        // that every tree node with that number gets decorated. Returns the ids of the nodes whose
        // names were changed.
        Set<String> treeIds = new HashSet<>(16);
        Set<Long> orgIds = params.getOrgIds();
        if(CollectionUtils.isEmpty(orgIds)){
            orgIds.add(LongUtil.toLong(root.getId()));
            collectOrgIds(root, orgIds);
            params.setOrgIds(orgIds);
        }
        Map<String, ReportEditStatus> result = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        getCommitReportCount(params).forEach((k,v)->{
            result.put(BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), k).getNumber(), v);
        });
        fillReportStatusToOrgTreeNode(result, root, treeIds);
        return treeIds;
    }

    /**
     * Appends " committed/total" to each matching node's name, replacing the previous suffix if
     * one is present. Example: "Org A" with 3 of 10 committed becomes "Org A 3/10"; a rerun with 4
     * replaces " 3/10" with " 4/10". It recurses over all children.
     */
    private static void fillReportStatusToOrgTreeNode(Map<String, ReportEditStatus> result, OrgTreeNode root, Set<String> treeIds){
        ReportEditStatus editStatus = result.get(root.getNumber());
        if(editStatus != null){
            String name = root.getName();
            String reportEditStatus = root.getReportEditStatus();
            root.setReportEditStatus(" " + editStatus.getCommitTemplates().size() + "/" + editStatus.getAllReportCount());
            if(StringUtils.isNotEmpty(reportEditStatus)){
                name = name.replace(reportEditStatus, root.getReportEditStatus());
            }else{
                name = name + root.getReportEditStatus();
            }
            root.setName(name);
            treeIds.add(root.getId());
        }
        root.getChildren().forEach(e->fillReportStatusToOrgTreeNode(result, (OrgTreeNode) e, treeIds));
    }

    /**
     * Depth-first collection of every descendant id; leaves are added without further recursion.
     */
    private static void collectOrgIds(ITreeNode<Object> root, Set<Long> orgIds){
        root.getChildren().forEach(e -> {
            orgIds.add(LongUtil.toLong(e.getId()));
            if(!e.isLeaf()){
                collectOrgIds(e, orgIds);
            }
        });
    }

    /**
     * 报表编制情况
     * 1、根据组织集合过滤出用户选择上下文中的所有报告
     * 1.1、区分币种和穿透币种
     * 2、根据所有模板获取有权限模板、模板范围内有权限版本模板（编制情况、分配组织）
     * 3、汇总报告已完成状态模板
     * */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        // Computes preparation status per org in these steps: resolve orgs and currencies;
        // optionally keep only orgs the user may read; gather candidate templates and drop those
        // distributed to none of the orgs; bucket existing reports by status; resolve the version
        // for the period; remove templates the user may not access; and finally add in-range
        // templates that have no report as unprepared.
        long modelId = params.getModelId();
        Map<Long, Long> curMap = new HashMap<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        Map<Long, ReportEditStatus> resultMap = new HashMap<>(16);
        // Also seeds resultMap with one empty ReportEditStatus per org and fills curMap and
        // currencyIds for the DC/EC case.
        Set<Long> orgIds = fillOrgAndCurrencyData(params, curMap, currencyIds, resultMap);
        // Permission checks are skipped when the params disable them or when the user has root
        // permission on the model.
        boolean isNeedCheckPerm = !params.isUnCheckUserPerm() && !MemberPermHelper.ifUserHasRootPermByModel(params.getUserId(), Long.toString(modelId));
        if(isNeedCheckPerm){
            orgIds = filterOrgPerm(params, orgIds);
            if(CollectionUtils.isEmpty(orgIds)){
                return resultMap;
            }
        }
        Set<String> numbers = new HashSet<>(16);
        // numbers is filled only when explicit template ids are given; it then limits the report
        // query to those numbers across all versions.
        Set<Long> templateIds = getAllTemplates(params, numbers);
        //获取模板分配组织
        boolean needCheckTplDisOrg = !params.isUnCheckTplDisOrg();
        Map<Long, Set<Long>> template2OrgMapOfDispense = new HashMap<>(16);
        if(needCheckTplDisOrg){
            // Templates with an empty distribution set for these orgs are removed before reports
            // are bucketed.
            template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, new HashSet<>(templateIds), orgIds);
            for(Map.Entry<Long, Set<Long>> entry : template2OrgMapOfDispense.entrySet()){
                if(CollectionUtils.isEmpty(entry.getValue())){
                    templateIds.remove(entry.getKey());
                }
            }
        }
        // 填充编制模板
        fillReportStatusToResult(orgIds, currencyIds, params, resultMap, curMap, templateIds, numbers);
        if(CollectionUtils.isEmpty(templateIds)){
            return resultMap;
        }
        // 版本模板获取
        Map<Long, Long> source2Right = getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), templateIds);
        // When permissions are checked, allTemps holds both the source ids and the resolved
        // version ids, so that one permission call covers all of them.
        Set<Long> allTemps = isNeedCheckPerm ? new HashSet<>(templateIds) : new HashSet<>(16);
        templateIds = new HashSet<>(source2Right.values());
        if(CollectionUtils.isNotEmpty(templateIds) && CollectionUtils.isNotEmpty(allTemps)){
            allTemps.addAll(templateIds);
        }
        // 校验模板分配人员权限
        if(isNeedCheckPerm && !allTemps.isEmpty()){
            List<Long> tids = Lists.newArrayList(allTemps);
            // After this call, tids is treated as the permitted ids; removing them from allTemps
            // leaves the denied ids.
            TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(tids, modelId, params.isQuery(), params.getUserId());
            if(CollectionUtils.isEmpty(tids)){
                // With no permitted template at all, every org's template lists are emptied.
                resultMap.forEach((k, v) -> {
                    v.clearAllTemplates();
                });
                return resultMap;
            }
            tids.forEach(allTemps::remove);
            // Denied ids are dropped from the resolved versions and from every org's status lists.
            if(!allTemps.isEmpty()){
                if(CollectionUtils.isNotEmpty(templateIds)){
                    allTemps.forEach(templateIds::remove);
                }
                resultMap.forEach((k,v) -> {
                    v.filterTemplates(allTemps);
                });
            }
        }
        if(CollectionUtils.isEmpty(templateIds)){
            return resultMap;
        }
        // 组织默认有权限获取、时间范围内
        filterTemplateToResult(resultMap, template2OrgMapOfDispense, params, templateIds, curMap);
        return resultMap;
    }

    private static Set<Long> getAllTemplates(RightVersionTemplateParams params, Set<String> numbers){
        Set<Long> templateIds = new HashSet<>(16);
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        // Starts from the common template filter for the query or report mode; explicit template
        // ids narrow it further.
        QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(params.isQuery(), params.getModelId(), false);
        if(CollectionUtils.isNotEmpty(params.getTemplateIds())){
            QFilter idQfilter = new QFilter("id", QCP.in, params.getTemplateIds());
            idQfilter.and("model", QCP.equals, params.getModelId());
            idQfilter.and("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
            QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{idQfilter}).forEach(e -> {
                numbers.add(e.getString(getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e)));
            });
            qFilter.and(new QFilter("id", QCP.in, params.getTemplateIds()));
        }
        // 获取所有模板
        form2key2DTProps.clear();
        QueryServiceHelper.query("bcm_templateentity", "id,number", qFilter.toArray()).forEach(e -> {
            long id = e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", e));
            templateIds.add(id);
        });
        return templateIds;
    }

    /**
     * 过滤用户权限组织
     * */
    private static Set<Long> filterOrgPerm(RightVersionTemplateParams params, Set<Long> orgIds){
        // Returns only those org ids on which the user has read or write permission in the entity
        // dimension.
        Long dimensionId = MemberReader.getDimensionIdByNum(params.getModelId(), DimTypesEnum.ENTITY.getNumber());
        return PermissionServiceImpl.getInstance(params.getModelId()).matchReadOrWritePermMembers(dimensionId,
            "bcm_entitymembertree", orgIds);
    }

    /**
     * True if any of the given relative members (such as CurrentYear/LastYear) is found and lies
     * in the template's range; members that are not found are skipped, and an empty list gives
     * false.
     */
    private static boolean isSpecialInnerRange(List<IDNumberTreeNode> nodes, String entity, TemplateModel model){
        boolean flag = false;
        if(!nodes.isEmpty()){
            flag = nodes.stream().anyMatch(c -> c != IDNumberTreeNode.NotFoundTreeNode && TemplateRangeService.isInnerRange(entity, model,c.getId()));
        }
        return flag;
    }

    /**
     * The first pass keeps enabled templates whose usage fits the mode and, for templates saved by
     * dimension, whose year, scenario, currency (not checked for DC/EC) and period ranges match.
     * The second pass, per org, requires the org to be in the template's entity view range, no
     * existing report with that template number, and distribution to the org. For DC/EC, the
     * currency must match either the DC/EC member or the org's own currency. When the template has
     * entity filter dimensions, those must match too. Survivors become unprepared templates.
     */
    private static void filterTemplateToResult(Map<Long, ReportEditStatus> resultMap, Map<Long, Set<Long>> template2OrgMapOfDispense, RightVersionTemplateParams params,
        Set<Long> templateIds, Map<Long, Long> curMap) {
        Long yearId = params.getYearId();
        Long scenarioId = params.getScenarioId();
        Long periodId = params.getPeriodId();
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), params.getCurrencyId());
        // DC and EC mean each org reports in its own currency, so currency is checked per org
        // instead of once.
        boolean isVarMember = Lists.newArrayList("DC", "EC").contains(treeNode.getNumber());
        List<TemplateModel> templateModels = new ArrayList<>(templateIds.size());
        // 年范围
        IDNumberTreeNode currentYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "CurrentYear");
        IDNumberTreeNode lastYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "LastYear");
        List<IDNumberTreeNode> years = Lists.newArrayList(currentYearNode, lastYearNode);
        // 期间范围
        IDNumberTreeNode currentPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "CurrentPeriod");
        IDNumberTreeNode lastPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "LastPeriod");
        List<IDNumberTreeNode> periods = Lists.newArrayList(currentPeriodNode, lastPeriodNode);
        batchGetTemplateModel(templateIds.stream().collect(Collectors.toList()), params.getModelId(), true).forEach(o ->{
            if(TemplateModel.TplStatus.DISABLE == o.getStatus()){
                return;
            }
            // 不是查询状态且为查询模板
            if(!params.isQuery() && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(o.getUsage())){
                return;
            }
            boolean flag = false;
            if(o.isSaveByDim()){
                if((TemplateRangeService.isInnerRange("bcm_fymembertree", o, yearId, true)
                        || isSpecialInnerRange(years, "bcm_fymembertree", o))
                        && TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scenarioId, true)
                        && (isVarMember || ((! isVarMember) && TemplateRangeService.isInnerRange("bcm_currencymembertree", o, treeNode.getId(), true)))
                        && (TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true)
                        || isSpecialInnerRange(periods, "bcm_periodmembertree", o))){
                    flag = true;
                }
            } else{
                flag = true;
            }
            if(flag){
                templateModels.add(o);
            }
        });

        templateModels.forEach(e -> {
            // 不含实体
            boolean flag = !e.isSaveByDim() || e.getFilterDimensionEntries().isEmpty() || ! e.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()));
            Set<Long> orgs = template2OrgMapOfDispense.get(e.getId());
            resultMap.forEach((k,v) -> {
                Long orgId = k;
                // 在组织范围内
                boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", e, orgId);
                // 且没有编制
                if(! isInnerRange || v.getHasRecordTemNums().contains(e.getNumber())){
                    return;
                }
                // 有模板分配组织范围内
                if(CollectionUtils.isNotEmpty(orgs) && orgs.contains(orgId)){
                    boolean isContinue = isVarMember ? TemplateRangeService.isInnerRange("bcm_currencymembertree", e, treeNode.getId(), true) || ( curMap.get(orgId) != null && TemplateRangeService.isInnerRange("bcm_currencymembertree", e, curMap.get(orgId), true)) : true;
                    // 其他维度
                    if(isContinue && !flag){
                        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                        TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", e, orgId, null);
                        TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", e, orgId, null);
                        isContinue = status.isInner();
                    }
                    if(isContinue){
                        v.getUnweaveTemplates().add(e.getId());
                    }
                }
            });
        });
    }

    /**
     * Places each report's template id in the list for its status (weaving, complete, commit,
     * back, back-apply), and records its number as prepared. A report counts if only one currency
     * was queried, or if its currency equals its org's own currency. Example: DC with E1 (CNY) and
     * E2 (USD) queries both currencies, but a USD report of E1 is skipped. Reports with other
     * statuses only add their template id to templateIds.
     */
    private static void fillReportStatusToResult(Set<Long> orgIdSet, Set<Long> currencyIds, RightVersionTemplateParams params, Map<Long, ReportEditStatus> result, Map<Long, Long> curMap,
        Set<Long> templateIds, Set<String> numbers) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,entity.number,template.id,template.number,currency.id,reportstatus",getQfilter(orgIdSet, currencyIds, params, numbers).toArray());
        if(!dynamicObjects.isEmpty()){
            dynamicObjects.forEach(e -> {
                long orgId = e.getLong("entity.id");
                // 不穿透 单币种
                if(currencyIds.size() == 1 || (curMap.get(orgId) != null && e.getLong("currency.id") == curMap.get(orgId))) {
                    ReportEditStatus reportEditStatus = result.get(orgId);
                    if(reportEditStatus != null){
                        ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(e.getString("reportstatus"));
                        List<Long> ids = null;
                        if(ReportStatusEnum.WEAVING == statusEnum){
                            ids = reportEditStatus.getWeavingTemplates();
                        }else if(ReportStatusEnum.COMPLETE == statusEnum){
                            ids = reportEditStatus.getCompleteTemplates();
                        }else if(ReportStatusEnum.COMMIT == statusEnum){
                            ids = reportEditStatus.getCommitTemplates();
                        }else if(ReportStatusEnum.BACK == statusEnum){
                            ids = reportEditStatus.getBackTemplates();
                        }else if(ReportStatusEnum.BACKAPPLY == statusEnum){
                            ids = reportEditStatus.getBackapplyTemplates();
                        }
                        long templateId = e.getLong("template.id");
                        if(ids != null){
                            ids.add(templateId);
                            reportEditStatus.getHasRecordTemNums().add(e.getString("template.number"));
                        }
                        templateIds.add(templateId);
                    }
                }
            });
        }
    }

    private static QFilter getQfilter(Set<Long> orgIdSet, Set<Long> currencyIds, RightVersionTemplateParams params,
        Set<String> numbers) {
        // Reports are matched on model, year, period, scenario, the org and currency sets, the
        // normal report type and, when given, the template numbers.
        QFilter qFilter = new QFilter("model", QCP.equals, params.getModelId());
        qFilter.and("fyear", QCP.equals, params.getYearId());
        qFilter.and("period", QCP.equals, params.getPeriodId());
        qFilter.and("scene", QCP.equals, params.getScenarioId());
        qFilter.and("entity", QCP.in, orgIdSet);
        qFilter.and("currency", QCP.in, currencyIds);
        qFilter.and(getReportTypeFilter());
        if(CollectionUtils.isNotEmpty(numbers)){
            qFilter.and("template.number", QCP.in, numbers);
        }
        return qFilter;
    }

    /**
     * Treats an empty report type the same as a normal report.
     */
    public static QFilter getReportTypeFilter() {
        return new QFilter("reporttype", QCP.equals, ReportType.NORMAL.index).or(
                new QFilter("reporttype", QCP.equals, ""));
    }

    /**
     * For shared entity nodes, the copy source id replaces the node id. For DC/EC, each org's own
     * currency (taken from the source node when shared) becomes its currency id, falling back to
     * the DC/EC member when that currency cannot be found. Example: shared E1' copied from E1 with
     * currency USD → org E1, currency USD. Each resolved org gets one ReportEditStatus in result.
     */
    private static Set<Long> fillOrgAndCurrencyData(RightVersionTemplateParams params, Map<Long, Long> curMap, Set<Long> currencyIds, Map<Long, ReportEditStatus> result) {
        long modelId = params.getModelId();
        long currencyId = params.getCurrencyId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode curTreeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), currencyId);
        boolean isDC = Lists.newArrayList("DC", "EC").contains(curTreeNode.getNumber());
        Set<Long> orgIdSet = new HashSet<>(16);
        if(!isDC){
            // A concrete currency is queried once for every org; DC/EC adds each org's own
            // currency in the loop instead.
            currencyIds.add(currencyId);
        }
        MemberReader.getSomeNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNum, params.getOrgIds().stream().collect(Collectors.toList())).forEach(e -> {
            long id = e.getId();
            String currency = e.getCurrency();
            if(e.isShare() && e.getCopyfromId() != null){
                id = e.getCopyfromId();
                if(isDC){
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), id);
                    if(node != IDNumberTreeNode.NotFoundTreeNode){
                        currency = node.getCurrency();
                    }
                }
            }
            long curId = curTreeNode.getId();
            if(isDC){
                IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), currency);
                if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
                    curId = treeNode.getId();
                }
                curMap.put(id, curId);
                currencyIds.add(curId);
            }
            orgIdSet.add(id);
            result.put(id, new ReportEditStatus(modelId, id, params.getScenarioId(), params.getYearId(), params.getPeriodId(), curId));
        });
        return orgIdSet;
    }

    /**
     * Flattens the status of each org into the list of all its templates.
     */
    public static Map<Long, List<Long>> getRightVersionTemplateForOrgs(RightVersionTemplateParams params){
        Map<Long, List<Long>> result = new HashMap<>(16);
        getCommitReportCount(params).forEach((k,v) -> {
           result.put(k, v.getAllTemplates());
        });
        return result;
    }

    /**
     * 缓存模板数据
     */
    public static TemplateModel getTemplateModel(Object templateId) {
        // Reads the immutable model from the read cache. On a miss, the loader tries the
        // serialized copy in the application cache, and otherwise loads the entity, builds the
        // model and stores its serialized form for later calls.
        String templateIdStr = templateId.toString();

        TemplateModel template = GlobalCacheServiceHelper.getImmutableTemplateModelOn(templateIdStr, () -> {
            String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
            DynamicObject templateDy = null;
            TemplateModel templateRef = null;

            if (StringUtils.isEmpty(templateSerial)) {
                templateDy = new TemplateUtil.TemplateDataProvider().query(templateId);
                templateRef = TemplateModel.genImmutableModel(templateDy);
                AppCacheServiceHelper.put(templateIdStr, ObjectSerialUtil.toByteSerialized(templateRef));
            } else {
                templateRef = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
            }

            return templateRef;
        });

        return template;
    }

    /**
     * 移动调整分录到目标目录，返回校验结果
     */
    public static OperationResult moveAdjustTemplate(long modelId, long sceneId, Set<Object> adjustIds, String newnodeId) {
        // Users whose limited model list contains the model skip the catalog permission check;
        // everyone else is checked against the target catalog.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Long newNodeId = LongUtil.toLong(newnodeId);
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                    String.valueOf(modelId), RequestContext.get().getUserId());
            // 目标目录只读或无权时不允许移动
            if (permClassMap.get("1").contains(newNodeId) || permClassMap.get("2").contains(newNodeId)) {
                throw new KDBizException(ResManager.loadKDString("目标分录分类只读或无权，无法进行操作；",
                        "TemplateUtil_2", "fi-bcm-business"));
            }
        }
        // Validation marks which adjustments pass; only those are moved, and the result reports
        // successes and failures to the caller.
        OperationResult op = new OperationResult();
        op.setBillCount(adjustIds.size());
        AdjustmentServiceHelper.checkAdjustByValidator(modelId, new ArrayList<>(adjustIds), execute -> {
            execute.setValidateResult(op);
            execute.getCtx().setScenarioId(sceneId);
            execute.addValidator(new AdjustSceneVersionValidator());
            execute.addValidator(new AdjustCheckPermValidator());
        });
        // The catalog is updated with direct SQL, so the ORM entity cache is cleared afterwards to
        // avoid returning the old catalog.
        if (!op.getSuccessPkIds().isEmpty()) {
            // Success ids are turned into strings, de-duplicated and joined into the IN list; the
            // new catalog id is the only bound parameter.
            DB.execute(BCMConstant.DBROUTE,
                    String.format("update t_bcm_rptadjust set fcatalogid = ? where fid in (%s)",
                    String.join(",", op.getSuccessPkIds().stream().map(Object::toString).distinct().toArray(String[]::new))),
                    new Object[]{LongUtil.toLong(newnodeId)});
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        }
        return op;
    }

    /**
     * 查询报表数据
     */
    static class ReportDataProvider implements TemplateUtil.IDataProvider {

        @Override
        public DynamicObject query(Object pk) {
            return toPlainQuery("bcm_reportentity", "spreadjson,data", new QFilter[] {new QFilter("id", QCP.equals, ConvertUtil.convertObjToLong(pk))});
        }
    }

    /**
     * 查询模板数据
     */
    static class TemplateDataProvider implements TemplateUtil.IDataProvider {

        @Override
        public DynamicObject query(Object pk) {
            return queryModel("bcm_templateentity", pk);
        }
    }

    /**
     * Implementations provide query(pk); the defaults offer a plain single-row query or a full
     * entity load by primary key.
     */
    interface IDataProvider{
        public DynamicObject query(Object pk);

        default DynamicObject toPlainQuery(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.queryOne(entityName, selectFields, filters);
        }

        default DynamicObject queryModel(String entityName, Object pk) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        }

    }

    /**
     * 模板模型变更单模板过滤逻辑
     * @param tm 模板模型
     * @param isFromReportWeave 是否来自报表编制
     * @param group2Id
     * @return true 不显示  false 显示
     */
    public static boolean isNeedShowTemplate(TemplateModel tm,boolean isFromReportWeave,Map<Long, Long> group2Id){
        // Returns true when the template should be hidden: query-usage templates during report
        // preparation, disabled templates, or templates whose group has no entry in group2Id.
        // Example: an enabled template in a group present in group2Id returns false, so it is
        // shown.
        if(isFromReportWeave && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(tm.getUsage())) { //排除查询模板
            return true;
        }
        if(TemplateModel.TplStatus.DISABLE == tm.getStatus()) { //排除停用模板
            return true;
        }
        boolean isNotInGroup2Id = group2Id.get(Long.valueOf(tm.getGroup())) == null;
        return isNotInGroup2Id;
    }

    /**
     * Returns the five fixed data dimensions, plus the audit-trail dimension when the model has
     * one.
     */
    public static  List<String>  getReportDataDimNums(long modelId) {
        List<String> dimNums = Lists.newArrayList(DimTypesEnum.CURRENCY.getNumber()
                ,DimTypesEnum.MULTIGAAP.getNumber()
                ,DimTypesEnum.DATATYPE.getNumber()
                ,DimTypesEnum.PROCESS.getNumber()
                ,DimTypesEnum.INTERCOMPANY.getNumber());
        if(MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(modelId))){
            dimNums.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }
        return dimNums;
    }

    /**
     * Parses a JSON list of selected entity rows and keeps those that can still be resolved,
     * adding an "entity" display name to each. Rows with a non-zero pid hold "property:value": if
     * both resolve, the name is "field:valueName" and rangevalue becomes "10"; otherwise the
     * number goes to orgDimProps. Rows with pid 0 are found by id, then by number, or else go to
     * unCheckEntityNums. The parsed maps are modified in place.
     */
    public static List<Map<String, String>> getLegalSelectOrgs(long modelId, DimPropList dimPropList, String unCheckEntity, Set<String> unCheckEntityNums, Set<String> orgDimProps){
        List<Map<String, String>> result = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(unCheckEntity)) {
            List<Map<String, String>> list = JSON.parseObject(unCheckEntity, List.class);
            if(CollectionUtils.isNotEmpty(list)) {
                String modelNum = MemberReader.findModelNumberById(modelId);
                // The property list is loaded lazily for the entity dimension when the caller
                // passes none.
                if(dimPropList == null) {
                    Long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                    dimPropList = DimPropList.getDimPropList(dimensionId);
                }
                Set<String> propList = dimPropList.getPropList();
                for(Map<String, String> k : list) {
                    long memberId = Long.parseLong(k.get("oid"));
                    long pId = StringUtils.isNotEmpty(k.get("pid")) ? Long.parseLong(k.get("pid")) : 0;
                    String memNum = k.get("number");
                    String name = "";
                    boolean isBreak = true;
                    if(pId != 0){
                        String[] split = memNum.split(":");
                        if(split.length == 2 && propList.contains((split[0]))) {
                            String cusName = dimPropList.getFieldName(split[0]);
                            IDNumberTreeNode node = TemplateUtil.getCustomPropertyValueByNumber(PresetConstant.ENTITY_DIM, split[1], modelNum );
                            if(StringUtils.isNotEmpty(cusName) && node != IDNumberTreeNode.NotFoundTreeNode){
                                name = cusName + ":" + node.getName();
                                isBreak = false;
                            }
                        }
                        if(isBreak){
                            orgDimProps.add(memNum);
                        }else{
                            k.put("rangevalue", "10");
                        }
                    }else{
                        IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, PresetConstant.ENTITY_DIM, memberId);
                        if (node != IDNumberTreeNode.NotFoundTreeNode) {
                            name = node.getName();
                            isBreak = false;
                        } else {
                            node = BcmThreadCache.findMemberByNum(modelNum, PresetConstant.ENTITY_DIM, memNum);
                            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                name = node.getName();
                                isBreak = false;
                            }else{
                                unCheckEntityNums.add(memNum);
                            }
                        }
                    }
                    if(!isBreak){
                        k.put("entity", name);
                        result.add(k);
                    }
                }
            }
        }
        return result;
    }

    public static IDNumberTreeNode getCustomPropertyValueByNumber(String dimNum, String memNum, String modelNum) {
        // Memoized per thread under a key of model, dimension and member number. Returns
        // NotFoundTreeNode when the dimension has no defined values or the number is absent.
        return (IDNumberTreeNode)ThreadCache.get(String.format("%s|%s|%s|%s", "CustomPropertyValue", modelNum, dimNum, memNum), () -> {
            Map<String, IDNumberTreeNode> nodeMap = MemberReader.getAllNodeByNumberFromCache("bcm_definedpropertyvalue", modelNum).get(dimNum);
            if (nodeMap == null) {
                return IDNumberTreeNode.NotFoundTreeNode;
            } else if (nodeMap.containsKey(memNum)) {
                return nodeMap.get(memNum);
            } else {
                return IDNumberTreeNode.NotFoundTreeNode;
            }
        });
    }

    /**
     * Applies only to the CM018 config. It rebuilds the "dentity" rows, keeping only those that
     * still resolve. "property:value" rows get rangevalue "10" and a "field:valueName" label;
     * other rows are resolved by oid and get the member name. The config is saved without changing
     * its modify date. An empty entry list returns without saving.
     */
    public static void checkCM018Data(long modelId, long configId, String number) {
        if (ConfigEnum.CM018.getNumber().equals(number)) {
            DynamicObject configDyo = BusinessDataServiceHelper.loadSingle(configId, MetadataServiceHelper.getDataEntityType(ConfigEnum.CM018.getForm()));
            List<DynamicObject> saveDyos = new ArrayList<>(16);
            if (configDyo != null) {
                DynamicObjectCollection objects = configDyo.getDynamicObjectCollection("dentity");
                if(CollectionUtils.isEmpty(objects)){
                    return;
                }
                DimPropList dimPropList = null;
                String modelNum = MemberReader.findModelNumberById(modelId);
                // A number containing no ':' or several ':' splits into a length other than 2, so
                // it is resolved as a plain member by oid.
                for(int i = 0; i<objects.size(); i++) {
                    DynamicObject object = objects.get(i);
                    long id = LongUtil.toLong(object.get("oid"));
                    String memNum = object.getString("num");
                    String[] split = memNum.split(":");
                    boolean isBreak = true;
                    if(split.length == 2){
                        if(dimPropList == null) {
                            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                            dimPropList = DimPropList.getDimPropList(dimensionId);
                        }
                        Set<String> propList = dimPropList.getPropList();
                        if (propList.contains(split[0])) {
                            String cusName = dimPropList.getFieldName(split[0]);
                            IDNumberTreeNode node = TemplateUtil.getCustomPropertyValueByNumber(DimTypesEnum.ENTITY.getNumber(), split[1], modelNum);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(cusName) && node != IDNumberTreeNode.NotFoundTreeNode) {
                                isBreak = false;

                                object.set("rangevalue", "10");
                                object.set("entity", cusName + ":" + node.getName());
                            }
                        }
                    }else{
                        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, id);
                        if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
                            isBreak = false;
                            object.set("entity", treeNode.getName());
                        }
                    }
                    if(!isBreak) {
                        saveDyos.add(object);
                    }
                }
                // The collection is cleared first, so when nothing resolves the config is saved
                // with no entries.
                configDyo.getDynamicObjectCollection("dentity").clear();
                if(CollectionUtils.isNotEmpty(saveDyos)){
                    configDyo.set("dentity", saveDyos);
                }
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(new DynamicObject[]{configDyo}, op);
            }
        }
    }

    /**
     * 获取成员对应的编码，如果为组织成员则取汇总子公司编码
     * @param member
     * @return
     */
    public static String getMemberNumber(IDimMember member){
        // For entity members that carry a parent/son number, that number is returned instead of
        // the member's own number.
        String dimNumber = member.getDimension().getNumber();
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && member.getPar_SonNum() != null) {
            return member.getPar_SonNum();
        }
        return member.getNumber();
    }
}
