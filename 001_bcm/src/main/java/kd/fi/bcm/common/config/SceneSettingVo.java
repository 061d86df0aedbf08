package kd.fi.bcm.common.config;

import java.io.Serializable;

/**
 * One scenario line of a scenario-limited model parameter: the scenario and whether the parameter
 * applies to it or excepts it (a CM053TypeEnum value).
 */
public class SceneSettingVo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String sceneNumber;
    /**
     * Holds a CM053TypeEnum value as text; null until set.
     */
    private String type;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
