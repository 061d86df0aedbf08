/*
 * A mutable bean with a setter for every field and a getter for every field except id. It holds no
 * logic, so rules such as onlyModel and spConfig only take effect in the code that reads it.
 * String fields start null, the flags start false, and config and the entry list start null rather
 * than empty.
 */
package kd.fi.bcm.business.model;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's remembered selection of one application and form (bcm_userselect): the model and the
 * dimension members (ids as strings) last chosen, the flags of the form and its free config map.
 * The dimension fields are only written back when onlyModel is false.
 */
public class UserSelectModel {

    /**
     * There is a setter but no getter, so once set the id cannot be read back through this class.
     */
    private String id;
    /**
     * This and the dimension fields below hold id strings, not numbers, so callers parse them when
     * they need a Long.
     */
    private String model;
    private String dmmodel;
    private String org;
    private String currency;
    private String modifier;
    private String period;
    private String scene;
    private String year;
    private String version;
    private String cslScheme;
    private String formid;
    /**
     * This enum, together with formid, identifies which application's and form's selection the
     * bean describes.
     */
    private ApplicationTypeEnum application;
    /**
     * This stays false unless set. When true, only the model part of the selection is meant to be
     * saved.
     */
    private boolean onlyModel;
    /**
     * The setter is named setIsSummury, not setSummury, so callers and any property-name mapping
     * must use that name.
     */
    private boolean summury;
    private boolean adjustListType;
    /** Whether the period is taken from a special-period config, so it is saved even when blank. */
    private boolean spConfig;
    /**
     * This stays null until setConfig is called, so readers must check for null before looking up
     * a key.
     */
    private Map<String, Object> config;
    /**
     * The entry rows are null until set. Each row carries its own type and data string.
     */
    private List<UserSelectEntryModel> userSelectEntryModel;

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDmmodel() {
        return dmmodel;
    }

    public void setDmmodel(String dmmodel) {
        this.dmmodel = dmmodel;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCslScheme() {
        return cslScheme;
    }

    public void setCslScheme(String cslScheme) {
        this.cslScheme = cslScheme;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public boolean isSummury() {
        return summury;
    }

    public void setIsSummury(boolean summury) {
        this.summury = summury;
    }

    public boolean isAdjustListType() {
        return adjustListType;
    }

    public void setAdjustListType(boolean adjustListType) {
        this.adjustListType = adjustListType;
    }

    /**
     * Under the JavaBeans rule a name starting with two capitals keeps its case, so this property
     * is named "SPConfig", not "spConfig".
     */
    public boolean isSPConfig() {
        return spConfig;
    }

    public void setSPConfig(boolean spConfig) {
        this.spConfig = spConfig;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public List<UserSelectEntryModel> getUserSelectEntryModel() {
        return userSelectEntryModel;
    }

    public void setUserSelectEntryModel(List<UserSelectEntryModel> userSelectEntryModel) {
        this.userSelectEntryModel = userSelectEntryModel;
    }
}
