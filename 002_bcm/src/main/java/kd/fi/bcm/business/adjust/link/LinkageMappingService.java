/*
 * Derives linkage adjustment rows from source adjustment rows by following linkage mapping rules,
 * and keeps track of which source adjust header owns which linkage header. The map
 * source2LinkageMap is filled from bcm_rptadjust on first use and then changed in place by the
 * split, merge and generation steps, so the order of calls matters. When CM017 is on, linkage rows
 * live on separate linkage headers, and when it is off they are merged back onto the source
 * header. getPreGenerateLinkageAdjustData matches source rows to mapping lines, resolves each
 * checked dimension member, builds the new rows and validates them. rebuildLinkage then saves and
 * converts them.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 
 * 多模式-联动规则和联动映射关系
 *
 */
public class LinkageMappingService{
	
	/**
	 * System dimensions are compared only when their number is in this set, while non-system
	 * dimensions are always compared (see initLinkageBaseData).
	 */
	public static final Set<String> toCheckDimSet = Sets.newHashSet("Account","AuditTrail","ChangeType","InternalCompany","MyCompany");
	/**
	 * Adjust-data field names whose counterpart on a mapping line has a different key; a field not
	 * listed here uses the same key on both sides.
	 */
	public static final Map<String, String> fieldLinkMap = new HashMap<String, String>() {{
	    put("internalcompany","intercompany");
	    put("audittrail","audittrial");
	    put("dim1","userdefined1");
	    put("dim2","userdefined2");
	    put("dim3","userdefined3");
	    put("dim4","userdefined4");
	    put("dim5","userdefined5");
	    put("dim6","userdefined6");
	}};

	private final Long modelId;
	private final String modelNum;
	private final Long periodId;
	private final Long yearId;
	private final Long scenarioId;
	/**
	 * Read from the model's CM017 parameter in the constructor and replaceable through setCM017;
	 * true selects split mode (separate linkage headers), false selects merge mode.
	 */
	private boolean isCM017;

	/**
	 * When true, rows already flagged ischanged "1" are kept and the source rows they came from
	 * are not generated again.
	 */
	private final boolean isKeepModified;
	
	/** 源ip id-联动ip id映射*/
	private final Map<Long, Long> source2LinkageMap = new HashMap<>(16);
	/**
	 * Header ids the service works on; they are queried only while source2LinkageMap is still
	 * empty.
	 */
	private final Collection<Long> adjustIdSet;
	/**
	 * Written as entrysource of every created row and appended to its description; in
	 * MANUALLINKAGECREATE mode an unresolved target member also clears the create flag.
	 */
	private EntrySourceEnum entryType = EntrySourceEnum.MANUALLINKAGECREATE;
	/**
	 * Set by initLinkageBaseData; createLinkageAdjustData and getAudittrialLinkageJournal depend
	 * on it being set first.
	 */
	private SchemeContext sctx = null;
	
	/**
	 * Filled by initLinkageBaseData with every dimension that is compared member by member, in
	 * scheme order.
	 */
	private final List<Dimension> toCheckDimensionList = new ArrayList<>(16);
	/**审计线索维度的联动凭证成员（LinkageJournal）*/
	private IDNumberTreeNode audittrialLinkageJournal;
	/**
	 * When set, validatorCheck leaves out the permission validator and runs only the
	 * dimension-member check.
	 */
	private boolean isAutoElim = Boolean.FALSE;

	private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> linkValidatorExecute;

