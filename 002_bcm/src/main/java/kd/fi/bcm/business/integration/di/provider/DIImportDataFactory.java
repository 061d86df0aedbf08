/*
 * Maps an integration product number to the import data service that handles it. Two products
 * share DIImportDataService, two share DIMidImportDataService, and each of the other two cases has
 * its own class; any other product returns null.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class DIImportDataFactory {
    private DIImportDataFactory() {
    }

    /**
     * 按集成产品获取对应的导入数据服务实现
     */
    public static IDIImportDataService getImportDataService (String src) {
        switch (IntegrateProductEnum.getEnumByNumber(src)) {
            case DIProduct:
            case DIISCEXProduct:
                return new DIImportDataService();
            case DIMIDEXProduct:
            case DIMIDProduct:
                return new DIMidImportDataService();
            case DICMProduct:
                return new DIBcmImportDataService();
            case DICMEXTProduct:
                return new DIBcmExtImportDataService();
            default:
                return null;
        }
    }
}
