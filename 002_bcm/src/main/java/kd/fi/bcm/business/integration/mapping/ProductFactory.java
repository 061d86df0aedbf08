/*
 * Maps product codes to product instances held in one static map, filled once when the class
 * loads. getInstance looks the code up and, when nothing is found, returns the entry stored under
 * DEFALUT. Callers share the same instances on every call.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

public class ProductFactory {
	
	private static final Map<String, IProduct> products = new HashMap<String, IProduct>() {

		private static final long serialVersionUID = 1L;
		{
			put("NG", new NGProduct());
			put("NGACC", new NGACCProduct());
            put("NGACC-C", new NGACC_CProduct());
			put("MIDLIB", new MIDLIBProduct());
			put("EASACC", new EASACCProduct());
			put("EASREP", new EASREPProduct());
			// getInstance looks up the fallback by this exact key spelling, so the two must stay
			// identical.
			put("DEFALUT", new DefaultProduct());
			put("JQ", new JQProduct());
			// JQ and JQONLINE each get their own JQProduct instance of the same class.
			put("JQONLINE", new JQProduct());
			put("NGBGMODEL", new NGBGModelProduct());
			put("NGFRMODEL", new NGFRModelProduct());
			put("NGCMMODEL", new NGCMModelProduct());
			put("XEXTEND", new XExtendProduct());
			put("DI", new DIProduct());
			put("DI_MID", new DIMIDProduct());
			put("DI_MID_EX", new DIMIDEXProduct());
			put("DI_ISC_EX", new DIISCEXProduct());
			put("DI_CM", new DICMProduct());
			put("DI_CMEXT", new DICMEXProduct());
		}
	};
	
	public static IProduct getInstance(String product) {
		IProduct iProduct = products.get(product);
		if (iProduct == null) {
			// Example: getInstance("UNKNOWN") or getInstance(null) finds no entry and returns the
			// DefaultProduct stored under DEFALUT.
			iProduct = products.get("DEFALUT");
		}
		return iProduct;
	}
}