	/**
	 * Reads the model number and CM017 at construction time; a null isKeepModified fails when it
	 * is unboxed.
	 */
	public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, Boolean isKeepModified){
		this.isKeepModified = isKeepModified;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.modelId = modelId;
		this.modelNum = MemberReader.findModelNumberById(modelId);
		this.isCM017 = ConfigServiceHelper.getBoolParam(modelId, "CM017");
		this.adjustIdSet = adjustIds;
		this.linkValidatorExecute = new AdjustValidatorExecute<>(new AdjustOperationContext(modelId));
		this.linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckDimMemValidator());

	}

	/**
	 * This form never keeps modified rows; a null entryType leaves the default MANUALLINKAGECREATE
	 * in place.
	 */
	public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds, EntrySourceEnum entryType){
		this(modelId, yearId, scenarioId, periodId, adjustIds, false);
		if( entryType != null){
			this.entryType = entryType;
		}
	}
	
	/**
	 * This form keeps modified rows and uses the default entry type.
	 */
	public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds){
		this(modelId, yearId, scenarioId, periodId, adjustIds, true);
	}
	

	public static LinkageMappingService newObject(Collection<Long> adjustIds){
		return newObject(adjustIds, EntrySourceEnum.MANUALLINKAGECREATE);
	}

	/**
	 * A null adjust leaves every context id at 0 and the id list empty, and the constructor still
	 * looks up model data for id 0.
	 */
	public static LinkageMappingService newObject(DynamicObject adjust, EntrySourceEnum entryType){
		Long scenarioId = 0L, yearId=0L,periodId=0L,modelId=0L;
		List<Long> list = new ArrayList<>(1);
		if( adjust != null){
			scenarioId = DynUtils.getBaseId(adjust, "scenario");
			yearId = DynUtils.getBaseId(adjust, "year");
			periodId = DynUtils.getBaseId(adjust, "period");
			modelId = DynUtils.getBaseId(adjust, "model");
			list.add(adjust.getLong("id"));
		}

		return new LinkageMappingService(modelId, yearId, scenarioId, periodId, list,entryType);
	}

	public static LinkageMappingService newObject(Collection<Long> adjustIds, EntrySourceEnum entryType) {
		Long scenarioId = 0L, yearId=0L,periodId=0L,modelId=0L;
		if( !CollectionUtils.isEmpty(adjustIds)){
			// Model, year, scenario and period come from a single header among the ids, so all
			// given headers are expected to share that context.
			DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
					"id,year,scenario,period,model",
					new QFilter("id", "in", adjustIds).toArray());
			if( adjust != null){
				scenarioId = DynUtils.getBaseId(adjust, "scenario");
				yearId = DynUtils.getBaseId(adjust, "year");
				periodId = DynUtils.getBaseId(adjust, "period");
				modelId = DynUtils.getBaseId(adjust, "model");
			}
		}
		return new LinkageMappingService(modelId, yearId, scenarioId, periodId, adjustIds,entryType);
	}
	
	/**
	 * 	设置联动自动抵消标志
	 */
	public void setAutoElim() {
		// Once set, the flag stays on for the life of the instance.
		this.isAutoElim = Boolean.TRUE;
	}
	
	/**
	 * 重置-源ip和联动ip的映射关系
	 */
	private void resetLinkageSourceAdjust() {
		// Filled only when empty, so later calls on the same instance reuse whatever values
		// earlier steps wrote. A linkage header (SOURCE_LINKAGE or SHARE_LINKAGE) is keyed by its
		// linkagelinksource, and any other header is keyed by its own id. For example, linkage
		// header 200 pointing to 100 gives 100→200, and source header 100 pointing to 200 gives
		// the same pair.
		if(source2LinkageMap.isEmpty()) {
			QFilter qf = new QFilter("id", "in", adjustIdSet);
			DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust",
					"id,entrysource,linkagelinksource", qf.toArray());
			if (!CollectionUtils.isEmpty(adjusts)) {
				for (DynamicObject adjust : adjusts) {
					if (adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
							|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())) {
						source2LinkageMap.put(adjust.getLong("linkagelinksource"), adjust.getLong("id"));
					} else {
						source2LinkageMap.put(adjust.getLong("id"), adjust.getLong("linkagelinksource"));
					}
				}
			}
		}
	}
	
	/**
	 * Splits linkage data from source adjusts when CM017 is on, merges it back into the source adjusts otherwise.
	 * @return The map contians all linkage adjusts relationship, Key is the original adjust id, value is linkage adjust id.
	 */
	public Map<Long, Long> resetHistoryLinkageAdjustData() {
		resetLinkageSourceAdjust();
		if(isCM017) {
			splitToLinkageAndSource();
		} else {
			mergeLinkageAndSource();
		}
		// In merge mode every value is 0 by the time the map is returned; in split mode each value
		// is the linkage header id.
		return source2LinkageMap;

	}
	
	/**
	 * Moves rows from the linkage headers back onto their source headers, clears the source
	 * headers' back pointers and deletes the linkage headers.
	 */
	private void mergeLinkageAndSource(){
		if( source2LinkageMap.isEmpty() ){
			return ;
		}
		// A value of 0 means the source has no linkage header.
		Set<Long> linkageIds = source2LinkageMap.values().stream().filter(e -> e != 0L).collect(Collectors.toSet());

		if( linkageIds.isEmpty()){
			return ;
		}

		DynamicObject[] srcAdjusts =  BusinessDataServiceHelper.load(source2LinkageMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));

		DynamicObject[] linkageAdjustDatas = loadLinkageAdjustData(modelId, linkageIds);

		if( linkageAdjustDatas.length > 0 ){
			// Each loaded row whose adjust equals a mapped linkage id is re-pointed to that id's
			// source header before the batch update.
			source2LinkageMap.forEach((adjustId,linkageId)-> {
				if( linkageId != 0 ){
					for(DynamicObject data : linkageAdjustDatas){
						if( linkageId == (data.getLong("adjust.id"))){
							data.set("adjust", adjustId);
						}
					}
				}
			});
			SaveServiceHelper.update(linkageAdjustDatas);
		}

		Arrays.stream(srcAdjusts).forEach(e->e.set("linkagelinksource" ,0L));
		SaveServiceHelper.update(srcAdjusts);
		// The linkage headers are deleted only after their rows have been moved, so no row is left
		// pointing to a removed header.
		DeleteServiceHelper.delete(srcAdjusts[0].getDataEntityType(),source2LinkageMap.values().toArray());
		//set linkage adjust id to be zero
		source2LinkageMap.keySet().forEach(k -> source2LinkageMap.put(k, 0L));
	}

	
	/**
	 * Loads only the adjust field of the rows with entry sources "2", "4" and "6" on the given
	 * headers, the same set used by the split step and getLinkAdjustDataKeepModified.
	 */
	private static DynamicObject[] loadLinkageAdjustData( Long modelId, Set<Long> linkageIds){
		QFBuilder linkBuiler = new QFBuilder();
		linkBuiler.add("model", "=", modelId);
		linkBuiler.add("adjust", "in", linkageIds);
		linkBuiler.add("entrysource","in", new String[]{"2", "4", "6"});
		return BusinessDataServiceHelper.load("bcm_rptadjustdata", "adjust", linkBuiler.toArray(), "adjust");
	}
	
	/**
	 * split all linkage data and source data(cm017 is true)
	 */
	private void splitToLinkageAndSource() {
		splitHistoryToLinkageAndSource();
	}
	
	/**
	 * 	历史单拆分-联动单和源单
	 */
	private void splitHistoryToLinkageAndSource() {
		Map<Long,Long> newSourceId2LinkageIdMap = Maps.newHashMap();
		List<Long> linkageIds = source2LinkageMap.values().stream().filter(linkageId -> linkageId != 0).collect(Collectors.toList());
		// 校验 source2LinkageMap 中 linkageId 对应的联动单是否存在，不存在的需重建单头
		if(!linkageIds.isEmpty())
		{
			// A count mismatch means some linkage headers are gone. For example, with linkageIds
			// [200, 300] where only 200 exists, removeAll leaves [300], and the source mapped to
			// 300 is queued so its header is rebuilt with id 300.
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("id", "in", linkageIds).toArray(), null, -1);
			if(ids.size() != linkageIds.size())
			{
				linkageIds.removeAll(ids);
				for (Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
					if (entry.getValue() != 0 && linkageIds.contains(entry.getValue())) {
						newSourceId2LinkageIdMap.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// query linkage data
		QFBuilder linkBuilder = new QFBuilder();
		linkBuilder.add("model", "=", modelId);
		// Only rows still sitting on source headers are loaded here.
		linkBuilder.add("adjust", "in", source2LinkageMap.keySet());
		linkBuilder.add("entrysource","in", new String[]{"2", "4", "6"});
		DynamicObject[] adjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata","id,adjust",linkBuilder.toArray());
		if (adjustdatas != null && adjustdatas.length > 0) {
			for (DynamicObject adjustdata : adjustdatas) {
				Long linkageAdjustId = source2LinkageMap.get(adjustdata.getLong("adjust.id"));
				// The new id is written back into the map, so later rows of the same source header
				// reuse it instead of generating another one.
				if (linkageAdjustId == null || linkageAdjustId == 0) {
					linkageAdjustId = GlobalIdUtil.genGlobalLongId();
					source2LinkageMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
					newSourceId2LinkageIdMap.put(adjustdata.getLong("adjust.id"), linkageAdjustId);
				}
				adjustdata.set("adjust", linkageAdjustId);
			}
			SaveServiceHelper.update(adjustdatas);
		}
		// create new linkage head data for old linkage data
		if(!newSourceId2LinkageIdMap.isEmpty()){
			createLinkageHead(newSourceId2LinkageIdMap);
		}

	}
	
	private void createLinkageHead(Map<Long,Long> newSourceId2LinkageIdMap) {
		// New linkage headers are copied from their source header, take the given id and source
		// status and point back to the source; each source header is updated to point forward.
		DynamicObject[] sourceAdjusts =  BusinessDataServiceHelper.load(newSourceId2LinkageIdMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
		List<DynamicObject> linkageAdjustHeadList = new ArrayList<>();
		Arrays.stream(sourceAdjusts).forEach(sourceAdjust -> {
			Long newlinkageId = newSourceId2LinkageIdMap.get(sourceAdjust.getLong("id"));
			// convert to linkage adjust head
			if(newlinkageId != 0){
				DynamicObject newLinkAdjust = LinkageMappingServiceHelper.createNewLinkAdjust(sourceAdjust);
				newLinkAdjust.set("status", sourceAdjust.getString("status"));
				newLinkAdjust.set("id", newlinkageId);
				newLinkAdjust.set("linkagelinksource", sourceAdjust.getLong("id"));
				linkageAdjustHeadList.add(newLinkAdjust);
			}
			sourceAdjust.set("linkagelinksource", newlinkageId);
		});
		// Source headers already exist and are updated, while the new linkage headers are inserted
		// with save.
		SaveServiceHelper.update(sourceAdjusts);
		if (!linkageAdjustHeadList.isEmpty()) {
			SaveServiceHelper.save(linkageAdjustHeadList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Must run before member matching, because it creates sctx and fills toCheckDimensionList, and
	 * the loops below iterate that list.
	 */
	private void initLinkageBaseData() {
		sctx = new SchemeContext(modelId);
		for (Dimension dim : sctx.getDimensions()) {
			if (dim.isIssys() && !toCheckDimSet.contains(dim.getNumber())) {
				continue;
			}
			toCheckDimensionList.add(dim);
		}
	}
	
	/**
	 * Returns a map from mapping-line id (linksource) to the groupnum+dseq strings of retained
	 * rows, and records every header that owns such a row as true in the collector. In split mode,
	 * retained rows found on a source header are moved to its linkage header. In merge mode, rows
	 * on a linkage header are moved to its source header. In both modes the map values must still
	 * hold the old linkage ids when this method runs.
	 */
	private Map<String,List<String>> dealKeepModifiedLinkageData(LinkageDataCollector linkageDataCollector){
		//联动映射分录id -> 已调整联动数据的分组编码+序号
		Map<String,List<String>> linkAdjustMap =new HashMap<>(16);
		if(isKeepModified) {
			Set<Long> sourceIds = source2LinkageMap.keySet();
			Collection<Long> linkageAdjustIds = source2LinkageMap.values();
			HashSet<Long> allIds = new HashSet<>(sourceIds);
			allIds.addAll(linkageAdjustIds);

			DynamicObject[] linkAdjustDataKeepModified = getLinkAdjustDataKeepModified(allIds);
			Map<Long, Long> linkage2SourceMap = new HashMap<>();
			source2LinkageMap.forEach((k,v)->{
				if (v != 0){
					linkage2SourceMap.put(v,k);
				}
			});
			// Rows come only from source or linkage ids, so an adjust id outside sourceIds is a
			// linkage id that linkage2SourceMap resolves.
			for(DynamicObject linkageData:linkAdjustDataKeepModified) {
				long adjustId = DynUtils.getBaseId(linkageData,"adjust");
				if (isCM017){
					// 源单上的联动数据归到联动单
					if (sourceIds.contains(adjustId)) {
						linkageData.set("adjust", source2LinkageMap.get(adjustId));
						linkageDataCollector.getAdjustIds().put(adjustId, true);
					} else {
						// 联动单上的数据按源单记录
						linkageDataCollector.getAdjustIds().put(linkage2SourceMap.get(adjustId), true);
					}
				} else {
					if (linkageAdjustIds.contains(adjustId)){
						linkageData.set("adjust", linkage2SourceMap.get(adjustId));
					}
					linkageDataCollector.getAdjustIds().put(DynUtils.getBaseId(linkageData,"adjust"), true);
				}

				// Keys are strings, and the entries are groupnum and dseq joined without a
				// separator; for example, groupnum "G1" with dseq "3-01" is stored as "G13-01".
				if(linkAdjustMap.get(linkageData.getString("linksource")+"")==null) {
					linkAdjustMap.put(linkageData.getString("linksource"), new ArrayList<>(10));
				}
				linkAdjustMap.get(linkageData.getString("linksource")).add(linkageData.getString("groupnum")+linkageData.getString("dseq"));
			}
			// The retained rows are handed to the collector along with the header changes made
			// above.
			linkageDataCollector.setRetainHistoryLinkDatas(linkAdjustDataKeepModified);
		}
		return linkAdjustMap;
	}
	
	
	private boolean isZero(DynamicObject adjustData) {
		// A row counts as zero only when both debit and credit compare equal to 0; such rows
		// produce no linkage.
		if(BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("debit")) == 0 &&
		BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("credit")) == 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 生成联动数据：
	 * 根据联动映射和源数据，过滤出满足条件的源数据分录行，通过findLinkageSourceAndGroupNum找到匹配的联动源行，
	 * 再对同一映射下的其他非源行逐维比对成员，维度不完全相同时生成联动分录。
	 * @return LinkageDataCollector 待生成的联动分录数据
	 */
	public LinkageDataCollector getPreGenerateLinkageAdjustData() {
		// 对待生成的源头ADJUST补齐上次联动生成的id
		resetLinkageSourceAdjust();

		// The collector receives the source-to-linkage id map, whose values are adjusted by the
		// steps below.
		LinkageDataCollector linkageDataCollector = new LinkageDataCollector(this.modelId);
		linkageDataCollector.setSourceId2LinkageIdMap(this.source2LinkageMap);
		
		//拆单模式下为尚无联动单的源单预分配联动单id
		if( isCM017){
			// Changing the value of an existing key is not a structural change, so the loop over
			// entrySet can continue while ids are assigned.
			for (Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
				if (entry.getValue() == 0){
					source2LinkageMap.put(entry.getKey(), GlobalIdUtil.genGlobalLongId());
				}
			}
		}

		// 保留已调整过的联动数据，返回联动映射分录id与分组编码+序号的对应
		Map<String,List<String>> linkAdjustMap = dealKeepModifiedLinkageData(linkageDataCollector);

		// Zeroed only after dealKeepModifiedLinkageData has used the old linkage ids, so that
		// createLinkageAdjustData places new rows on the source header.
		if ( !isCM017){
			for (Entry<Long, Long> entry : source2LinkageMap.entrySet()) {
				if (entry.getValue() != 0){
					source2LinkageMap.put(entry.getKey(), 0L);
				}
			}
		}


		QFBuilder qf = new QFBuilder();
		// Keys are source headers, so in split mode only rows on source headers are read here.
		qf.add("adjust", "in", source2LinkageMap.keySet());
		qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
		DynamicObjectCollection sourceDatas = QueryServiceHelper.query("bcm_rptadjustdata",
				"merge,merge.number,id,adjust,model,scenario,year,period,process,process.number,entity,entity.number,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney",
				qf.toArray());

		// LinkageMappingPool联动映射池是联动映射实体集合的集合
		LinkageMappingPool linkageMappingPool = new LinkageMappingPool(modelId, scenarioId, yearId, periodId);
		// When no mapping configuration applies, the collector is returned with only the source
		// rows set and nothing generated.
		linkageMappingPool.initAdjustLinkageConfig(sourceDatas);
		linkageDataCollector.setSourceDatas(sourceDatas);
		
		if(linkageMappingPool.nonLinkageConfig()) {
			return linkageDataCollector;
		}
		
		
		Map<Long, List<Long>> mappingRelaMap = new TreeMap<>();

		// Runs after the early return, so the scheme context is built only when there are mapping
		// rules to apply.
		initLinkageBaseData();
		
		// A single scratch row reused for every target line; each checked field is cleared first,
		// so a branch that sets nothing leaves null rather than the previous line's member.
		DynamicObject tempEntry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

		//加载源数据进行循环遍历
		for (DynamicObject sourcedata : sourceDatas) {
			if(isZero(sourcedata)) {
				continue;
			}
			// Defaults to true for a header not yet recorded; once a header is recorded as false,
			// every later row of that header starts from false.
			boolean createLinkageIsOk = (boolean) linkageDataCollector.getAdjustIds()
					.getOrDefault(DynUtils.getBaseId(sourcedata, "adjust"), true);

			//这里主要做的是联动影响探针范围的过滤
			List<DynamicObject> needLinkageConfigs = linkageMappingPool.getNeedLinkageConfig(sourcedata);
			if( needLinkageConfigs.isEmpty()){
				continue;
			}
			// Counts candidate target rows per source row across all its mapping configs; it
			// becomes the dseq suffix, so 0 gives "-01".
			int seq = 0;
			for(DynamicObject linkageData : needLinkageConfigs) {
				if( ! linkageMappingPool.applyEntity(linkageData, sourcedata)){
					continue;
				}
				
				//定位匹配的联动源行及其分组编码
				Pair<Long, String> linkageSourceGroupNum = findLinkageSourceAndGroupNum(linkageData, sourcedata);
				if( linkageSourceGroupNum != null ){
					long sourceId= (Long) DynUtils.getProperty("findLinkageSourceAndGroupNum_source", sourcedata, "id", 0L);
					List<Long> mappingIdList = mappingRelaMap.computeIfAbsent(sourceId, k -> new ArrayList<>(10));
					// p1 is the id of the mapping line that matched the source row.
					mappingIdList.add(linkageSourceGroupNum.p1);
					
					//对联动映射的分录-目标联动映射规则进行遍历
					for (DynamicObject entry : linkageData.getDynamicObjectCollection("entryentity")) {
						// 联动影响的单，如果已调整，则不进行生成
						boolean isModifify;
						if (isKeepModified) {
							String groupnum = (String) DynUtils.getProperty("findLinkageSourceAndGroupNum_source", sourcedata, "groupnum", "");
							String dseq = (String) DynUtils.getProperty("findLinkageSourceAndGroupNum_source", sourcedata, "dseq", "");
							// For example, groupnum "G1" with dseq "3" gives "G13", which matches
							// a retained "G13-01".
							String num = groupnum+dseq;
							List<String> groupnumMap = linkAdjustMap.get(entry.getString("id"));
							// Matches by prefix of groupnum+dseq+"-", so retained rows whose dseq
							// carries a "-NN" suffix from this source row count as modified.
							isModifify = groupnumMap != null && groupnumMap.stream().anyMatch(p->p.startsWith(num + "-"));
						} else {
							isModifify = false;
						}

						final String linkGroupnum = entry.getString("groupnum");
						String linkagetype = entry.getString("linkagetype");
						
						// Only lines outside the matched source line's group, and not of SOURCE
						// type, produce target rows.
						if (!linkageSourceGroupNum.p2.equals(linkGroupnum) && !LinkageTypeEnum.SOURCE.getIndex().equals(linkagetype)) {
							//接下来就是深度比对的过程了
							boolean allDimMatch=true;
							// A target member that is not found falls back to LinkageJournal for
							// AuditTrail, or else to the source member. A leaf target is used as
							// is. A non-leaf that covers the source member resolves to the source
							// member. Any other case leaves the field null, and in manual mode it
							// keeps the create flag only if the row is modified.
							for(Dimension dim : toCheckDimensionList){
								tempEntry.set(dim.getFieldmapped(), null);

								IDNumberTreeNode srcMemNode = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), DynUtils.getBaseId("findLinkageSourceAndGroupNum_source",sourcedata, dim.getFieldmapped()));
								IDNumberTreeNode targetMemNode = BcmThreadCache.findNodeById(modelNum,  dim.getNumber(), DynUtils.getBaseId("findLinkageSourceAndGroupNum_link",entry, findRealFieldKey(dim)));

								if (IDNumberTreeNode.NotFoundTreeNode == targetMemNode ) {
									if ("AuditTrail".equals(dim.getNumber())) {
										targetMemNode = getAudittrialLinkageJournal();
									}
									if(IDNumberTreeNode.NotFoundTreeNode==targetMemNode) {
										targetMemNode = srcMemNode;
									}
									tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
								} else if(targetMemNode.isLeaf()){
									tempEntry.set(dim.getFieldmapped(), targetMemNode.getId());
								}else if (LinkageMappingServiceHelper.checkIsMatch(targetMemNode,srcMemNode,true)){// 深度比对直达规则（在范围内联动起来）
									targetMemNode = srcMemNode;
									tempEntry.set(dim.getFieldmapped(), srcMemNode.getId());
								} else if ( entryType == EntrySourceEnum.MANUALLINKAGECREATE ){
									createLinkageIsOk = isModifify && createLinkageIsOk;
								}
								// For example, source account 1001 with a leaf target of 1002
								// differs, so a row is generated; if every dimension resolves to
								// the source member, the line is skipped and seq does not advance.
								if (!srcMemNode.getNumber().equals(targetMemNode.getNumber())){
									allDimMatch=false;
								}
							}
							//所有维度相同时不再生成
							if(allDimMatch){
								continue;
							}
							// Records, for the source header, whether creation may go ahead for
							// the rows generated so far.
							linkageDataCollector.putAdjustId(DynUtils.getBaseId("findLinkageSourceAndGroupNum_source", sourcedata, "adjust"),createLinkageIsOk);
							// Modified rows are not rebuilt, but seq still advances, so a retained
							// row keeps its suffix and new rows take the following numbers.
							if( !isModifify){
								DynamicObject linkageAdjustData = createLinkageAdjustData(entry, sourcedata, seq, tempEntry);
								linkageDataCollector.getCreateLinkageDatas().add(linkageAdjustData);
							}
							seq++;
						}
					}
				}
			}
		}
		validatorCheck(linkageDataCollector);
		return linkageDataCollector;
	}

	public static String findRealFieldKey(Dimension dim) {
		// For example, internalcompany maps to intercompany, while account stays account.
		return fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped());
	}

	/**
	 * Groups the new rows by source header, runs the validators against those headers, drops every
	 * row whose id a validator reported, and stores the result on the collector.
	 */
	private void validatorCheck(LinkageDataCollector linkageDataCollector) {
		// 校验权限与维度成员
		Map<Long, List<DynamicObject>> newLinkMap = linkageDataCollector.getCreateLinkageDatas()
				.stream()
				.collect(Collectors.groupingBy(p->{
					// Finds the source key whose linkage value equals the row's header, or else
					// uses the row's own header; for example, with 100→200 a row on 200 is grouped
					// under 100, and a row on 100 is grouped under 100.
					return linkageDataCollector.getSourceId2LinkageIdMap().entrySet().stream()
							.filter(entry -> entry.getValue() == p.getLong("adjust"))
							.map(Entry::getKey)
							.findFirst().orElseGet(() -> p.getLong("adjust"));
				}));
		Map<Object, DynamicObject> adjustMap = BusinessDataServiceHelper.loadFromCache(newLinkMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));

		AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> linkValidatorExecute = new AdjustValidatorExecute<>(new AdjustOperationContext(modelId));
		if( ! isAutoElim ){
			linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckPermValidator());
		}
		linkValidatorExecute.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
		linkValidatorExecute.excute(Pair.onePair(new ArrayList<>(adjustMap.values()), newLinkMap));

		Set<Long> errorDetailPkSet = new HashSet<>();
		// The error ids of all validators are merged, so a row that fails any single check is
		// removed.
		linkValidatorExecute.getValidators().forEach(val->errorDetailPkSet.addAll(((AbstractValidator)val).getErrorDetailPkSet()));
		linkageDataCollector.getCreateLinkageDatas().removeIf(p->errorDetailPkSet.contains(p.getLong("id")));
		linkageDataCollector.setOperationResult(linkValidatorExecute.getValidateResult());
	}

	/**
	 * 	自动抵消联动构建
	 */
	public LinkageDataCollector buildAutoElimLinkage() {
		// The auto-elimination flag stays set, so later builds on this instance also skip the
		// permission check.
		setAutoElim();
		return rebuildLinkage();
	}
	
	/**
	 * 重新生成联动数据并保存、折算
	 */
	public LinkageDataCollector rebuildLinkage() {
		// convert reads rows back from the database, so the collector's save must come before it.
		LinkageDataCollector linkageModel = getPreGenerateLinkageAdjustData();
		linkageModel.saveLinkageData();
		convert(linkageModel);
		return linkageModel;
	}

	private void convert(LinkageDataCollector collector){
		Map<Long, Long> sourceId2LinkageIdMap = collector.getSourceId2LinkageIdMap();

		// Rows on both source and linkage headers are converted, because either can hold linkage
		// rows depending on the mode.
		Set<Long> sets = new HashSet<>(sourceId2LinkageIdMap.keySet());
		sets.addAll(sourceId2LinkageIdMap.values());
		// 0 stands only for "no linkage header" and is not a real header id.
		sets.remove(0L);
		DynamicObject[] rptadjustdatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
				String.join(",",EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
				new QFilter[] {new QFilter("adjust","in",sets),
						new QFilter("entrySource", "in",  EntrySourceEnum.getLinkListToString())},null);
		if(rptadjustdatas != null && rptadjustdatas.length > 0) {
			AdjustConvertService convertor = new AdjustConvertService(modelId, scenarioId, yearId, periodId);
			List<DynamicObject> rptadjustdataList = Arrays.stream(rptadjustdatas).collect(Collectors.toList());
			convertor.batchConvert(rptadjustdataList);
			// Converted rows are saved back after batchConvert has run on the list that holds the
			// same objects.
			SaveServiceHelper.save(rptadjustdatas);
		}
	}
	
	/**
	 * 根据联动映射分录定位联动行和分录分组编码
	 */
	private Pair<Long, String> findLinkageSourceAndGroupNum(DynamicObject linkageEntryData, DynamicObject adjustData) {
		Long sourceId=null;
		String groupNum=null;
		// Every line except TARGET lines is a candidate; the first one whose members cover the
		// source row's member in every checked dimension wins, and its id and groupnum are
		// returned.
		for (DynamicObject entry : linkageEntryData.getDynamicObjectCollection("entryentity")) {
			if ( LinkageTypeEnum.TARGET.getIndex().equals(DynUtils.getProperty("findLinkageSourceAndGroupNum_link", entry, "linkagetype",""))) {
				continue;
			}
			boolean isPass = true;
			for (Dimension dim : toCheckDimensionList) {
				//源数据成员需落在联动行的成员范围内
				String dimKey = fieldLinkMap.getOrDefault(dim.getFieldmapped(), dim.getFieldmapped());
				// The false flag asks whether the line's member range contains the source member,
				// unlike the target pass in getPreGenerateLinkageAdjustData, which uses true.
				boolean isMatch = LinkageMappingServiceHelper.checkIsMatch(BcmThreadCache.findNodeById(modelNum, dim.getNumber(), DynUtils.getBaseId("findLinkageSourceAndGroupNum_link",entry,dimKey)),
														BcmThreadCache.findNodeById(modelNum, dim.getNumber(), DynUtils.getBaseId("findLinkageSourceAndGroupNum_source",adjustData, dim.getFieldmapped())), false);
				if (!isMatch) {
					isPass = false;
					break;
				}
			}
			//联动目标-源匹配一行即可
			if (isPass) {
				sourceId= (Long) DynUtils.getProperty("findLinkageSourceAndGroupNum_link", entry, "id",0L);
				groupNum = entry.getString("groupnum");
				break;
			}
		}
		// 未找到匹配的联动规则分录
		if (groupNum == null){
			return null;
		}
		return Pair.onePair(sourceId,groupNum);
	}

	public IDNumberTreeNode getAudittrialLinkageJournal() {
		// Looked up once and cached; it needs sctx, and a null result is looked up again on the
		// next call.
		if (audittrialLinkageJournal==null) {
			audittrialLinkageJournal = MemberReader.findMemberByNumber(sctx.getModelNumber(), "AuditTrail", "LinkageJournal");
		}
		return audittrialLinkageJournal;
	}
	
	/**
	 * 创建联动数据
	 * @return DynamicObject
	 */
	private DynamicObject createLinkageAdjustData(DynamicObject entry, DynamicObject sourceAdjustData, int seq, DynamicObject tempEntry) {
		//创建联动行
		long sourceAdjustId = DynUtils.getBaseId(sourceAdjustData, "adjust");
		DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

		// 有联动单时归到联动单，否则归到源单
		adjustData.set("adjust", source2LinkageMap.getOrDefault(sourceAdjustId, 0L).longValue()==0?sourceAdjustId:source2LinkageMap.get(sourceAdjustId));
		adjustData.set("id", GlobalIdUtil.genGlobalLongId());
		adjustData.set("groupnum", sourceAdjustData.getString("groupnum"));
		// The suffix is zero-padded to two digits: seq 0 gives "-01", 8 gives "-09" and 9 gives
		// "-10"; for example, source dseq "3" with seq 0 becomes "3-01".
		adjustData.set("dseq", sourceAdjustData.getString("dseq") + "-" + (seq < 9 ? "0" + (seq + 1)  : seq + 1));


		String description = sourceAdjustData.getString("description");
		String tempname = entry.getString("template.name") == null?"":entry.getString("template.name");
		// An empty source description becomes the template name plus a localized label; otherwise
		// the template name and the entry type name are appended to it.
		if (StringUtils.isEmpty(description)) {
			adjustData.set("description",
					tempname.concat(ResManager.loadKDString("联动分录", "LinkageMappingServiceHelper_6", "fi-bcm-business", new Object[0])));
		} else {
			adjustData.set("description",
					description + tempname + entryType.getName());

		}
		// Checked dimensions take the member resolved into tempEntry, which may be null, and every
		// other dimension copies the source member.
		for (Dimension dim : sctx.getDimensions()) {
			if (toCheckDimensionList.contains(dim)) {
				adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(tempEntry, dim.getFieldmapped()));
			} else {
				adjustData.set(dim.getFieldmapped(), DynUtils.getBaseId(sourceAdjustData, dim.getFieldmapped()));
			}
		}
		adjustData.set("merge", DynUtils.getBaseId(sourceAdjustData,"merge"));
		adjustData.set("olaporg", sourceAdjustData.getString("olaporg"));
		adjustData.set("entrysource", Integer.valueOf(entryType.getValue()));
		adjustData.set("model", modelId);
		adjustData.set("checkrecordentry", DynUtils.getBaseId(sourceAdjustData,"checkrecordentry"));
		adjustData.set("differ", 0.0);
		adjustData.set("isdefaultcurrency", sourceAdjustData.getString("isdefaultcurrency"));
		adjustData.set("entryrowtype", StringUtils.isNotEmpty(sourceAdjustData.getString("entryrowtype")) ? sourceAdjustData.getString("entryrowtype"): "0");
		adjustData.set("linksource", entry.getLong("id"));
		adjustData.set("ischanged", "0");


		// Operator "2" negates the amount and weight is a percentage; for example, weight 50 with
		// debit 200 and operator "2" gives 200 × 0.5 × -1 = -100.
		BigDecimal operator = new BigDecimal(entry.getString("operator").equals("2")?-1:1);
		// Dividing an int by 100 always terminates, so this divide needs no rounding mode.
		BigDecimal weight = new BigDecimal(entry.getInt("weight")).divide(new BigDecimal(100));

		String modelNum = MemberReader.findModelNumberById(modelId);
		
		adjustData.set("debit", sourceAdjustData.getBigDecimal("debit").multiply(weight).multiply(operator));
		adjustData.set("credit", sourceAdjustData.getBigDecimal("credit").multiply(weight).multiply(operator));
		adjustData.set("summoney", AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("debit"), adjustData.getBigDecimal("credit")));
		BigDecimal rateValue = sourceAdjustData.getBigDecimal("rate");
		// With no rate, amounts are rounded HALF_UP to the currency scale for the scenario,
		// currency and account. Otherwise the rate is stored and the pre-conversion amounts are
		// amount ÷ rate, keeping the dividend's scale with HALF_UP rounding. For example, -100.000
		// ÷ 2 gives -50.000.
		if (BigDecimal.ZERO.compareTo(rateValue) == 0){
			int scale = CurrencyScaleHandler
					.getNewCurrencyScale(modelId, MemberReader.findScenaMemberById(modelNum,scenarioId).getNumber(),MemberReader.findCurrencyMemberById(modelNum, DynUtils.getBaseId(adjustData, "currency")).getNumber(), MemberReader.findMemberById(modelNum, "bcm_accountmembertree", DynUtils.getBaseId(adjustData, "account")).getNumber());
			adjustData.set("debit", adjustData.getBigDecimal("debit").setScale(scale, RoundingMode.HALF_UP));
			adjustData.set("credit", adjustData.getBigDecimal("credit").setScale(scale, RoundingMode.HALF_UP));
			adjustData.set("summoney", adjustData.getBigDecimal("summoney").setScale(scale, RoundingMode.HALF_UP));
		}else{
			adjustData.set("rate", rateValue);
			adjustData.set("cvtbeforedebit", adjustData.getBigDecimal("debit").divide(rateValue, RoundingMode.HALF_UP));
			adjustData.set("cvtbeforecredit", adjustData.getBigDecimal("credit").divide(rateValue, RoundingMode.HALF_UP));
			adjustData.set("cvtbeforesummoney", adjustData.getBigDecimal("summoney").divide(rateValue, RoundingMode.HALF_UP));
		}


		DynamicObjectCollection dyc = adjustData.getDynamicObjectCollection("entryentity");
		// A single child row links the new row back to the mapping line that produced it.
		DynamicObject addNew = dyc.addNew();
		addNew.set("mappingentry", entry.getLong("id"));

		return adjustData;
	}

	
	/**
	 * 	查询已调整过的联动数据列表
	 * @param adjustIds 源单及联动单id
	 * @return
	 */
	public  DynamicObject[] getLinkAdjustDataKeepModified(Set<Long> adjustIds) {
		QFBuilder linkBuilder = new QFBuilder();
		// The ids may mix source and linkage headers, because retained rows can sit on either one.
		linkBuilder.add("adjust", "in", adjustIds);
		linkBuilder.add("ischanged", "=", "1");
		linkBuilder.add("entrysource", "in", new String[] {"2", "4", "6"});

		// Uses the same field list as the source-row query, so retained rows can be handled like
		// source rows by the collector.
		return  BusinessDataServiceHelper.load("bcm_rptadjustdata",
				"merge,merge.number,id,adjust,model,scenario,year,period,process,process.number,entity,entity.number,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney",
				linkBuilder.toArray());
	}

	public void setCM017(boolean isCM017){
		// Overrides the model parameter; it must be called before resetHistoryLinkageAdjustData or
		// getPreGenerateLinkageAdjustData, which read the flag when they run.
		this.isCM017 = isCM017;
	}
}
