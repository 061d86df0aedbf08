/*
 * For one BaseData context (model, scene, year, period), caches each main org's auto-convert flag
 * and rate schema id in orgId2rateScema, and the RateSchema objects keyed by schema id in
 * rateSchemas. Lookups by org number, org id or SimpleVo first check orgId2rateScema. On a miss
 * they call ExchangeQueryHelper.queryOrgRate, build a RateSchema from the returned schema id and
 * fill both maps. The add methods let callers preload the same two maps, and both are
 * ConcurrentHashMaps so lookups and preloads may run from several threads. Two instances are equal
 * when their BaseData are equal.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 模型汇率方案对象
 * 基础参数（模型、场景、年度、期间）确定下来之后确定的一个汇率方案表
 * 组织ID 对应是否进行汇率换算的标记和汇率方案
 */
public class ModelRate {
	/**
	 * Used only as a prefix of the string hashed in hashCode.
	 */
	private static String PREFIX = "modelRate";

	/**
	 * The context every query runs against; getAutoConvertByOrg and getRateSchemaByOrgId answer
	 * without querying when it is null or BaseData.EMPTY_BASEDATA.
	 */
	BaseData baseData;

	/**
	 * 主组织对应的汇率方案 和是否进行汇率转换
	 */
	private Map<Long, Pair<Boolean, Long>> orgId2rateScema = new ConcurrentHashMap<>(16);
	/**
	 * 汇率方案id 对应的汇率方案对象
	 */
	private Map<Long, RateSchema> rateSchemas = new ConcurrentHashMap<>(16);

	public ModelRate(BaseData baseData) {
		this.baseData = baseData;
	}

	/**
	 * 传入一个组织编码，找到这个组织归属的汇率方案对象，一个主组织在一个方案中有一个是否自动汇率转换的标记
	 */
	public RateSchema getRateSchemaByOrgNum(String orgNum) {
		// Entity lookup by number needs the model number, so it is resolved from the model id held
		// in baseData.
		String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
		IDNumberTreeNode enode = MemberReader.findEntityMemberByNum(modelNum, orgNum);

		// An unknown org number yields the shared EMPTY_RATE_SCHEMA, whose getRateModelBySrcTgt
		// always returns RateModel.EMPTY_RATE_MODEL.
		if (IDNumberTreeNode.NotFoundTreeNode == enode) {
			return RateSchema.EMPTY_RATE_SCHEMA;
		}

		// On a hit, p1 is the auto-convert flag and p2 the schema id used to fetch the RateSchema.
		Pair<Boolean, Long> rate = orgId2rateScema.get(enode.getId());
		if (rate != null) {
			return rateSchemas.get(rate.p2);
		}

		// On a miss the org's flag and schema id are queried once, a RateSchema is built and stored
		// under the schema id, and only then is the org's entry cached, so a concurrent cache hit
		// finds the schema and later calls for the same org skip the query.
		Pair<Boolean, Long> data = ExchangeQueryHelper.queryOrgRate(baseData, SimpleVo.newOne(enode));

		IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id, data.p2);
		RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
		rateSchemas.put(data.p2, rateSchema);
		orgId2rateScema.put(enode.getId(), data);

