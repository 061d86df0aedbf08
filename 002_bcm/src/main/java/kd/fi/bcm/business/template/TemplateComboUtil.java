/*
 * Builds the scope-and-combination list for one template. The template model is loaded by id, and
 * its report data is turned into a spread manager. Both then go into an AllComboHandle, whose
 * getScopeAndCombo result is returned unchanged.
 */
package kd.fi.bcm.business.template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.lockdata.handle.AllComboHandle;
import kd.fi.bcm.business.lockdata.handle.BuildComboParam;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class TemplateComboUtil {
	
	
	public static List<Pair<Map<String,Set<String>>,List<Map<String,String>>>> getComboByTemplateId(long tId){

    	TemplateModel tm = TemplateUtil.getTemplateModel(tId);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getRptData());
        // The third argument is a fresh empty HashMap, so every call starts the handle with an
        // empty map of its own.
        BuildComboParam bp = new BuildComboParam(tm, sm, new HashMap<>());
        return  new AllComboHandle(bp).getScopeAndCombo();
	
	}


}
