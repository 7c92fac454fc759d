// Stands in for the host platform's ORM hints (only the join kind is used).
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint { LEFT, INNER }
}
