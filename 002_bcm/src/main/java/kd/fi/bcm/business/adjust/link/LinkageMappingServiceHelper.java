/*
 * Loads and checks linkage mapping records ("bcm_linkagemapping") and derives linkage adjustment
 * documents from report adjustments ("bcm_rptadjust"). Mapping ids are picked by model and
 * scenario, by enabled status, or by whether an organization falls in a mapping's apply-entity
 * scope; the records are then read with their entry rows. validateAll reports entry rows whose
 * dimension member ids collide, and checkIsMatch and getRowColLinkMemNumbers test adjustment
 * members against a mapping entry. createNewLinkAdjust clones an adjustment into a linkage
 * document, while backLinkLinkageAdjust and handleShareEntry clear the linked and shared documents
 * after a deletion, with handleShareEntry run after doSysToMdd. All members are static, and the
 * only shared state is the constant selectStr.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingServiceHelper {

	/**
	 * Comma-separated select list of adjustment row fields: header keys, entry keys, the six dim
	 * columns and the amount fields. Each added name needs a leading comma, because the three
	 * pieces are joined with no separator.
	 */
	public static final String selectStr = "merge,merge.number,id,adjust,model,scenario,year,period,process,process.number,entity,entity.number,currency,multigaap"
			+ ",datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6"
			+ ",debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney";

	/**
	 * The ids come back as a set, so the list has no duplicates, and its order follows the set's
	 * iteration order rather than any sort.
	 */
	public static List<Long> queryIds(long modelId, long scenarioId) {
		Set<Long> idSet = CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_linkagemapping");
		return new ArrayList<>(idSet);
	}

	/**
	 * Returns null, not an empty scope, when the record has no apply-entity rows, so callers must
	 * check for null before using the result.
	 */
	public static DimensionScope getApplyEntityScope(Long modelId, DynamicObject dyn) {
		if (dyn.getDynamicObjectCollection("applyentity") == null || dyn.getDynamicObjectCollection("applyentity").isEmpty()) {
			return null;
		}
		List<Map<String, Object>> items = new ArrayList<>(16);
		for (DynamicObject applyEntry : dyn.getDynamicObjectCollection("applyentity")) {
			// A row that names an entity member uses entitymeb.id. A row set by property has
			// entitymeb.id of 0, so propertyvalue.id is used instead, and property.id goes in as
			// pid.
			items.add(MapInitHelper.ofMap("id",
					applyEntry.getLong("entitymeb.id") == 0L ? applyEntry.getLong("propertyvalue.id") : applyEntry.getLong("entitymeb.id"),
					"scope", applyEntry.getString("entityrange"),
					"isexcept", applyEntry.getString("entityisexcept"),
					"pid", applyEntry.getLong("property.id")));
		}
		return ApplyEntityHelper.getApplyEntityScope(modelId, items);
	}

	/**
	 * A mapping with no apply-entity rows applies to every organization, so its id is always
	 * added. Any other mapping is added only when its computed scope contains the organization's
	 * member number, and results keep the iteration order of dys.
	 */
	public static List<Long> queryIdsByOrgId(long modelId, long orgId, Collection<DynamicObject> dys) {
		// The organization node is looked up once, before the loop, and its number is reused for
		// every mapping.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		List<Long> result = new ArrayList<>(16);
		dys.forEach(dynObj -> {
			if (dynObj.getDynamicObjectCollection("applyentity") == null || dynObj.getDynamicObjectCollection("applyentity").isEmpty()) {
				result.add(dynObj.getLong("id"));
			} else {
				List<Map<String, Object>> items = new ArrayList<>(16);
				for (DynamicObject applyEntry : dynObj.getDynamicObjectCollection("applyentity")) {
					// Builds the same item maps as getApplyEntityScope, so a change to the item
					// keys must be made in both places.
					items.add(
							MapInitHelper.ofMap("id", applyEntry.getLong("entitymeb.id") == 0L ? applyEntry.getLong("propertyvalue.id") : applyEntry.getLong("entitymeb.id"),
							"scope", applyEntry.getString("entityrange"),
							"isexcept", applyEntry.getString("entityisexcept"),
							"pid", applyEntry.getLong("property.id")));
				}
				// The scope is tested by member number, not by id.
				if (ApplyEntityHelper.getApplyEntityScope(modelId, items).contains(orgNode.getNumber())) {
					result.add(dynObj.getLong("id"));
				}
			}
		});
		return result;
	}

	public static List<Long> queryEnableIdsByModelid(long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("status", "=", "1");
		// Only enabled records (status "1") of the model are loaded; the cache map is keyed by
		// primary key, and only those keys are used.
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id", new QFilter[] { qf });
		List<Long> ids = new ArrayList<>(10);
		// Keys are turned into Long through their string form, so the conversion works whatever
		// numeric type the key object has.
		loadFromCache.keySet().forEach(id -> ids.add(Long.valueOf(id.toString())));
		return ids;
	}

	/**
	 * 根据ID查询联动映射可用的跳转数据（单条）
	 */
	public static DynamicObjectCollection queryById(Long id) {
		QFilter qf = new QFilter("id", "=", id);
		// The select list reaches into entryentity, so each result row holds the header fields
		// with one entry, sorted by number, group number and entry seq.
		return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(), new QFilter[] { qf }, "number, entryentity.groupnum, entryentity.seq");
	}

	/**
	 * 根据ID查询联动映射可用的跳转数据（多条）
	 */
	public static DynamicObjectCollection queryByIds(List<Long> ids) {
		QFilter qf = new QFilter("id", "in", ids);
		return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(), new QFilter[] { qf }, "number, entryentity.groupnum, entryentity.seq");
	}

	/**
	 * For each entry dimension the list fetches id, name, number and the owning dimension number,
	 * then each range field. Audit trail fields are spelled "audittrial", and
	 * getRowColLinkMemNumbers builds names against these same paths.
	 */
	public static String getQuerySelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("id, number, name, model.id, status, description, modifier, modifier.name, modifytime, ");
		selectFields.append("entryentity.id, ");
		selectFields.append("entryentity.template.id, ");
		selectFields.append("entryentity.template.number, ");
		selectFields.append("entryentity.template.name, ");
		selectFields.append("entryentity.groupnum, ");
		selectFields.append("entryentity.groupname, ");
		selectFields.append("entryentity.linkagetype, ");
		selectFields.append("entryentity.weight, ");
		selectFields.append("entryentity.operator, ");
		selectFields.append("entryentity.dimshow, ");
		selectFields.append("entryentity.account.id, ");
		selectFields.append("entryentity.account.name, ");
		selectFields.append("entryentity.account.number, ");
		selectFields.append("entryentity.account.accountuse, ");
		selectFields.append("entryentity.account.dimension.number, ");
		selectFields.append("entryentity.changetype.id, ");
		selectFields.append("entryentity.changetype.name, ");
		selectFields.append("entryentity.changetype.number, ");
		selectFields.append("entryentity.changetype.dimension.number, ");
		selectFields.append("entryentity.audittrial.id, ");
		selectFields.append("entryentity.audittrial.name, ");
		selectFields.append("entryentity.audittrial.number, ");
		selectFields.append("entryentity.audittrial.dimension.number, ");
		selectFields.append("entryentity.mycompany.id, ");
		selectFields.append("entryentity.mycompany.name, ");
		selectFields.append("entryentity.mycompany.number, ");
		selectFields.append("entryentity.mycompany.dimension.number, ");
		selectFields.append("entryentity.intercompany.id, ");
		selectFields.append("entryentity.intercompany.name, ");
		selectFields.append("entryentity.intercompany.number, ");
		selectFields.append("entryentity.intercompany.dimension.number, ");
		selectFields.append("entryentity.userdefined1.id, ");
		selectFields.append("entryentity.userdefined1.name, ");
		selectFields.append("entryentity.userdefined1.number, ");
		selectFields.append("entryentity.userdefined1.dimension.number, ");
		selectFields.append("entryentity.userdefined2.id, ");
		selectFields.append("entryentity.userdefined2.name, ");
		selectFields.append("entryentity.userdefined2.number, ");
		selectFields.append("entryentity.userdefined2.dimension.number, ");
		selectFields.append("entryentity.userdefined3.id, ");
		selectFields.append("entryentity.userdefined3.name, ");
		selectFields.append("entryentity.userdefined3.number, ");
		selectFields.append("entryentity.userdefined3.dimension.number, ");
		selectFields.append("entryentity.userdefined4.id, ");
		selectFields.append("entryentity.userdefined4.name, ");
		selectFields.append("entryentity.userdefined4.number, ");
		selectFields.append("entryentity.userdefined4.dimension.number, ");
		selectFields.append("entryentity.userdefined5.id, ");
		selectFields.append("entryentity.userdefined5.name, ");
		selectFields.append("entryentity.userdefined5.number, ");
		selectFields.append("entryentity.userdefined5.dimension.number, ");
		selectFields.append("entryentity.userdefined6.id, ");
		selectFields.append("entryentity.userdefined6.name, ");
		selectFields.append("entryentity.userdefined6.number, ");
		selectFields.append("entryentity.userdefined6.dimension.number, ");
		selectFields.append("entryentity.accountrange, ");
		selectFields.append("entryentity.audittrialrange, ");
		selectFields.append("entryentity.changetyperange, ");
		selectFields.append("entryentity.mycompanyrange, ");
		selectFields.append("entryentity.intercompanyrange, ");
		selectFields.append("entryentity.userdefinedrange1, ");
		selectFields.append("entryentity.userdefinedrange2, ");
		selectFields.append("entryentity.userdefinedrange3, ");
		selectFields.append("entryentity.userdefinedrange4, ");
		selectFields.append("entryentity.userdefinedrange5, ");
		// The last field has no trailing comma, so a new field appended after it must add one.
		selectFields.append("entryentity.userdefinedrange6 ");
		return selectFields.toString();
	}

	/**
	 * 保存之前校验数据重复性
	 *
	 * @param modelId  模型Id
	 * @param scenarioId 场景Id
	 * @param ids 当前操作的数据Id
	 * @return 重复数据的提示信息，无重复时为空串
	 */
	public static String validateAll(long modelId, long scenarioId, List<Long> ids)
	{
		// Every mapping of the model and scenario forms the comparison pool, while only the rows
		// of the given ids are checked against it. The result is empty when nothing repeats.
		StringBuilder validateMsg = new StringBuilder();
		Map<Object, DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(),
				new QFBuilder("id", "in", LinkageMappingServiceHelper.queryIds(modelId, scenarioId)).toArray());
		Map<Object, DynamicObject> toCheckData = null;
		// A null or empty id list means every record in the pool is checked against the pool.
		if (ids != null && ids.size() > 0){
			QFilter qf = new QFilter("id", "in", ids.toArray());
			toCheckData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(), new QFilter[] { qf });
		}else{
			toCheckData = allData;
		}

		// Holds keys already reported as the partner of an earlier repeat. If entries A and B
		// collide, checking A lists both and records B here, so B is skipped later and the pair is
		// not reported twice.
		Set<String> checkeds = new HashSet<>(16);
		for (DynamicObject check : toCheckData.values()) {
			DynamicObjectCollection checkdys = check.getDynamicObjectCollection("entryentity");
			for (DynamicObject checkdy : checkdys) {
				//校验重复性
				String checkIndex = check.getString("number") + checkdy.getString("groupnum") + checkdy.getString("seq");
				if (checkeds.contains(checkIndex)){
					continue;
				}

				boolean hasRepeat = false;
				// The header and the checked row's line are built in advance but only appended to
				// the result when at least one repeat is found.
				StringBuffer repeatMsg = new StringBuffer();
				repeatMsg.append(ResManager.loadKDString("重复数据如下：", "LinkageMappingServiceHelper_1", "fi-bcm-business")).append("\n");
				String msg = ResManager.loadKDString("编码为“%1$s”的分组“%2$s”的第%3$s行", "LinkageMappingServiceHelper_9", "fi-bcm-business") + "\n";
				repeatMsg.append(String.format(msg, check.getString("number"), checkdy.getString("groupname"), checkdy.getString("seq")));

				for (DynamicObject data : allData.values()) {
					DynamicObjectCollection datadys = data.getDynamicObjectCollection("entryentity");
					for (DynamicObject datady : datadys) {
						String dataIndex = data.getString("number") + datady.getString("groupnum") + datady.getString("seq");
						// A different row counts as a repeat when all ten member ids are equal:
						// account, change type, intercompany, the six user-defined ones and my
						// company. Empty references read as 0 on both sides, so they compare
						// equal.
						if (!checkIndex.equals(dataIndex)
								&& checkdy.getLong("account.id") == datady.getLong("account.id")
								&& checkdy.getLong("changetype.id") == datady.getLong("changetype.id")
								&& checkdy.getLong("intercompany.id") == datady.getLong("intercompany.id")
								&& checkdy.getLong("userdefined1.id") == datady.getLong("userdefined1.id")
								&& checkdy.getLong("userdefined2.id") == datady.getLong("userdefined2.id")
								&& checkdy.getLong("userdefined3.id") == datady.getLong("userdefined3.id")
								&& checkdy.getLong("userdefined4.id") == datady.getLong("userdefined4.id")
								&& checkdy.getLong("userdefined5.id") == datady.getLong("userdefined5.id")
								&& checkdy.getLong("userdefined6.id") == datady.getLong("userdefined6.id")
								&& checkdy.getLong("mycompany.id") == datady.getLong("mycompany.id")) {
							repeatMsg.append(String.format(msg, data.getString("number"), datady.getString("groupname"), datady.getString("seq")));
							checkeds.add(dataIndex);
							hasRepeat = true;
						}
					}
				}
				if (hasRepeat){
					validateMsg.append(repeatMsg);
				}
			}
		}
		return validateMsg.toString();
	}

	/**
	 * 保存前校验所需字段
	 */
	private static String getValidateSelectFields(){
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("number, ");
		selectFields.append("entryentity.id, ");
		selectFields.append("entryentity.groupnum, ");
		selectFields.append("entryentity.groupname, ");
		selectFields.append("entryentity.seq, ");
		selectFields.append("entryentity.account, ");
		selectFields.append("entryentity.audittrial, ");
		selectFields.append("entryentity.changetype, ");
		selectFields.append("entryentity.mycompany, ");
		selectFields.append("entryentity.mycompanyrange, ");
		selectFields.append("entryentity.intercompany, ");
		selectFields.append("entryentity.userdefined1, ");
		selectFields.append("entryentity.userdefined2, ");
		selectFields.append("entryentity.userdefined3, ");
		selectFields.append("entryentity.userdefined4, ");
		selectFields.append("entryentity.userdefined5, ");
		selectFields.append("entryentity.userdefined6");
		return selectFields.toString();
	}

	/**
	 * 判断调整行是否属于联动映射行
	 * @param linkMem 联动映射配置的成员
	 * @param adjustDataMem 调整行成员
	 * @param isTarget 联动成员为明细成员时：true直接视为匹配，false要求与调整行成员编码相同
	 */
	public static boolean checkIsMatch(IDNumberTreeNode linkMem, IDNumberTreeNode adjustDataMem, boolean isTarget){
		//未配置联动成员时视为匹配，调整行成员找不到时视为不匹配
		if(linkMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
			// An unset or unresolved link member puts no constraint on the row.
			return true;
		}
		if(adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
			return false;
		}

		// For a leaf link member, isTarget true accepts any resolved adjustment member without
		// comparing numbers; otherwise the numbers must be equal.
		if(linkMem.isLeaf()){
			if(isTarget){ //只要能找到,默认条件是能匹配上的
				return true;
			}
			return linkMem.getNumber().equals(adjustDataMem.getNumber());
		}
		// A non-leaf link member matches only its descendants. Link long number "A!B" matches
		// "A!B!C" through the prefix "A!B!", but neither "A!BC" nor "A!B" itself. Shared copies of
		// the adjustment member count too, so a member placed under the node in another hierarchy
		// still matches.
		return adjustDataMem.getBaseTreeNode().getLongNumber().startsWith(linkMem.getLongNumber() + "!")
				|| adjustDataMem.getBaseTreeNode().getShareNodes().stream().anyMatch(shareNode -> shareNode.getLongNumber().startsWith(linkMem.getLongNumber() + "!"));
	}

	/**
	 * 获取包含的自定义维度列表
	 * @param modelid
	 * @return 维度编码到映射字段的对应关系
	 */
	public static Map<String,String> getUserDefinedDim(Object modelid) {
		// Reads the model's dimensions ordered by dseq, but the HashMap keeps no order. Only
		// non-system dimensions are kept, each keyed by number to its fieldmapped value.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id, number, shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
		Map<String,String> dimUserDefine = new HashMap<>(16);
		dims.forEach(dimObj -> {
			if (!dimObj.getBoolean("issysdimension")) {
				dimUserDefine.put(dimObj.getString("number"),
						dimObj.getString("fieldmapped"));
			}
		});
		return dimUserDefine;
	}

	/**
	 * 获取索引行影响行关联的编号
	 * @param modelid
	 * @param userdefinedDim
	 * @param number
	 * @param dimNum
	 * @param linkmappingEntry
	 */
	public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String,String> userdefinedDim, String number, String dimNum,
													  DynamicObject linkmappingEntry) {
		// For a user-defined dimension the mapped field gives the entry field suffix: "dim3"
		// becomes "userdefined3" and "userdefinedrange3". Other dimensions use the lower-cased
		// number, except intercompany, whose field is "intercompany", and audit trail, whose
		// field is "audittrial".
		String numberStr = userdefinedDim.get(number);
		// Intercompany is recognized by comparing number with the enum's number. "AuditTrail" is
		// matched as a literal string.
		boolean isIC = DimTypesEnum.INTERCOMPANY.getNumber().equals(number);
		String realNumber = isIC ? "intercompany"
				: "AuditTrail".equals(number) ? "audittrial"
				: number.toLowerCase(Locale.ENGLISH);
		String queryNumber = "entryentity."
				+(null != numberStr ? "userdefined" + numberStr.replace("dim","") : realNumber )+ ".number";
		String queryid = "entryentity."
				+(null != numberStr ? "userdefined" + numberStr.replace("dim","") : realNumber )+ ".id";
		String queryRange = "entryentity."
				+(null != numberStr ? "userdefinedrange" + numberStr.replace("dim","") : realNumber + "range");
		// All three values come from the same entry row: the configured member's id, its number
		// and its range code as an int.
		Long linkid = linkmappingEntry.getLong(queryid);
		String linkNumber = linkmappingEntry.getString(queryNumber);
		int linkRange = linkmappingEntry.getInt(queryRange);
		// The member table is chosen from dimNum, while the entry field names come from number.
		// The model id is passed as a string.
		return QueryMemberDetailsHelper.queryMemberNumbersByRange(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
				linkid,linkNumber,linkRange, String.valueOf(modelid), DetailTypeEnum.OTHERS);
	}

	/**
	 * 复制原有单据信息到联动流水
	 * @param adjust
	 * @return 新的联动单据
	 */
	public static DynamicObject createNewLinkAdjust(DynamicObject adjust) {
		// 原页面是否为共享调整页面
		boolean isShareAdjust = "1".equals(adjust.getString("entrysource"));
		// 设置新单据的id
		long linkPageid = GlobalIdUtil.genGlobalLongId();
		// 获取新单据的单据编号
		String adjustnumber = adjust.getString("number");
		// For example "ADJ001" becomes "ADJ001LD".
		String linknumber = adjustnumber + "LD";
		// 将原单据复制一份到新单据
		DynamicObject linkageAdjust = (DynamicObject) OrmUtils.clone(adjust, true, true);
		// 单据编号
		linkageAdjust.set("number", linknumber);
		// 单据主键
		linkageAdjust.set("id", linkPageid);
		// 单据状态
		linkageAdjust.set("modifystatus", "0");
		// 单据来源
		linkageAdjust.set("entrysource",
				isShareAdjust ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
		// 最后修改人
		linkageAdjust.set("modifier", RequestContext.get().getUserId());
		// 最后修改时间
		linkageAdjust.set("modifytime", TimeServiceHelper.now());
		// 清空提交、审核、复核、撤回信息
		linkageAdjust.set("submitter", null);

		linkageAdjust.set("submittime", null);

		linkageAdjust.set("ratifier", null);

		linkageAdjust.set("ratifytime", null);

		linkageAdjust.set("reviewer", null);

		linkageAdjust.set("reviewtime", null);

		linkageAdjust.set("callbacker", null);

		linkageAdjust.set("callbacktime", null);
		// 平衡标识
		linkageAdjust.set("balancetype", "2");
		// 扩展控制位：默认为0
		linkageAdjust.set("extend", Long.valueOf(0L));
		// 扩展来源：置空
		linkageAdjust.set("extendfrom", null);
		// 共享组织：置空
		linkageAdjust.set("allshareorg", null);
		// 扩展字段：置空
		linkageAdjust.set("spreadjson", null);
		// 单据数据：置空
		linkageAdjust.set("data", null);
		// 来源类型：联动
		linkageAdjust.set("sourcetype", Integer.valueOf(ElimRptAdjSourceTypeEnum.LINK.getValue()));
		// 审计追踪
		DynamicObjectCollection pageDim = linkageAdjust.getDynamicObjectCollection("commembentry");
		// Looks for the audit-trail row among the page dimensions, since the header audittrail
		// field and that row's commembid must match.
		Optional<DynamicObject> option = pageDim.stream()
				.filter(dim -> "AuditTrail".equals(dim.getString("comdimension.number"))).findFirst();
		// The audit trail is replaced only when the page has an audit-trail dimension and the
		// source document set a nonzero audit trail. Otherwise the cloned value is kept.
		if (option.isPresent() && adjust.getLong("audittrail.id") != 0) {
			// 默认审计追踪为LinkageJournal，找不到时沿用原单据的审计追踪
			QFBuilder linkageTournalQF = new QFBuilder();
			linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
			linkageTournalQF.and("number", "=", "LinkageJournal");
			// Looks up the "LinkageJournal" audit trail member in the source's model. When it is
			// absent, the source's own audit trail object is used, which is non-null here because
			// the check above found a nonzero id.
			DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id",
					linkageTournalQF.toArray());
			if(atDy == null){
				atDy = adjust.getDynamicObject("audittrail");
			}
			linkageAdjust.set("audittrail", atDy);
			// Writes the same id into the page dimension row so it agrees with the header field
			// just set.
			option.get().set("commembid", atDy.getLong("id"));
		}

		return linkageAdjust;
	}

	/**
	 * 调整单据删除后，处理联动关联流水单据
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param adjustIds
	 */
	public static void backLinkLinkageAdjust(Long modelId, Long scene, Long year, Long period, List<Long> adjustIds) {
		// 查询原单据与共享单据的联动来源
		QFBuilder qb = new QFBuilder("id", "in", adjustIds);
		// Only source and shared documents among the deleted ids are read; one linkage source id
		// is collected from each.
		qb.add("entrysource", "in", new String[] { ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SHARE.getValue()});
		List<Long> linkSourceIds = QueryServiceHelper.query("bcm_rptadjust", "linkagelinksource", qb.toArray()).stream()
				.map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());

		// With no linkage sources there is nothing to update or delete, so both follow-up steps
		// are skipped.
		if (!linkSourceIds.isEmpty()) {
			// Runs before the shared entries are deleted; the trailing false is passed through to
			// AdjustCheckServiceHelper unchanged.
			AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, linkSourceIds, false);
			// 删除联动来源单据对应的共享调整单据
			LinkageMappingServiceHelper.handleShareEntry(modelId, scene, year, period, linkSourceIds);
		}
	}

	/**
	 * 联动单据被删除，删除对应共享分录
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param pks
	 */
	public static void handleShareEntry(Long modelId, Long scene, Long year, Long period, List<Long> pks){
		// Collects one shared adjustment id per shareentry row of the given documents. Only source
		// or source-linkage documents are read, so a document that appears twice gives duplicate
		// ids.
		List<Long> delSharePks = Lists.newArrayList();
		// 联动单据被删除，删除对应共享分录
		QueryServiceHelper.query("bcm_rptadjust", "shareentry.shareadjust",
						new QFilter("id", "in", pks).and("entrysource", "in", new String[]{ElimHeaderSourceEnum.SOURCE.getValue(), ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()}).toArray())
				.forEach(row->{
					delSharePks.add(row.getLong("shareentry.shareadjust"));
				});
		if(delSharePks.size() > 0) {
			// The shared adjustments are deleted in one batch call, tagged with this method's
			// name. Nothing is called when no rows were found.
			AdjustClearServiceHelper.batchDeleteAutoAdjust("handleShareEntry", modelId, scene, year, period, delSharePks);
		}
	}

}
