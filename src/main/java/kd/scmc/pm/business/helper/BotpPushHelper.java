/*
 * Builds BOTP push arguments from source bills or chosen entry rows, picks a conversion rule, runs
 * the push, and then helps callers use the result. A typical order is push, then saveBills, which
 * calls getTargetObjectWithRefence to load the generated target bills and saves them in one
 * operation. botpPushFail reads the bill reports of the same result and maps each failing source
 * entry id to its row's message. The class holds no state, so every method works only on its
 * arguments and the platform services it calls.
 */
package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BotpPushHelper {


    /**
     * Only builds the arguments with buildPushArgs and hands them to the convert service,
     * returning its result unchanged; failures are reported inside that result.
     */
    public static ConvertOperationResult push(List<DynamicObject> objs, String sourceEntity, String sourceEntryEntity, String targetEntity, Map<String, String> param, Map<Long, Long> ids, String ruleId) {
        PushArgs botp = buildPushArgs(objs, sourceEntity, sourceEntryEntity, targetEntity, param, ids, ruleId);
        return ConvertServiceHelper.push(botp);
    }

    /**
     * Rows are chosen in one of three ways. With an entry entity and a non-empty ids map, each map
     * entry becomes one row. With an entry entity and no ids, every entry row of every bill in
     * objs is selected. With no entry entity, whole bills are selected and ids is ignored.
     */
    public static PushArgs buildPushArgs(List<DynamicObject> objs, String sourceEntityNumber, String sourceEntryEntity, String targetEntityNumber, Map<String, String> param, Map<Long, Long> ids, String ruleId) {
        PushArgs botp = new PushArgs();
        if (StringUtils.isNotEmpty(sourceEntryEntity)) {
            List<ListSelectedRow> sourceBill = new ArrayList<ListSelectedRow>(16);

            // The ids map is keyed by entry id, with the owning bill id as its value. For example,
            // {101L -> 7L} yields one row for entry 101 of bill 7. Because the key is the entry
            // id, each entry can appear only once.
            if(ids != null && ids.size() > 0 ){
                for(Map.Entry<Long, Long> mapEntry : ids.entrySet()){
                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(mapEntry.getValue());
                    row.setEntryEntityKey(sourceEntryEntity);
                    row.setEntryPrimaryKeyValue(mapEntry.getKey());
                    sourceBill.add(row);
                }
            }

            // Only used when ids gave nothing. Each bill must then carry the entry collection
            // named by sourceEntryEntity; a bill with no rows in it adds nothing.
            if(ids == null || ids.size() == 0){
                for (DynamicObject obj : objs) {

                    //如果单据中有行信息，那么就要勾选行
                    DynamicObjectCollection eids = obj.getDynamicObjectCollection(sourceEntryEntity);
                    for (DynamicObject eid : eids) {
                        ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), true);
                        row.setEntryEntityKey(sourceEntryEntity);
                        // The entry's own "id" field is used as the entry primary key of the
                        // selected row.
                        row.setEntryPrimaryKeyValue(eid.get("id"));
                        sourceBill.add(row);
                    }
                }
            }
            botp.setSelectedRows(sourceBill);
        } else {
            // Without an entry entity the whole bill is selected by its primary key, so the push
            // takes all of its rows.
            List<ListSelectedRow> sourceBill = new ArrayList<ListSelectedRow>(16);
            for (DynamicObject obj : objs) {
                ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), true);
                sourceBill.add(row);
            }
            botp.setSelectedRows(sourceBill);
        }

        // An explicit ruleId always wins. Otherwise the first enabled default rule for the entity
        // pair is used, falling back to the first enabled rule in list order. For example, [B
        // enabled, C enabled default] picks C, and [B enabled, D enabled] picks B. If no rule is
        // enabled, null is set as the rule id.
        String ruleID = null;

        if (StringUtils.isNotBlank(ruleId)) {
            ruleID = ruleId;
        } else {
            List<ConvertRuleElement> loadRules = ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);
            if (loadRules != null && loadRules.size() > 0) {
                for (int i = 0; i < loadRules.size(); i++) {
                    ConvertRuleElement loadRule = loadRules.get(i);
                    boolean enabled = loadRule.isEnabled();
                    if (enabled) {
                        if (loadRule.isDefRule()) {
                            ruleID = loadRule.getId();
                            break;
                        }else{
                            if(StringUtils.isBlank(ruleID)) {
                                ruleID = loadRule.getId();
                            }
                        }
                    }
                }
            }
        }
        botp.setSourceEntityNumber(sourceEntityNumber);
        botp.setTargetEntityNumber(targetEntityNumber);
        botp.setRuleId(ruleID);
        // Asks for a conversion report to be built; botpPushFail reads the bill reports of the
        // resulting push.
        botp.setBuildConvReport(true);
        // Custom parameters are copied one by one; a null or empty map adds none.
        if (param != null && param.size() > 0) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                botp.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return botp;
    }


    /**
     * 获取目标单据对象
     */
    public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result) {
        // Returns null for a null or failed result, so callers must check for null; saveBills
        // does.
        if (result == null || !result.isSuccess()) {
            return null;
        }

        // The target metadata comes from the result itself, and the loader passes each key array
        // to loadRefence, so the returned objects are of the pushed target type.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());

        return result.loadTargetDataObjects((pkArray, dataEntityType) -> {
            return BusinessDataServiceHelper.loadRefence(pkArray, dataEntityType);
        }, mainType);
    }

    /**
     * save
     */
    public static OperationResult saveBills(ConvertOperationResult result, String billName) {
        // A null result or bill name returns null without saving anything.
        if (result == null || billName == null) {
            return null;
        }

        //调用保存操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("WF", String.valueOf(false));

        // This is also null when the push failed, and then the method falls through to return
        // null.
        List<DynamicObject> bills = BotpPushHelper.getTargetObjectWithRefence(result);
        if (bills != null) {
            // All target bills are saved together in one "save" operation on the entity named
            // billName.
            return OperationServiceHelper.executeOperate("save", billName, bills.toArray(new DynamicObject[0]), option);
        }

        return null;
    }

    /**
     * Returns null for a null result, and an empty map when no bill report has a fail message.
     * Rows are collected only from bills whose own fail message is non-empty, and rows without an
     * entry id are skipped.
     */
    public static HashMap<Long, String> botpPushFail(ConvertOperationResult convertResult) {
        if(convertResult == null){
            return null;
        }

        HashMap<Long, String> errorMap = new HashMap<>();
        List<SourceBillReport> reports = convertResult.getBillReports();

        for(SourceBillReport report : reports) {
            if(report == null){
                continue;
            }

            String failMessage = report.getFailMessage();
            if (failMessage != null && !failMessage.isEmpty()) {
                List<SourceRowReport> rowReports = report.getLinkEntityRowReports();
                for(SourceRowReport rowReport : rowReports){
                    Object entryId = rowReport.getEntryId();
                    if(entryId != null){
                        // put overwrites an existing key, so if two row reports share an entry id,
                        // the later message wins.
                        errorMap.put((Long) entryId, rowReport.getFailMessage());
                    }
                }
            }
        }

        return errorMap;
    }
}
