// Stands in for the host platform's base-data entity type (its number property is "number").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String table) { super(name, table); }

    public String getNumberProperty() { return "number"; }
}
