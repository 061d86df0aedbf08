/*
 * Works out which currency applies to a consolidation entity member for a year and period. It
 * queries the entity member tree for a currency change record whose effective and expiry window
 * contains the period's last date, and falls back to the member's base currency when no record
 * matches. On a dated hit, the change record's currency number is copied over "currency.number",
 * so callers read one field either way; getCurrencyDyn then loads the currency member by that
 * number within the org's model. Several lookups memoize per thread under keys built from their
 * arguments. Other paths read the parent's currency or the in-memory member tree, and the upgrade
 * methods seed first change-history rows for every member of a model and save them.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.base.Joiner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public class OrgCurrencyServiceHelper {

    /**
     * OR-ed into each expiry condition, so a change record with no expiry date counts as still in
     * force; the parent variant below is used only by getParentOrgModelAndCurrency.
     */
    private static QFilter expdateNullQf  = new QFilter("currencychangerds.currencyexpdate", "is null", null);
    private static QFilter pExpdateNullQf = new QFilter("parent.currencychangerds.currencyexpdate", "is null", null);
    /**
     * Written to only when the effective date string in upgradeOrgChangeRdForModelId fails to
     * parse.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(OrgCurrencyServiceHelper.class);
    
    /****
     * 判断调整币别
     * @param orgId
     * @param yearId
     * @param periodId
     * @param isPc
     */
    public static DynamicObject getAdjustCurrencyDynByDc(Long orgId, Long yearId, Long periodId, boolean isPc) {
    	// With isPc set, the currency comes from the org's parent, unless the parent's number is
    	// "Entity", in which case the org keeps its own id. If the org row is not found, orgId is
    	// left unchanged.
    	if(isPc) {
			DynamicObject org =  QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.id,parent.number", new QFilter("id", "=", orgId).toArray());
			if(org != null && !"Entity".equals(org.getString("parent.number"))) {
				orgId = org.getLong("parent.id");
			}
    	}
    	// Goes year id to year number to period last date, and returns null when no member row
    	// exists for orgId.
    	DynamicObject curOrg = getCurrencyDynById(orgId, yearId, periodId);
    	return curOrg;
    }
    
    /**
     * 根据组织，时间查询币别，如果查不到，抛出异常
     * @param orgId
     * @param yearNum
     * @param periodId
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, String yearNum, Long periodId) {
    	// The lookup is thread-cached, so repeated calls in one thread for the same org, year
    	// number and period do not re-query; null here means no member row with this id.
    	DynamicObject org = getOrgModelAndCurrency(orgId, yearNum, periodId);
    	if (org == null) {
    		throw new KDBizException(ResManager.loadKDString("该组织可能已被删除，请重新打开报表", "OrgCurrencyServiceHelper_1", "fi-bcm-business",new Object[] {}));
    	}
    	// Only a missing org throws; getCurrencyDyn can still return null when the currency number
    	// is not present among the model's currency members.
    	return getCurrencyDyn(org);
    }
    
    /**
     * 根据组织，时间查询币别，如果查不到，返回null
     * @param orgId
     * @param yearNum
     * @param periodId
     */
    public static DynamicObject getCurrencyDynById(Long orgId, String yearNum, Long periodId) {
    	DynamicObject org = getOrgModelAndCurrency(orgId, yearNum, periodId);
    	if (org == null) {
    		return null;
    	}
    	return getCurrencyDyn(org);
    }
    
    /**
     * 根据组织，时间查询币别，如果查不到，抛出异常
     * @param orgId
     * @param yearId
     * @param periodId
     */
    public static DynamicObject getCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
    	
    	// Memoized per thread by year, period and org; the year id is loaded from cache only to
    	// obtain its number for the string-year overload.
    	return BcmThreadCache.get("OCSH.GCDBIT", yearId,periodId,orgId, () ->{
    		DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
    		return getCurrencyDynByIdThrow(orgId, yearDyn.getString("number"), periodId);
    	});

    }
    
    /**
     * 根据组织，时间查询币别，如果查不到，返回Null。
     * @param orgId
     * @param yearId
     * @param periodId
     */
    public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
		// Not cached at this level, but the inner getOrgModelAndCurrency call is thread-cached by
		// org, year number and period.
		DynamicObject yearDyn = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
    	return getCurrencyDynById(orgId, yearDyn.getString("number"), periodId);
    }
    
    /**
     * 根据组织查询其所属往来单位最近目录币别
     * @param orgId
     */
	public static DynamicObject getParentCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
		// The returned row holds the parent's currency under the aliases currency.id and
		// currency.number, and the org's own level and model.
		DynamicObject org = getParentOrgModelAndCurrency(orgId, yearId, periodId);
		// 查不到父级或层级低于3时，使用组织自身的币别
		if (org == null || org.getInt("level") < 3) {
			// This path throws earlier if the org row is missing, so the null check below catches
			// only a currency number that is absent from the model.
			DynamicObject currency = getCurrencyDynByIdThrow(orgId, yearId, periodId);
			if (currency == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business",new Object[] {}), orgId));
			}
			return currency;
		}
		// getCurrencyDyn filters by the row's "model", which here is the org's own model, together
		// with the parent's currency number.
		DynamicObject currency = getCurrencyDyn(org);
		if (currency == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business",new Object[] {}), orgId));
		}
		return currency;
	}
	
	/**
	 * Reads the in-memory member tree, not the database, and applies no date window: it uses base
	 * currencies only. The result is thread-cached under a key built from orgId.
	 */
	public static IDNumberTreeNode getParentCurrencyById(Long orgId, long modelId) {
		return (IDNumberTreeNode) ThreadCache.get("getParentCurrencyById" + orgId, () -> {
			String cyNum;
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, orgId);
			// The entity's own currency is used when the parent is absent or not found, or when
			// the level is below 3. Example: a level-4 member whose parent carries currency "USD"
			// resolves to the "USD" currency node.
			if (entity == IDNumberTreeNode.NotFoundTreeNode || entity.getParent() == null || entity.getParent() == IDNumberTreeNode.NotFoundTreeNode
					|| entity.getLevel() < 3) {
				cyNum = entity.getCurrency();
			} else {
				cyNum = entity.getParent().getCurrency();
			}
			// Both a null and an empty currency number end in an exception naming the org id.
			if (StringUtils.isEmpty(cyNum)) {
				throw new KDBizException(String.format(ResManager.loadKDString("无法查询得到任何币别数据 : %s", "OrgCurrencyServiceHelper_2", "fi-bcm-business",new Object[] {}), orgId));
			}
			String modelNum = MemberReader.findModelNumberById(modelId);
			// The currency node is looked up by model number, so the model id is first turned into
			// its number.
			IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberByNum(modelNum, cyNum);
			return cyNode;
		});

	}
	
    public static DynamicObject getTheDateCurrency(Long orgId, Date date) {
        // The key joins the method name, org id and the date's text with '|', so the same org on
        // two different dates gets separate entries.
        return (DynamicObject)ThreadCache.get(Joiner.on('|').join("getTheDateCurrency", orgId, date), () -> {
            QFilter idQf = new QFilter("id", "=", orgId);
            // A record matches when its effective date is on or before the date and its expiry
            // date is on or after it, or is null. Example: effective 2020-01-01 with no expiry
            // matches 2021-03-31.
            QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
            QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
            expdateQf.or(expdateNullQf);
            QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
            String selectFields = "id,number,model,currency currency.id,currency.number";
            // Base currency is aliased as currency.id; the dated query also pulls the matching
            // record's currency number.
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,model,currency currency.id,currency.number,currencychangerds.currencyrds.number", filters);
            // No covering record, or no records at all, falls back to the base currency fields;
            // null after the fallback means the org id is absent.
            if (org == null) {
                org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,model,currency currency.id,currency.number", new QFilter[] { idQf });
            } else {
                // Only the number is replaced on a dated hit; currency.id keeps the base currency
                // id, and getCurrencyDyn reads only the number.
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
            return org;
        });
    }
    
    /**
     * The batch form is not cached. The fallback runs only when the dated query returns no rows at
     * all, so when some orgs match a record and others do not, only the matching ones are
     * returned.
     */
    public static DynamicObjectCollection getTheDateCurrency(Set<Long> orgIds, Date date) {
        QFilter idQf = new QFilter("id", "in", orgIds);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        String selectFields = "id,model,currency.number";
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number,currencychangerds.currencyrds.number", filters);
        if (orgs == null || orgs.size() == 0) {
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number", new QFilter[] { idQf });
        }else {
            for (final DynamicObject org : orgs) {
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            }
        }
        
        return orgs;
    }
    
    /**
     * Same matching and fallback rule as the collection overload, but results are keyed by org id;
     * if one id appears in several rows, the later row replaces the earlier in the map.
     */
    public static Map<Object, DynamicObject> getTheDateCurrencyMap(Set<Long> orgIds, Date date) {
        QFilter idQf = new QFilter("id", "in", orgIds);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", date);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", date);
        expdateQf.or(expdateNullQf);
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        String selectFields = "id,model,currency.number";
        Map<Object,DynamicObject> resultMap = new HashMap<>();
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number,currencychangerds.currencyrds.number", filters);
        // The fallback still selects the change-record currency column, but the loop below copies
        // it over currency.number only for rows from the dated query.
        boolean dated = orgs != null && orgs.size() != 0;
        if (!dated) {
            // The fallback uses the id filter alone, with no date conditions.
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,model,currency.number,currencychangerds.currencyrds.number", new QFilter[] { idQf });
        }
        if (orgs != null && orgs.size() != 0) {
            for (final DynamicObject org : orgs) {
                if (dated) {
                    org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
                }
                // Keys are Long values from getLong, so lookups need Long keys; an Integer key
                // would not match.
                resultMap.put(org.getLong("id"), org);
            }
        }
        
        return resultMap;
    }
    
    /**
     * 查询满足条件的组织及币别
     * @param qfs
     * @param modelId
     * @param yearNum
     * @param periodNum
     */
    public static DynamicObject getOrgCurrency(QFilter[] qfs, Long modelId, final String yearNum, final String periodNum) {
        // The window is tested against the last day of the period, derived from the model, the
        // year number and the period number.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFBuilder qfBuilder = new QFBuilder();
        // The caller's filters are AND-ed with the date conditions; the fallback uses the caller's
        // filters alone. qfs is iterated, so it must not be null.
        for(QFilter qf : qfs) {
        	qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);

        String selectFields = "id,number,longnumber,currency.number";
        // queryOne yields a single row, so when qfs match several orgs, only one is returned.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber,currency.number,currencychangerds.currencyrds.number", qfBuilder.toArray());
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber,currency.number", qfs);
        }else {
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        
        return org;
    }
    
    /**
     * 查询满足条件的父级组织币别
     * @param qfs
     * @param modelId
     * @param yearNum
     * @param periodNum
     */
    public static DynamicObject getParentOrgCurrency(QFilter[] qfs, Long modelId, final String yearNum, final String periodNum) {
        // Same two-step query as getOrgCurrency, but the alias currency.number carries the
        // parent's base currency.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFBuilder qfBuilder = new QFBuilder();
        for(QFilter qf : qfs) {
        	qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);

        String selectFields = "id,parent,parent.currency.number currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,parent.currency.number currency.number,parent.currencychangerds.currencyrds.number", qfBuilder.toArray());
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,parent.currency.number currency.number", qfs);
        }else {
            // On a dated hit, the parent's change-record currency number replaces the parent's
            // base number.
            org.set("currency.number", org.get("parent.currencychangerds.currencyrds.number"));
        }
        
        return org;
    }
    
    /**
     * 查询满足条件的组织及币别
     * @param qfs
     * @param yearId
     * @param periodId
     */
    public static DynamicObjectCollection getOrgsCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        // The period's last date comes from year and period ids here; every matching org row is
        // processed.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFBuilder qfBuilder = new QFBuilder();
        for(QFilter qf : qfs) {
        	qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);

        String selectFields = "id,number,longnumber,currency.number";
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,currency.number,currencychangerds.currencyrds.number", qfBuilder.toArray());
        // The fallback happens only when the dated query returns nothing; otherwise each returned
        // row gets its record's currency number.
        if (orgs == null || orgs.size() == 0) {
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,currency.number", qfs);
        }else {
        	for(DynamicObject org : orgs) {
                org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        	}
        }
        
        return orgs;
    }
    
    /**
     * 查询满足条件的组织及币别及父级币别
     * @param qfs
     * @param yearId
     * @param periodId
     */
    public static DynamicObject getOrgAndParentCurrency(QFilter[] qfs, Long yearId, Long periodId) {
        // Returns the org's own and the parent's currency in one row, along with level and parent
        // identifiers.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFBuilder qfBuilder = new QFBuilder();
        for(QFilter qf : qfs) {
        	qfBuilder.add(qf);
        }
        qfBuilder.add(effdateQf);
        qfBuilder.add(expdateQf);

        String selectFields = "id,level,number,parent.id,parent.number,currency.number,parent.currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,level,number,parent.id,parent.number,currency.number,parent.currency.number,currencychangerds.currencyrds.number,parent.currencychangerds.currencyrds.number", qfBuilder.toArray());
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,level,number,parent.id,parent.number,currency.number,parent.currency.number", qfs);
        }else {
            // Both numbers are overwritten on a dated hit: the org's from its own record, and the
            // parent's from the parent's record.
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
            org.set("parent.currency.number", org.get("parent.currencychangerds.currencyrds.number"));
        }
        
        return org;
    }
    
    public static DynamicObject getOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        	// The prefixes "getOrgModelAndCurrency1" and "2" keep this id-based overload and the
        	// year-number overload from sharing cache entries.
        	return (DynamicObject)ThreadCache.get(Joiner.on('|').join("getOrgModelAndCurrency1", orgId, yearId, periodId), () -> {
            Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
            return getTheDateCurrency(orgId, periodLastDate);
        });
    }
    
    public static DynamicObject getOrgModelAndCurrency(Long orgId, final String yearNum, Long periodId) {
    	// Same as the id-based overload, but the period's last date is derived from the year
    	// number.
    	return (DynamicObject)ThreadCache.get(Joiner.on('|').join("getOrgModelAndCurrency2", orgId, yearNum, periodId), () -> {
            Date periodLastDate = PeriodUtils.getPeriodLastDate(yearNum, periodId);
            return getTheDateCurrency(orgId, periodLastDate);
        });
    }
    
    /**
     * Not cached; it delegates to the batch getTheDateCurrency with the period's last date.
     */
    public static DynamicObjectCollection getOrgModelAndCurrency(Set<Long> orgIds, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        return OrgCurrencyServiceHelper.getTheDateCurrency(orgIds, periodLastDate);
    }
    
    /**
     * Map form of the previous method, with the same rule that the fallback runs only when no org
     * has a covering record.
     */
    public static Map<Object, DynamicObject> getOrgModelAndCurrencyMap(Set<Long> orgIds, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        return OrgCurrencyServiceHelper.getTheDateCurrencyMap(orgIds, periodLastDate);
    }
    
    /**
     * Unlike the other dated lookups, this one tests the parent's change records against the
     * window, so the result follows the parent's currency history.
     */
    public static DynamicObject getParentOrgModelAndCurrency(Long orgId, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("parent.currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("parent.currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(pExpdateNullQf);
        
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };

        String selectFields = "id,parent,number,model,level,parent.number,parent.currency.id currency.id,parent.currency.number currency.number";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,number,model,level,parent.number,parent.currency.id currency.id,parent.currency.number currency.number,parent.currencychangerds.currencyrds.id,parent.currencychangerds.currencyrds.number", filters);
        if (org == null) {
            // The fallback returns the parent's base currency under the same currency.* aliases.
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent,number,model,level,parent.number,parent.currency.id currency.id,parent.currency.number currency.number", new QFilter[] { idQf });
        }else {
            // Both id and number are replaced here, so currency.id and currency.number stay
            // consistent with the parent's matching record.
            org.set("currency.id", org.get("parent.currencychangerds.currencyrds.id"));
            org.set("currency.number", org.get("parent.currencychangerds.currencyrds.number"));
        }
        
        return org;
    }

    
    /**
     * 
     * @param org 必须有字段名为currency.number
     */
    public static DynamicObject getCurrencyDyn(DynamicObject org) {
        // org must carry "currency.number" and "model"; the currency member is loaded by number
        // within that model and yields only id, name and number.
        QFilter numberFilter = new QFilter("number", "=", org.getString("currency.number"));
        QFilter modelFilter  = new QFilter("model", "=", org.getLong("model"));
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter,modelFilter});
    }
    
    /**
     * Same lookup with an explicit number and model id, for callers that have no org row.
     */
    public static DynamicObject getCurrencyDyn(String number, long modelId) {
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter  = new QFilter("model", "=", modelId);
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter,modelFilter});
    }
    
    
    /**
     * Returns a fuller org row; on a dated hit, both the currency id and the currency number come
     * from the matching change record.
     */
    public static DynamicObject getOrgById(final Long orgId, Long yearId, Long periodId) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(yearId, periodId);
        QFilter idQf = new QFilter("id", "=", orgId);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFilter[] filters = new QFilter[] { idQf, effdateQf, expdateQf };
        
        String selectFields = "id,name,simplename,number,longnumber,model,parent.number,isleaf,level,cslscheme,currency.id,currency.number,isinnerorg";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,simplename,number,longnumber,model,parent.number,isleaf,level,cslscheme,currency.id,currency.number,isinnerorg,"
        		+ "currencychangerds.currencyrds.id,currencychangerds.currencyrds.number", filters);
        if (org == null) {
            // The fallback keeps only the id condition and reads the base currency fields.
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields, new QFBuilder("id", "=", orgId).toArray());
        }else {
            org.set("currency.id", org.get("currencychangerds.currencyrds.id"));
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        
        return org;
    }
    
    /**
     * Looks the org up by model and org number, not by id. On a dated hit, the currency name and
     * number are replaced; currency.id is not selected.
     */
    public static DynamicObject getOrgById(Long modelId, final String orgNum, final String yearNum, final String periodNum) {
        Date periodLastDate = PeriodUtils.getPeriodLastDate(modelId, yearNum, periodNum);
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", orgNum);
        QFilter effdateQf = new QFilter("currencychangerds.currencyeffdate", "<=", periodLastDate);
        QFilter expdateQf = new QFilter("currencychangerds.currencyexpdate", ">=", periodLastDate);
        expdateQf.or(expdateNullQf);
        
        QFilter[] filters = new QFilter[]{modelQf,numberQf,effdateQf,expdateQf};
        
        String selectFields = "id, currency.number, currency.name, model.beginyearofmonth";
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, currency.number, currency.name, model.beginyearofmonth,currencychangerds.currencyrds.name, currencychangerds.currencyrds.number", filters);
        if (org == null) {
            org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields, new QFilter[] { modelQf,numberQf });
        }else {
            org.set("currency.name", org.get("currencychangerds.currencyrds.name"));
            org.set("currency.number", org.get("currencychangerds.currencyrds.number"));
        }
        
        return org;
    }
    
    /**
     * 拼接key【组织编码_财年编码_会计期编码】
     *
     * @param orgNum
     * @param yearNum
     * @param periodNum
     */
    public static String getjointStr(final String orgNum, final String yearNum, final String periodNum) {

        // Example: ("A01", "FY2020", "M01") gives "A01_FY2020_M01"; a null part is appended as
        // "null".
        StringBuilder sb = new StringBuilder();
        sb.append(orgNum);
        sb.append("_");
        sb.append(yearNum);
        sb.append("_");
        sb.append(periodNum);

        return sb.toString();
    }
    
    public static void upgradeOrgCurrency(long modelId,long userId,Date modifytime,Date effdate) {
    	
    	// Loads every member of the model with its currency change records.
    	QFilter qf = new QFilter("model", "=", modelId);
    	DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
    			"id,currency,currencychangerds,currencychangerds.currencyeffdate,currencychangerds.currencymodifier,currencychangerds.currencymodifytime,currencychangerds.currencyrds",
    			new QFilter[]{qf});
    	
    	List<DynamicObject> lst = new ArrayList<DynamicObject>();
    	
    	for(DynamicObject org : orgs) {
    		DynamicObjectCollection currencyRecords = org.getDynamicObjectCollection("currencychangerds");
    		// Only members with no currency record and a non-null base currency get one seeded
    		// record, so running this again adds nothing to members already seeded.
    		if(currencyRecords.size() ==0 && org.getDynamicObject("currency")!=null) {
    			// addNew attaches the row to the member's collection, so saving the member
    			// persists the record.
    			DynamicObject record = currencyRecords.addNew();
    			record.set("currencyeffdate", effdate);
    			record.set("currencymodifier", userId);
    			record.set("currencymodifytime", modifytime);
    			record.set("currencyrds", org.getDynamicObject("currency"));
    			lst.add(org);
    		}
    	}
    	
    	// Only members that gained a record are saved, and the save is skipped when there are
    	// none.
    	if(lst.size()>0) {
    		SaveServiceHelper.save(lst.toArray(new DynamicObject[0]));
    	}
    }
    
    /**
     *  迁移变更历史
     * @param modelId
     * @param userId
     * @param modifytime
     * @param effdate
     */
    public static void upgradeOrgChangedRecord(long modelId,long userId,Date modifytime,Date effdate) {
    	
    	QFilter qf = new QFilter("model", "=", modelId);
    	DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
    			"id,name,currency,currencychangerds,currencychangerds.currencyeffdate,currencychangerds.currencymodifier,currencychangerds.currencymodifytime,currencychangerds.currencyrds,"
    			+ "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizmodifier,bizchangerds.bizmodifytime,namechangerds,namechangerds.namerds,namechangerds.nameeffdate,"
    			+ "namechangerds.namemodifier,namechangerds.namemodifytime,currencychangerds.seq,bizchangerds.seq,namechangerds.seq",
    			new QFilter[]{qf});
    	
    	// Every loaded member is added below whether or not it changed, so all are saved.
    	List<DynamicObject> lst = new ArrayList<DynamicObject>(10);
    	
    	for(DynamicObject org : orgs) {
    		
    		//币别变更
    		DynamicObjectCollection currencyRecords = org.getDynamicObjectCollection("currencychangerds");
    		// A new currency record is created only when a base currency exists; otherwise the
    		// first existing record is given seq 1. Members with neither get no currency record.
    		if(currencyRecords.size() ==0 && org.getDynamicObject("currency")!=null) {
    			DynamicObject record = currencyRecords.addNew();
    			record.set("currencyeffdate", effdate);
    			record.set("currencymodifier", userId);
    			record.set("currencymodifytime", modifytime);
    			record.set("currencyrds", org.getDynamicObject("currency"));
    			record.set("seq", 1);
    		}else if (currencyRecords.size() !=0) {
    			currencyRecords.get(0).set("seq", 1);
    		}
    		
    		//业务变更
    		DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
    		// Each member ends with at least one business record: a new one with changetype 1, or
    		// the first existing one, which is given an effective date only if it lacks one.
    		if(bizchangerds.size() ==0) {
    			DynamicObject record = bizchangerds.addNew();
    			record.set("changetype", 1);
    			record.set("bizeffdate", effdate);
    			record.set("bizmodifier", userId);
    			record.set("bizmodifytime", modifytime);
    			record.set("seq", 1);
    		}else {
    			
    			if(bizchangerds.get(0).get("bizeffdate") ==null) {
    				bizchangerds.get(0).set("bizeffdate", effdate);
    			}
    			
    			bizchangerds.get(0).set("seq", 1);
    		}
    		
    		//名称变更
    		DynamicObjectCollection namechangerds = org.getDynamicObjectCollection("namechangerds");
    		// The name history is seeded from the member's current name string, with the same rule
    		// of filling a missing effective date on an existing first record.
    		if(namechangerds.size() ==0) {
    			DynamicObject record = namechangerds.addNew();
    			record.set("namerds", org.getString("name"));
    			record.set("nameeffdate", effdate);
    			record.set("namemodifier", userId);
    			record.set("namemodifytime", modifytime);
    			record.set("seq", 1);
    		}else {
    			
    			if(namechangerds.get(0).get("nameeffdate") ==null) {
    				namechangerds.get(0).set("nameeffdate", effdate);
    			}
    			
    			namechangerds.get(0).set("seq", 1);
    		}
    		
    		lst.add(org);
    	}
    	
    	if(lst.size()>0) {
    		SaveServiceHelper.save(lst.toArray(new DynamicObject[0]));
    	}
    }
    
    public static void upgradeOrgChangeRdForModelId(long modelId) {
    	
    	Date nowDate = TimeServiceHelper.now();
    	// The request context's user id string is parsed as a long, so a non-numeric id throws
    	// NumberFormatException.
    	long userId = Long.parseLong(RequestContext.get().getUserId());
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
    	//获取财年
    	DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
    	// Worked example: startfy 24 gives 24 + 1997 - 1 = 2020; with beginperiod 4 the string
    	// becomes "2020-4-01", which parses as 1 April 2020.
    	int firstYear = model.getInt("startfy") + 1997 - 1;
    	int firstMonth = model.getInt("beginperiod");
		String beginYearType = model.getString("beginyearofmonth");
		
		// When beginyearofmonth equals FyEnum.PRE's index, the year drops by one, so the example
		// becomes "2019-4-01".
		if (FyEnum.PRE.index.equals(beginYearType)) {
			firstYear--;
		}
		
		String effdate = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
		// A parse failure is only logged, and no records are written in that case.
		try {
			OrgCurrencyServiceHelper.upgradeOrgChangedRecord(modelId,userId,nowDate,dateFormat.parse(effdate));
		} catch (ParseException e) {
			logger.error(e);
		}
    }
    
    
   /** 查询组织的默认币别 **/
    
    public static DynamicObject getOrgDefaultCurrency(long modelId,long orgId,String currencyNum) {
    	
    	// Cached per thread under a key such as "getOrgDefaultCurrency|1|2|DC", built from model
    	// id, org id and currency number.
    	return (DynamicObject) ThreadCache.get(String.join("|", "getOrgDefaultCurrency",modelId+"",orgId+"",currencyNum),()-> {
    		
    		// "DC" and "EC" resolve to the entity's own base currency from the member tree; if the
    		// entity is not found, the code falls through and looks up a currency whose number is
    		// literally that code.
    		if("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
    			String modelNum = MemberReader.findModelNumberById(modelId);
    			IDNumberTreeNode treeNode = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgId);
    			if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
    				return OrgCurrencyServiceHelper.getCurrencyDyn(treeNode.getCurrency(), modelId);
    			}
    		}
    		
    		return OrgCurrencyServiceHelper.getCurrencyDyn(currencyNum,modelId);
    	});
    	
    	
    }
    
    /**
     * Reads each org's base currency number from the member tree, then loads all the currencies in
     * one query instead of one query per org.
     */
    public static Map<Long,DynamicObject> getOrgDefaultCurrencys(long modelId, Collection<Long> orgrange) {
        Map<Long,DynamicObject> org_currs = new HashMap<>(16);
        Map<Long,String> org2CYNums = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for(Long orgId : orgrange) {
            IDNumberTreeNode treeNode = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgId);
            org2CYNums.put(orgId, treeNode.getCurrency());
        }
        
        DynamicObjectCollection  doc = getCurrencyDyns(org2CYNums.values(),modelId);
        // The merge function keeps the first row if a number repeats, which avoids toMap's
        // IllegalStateException on duplicate keys.
        Map<String,DynamicObject> cyNum2Dys = doc.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        
        for(Map.Entry<Long,String> entry : org2CYNums.entrySet()) {
            // An org whose currency number is not found in the model maps to null rather than
            // being left out.
            org_currs.put(entry.getKey(), cyNum2Dys.get(entry.getValue()));
        }
        
        return org_currs;
    }
    
    public static Map<Long,DynamicObject> getOrgParentCurrencys(long modelId, Collection<Long> orgrange) {
        Map<Long,DynamicObject> org_currs = new HashMap<>(16);
        Map<Long,String> org2CYNums = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for(Long orgId : orgrange) {
            IDNumberTreeNode treeNode = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgId);
            // Orgs with no node or no parent are left out of the result map entirely, unlike
            // unresolved currency numbers, which map to null.
            if(treeNode != null && treeNode.getParent() != null) {
                org2CYNums.put(orgId, treeNode.getParent().getCurrency());
            }
        }
        
        DynamicObjectCollection  doc = getCurrencyDyns(org2CYNums.values(),modelId);
        Map<String,DynamicObject> cyNum2Dys = doc.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        
        for(Map.Entry<Long,String> entry : org2CYNums.entrySet()) {
            org_currs.put(entry.getKey(), cyNum2Dys.get(entry.getValue()));
        }
        
        return org_currs;
    }
    
    /**
     * Single query over the model's currency members, filtered to the given numbers and returning
     * id, name and number.
     */
    public static DynamicObjectCollection getCurrencyDyns(Collection<String> number, long modelId) {
        QFilter numberFilter = new QFilter("number", "in", number);
        QFilter modelFilter  = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter,modelFilter});
    }

}
