/*
 * Carries the options for batch creation of adjustment entries: which kinds of adjustment and
 * elimination entries to create and, for the paper and invested-template kinds, which ids to use.
 * It is a plain mutable holder with getters and setters and no validation.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Set;

public class AdjustBatchCreateParam {

    /**
     * Defaults to 1; setScope accepts any int without a range check.
     */
    private int scope = 1;

    //是否需要创建工作底稿调整单分录
    private boolean isCreateAdjust = false;
    //是否需要创建工作底稿抵消分录
    private boolean isCreateElim = false;

    //是否需要创建过程底稿调整分录
    private boolean isCommonPaperSelected = false;
    //需要创建底稿调整分录的底稿id
    private Set<Long> commonPaperIds;

    //是否需要创建被投资方权益调整分录
    private boolean isInvestTempSelected = false;
    //需要生成被投资方权益调整分录的单据类型id
    private Set<Long> investedTemplateIds;

    //是否需要创建投资方底稿调整分录
    private boolean isInvSheetPaperSelected = false;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isCreateAdjust() {
        return isCreateAdjust;
    }

    public void setCreateAdjust(boolean createAdjust) {
        isCreateAdjust = createAdjust;
    }

    public boolean isCreateElim() {
        return isCreateElim;
    }

    public void setCreateElim(boolean createElim) {
        isCreateElim = createElim;
    }

    public boolean isCommonPaperSelected() {
        return isCommonPaperSelected;
    }

    public void setCommonPaperSelected(boolean commonPaperSelected) {
        isCommonPaperSelected = commonPaperSelected;
    }

    public boolean isInvestTempSelected() {
        return isInvestTempSelected;
    }

    public void setInvestTempSelected(boolean investTempSelected) {
        isInvestTempSelected = investTempSelected;
    }

    public boolean isInvSheetPaperSelected() {
        return isInvSheetPaperSelected;
    }

    public void setInvSheetPaperSelected(boolean invSheetPaperSelected) {
        isInvSheetPaperSelected = invSheetPaperSelected;
    }

    /**
     * Returns null unless setCommonPaperIds was called; the set is returned as stored, so changes
     * by the caller affect this object.
     */
    public Set<Long> getCommonPaperIds() {
        return commonPaperIds;
    }

    public void setCommonPaperIds(Set<Long> commonPaperIds) {
        this.commonPaperIds = commonPaperIds;
    }

    /**
     * Like the paper ids: null until set, and returned without copying.
     */
    public Set<Long> getInvestedTemplateIds() {
        return investedTemplateIds;
    }

    public void setInvestedTemplateIds(Set<Long> investedTemplateIds) {
        this.investedTemplateIds = investedTemplateIds;
    }

}
