package kd.fi.bcm.business.template.model;

/**
 * A defined property of a dimension (bcm_definedproperty).
 */
public class CustomProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty() {
        // Loaded and saved as the bcm_definedproperty entity.
        setDataEntityNumber("bcm_definedproperty");
    }
}
