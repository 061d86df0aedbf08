/*
 * Holds an adjustment template as named values in the inherited DynaEntityObject store, with typed
 * getters and setters over fixed keys and two entry lists for common and spread dimension members.
 * The constructor puts both lists in place and sets the entity number, so the add methods and
 * loadDynaObj2Model can append to them straight away. loadDynaObj2Model fills the header from a
 * platform DynamicObject and turns reference fields into ids. It also builds the entry objects,
 * using a supplier that returns this template. getCommDimension and getSpreadDimension then read
 * the entries back as Dimension lists.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustTemplateModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	// 表字段定义
	private static final String MODEL = "model";

	private static final String OWNER_ORG = "ownerorg";

	private static final String ORG_SCOPE = "orgscope";

	private static final String STATUS = "status";

	private static final String JOURNAL_TYPE = "journaltype";

	private static final String BUSINESS_TYPE = "bussnesstype";

	private static final String BALANCE_TYPE = "balancetype";

	private static final String SPREAD_DIM = "spreaddim";
	
	private static final String MODIFIER = "modifier";
	
	private static final String DESCRIPTION = "description";
	
	
	private static final String SPREAD_JSON = "spreadjson";
	
	
	private static final String CREATE_TIME = "createTime";
	
	private static final String MODIFY_TIME = "modifytime";
	
	private static final String CREATOR = "creator";

	/**
	 * 分录字段定义
	 */
	private static final String COMMEMB_ENTRY = "commembentry";

	private static final String SPREAD_MEMBER_ENTRY = "spreadmembentry";

	public void setModelId(long modelId) {
		this.put(MODEL, modelId);
	}

	/**
	 * Casts the stored value to Long and unboxes it, so a null stored value throws
	 * NullPointerException. The other long and int getters work the same way. loadDynaObj2Model
	 * stores 0 rather than null for a missing model, creator or modifier.
	 */
	public long getModelId() {
		return (Long) this.get(MODEL);
	}
	
	public void setOwnerOrg(long ownerorg) {
		this.put(OWNER_ORG, ownerorg);
	}
	
	public long getOwnerOrg() {
		return (Long) this.get(OWNER_ORG);
	}
	
	public void setJournaltype(int journaltype) {
		this.put(JOURNAL_TYPE, journaltype);
	}
	
	public int getJournaltype() {
		return (Integer) this.get(JOURNAL_TYPE);
	}
	
	public void setBussnesstype(String bussnesstype) {
		this.put(BUSINESS_TYPE, bussnesstype);
	}
	
	public String getBussnesstype() {
		return (String) this.get(BUSINESS_TYPE);
	}
	
	public void setBalanceType(String balanceType) {
		this.put(BALANCE_TYPE, balanceType);
	}
	
	public String getBalanceType() {
		// Passes "1" as the default to the two-argument get, unlike the other getters, which cast
		// the raw value.
		return this.get(BALANCE_TYPE, "1");
	}
	
	public String getDescription() {
		return (String) this.get(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		this.put(DESCRIPTION, description);
	}
	
	/**
	 * Stored under the literal key "data", which has no constant among the field definitions
	 * above.
	 */
	public String getData() {
		return (String) this.get("data");
	}
	
	public void setData(String data) {
		this.put("data", data);
	}
	
	public String getSpreadJson() {
		return (String) this.get(SPREAD_JSON);
	}
	
	public void setSpreadJson(String spreadJson) {
		this.put(SPREAD_JSON, spreadJson);
	}
	
	public void setStatus(String status) {
		this.put(STATUS, status);
	}

	public String getStatus() {
		return (String) this.get(STATUS);
	}

	public void setScope(String scope) {
		this.put(ORG_SCOPE, scope);
	}

	public String getScope() {
		return (String) this.get(ORG_SCOPE);
	}

	public void setSpreaddim(String spreaddim) {
		this.put(SPREAD_DIM, spreaddim);
	}

	public String getSpreaddim() {
		return (String) this.get(SPREAD_DIM);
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
		return (Long) this.get(CREATOR);
	}
	
	public void setCreatorId(long creatorId) {
		this.put(CREATOR, creatorId);
	}
	
	public long getModifierId() {
		return (Long) this.get(MODIFIER);
	}
	
	public void setModifierId(long modifierId) {
		this.put(MODIFIER, modifierId);
	}
	
	
	/**
	 * Returns the list that the constructor put in, so adding to it, as addCommDimensionEntries
	 * does, changes this model's entries directly.
	 */
	@SuppressWarnings("unchecked")
	public List<CommDimensionEntry> getCommDimensionEntries(){
		return (List<CommDimensionEntry>) this.get(COMMEMB_ENTRY);
	}
	
	public void addCommDimensionEntries(CommDimensionEntry e) {
		getCommDimensionEntries().add(e);
	}
	
	@SuppressWarnings("unchecked")
	public List<SpreadDimensionEntry> getSpreadDimensionEntries(){
		return (List<SpreadDimensionEntry>) this.get(SPREAD_MEMBER_ENTRY);
	}
	public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
		getSpreadDimensionEntries().add(e);
	}

	/**
	 * Both entry lists are put here so that the add methods and loadDynaObj2Model have a list to
	 * append to from the start.
	 */
	public AdjustTemplateModel() {
		super();
		this.put(COMMEMB_ENTRY, new ArrayList<CommDimensionEntry>(10));
		this.put(SPREAD_MEMBER_ENTRY, new ArrayList<SpreadDimensionEntry>(10));
		this.setDataEntityNumber("bcm_adjusttemplate");
	}
	
	
	public void loadDynaObj2Model(DynamicObject dyna) {
		// Null test shared by the three reference lookups below; a null reference yields the
		// default 0 instead of reading its id.
		Predicate<Object> p = (t) -> t == null;
		this.setId(dyna.getLong("id"));
		this.setName(dyna.getString("name"));
		this.setNumber(dyna.getString("number"));
		// For example, a row with an empty model reference gets modelId 0, while a model reference
		// with id 42 gets 42.
		this.setModelId(defaultIfNull(p, dyna.getDynamicObject("model"), 0L, v -> ((DynamicObject)v).getLong("id")));
		this.setJournaltype(dyna.getInt("journaltype"));
		this.setBussnesstype(dyna.getString("bussnesstype"));
		this.setBalanceType(dyna.getString("balancetype"));
		this.setDescription(dyna.getString("description"));
		this.setData(dyna.getString("data"));
		this.setSpreadJson(dyna.getString("spreadjson"));
		this.setStatus(dyna.getString("status"));
		this.setSpreaddim(dyna.getString("spreaddim"));
		this.setCreatorId(defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, v -> ((DynamicObject)v).getLong("id")));
		this.setModifierId(defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, v -> ((DynamicObject)v).getLong("id")));
		this.setCreateTime(dyna.getDate("createTime"));
		this.setModifyTime(dyna.getDate("modifytime"));
		
		// Loaded entries are appended to the lists already held rather than replacing them, so
		// loading into a model that already has entries keeps the old ones too. Each new entry
		// instance is used only to call loadDynaObject, with a supplier that returns this
		// template.
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("commembentry");
		getCommDimensionEntries().addAll((new CommDimensionEntry(this)).loadDynaObject(entries, () -> this));
		entries = dyna.getDynamicObjectCollection("spreadmembentry");
		getSpreadDimensionEntries().addAll((new SpreadDimensionEntry(this)).loadDynaObject(entries, () -> this));
	}
	
	/**
	 * Returns defaultValue when p accepts v and otherwise applies f to v, so f never sees a value
	 * that p rejects.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
		if(p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}
	
	/**
	 * Sub-entity numbers for the two entry collections, formed as the template's entity number and
	 * the entry key joined by a dot.
	 */
	@Override
	public String getCommonDataEntityNumber() {
		return "bcm_adjusttemplate.commembentry";
	}
	
	@Override
	public String getSpreadDataEntityNumber() {
		return "bcm_adjusttemplate.spreadmembentry";
	}

	/**
	 * Maps each common entry to its Dimension in list order; with no entries the result is an
	 * empty list. getSpreadDimension does the same for the spread entries.
	 */
	public List<Dimension> getCommDimension() {
		List<CommDimensionEntry> commDimensionEntryList = this.getCommDimensionEntries();
		List<Dimension> dimensionList = new ArrayList<>(commDimensionEntryList.size());
		for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
			dimensionList.add(commDimensionEntry.getDimension());
		}
		return dimensionList;
	}

	public List<Dimension> getSpreadDimension() {
		List<SpreadDimensionEntry> spreadDimensionEntryList = this.getSpreadDimensionEntries();
		List<Dimension> dimensionList = new ArrayList<>(spreadDimensionEntryList.size());
		for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
			dimensionList.add(spreadDimensionEntry.getDimension());
		}
		return dimensionList;
	}

}
