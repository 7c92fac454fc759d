// Stands in for the host platform's base-data entity type (its number property is "number").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";

    public BasedataEntityType() { }

    public BasedataEntityType(String name, String table) { super(name, table); }

    public String getNumberProperty() { return numberProperty; }

    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
}
