// Stands in for the host platform's property metadata: a name, the column it maps to (alias) and a data type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements Cloneable {
    private String name;
    private String alias;
    /** One of long, int, string, bool, date, decimal. */
    private String dataType = "string";

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** The column the property maps to. */
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public String getDataType() { return dataType; }

    public void setDataType(String dataType) { this.dataType = dataType; }

    /** A copy independent of this property. */
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
