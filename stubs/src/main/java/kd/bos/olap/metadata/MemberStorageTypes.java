// Stand-in for the host platform's OLAP member storage kinds: a stored member keeps its own cells,
// a dynamically calculated parent is read as the weighted sum of its children.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored,
    DynamicCalc
}
