// Stand-in of the platform (see README): runs an operation with the plug-in the metadata names: save, unsubmit, unaudit and delete.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Platform;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] data,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : data) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item
                    : BusinessDataServiceHelper.loadSingle(entityNumber, null, new QFilter("id", "=", item).toArray());
            if (bill == null) {
                result.addError(item, null, entityNumber + " " + item + " not found");
            } else {
                bills.add(bill);
            }
        }

        String className = Platform.operationPlugin(entityNumber, operationKey);
        AbstractOperationServicePlugIn plugIn = className == null ? new AbstractOperationServicePlugIn() {
        } : Platform.newInstance(className);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills.get(i), null);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validateResult);
            }
            for (DynamicObject failed : validateResult.getFailedBills()) {
                result.getBillNos().put(String.valueOf(failed.getPkValue()), failed.getString("billno"));
                bills.remove(failed);
            }
        }
        DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed));

        for (DynamicObject bill : passed) {
            String status = bill.getString("billstatus");
            String error = null;
            if ("save".equals(operationKey)) {
                SaveServiceHelper.save(new DynamicObject[] {bill});
            } else if ("unsubmit".equals(operationKey) || "unaudit".equals(operationKey)) {
                String from = "unsubmit".equals(operationKey) ? "B" : "C";
                if (from.equals(status)) {
                    bill.set("billstatus", "unsubmit".equals(operationKey) ? "A" : "B");
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                } else {
                    error = "status " + status + " does not allow " + operationKey;
                }
            } else if ("delete".equals(operationKey) && (status == null || "A".equals(status))) {
                Platform.remove(bill.getPkValue());
            } else {
                error = "status " + status + " does not allow " + operationKey;
            }
            if (error == null) {
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                result.addError(bill.getPkValue(), bill.getString("billno"), error);
            }
        }
        return result;
    }
}
