// Stand-in of the platform (see README): a push: reads the selected source rows, runs the rule's plug-ins and maps one target bill per source bill.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Platform;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertOperationResult result = new ConvertOperationResult(target);
        ConvertRuleElement rule = null;
        for (ConvertRuleElement element : ConvertMetaServiceHelper.loadRules(source, target)) {
            if (element.getId().equals(args.getRuleId())) {
                rule = element;
            }
        }
        Map<Object, List<ListSelectedRow>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            selected.computeIfAbsent(row.getPrimaryKeyValue(), key -> new ArrayList<>()).add(row);
        }
        if (rule == null) {
            String message = "No conversion rule " + args.getRuleId() + " from " + source + " to " + target;
            for (Map.Entry<Object, List<ListSelectedRow>> bill : selected.entrySet()) {
                SourceBillReport report = new SourceBillReport(bill.getKey(), message);
                for (ListSelectedRow row : bill.getValue()) {
                    if (row.getEntryPrimaryKeyValue() != null) {
                        report.getLinkEntityRowReports().add(new SourceRowReport(row.getEntryPrimaryKeyValue(), message));
                    }
                }
                result.getBillReports().add(report);
            }
            return result;
        }

        MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String className : rule.getPluginClasses()) {
            AbstractConvertPlugIn plugIn = Platform.newInstance(className);
            plugIn.initialize(targetType, option);
            plugIns.add(plugIn);
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        plugIns.forEach(plugIn -> plugIn.afterBuildQueryParemeter(queryArgs));

        // source rows, each with its bill and entry row
        List<DynamicObject> sourceRows = new ArrayList<>();
        List<DynamicObject> rowBills = new ArrayList<>();
        List<DynamicObject> entryRows = new ArrayList<>();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (Map.Entry<Object, List<ListSelectedRow>> selectedBill : selected.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(selectedBill.getKey(), source);
            for (ListSelectedRow selectedRow : bill == null ? new ArrayList<ListSelectedRow>() : selectedBill.getValue()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : queryArgs.getSrcFields()) {
                    values.put(field, bill.get(field));
                }
                putValues(values, bill, null);
                DynamicObject entryRow = null;
                if (selectedRow.getEntryEntityKey() != null) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(selectedRow.getEntryEntityKey())) {
                        if (row.getPkValue().equals(selectedRow.getEntryPrimaryKeyValue())) {
                            entryRow = row;
                        }
                    }
                    if (entryRow == null) {
                        continue;
                    }
                    putValues(values, entryRow, "id");
                }
                values.keySet().forEach(name -> fldProperties.put(name, new DynamicProperty(name)));
                sourceRows.add(new DynamicObject(new DynamicObjectType(source), values));
                rowBills.add(bill);
                entryRows.add(entryRow);
            }
        }
        AfterGetSourceDataEventArgs sourceArgs = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        plugIns.forEach(plugIn -> plugIn.afterGetSourceData(sourceArgs));

        // one target bill per source bill
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        Map<Object, List<DynamicObject>> convertSources = new LinkedHashMap<>();
        for (int i = 0; i < sourceRows.size(); i++) {
            DynamicObject bill = rowBills.get(i);
            DynamicObject sourceRow = sourceRows.get(i);
            DynamicObject entryRow = entryRows.get(i);
            String entryKey = entryRow == null ? null : entryRow.getDynamicObjectType().getName();
            DynamicObject targetBill = targets.get(bill.getPkValue());
            if (targetBill == null) {
                targetBill = BusinessDataServiceHelper.newDynamicObject(target);
                for (String name : bill.getDynamicObjectType().getProperties()) {
                    Object value = bill.get(name);
                    if (value instanceof DynamicObjectCollection && !name.equals(entryKey)) {
                        DynamicObjectCollection rows = targetBill.getDynamicObjectCollection(name);
                        for (DynamicObject row : (DynamicObjectCollection) value) {
                            copyValues(row, rows.addNew(), row);
                        }
                    } else if (!(value instanceof DynamicObjectCollection) && !"id".equals(name)) {
                        targetBill.set(name, sourceRow.get(name));
                    }
                }
                targets.put(bill.getPkValue(), targetBill);
                convertSources.put(bill.getPkValue(), new ArrayList<>());
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), null));
            }
            convertSources.get(bill.getPkValue()).add(sourceRow);
            if (entryRow != null) {
                DynamicObject targetRow = targetBill.getDynamicObjectCollection(entryKey).addNew();
                copyValues(entryRow, targetRow, sourceRow);
                targetRow.set("srcbillentity", source);
                targetRow.set("srcbillid", bill.getPkValue());
                targetRow.set("srcbillentryid", entryRow.getPkValue());
                List<SourceBillReport> reports = result.getBillReports();
                reports.get(reports.size() - 1).getLinkEntityRowReports().add(new SourceRowReport(entryRow.getPkValue(), null));
            }
        }
        ExtendedDataEntitySet entitySet = new ExtendedDataEntitySet();
        targets.forEach((billId, bill) -> entitySet.add(target, new ExtendedDataEntity(bill, convertSources.get(billId))));
        AfterFieldMappingEventArgs mappingArgs = new AfterFieldMappingEventArgs(entitySet, fldProperties);
        plugIns.forEach(plugIn -> plugIn.afterFieldMapping(mappingArgs));
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(entitySet);
        plugIns.forEach(plugIn -> plugIn.afterConvert(convertArgs));

        for (ExtendedDataEntity entity : entitySet.FindByEntityKey(target)) {
            result.getTargets().add(entity.getDataEntity());
        }
        result.setSuccess(true);
        return result;
    }

    /** The values that names has, but id and entries, read from one object and set on another. */
    private static void copyValues(DynamicObject names, DynamicObject to, DynamicObject from) {
        Map<String, Object> values = new LinkedHashMap<>();
        putValues(values, names, "id");
        values.keySet().forEach(name -> to.set(name, Platform.idOf(from.get(name))));
    }

    /** The object's values but entries and the skipped one, references as ids. */
    private static void putValues(Map<String, Object> values, DynamicObject obj, String skipped) {
        for (String name : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(name);
            if (!(value instanceof DynamicObjectCollection) && !name.equals(skipped)) {
                values.put(name, Platform.idOf(value));
            }
        }
    }
}
