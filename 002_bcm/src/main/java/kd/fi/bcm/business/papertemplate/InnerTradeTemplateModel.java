/*
 * Holds an internal-trade paper template in a key-value model, with two entry lists and the
 * template's application scene and effective range. loadDynaObj2Model fills the model from a
 * stored object. genDynamicObject writes it back and adds the effective range.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 内部交易模板
 *
 */
public class InnerTradeTemplateModel extends CommonPaperTemplateModel {


    private static final long serialVersionUID = 1L;

    /**
     * The empty lists are seeded here because loadDynaObj2Model appends to them through the
     * getters rather than replacing them.
     */
    public InnerTradeTemplateModel() {
        put("papertemplatefield", new ArrayList<PaperTemplateFieldEntry>());
        put("dimscope", new ArrayList<PaperTemplateDimFieldScopeEntry>());
        setDataEntityNumber("bcm_papertemplate");
    }

    @SuppressWarnings("unchecked")
    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return (List<PaperTemplateFieldEntry>) get("papertemplatefield");
    }

    public void setPaperTemplateField(List<PaperTemplateFieldEntry> fieldList) {
        put("papertemplatefield", fieldList);
    }


    /**
     * 获取维度字段 条件范围设置项列表
     */
    @SuppressWarnings("unchecked")
    public List<PaperTemplateDimFieldScopeEntry> getPaperTemplateDimFieldScopeEntry() {
        return (List<PaperTemplateDimFieldScopeEntry>) get("dimscope");
    }

    public void setPaperTemplateDimFieldScopeEntry(List<PaperTemplateDimFieldScopeEntry> dimscope) {
        put("dimscope", dimscope);
    }

    /**
     * 返回当前范本的应用场景
     */
    public Map<String, Object> getTmplScene() {
        return (Map<String, Object>) get("tmplscene");
    }

    /**
     * 设置当前范本的应用场景
     *
     * @param tmplSceneMap
     */
    public void setTmplScene(Map<String, Object> tmplSceneMap) {
        put("tmplscene", tmplSceneMap);
    }

    /**
     * 设置当前生效组织、年度
     */
    public void setEffectivedata(Map<String, Set<Long>> effectivedata) {
        put("effectivedata", effectivedata);
    }

    /**
     * 获取当前生效组织、年度
     */
    public Map<String, Set<Long>> getEffectivedata() {
        return (Map<String, Set<Long>>) get("effectivedata");
    }

    /**
     * 设置当前生效范围，用作前端显示
     */
    public void setEffectivetext(String effectivetext) {
        put("effectivetext", effectivetext);
    }

    /**
     * 获取当前生效范围，用作前端显示
     */
    public String getEffectivetext() {
        return (String) get("effectivetext");
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        // The base load runs first; the scene lookup further down reads getModelId() and
        // getGroup() after it.
        super.loadDynaObj2Model(dyna);
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("papertemplatefield");
        DynamicObjectCollection dimscopeEntries = dyna.getDynamicObjectCollection("dimscope");
        // Entries are appended, so loading twice into one instance would leave both sets in the
        // lists.
        getPaperTemplateField().addAll(new PaperTemplateFieldEntry(this)
                .loadDynaObject(entries, () -> this));
        getPaperTemplateDimFieldScopeEntry().addAll(new PaperTemplateDimFieldScopeEntry(this)
                .loadDynaObject(dimscopeEntries, () -> this));
        // Looks up the scene for this model and group using the INNERTRADE template type.
        setTmplScene(PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.INNERTRADE, getGroup()));
        // explainEffective returns the display text as p1 and the organisation/year id map as p2.
        Pair<String, Map<String, Set<Long>>> textData = PaperTemplateHelper.explainEffective(dyna);
        setEffectivetext(textData.p1);
        setEffectivedata(textData.p2);
    }

    @Override
    public DynamicObject genDynamicObject() {
        // The effective range is written after the base object is built, using the map held under
        // "effectivedata".
        DynamicObject dyn = super.genDynamicObject();
        // 设置生效范围
        PaperTemplateHelper.buildTemplateEffectDate(this.getEffectivedata(), dyn);
        return dyn;
    }

    /**
     * 移除内部交易模板中设置的买方单位和卖方单位
     */
    public void removeSellerAndBueyerField() {
        List<PaperTemplateFieldEntry> fields = this.getPaperTemplateField();
        if (!CollectionUtil.isEmpty(fields)) {
            // Drops the entries whose number equals the org or IC field number, ignoring case;
            // every other entry keeps its place.
            fields.removeIf(e -> IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(e.getExtModelFieldNumber())
                    || IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(e.getExtModelFieldNumber()));
        }
    }

}
