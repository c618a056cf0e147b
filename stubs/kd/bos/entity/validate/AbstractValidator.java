// Stand-in of the platform (see README): a validator over the bills of an operation.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * This stub ignores title and level and counts every message as an error, unlike the platform,
     * which keeps both.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message));
        validateResult.getFailedBills().add(dataEntity.getDataEntity());
    }
}
