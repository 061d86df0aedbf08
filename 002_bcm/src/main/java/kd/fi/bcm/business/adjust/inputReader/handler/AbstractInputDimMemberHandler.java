/*
 * Turns raw input for one dimension into a set of member nodes. A Long is taken as a member ID;
 * any other value is matched by number and, when fuzzy matching applies and no number matches, by
 * name. Number and name results are memoized per input string, and every resolved ID becomes a
 * DimMemberNode through id2MemberCache, which subclasses finish in dealDimMemberNode. The name
 * dictionary is filled lazily on the first name search, and display styles come from
 * bcm_spreadstyle through ThreadCache.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {
    protected final String dimNum;
    private boolean isInit = false;
    protected AdjustOperationContext ctx;
    /**
     * Maps a trimmed name to the IDs of members with that name, so several members can share one
     * name. It is concurrent because initInputHandler fills it from a parallel stream.
     */
    private final Map<String, Set<Long>> nameDictionaries = new ConcurrentHashMap<>();
    /**
     * Memoizes number and name lookups per raw input string, including empty results, so a
     * repeated miss does not search again.
     */
    protected final Map<String, Set<Long>> number2IdCache = new HashMap<>(16);
    protected final Map<String, Set<Long>> name2IdCache = new HashMap<>(16);
    /**
     * Memoizes built nodes per ID; an ID that is not found maps to DimMemberNode.notFoundNode, and
     * that result is cached too.
     */
    private final Map<Long, DimMemberNode> id2MemberCache = new HashMap<>(50);
    /**
     * Member entity number for the dimension, resolved once from dimNum in the constructor.
     */
    protected final String entitysign;

    AbstractInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        this.dimNum = dimNum;
        this.ctx = ctx;
        this.entitysign = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    /**
     * 解析结果可能是一个value也可能多个value
     */
    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        // Null input or empty text yields an empty set without any lookup.
        if (inputValue == null || StringUtil.isEmptyString(inputValue.toString())) {
            return Collections.emptySet();
        }
        Set<Long> resIds = new HashSet<>(6);
        Set<DimMemberNode> result = new HashSet<>(6);
        // A Long is used as a member ID directly, so no number or name search runs.
        if (inputValue instanceof Long) {
            resIds.add((Long) inputValue);
        } else {
            if (isNeedFuzzyQuery()) {
               String input = inputValue.toString();
               if (input.contains("|")) { // 取“|”后的部分按编号查询
                   // Only the text between the first and second "|" is used. For "Name|1001" the
                   // lookup is by "1001"; input ending in "|" with nothing after it matches nothing.
                   String[] parts = input.split("\\|");
                   if (parts.length > 1) {
                       String searchNumber = parts[1];
                       resIds.addAll(number2IdCache.computeIfAbsent(searchNumber, a -> searchDimMemberByNum(searchNumber)));
                   }
               } else {
                   resIds.addAll(number2IdCache.computeIfAbsent(input, a -> searchDimMemberByNum(input)));
                   // ID 0 is removed before the emptiness check, so a 0 result counts as no match
                   // and falls through to the name search.
                   resIds.remove(0L);
                   if (CollectionUtil.isEmpty(resIds)) { // 未匹配到维度值 根据名称匹配
                       resIds.addAll(name2IdCache.computeIfAbsent(input, a -> searchDimMemberByName(input)));
                   }
               }
            } else { // 不模糊匹配 精确编号匹配
                // With fuzzy matching off, only an exact number match counts and names are never
                // tried.
                resIds.addAll(number2IdCache.computeIfAbsent(inputValue.toString(), a -> searchDimMemberByNum(inputValue.toString())));
            }
        }
        // 0 is removed again for the paths that skip the earlier removal; an unknown ID still adds
        // DimMemberNode.notFoundNode to the result.
        resIds.remove(0L);
        resIds.forEach(resId -> result.add(searchDimMemberById(resId)));
        return result;
    }

    protected boolean isNeedFuzzyQuery() {
        // 如果在上下文中设置了isNeedFuzzyQuery 为false则不需要模糊匹配。（如果是true或者为空都判定为需要模糊匹配）
        return !Boolean.FALSE.equals(ctx.getProperty("isNeedFuzzyQuery"));
    }

    /**
     * The number is trimmed before lookup; a not-found node gives an empty set, otherwise a set
     * with one ID.
     */
    protected Set<Long> searchDimMemberByNum(String number) {
        // 传入 模型编码，维度编码，成员编码
        IDNumberTreeNode dimMemNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), dimNum, number.trim());
        if (dimMemNode == IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptySet();
        }
        return Collections.singleton(dimMemNode.getId());
    }

    protected Set<Long> searchDimMemberByName(String name) {
        return searchDictionaryByName(name);
    }

    /**
     * Fills the name dictionary once from the non-shared members of the dimension, so a shared
     * copy does not add another ID for the same name; isInit is set only after the stream
     * finishes.
     */
    public void initInputHandler() {
        if (!isInit()) {
            // 通过 维度编码查找所有成员节点。
            MemberReader.getAllNodeByDimNum(dimNum, ctx.getModelNum()).parallelStream()
                    .filter(node -> !node.isShare())
                    .forEach(node -> this.addNameDictionary(node.getId(), node.getName()));
            setInit(true);
        }
    }

    /**
     * Copies ID, name, number, leaf flag and storage type from the tree node. The show style is
     * null when bcm_spreadstyle has no row for dimNum. The subclass then adds its own properties.
     */
    protected DimMemberNode searchDimMemberById(Long memId) {
        return id2MemberCache.computeIfAbsent(memId, r -> {
            // 传入 模型编码、维度编码、成员ID
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(this.ctx.getModelNum(), dimNum, memId);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
                node.setLeaf(memNode.isLeaf());
                node.setStorageType(memNode.getStorageType());
                node.setShowStyleType(getDimShowTypeMap().get(dimNum));
                dealDimMemberNode(node, memNode);
                return node;
            } else {
                return DimMemberNode.notFoundNode;
            }
        });
    }

    protected abstract void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode);

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /**
     * 查询并在线程缓存中缓存展示样式
     * 查询bcm_spreadstyle表 对应的几个字段isshowname、isshownumber、dimension.number 并return
     */
    private Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap() {
        // The cache key is the model number plus "_adjustShowtype", so the query runs once per
        // model for each thread cache. Each pair is built from isshownumber, then isshowname.
        return ThreadCache.get(getCtx().getModelNum().concat("_").concat("adjustShowtype"), () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle",
                    "dimension.number,isshownumber, isshowname",
                    new QFilter("model", "=", this.ctx.getModelId())
                            .toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"),
                        Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname"))
                );
            }
            return styleMap;
        });
    }

    public void setInit(boolean init) {
        isInit = init;
    }
    public boolean isInit() {
        return isInit;
    }

    /**
     * Blank names are skipped, and names are trimmed to match the trimming in
     * searchDictionaryByName; a duplicate name adds its ID to the existing set.
     */
    protected void addNameDictionary(long pkId, String name) {
        if (StringUtil.isEmptyString(name)) {
            return;
        }
        nameDictionaries.computeIfAbsent(name.trim(), a -> new ConcurrentHashSet<>(2)).add(pkId);
    }

    protected Set<Long> searchDictionaryByName(String name) {
        if (StringUtil.isEmptyString(name)) {
            return Collections.emptySet();
        }
        // Builds the dictionary on the first name search, so callers need not call
        // initInputHandler first.
        initInputHandler();
        return nameDictionaries.getOrDefault(name.trim(), Collections.emptySet());
    }

}
