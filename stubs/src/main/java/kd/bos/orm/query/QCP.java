// Stands in for the host platform's QFilter comparison-operator constants.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
