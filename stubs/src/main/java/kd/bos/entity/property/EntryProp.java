// Stands in for the host platform's entry (child collection) property: alias = the child table's
// column holding the parent's id; the item type maps the child table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicObjectType getItemType() { return itemType; }

    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
}
