// Stand-in for the host platform's script object contract: a Java object scripts use, with hooks
// for the properties and elements its exposed methods do not answer.
package kd.bos.script;

import org.mozilla.javascript.WrappedException;

public interface ScriptObject {

    /**
     * Answers {@code obj.name} when no exposed method of that name exists. By default the script
     * fails, naming the property.
     */
    default Object __getUndefinedProperty(String propertyName) {
        throw new WrappedException(new IllegalArgumentException(
                String.format("%s has no property [%s]", getClass().getSimpleName(), propertyName)));
    }

    /**
     * Answers {@code obj[element]}: a number for a numeric index, a string for any other key that is
     * not a plain name (a plain name comes as a property). By default the script fails, naming it.
     */
    default Object __getUndefinedElement(Object element) {
        throw new WrappedException(new IllegalArgumentException(
                String.format("%s has no element [%s]", getClass().getSimpleName(), element)));
    }
}
