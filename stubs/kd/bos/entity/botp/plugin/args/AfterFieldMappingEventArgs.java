// Stand-in of the platform (see README): the target bills after mapping, and the source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends AfterConvertEventArgs {

    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet);
        this.fldProperties = fldProperties;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
