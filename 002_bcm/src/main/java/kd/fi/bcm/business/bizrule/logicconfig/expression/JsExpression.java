package kd.fi.bcm.business.bizrule.logicconfig.expression;

/**
 * A part of a business rule's logic configuration that is written into the rule's script. Its
 * string form is how the part is stored; a part that is placed into the script by the component
 * holding it (a scope) gives that stored form.
 */
public interface JsExpression {

    /**
     * A part's stored form serves as its script unless the part overrides this.
     */
    default String generateJsScript() {
        return toString();
    }
}
