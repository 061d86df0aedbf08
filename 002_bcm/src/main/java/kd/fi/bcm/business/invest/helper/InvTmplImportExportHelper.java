/*
 * Exports a model's investment elimination templates to a temporary JSON file and imports such a
 * file back into a model. Export reads template headers, their relation-type numbers, field
 * layouts, and entries with elimination rows. It turns stored ids into member and extension
 * numbers and serializes the resulting InvTemplate list. Import deserializes that list, optionally
 * renumbers the templates and validates each one against the target model. It then maps numbers
 * back to ids and builds template, layout, entry, group-scene and distribution objects, saving
 * them all in one transaction. Templates that share a number become successive versions within one
 * group.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.invest.model.InvSheetEntry;
import kd.fi.bcm.business.invest.model.InvSheetRow;
import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplExpImpHelper;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Holds only static helpers; the logger below is its only field.
 */
public class InvTmplImportExportHelper {

    /**
     * Shared logger used for the deserialization and save failures raised during import.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, InvTmplImportExportHelper.class);

    /**
     * Returns the temp-file URL of the serialized templates, or null when none of the given ids
     * belong to the model. Child data are fetched in bulk, one query per kind, and grouped by
     * template id, so the number of queries does not grow with the number of templates.
     */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException{
        List<InvTemplate> tmpls = new ArrayList<>(16);
        // Dotted fields such as extdimid.number read the number of the referenced record, so the
        // export carries numbers rather than ids, which only mean something inside the source
        // model.
        String selectFields = "id,number,name,versionnumber,showtype,versiondescription,count,"
                + "extdimid.number,spreadtype,spreadjson,data,process.number";
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("id", QCP.in, tmplIds);
        // Ascending version order is kept in the file, so on import templates that share a number
        // receive their new versions in this same order.
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate",
                selectFields, qf.toArray(), "versionnumber asc");
        if (tmplDoc == null || tmplDoc.isEmpty()) {
            return null;
        }
        Map<Long, Set<String>> relationTypeMap = new HashMap<>(16);
        // The multi-value relation-type field is read through a full load, because each selected
        // type is a sub-row whose fbasedataid holds the referenced record.
        DynamicObject[] relationTypeDyns = BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,invrelationtype,invrelationtype.number", qf.toArray());

        for (DynamicObject dyn : relationTypeDyns) {
            DynamicObjectCollection doc = dyn.getDynamicObjectCollection("invrelationtype");
            for (DynamicObject typeDyn : doc) {
                // Sub-rows without a referenced record are skipped, so a template whose types are
                // all empty gets no entry in relationTypeMap.
                if (typeDyn.getDynamicObject("fbasedataid") != null) {
                    relationTypeMap.computeIfAbsent(dyn.getLong("id"), k-> new HashSet<>(16))
                            .add(typeDyn.getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }

        // Layout rows are filtered by template id only and grouped by it; the raw Map cast adapts
        // the collector's result type to the declared variable.
        Map<Long, List<DynamicObject>> fieldLayoutMap = (Map)QueryServiceHelper.query("bcm_invsheetacclayout",
                "id,template,position,extdimid.number", new QFilter[]{new QFilter("template", QCP.in, tmplIds)}).stream()
                .collect(Collectors.groupingBy(e -> (e.getLong("template"))));
        // Every field of the entry entity is loaded, so the nested invelimtplentry rows and the
        // referenced numbers read by convertToEntry are all available.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys").getAllFields().keySet();
        Map<Long, List<DynamicObject>> entryMaps = Arrays.stream(BusinessDataServiceHelper.load("bcm_invsheetttplentrys",
                "id," + String.join(",", fields), new QFilter[]{new QFilter("model", QCP.equals, modelId),
                        new QFilter("sheettemplate", QCP.in, tmplIds)})).collect(Collectors.groupingBy(e -> e.getLong("sheettemplate.id")));
        // A template with no layout rows gets an empty layout list and one with no entries gets an
        // empty entry list, since both converters treat the null map lookup as empty. A template
        // with no relation types keeps a null set.
        for (DynamicObject dyn : tmplDoc) {
            long tmplId = dyn.getLong("id");
            InvTemplate tmpl = convertToTemplate(dyn);
            tmpl.setFieldLayout(convertToLayout(fieldLayoutMap.get(tmplId)));
            tmpl.setInvSheetEntryList(convertToEntry(modelId, entryMaps.get(tmplId)));
            tmpl.setInvrelationTypeNumbers(relationTypeMap.get(tmplId));
            tmpls.add(tmpl);
        }

        // The serialized list is a string that importTmpls later passes back to
        // ObjectSerialUtil.deSerializedBytes.
        return createJsonFile(ObjectSerialUtil.toByteSerialized(tmpls), getFileName());
    }

    /**
     * Builds a localized base name, then an underscore and the current local date, then .json. The
     * date is the year followed by month and day, each zero-padded to two digits, so month 3 and
     * day 9 give 0309 after the year.
     */
    private static String getFileName() {
        String fileName = ResManager.loadKDString("权益抵销模板导出", "InvestTemplateHelper_1",
                "fi-bcm-business", new Object[0]);
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()) + ".json";
        return fileName;
    }

    /**
     * Encodes the string as UTF-8, stores it in the common temporary file cache under fileName and
     * returns the URL the cache gives back.
     */
    public static String createJsonFile(String jsonString, String fileName) throws IOException{
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        }finally {
            // The stream is closed in finally, so it is released even when saveAsUrl throws.
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Turns layout rows into pairs of extension field number and position; null or empty input
     * yields an empty list, never null.
     */
    private static List<Pair<String, String>> convertToLayout(List<DynamicObject> dyns) {
        List<Pair<String, String>> layoutList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)) {
            return layoutList;
        }

        for (DynamicObject dyn : dyns) {
            layoutList.add(Pair.onePair(dyn.getString("extdimid.number"),
                    dyn.getString("position")));
        }
        return layoutList;
    }

