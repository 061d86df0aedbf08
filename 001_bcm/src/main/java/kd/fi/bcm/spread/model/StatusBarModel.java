/*
 * Holds the texts a cell status bar shows: status, data source, cell name, conversion status,
 * formula status and a formula lock flag.
 */
package kd.fi.bcm.spread.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class StatusBarModel {

    private String status;
    private String source;
    private String cellNameStr;
    private String convertStatus;
    private String cellFormulaStatus;
    private boolean cellFormulaLock;

    public boolean isCellFormulaLock() {
        return cellFormulaLock;
    }

    public void setCellFormulaLock(boolean cellFormulaLock) {
        this.cellFormulaLock = cellFormulaLock;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public void setSource(String source) {
        // A null or empty source is ignored, so the previous text stays. A non-empty source is
        // wrapped in the localized data-source label.
        if (!StringUtils.isEmpty(source)) {
            this.source = String.format(ResManager.loadKDString("数据来源：%s", "StatusBarModel_1", "fi-bcm-common", new Object[0]), source);
        }

    }

    public String getSource() {
        return source;
    }
}
