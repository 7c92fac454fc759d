// Stands in for the host platform's data-set engine (kd.bos.algo); only the members the module uses.
package kd.bos.algo;

public enum JoinType {
    LEFT,
    INNER
}
