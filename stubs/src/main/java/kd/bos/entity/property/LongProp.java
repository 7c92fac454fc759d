// Stands in for the host platform's long property (ids and other BIGINT columns).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp() { setDataType("long"); }
}
