// Stand-in of the platform (see README): the outcome of a push, with its unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private final String targetEntityNumber;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private boolean success;

    public ConvertOperationResult(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, unsaved; their references are ids, so the provider has nothing to load. */
    public List<DynamicObject> loadTargetDataObjects(
            BiFunction<Object[], DynamicObjectType, DynamicObject[]> refenceDataProvider, MainEntityType type) {
        return new ArrayList<>(targets);
    }
}