    /**
     * Does the reverse of convertToLayout for a newly created template id. Each pair becomes a
     * layout row whose extdimid is resolved by number inside the extension group. extdimid ends up
     * null when extGroupId is null or the number cannot be resolved in that group.
     */
    private static List<DynamicObject> convertToLayoutDyn(Long extGroupId, long tmplId, Long modelId,
                                                          List<Pair<String, String>> fieldLayout) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(fieldLayout)) {
            return result;
        }
        for (Pair<String, String> pair : fieldLayout) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
            dyn.set("template", tmplId);
            dyn.set("extdimid", getRuleExtFieldIdByNum(modelId, extGroupId, pair.p1));
            dyn.set("position", pair.p2);
            result.add(dyn);
        }
        return result;
    }

    /**
     * Copies each entry's header fields and its elimination rows into model objects, replacing
     * member references by numbers. Each user-defined column is kept as a pair of dimension number
     * and member number, so import can find the dimension again. The two rule-expression columns
     * hold extension field ids and are turned into numbers by getExtFieldNumberById.
     */
    private static List<InvSheetEntry> convertToEntry(long modelId, List<DynamicObject> dyns) {
        List<InvSheetEntry> entryList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dyns)) {
            return entryList;
        }
        for (DynamicObject dyn : dyns) {
            InvSheetEntry entry = new InvSheetEntry();
            entry.setNumber(dyn.getString("number"));
            entry.setName(dyn.getString("name"));
            entry.setJournalType(dyn.getString("journaltype"));
            entry.setLinkCreateType(dyn.getString("linkcreatetype"));
            entry.setBalanceType(dyn.getString("balancetype"));
            entry.setAdjustCatalogNumber(dyn.getString("adjustcatalog.number"));
            entry.setRelationTypeNumber(dyn.getString("relationtype.number"));
            entry.setRemark(dyn.getString("remark"));
            entry.setBillStatus(dyn.getString("billstatus"));
            DynamicObjectCollection invelimtplentry = dyn.getDynamicObjectCollection("invelimtplentry");
            List<InvSheetRow> rows = new ArrayList<>(16);
            for (DynamicObject elimDyn : invelimtplentry) {
                InvSheetRow row = new InvSheetRow();
                row.setDescriction(elimDyn.getString("description"));
                row.setAccountNumber(elimDyn.getString("account.number"));
                row.setChangTpyeNumber(elimDyn.getString("changetype.number"));
                row.setEntity(elimDyn.getString("entitycomb"));
                row.setMycompany(elimDyn.getString("mycompany.number"));
                row.setIntercompany(elimDyn.getString("internalcompany.number"));
                row.setAudittrailNumber(elimDyn.getString("audittrail.number"));
                row.setDatasortNumber(elimDyn.getString("datasource.number"));
                row.setMultigaapNumber(elimDyn.getString("multigaap.number"));
                row.setUserdefined1Number(Pair.onePair(elimDyn.getString("userdefine1.dimension.number"),
                        elimDyn.getString("userdefine1.number")));
                row.setUserdefined2Number(Pair.onePair(elimDyn.getString("userdefine2.dimension.number"),
                        elimDyn.getString("userdefine2.number")));
                row.setUserdefined3Number(Pair.onePair(elimDyn.getString("userdefine3.dimension.number"),
                        elimDyn.getString("userdefine3.number")));
                row.setUserdefined4Number(Pair.onePair(elimDyn.getString("userdefine4.dimension.number"),
                        elimDyn.getString("userdefine4.number")));
                row.setUserdefined5Number(Pair.onePair(elimDyn.getString("userdefine5.dimension.number"),
                        elimDyn.getString("userdefine5.number")));
                row.setUserdefined6Number(Pair.onePair(elimDyn.getString("userdefine6.dimension.number"),
                        elimDyn.getString("userdefine6.number")));
                row.setRuleExprNumber(getExtFieldNumberById(modelId, elimDyn.getString("ruleexpr")));
                row.setRuleExprDeptNumber(getExtFieldNumberById(modelId, elimDyn.getString("ruleexprdept")));
                rows.add(row);
            }
            entry.setRowList(rows);
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * 将分录数据转换为动态对象
     */
    private static List<DynamicObject> convertToEntryDyn(Long extGroupId, Map<String, String> dimFieldMapped,
                                                         List<InvSheetEntry> invSheetEntryList, long tmplId, Long modelId,
                                                         Long sceneId) {
        // Builds one new entry object with a fresh global id for each InvSheetEntry, stamped with
        // model, scenario, owning template and the current user and time. Its elimination rows are
        // filled by resolving member numbers to ids in the target model. Relation type and adjust
        // catalog are resolved afterwards in two batched queries over the numbers collected in
        // this loop.
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(invSheetEntryList)) {
            return result;
        }

        Set<String> adjustCatalogNumbers = new HashSet<>(16);
        Set<String> relationtypeNumbers = new HashSet<>(16);
        Map<String, DynamicObject> entryMaps = new HashMap<>(16);
        for (InvSheetEntry entry : invSheetEntryList) {
            DynamicObject entryDyn = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys");
            long entryId = GlobalIdUtil.genGlobalLongId();
            adjustCatalogNumbers.add(entry.getAdjustCatalogNumber());
            relationtypeNumbers.add(entry.getRelationTypeNumber());
            entryDyn.set("id", entryId);
            String number = entry.getNumber();
            entryDyn.set("number", number);
            entryDyn.set("name", entry.getName());
            entryDyn.set("model", modelId);
            entryDyn.set("scenario", sceneId);
            entryDyn.set("sheettemplate", tmplId);
            entryDyn.set("journaltype", entry.getJournalType());
            entryDyn.set("linkcreatetype", entry.getLinkCreateType());
            entryDyn.set("balancetype", entry.getBalanceType());
            entryDyn.set("remark", entry.getRemark());
            entryDyn.set("billstatus", entry.getBillStatus());
            // User and time are read once per entry, so creator and modifier, and create and
            // modify time, are equal within one entry.
            String userId = RequestContext.get().getUserId();
            entryDyn.set("creator", userId);
            entryDyn.set("modifier", userId);
            Date now = new Date();
            entryDyn.set("createtime", now);
            entryDyn.set("modifytime", now);
            DynamicObjectCollection doc = entryDyn.getDynamicObjectCollection("invelimtplentry");
            int seq = 1;//序号从1开始
            // getRowList is iterated without a null check, so every imported entry is expected to
            // carry a row list, which may be empty.
            for (InvSheetRow row : entry.getRowList()) {
                DynamicObject rowDyn = new DynamicObject(doc.getDynamicObjectType());
                rowDyn.set("seq", seq);
                rowDyn.set("description", row.getDescriction());
                rowDyn.set("account", PaperTmplExpImpHelper.getMemberId(modelId,
                        PresetConstant.ACCOUNT_DIM, row.getAccountNumber()));
                rowDyn.set("changetype", PaperTmplExpImpHelper.getMemberId(modelId,
                        PresetConstant.CHANGETYPE_DIM, row.getChangTpyeNumber()));
                rowDyn.set("entitycomb", row.getEntity());
                // getOrDeafult receives three arguments: whether the model maps this dimension,
                // the id of the row's own member and the id of the fallback member MCNone. Both
                // lookups run whatever the flag is.
                rowDyn.set("mycompany", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.MYCOMPANY_DIM),
                                       PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.MYCOMPANY_DIM, row.getMycompany()),
                                       PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.MYCOMPANY_DIM, "MCNone")));
                rowDyn.set("internalcompany", PaperTmplExpImpHelper.getMemberId(modelId,
                        PresetConstant.INTERNALCOMPANY_DIM, row.getIntercompany()));
                rowDyn.set("audittrail", PaperTmplExpImpHelper.getMemberId(modelId,
                        PresetConstant.AUDITTRIAL_DIM, row.getAudittrailNumber()));
                // Same pattern for the data-source dimension, with Actual as the fallback member.
                rowDyn.set("datasource", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.DATASORT_DIM),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM, row.getDatasortNumber()),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.DATASORT_DIM, "Actual")));
                // Same pattern for the rule dimension, with PRCGAAP as the fallback member.
                rowDyn.set("multigaap", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey(PresetConstant.RULE_DIM),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, row.getMultigaapNumber()),
                        PaperTmplExpImpHelper.getMemberId(modelId, PresetConstant.RULE_DIM, "PRCGAAP")));
                // User-defined members are looked up in the dimension number exported with the
                // row. The fallback is the member named after the dimension mapped to dim1 plus
                // None; a mapped dimension CT, for example, gives CTNone.
                rowDyn.set("userdefine1", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim1"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined1Number().p1,
                                  row.getUserdefined1Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim1"), dimFieldMapped.get("dim1") + "None")));
                rowDyn.set("userdefine2", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim2"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined2Number().p1,
                                  row.getUserdefined2Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim2"), dimFieldMapped.get("dim2") + "None")));
                rowDyn.set("userdefine3", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim3"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined3Number().p1,
                                  row.getUserdefined3Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim3"), dimFieldMapped.get("dim3") + "None")));
                rowDyn.set("userdefine4", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim4"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined4Number().p1,
                                  row.getUserdefined4Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim4"), dimFieldMapped.get("dim4") + "None")));
                rowDyn.set("userdefine5", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim5"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined5Number().p1,
                                  row.getUserdefined5Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim5"), dimFieldMapped.get("dim5") + "None")));
                rowDyn.set("userdefine6", PaperTmplExpImpHelper.getOrDeafult(dimFieldMapped.containsKey("dim6"),
                        PaperTmplExpImpHelper.getMemberId(modelId, row.getUserdefined6Number().p1,
                                  row.getUserdefined6Number().p2), PaperTmplExpImpHelper.getMemberId(modelId,
                                  dimFieldMapped.get("dim6"), dimFieldMapped.get("dim6") + "None")));
                // Rule expressions are resolved only within the template's extension group; a
                // field number found only under another group yields null.
                rowDyn.set("ruleexpr", getRuleExtFieldIdByNum(modelId, extGroupId, row.getRuleExprNumber()));
                rowDyn.set("ruleexprdept", getRuleExtFieldIdByNum(modelId, extGroupId, row.getRuleExprDeptNumber()));
                doc.add(rowDyn);
                seq++;
            }
            result.add(entryDyn);
            entryMaps.put(number, entryDyn);
        }

        // Each batched lookup maps number to id. A number absent from the model is missing from
        // its map, so get returns null and the reference is set empty.
        Map<String, Long> relationTypeMaps = getRelationTypeByNum(modelId, relationtypeNumbers);
        Map<String, Long> adjustCatalogMaps = getAdjustCatalogByNum(modelId, adjustCatalogNumbers);
        invSheetEntryList.forEach(sheetEntry-> {
            String number = sheetEntry.getNumber();
            DynamicObject dy = entryMaps.get(number);
            String relationTypeNumber = sheetEntry.getRelationTypeNumber();
            String adjustCatalogNumber = sheetEntry.getAdjustCatalogNumber();
            // Only non-null numbers are written, and each imported entry is matched back to the
            // object built for it through its entry number in entryMaps.
            if (Optional.ofNullable(relationTypeNumber).isPresent()) {
                dy.set("relationtype", relationTypeMaps.get(relationTypeNumber));
            }
            if (Optional.ofNullable(adjustCatalogNumber).isPresent()) {
                dy.set("adjustcatalog", adjustCatalogMaps.get(adjustCatalogNumber));
            }
        });
        return result;
    }

    /**
     * The literal bn passes through unchanged here and in getRuleExtFieldIdByNum. Any other value
     * is parsed as an id and looked up among extension structure members; an unknown id yields an
     * empty string instead of null.
     */
    private static String getExtFieldNumberById(long modelId, String extFieldId) {
        if ("bn".equals(extFieldId)) {
            return extFieldId;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_structofextend", LongUtil.toLong(extFieldId));
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            return "";
        }
        return node.getNumber();
    }

    /**
     * Finds an extension member by number and returns, as a string, the id of the occurrence whose
     * parent is extGroupId. The main node is checked first, then its share nodes in order, and the
     * first match wins. Returns null when extGroupId is null, the number is unknown or no
     * occurrence sits under that group; bn is returned as is.
     */
    private static String getRuleExtFieldIdByNum(long modelId, Long extGroupId, String extFieldNum) {
        if (extGroupId == null) {
            return null;
        }
        if ("bn".equals(extFieldNum)) {
            return extFieldNum;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                DimEntityNumEnum.EXTENDS.getNumber(), extFieldNum);
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            return null;
        }

        IDNumberTreeNode fieldNode = null;
        // The same field can appear under several groups as shared nodes, each with its own id, so
        // the parent check picks the id that is valid for this template's group.
        if (extGroupId.equals(node.getParent().getId())) {
            fieldNode = node;
        } else if (!CollectionUtils.isEmpty(node.getShareNodes())) {
            for (IDNumberTreeNode shareNode : node.getShareNodes()) {
                if (extGroupId.equals(shareNode.getParent().getId())){
                    fieldNode = shareNode;
                    break;
                }
            }
        }
        if (fieldNode != null) {
            return fieldNode.getId().toString();
        }
        return null;
    }

    /**
     * Copies header fields into the model. The version is rounded half-up to one decimal place and
     * written without an exponent, so 2 becomes 2.0 and 1.25 becomes 1.3; a null version becomes
     * an empty string. This text is the version part of the number_version keys that importTmpls
     * reads.
     */
    private static InvTemplate convertToTemplate(DynamicObject dyn) {
        InvTemplate tmpl = new InvTemplate();
        tmpl.setNumber(dyn.getString("number"));
        tmpl.setName(dyn.getString("name"));
        BigDecimal versionnumber = dyn.getBigDecimal("versionnumber");
        tmpl.setVersionNumber(versionnumber != null
                ? versionnumber.setScale(1, RoundingMode.HALF_UP).toPlainString() : "");
        tmpl.setVersiondescriction(dyn.getString("versiondescription"));
        tmpl.setCount(dyn.getInt("count"));
        tmpl.setExtmodelNumber(dyn.getString("extdimid.number"));
        tmpl.setSpreadType(dyn.getString("spreadtype"));
        tmpl.setSpreadJson(dyn.getString("spreadjson"));
        tmpl.setData(dyn.getString("data"));
        tmpl.setProcessNumber(dyn.getString("process.number"));
        tmpl.setShowType(dyn.getString("showtype"));
        return tmpl;
    }

    /**
     * Creates a new template header with a fresh global id in the given group, catalog and
     * version. The description is a fixed localized import text rather than the exported one. Each
     * imported template starts disabled, with execute order 99999.
     */
    private static DynamicObject convertToTmplDyn(InvTemplate tmpl, Long modelId, Long sceneid, Long catalogId,
                                                  Integer version, Long groupId, Date modelBeginDate) {
        DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmplDyn.set("id", GlobalIdUtil.genGlobalLongId());
        tmplDyn.set("number", tmpl.getNumber());
        tmplDyn.set("name", tmpl.getName());
        tmplDyn.set("group", groupId);
        tmplDyn.set("versionnumber", BigDecimal.valueOf(version));
        tmplDyn.set("versiondescription", ResManager.loadKDString("导入生成", "InvTmplImportExportHelper_3",
                "fi-bcm-business", new Object[0]));
        tmplDyn.set("count", tmpl.getCount());
        tmplDyn.set("extdimid", PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getExtmodelNumber()));
        tmplDyn.set("spreadtype", tmpl.getSpreadType());
        tmplDyn.set("spreadjson", tmpl.getSpreadJson());
        tmplDyn.set("data", tmpl.getData());
        tmplDyn.set("process", PaperTmplExpImpHelper.getMemberId(modelId,
                                  PresetConstant.PROCESS_DIM, tmpl.getProcessNumber()));
        tmplDyn.set("templatecatalog", catalogId);
        tmplDyn.set("model", modelId);
        tmplDyn.set("scenario", sceneid);
        tmplDyn.set("showtype", tmpl.getShowType());
        String userId = RequestContext.get().getUserId();
        tmplDyn.set("creator", userId);
        tmplDyn.set("modifier", userId);
        Date now = new Date();
        tmplDyn.set("createtime", now);
        tmplDyn.set("modifytime", now);
        //生效日期取传入的模型启用开始日期
        tmplDyn.set("effectivedate", modelBeginDate);
        tmplDyn.set("executeorder", new BigDecimal("99999"));
        tmplDyn.set("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());


        // Relation types are matched by number in the target model, and each number found adds one
        // sub-row. validateTmpl has already rejected templates that name unknown types.
        if (!CollectionUtils.isEmpty(tmpl.getInvrelationTypeNumbers())) {
            DynamicObjectCollection doc = tmplDyn.getDynamicObjectCollection("invrelationtype");
            DynamicObjectCollection typeDoc = QueryServiceHelper.query("bcm_invrelatype", "id",
                    new QFilter[]{new QFilter("model", QCP.equals, modelId),
                            new QFilter("number", QCP.in, tmpl.getInvrelationTypeNumbers())});
            for (DynamicObject typeDyn : typeDoc) {
                DynamicObject type = new DynamicObject(doc.getDynamicObjectType());
                type.set("fbasedataid", typeDyn.get("id"));
                doc.add(type);
            }
        }
        return tmplDyn;
    }
    
    /**
     * Looks up a single relation type id and memoises the lookup in the thread cache, keyed by the
     * number followed by the model id. When no type matches, the supplier returns null.
     */
    private static Long getRelationTypeByNum(Long modelId, String typeNum){

        return (Long)ThreadCache.get("RelationTypeId-" + typeNum + modelId, () -> {
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_invrelatype",
                    "id", new QFilter[]{new QFilter("model", QCP.equals, modelId),
                            new QFilter("number", QCP.equals, typeNum)});
            if (dyn != null) {
                return dyn.getLong("id");
            }
            return null;
        });
     
    }

    /**
     * Maps each number found in the model to its id with one query; numbers that are not found are
     * simply absent. Collectors.toMap throws IllegalStateException if the query returns the same
     * number twice.
     */
    private static Map<String, Long> getRelationTypeByNum(Long modelId, Set<String> typeNums){
        DynamicObjectCollection relationtypes = QueryServiceHelper.query("bcm_invrelatype", "id,number",
                new QFilter[]{new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.in, typeNums)});
        Map<String, Long> typeMap = relationtypes.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));

        return typeMap;
    }

    /**
     * Limits the search to the model and to catalogs that are either of the adjust-catalog type or
     * top-level with parent id 0, then to the given numbers. The type code is compared as a
     * string.
     */
    private static Map<String, Long> getAdjustCatalogByNum(Long modelId, Set<String> catalogNums){
        QFilter qFilter1 = new QFilter("model", QCP.equals, modelId);
        QFilter qFilter2 = new QFilter("catalogtype", QCP.equals, TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                .or("parent.id", QCP.equals, 0);
        QFilter qFilter = qFilter1.and(qFilter2);
        DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query("bcm_templatecatalog", "id,number",
                new QFilter[]{qFilter, new QFilter("number", QCP.in, catalogNums)});
        Map<String, Long> catalogMap = adjustCatalogs.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));

        return catalogMap;
    }

    /**
     * Deserializes the file content, validates each template and saves every valid one in one
     * transaction. The result lists successes, failures with their messages, and templates that
     * are added as further versions. Invalid templates are only reported and do not stop the
     * others. Content that cannot be deserialized raises a KDBizException before anything is
     * saved.
     */
    public static PaperTmplImportResult importTmpls(Long modelId, Long sceneid, Long catalogId, String jsonString,
                                                    Map<String, String> numberMap) {
        PaperTmplImportResult result = new PaperTmplImportResult();
        List<InvTemplate> tmpls = new ArrayList<>(16);
        try {
            tmpls = (List<InvTemplate>) ObjectSerialUtil.deSerializedBytes(jsonString);
        } catch (Exception e) {
            log.error("invest template import error.", e);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "InvTmplImportExportHelper_4",
                    "fi-bcm-business", new Object[]{}));
        }
        // numberMap renames templates by keys of the form number_version, so T01_2.0 addresses
        // template T01 at version 2.0; a template without a key keeps its number. Renaming happens
        // before validation and grouping, so a renamed template is grouped under its new number.
        if (numberMap != null && !numberMap.isEmpty()) {
            for (InvTemplate tmpl : tmpls) {
                tmpl.setNumber(numberMap.getOrDefault(String.format("%s_%s", tmpl.getNumber(), tmpl.getVersionNumber()),
                        tmpl.getNumber()));
            }
        }

        List<PaperTmplImportInfo> successTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>(16);
        List<PaperTmplImportInfo> failTmpls = new ArrayList<>(16);
        result.setSuccessTmpls(successTmpls);
        result.setNeedUpdateTmpls(needUpdateTmpls);
        result.setFailTmpls(failTmpls);
        Map<String, List<InvTemplate>> successImportMap = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Each template is validated on its own. Valid ones are grouped by number, so several
        // versions of one number in the file end up in one group.
        for (InvTemplate tmpl : tmpls) {
            String failMsg = validateTmpl(modelId, modelNum, tmpl);
            if (StringUtils.isNotEmpty(failMsg)) {
                failTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(),
                        tmpl.getVersionNumber(), failMsg));
            }else {
                successTmpls.add(new PaperTmplImportInfo(tmpl.getNumber(), tmpl.getLocalName(), tmpl.getVersionNumber()));
                successImportMap.computeIfAbsent(tmpl.getNumber(), k-> new ArrayList<>(16)).add(tmpl);
            }
        }

        // With nothing valid there is nothing to save; the result then holds only failures, or
        // nothing at all for an empty file.
        if (CollectionUtils.isEmpty(successTmpls)) {
            return result;
        }

        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        // Each tuple belongs to a number that already exists under the investment elimination
        // catalog. As buildSaveDocMap reads it, it holds the current maximum version, the group
        // id, a value used for distribution rows and the existing catalog id. Numbers absent from
        // this map are new.
        Map<String, FourTuple<Integer, Long, Long, Long>> updateTmplVersionMap = PaperTmplExpImpHelper.getTmplMaxVersion(
                modelId, TemplateCatalogEnum.INVELIM, successTmpls.stream().map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()));
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> layoutDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);

        for (Map.Entry<String, List<InvTemplate>> kv : successImportMap.entrySet()) {
            List<InvTemplate> tmplList = kv.getValue();

            // A number needs updating when it already exists in the model or appears more than
            // once in the file, since either way versions are appended. These templates also stay
            // in the success list.
            if (updateTmplVersionMap.containsKey(kv.getKey()) || tmplList.size() > 1) {
                needUpdateTmpls.addAll(tmplList.stream().map(e->new PaperTmplImportInfo(e.getNumber(), e.getLocalName(), e.getVersionNumber()))
                        .collect(Collectors.toList()));
            }
            // buildSaveDocMap always returns all five keys, so the gets below never see a null
            // list.
            Map<String, List<DynamicObject>> saveMap = buildSaveDocMap(tmplList, modelId, sceneid, catalogId,
                                                       updateTmplVersionMap.get(kv.getKey()), modelBeginDate);
            tmplDynList.addAll(saveMap.get("tmpl"));
            layoutDynList.addAll(saveMap.get("layout"));
            adjustDynList.addAll(saveMap.get("adjust"));
            tmplSceneDynList.addAll(saveMap.get("tmplScene"));
            distributionDynList.addAll(saveMap.get("distribution"));
        }

        // All five kinds of object are saved in order inside one required transaction. Any failure
        // marks the transaction for rollback and is rethrown as a KDBizException carrying the
        // error text.
        try(TXHandle tx = TX.required("saveInvTemplate")) {
            try {
                SaveServiceHelper.save(tmplDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(layoutDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(adjustDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(tmplSceneDynList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(distributionDynList.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("saveInvTemplate error", t);
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
            }
        }
        return result;
    }

    /**
     * Builds the objects to save for all templates that share one number. Versions continue from
     * the existing maximum: with a maximum of 3 and two templates in the list they get 4 and 5,
     * while a new number gives 1 and 2. All of them share one group id, either the existing one or
     * a freshly generated one.
     */
    private static Map<String, List<DynamicObject>> buildSaveDocMap(List<InvTemplate> tmplList, Long modelId,
                  Long sceneid, Long catalogId, FourTuple<Integer, Long, Long,Long> versionGroupId,Date modelBeginDate) {
        List<DynamicObject> tmplDynList = new ArrayList<>(16);
        List<DynamicObject> layoutDynList = new ArrayList<>(16);
        List<DynamicObject> adjustDynList = new ArrayList<>(16);
        List<DynamicObject> tmplSceneDynList = new ArrayList<>(16);
        List<DynamicObject> distributionDynList = new ArrayList<>(16);
        int version = 0;
        Long groupId = 0L;
        //已有模板，获取相关版本号、分组信息，从当前版本号递增
        if (versionGroupId != null) {
            version = versionGroupId.item1;
            groupId = versionGroupId.item2;
        }
        //若没有分组，新建一个分组；同时建立分组和情景的关系
        if (groupId == 0) {
            groupId = GlobalIdUtil.genGlobalLongId();
                // Without a scenario, no group-scene link is created.
                if (sceneid != null) {
                    tmplSceneDynList.add(PaperTmplExpImpHelper.createTmplSceneDyn(modelId, sceneid, groupId,
                            PaperTemplateTypeEnum.INVELIM));
                }
        }
        //关联维度映射关系
        Map<String, String> dimFieldMapped = PaperTmplExpImpHelper.getDimFieldMapped(modelId);
        for(int i = 0; i < tmplList.size(); i++) {
            version += 1;
            InvTemplate tmpl = tmplList.get(i);
            // Only the first template of a new number keeps the model start date as its effective
            // date. Later versions, and templates added to an existing group, get null. Since the
            // parameter itself is cleared, it stays null for the rest of the loop.
            if (versionGroupId != null || i != 0) {
                modelBeginDate = null;
            }
            // A number that already exists keeps its new versions in the catalog it already uses,
            // whatever catalog was chosen for the import.
            Long newCatalodId = versionGroupId != null ? versionGroupId.item4 : catalogId;
            DynamicObject tmplDyn = convertToTmplDyn(tmpl, modelId, sceneid, newCatalodId, version, groupId, modelBeginDate);
            tmplDynList.add(tmplDyn);
            // Distribution rows are created only for templates that join an existing number, using
            // the tuple's third value.
            if (versionGroupId != null) {
                distributionDynList.addAll(PaperTmplExpImpHelper.createDistributionDyn(modelId, tmplDyn.getLong("id"), versionGroupId.item3));
            }
            // The extension group of the template's extension model scopes the lookup of layout
            // fields and rule expressions below.
            Long extGroupId = IntrTemplateHelper.getGroupIdByExtModelId(PaperTmplExpImpHelper.getExtModelIdByNum(modelId, tmpl.getExtmodelNumber()));
            layoutDynList.addAll(convertToLayoutDyn(extGroupId, tmplDyn.getLong("id"), modelId, tmpl.getFieldLayout()));
            adjustDynList.addAll(convertToEntryDyn(extGroupId, dimFieldMapped, tmpl.getInvSheetEntryList(),
                    tmplDyn.getLong("id"), modelId, sceneid));
        }

        return MapInitHelper.ofMap("tmpl", tmplDynList, "layout", layoutDynList, "adjust", adjustDynList,
                "tmplScene", tmplSceneDynList, "distribution", distributionDynList);
    }

    /**
     * Returns the first failure message in this order: extension model, relation types, process,
     * layout fields, entry row members. Returns null when every check passes. Each message is
     * localized and filled with the missing numbers.
     */
    private static String validateTmpl(Long modelId, String modelNum, InvTemplate tmpl) {
        //校验拓展维模型
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        // This check comes first because the layout check further down reads the extension model
        // id from queryOne and relies on that record existing.
        if (!QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{modelQf,
                new QFilter("number", QCP.equals, tmpl.getExtmodelNumber())})) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的拓展维模型。",
                    "InvTemplateHelper_1", "fi-bcm-business", new Object[0]), tmpl.getExtmodelNumber());
        }

        //校验投资关系类型是否存在
        String notExistInvRelationType = getNotExistNumber("bcm_invrelatype", new QFilter[]{modelQf,
                new QFilter("number", QCP.in, tmpl.getInvrelationTypeNumbers())},"number", tmpl.getInvrelationTypeNumbers());

        // getNotExistNumber drops nulls from the set it receives and returns an empty string when
        // nothing is left, so a template without relation types passes.
        if (!StringUtils.isBlank(notExistInvRelationType)) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的持股类型。",
                    "InvTemplateHelper_2", "fi-bcm-business", new Object[0]), notExistInvRelationType);
        }

        //校验过程
        String notExistProcess = PaperTmplExpImpHelper.getNotExistNumber(modelNum, PresetConstant.PROCESS_DIM,
                Sets.newHashSet(tmpl.getProcessNumber()));
        if (!StringUtils.isBlank(notExistProcess)) {
            return String.format(ResManager.loadKDString("当前体系没有找到编码为[%s]的过程。",
                    "InvTemplateHelper_3", "fi-bcm-business", new Object[0]), notExistProcess);
        }

        //校验单据栏位布局
        if (!CollectionUtils.isEmpty(tmpl.getFieldLayout())) {
            // Layout pairs are checked only by field number, against the fields linked to the
            // extension model; positions are not checked.
            Set<String> fieldNumSet = tmpl.getFieldLayout().stream().map(e->e.p1).collect(Collectors.toSet());
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                    new QFilter[]{modelQf, new QFilter("number", QCP.equals, tmpl.getExtmodelNumber())});
            String notExistFieldNums = getNotExistNumber("bcm_extmodelfield", new QFilter[]{
                    new QFilter("extmodelid", QCP.equals, dyn.getLong("id")),
                            new QFilter("extfield.number", QCP.in, fieldNumSet)},"extfield.number", fieldNumSet);
            if (!StringUtils.isBlank(notExistFieldNums)) {
                return String.format(ResManager.loadKDString("拓展维模型[%1$s]中没有找到编码为[%2$s]的拓展维字段。",
                        "InvTemplateHelper_4", "fi-bcm-business", new Object[0]), tmpl.getExtmodelNumber(), notExistFieldNums);
            }
        }

        //校验分录行
        if (!CollectionUtils.isEmpty(tmpl.getInvSheetEntryList())) {
            // Collects member numbers per dimension number over all rows of all entries, so each
            // dimension is checked once. User-defined columns use the dimension number stored in
            // their pair, so different rows may add different dimensions.
            Map<String, Set<String>> memberNumMap = new HashMap<>(16);
            for (InvSheetEntry entry : tmpl.getInvSheetEntryList()) {
                for (InvSheetRow row : entry.getRowList()) {
                    memberNumMap.computeIfAbsent(PresetConstant.ACCOUNT_DIM, k-> new HashSet<>(16)).add(row.getAccountNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.CHANGETYPE_DIM, k-> new HashSet<>(16)).add(row.getChangTpyeNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.AUDITTRIAL_DIM, k-> new HashSet<>(16)).add(row.getAudittrailNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.DATASORT_DIM, k-> new HashSet<>(16)).add(row.getDatasortNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.RULE_DIM, k-> new HashSet<>(16)).add(row.getMultigaapNumber());
                    memberNumMap.computeIfAbsent(PresetConstant.MYCOMPANY_DIM, k-> new HashSet<>(16)).add(row.getMycompany());
                    memberNumMap.computeIfAbsent(PresetConstant.INTERNALCOMPANY_DIM, k-> new HashSet<>(16)).add(row.getIntercompany());
                    memberNumMap.computeIfAbsent(row.getUserdefined1Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined1Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined2Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined2Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined3Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined3Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined4Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined4Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined5Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined5Number().p2);
                    memberNumMap.computeIfAbsent(row.getUserdefined6Number().p1, k-> new HashSet<>(16)).add(row.getUserdefined6Number().p2);
                }
            }

            for (Map.Entry<String, Set<String>> kv : memberNumMap.entrySet()) {
                // A user-defined column exported without a dimension number gives a null key,
                // which HashMap accepts; that key is skipped here.
                if (kv.getKey() == null) {
                    continue;
                }
                // Dimensions are visited in HashMap order and the first non-blank message is
                // returned, so when several dimensions fail, which one is reported is not fixed.
                String errorMsg = PaperTmplExpImpHelper.getErrorMsg(modelNum, kv.getKey(), kv.getValue());
                if (!StringUtils.isBlank(errorMsg)) {
                    return errorMsg;
                }
            }
        }
        return null;
    }

    /**
     * 不存在的维值集合
     *
     * @param entityName
     *         实体名称
     * @param qFilters
     *         查询条件
     * @param numberField
     *         对应编码字段名
     * @param numbers
     *         编码集合
     * @return 不存在的编码，以逗号分隔
     */
    private static String getNotExistNumber(String entityName, QFilter[] qFilters, String numberField, Collection<String> numbers) {
        //排除空值
        if (numbers != null) {
            // removeIf changes the caller's collection itself, dropping nulls before they reach
            // the IN filter and the result.
            numbers.removeIf(Objects::isNull);
        }
        // 入参集合为空时返回空串
        if (numbers == null || numbers.isEmpty()) {
            return "";
        }
        // 查询实体存在的编码集合
        DynamicObjectCollection doc = QueryServiceHelper.query(entityName, "id," + numberField, qFilters);
        // Numbers A, B and C with only A and C stored give B. When several are missing, the
        // comma-joined order follows a HashSet and is not fixed.
        Set<String> numberSet = doc.stream().map(e -> e.getString(numberField)).collect(Collectors.toSet());
        // 返回不存在的编码
        return String.join(",", numbers.stream().filter(e -> !numberSet.contains(e)).collect(Collectors.toSet()));
    }


}
