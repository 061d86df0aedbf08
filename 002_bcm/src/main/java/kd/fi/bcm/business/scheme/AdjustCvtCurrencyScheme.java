/*
 * Models an adjustment currency-conversion scheme built from a scheme document. It keeps the
 * business type codes, a scope of Entity members (the companies to convert) and a set of Currency
 * member ids. ishit reports whether a company and business type fall inside the scheme. It
 * resolves the company number through a per-thread SchemeContext for the model.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 调整折算币别方案。
 *
 */
public class AdjustCvtCurrencyScheme extends AbstractScheme implements Serializable{

	private List<String> bustypeList; //业务类型编码
	private DimensionScope orgScope; // 要折算的公司
	private Set<Long> curIds = new HashSet<>(5);// 币别数据

    public AdjustCvtCurrencyScheme(Long model) {
        super(model, "", "", false,"");
	}

    public AdjustCvtCurrencyScheme(DynamicObject scheme) {
    	// The model id is set before initScheme runs, because building the Entity scope looks up
    	// the dimension through getModel.
    	this(scheme.getLong("model.id"));
    	initScheme(scheme);
	}

    private void initScheme(DynamicObject scheme) {
    	String value = (String) scheme.get("businesstype");
    	if (!StringUtils.isBlank(value)) {
    		// Business types are stored as a comma-separated code string, e.g. "1,3" becomes
    		// ["1","3"]; a blank value leaves the list null, so ishit returns false.
    		bustypeList = Arrays.asList(value.split(","));
    	}
		DynamicObjectCollection entryCol = scheme.getDynamicObjectCollection("entryentity");
		for(DynamicObject detail: entryCol){
			// Entity rows add a member and its range to the company scope, Currency rows collect
			// currency ids, and rows for any other dimension are ignored.
			switch (detail.getString("dimensionnum")) {
			case "Entity":getDimensionScope().addDimeMemRange(detail.getLong("memberid"),detail.getInt("scope"));break;
			case "Currency":curIds.add(detail.getLong("memberid"));break;
			default:break;
			}
		}
	}

    /**
     * 判断业务类型和组织是否命中折算方案
     */
	public boolean ishit(long orgId, String businessType) {
		if(CollectionUtil.isEmpty(bustypeList))
			return false;
		// The business type name is mapped to its index code, because the list holds codes rather
		// than names.
		String busIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
		String modelNum = getAdjCvtCurDimCtx(getModel()).getModelNumber();
		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity",orgId);
		// orgScope stays null when the scheme has no Entity rows, and in that case no company
		// matches.
		return bustypeList.contains(busIndex) && orgScope != null && orgScope.contains(orgNode.getNumber());
	}

	public Set<Long> getCurIds() {
		return curIds;
	}

	private DimensionScope getDimensionScope() {
		// The scope is created lazily with the model's Entity dimension the first time an Entity
		// row is read.
		if(orgScope == null){
			Dimension dim = getAdjCvtCurDimCtx(getModel()).getDimensionByNumber("Entity");
			orgScope = new DimensionScope(getModel()+"", dim);
		}
    	return orgScope;
    }

    /**
     * 维度上下文
     */
    public static SchemeContext getAdjCvtCurDimCtx(final Long modelId) {
		// Cached per thread under a key that includes the model id, so each model gets its own context.
		return (SchemeContext) ThreadCache.get( "AdjustCvtCurrencyScheme" + modelId, () -> new SchemeContext(modelId));
	}

	@Override
	protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {

	}

	@Override
	public DynamicObject toDy(SchemeContext schemeContext) {
		return null;
	}

}
