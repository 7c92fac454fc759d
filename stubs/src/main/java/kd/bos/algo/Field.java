// Stands in for the host platform's data-set engine (kd.bos.algo); only the members the module uses.
package kd.bos.algo;

/** An output column; name and alias are both the output column name. */
public interface Field {

    String getAlias();

    String getName();
}
