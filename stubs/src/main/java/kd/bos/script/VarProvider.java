// Stand-in for the host platform's script name lookup: names a script uses that are neither
// declared in it nor standard objects are asked of the provider.
package kd.bos.script;

public interface VarProvider {

    /**
     * The value of a name; {@code context} is the executor running the script. A null answer leaves
     * the name undefined (a reference error).
     */
    Object get(String name, Object context);
}
