/*
 * Holds a report adjustment template as a key-value model, where each getter and setter reads or
 * writes one named key in the inherited map. loadDynaObj2Model fills the model from a stored
 * DynamicObject in a fixed order: plain fields first, then the catalog and template type, then the
 * process derived from the business type. After that come the common and spread dimension entries,
 * the group, the template scene looked up by model and group, and the effective range.
 * getCommDimension and getSpreadDimension then expose the loaded entries as Dimension lists.
 */
package kd.fi.bcm.business.adjust.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * 报表数据层实体模型
 *
 */
public class RptAdjustTemplateModel extends AdjustModel {

	private static final long serialVersionUID = 1L;

	public RptAdjustTemplateModel() {
		// Ties the model to its entity number at construction, before any field is loaded.
		setDataEntityNumber("bcm_papertemplate");
	}

	/** 主键 **/
	public long getId() {
		// An id that was never put reads as 0 rather than failing on the long cast.
		if(get("id")==null)return 0;
		return (long) get("id");
	}

	/** 所属目录 **/
	public PaperTemplateCatalog getTemplateCatalog() {
		return (PaperTemplateCatalog) get("templatecatalog");
	}

	public void setTemplateCatalog(PaperTemplateCatalog catalog) {
		put("templatecatalog", catalog);
	}

	/** 模板类型 类型是报告页的标识符**/
	public void setTemplateType(String templateType) {
		put("templatetype", templateType);
	}

	public String getTemplateType() {
		return (String) get("templatetype");
	}

	/** 分录类型 **/
	@Override
	public void setJournaltype(int journaltype) {
		put(AdjustTemplateControlEnum.JOURNAL_TYPE.getNumber(), journaltype);
	}

	@Override
	public int getJournaltype() {
		// The key must have been put before reading: a missing value comes back null and the int
		// cast fails on unboxing.
		return (int) get(AdjustTemplateControlEnum.JOURNAL_TYPE.getNumber());
	}

	/** 分录事件:直接获取枚举编码**/
	@Override
	public void setBussnesstype(String bussnesstype) {
		put(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstype);
	}

	@Override
	public String getBussnesstype() {
		return (String) get(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber());
	}

	/** 数据 **/
	@Override
	public String getData() {
		return (String) get("data");
	}

	@Override
	public void setData(String data) {
		put("data", data);
	}

	/** 分录快照数据 **/
	@Override
	public String getSpreadJson() {
		return (String) get("spreadjson");
	}

	@Override
	public void setSpreadJson(String spreadJson) {
		put("spreadjson", spreadJson);
	}

	/**
	 * 平衡类型-枚举值BalanceTypeEnum
	 */
	@Override
	public int getBalancetype() {
		// Like getJournaltype, this unboxes, so the balance type must be set before it is read.
		return (int) get(AdjustTemplateControlEnum.BALANCE_TYPE.getNumber());
	}

	@Override
	public void setBalancetype(int balanceType) {
		put(AdjustTemplateControlEnum.BALANCE_TYPE.getNumber(), balanceType);
	}

	@Override
	public String getLinkCreateType() {
		return (String) get(AdjustTemplateControlEnum.LINK_CREATE_TYPE.getNumber());
	}

	@Override
	public void setLinkCreateType(String linkcreatetype) {
		put(AdjustTemplateControlEnum.LINK_CREATE_TYPE.getNumber(), linkcreatetype);
	}

	/**
	 * 获取调整模板关联的三下三次目录
	 */
	public long getAdjustCatalogId() {
		// An absent catalog id reads as 0, the same convention as getId.
		return get("adjustcatalogid") == null ? 0 : (long) get("adjustcatalogid");
	}

	/**
	 * 设置调整模板关联的三下三次目录
	 */
	public void setAdjustCatalogId(long adjustCatalogId) {
		put("adjustcatalogid", adjustCatalogId);
	}
	
	
	/** 组，未设置时生成新的全局ID **/
	public void setGroup(long group) {
		put("group",group);
	}

	public long getGroup() {
		// Lazily assigns a new global id and stores it, so later calls return the same group
		// instead of a fresh id each time.
		if(get("group")==null) {
			setGroup(DBServiceHelper.genGlobalLongId());
		}
		return (long) get("group");
	}
	
	/**模板场景**/
	public Map<String, Object> getTmplScene() {
		return (Map<String, Object>) get("tmplscene");
	}

	public void setTmplScene(Map<String, Object> tmplSceneMap) {
		put("tmplscene", tmplSceneMap);
	}
	
	public void setEffectiveText(String text) {
		put("effectivetext",text);
	}
	
	public String getEffectiveText() {
		return (String) get("effectivetext");
	}
	
	public void setEffectiveData(Map<String, Set<Long>> data) {
		put("effectivedata",data);
	}
	
	public Map<String, Set<Long>> getEffectiveData() {
		return (Map<String, Set<Long>>) get("effectivedata");
	}
	

