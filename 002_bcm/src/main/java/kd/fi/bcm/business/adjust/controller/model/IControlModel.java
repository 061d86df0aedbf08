package kd.fi.bcm.business.adjust.controller.model;

/**
 * A control of the adjustment page whose style the strategies decide.
 */
public interface IControlModel {

    /**
     * The key a strategy passes to hideControl or disableControl to name this control.
     */
    String getKey();

    /**
     * The kind of control within its group; for buttons, 1 marks a button that edits the
     * adjustment.
     */
    int getType();

    boolean isVisible();

    /**
     * Whether the user's data permission lets the control be edited.
     */
    void setDataPerm(boolean dataPerm);

    void setEnable(boolean enable);
}