		// Reads back through the map, so if another thread stored a schema under the same id
		// first, that object is returned.
		return rateSchemas.get(data.p2);
	}

	/**
	 * 查询指定主组织是否需要进行汇率转换
	 */
	public Boolean getAutoConvertByOrgId(Long orgId) {
		String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
		// Resolves the org node by id, then delegates, so the guard checks and caching of
		// getAutoConvertByOrg apply.
		IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelNum, orgId);
		return getAutoConvertByOrg(SimpleVo.newOne(enode));
	}

	public Boolean getAutoConvertByOrgNum(String orgNum) {
		String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
		IDNumberTreeNode enode = MemberReader.findEntityMemberByNum(modelNum, orgNum);
		return getAutoConvertByOrg(SimpleVo.newOne(enode));
	}

	/**
	 * 根据组织判断是否需要进行汇率换算，这个方法一定要关注，当传入的org为null、baseData为null或者无效值时，返回的是false
	 */
	public Boolean getAutoConvertByOrg(SimpleVo curorg) {
		// Ids 0 and -1 mean no org; with any of these guards the answer is FALSE, nothing is
		// queried and nothing is cached. Example: curorg.id == -1 returns FALSE.
		if (curorg == null || curorg.id == 0 || curorg.id == -1 || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
			return Boolean.FALSE;
		}
		// Keyed by curorg.id as passed, so entries are shared with the schema lookups and with
		// addOrgId2RateId.
		Pair<Boolean, Long> data = orgId2rateScema.get(curorg.id);
		if (data != null) {
			return data.p1;
		}
		// Fetching the flag also caches the org's RateSchema, so a later getRateSchemaByOrgId for
		// the same org hits the cache.
		data = ExchangeQueryHelper.queryOrgRate(baseData, curorg);

		IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id, data.p2);
		RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
		rateSchemas.put(data.p2, rateSchema);
		orgId2rateScema.put(curorg.id, data);
		return data.p1;
	}

	/**
	 * 根据组织ID找到主组织的汇率方案对象
	 */
	public RateSchema getRateSchemaByOrgId(Long orgId) {
		// orgId is unboxed for these comparisons, so it must not be null; ids 0 and -1 or a
		// missing context give EMPTY_RATE_SCHEMA without any lookup.
		if (orgId == 0 || orgId == -1 || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
			return RateSchema.EMPTY_RATE_SCHEMA;
		}
		String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
		IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelNum, orgId);

		if (IDNumberTreeNode.NotFoundTreeNode == enode) {
			return RateSchema.EMPTY_RATE_SCHEMA;
		}

		Pair<Boolean, Long> rate = orgId2rateScema.get(enode.getId());
		if (rate != null) {
			return rateSchemas.get(rate.p2);
		}

		Pair<Boolean, Long> data = ExchangeQueryHelper.queryOrgRate(baseData, SimpleVo.newOne(enode));

		IDNumberTreeNode rateNode = MemberReader.findEntityMemberById(baseData.getModel().id, data.p2);
		RateSchema rateSchema = new RateSchema(baseData, SimpleVo.newOne(rateNode));
		rateSchemas.put(data.p2, rateSchema);
		orgId2rateScema.put(enode.getId(), data);

		return rateSchemas.get(data.p2);
	}

	public RateSchema getRateSchema(Long orgId) {
		return getRateSchemaByOrgId(orgId);
	}

	public Boolean getAutoCounvert(Long orgId) {
		return getAutoConvertByOrgId(orgId);
	}

	/**
	 * Builds a new HashMap from org id to cached schema; an org whose schema id has no entry in
	 * rateSchemas maps to null.
	 */
	public Map<Long, RateSchema> getorgId2Schemas() {
		Map<Long, RateSchema> org2Schema = new HashMap<>(orgId2rateScema.size());
		orgId2rateScema.forEach((k, v) -> org2Schema.put(k, rateSchemas.get(v.p2)));
		return org2Schema;
	}

	/**
	 * Preloads both maps so later lookups for this org skip the query; the org entry points at
	 * schema.getRateSchemaId().
	 */
	public void addOrg2RateSchema(SimpleVo org, Boolean isAutoConvert, RateSchema schema) {
		orgId2rateScema.put(org.id, new Pair<>(isAutoConvert, schema.getRateSchemaId()));
		rateSchemas.put(schema.getRateSchemaId(), schema);
	}

	/**
	 * Records only the flag and schema id; unless that schema is also added, a cache hit for this
	 * org returns null from the schema lookups.
	 */
	public void addOrgId2RateId(Long orgId, Boolean isAutoConvert, Long schemaId) {
		orgId2rateScema.put(orgId, new Pair<>(isAutoConvert, schemaId));
	}

	public void addRateSchemas(Collection<RateSchema> datas) {
		// Keys by getRateEntity().id, the value getRateSchemaId returns; Collectors.toMap throws
		// IllegalStateException if two schemas share an id.
		Map<Long, RateSchema> schemaMap = datas.stream().collect(Collectors.toMap(s -> s.getRateEntity().id, s -> s));
		rateSchemas.putAll(schemaMap);
	}

	public void addRateSchemas(RateSchema data) {
		rateSchemas.put(data.getRateSchemaId(), data);
	}

	public BaseData getBaseData() {
		return baseData;
	}

	@Override
	public int hashCode() {
		// Hashes "modelRate" followed by the numbers of model, scene, year and period, so baseData
		// and those four members must be non-null.
		return Objects.hashCode(PREFIX + baseData.getModel().number + baseData.getScene().number + baseData.getYear().number + baseData.getPeriod().number);
	}

	@Override
	public boolean equals(Object obj) {
		// Any other type falls back to Object.equals, which compares identity.
		if (obj instanceof ModelRate) {
			ModelRate other = (ModelRate) obj;
			BaseData data = other.getBaseData();
			return Objects.equals(getBaseData(), data);
		}
		return super.equals(obj);
	}

}
