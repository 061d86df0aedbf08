package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A component of a business rule's logic configuration (its conditions, its scope): checks its
 * parts and writes them as script.
 */
public interface BizRuleComponent {

    /** The script of the component; empty when it has no parts. */
    String generateJsScript();

    /** The parts are consistent; the reasons otherwise are kept by the component. */
    boolean valid();
}
