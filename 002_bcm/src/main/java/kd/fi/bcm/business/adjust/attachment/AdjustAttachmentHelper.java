/*
 * Manages attachment rows in bos_attachment that belong to report adjustments, linked through the
 * string field fInterID and the bill type bcm_rptadjust. copyAttachment first asks
 * getAttachmentSrcAdjust which adjustment actually owns each source's attachments, following share
 * entries recursively and linkage sources. It then clones those owner attachments onto the
 * caller's target adjustments. moveAttachment repoints existing rows to a new adjustment instead
 * of copying them, and clearAttachment deletes rows by adjustment id. Copying and clearing run in
 * a new transaction and log errors instead of rethrowing them.
 */
package kd.fi.bcm.business.adjust.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description:调整附件处理
 */
public class AdjustAttachmentHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustAttachmentHelper.class);

    private static final String BOS_ATTACHMENT = "bos_attachment";

    /**
     * fInterID stores the owning adjustment id as a string, so ids are converted with toString
     * before they are filtered or compared.
     */
    private static final String FINTERID = "fInterID";

    /**
     * 根据源操作主表与目标操作主表数据映射，复制附件
     */
    public static void copyAttachment(Map<Long, Long> src2tarAdjustMap){
        if(!CollectionUtils.isEmpty(src2tarAdjustMap)){
            // Each source adjustment maps to the adjustment whose attachments it uses. For
            // example, source 10 shared from 7 gives 10->7, so attachments are loaded for owner 7.
            Map<Long, Long> attachmentSrcAdjust = getAttachmentSrcAdjust(src2tarAdjustMap.keySet());
            try (TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
                // All fields of the attachment entity are selected so the clones carry every
                // column value.
                String selectFields = String.join(",", EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT).getAllFields().keySet());
                QFilter qf = new QFilter(FINTERID, QCP.in,attachmentSrcAdjust.values().stream().map(Object::toString).collect(Collectors.toSet()))
                        .and("fBillType", QCP.equals,"bcm_rptadjust");
                DynamicObject[] attachmentCols = BusinessDataServiceHelper.load(BOS_ATTACHMENT, selectFields, qf.toArray());
                if(attachmentCols!=null){
                    // One global id per call, combined with the running list size, gives each
                    // clone in the batch its own fnumber, such as rc-upload-copy-<gid>-0 and
                    // rc-upload-copy-<gid>-1.
                    long gid = GlobalIdUtil.genGlobalLongId();
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    List<DynamicObject> copyList = new ArrayList<>(attachmentCols.length);
                    for(int i=0; i< attachmentCols.length;i++){
                        // The loop scans every entry, so when two sources resolve to the same
                        // owner, that owner's attachment is cloned once for each source.
                        for(Map.Entry<Long, Long> entry : attachmentSrcAdjust.entrySet()){
                            if(!entry.getValue().toString().equals(attachmentCols[i].getString(FINTERID))){
                                continue;
                            }
                            DynamicObject clone = (DynamicObject) cloneUtils.clone(attachmentCols[i].getDataEntityType(), attachmentCols[i]);
                            // Resolves each copy's new owner: every adjustment that resolved to the
                            // attachment owner id gets its own copy, pointed at that adjustment's
                            // target from the caller's map.
                            clone.set(FINTERID, src2tarAdjustMap.get(entry.getKey())+"");
                            clone.set("fnumber", String.format("rc-upload-copy-%s-%s", gid, copyList.size()));
                            copyList.add(clone);
                        }
                    }
                    SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Errors are logged and not rethrown, so the caller gets no signal that the copy
                // failed.
                log.error(e);
            }
        }
    }

    /**
     * Repoints the attachments of the given adjustment ids to tarElimId in a new transaction. A
     * null or empty set does nothing.
     */
    public static void moveAttachment(Set<String> srcElimIds, String tarElimId){
        if(!CollectionUtils.isEmpty(srcElimIds)){
            PlatUtil.executeWithTXNew(tx -> {
                QFilter qf = new QFilter(FINTERID, QCP.in,srcElimIds)
                        .and("fBillType", QCP.equals,"bcm_rptadjust");
                String selectFields = String.join(",", EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT).getAllFields().keySet());
                DynamicObject[] attachmentCols = BusinessDataServiceHelper.load(BOS_ATTACHMENT, selectFields, qf.toArray());
                if(attachmentCols!=null){
                    Arrays.stream(attachmentCols).forEach(t->t.set(FINTERID, tarElimId));
                    SaveServiceHelper.save(attachmentCols);
                }
            });
        }
    }

    /**
     * 返回 调整id : 附件所属调整id
     */
    public static Map<Long,Long> getAttachmentSrcAdjust(Collection<Long> adjustIds){
        Map<Long,Long> resMap = new HashMap<>(16);
        // Any adjustment that is neither share-sourced nor source-linkage keeps its own id as its
        // attachment owner.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_rptadjust", "id,shareentry.shareadjust,linkagelinksource,entrysource",
                new QFilter[]{new QFilter("id",QCP.in,adjustIds)});
        if(dys!=null){
            Map<Long,List<Long>> sharAdjustIds = new HashMap<>(10);
            for(DynamicObject dy: dys ){
                long adjustId = dy.getLong("id");
                String entrySource = dy.getString("entrysource");
                if(ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource)||ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(entrySource)){
                    // Share-sourced adjustments take the first shareentry row's shareadjust as
                    // owner and are grouped under it, so that owner can itself be resolved further
                    // below.
                    adjustId =dy.getDynamicObjectCollection("shareentry").get(0).getLong("shareadjust.id");
                    sharAdjustIds.computeIfAbsent(adjustId, key -> new ArrayList<>()).add(dy.getLong("id"));
                }else if(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrySource)){
                    // Source-linkage adjustments point straight at linkagelinksource with no
                    // further lookup.
                    adjustId = dy.getLong("linkagelinksource");
                }
                resMap.put(dy.getLong("id"), adjustId);
            }
            // 分摊来源的调整可能仍有上级来源，递归追溯
            if(!CollectionUtils.isEmpty(sharAdjustIds)){
                // Example: 12 is shared from 9, and 9 is linked to 5. The first pass gives 12->9,
                // the recursive call returns 9->5, and 12 is overwritten with 5. Recursion stops
                // at a level with no share-sourced adjustments.
                Map<Long, Long> temp = getAttachmentSrcAdjust(sharAdjustIds.keySet());
                temp.forEach((sharAdjust,srcAdjust)->{
                    // Every adjustment grouped under a share owner inherits that owner's resolved
                    // source.
                    sharAdjustIds.get(sharAdjust).forEach(id -> resMap.put(id, srcAdjust));
                });
            }
        }
        return resMap;
    }

    /**
     * 清除附件
     */
    public static void clearAttachment(Collection<Long> adjustIds){
        // The empty check sits inside the transaction block, so an empty collection opens a
        // transaction but deletes nothing.
        try (TXHandle tx = TX.requiresNew(BOS_ATTACHMENT)) {
            if (!CollectionUtils.isEmpty(adjustIds)) {
                QFilter qf = new QFilter(FINTERID, QCP.in, adjustIds.stream().map(Object::toString).collect(Collectors.toList()))
                        .and("fBillType", QCP.equals, "bcm_rptadjust");
                // Deletion matches the given ids directly without resolving share owners. An
                // owner's attachments are removed only when the owner's own id is passed.
                DeleteServiceHelper.delete(BOS_ATTACHMENT, qf.toArray());
            }
        }catch(Exception e){
            log.error(e);
        }
    }

}