	@Override
	public void loadDynaObj2Model(DynamicObject dyna) {
		// Treats only null as missing; defaultIfNull uses it to turn absent references such as
		// model, scenario, creator or modifier into 0.
		Predicate<Object> p = t -> t == null;
		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));
		setModelId(defaultIfNull(p,
				dyna.getDynamicObject("model"), 0L, v -> ((DynamicObject) v).getLong("id")));
		setScenarioId(defaultIfNull(p,
				dyna.getDynamicObject("scenario"), 0L, v -> ((DynamicObject) v).getLong("id")));
		// Seeds the journal type with the NORMAL key; the stored journaltype read further down
		// replaces it.
		setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));
		setMultiplecurrency(dyna.getString("multiplecurrency"));
		setCvtBeforeCurrencyId(dyna.getLong("cvtbeforecurrency"));
		DynamicObject permclass = dyna.getDynamicObject("permclass");
		// Only the id and number of the permission class are kept, packed into a JSON object; with
		// no permclass the field stays unset.
		if (permclass != null) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", permclass.getLong("id"));
			jsonObject.put("number", permclass.getString("number"));
			setPermClass(jsonObject);
		}
		setDescription(dyna.getString("description"));
		setStatus(dyna.getString("status"));
		setCreatorId(defaultIfNull(p,
				dyna.getDynamicObject("creator"), 0L, v -> ((DynamicObject) v).getLong("id")));
		setModifierId(defaultIfNull(p,
				dyna.getDynamicObject("modifier"), 0L, v -> ((DynamicObject) v).getLong("id")));
		setCreateTime(dyna.getDate("createTime"));
		setModifyTime(dyna.getDate("modifytime"));
		// 调整模板特有属性
		setAdjustCatalogId(dyna.getLong("adjustcatalog.id"));
		DynamicObject templatecatalog = dyna.getDynamicObject("templatecatalog");
		// With no catalog, neither the catalog nor the template type is set; otherwise only the
		// catalog id and name are copied, and the type is derived from the catalog's long number.
		if (templatecatalog != null) {
			PaperTemplateCatalog catalog = new PaperTemplateCatalog();
			catalog.setId(templatecatalog.getLong("id"));
			catalog.setName(templatecatalog.getString("name"));
			String longnumber = templatecatalog.getString("longnumber");
			setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
			// 所属目录
			setTemplateCatalog(catalog);
		}
		setData(dyna.getString("data"));
		setSpreadJson(dyna.getString("spreadjson"));
		setBussnesstype(dyna.getString("bussnesstype"));
		setBalancetype(dyna.getInt("balancetype"));
		setLinkCreateType(dyna.getString("linkcreatetype"));
		setJournaltype(dyna.getInt("journaltype"));
		// Must run after setBussnesstype, because the process number is looked up from the
		// business type just stored.
		setProcess(BusinessTypeEnum.searchByName(getBussnesstype()).getProcessNumber());
		
		
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("commembentry");
		// Each entry set is built with this model as its owner and appended to the existing lists
		// rather than replacing them.
		getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> this));
		entries = dyna.getDynamicObjectCollection("spreadmembentry");
		getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> this));
		setGroup(dyna.getLong("group"));
		// Depends on the model id and group set above; since the group was just put from the
		// record, getGroup finds a value and generates no new id here.
		setTmplScene(PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.PRTADJUST,getGroup()));
		/*加载生效范围*/
		@SuppressWarnings("unchecked")
		Pair<String, Map<String, Set<Long>>> textData = PaperTemplateHelper.explainEffective(dyna);
		// p1 is the text form of the effective range and p2 maps each key to its set of ids.
		setEffectiveText(textData.p1); 
		setEffectiveData(textData.p2);
	}

	/**
	 * Returns defaultValue when p accepts v, otherwise applies f; for example a null model object
	 * yields 0L and a present one yields its id.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {
		if (p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}

	
	@Override
	public String getCommonDataEntityNumber() {
		return "bcm_adjusttemplate.commembentry";
	}

	@Override
	public String getSpreadDataEntityNumber() {
		return "bcm_adjusttemplate.spreadmembentry";
	}

	/**
	 * Copies the dimension of each common entry into a new list in entry order, presized to the
	 * entry count; no entries give an empty list.
	 */
	public List<Dimension> getCommDimension() {
		List<CommDimensionEntry> commDimensionEntryList = getCommDimensionEntries();
		List<Dimension> dimensionList = new ArrayList<>(commDimensionEntryList.size());
		for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
			dimensionList.add(commDimensionEntry.getDimension());
		}
		return dimensionList;
	}

	/**
	 * Same as getCommDimension, applied to the spread entries.
	 */
	public List<Dimension> getSpreadDimension() {
		List<SpreadDimensionEntry> spreadDimensionEntryList = getSpreadDimensionEntries();
		List<Dimension> dimensionList = new ArrayList<>(spreadDimensionEntryList.size());
		for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
			dimensionList.add(spreadDimensionEntry.getDimension());
		}
		return dimensionList;
	}

}
