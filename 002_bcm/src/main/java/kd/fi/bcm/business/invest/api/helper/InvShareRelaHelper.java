/*
 * Validates batches of equity-relation records between a shareholder and an investee company, and
 * optionally saves them to bcm_invsharerela. save builds one new object per DTO, and field
 * validators fill it in one by one. It then rejects duplicates within the batch and groups the
 * objects by share case and investee company. Each group is checked against rows already stored:
 * investment-date order, at most one controlling shareholder, and a total share scale of no more
 * than 100. doSave writes the new and the re-checked existing rows in one transaction.
 * testInvRelaMsService sends one DTO through the microservice entry point instead of calling save
 * directly.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvResultDTO;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvShareRelaConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 股权关系表 - 对外工具类
 */
public class InvShareRelaHelper {
    /**
     * One static watch logger is shared by every call; save starts the watch and closes it with
     * infoEnd.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvShareRelaHelper.class);

    /**
     * 股权关系表
     */
    public static InvResultDTO save(List<InvShareRelaDTO> dtoList) {
        // Starts as a success with an empty message and is swapped for a fail result in the catch
        // block, so validation errors come back as a result object rather than as a thrown
        // exception.
        InvResultDTO result = InvResultDTO.success("");
        log.startWatch();
        log.info(String.format("InvShareRelaHelper.save  request  param:%s", ObjectSerialUtil.toJson(dtoList)));
        try {
            // An empty list returns success from inside the try, so the closing infoEnd log line
            // is not written for it.
            if (dtoList.isEmpty()) {
                return result;
            }
            // Each pair keeps the caller's DTO next to the object built from it, because the later
            // group checks need the raw DTO values (control flag, share scale, error text) as well
            // as the resolved ids.
            List<Pair<InvShareRelaDTO, DynamicObject>> dataPairs = new ArrayList<>(16);
            //数据唯一性的前置校验
            Set<String> uniKey = new HashSet<>(16);
            // DTOs are processed in list order, and the first one that fails any check throws out
            // of the forEach. The catch then turns it into a fail result and nothing in the batch
            // is saved.
            dtoList.forEach(invShareRelaDTO -> {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
                // Required fields are checked before any lookup, so a missing model id or code
                // fails with a clear message rather than inside a query.
                validMustInput(invShareRelaDTO);
                // The current time and user are read once per DTO and stamped as both the creator
                // and the modifier of the new object.
                Date now = TimeServiceHelper.now();
                final long currUserId = RequestContext.get().getCurrUserId();
                dy.set("creatorid", currUserId);
                dy.set("createtime", now);
                dy.set("modifierid", currUserId);
                dy.set("modifytime", now);
                dy.set("remark", invShareRelaDTO.getRemark());

                // The order matters: validModel fills "model", validInvestedCompany fills
                // "investeecompany", validInvDate fills the day-truncated "investdate" and
                // validShareCase fills "sharecase". The grouping and the database query below read
                // all four from the object.
                validModel(invShareRelaDTO, dy);
                validInvestedCompany(invShareRelaDTO, dy);
                validShareHolder(invShareRelaDTO, dy);
                validInvChangeType(invShareRelaDTO, dy);
                validInvDate(invShareRelaDTO, dy);
                validInvAmount(invShareRelaDTO, dy);
                validShareScale(invShareRelaDTO, dy);
                validShareCase(invShareRelaDTO, dy);
                // The key compares the date at day precision, so two DTOs with the same
                // shareholder and investee on the same day but at different times collide. For
                // example, codes S1 and C1 on one day both give "S1|C1|<day>", and the second one
                // throws.
                if (uniKey.add(getUniKey(invShareRelaDTO))) {
                    dataPairs.add(Pair.onePair(invShareRelaDTO, dy));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位+被投资单位+投资日期组合已存在，不能重复新增。", "InvShareRelaHelper_1", "fi-bcm-business", new Object[0]),
                            getErrorMessage(invShareRelaDTO)));
                }
            });
            // Collects the new objects of every group plus the existing rows loaded for them; this
            // becomes the full set handed to doSave.
            Set<DynamicObject> needSaveDatas = new HashSet<>(16);
            //按权益方案、被投资单位分组校验
            Map<Long, Map<Long, List<Pair<InvShareRelaDTO, DynamicObject>>>> groupData = dataPairs.stream()
                    .collect(Collectors.groupingBy(e1 -> e1.p2.getLong("sharecase"), Collectors.groupingBy(f -> f.p2.getLong("investeecompany.id"))));
            // Groups are keyed first by share-case id and then by investee-company id. Each inner
            // list is checked against the stored relations of that one investee under that one
            // share case.
            groupData.forEach((sharecaseId, pairsMap) -> {
                pairsMap.forEach((investeecompanyId, pairList) -> {
                    needSaveDatas.addAll(validInvRelaFromDb(pairList));
                });
            });
            // Only the first DTO's save flag decides whether anything is persisted; null or false
            // means validate only. The first DTO's model id is also used for the change-status
            // update in doSave.
            if (dtoList.get(0).getSaveFlag() != null && dtoList.get(0).getSaveFlag()) {
                doSave(dtoList.get(0).getModelId(), needSaveDatas);
            }
        } catch (Exception e) {
            // Only the exception message is logged and returned to the caller; the stack trace is
            // not kept here.
            log.error(String.format("InvShareRelaHelper.save request error:%s", e.getMessage()));
            result = InvResultDTO.fail(e.getMessage());
        }
        log.infoEnd(String.format("InvShareRelaHelper.save request result:%s", ObjectSerialUtil.toJson(result)));
        return result;
    }

    /**
     * 获取唯一key值
     * 投资单位 + 被投资单位 + 投资日期
     */
    private static String getUniKey(InvShareRelaDTO dto) {

        // Builds "shareholder|investee|yyyy-MM-dd". A null date would give an empty last segment,
        // but in save validMustInput has already rejected null dates.
        return String.format("%s|%s|%s",
                dto.getShareHolderNum()
                , dto.getInvesteeCompanyNum()
                , dto.getInvestDate() == null ? "" : DateTimeUtils.format(dto.getInvestDate(), "yyyy-MM-dd"));
    }

    /**
     * 同一个投资单位 + 被投资单位 的股权关系 分组 最大投资日期的关系
     * 且上一次关系的投资日期 小于当前导入日期
     */
    private static Set<DynamicObject> validInvRelaFromDb(List<Pair<InvShareRelaDTO, DynamicObject>> pairList) {
        // Returns the new objects of the group together with the stored relations of the same
        // investee, all of which have passed the control and share-scale checks.
        Set<DynamicObject> result = new HashSet<>(16);
        if (pairList == null || pairList.isEmpty()) {
            return result;
        }
        // The query takes model, share case and investee from the first pair only; the share case
        // and investee are the same for every pair in a group.
        DynamicObject[] relations = selectRelationFromDB(pairList.get(0).p2);
        // Starts with the new objects; the stored rows are appended after the per-pair date
        // checks.
        List<DynamicObject> allRelations = pairList.stream().map(e -> e.p2).collect(Collectors.toList());
        pairList.forEach(p -> {
            InvShareRelaDTO invShareRelaDTO = p.p1;
            DynamicObject newDy = p.p2;
            // The control flag is stored as the string "1" or "0". By default the change scale is
            // the full new share scale, which is kept when the shareholder has no stored relation
            // for this investee.
            newDy.set("iscontrol", invShareRelaDTO.isIscontrol() ? "1" : "0");
            newDy.set("changescale", invShareRelaDTO.getShareScale());
            if (relations != null && relations.length > 0) {
                // Stored rows are grouped by shareholder number, and for each shareholder only the
                // row with the latest investment date is kept. The map is rebuilt for each pair
                // and compares only against stored rows, not against other new rows in the batch.
                Map<String, Optional<DynamicObject>> maxDateGroup = Arrays.stream(relations).collect(Collectors.groupingBy(InvShareRelaService::getShareholderNumber, Collectors.maxBy(Comparator.comparing(dy -> dy.getDate("investdate")))));
                if (maxDateGroup.containsKey(invShareRelaDTO.getShareHolderNum())) {
                    Optional<DynamicObject> objectOptional = maxDateGroup.get(invShareRelaDTO.getShareHolderNum());
                    if (objectOptional.isPresent()) {
                        // Both dates are truncated to the day. The same day counts as a duplicate,
                        // an earlier new date is rejected, and a later new date makes the change
                        // scale a delta against the latest stored row.
                        Date oldDate = DateTimeUtils.truncateDate(objectOptional.get().getDate("investdate"));
                        Date newDate = DateTimeUtils.truncateDate(newDy.getDate("investdate"));
                        if (oldDate != null && newDate != null) {
                            if (oldDate.equals(newDate)) {
                                throw new KDBizException(
                                        String.format(ResManager.loadKDString("%s投资单位+被投资单位+投资日期组合已存在，不能重复新增。", "InvShareRelaHelper_1", "fi-bcm-business", new Object[0])
                                                , getErrorMessage(invShareRelaDTO)));
                            } else {
                                //判断投资日期 是否小于 该投资单位已有的最大投资日期
                                if (oldDate.after(newDate)) {
                                    throw new KDBizException(getErrorMessage(invShareRelaDTO)
                                            + String.format(ResManager.loadKDString("投资日期不能小于该投资单位已有的最大投资日期[%1$s]。", "InvShareRelaHelper_2", "fi-bcm-business", new Object[0])
                                            , DateTimeUtils.format(objectOptional.get().getDate("investdate"), "yyyy-MM-dd")));
                                } else {
                                    // Example: a latest stored share scale of 30 and a new share
                                    // scale of 45 give a change scale of 15; a drop to 20 gives
                                    // -10.
                                    newDy.set("changescale", invShareRelaDTO.getShareScale().subtract(objectOptional.get().getBigDecimal("sharescale")));
                                }
                            }
                        }
                    }
                }
            }
        });
        // Stored rows join the new ones so that the control count and the scale total below cover
        // the investee's whole shareholding, not just this batch.
        if (relations != null && relations.length > 0) {
            allRelations.addAll(Arrays.asList(relations));
        }
        // The service groups the combined rows and supplies, for each period it checks, a count of
        // controlling shareholders and a sum of share scales to the two callbacks. Either callback
        // throws to reject the whole batch, and getCheckingDate supplies the period shown in the
        // message.
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(allRelations, (shareholderConfigMap, calculateUtil) -> {
            InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap, calculateUtil, controlSum -> {
                // More than one controlling shareholder in a checked period is rejected; zero or
                // one passes.
                if (controlSum > 1) {
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("被投资单位【%1$s】第【%2$s】期存在多个控制股东，请修改成一个，关注是否受已有的股权关系影响。",
                                            "InvShareRelaHelper_28", "fi-bcm-business", new Object[0]),
                                    pairList.get(0).p1.getInvesteeCompanyNum(), investDate
                            )
                    );
                }
            }, shareScaleSum -> {
                // The check is true only when the sum is strictly greater than 100. So 60 + 40 =
                // 100 passes, while 60 + 40.5 = 100.5 fails.
                if (new BigDecimal("100").compareTo(shareScaleSum) < 0) {
                    String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("被投资单位【%1$s】第【%2$s】期的投资比例总额超过100%%，请修改，关注是否受已有的股权关系影响。",
                                            "InvShareRelaHelper_29", "fi-bcm-business", new Object[0]),
                                    pairList.get(0).p1.getInvesteeCompanyNum(), investDate)
                    );
                }
            });
        });
        // Stored rows are returned as well. They carry nonzero ids, so doSave sends them through
        // the update path together with the new inserts.
        result.addAll(allRelations);
        return result;
    }


    /**
     * 查询同一体系、权益方案下该被投资单位已有的股权关系
     *
     * @param invShareRela 待校验的股权关系
     */
    private static DynamicObject[] selectRelationFromDB(DynamicObject invShareRela) {
        // The isolation filter limits rows by model and share case, and the investee condition
        // narrows them to the one company being checked.
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(invShareRela.getLong("model"), invShareRela.getLong("sharecase"));
        qfBuilder.and("investeecompany", "=", invShareRela.getLong("investeecompany.id"));
        // The loaded rows are later saved back as updates and read for shareholder number,
        // investment date and share scale, so this field list decides what those objects carry.
        String selectProperties = new StringJoiner(",")
                .add(String.join(",", InvShareRelaConstant.uniqueCombo()))
                .add(String.join(",", InvShareRelaConstant.otherUpdateField()))
                .add("id").add("changescale").add("creatorid").add("createtime")
                .toString();
        return InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder);
    }

    /**
     * 校验权益方案编码，为空时取默认方案
     */
    private static void validShareCase(InvShareRelaDTO dto, DynamicObject dy) {
        // A blank share-case code falls back to the "defaultInvest" case of the same model.
        String shareCaseNum = StringUtils.isEmpty(dto.getShareCaseNum()) ? "defaultInvest" : dto.getShareCaseNum();
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.add("number", "=", shareCaseNum);
        // The share case must exist under the DTO's model; only its id is copied onto the new
        // object.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number", qf.toArray());
        if (dynamicObject == null) {
            String msg = ResManager.loadKDString("%1$s权益方案编码不正确。", "InvShareRelaHelper_3", "fi-bcm-business", new Object[0]);
            throw new KDBizException(String.format(msg, getErrorMessage(dto)));
        } else {
            dy.set("sharecase", dynamicObject.getLong("id"));
        }
    }

    /**
     * Builds the message prefix "shareholder - investee - change type - date :" that every
     * validation error starts with; a null date leaves the last part empty.
     */
    private static String getErrorMessage(InvShareRelaDTO dto) {
        return String.format("%s - %s - %s - %s :",
                dto.getShareHolderNum()
                , dto.getInvesteeCompanyNum()
                , dto.getInvChangeTypeNum()
                , dto.getInvestDate() == null ? "" : DateTimeUtils.format(dto.getInvestDate(), "yyyy-MM-dd"));
    }

    /**
     * 校验必填项
     */
    private static void validMustInput(InvShareRelaDTO dto) {
        //模型
        if (dto.getModelId() == null) {
            // The checks run in a fixed order, and only the first missing or invalid field is
            // reported for a DTO.
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //币别
        if (StringUtils.isEmpty(dto.getHolderCurrencyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资币别编码不能为空。", "InvShareRelaHelper_5", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //被投资单位
        if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位不能为空。", "InvShareRelaHelper_6", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //投资单位
        if (StringUtils.isEmpty(dto.getShareHolderNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码不能为空。", "InvShareRelaHelper_7", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //投资单位与被投资单位一致 校验
        if (Objects.equals(dto.getInvesteeCompanyNum(), dto.getShareHolderNum())) {
            // Shareholder and investee are compared by their raw codes with exact equality, so a
            // relation of a company to itself is rejected before any lookup.
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位不能与被投资单位相同。", "InvShareRelaHelper_8", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //变更类型
        if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不能为空。", "InvShareRelaHelper_9", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //投资日期
        if (dto.getInvestDate() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资日期不能为空。", "InvShareRelaHelper_10", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //是否达成控制
        if (dto.isIscontrol() == null) {
            // The control flag is a Boolean object here, and null is rejected so that the later
            // "1"/"0" conversion never meets a null.
            throw new KDBizException(String.format(ResManager.loadKDString("%s是否达成控制不能为空。", "InvShareRelaHelper_11", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        //备注
        if (dto.getRemark() != null && dto.getRemark().length() > 200) {
            // The remark is limited by Java string length, so 200 characters pass and 201 fail.
            throw new KDBizException(String.format(ResManager.loadKDString("%s备注长度超过200字符。", "InvShareRelaHelper_12", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }

    }

    /**
     * 0~100%
     */
    private static void validShareScale(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getShareScale() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // The range 0 to 100 is inclusive at both ends. The decimal places are counted by
        // BigDecimal.scale(), so trailing zeros count: "12.50" has scale 2, and a value with 16
        // decimal places is rejected.
        if (dto.getShareScale().compareTo(new BigDecimal("100")) <= 0 && dto.getShareScale().compareTo(BigDecimal.ZERO) >= 0) {
            if (dto.getShareScale().scale() > 15) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s期末持股比例的小数不能超过15位。", "InvShareRelaHelper_14", "fi-bcm-business", new Object[0]),
                        getErrorMessage(dto)));
            }
            dy.set("sharescale", dto.getShareScale());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s期末持股比例必须在0~100%%之间。", "InvShareRelaHelper_13", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
    }

    private static void validInvAmount(InvShareRelaDTO dto, DynamicObject dy) {
        // A missing amount is stored as zero rather than rejected. A false result from
        // checkAmountOutOfRange is treated as out of range.
        BigDecimal amount = dto.getInvestAmount() == null ? BigDecimal.ZERO : dto.getInvestAmount();
        if (!InvestUtils.checkAmountOutOfRange(amount)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s投资金额数值越界,精度应为[17,4]。", "InvShareRelaHelper_15", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        dy.set("investamount", amount);
    }

    private static void validInvDate(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getInvestDate() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资日期不能为空。", "InvShareRelaHelper_10", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // The date is stored truncated to the day, which matches the day-level uniqueness key and
        // the day-level comparison against stored rows.
        dy.set("investdate", DateTimeUtils.truncateDate(dto.getInvestDate()));
    }

    /**
     * Splits the objects by id: 0 marks a new object built in save, and any other id marks a row
     * loaded from the database. Updates are saved before inserts, and the investment change status
     * is then refreshed for every object, all inside one transaction.
     */
    public static DynamicObject[] doSave(Long modelId, Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            if (datum.getLong("id") == 0) {
                //id为0说明需要新增数据
                addNew.add(datum);
            } else {
                update.add(datum);
            }
        }
        // try-with-resources closes the transaction handle on every path. Any failure in either
        // save or in the status update marks it for rollback and is rethrown to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
                DynamicObject[] dynamicObjects = data.toArray(new DynamicObject[0]);
                //更新投资变更状态
                InvestUtils.updateInvChangeStatus(modelId, dynamicObjects);
                return dynamicObjects;
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }

    private static void validInvChangeType(InvShareRelaDTO dto, DynamicObject dy) {
        if (StringUtils.isEmpty(dto.getInvChangeTypeNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不能为空。", "InvShareRelaHelper_9", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // Change types are looked up by code within the DTO's model, and only the matching id is
        // stored on the new object.
        Map<String, ChangeTypeModel> changetypeMap = InvestServiceHelper.getInvChangetypeModel(dto.getModelId());
        if (changetypeMap.containsKey(dto.getInvChangeTypeNum())) {
            dy.set("invchangetype", changetypeMap.get(dto.getInvChangeTypeNum()).getId());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("%s变更类型编码不正确。", "InvShareRelaHelper_18", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
    }

    /**
     * 校验投资单位
     */
    private static void validShareHolder(InvShareRelaDTO dto, DynamicObject dy) {
        if (StringUtils.isEmpty(dto.getShareHolderNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码不能为空。", "InvShareRelaHelper_7", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // "ICNone" is rejected by name before the lookup, even if a member with that code exists
        // in the model.
        if ("ICNone".equals(dto.getShareHolderNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码需要为正确的往来组织编码。", "InvShareRelaHelper_19", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.and("number", "=", dto.getShareHolderNum());
        // The shareholder must exist as an intercompany member of the model. A new object holding
        // only its id and number is built to serve as the reference value.
        DynamicObject icDy = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,name", qf.toArray());
        if (icDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位编码需要为正确的往来组织编码。", "InvShareRelaHelper_19", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        DynamicObject hoderIcDy = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
        hoderIcDy.set("id", icDy.getLong("id"));
        hoderIcDy.set("number", icDy.getString("number"));

        if (StringUtils.isEmpty(dto.getHolderCurrencyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资币别编码不能为空。", "InvShareRelaHelper_20", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // The currency is resolved through the model's number, and an id of -1 from the lookup is
        // treated as not found.
        IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(dto.getModelId()), dto.getHolderCurrencyNum());
        if (currencyMember.getId() == -1) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s投资币别编码不正确。", "InvShareRelaHelper_21", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        QFBuilder qf2 = new QFBuilder("model", "=", dto.getModelId());
        qf2.add("number", "=", dto.getShareHolderNum());
        qf2.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
        // The shareholder is also looked up as a real-storage entity member. When one is found it
        // must be an independent company, and if it is an internal organization its own currency
        // must equal the imported currency. When none is found these checks are skipped.
        DynamicObject shareHolderDy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isinnerorg,isindependentorg,currency.id,currency.number", qf2.toArray());
        if (shareHolderDy != null) {
            if (!shareHolderDy.getBoolean("isindependentorg")) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s投资单位必须为必须为独立法人公司。", "InvShareRelaHelper_22", "fi-bcm-business", new Object[0]),
                        getErrorMessage(dto)));
            }
            if (shareHolderDy.getBoolean("isinnerorg") && !Objects.equals(shareHolderDy.getString("currency.number"), dto.getHolderCurrencyNum())) {
                throw new KDBizException(getErrorMessage(dto)
                        + String.format(ResManager.loadKDString("投资单位为内部组织，币别应为[%1$s]，而导入的币别是[%2$s]。", "InvShareRelaHelper_23", "fi-bcm-business", new Object[0]),
                        shareHolderDy.getString("currency.number"), dto.getHolderCurrencyNum()));
            }
        }
        // isout is true only when an entity member was found and its isinnerorg flag is set;
        // otherwise it is false.
        dy.set("isout", shareHolderDy != null && shareHolderDy.getBoolean("isinnerorg"));
        dy.set("shareholder", hoderIcDy);
        dy.set("holderec", currencyMember.getId());
    }

    /**
     * 校验被投资单位
     */
    private static void validInvestedCompany(InvShareRelaDTO dto, DynamicObject dy) {
        // Users with root permission on the model skip the write-permission check on the investee;
        // all other users must hold write permission on it.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), dto.getModelId().toString());
        if (StringUtils.isEmpty(dto.getInvesteeCompanyNum())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位不能为空。", "InvShareRelaHelper_6", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        QFBuilder qf = new QFBuilder("model", "=", dto.getModelId());
        qf.add("number", "=", dto.getInvesteeCompanyNum());
        qf.add("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
        // The investee must be a real-storage entity member of the model and an independent
        // company.
        DynamicObject investeeCompanyDy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isindependentorg,currency.number", qf.toArray());
        if (investeeCompanyDy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位编码不正确。", "InvShareRelaHelper_24", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        if (!investeeCompanyDy.getBoolean("isindependentorg")) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s被投资单位必须为必须为独立法人公司。", "InvShareRelaHelper_25", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        Set<Long> writePermOrgIds = new HashSet<>(16);
        // 非admin用户校验被投资单位的写权限
        if (!adminUserBol) {
            long dimensionId = MemberReader.getDimensionIdByNum(dto.getModelId(), PresetConstant.ENTITY_DIM);
            // Only the investee's id is passed, so the returned set either contains it or is
            // empty.
            writePermOrgIds = PermissionServiceImpl.getInstance(dto.getModelId()).matchWritePermMembers(dimensionId, "bcm_entitymembertree", Lists.newArrayList(investeeCompanyDy.getLong("id")));
        }
        if (!adminUserBol && !writePermOrgIds.contains(investeeCompanyDy.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s您对被投资单位无写权限。", "InvShareRelaHelper_26", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // A new object holding only the investee's id and number is used as the reference. Its id
        // is what save groups on, through "investeecompany.id".
        DynamicObject invCompany = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        invCompany.set("id", investeeCompanyDy.getLong("id"));
        invCompany.set("number", investeeCompanyDy.getString("number"));
        dy.set("investeecompany", invCompany);
        // The investee's currency is optional: it is set only when the entity has one and the
        // model can resolve it, and otherwise the field is left unset without an error.
        if (StringUtils.isNotEmpty(investeeCompanyDy.getString("currency.number"))) {
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(dto.getModelId()), investeeCompanyDy.getString("currency.number"));
            if (currencyNode.getId() != -1) {
                dy.set("invcompanycurrency", currencyNode.getId());
            }
        }
    }

    private static void validModel(InvShareRelaDTO dto, DynamicObject dy) {
        if (dto.getModelId() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系不能为空。", "InvShareRelaHelper_4", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        // The model id must match an existing bcm_model record, and it is copied onto the new
        // object for the later isolation query.
        if (!QueryServiceHelper.exists("bcm_model", dto.getModelId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s体系参数传入有误。", "InvShareRelaHelper_27", "fi-bcm-business", new Object[0]),
                    getErrorMessage(dto)));
        }
        dy.set("model", dto.getModelId());
    }

    /**
     * Builds one DTO with the save flag set, serializes it as a one-element JSON list, and calls
     * addInvShareRela on InvestMsService in the fi/bcm application. The JSON reply is parsed back
     * into a result object, and any failure of the remote call is thrown as a checked exception.
     */
    public static InvResultDTO testInvRelaMsService(Long modelId, String shareHolderNum, String investeeCompanyNum,
                                                    String invChangeTypeNum, Boolean isControl, BigDecimal shareScale,
                                                    Date investDate, BigDecimal investAmount,
                                                    String holderCurrencyNum, String shareCaseNum, String remark) throws Exception {
        InvShareRelaDTO dto = new InvShareRelaDTO();
        dto.setSaveFlag(true);
        dto.setModelId(modelId);
        dto.setShareHolderNum(shareHolderNum);
        dto.setInvesteeCompanyNum(investeeCompanyNum);
        dto.setInvChangeTypeNum(invChangeTypeNum);
        dto.setIscontrol(isControl);
        dto.setShareScale(shareScale);
        dto.setInvestDate(investDate);
        dto.setInvestAmount(investAmount);
        dto.setHolderCurrencyNum(holderCurrencyNum);
        dto.setShareCaseNum(shareCaseNum);
        dto.setRemark(remark);

        List<InvShareRelaDTO> list = new ArrayList<>(16);
        list.add(dto);
        String param = JSONUtils.toString(list);
        String s = (String) MsServiceHelper.invokeService("fi", "bcm", "InvestMsService", "addInvShareRela", new Object[]{param});
        return JSONUtils.cast(s, InvResultDTO.class);
    }

}
