package kd.fi.bcm.business.adjust.controller.strategy;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

/**
 * A rule of the adjustment page style: for each button, text and base-data control it decides
 * which controls are hidden or disabled, and may change the control itself.
 */
public abstract class AbstractAdjustStrategy {

    private final Set<String> hiddenControls = new LinkedHashSet<>(16);
    private final Set<String> disabledControls = new LinkedHashSet<>(16);

    public abstract void checkBtnControl(AdjustStyleContext context, IControlModel controlModel);

    public abstract void checkTextControl(AdjustStyleContext context, IControlModel controlModel);

    /**
     * Base-data controls are left as they are unless a strategy has a rule for them.
     */
    protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
        // deliberate no-op hook: strategies with a base-data rule override it
    }

    protected void hideControl(String key) {
        hiddenControls.add(key);
    }

    protected void disableControl(String key) {
        disabledControls.add(key);
    }

    /** The keys of the controls the strategy hides, for the page to apply. */
    public Set<String> getHiddenControls() {
        return hiddenControls;
    }

    /** The keys of the controls the strategy disables, for the page to apply. */
    public Set<String> getDisabledControls() {
        return disabledControls;
    }
}
