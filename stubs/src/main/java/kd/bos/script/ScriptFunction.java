// Stand-in for the host platform's script function handle: a script function passed to a Java
// method, called with Java arguments and giving a Java result.
package kd.bos.script;

public interface ScriptFunction {

    /** Calls the script function with the arguments as its parameters, in order. */
    Object call(Object... args);
}
