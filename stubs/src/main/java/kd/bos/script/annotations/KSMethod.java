// Stand-in for the host platform's script annotation marking a method of a @KSObject class that
// scripts may call (an overriding method counts when the overridden one carries it).
package kd.bos.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KSMethod {
}
