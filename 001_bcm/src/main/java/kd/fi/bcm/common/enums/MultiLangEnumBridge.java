package kd.fi.bcm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A message of an enum constant kept as its text, resource key and project, so that its text is
 * loaded in the current language each time it is read.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description) {
        // A bridge built from text alone has an empty key, so its text is never translated.
        this(description, "", "fi-bcm-common");
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // With no resource key there is nothing to look up, so the text itself is returned, even
        // when it is null or empty.
        if (description == null || description.isEmpty() || resourceID == null || resourceID.isEmpty()) {
            return description;
        }
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    @Override
    public String toString() {
        // Text is loaded on each call, so concatenation shows the current language.
        return loadKDString();
    }
}
