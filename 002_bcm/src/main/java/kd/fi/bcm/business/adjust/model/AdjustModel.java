/*
 * AdjustModel is a map-backed adjustment record for the "bcm_rptadjust" entity: typed getters and
 * setters read and write string keys through the inherited put/get. loadDynaObj2Model fills the
 * map from a loaded DynamicObject. It reduces referenced objects to their ids, replaces nulls with
 * defaults, loads the two dimension entry lists, and parks every remaining field of the entity
 * type in a side map. The overridden get falls back to that side map, and genDynamicObject writes
 * the side-map values back onto the object built by the superclass. The constructor must run
 * first, because it creates the entry lists that the entry getters cast and return.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Each typed accessor stores its value under one key constant in the inherited map, so a key used
 * here must stay spelled the same wherever the map is read or written.
 */
public class AdjustModel extends DynaEntityObject {

	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustModel.class);
	
	public static final String MODEL = "model";

	protected static final String ENTITY = "entity";
	
	public static final String SCENARIO = "scenario";

	public static final String PERIOD = "period";

	public static final String YEAR = "year";

	protected static final String MODIFY_TIME = "modifytime";

	protected static final String CREATOR = "creator";

	protected static final String MODIFIER = "modifier";

	protected static final String DESCRIPTION = "description";

	public static final String STATUS = "status";

	protected static final String CHECK_STATUS = "checkstatus";

	protected static final String PROCESS = "process";

	protected static final String AUDIT_TRAIL = "audittrail";

	protected static final String BUSINESS_TYPE = "bussnesstype";
	
	protected static final String CREATE_TIME = "createTime";
	
	public static final String ENTRY_SOURCE = "entrysource";
	
	protected static final String INPUT_MODE = "inputmode";
	
	public static final String JOURNAL_TYPE = "journaltype";
	
	protected static final String BALANCE_TYPE = "balancetype";
	
	protected static final String CHECK_RECORD = "checkrecord";
	
	protected static final String IS_CONTINUOUS  = "iscontinuous";
	
	protected static final String COMMEMB_ENTRY  = "commembentry";
	
	protected static final String MODIFY_STATUS  = "modifystatus";
	
	protected static final String UPDATE_CYCLE  = "updatecycle";

	protected static final String MULTIPLE_CURRENCY = "multiplecurrency";

	protected static final String LINKAGE_LINK_SOURCE = "linkagelinksource";

	protected static final String SPREAD_MEMB_ENTRY = "spreadmembentry";

	protected static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";
	
	protected static final String SUBMITTER = "submitter";

	protected static final String SUBMIT_TIME = "submittime";

	protected static final String CANCEL_SUBMITTER = "cancelsubmitter";

	protected static final String CANCEL_SUBMIT_TIME = "cancelsubmittime";

	protected static final String RATIFIER = "ratifier";

	protected static final String RATIFY_TIME = "ratifytime";

	protected static final String REVIEWER = "reviewer";

	protected static final String REVIEW_TIME = "reviewtime";

	protected static final String CALLBACKER = "callbacker";

	protected static final String CALLBACK_TIME = "callbacktime";
	
	public static final String MERGENODE = "bcm_mergenode";
	
	public static final String LINKCREATETYPE = "linkcreatetype";
	
	public static final String SOURCETYPE = "sourcetype";

    public static final String DEBIT = "debit";
    public static final String CREDIT = "credit";
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the entity fields that loadDynaObj2Model finds no typed key for. get consults this map
	 * only when the main map yields null, and genDynamicObject copies its entries back out.
	 */
	private final HashMap<String, Object> userdefineProMap = new HashMap<>();
	
	/**
	 * The entry lists are created here, so the entry getters and add methods work on an instance
	 * that was never loaded. loadDynaObj2Model appends to these same lists rather than replacing
	 * them.
	 */
	public AdjustModel() {

		this.put(COMMEMB_ENTRY, new ArrayList<CommDimensionEntry>(10));
		this.put(SPREAD_MEMB_ENTRY, new ArrayList<SpreadDimensionEntry>(10));
		this.setDataEntityNumber("bcm_rptadjust");

	}

    /**
     * This is true when at least one spread entry's number equals MERGENODE. An empty spread list
     * gives false.
     */
    public boolean isMergeinspread(){
        return getSpreadDimensionEntries().stream().anyMatch(entry -> AdjustModel.MERGENODE.equals(entry.getNumber()));
    }

	
	/**
	 * The cast relies on the constructor having stored a List under this key. The returned list is
	 * the live one, so changes through it change the model.
	 */
	public List<CommDimensionEntry> getCommDimensionEntries() {
		return (List<CommDimensionEntry>) this.get(COMMEMB_ENTRY);
	}
	public void addCommDimensionEntries(CommDimensionEntry e) {
		this.getCommDimensionEntries().add(e);
	}

	public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
		return (List<SpreadDimensionEntry>) this.get(SPREAD_MEMB_ENTRY);
	}
	public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
		this.getSpreadDimensionEntries().add(e);
	}


	public void setModelId(long modelId) {
		this.put(MODEL, modelId);
	}

	/**
	 * There is no default here, so if the model was never set (and is absent from the side map),
	 * unboxing the null throws a NullPointerException. getScenarioId differs because it passes 0L
	 * to the two-argument get.
	 */
	public long getModelId() {
		return (long) this.get(MODEL);
	}

	public void setScenarioId(long id) {
		this.put(SCENARIO, id);
	}

	public long getScenarioId() {
		return (long) this.get(SCENARIO, 0L);
	}
	
	public void setYearId(long id) {
		this.put(YEAR, id);
	}

	public long getYearId() {
		return (long) this.get(YEAR, 0L);
	}

	public void setPeriodId(long id) {
		this.put(PERIOD, id);
	}

	public long getPeriodId() {
		return (long) this.get(PERIOD, 0L);
	}

	public String getData() {
		return (String)this.get("data");
	}

	public void setData(String data) {
		this.put("data", data);
	}

	public String getSpreadJson() {
		return (String)this.get("spreadJson");
	}

	public void setSpreadJson(String spreadJson) {
		this.put("spreadJson", spreadJson);
	}

	public void setJournaltype(int journaltype) {
		this.put(JOURNAL_TYPE, journaltype);
	}

	/**
	 * An unset journal type reads as 0 instead of failing on unboxing null.
	 */
	public int getJournaltype() {
		if(get(JOURNAL_TYPE)== null)
			return 0;
		else
			return (int) this.get(JOURNAL_TYPE);
	}

	public void setBalancetype(int balancetype) {
		this.put(BALANCE_TYPE, balancetype);
	}

	public int getBalancetype() {
		// Unlike getJournaltype, there is no null guard: reading an unset balance type throws a
		// NullPointerException when the null is unboxed.
		return (int) this.get(BALANCE_TYPE);
	}

	public void setStatus(String status) {
		this.put(STATUS, status);
	}

	public String getStatus() {
		return (String) this.get(STATUS);
	}

	public void setCheckStatus(String checkstatus) {
		this.put(CHECK_STATUS, checkstatus);
	}

	public String getCheckStatus() {
		return (String) this.get(CHECK_STATUS);
	}

	public void setAudittrail(long id) {
		this.put(AUDIT_TRAIL, id);
	}

	public long getAudittrail() {
		// Unboxes without a default, so this needs setAudittrail or loadDynaObj2Model to have run.
		// loadDynaObj2Model stores 0 for a missing reference.
		return (long) this.get(AUDIT_TRAIL);
	}

	public void setProcess(String process) {
		this.put(PROCESS, process);
	}

	public String getProcess() {
		return (String) this.get(PROCESS);
	}
	
	public void setBussnesstype(String bussnesstype) {
		this.put(BUSINESS_TYPE, bussnesstype);
	}

	public String getBussnesstype() {
		return (String) this.get(BUSINESS_TYPE);
	}

	public void setMultiplecurrency(String multiplecurrency){
		this.put(MULTIPLE_CURRENCY,multiplecurrency);
	}
	public String getMultiplecurrency( ){
		// A null or empty stored value reads as "0". For example, "" gives "0" and "1" gives "1".
		return StringUtils.isEmpty((CharSequence) this.get(MULTIPLE_CURRENCY)) ? "0" : (String) this.get(MULTIPLE_CURRENCY);
	}

	public void setUpdatecycle(String updatecycle){this.put(UPDATE_CYCLE,updatecycle);}
	
	public String getUpdatecycle(){return (String)this.get(UPDATE_CYCLE);}

	public void setBelongOrg(Long belongOrg) {
		this.put("belongOrg", belongOrg);
	}

	public Long getBelongOrg() {
		return (Long) this.get("belongOrg");
	}
	
	public void setInputMode(String inputMode) {
		this.put(INPUT_MODE, inputMode);
	}

	public String getInputMode() {
		return (String) this.get(INPUT_MODE);
	}
	
	public void setEntrySource(String entrysource) {
		this.put(ENTRY_SOURCE, entrysource);
	}

	public String getEntrySource() {
		return (String) this.get(ENTRY_SOURCE);
	}
	
	public Date getCreateTime() {
		return (Date) this.get(CREATE_TIME);
	}

	public void setCreateTime(Date createTime) {
		this.put(CREATE_TIME, createTime);
	}

	public Date getModifyTime() {
		return (Date) this.get(MODIFY_TIME);
	}

	public void setModifyTime(Date modifyTime) {
		this.put(MODIFY_TIME, modifyTime);
	}

	public long getCreatorId() {
		return (long) this.get(CREATOR);
	}

	public void setCreatorId(long creatorId) {
		this.put(CREATOR, creatorId);
	}

	public long getModifierId() {
		return (long) this.get(MODIFIER);
	}

	public void setModifierId(long modifierId) {
		this.put(MODIFIER, modifierId);
	}

	public String getDescription() {
		return (String) this.get(DESCRIPTION);
	}

	public void setDescription(String description) {
		this.put(DESCRIPTION, description);
	}
	
    /**
     * The merge id lives under the ENTITY key. When nothing is stored it reads as 0L rather than
     * throwing.
     */
    public long getMergeId() {
    	return get(AdjustModel.ENTITY) == null ? 0L : (Long) get(AdjustModel.ENTITY);
    }
    
    public void setMergeId(long entity) {
    	this.put(AdjustModel.ENTITY, entity);
    }

	public void setIsContinuous(String iscontinuous) {
		this.put(IS_CONTINUOUS, iscontinuous);
	}

	public String getIsContinuous() {
		return (String) this.get(IS_CONTINUOUS);
	}

	/**
	 * This returns the boxed Long, so the result can be null when no check record was set.
	 */
	public Long getCheckrecordId(){
		return (Long)this.get(CHECK_RECORD);
	}
	
	public void setCheckrecordId(Long checkrecord) {this.put(CHECK_RECORD, checkrecord);}

	public long getCvtBeforeCurrencyId() {
		return (long) this.get(CVT_BEFORE_CURRENCY, 0L);
	}

	public void setCvtBeforeCurrencyId(long cvtBeforeCurrency) {
		this.put(CVT_BEFORE_CURRENCY, cvtBeforeCurrency);
	}
	
	public long getTemplateId() {
		return (long) this.get("template",0L);
	}

	public void setTemplateId(long templateId) {
		this.put("template", templateId);
	}

	public String getModifyStatus() {
		// Passes "0" as the default to the two-argument get, so an unset modify status is meant to
		// read as "0".
		return (String) this.get(MODIFY_STATUS,"0");
	}

	public void setModifyStatus(String modifyStatus) {
		this.put(MODIFY_STATUS, modifyStatus);
	}

	public long getLinkagelinksourceId() {
		return (long) this.get(LINKAGE_LINK_SOURCE, 0L);
	}

	public void setLinkagelinksourceId(long linkagelinksourceId) {
		this.put(LINKAGE_LINK_SOURCE, linkagelinksourceId);
	}

	public long getSubmitterId() {
		return (long) this.get(SUBMITTER);
	}

	public void setSubmitterId(long submitterId) {
		this.put(SUBMITTER, submitterId);
	}

	public Date getSubmitTime() {
		return (Date) this.get(SUBMIT_TIME);
	}

	public void setSubmitTime(Date submitTime) {
		this.put(SUBMIT_TIME, submitTime);
	}

	public long getCancelSubmitterId() {
		return (long) this.get(CANCEL_SUBMITTER);
	}

	public void setCancelSubmitterId(long cancelSubmitterId) {
		this.put(CANCEL_SUBMITTER, cancelSubmitterId);
	}

	public Date getCancelSubmitTime() {
		return (Date) this.get(CANCEL_SUBMIT_TIME);
	}

	public void setCancelSubmitTime(Date cancelSubmitTime) {
		this.put(CANCEL_SUBMIT_TIME, cancelSubmitTime);
	}

	public long getRatifierId() {
		return (long) this.get(RATIFIER);
	}

	public void setRatifierId(long ratifierId) {
		this.put(RATIFIER, ratifierId);
	}

	public Date getRatifyTime() {
		return (Date) this.get(RATIFY_TIME);
	}

	public void setRatifyTime(Date ratifyTime) {
		this.put(RATIFY_TIME, ratifyTime);
	}

	public long getReviewerId() {
		return (long) this.get(REVIEWER);
	}

	public void setReviewerId(long reviewerId) {
		this.put(REVIEWER, reviewerId);
	}

	public Date getReviewTime() {
		return (Date) this.get(REVIEW_TIME);
	}

	public void setReviewTime(Date reviewTime) {
		this.put(REVIEW_TIME, reviewTime);
	}

	public long getCallBackerId() {
		return (long) this.get(CALLBACKER);
	}

	public void setCallBackerId(long callBackerId) {
		this.put(CALLBACKER, callBackerId);
	}

	public Date getCallBackTime() {
		return (Date) this.get(CALLBACK_TIME);
	}

	public void setCallBackTime(Date callBackTime) {
		this.put(CALLBACK_TIME, callBackTime);
	}

	/**
	 * The typed fields must all be put before the final loop, because that loop uses this map's
	 * key set to decide which fields count as user-defined. dyna must be non-null. Every reference
	 * field goes through defaultIfNull with the shared null test p, so a missing reference becomes
	 * 0. For example, a model reference whose id is 42 stores 42, and an absent one stores 0.
	 */
	public void loadDynaObj2Model(DynamicObject dyna) {
    	Predicate<Object> p = (t)-> t == null;
    	this.setId(dyna.getLong("id"));
    	this.setName(dyna.getString("name"));
    	this.setNumber(dyna.getString("number"));
    	this.setModelId(
    			defaultIfNull(p, dyna.getDynamicObject("model"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	this.setScenarioId(
    			defaultIfNull(p, dyna.getDynamicObject("scenario"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	this.setYearId(
    			defaultIfNull(p, dyna.getDynamicObject("year"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	this.setPeriodId(
    			defaultIfNull(p, dyna.getDynamicObject("period"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	this.setAudittrail(
    			defaultIfNull(p, dyna.getDynamicObject("audittrail"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
        this.setMergeId(defaultIfNull(p, dyna.getDynamicObject("entity"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
		this.setCreatorId(
				defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
		this.setModifierId(
				defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	// The date getters are stored as returned, so an empty date can leave null under
    	// CREATE_TIME or MODIFY_TIME.
    	this.setCreateTime(dyna.getDate("createTime"));
    	this.setModifyTime(dyna.getDate("modifytime"));
    	this.setData(dyna.getString("data"));
	    this.setSpreadJson(dyna.getString("spreadjson"));
    	this.setStatus(dyna.getString("status"));
    	this.setCheckStatus(dyna.getString("checkstatus"));
    	this.setProcess(dyna.getString("process"));
    	// Both integers are stored without a null check. getBalancetype depends on this put having
    	// happened.
    	this.setJournaltype(dyna.getInt("journaltype"));
    	this.setBalancetype(dyna.getInt("balancetype"));
    	this.setDescription(dyna.getString("description"));
    	this.setIsContinuous(dyna.getString("iscontinuous"));
    	// The check record is read as a long id straight from the field, not through a referenced
    	// object as the other references are.
    	this.setCheckrecordId(dyna.getLong(AdjustModel.CHECK_RECORD));
    	// A null entry source is stored as "0".
    	this.setEntrySource(defaultIfNull(p, dyna.getString("entrysource"), "0", (v)-> (String)v));
    	this.setTemplatecatalog(dyna.getString("templatecatalog_id"));
    	// Normalises an empty currency flag to "0" on load as well, matching getMultiplecurrency.
    	this.setMultiplecurrency(StringUtils.isEmpty(dyna.getString(AdjustModel.MULTIPLE_CURRENCY)) ? "0" : dyna.getString(AdjustModel.MULTIPLE_CURRENCY));
    	this.setBussnesstype(dyna.getString(AdjustModel.BUSINESS_TYPE));
    	// When the source type is null, the AUTO enum value is stored as a string. For example, an
    	// AUTO value of 1 would be stored as "1".
    	this.setSourceType(defaultIfNull(p, dyna.getString(AdjustModel.SOURCETYPE), ElimRptAdjSourceTypeEnum.AUTO.getValue()+"", (v)-> (String)v));
    	this.setUpdatecycle(dyna.getString(AdjustModel.UPDATE_CYCLE));
    	// Reads the belonging organisation's id column directly, instead of taking the referenced
    	// object and its "id".
    	this.setBelongOrg(dyna.getLong("belongOrg_id"));
    	this.setInputMode(dyna.getString("inputmode"));
    	this.setCvtBeforeCurrencyId(
    			defaultIfNull(p, dyna.getDynamicObject("cvtbeforecurrency"), 0L, (v)-> ((DynamicObject)v).getLong("id")));
    	DynamicObjectCollection entries = dyna.getDynamicObjectCollection("commembentry");
    	// Each entry is built by CommDimensionEntry.loadDynaObject with a supplier returning this
    	// model, and the results are appended to the list made in the constructor. Calling this
    	// method twice on one instance therefore doubles the entries.
    	this.getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, ()->this));

		entries = dyna.getDynamicObjectCollection("spreadmembentry");
		this.getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, ()->this));
    	// The template id is read through the "template.id" property path, not through
    	// getDynamicObject.
    	this.setTemplateId(dyna.getLong("template.id"));
    	this.setLinkagelinksourceId(dyna.getLong(AdjustModel.LINKAGE_LINK_SOURCE));
    	this.setModifyStatus(dyna.getString(AdjustModel.MODIFY_STATUS));
    	this.setSubmitterId(defaultIfNull(p, dyna.getDynamicObject(SUBMITTER),
				0L, (v) -> ((DynamicObject) v).getLong("id")));
		this.setSubmitTime(dyna.getDate(SUBMIT_TIME));
		this.setCancelSubmitterId(defaultIfNull(p, dyna.getDynamicObject(CANCEL_SUBMITTER),
				0L, (v) -> ((DynamicObject) v).getLong("id")));
		this.setCancelSubmitTime(dyna.getDate(CANCEL_SUBMIT_TIME));
		this.setRatifierId(defaultIfNull(p, dyna.getDynamicObject(RATIFIER),
				0L, (v) -> ((DynamicObject) v).getLong("id")));
		this.setRatifyTime(dyna.getDate(RATIFY_TIME));
		this.setReviewerId(defaultIfNull(p, dyna.getDynamicObject(REVIEWER),
				0L, (v) -> ((DynamicObject) v).getLong("id")));
		this.setReviewTime(dyna.getDate(REVIEW_TIME));
		this.setCallBackerId(defaultIfNull(p, dyna.getDynamicObject(CALLBACKER),
				0L, (v) -> ((DynamicObject) v).getLong("id")));
		this.setCallBackTime(dyna.getDate(CALLBACK_TIME));
		this.setLinkCreateType(dyna.getString(AdjustModel.LINKCREATETYPE));

		// fields of the entity type not mapped above are kept as user-defined properties
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(dyna.getDynamicObjectType().getName());
		// A fresh object of the same type supplies the full field list. The cast assumes that type
		// is a BasedataEntityType; any other type throws a ClassCastException. Keys are compared
		// exactly, so a field whose name differs in spelling from the key stored above (for
		// example "spreadjson" against "spreadJson") is copied here as well.
		for (String field : ((BasedataEntityType) (Object) copy.getDynamicObjectType()).getFields().keySet()) {
			if (!this.keySet().contains(field)) {
				Object val = dyna.get(field);
				if(val instanceof DynamicObject){
					// The instanceof check already rules out null, so the 0L default is never
					// taken here. Each referenced object is simply reduced to its id.
					val = defaultIfNull(p, val, 0L, (v) -> ((DynamicObject) v).getLong("id"));
				}
				this.setProperty(field, val);
			}
		}
    }

    /**
     * This writes only to the side map. A value already in the main map under the same key hides
     * it from get.
     */
    public void setProperty(String key, Object value) {
		userdefineProMap.put(key, value);
	}
    @Override
	public Object get(Object key) {
		// The main map wins, and the side map is read only on null. A key put into the main map
		// with a null value still falls back to the side map.
		Object val = super.get(key);
		if(val == null)
			val = userdefineProMap.get(key);
		return val;
	}

	@Override
	public DynamicObject genDynamicObject(){
		DynamicObject dyn = super.genDynamicObject();
		for(Map.Entry<String,Object> entry: userdefineProMap.entrySet()) {
			// Each write is caught on its own, so a key the target type rejects is logged as
			// key_value and the remaining entries are still written.
			try {
			    // Keys containing "_" or "." are skipped, so names such as "belongOrg_id" or
			    // "template.id" are never set on the generated object.
			    if (!entry.getKey().contains("_") && !entry.getKey().contains(".")) {
                    dyn.set(entry.getKey(), entry.getValue());
                }
			}catch(Throwable t) {
				LOG.error(entry.getKey()+"_"+entry.getValue(),t);
			}
		}
		return dyn;
	}

	public String getLinkCreateType() {
		return (String) this.get(LINKCREATETYPE);
	}

	public void setLinkCreateType(String linkcreatetype) {
		this.put(LINKCREATETYPE, linkcreatetype);
	}
	
	public String getSourceType() {
		return (String) this.get(SOURCETYPE);
	}

	public void setSourceType(String sourceType) {
		this.put(SOURCETYPE, sourceType);
	}
	
	public void setTemplatecatalog(String templatecatalog) {
		this.put("templatecatalog", templatecatalog);
	}
	
	public String getTemplatecatalog() {
		return (String) this.get("templatecatalog");
	}

	/**
	 * Returns defaultValue when p accepts v, and otherwise maps v through f. Every call in this
	 * class passes the null test, so f only ever sees non-null values.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object,R> f) {
		if(p.test(v))
			return defaultValue;
		return (R)f.apply(v);
	}

	@Override
	public boolean isIncludeField(Object key) {
    	// Adds the scalar references and both entry collections to whatever fields the superclass
    	// already treats as included.
    	return super.isIncludeField(key)
    			|| SCENARIO.equals(key)
    			|| YEAR.equals(key)
    			|| PERIOD.equals(key)
    			|| MODEL.equals(key)
    			|| PROCESS.equals(key)
				|| AUDIT_TRAIL.equals(key)
				|| COMMEMB_ENTRY.equals(key)
				|| SPREAD_MEMB_ENTRY.equals(key);
    }

	@Override
	public String getCommonDataEntityNumber() {
		// Names the common-member entry sub-entity inside "bcm_rptadjust", giving
		// "bcm_rptadjust.commembentry".
		return "bcm_rptadjust." + COMMEMB_ENTRY;
	}

	@Override
	public String getSpreadDataEntityNumber() {
		return "bcm_rptadjust." + SPREAD_MEMB_ENTRY;
	}

	public boolean isRADJ(){
		// This is true when the stored process is not one that OrgRelaProcessMembPool classifies
		// as a relation process.
		return !OrgRelaProcessMembPool.isRelaProcess(this.getProcess());
	}
}
