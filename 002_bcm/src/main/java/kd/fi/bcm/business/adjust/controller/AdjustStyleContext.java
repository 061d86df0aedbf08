package kd.fi.bcm.business.adjust.controller;

import kd.fi.bcm.business.adjust.model.AdjustModel;

/**
 * The adjustment page being styled, as the style strategies see it: its model, the adjustment
 * shown and whether it is the linkage page.
 */
public class AdjustStyleContext {

    private final long modelId;
    private final AdjustModel adjust;
    private final boolean linkPage;

    /**
     * All three values are fixed at construction, so a page in a different state needs a new
     * context.
     */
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
}
