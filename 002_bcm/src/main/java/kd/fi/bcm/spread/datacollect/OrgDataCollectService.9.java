package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {

	private OrgDCContext _ctx;	
	private Map<String, String> shortNumbers;
	private List<Long>unCollectTmp;
	private long tmpId;
	
	int INIT_TEN = 10;
	
	private Map<String, Long> getMap() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity",
                queryFields, new QFilter[]{modelQFilter}, null);
        Set<Long> templateIds = Sets.newHashSet();
        for (DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        
        Map<Long, Long> source2Right = TemplateUtils
                .getRightTplIdByVersioned(_ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), templateIds);

        Map<String, Long> map = new HashMap<>(INIT_TEN);
        // Templates with no version-correct id for the context's year and period are left out.
        // When two templates share a group, the later one overwrites the earlier.
        for (DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            if (rightTempId != null) {
                map.put(template.getString("group"), rightTempId);
            }
        }
        return map;
    }
	
	public String getDimensionText(Long temid, String orgNum) {
		StringBuilder sb = new StringBuilder();
		// Entity, year and period are omitted because the text describes only the remaining
		// dimensions of the template.
		for (String dimNum : (Set<String>) ((Map) _ctx.getComMemMaps().get(temid)).keySet()) {
			if(PresetConstant.ENTITY_DIM.equals(dimNum) 
					|| PresetConstant.FY_DIM.equals(dimNum)|| PresetConstant.PERIOD_DIM.equals(dimNum)) {
				continue;
			}
			
			// Short numbers are memoised across calls. The dimension table is queried only when
			// the enum has no short number.
			if(!shortNumbers.containsKey(dimNum)){				
				String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
				if(StringUtils.isEmpty(shortNumber)) {
			        QFilter qf1 = new QFilter("model", "=", _ctx.getModelId());
			        QFilter qf2 = new QFilter("number", "=", dimNum);
			        DynamicObject dim = QueryServiceHelper.queryOne(
			        		"bcm_dimension",
			        		"ShortNumber",
			                new QFilter[]{ qf1,qf2});
			        shortNumber = dim.getString("ShortNumber");
				}
				shortNumbers.put(dimNum, shortNumber);
			}
			String shortNumber = shortNumbers.get(dimNum);
			sb.append(shortNumber).append(':').append((String) ((Map) _ctx.getComMemMaps().get(temid)).get(dimNum)).append(',');
		}
		// This drops the trailing comma, so "A:x,B:y," becomes "A:x,B:y".
		return sb.toString().substring(0, sb.lastIndexOf(","));
	}

	public String checkDimMember(Map<String, String> pageview,
			List<String> rowcols, List<String> rowcolMemNum, Set<String> lossAndCashflowAccountSet) {
		String errormsg = null;
		for(int i= 0; i< rowcols.size();i++) {
			String memb =  rowcolMemNum.get(i);
			String dimKey = rowcols.get(i);
			if(dimKey.equals(PresetConstant.FY_DIM)) {
				// Relative year and period keywords are replaced in the caller's list, so the
				// caller sees concrete members afterwards.
				if ("CurrentYear".equals(memb)|| "LastYear".equals(memb)) {
					// 将CurrentYear/LastYear转换为具体财年
					rowcolMemNum.set(i,   PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
				}
			}else if(dimKey.equals(PresetConstant.PERIOD_DIM)) {
				if ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)) {
					rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb ,false).get());
				}
			}
			
			// The status check uses the member as written before any conversion. The first member
			// under a submitted currency flow ends the check, before the change-type rules run.
			if(checkMcStatus(dimKey, memb)) {
				return String.format(ResManager.loadKDString("%s流程已经提交", "OrgDataCollectService_5",
						"fi-bcm-business", new Object[0]), memb);
			}	 
		}

        String changetypeMemberNum = null;
		String accountMemberNum = null;
        for (Map.Entry<String, String> entry : pageview.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
				changetypeMemberNum =  value ;
			} else if (key.equals(DimTypesEnum.ACCOUNT.getNumber())) {
				accountMemberNum = value;
			}
		}
        // Page-view members take precedence; the row/column members are consulted only when the
        // page view lacks the dimension.
        if(changetypeMemberNum == null) {
        	changetypeMemberNum= getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(), rowcols, rowcolMemNum);
        }
        if(accountMemberNum == null) {
        	accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(), rowcols, rowcolMemNum);
        }
		if("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum) ) {
			// The scenario's change type is cached per thread under the scenario id, so repeated
			// checks in one request query it only once.
			DynamicObject sceneMember = (DynamicObject) ThreadCache.get(Long.valueOf(_ctx.getScenarioId()), () -> {
				QFilter qf = new QFilter("id", "=", _ctx.getScenarioId());
				return QueryServiceHelper.queryOne(
						"bcm_scenemembertree", "dchangetype",
						new QFilter[] { qf });
			});
			// A loss or cash-flow account whose requested change type is the opposite of the
			// scenario's own change type gets a warning. A YTD scenario warns on CurrentPeriod,
			// and a CurrentPeriods scenario warns on YTD.
			if(DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString("dchangetype")) && "CurrentPeriod".equals(changetypeMemberNum)) {
				if (accountMemberNum != null &&  CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getYtdMseeage();
				}
			} else if(DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString("dchangetype")) && "YTD".equals(changetypeMemberNum)) {
				if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getCurrentperiodMseeage();
				}
			}
		}
		return errormsg;
	}

	public List<Long> checkCurrencyMcstatus(){
		// A template id is added once per matching page-view entry. Only the "Currency" key can
		// match, so each id appears at most once.
		List<Long> unCollectTmp =  new ArrayList<>(); 
		for (Long templeteId : _ctx.getAllExcuteTempIds()) {
			Map<String, String> pageviewdimemberNum = (Map) _ctx.getComMemMaps().get(templeteId);	
			Set<Map.Entry<String, String>> pageview = pageviewdimemberNum.entrySet();
			for (Map.Entry<String, String> entry : pageview) {
				if(checkMcStatus(entry.getKey() , entry.getValue()) ) {
					unCollectTmp.add(templeteId);
				}
			}
		}
		return unCollectTmp;
	}
	
	
	public boolean checkMcStatus(String key , String value) {
		if ("Currency".equals(key)) {
			// A currency matches either its keyword (EC/PC) or the context's actual currency
			// number. The PC number may be null, so it is null-checked.
			if("EC".equals(value)|| _ctx.getEc().equals(value)) {
				return _ctx.getMc().getFlow().isSubmit();
			}else if("PC".equals(value) || (_ctx.getPc() != null && _ctx.getPc().equals(value))) {
				return _ctx.getMc().getConvertFlow().isSubmit();
			}
		}
		return false;
	}

	public void setTmpId(long tmpId) {
		this.tmpId = tmpId;
	}
	
	public  static Set<String> getLossAndCashflowAccountType(long modelId) {
		// The result is cached globally per model under a key such as
		// "getLossAndCashflowAccountSet_12". It is null when the model has no loss or cash-flow
		// accounts, so callers test it with isNotEmpty.
		Set<String> lossAndCashflowAccountSet = (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(
				Joiner.on("_").join("getLossAndCashflowAccountSet",modelId), () ->{
					QFBuilder qfBuilder = new QFBuilder();
					qfBuilder.add(new QFilter("model.id", "=", modelId));
					qfBuilder.add(
							new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
					DynamicObjectCollection dys = QueryServiceHelper.query("bcm_accountmembertree",
							"number,accounttype", qfBuilder.toArray());
					if (dys.size() > 0) {
						Set<String> accountTypeEnumSet = new HashSet<String>(dys.size());
						for (DynamicObject dy : dys) {
							accountTypeEnumSet.add(dy.getString("number"));
						}
						return accountTypeEnumSet;
					}
					return null;
					
				});
		
		return lossAndCashflowAccountSet;
	}

	public static String getMemberNumber(String dimNumber, List<String> rowcols, List<String> rowcolMemNum) {
		int index = -1;
		// The last matching position wins, and null is returned when the dimension is absent.
		for(int i= 0,j = rowcols.size(); i < j; i++) {
			if(dimNumber.equals(rowcols.get(i))) {
				index = i;
			}
		}
		if(index != -1) {
			return rowcolMemNum.get(index);
		}
		return null;
	}
	
	
}
