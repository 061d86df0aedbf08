// Stand-in for the host platform's script annotation marking a class whose instances scripts use:
// scripts see only its @KSMethod methods (all its public methods when it marks none), and a name
// given here is the constructor scripts call with "new".
package kd.bos.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KSObject {

    /** The constructor name scripts use; empty for objects scripts only receive. */
    String name() default "";
}
