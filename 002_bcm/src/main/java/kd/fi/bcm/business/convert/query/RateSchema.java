/*
 * Represents one rate schema inside a BaseData context, identified by its entity id and number.
 * Keeps RateModel objects per source and target currency in a MultiKeyMap. getRateModelBySrcTgt
 * reads that map and on a miss asks ExchangeQueryHelper.getRateData, storing only non-empty
 * results. EMPTY_RATE_SCHEMA is a sentinel with no context or entity that always yields
 * RateModel.EMPTY_RATE_MODEL.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * 数据汇率方案对象
 */
public class RateSchema {

	private BaseData baseData;
	/**
	 * 汇率方案实体（编码和ID）
	 */
	private SimpleVo rateEntity;

	/**
	 * 汇率方案对应的明细对象
	 * 一级 key 是币别 source
	 * 二级 key 是币别 target
	 * value 是对应的汇率明细值
	 */
	private MultiKeyMap detailRates = new MultiKeyMap();

	public final static RateSchema EMPTY_RATE_SCHEMA = new RateSchema();


	private RateSchema() {

	}

	/**
	 * Resolves the schema number from its id among the model's entity members, so both parts of
	 * rateEntity are filled.
	 */
	public RateSchema(BaseData data, Long rateEntityId) {
		IDNumberTreeNode node = MemberReader.findEntityMemberById(data.getModel().id, rateEntityId);
		String entitNum = node.getNumber();
		this.baseData = data;
		this.rateEntity = SimpleVo.newOne(entitNum, rateEntityId);
	}

	public RateSchema(BaseData data, SimpleVo rateEntity) {
		this.baseData = data;
		this.rateEntity = rateEntity;
	}
	public RateSchema(BaseData data, IDNumberTreeNode rateEntity) {
		this.baseData = data;
		this.rateEntity = SimpleVo.newOne(rateEntity.getNumber(), rateEntity.getId());
	}

	public void addSrc2TgtRate(String srcCurrency, String tgtCurrency, RateModel rm) {
		this.detailRates.put(srcCurrency, tgtCurrency, rm);
	}

	public void addRateSchemaMap(MultiKeyMap rates) {
		this.detailRates.putAll(rates);
	}

	/**
	 * 按源币别、目标币别取汇率模型，明细中没有时查询并缓存
	 */
	public RateModel getRateModelBySrcTgt(String srcCurrency, String tgtCurrency) {
		// Identity check: the sentinel has no baseData or entity, so it answers without querying.
		if (this == EMPTY_RATE_SCHEMA) {
			return RateModel.EMPTY_RATE_MODEL;
		}
		RateModel rm = (RateModel) detailRates.get(srcCurrency, tgtCurrency);
		// An empty model stored for the pair counts as a miss and is queried again; a found model
		// is cached, so a second call for the same pair, say USD to CNY, reads from the map.
		if (rm == null || rm == RateModel.EMPTY_RATE_MODEL) {
			rm = ExchangeQueryHelper.getRateData(this, srcCurrency, tgtCurrency);
			if (rm != null && rm != RateModel.EMPTY_RATE_MODEL) {
				this.addSrc2TgtRate(srcCurrency, tgtCurrency, rm);
			} else {
				// Failed lookups are not cached, so each later call for the pair queries again.
				return RateModel.EMPTY_RATE_MODEL;
			}
		}

		return rm;
	}

	public Long getRateSchemaId() {
		return rateEntity.id;
	}

	public String getRateSchemaNumber() {
		return rateEntity.number;
	}

	public BaseData getBaseData() {
		return baseData;
	}

	public void setBaseData(BaseData data) {
		baseData = data;
	}

	public SimpleVo getRateEntity() {
		return rateEntity;
	}

	@Override
	public int hashCode() {
		// Hashes baseData with the schema number; equals compares baseData and the whole
		// rateEntity.
		return Objects.hash(baseData, rateEntity.number);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RateSchema) {
			RateSchema other = (RateSchema) obj;
			return Objects.equals(other.rateEntity, rateEntity) && Objects.equals(other.baseData, baseData);
		}
		return super.equals(obj);
	}

}
