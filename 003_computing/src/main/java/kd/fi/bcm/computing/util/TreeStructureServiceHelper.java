/*
 * Looks up dimension members and their tree relations for computing scripts. Direct children come
 * either from a database query on the parent or from the cached node tree of a model.
 * Single-member lookups by number leave out shared-storage members where the entity has that
 * field, and they throw a script-facing exception or a business exception when nothing matches.
 * getParentOrgBaseNumber climbs one level in the cached entity tree and uses the per-thread
 * id-to-number map when the parent is not a stored member.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.mozilla.javascript.WrappedException;

/**
 * @description  树形结构的服务类
 */
public class TreeStructureServiceHelper {
    /**
     * 下级
     * @param entityNumber
     * @param pId
     * @param select
     * @return
     */
    public static Map<Object, DynamicObject> getDirectChild(String entityNumber, Object pId, String select) {
        // Loads the members whose parent equals pId, keyed by primary key. For the entity
        // dimension, exchange-rate members are excluded.
        QFBuilder qf = new QFBuilder();
        qf.add("parent", "=", pId);
        if (entityNumber.equals(DimEntityNumEnum.ENTITY.getEntityNum())) {
            qf.add(new QFilter("isexchangerate", "!=", Boolean.TRUE));
        }
        return BusinessDataServiceHelper.loadFromCache(entityNumber, select, qf.toArray());
    }

    /**
     * 直接下级
     *
     * @param entityNumber
     * @param pId
     * @param select
     * @param modelNum
     * @return
     */
    public static List<IDNumberTreeNode> getDirectChild(String entityNumber, Object pId, String select, String modelNum) {
        Map<Long, IDNumberTreeNode> allNodeCache = MemberReader.getAllNodeFromCache(entityNumber, modelNum);
        // pId's text must parse as a long that names a node in the model's cached tree. A node
        // without children yields a new empty list.
        IDNumberTreeNode selfNode = allNodeCache.get(Long.valueOf(pId.toString()));
        List<IDNumberTreeNode> children = selfNode.getChildren();
        return children == null ? new ArrayList<>(0) : children;
    }

    /**
     * 获取本级
     *
     * @param dimensionNumber
     * @param entityNum
     * @param memberNumber
     * @param modelNumber
     * @param select
     * @return
     */
    public static DynamicObject getSelfByNumber(String dimensionNumber, String entityNum, String memberNumber, String modelNumber, String select) {
        // The member must match by number and model; the dimension is added to the filter only
        // when dimensionNumber is not null.
        QFilter filter = new QFilter("number", "=", memberNumber);
        filter.and(new QFilter("model.number", "=", modelNumber));
        if (dimensionNumber != null) {
            filter.and(new QFilter("dimension.number", "=", dimensionNumber));
        }
        // Shared-storage copies are left out so that only the base member matches.
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityNum, select, filter.toArray());
        if (map.isEmpty()) {
            String message = String.format(ResManager.loadKDString("%1$s中找不到成员:%2$s。1，请确认该维度或维度成员是否存在；2，请检查是否正确定义了该变量。",
                    "TreeStructureServiceHelper_1", "fi-bcm-computing", new Object[0]), entityNum, memberNumber);
            // The exception is wrapped in WrappedException so it passes through Rhino script
            // execution to the caller.
            throw new WrappedException(new ScriptAnalyzeException(message));
        }
        // When several members match, the first one in the map's iteration order is returned.
        return map.values().iterator().next();
    }

    /**
     * 获取长编码
     *
     * @param entityNum
     * @param dimension
     * @param number
     * @param modelId
     * @return
     */
    public static String getLongNumber(String entityNum, String dimension, String number, Object modelId) {
        // The filter matches number, model id and dimension number; getBaseMember then adds the
        // shared-storage exclusion where it applies.
        DynamicObject baseMember = getBaseMember(entityNum, "longnumber", new QFilter("number", "=", number).and(new QFilter("model", "=", modelId)).and(new QFilter("dimension.number", "=", dimension)));
        if (baseMember == null) {
            // 此时没能找到成员
            throw new KDBizException(String
                    .format(
                            ResManager
                                    .loadKDString("维度“%1$s”中不存在编码为“%2$s”的成员。", "TreeStructureServiceHelper_4", "fi-bcm-computing", new Object[0]),
                            DimEntityNumEnum.getNumberByEntieyNum(entityNum), number));
        } else {
            return baseMember.getString("longnumber");
        }
    }

    /**
     * 获取基础成员
     *
     * @param entityNum
     * @param fileds
     * @param filter
     * @return
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        // The condition is appended to the filter passed in, so the caller's filter object also
        // carries it.
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        // Only one row is read; getLongNumber treats a null result as not found.
        return QueryServiceHelper.queryOne(entityNum, fileds, new QFilter[]{filter});
    }

    /**
     * 获取父组基础编码
     *
     * @param modelNum
     * @param currentOrgNum
     * @return
     */
    public static String getParentOrgBaseNumber(String modelNum, String currentOrgNum) {
        IDNumberTreeNode orgMember = MemberReader.findEntityMemberByNum(modelNum, currentOrgNum);
        IDNumberTreeNode parent = orgMember.getParent();
        String parentOrgBaseNum = parent.getNumber();
        // A parent that is not a stored member is mapped to its base member's number by looking up
        // the parent's id. The result is null if that id is not found.
        if (StorageTypeEnum.STORAGE != parent.getStorageType()) {
            Map<Long, String> baseId2Number = getEntityBaseMemberid2Numbers(Collections.singletonList(parent.getId()));
            parentOrgBaseNum = baseId2Number.get(parent.getId());
        }
        return parentOrgBaseNum;
    }

    /**
     * 获取基础成员树id & 编码对应关系
     *
     * @param ids
     * @return
     */
    public static Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
        // The cache key includes the collection's text: ids [12, 34] give "base_id2num[12, 34]".
        // The same ids in a different order are therefore loaded and cached separately.
        return ThreadCache.get("base_id2num" + ids, () -> {
            Map<Long, String> map = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", new QFilter("id", "in", ids).toArray()).values().forEach(dyna -> {
                map.put(dyna.getLong("id"), dyna.getString("number"));
            });
            return map;
        });
    }
}
