/*
 * Holds one investment elimination template as header fields, a list of entry models and a
 * free-form property map, all filled from a DynamicObject. Since the constructor is private,
 * instances come only from the two static factories. load2Model calls trans2Model, which reads a
 * template record (billno, adjustment, relation type, process) and builds each entry with
 * InvElimTemplateEntry.load2Model. trans2ModelFromSheetSet calls trans2ModelFromSheet, which reads
 * a sheet-setting record with a number field instead, leaves relaType, process and isCvtAlone
 * unset, and builds entries with load2ModelFromSheetSet. Both loaders append to the existing entry
 * list, so an instance should be loaded only once.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;

public class InvElimTemplateModel implements ITransfer {
    /**
     * Category first, relation type number second, as built in trans2Model.
     */
    private Pair<String, String> relaType;
    private String number;
    private String name;
    private String desc;
    private long templateId;
    private boolean isUsedInvAdjElimTmpl = false;
    // 是否是转换独立
    private boolean isCvtAlone = false;
    // 是否仅仅已关联持股关系生效
    private boolean isOnlyLinked = false;
    private String process;
    private String journaltype;
    private BalanceTypeEnum balanceType;
    private Long templatecatalog;
    private InvSheetEntryConstant.LinkCreateTypeEnum linkCreateType;

    private List<InvElimTemplateEntry> entries = new ArrayList<>();
    /**
     * Caller-owned extra values; the model itself never reads it.
     */
    private Map<String, Object> property = new HashMap<>();

    private InvElimTemplateModel(){}

    public Long getTemplatecatalog() {
        return templatecatalog;
    }

    public void setTemplatecatalog(Long templatecatalog) {
        this.templatecatalog = templatecatalog;
    }

    public BalanceTypeEnum getBalanceType() {
        // trans2Model stores getEnumByIndex's result without a fallback, so this getter turns a
        // null (unknown index) into BALANCE.
        if (Objects.isNull(balanceType)) {
            return BalanceTypeEnum.BALANCE;
        }
        return balanceType;
    }

    /**
     * Takes the stored integer index rather than the enum; an index with no matching enum falls
     * back to BALANCE, e.g. an out-of-range index gives BALANCE.
     */
    public void setBalanceType(int enumByIndex) {
        BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(enumByIndex);
        if (balanceType == null) {
            balanceType = BalanceTypeEnum.BALANCE;
        }
        this.balanceType = balanceType;
    }

    /**
     * Both loaders go through setLinkCreateType, which already substitutes AUTOCREATEADJUST; this
     * null check covers instances whose field was never set.
     */
    public InvSheetEntryConstant.LinkCreateTypeEnum getLinkCreateType() {
        if (Objects.isNull(linkCreateType)) {
            return InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST;
        }
        return linkCreateType;
    }
    public void setLinkCreateType(String value) {
        InvSheetEntryConstant.LinkCreateTypeEnum linkCreateType = InvSheetEntryConstant.LinkCreateTypeEnum.getEnumByValue(value);
        if (linkCreateType == null) {
            linkCreateType = InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST;
        }
        this.linkCreateType = linkCreateType;
    }

    public Pair<String, String> getRelaType() {
        return relaType;
    }

    /**
     * Raw Pair parameter, so the String types that getRelaType promises are not checked here.
     */
    public void setRelaType(Pair relaType) {
        this.relaType = relaType;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isUsedInvAdjElimTmpl() {
        return isUsedInvAdjElimTmpl;
    }

    public long getTemplateId() {
        return templateId;
    }

    public boolean isOnlyLinked() {
        return isOnlyLinked;
    }

    public List<InvElimTemplateEntry> getEntries() {
        return entries;
    }

    public boolean isCvtAlone() {
        return isCvtAlone;
    }

    public String getProcess() {
        return process;
    }

    /**
     * Returns the value just stored, so callers can assign and use it in one expression.
     */
    public String setProcess(String process) {
        this.process = process;
        return process;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setProperty(String key, Object value) {
        property.put(key, value);
    }

    /**
     * Unchecked cast: a missing key yields null, and a mismatched T surfaces as ClassCastException
     * where the caller uses the result.
     */
    public <T> T getProperty(String key) {
        return (T) property.get(key);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public Object clearProperty(String key) {
        return property.remove(key);
    }

    @Override
    public void trans2Model(DynamicObject dyna) {
        this.templateId = dyna.getLong("id");
        this.name = dyna.getString("name");
        this.number = dyna.getString("billno");
        this.desc = dyna.getString("remark");
        this.isUsedInvAdjElimTmpl = dyna.getBoolean("adjustment");
        // Reads the category and number of the referenced relation type record into one pair.
        this.relaType = Pair.onePair(dyna.getString("invrelatypebase.categorized"), dyna.getString("invrelatypebase.number"));
        this.isCvtAlone = dyna.getBoolean("iscvtalone");
        this.isOnlyLinked = dyna.getBoolean("isonlylinked");
        this.process = dyna.getString("process.number");
        this.journaltype = dyna.getString("journaltype");
        this.templatecatalog = dyna.getLong("adjustcatalog.id");
        this.balanceType = BalanceTypeEnum.getEnumByIndex(dyna.getInt("balancetype"));
        // Routed through the setter so an unknown or empty value becomes AUTOCREATEADJUST.
        setLinkCreateType(dyna.getString("linkcreatetype"));

        DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
        for (DynamicObject entry : coll) {
            entries.add(InvElimTemplateEntry.load2Model(entry));
        }

    }

    public static InvElimTemplateModel load2Model(DynamicObject dyna) {
        InvElimTemplateModel elim = new InvElimTemplateModel();
        elim.trans2Model(dyna);
        return elim;
    }

    public void trans2ModelFromSheet(DynamicObject dyna) {
        this.templateId = dyna.getLong("id");
        this.name = dyna.getString("name");
        this.number = dyna.getString("number");
        this.desc = dyna.getString("remark");
        // Sheet-setting records never mark the template as an adjustment elimination template.
        this.isUsedInvAdjElimTmpl = false;
        this.isOnlyLinked = dyna.getBoolean("isonlylinked");
        this.journaltype = dyna.getString("journaltype");
        this.templatecatalog = dyna.getLong("adjustcatalog.id");
        // Unlike trans2Model, this path uses the setter, so an unknown index is stored as BALANCE
        // rather than null.
        setBalanceType(dyna.getInt("balancetype"));
        setLinkCreateType(dyna.getString("linkcreatetype"));
        DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
        for (DynamicObject entry : coll) {
            entries.add(InvElimTemplateEntry.load2ModelFromSheetSet(entry));
        }
    }

    public static InvElimTemplateModel trans2ModelFromSheetSet(DynamicObject dyna) {
        InvElimTemplateModel elim = new InvElimTemplateModel();
        elim.trans2ModelFromSheet(dyna);
        return elim;
    }

}
