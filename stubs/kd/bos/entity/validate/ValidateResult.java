// Stand-in of the platform (see README): the errors one validator found, and the bills that have them.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<DynamicObject> failedBills = new ArrayList<>();

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public List<DynamicObject> getFailedBills() {
        return failedBills;
    }
}
