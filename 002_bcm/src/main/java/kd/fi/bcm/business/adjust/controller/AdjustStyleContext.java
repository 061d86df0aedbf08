package kd.fi.bcm.business.adjust.controller;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.controller.strategy.AbstractAdjustStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustAttributeStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustConfigStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustFlowStatusStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustLinkSourceStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;

/**
 * The adjustment page being styled: its model, the adjustment shown, whether it is the linkage
 * page; it runs the style strategies over the page's controls and gathers the controls to hide
 * and to disable.
 */
public class AdjustStyleContext {

    private final long modelId;
    private final AdjustModel adjust;
    private final boolean linkPage;
    private final Set<String> hiddenControls = new LinkedHashSet<>(16);
    private final Set<String> disabledControls = new LinkedHashSet<>(16);

    public AdjustStyleContext(long modelId, AdjustModel adjust, boolean linkPage) {
        this.modelId = modelId;
        this.adjust = adjust;
        this.linkPage = linkPage;
    }

    public long getModelId() {
        return modelId;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public boolean isLinkPage() {
        return linkPage;
    }

    /**
     * Runs the attribute, configuration, flow-status and linkage strategies over the controls.
     */
    public void apply(Collection<IControlModel> buttons, Collection<IControlModel> texts, Collection<IControlModel> baseDatas) {
        apply(Arrays.asList(new AdjustAttributeStrategy(), new AdjustConfigStrategy(), new AdjustFlowStatusStrategy(),
                new AdjustLinkSourceStrategy()), buttons, texts, baseDatas);
    }

    public void apply(List<AbstractAdjustStrategy> strategies, Collection<IControlModel> buttons,
                      Collection<IControlModel> texts, Collection<IControlModel> baseDatas) {
        for (AbstractAdjustStrategy strategy : strategies) {
            buttons.forEach(control -> strategy.checkBtnControl(this, control));
            texts.forEach(control -> strategy.checkTextControl(this, control));
            baseDatas.forEach(control -> strategy.checkBaseData(this, control));
            hiddenControls.addAll(strategy.getHiddenControls());
            disabledControls.addAll(strategy.getDisabledControls());
        }
    }

    public Set<String> getHiddenControls() {
        return hiddenControls;
    }

    public Set<String> getDisabledControls() {
        return disabledControls;
    }
}
