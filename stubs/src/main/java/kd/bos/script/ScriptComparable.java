// Stand-in for the host platform's script comparison contract: scripts compare such an object with
// == and != (against another object or a string) by this method, 0 meaning equal.
package kd.bos.script;

public interface ScriptComparable {

    int scriptCompareTo(Object o);
}
