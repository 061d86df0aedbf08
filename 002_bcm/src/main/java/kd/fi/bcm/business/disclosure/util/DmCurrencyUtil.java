package kd.fi.bcm.business.disclosure.util;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The currencies EC, DC and PC of the organisations a disclosure formula names: EC the
 * organisation's own, PC its parent's, DC the one its process keeps the data in.
 */
public class DmCurrencyUtil {

    private DmCurrencyUtil() {
    }

    /**
     * (organisation as written, currency as written) to the real currency, for each organisation
     * found with a currency: EC, DC and PC are resolved, other currencies stand for themselves. DC
     * follows the first process given; with all processes (or none given) it is the organisation's
     * own currency.
     */
    public static MultiKeyMap handleECDC(String cube, List<String> entitys, List<String> currencys, List<String> processs, boolean allProcess) {
        MultiKeyMap orgCurrency = new MultiKeyMap();
        Long modelId = MemberReader.findModelIdByNum(cube);
        String process = allProcess || processs.isEmpty() ? null : processs.get(0);
        for (String entity : entitys) {
            // An entity written as prefix_number is looked up by the part after the first
            // underscore, so "A_1001" becomes "1001". The map key keeps the full text.
            String number = entity.contains("_") ? entity.substring(entity.indexOf('_') + 1) : entity;
            IDNumberTreeNode org = MemberReader.findMemberByNumber(cube, DimTypesEnum.ENTITY.getNumber(), number);
            // Organisations that are not found are left out of the map.
            if (org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            for (String currency : currencys) {
                // EC, DC and PC match in any case and are passed upper-cased. The key keeps the
                // currency as written.
                String real = isRelative(currency)
                        ? TransMemberUtil.getTransOrgAndCurbyOrgId(org, modelId, process, currency.toUpperCase(Locale.ENGLISH)).p2 : currency;
                // A currency that resolves to null or empty gets no key, so callers must treat a
                // missing key as unresolved.
                if (real != null && !real.isEmpty()) {
                    orgCurrency.put(entity, currency, real);
                }
            }
        }
        return orgCurrency;
    }

    private static boolean isRelative(String currency) {
        return TransMemberUtil.EC.equalsIgnoreCase(currency) || TransMemberUtil.DC.equalsIgnoreCase(currency)
                || TransMemberUtil.PC.equalsIgnoreCase(currency);
    }
}
