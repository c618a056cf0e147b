// Stand-in of the platform (see README): the outcome of an operation: the bills that went through and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    /** An error of the bill with that id and billno. */
    public void addError(Object pkValue, String billNo, String message) {
        errors.add(new OperateErrorInfo(pkValue, message));
        billNos.put(String.valueOf(pkValue), billNo);
    }

    /**
     * Success here comes only from the collected errors; the platform's OperationResult also keeps
     * its own success flag with a setter, which this stub lacks.
     */
    public boolean isSuccess() {
        return getAllErrorOrValidateInfo().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : getAllErrorOrValidateInfo()) {
            message.append(message.length() == 0 ? "" : "; ").append(info.getMessage());
        }
        return isSuccess() ? null : message.toString();
    }
}
