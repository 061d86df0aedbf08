/*
 * Static entry points for intercompany adjustment entries. Each one builds an AdjustICContext and
 * hands it to AdjustRecordService. generateAdjustInfo and deleteAdjustForBack take one explicit
 * template id. generateAdj4SmartMerge finds its templates by running a filter chain for the merge
 * org and period, and turns a failure code into an exception.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class AdjustRecordHelper {


	/**
	 * 生成内部交易调整分录.
	 *
	 * @param modelId
	 * @param templateId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @param mergeOrgId
	 * @param processIds
	 * @return
	 */
	public static java.util.Map<String, String> generateAdjustInfo(Long modelId, Long templateId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long mergeOrgId, List<Long> processIds) {
		// The single template id is wrapped in a list, because the context works on a list of
		// template ids.
		AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId, Lists.newArrayList(templateId), processIds);
		return new AdjustRecordService(ac).generateAdjustInfo();
	}

	public static Map<String, String> generateAdj4SmartMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long mergeOrgId, Long processId){

		// The chain starts from INNERTRADE templates of the model. Each added filter narrows the
		// set using the year and period, the merge org, the scenario, a true status flag, and the
		// IntrRecordAddition criteria. doFilter returns the ids that pass every filter.
		PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INNERTRADE, true);
		 filter.addFilter(new VersionFilter(yearId, periodId))
				.addFilter(new OrgAssignFilter(Sets.newHashSet(mergeOrgId)))
		 		.addFilter(new SceneFilter(scenarioId))
		 		.addFilter(new YearPeriodFilter(yearId, periodId))
		 		.addFilter(new StatusFilter(true))
				 .addFilter(new IntrRecordAddition(null, Sets.newHashSet(mergeOrgId), scenarioId, yearId, periodId));

		Set<Long> tmplIds = filter.doFilter(null);

		// When no template passes, the method returns null without creating a context or calling
		// the service.
		if(!CollectionUtils.isEmpty(tmplIds)){
			AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId, new ArrayList<Long>(tmplIds),  Lists.newArrayList(processId));
			Map<String, String> result = new AdjustRecordService(ac).generateAdjustInfo();
			// A result whose code is "-1" becomes a BcmTransferException carrying the result's
			// message. Any other result, including null, is returned to the caller as is.
			if(result != null && "-1".equals(result.get("code"))) {
				throw new BcmTransferException(result.get("message"));
			}
			return result;
		}else {
			return null;
		}
	}

	/**
	 * 退回删除调整分录
	 * @param modelId
	 * @param templateId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @param mergeOrgId
	 * @return
	 */
	public static java.util.Map<String, String> deleteAdjustForBack(Long modelId, Long templateId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long mergeOrgId) {
		// This uses the constructor without process ids, so the context's processIds stays null
		// for the delete path.
		AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId, Lists.newArrayList(templateId));
		return new AdjustRecordService(ac).deleteAdjustForBack();
	}


}
