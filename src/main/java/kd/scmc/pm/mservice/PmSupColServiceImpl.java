/*
 * Lets external callers set status fields on purchase requisitions, orders, order changes and
 * return requests. It also cancels purchase orders, deletes receipt notices and acceptance bills
 * linked below purchase orders, looks up order entry rows, and pushes requisition or order payment
 * rows into downstream bills. The status setters load the bills by ID, check the requested codes
 * against fixed lists and write them back; the deprecated setters write whatever code they are
 * given. Both delete paths share one pipeline: getPmBillSalOutMap follows the link tracker from
 * purchase orders to the target bills, getRptNoticePurAptInfo groups each target bill's rows, the
 * caller compares row IDs, and doDelete runs unaudit, unsubmit and delete in that order. Both push
 * methods parse "entryId_billId" keys, load the source bills, hand them to BotpPushHelper and
 * shape the outcome through getReturnMessage.
 */
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.business.helper.BotpPushHelper;
import kd.scmc.pm.business.helper.SuppCollaHepler;
import kd.scmc.pm.mservice.api.PmSupColService;

/**
 * 采购协同开放服务实现
 */
public class PmSupColServiceImpl implements PmSupColService {

    private static Log logger = LogFactory.getLog(PmSupColServiceImpl.class);
    /**
     * Shared by every call on this class. Most entry points pass their serialized input to
     * startInfo, and many failure paths pass a reason to endInfo. Not every path that starts also
     * ends: a successful status update through updatePmBillStatus returns without calling endInfo.
     */
    private static TrackLogService trackLog = new TrackLogService(PmSupColServiceImpl.class, "pm");

    /**
     * 更新采购单据的状态接口
     * @param map 实体名、单据ids、对应单据状态
     * @return 布尔值：更新是否成功
     */
    @Override
    public boolean updatePmBillStatus(Map<String, Object> map) {
        // The input is serialized before the null check, so a null map is logged as "param is
        // null" instead of failing.
        trackLog.startInfo(serialization(map));
        logger.info("update pmBillStatus service param --> " + map);
        // A null or empty map returns false without calling trackLog.endInfo; the blank-entity and
        // empty-ids case just below does call it.
        if (map == null || map.size() < 1) {
            logger.info("service param is null");
            return false;
        }
        String entity = (String) map.get("entity");
        // Unchecked cast. A value under "ids" that is not a List throws ClassCastException here,
        // before any validation message.
        List<Long> ids = (List<Long>) map.get("ids");
        if (StringUtils.isBlank(entity) || ids == null || ids.isEmpty()) {
            logger.info("service param(entity/ids) exception is null");
            trackLog.endInfo("service param(entity/ids) exception is null");
            return false;
        }
        // One filter on the bill ID serves all four branches; each helper loads from its own
        // entity only the fields it may change.
        QFilter[] qFilter = { new QFilter("id", "in", ids) };
        // Dispatch is by entity number, and each helper reads its own status keys from the same
        // map, so keys meant for other entities are ignored. An unknown entity returns false and
        // touches no data.
        switch (entity) {
            case "pm_purapplybill":
                return updatePurApplyBill(qFilter, map);
            case "pm_purorderbill":
                return updatePurOrderBill(qFilter, map);
            case "pm_xpurorderbill":
                return updateXPurOrderBill(qFilter, map);
            case "pm_purrefundapplybill":
                return updatePurRefundApplyBill(qFilter, map);
            default:
                trackLog.endInfo("service param(entity) exception out of range");
                return false;
        }
    }

    /**
     * 取消采购订单：已审核的整单关闭，已提交的撤销后删除，其余直接删除
     * @param list 采购订单ID
     * @return 布尔值：是否执行
     */
    @Override
    public boolean cancelPurOrder(List list) {
        // The raw list is serialized first, so a null input is logged as "param is null".
        trackLog.startInfo(serialization(list));
        logger.info("更新采购订单的付款状态接口参数 " + " --> " + list);
        if (list == null || list.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        // IDs that are not in the database are dropped without notice; the call fails only when
        // none of them exist.
        QFilter[] q = { new QFilter("id", "in", list) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,billstatus,closestatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("list(pm_purorderbill no exist in database)" + list);
            logger.info("接口参数在采购订单中不存在 " + " --> " + list);
            return false;
        }
        // Orders are split by billstatus: C goes to closing, B goes to unsubmit and then delete,
        // and anything else, null included, goes straight to delete. For example, statuses C, B, A
        // on IDs 1, 2, 3 give CIDs [1], BIDs [2] and AIDs [3].
        List<Long> AIDs = new ArrayList<>(), BIDs = new ArrayList<>(), CIDs = new ArrayList<>();
        String billStatus;
        for (DynamicObject purOrder : loads) {
            Long ID = purOrder.getLong("id");
            billStatus = purOrder.getString("billstatus");
            if ("C".equalsIgnoreCase(billStatus)){
                CIDs.add(ID);
            } else if ("B".equalsIgnoreCase(billStatus)){
                BIDs.add(ID);
            } else {
                AIDs.add(ID);
            }
        }
        // C orders are reloaded by their own IDs and set to closestatus B instead of being
        // deleted. The returned save array is only logged and never checked.
        if (CIDs != null && CIDs.size() > 0) {
            QFilter[] Cq = { new QFilter("id", "in", CIDs) };
            DynamicObject[] Cloads = BusinessDataServiceHelper.load("pm_purorderbill",
                    "id,billstatus,closestatus", Cq);
            // A null reload gives a length of zero, so the array built below is empty instead of
            // throwing.
            int CSize = Cloads == null ? 0 : Cloads.length;
            DynamicObject[] purOrders = new DynamicObject[CSize];
            for(int i = 0; i < CSize; i++){
                DynamicObject purOrder = Cloads[i];
                purOrder.set("closestatus", "B");
                purOrders[i] = purOrder;
            }
            Object[] save = SaveServiceHelper.save(purOrders);
            logger.info("采购订单整单关闭结果 --> " + Arrays.toString(save));
        }
        if (BIDs != null && BIDs.size() > 0) {
            // isStrict false and ishasright true are passed as operation variables. The delete
            // step below uses the same pair but, unlike doDelete, does not set strictvalidation.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult unsubmitResult = OperationServiceHelper.executeOperate("unsubmit", "pm_purorderbill", BIDs.toArray(), option);
            logger.info("采购订单撤销操作结果 --> " + unsubmitResult);
            // B orders join the delete list only when the whole unsubmit succeeds. If it fails,
            // they stay as they are and are not deleted, and the method still returns true.
            if (unsubmitResult.isSuccess()) {
                AIDs.addAll(BIDs);
            }
        }
        if (AIDs != null && AIDs.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            // The delete covers the orders that were never submitted plus those just unsubmitted.
            // Its result is only logged.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pm_purorderbill", AIDs.toArray(), option);
            logger.info("采购订单删除操作结果 --> " + deleteResult);
        }
        // true is returned once any order was found, whatever the outcome of the close, unsubmit
        // and delete steps. The three ID lists in the track log are the only record of which path
        // each order took.
        trackLog.endInfo("billstatus=A:" + AIDs + ", billstatus=B" + BIDs + ", billstatus=C" + CIDs);
        return true;
    }

    /**
     * 删除采购订单下游的收货通知单
     * @param map key为采购订单ID，value为协同单据行ID
     * @return 执行结果（success、message）
     */
    @Override
    public Map<String, Object> deleteReceiptNotice(Map<String, List<Long>> map) {

        trackLog.startInfo(serialization(map));
        logger.info("删除收货通知单接口参数 " + " --> " + map);
        // The result always holds "success" and "message". An empty request, or one that matches
        // no notice, counts as success with an empty message.
        Map<String, Object> result = new HashMap<>(2);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            result.put("success", true);
            result.put("message", "");
            return result;
        }

        // Maps each downstream receipt notice ID to the collaboration row IDs of every purchase
        // order it comes from.
        HashMap<Long, List<Long>> receiptNoticeSalOutMap = getPmBillSalOutMap(map, "pm_receiptnotice");

        // Only notices actually linked below the given orders are considered; other notices whose
        // rows carry the same IDs are never touched.
        Set<Long> receiptNoticeIds = receiptNoticeSalOutMap.keySet();
        if (receiptNoticeIds.isEmpty()) {
            logger.info("下查收货通知单为空");
            result.put("success", true);
            result.put("message", "");
            return result;
        }

        List<Long> savedIds = new ArrayList<>(16);
        List<Long> submitedIds = new ArrayList<>(16);
        List<Long> auditedIds = new ArrayList<>(16);

        Map<Long, Map<String, Object>> receiptNotices = new HashMap<>(16);

        QFilter qFilter = new QFilter("id", "in", receiptNoticeIds);

        // The query returns one row per notice entry. try-with-resources closes the DataSet on the
        // early return below as well.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_receiptnotice",
                "id,billstatus,billno,billentry.soubillentryid", qFilter.toArray(), null)) {
            if (ds == null || ds.isEmpty()) {
                trackLog.endInfo("list(pm_receiptnotice no exist in database)" + receiptNoticeIds);
                logger.info("收货通知单查库不存在 " + " --> " + receiptNoticeIds);
                result.put("success", true);
                result.put("message", "");
                return result;
            }
            // Collapses the rows into one map per notice, holding billno, billstatus and the set
            // of source entry IDs taken from its rows.
            receiptNotices = getRptNoticePurAptInfo(ds);
        }

        for (Map.Entry<Long, Map<String, Object>> entry : receiptNotices.entrySet()) {
            Long receiptNoticeId = entry.getKey();
            List<Long> salOutStockEntryIdList = receiptNoticeSalOutMap.get(receiptNoticeId);
            Map<String, Object> receiptNotice = entry.getValue();
            // Always a Set<Long>, because getRptNoticePurAptInfo stores one for every bill,
            // possibly empty.
            Set<Long> souBillEntryIds = (Set<Long>) receiptNotice.get("souBillEntryIds");

            // A notice with no supplied row IDs, or with no source entry IDs on its rows, is
            // skipped: it is neither deleted nor reported.
            if (salOutStockEntryIdList == null || salOutStockEntryIdList.isEmpty() 
                    || souBillEntryIds == null || souBillEntryIds.isEmpty()) {
                continue;
            }

            Set<Long> salOutStockEntryIds = new HashSet<>(salOutStockEntryIdList);
            // Full cover: every source entry ID on the notice is among the supplied IDs, so the
            // notice is bucketed by its status for doDelete. For example, source entries {11, 12}
            // with supplied [11, 12, 13] qualify.
            if (salOutStockEntryIds.containsAll(souBillEntryIds)) {
                String billStatus = (String) receiptNotice.get("billstatus");
                if ("C".equalsIgnoreCase(billStatus)) {
                    auditedIds.add(receiptNoticeId);
                } else if ("B".equalsIgnoreCase(billStatus)) {
                    submitedIds.add(receiptNoticeId);
                } else {
                    savedIds.add(receiptNoticeId);
                }
            } else if (!Collections.disjoint(salOutStockEntryIds, souBillEntryIds)) {
                String billNo = (String) receiptNotice.get("billno");
                result.put("success", false);
                result.put("message",
                        ResManager.loadKDString("收货通知单（%1$s）的协同单据行ID不完整，无法执行删除操作，请补全完整后重试。",
                                "PM-E-424528", "scmc-pm-pur", new Object[] {billNo}));
                return result;
            }

        }
        // The bucket chosen for each notice sets the first step doDelete runs on it; the result
        // returned is the one doDelete builds.
        return doDelete("pm_receiptnotice", savedIds, submitedIds, auditedIds);
    }

    /**
     * 删除采购订单下游的采购验收单
     * @param map key为采购订单ID，value为协同单据行ID
     * @return 执行结果（success、message）
     */
    @Override
    public Map<String, Object> deletePurAcceptBill(Map<String, List<Long>> map) {
        
        trackLog.startInfo(serialization(map));
        logger.info("删除采购验收单接口参数 " + " --> " + map);
        // Same request, matching rules and result shape as deleteReceiptNotice, applied to
        // pm_puracceptbill.
        Map<String, Object> result = new HashMap<>(16);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            result.put("success", true);
            result.put("message", "");
            return result;
        }

        // The link tracker is searched for acceptance bills below the given purchase orders, using
        // the same row-ID lists as the notice path.
        HashMap<Long, List<Long>> purAcceptSalOutMap = getPmBillSalOutMap(map, "pm_puracceptbill");

        Set<Long> purAcceptIds = purAcceptSalOutMap.keySet();
        if (purAcceptIds.isEmpty()) {
            logger.info("下查采购验收单为空");
            result.put("success", true);
            result.put("message", "");
            return result;
        }

        List<Long> deletedIds = new ArrayList<>(16);

        Map<Long, Map<String, Object>> purAcceptBills = new HashMap<>(16);

        QFilter qFilter = new QFilter("id", "in", purAcceptIds);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_puracceptbill",
                "id,billstatus,billno,billentry.soubillentryid", qFilter.toArray(), null)) {
            if (ds == null || ds.isEmpty()) {
                trackLog.endInfo("list(pm_puracceptbill no exist in database)" + purAcceptIds);
                logger.info("采购验收单查库不存在 " + " --> " + purAcceptIds);
                result.put("success", true);
                result.put("message", "");
                return result;
            }
            purAcceptBills = getRptNoticePurAptInfo(ds);
        }

        for (Map.Entry<Long, Map<String, Object>> entry : purAcceptBills.entrySet()) {
            Long purAcceptId = entry.getKey();
            List<Long> salOutStockEntryIdList = purAcceptSalOutMap.get(purAcceptId);
            Map<String, Object> purAcceptBill = entry.getValue();
            Set<Long> souBillEntryIds = (Set<Long>) purAcceptBill.get("souBillEntryIds");

            if (salOutStockEntryIdList == null || salOutStockEntryIdList.isEmpty()
                    || souBillEntryIds == null || souBillEntryIds.isEmpty()) {
                continue;
            }

            Set<Long> salOutStockEntryIds = new HashSet<>(salOutStockEntryIdList);
            // Fully covered acceptance bills all go to a single list whatever their billstatus.
            // billstatus is still grouped for them, but only billno is read, and only in the
            // partial-overlap case.
            if (salOutStockEntryIds.containsAll(souBillEntryIds)) {
                deletedIds.add(purAcceptId);
            } else if (!Collections.disjoint(salOutStockEntryIds, souBillEntryIds)) {
                String billNo = (String) purAcceptBill.get("billno");
                result.put("success", false);
                result.put("message",
                        ResManager.loadKDString("采购验收单（%1$s）的协同单据行ID不完整，无法执行删除操作，请补全完整后重试。",
                                "PM-E-286206", "scmc-pm-pur", new Object[] {billNo}));
                return result;
            }
        }

        // Passing null for the submitted and audited lists makes doDelete skip unaudit and
        // unsubmit and run only the delete step. An acceptance bill that delete rejects therefore
        // makes the call fail with the operation's messages.
        return doDelete("pm_puracceptbill", deletedIds, null, null);
    }

    /**
     * Builds a map from target bill ID to collaboration row IDs. It follows link-tracker
     * down-nodes from each purchase order in the map to the nodes that sit in entityNumber's main
     * table. A target reached from several orders, or several times from one order, gets each list
     * appended, so duplicates are possible; callers turn the list into a set. Example:
     * {"100":[1,2], "200":[3]} where notice 7 links to both orders gives 7 → [1,2,3].
     */
    private HashMap<Long, List<Long>> getPmBillSalOutMap(Map<String, List<Long>> map, String entityNumber) {
        HashMap<Long, List<Long>> targetSalOutMap = new HashMap<>(16);
        Set<String> orderIdsSet = map.keySet();
        // Keys arrive as strings. Long.valueOf throws NumberFormatException on any key that is not
        // a decimal long, and no caller catches it.
        Set<Long> orderIds = orderIdsSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<Long, BFRowLinkDownNode> targetBills =
                BFTrackerServiceHelper.loadBillLinkDownNodes("pm_purorderbill", orderIds.toArray(new Long[0]), true);
        // The main table ID picks out the target entity among all downstream nodes, so other bill
        // types linked below the order are ignored.
        Long targetTableId = EntityMetadataCache.loadMainTableDefine(entityNumber).getTableId();
        for (Map.Entry<Long, BFRowLinkDownNode> linkDownNodeEntry : targetBills.entrySet()) {
            Long billId = linkDownNodeEntry.getKey();
            BFRowLinkDownNode linkDownNode = linkDownNodeEntry.getValue();
            List<BFRowLinkDownNode> targetNodes = linkDownNode.findTargetNodes(targetTableId);
            // The lookup uses the key rebuilt from the parsed Long. A key written as "0100" parses
            // to 100, is looked up as "100", finds nothing, and that order is skipped.
            List<Long> currentList = map.get(billId.toString());
            if (currentList == null) {
                continue;
            }
            for (BFRowLinkDownNode targetNode : targetNodes) {
                BFRowId rowId = targetNode.getRowId();
                Long targetBillId = rowId.getBillId();
                List<Long> salOutList = targetSalOutMap.get(targetBillId);
                if (salOutList == null) {
                    // Each target bill gets a fresh copy, so the later addAll never changes the
                    // caller's list.
                    targetSalOutMap.put(targetBillId, new ArrayList<>(currentList));
                } else {
                    salOutList.addAll(currentList);
                }
            }
        }
        return targetSalOutMap;
    }

    /**
     * Collapses the entry-level DataSet into one map per bill ID with the keys billno, billstatus
     * and souBillEntryIds (a Set<Long>). billno and billstatus come from the first row seen for
     * the bill; later rows only add their source entry ID. Used for both receipt notices and
     * acceptance bills.
     */
    private Map<Long, Map<String, Object>> getRptNoticePurAptInfo(DataSet ds) {
        Map<Long, Map<String, Object>> billInfos = new HashMap<>(16);
        for (Row row : ds) {
            Long receiptNoticeId = row.getLong("id");
            Long souBillEntryId = row.getLong("billentry.soubillentryid");
            Map<String, Object> billInfo = billInfos.get(receiptNoticeId);
            // The bill was already seen, so only this row's source entry ID is added.
            if (billInfo != null) {
                if (souBillEntryId != null) {
                    ((Set<Long>) billInfo.get("souBillEntryIds")).add(souBillEntryId);
                }
                continue;
            }

            String billNo = row.getString("billno");
            String billStatus = row.getString("billstatus");

            billInfo = new HashMap<>(16);
            billInfo.put("billno", billNo);
            billInfo.put("billstatus", billStatus);
            Set<Long> souBillEntryIdList = new HashSet<>(16);
            // Null source entry IDs are dropped. A bill whose rows all lack one ends with an empty
            // set, which the callers skip.
            if (souBillEntryId != null) {
                souBillEntryIdList.add(souBillEntryId);
            }
            billInfo.put("souBillEntryIds", souBillEntryIdList);

            billInfos.put(receiptNoticeId, billInfo);
        }
        return billInfos;
    }

    /**
     * 依次反审核、撤销后删除，每一步在独立事务中执行，失败时回滚该步
     */
    private Map<String, Object> doDelete(String entityNumber, List<Long> savedIds,
            List<Long> submitedIds, List<Long> auditedIds) {
        // Each step that runs overwrites isSuccess. message holds the text of the last exception
        // caught. Failures reported by an operation go through error and return at once instead.
        boolean isSuccess = true;
        boolean hasException = false;
        String message = "";
        Map<String, Object> result = new HashMap<>(2);

        // One option object is shared by unaudit, unsubmit and delete. strictvalidation is set
        // here but not in cancelPurOrder.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));

        StringBuilder error = new StringBuilder();

        // Unaudit must come before delete. Audited bills join submitedIds only after a successful
        // unaudit, so the unsubmit and delete steps then remove them too.
        if (auditedIds != null && !auditedIds.isEmpty()) {
            // requiresNew gives this step its own transaction. A rollback marked here concerns
            // only the unaudit and leaves the later steps' transactions alone.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", entityNumber, auditedIds.toArray(), option);
                    isSuccess = unauditResult.isSuccess();
                    logger.info("收货通知单反审核操作结果 --> " + "isSuccess:" + isSuccess);
                    // A reported failure returns at once with the operation's messages. The
                    // finally block still runs first and marks this step's transaction for
                    // rollback, and no later step runs.
                    if (!isSuccess) {
                        error.append(getErrorMessage(auditedIds, unauditResult));
                        result.put("success", false);
                        result.put("message", error.toString());
                        return result;
                    }
                    submitedIds.addAll(auditedIds);
                } catch (Exception e) {
                    isSuccess = false;
                    hasException = true;
                    message = e.getMessage();
                    logger.error("反审核失败." + message, e);
                } finally {
                    if (!isSuccess) {
                        h.markRollback();
                    }
                }
            }
        }
        // The null check covers deletePurAcceptBill, which passes null for this list and for
        // auditedIds.
        if (submitedIds != null && !submitedIds.isEmpty()) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    OperationResult unsubmitResult = OperationServiceHelper.executeOperate("unsubmit", entityNumber, submitedIds.toArray(), option);
                    isSuccess = unsubmitResult.isSuccess();
                    logger.info("收货通知单撤销操作结果 --> " + "isSuccess:" + isSuccess);
                    if (!isSuccess) {
                        error.append(getErrorMessage(submitedIds, unsubmitResult));
                        result.put("success", false);
                        result.put("message", error.toString());
                        return result;
                    }
                    // Unsubmitted bills join savedIds so the delete step removes them together
                    // with the bills that were only saved. This changes the caller's list in
                    // place.
                    savedIds.addAll(submitedIds);
                } catch (Exception e) {
                    isSuccess = false;
                    hasException = true;
                    message = e.getMessage();
                    logger.error("撤销失败." + message, e);
                } finally {
                    if (!isSuccess) {
                        h.markRollback();
                    }
                }
            }
        }
        if (savedIds != null && !savedIds.isEmpty()) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Deletes every bill that has reached the saved state: those saved from the
                    // start plus those unaudited and unsubmitted above. For example, saved [1],
                    // submitted [2] and audited [3] end as a delete of [1, 2, 3].
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityNumber, savedIds.toArray(), option);
                    isSuccess = deleteResult.isSuccess();
                    logger.info("收货通知单/采购验收单删除操作结果 --> " + "isSuccess:" + isSuccess);
                    if (!isSuccess) {
                        error.append(getErrorMessage(savedIds, deleteResult));
                        result.put("success", false);
                        result.put("message", error.toString());
                        return result;
                    }
                } catch (Exception e) {
                    isSuccess = false;
                    hasException = true;
                    message = e.getMessage();
                    logger.error("删除失败." + message, e);
                } finally {
                    if (!isSuccess) {
                        h.markRollback();
                    }
                }
            }
        }

        // Fails when a step threw, else reports the outcome of the last step that ran. With no IDs
        // at all this is success with an empty message.
        result.put("success", isSuccess && !hasException);
        // message is empty unless a step threw. It then holds that exception's getMessage text,
        // which is null if the exception had none.
        result.put("message", message);

        return result;
    }

    /**
     * Builds the text returned to the caller from every error or validation info in an operation
     * result. For a single bill, the first message is prefixed with the bill number looked up by
     * the info's primary key string, and messages are joined with no separator, as in
     * "BN1:msg1msg2". For several bills no bill numbers are added, and each message ends with a
     * newline.
     */
    private String getErrorMessage(List<Long> billIds, OperationResult opResult) {
        StringBuilder error = new StringBuilder();
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (billIds.size() == 1) {
            Map<Object, String> billNos = opResult.getBillNos();
            for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
                IOperateInfo operateInfo = allErrorOrValidateInfo.get(i);
                // The bill-number prefix is written once, before the first message only.
                if (i == 0) {
                    error.append(billNos.get(operateInfo.getPkValue().toString())).append(":");
                }
                error.append(operateInfo.getMessage());
            }
        } else {
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                error.append(operateInfo.getMessage()).append("\n");
            }
        }
        return error.toString();
    }

    /**
     *	采购订单查询
     *
     * @param lists 如{"entrytype":"","id":"","entryid":""}
     *
     * entrytype：入口类型，分录行（billentry 或 purbillentry_pay）
     * id:当前单据ID
     * entryid: 商品分录的分录ID或采购付款分录的分录ID
     */
    @Override
    public List<Map<String, Object>> getPurOrderSelects(List<Map<String, Object>> lists) {
        logger.info("采购订单查询入参：" + lists);
        // Always returns a list, never null. If anything throws, the error is only logged and the
        // rows collected so far are returned, so a failure during parsing yields an empty list.
        List<Map<String, Object>> resultAll = new ArrayList<Map<String, Object>>();
        if (lists == null || lists.isEmpty()) {
            return resultAll;
        }
        // ids and recIDs hold whole bills to read by goods entry or by payment entry. billEntryIDs
        // and recplanEntryIDs hold one chosen entry per bill. allIDs tracks every requested bill
        // so that missing ones can still be reported.
        Set<Long> ids = new HashSet<Long>();
        Set<Long> recIDs = new HashSet<Long>();
        Set<Long> allIDs = new HashSet<Long>();

        HashMap<Long, Long> billEntryIDs = new HashMap<Long, Long>();
        HashMap<Long, Long> recplanEntryIDs = new HashMap<Long, Long>();
        try {
            // An input map whose entrytype is neither billentry nor purbillentry_pay, or whose id
            // is blank, is ignored. A non-numeric id or entryid throws NumberFormatException,
            // which ends the whole call through the catch below.
            for (Map<String, Object> list : lists) {
                if (StringUtils.isNotBlank(list.get("entrytype"))
                        && "billentry".equals(list.get("entrytype"))
                        && StringUtils.isNotBlank(list.get("id"))) {
                    allIDs.add(Long.valueOf(String.valueOf(list.get("id"))));
                    // When entryid is given only that entry row is wanted. The map is keyed by
                    // bill ID, so two entry requests for the same bill keep only the last entryid.
                    if (StringUtils.isNotBlank(list.get("entryid"))) {
                        billEntryIDs.put(Long.valueOf(list.get("id").toString()),
                                Long.valueOf(list.get("entryid").toString()));
                    } else {
                        ids.add(Long.valueOf(list.get("id").toString()));
                    }
                }
                if (StringUtils.isNotBlank(list.get("entrytype")) && "purbillentry_pay".equals(list.get("entrytype"))
                                && StringUtils.isNotBlank(list.get("id"))) {
                    allIDs.add(Long.valueOf(list.get("id").toString()));
                    if (StringUtils.isNotBlank(list.get("entryid"))) {
                        recplanEntryIDs.put(Long.valueOf(list.get("id").toString()),
                                Long.valueOf(list.get("entryid").toString()));
                    } else {
                        recIDs.add(Long.valueOf(list.get("id").toString()));
                    }
                }
            }
            logger.info("采购订单查询标识为物料的单据ID+物料分录ID的集合：" + billEntryIDs);
            // Both select lists alias the entry ID and seq to entryid and seq, so the four
            // DataSets share one column layout and can be unioned.
            String entrySelectFileds = "id,billno,billentry.id as entryid,billentry.seq as seq";
            String recSelectFileds = "id,billno,purbillentry_pay.id as entryid,purbillentry_pay.seq as seq";
            DataSet dataSet = null;
            if (!ids.isEmpty()) {
                QFilter qFilterID = new QFilter("id", "in", ids);
                dataSet = queryPoDataSet(qFilterID, null, entrySelectFileds);
            }
            if (!billEntryIDs.isEmpty()) {
                // The bill filter and the entry filter are applied together but each on its own.
                // Any requested bill is matched on any requested entry ID, even one asked for
                // under another bill: requests (1, 11) and (2, 22) match entry 11 or 22 wherever
                // either belongs to bill 1 or 2.
                QFilter qFilterID = new QFilter("id", "in", billEntryIDs.keySet());
                QFilter entryQFilter = new QFilter("billentry.id", "in", billEntryIDs.values());
                DataSet entryIdDataSet = queryPoDataSet(qFilterID, entryQFilter, entrySelectFileds);
                if (dataSet != null) {
                    dataSet = dataSet.union(entryIdDataSet);
                } else {
                    dataSet = entryIdDataSet;
                }
            }
            if (!recIDs.isEmpty()) {
                QFilter qFilterID = new QFilter("id", "in", recIDs);
                DataSet recDataSet = queryPoDataSet(qFilterID, null, recSelectFileds);
                if (dataSet != null) {
                    dataSet = dataSet.union(recDataSet);
                } else {
                    dataSet = recDataSet;
                }
            }
            if (!recplanEntryIDs.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", recplanEntryIDs.keySet());
                QFilter recEntryQFilter = new QFilter("purbillentry_pay.id", "in", recplanEntryIDs.values());
                DataSet recEntryIdDataSet = queryPoDataSet(qFilter, recEntryQFilter, recSelectFileds);
                if (dataSet != null) {
                    // Only this last combination is sorted by id; in the other cases the rows keep
                    // the order the unions produce.
                    dataSet = dataSet.union(recEntryIdDataSet).orderBy(new String[]{"id"});
                } else {
                    dataSet = recEntryIdDataSet;
                }
            }
            if (dataSet != null) {
                for (Row row : dataSet) {
                    if (row == null) {
                        continue;
                    }
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("seq", row.get("seq"));
                    result.put("id", row.get("id"));
                    result.put("entryid", row.get("entryid"));
                    result.put("billno", row.get("billno"));
                    // Every bill found in any row is removed from allIDs, so the IDs left over are
                    // those with no matching row.
                    allIDs.remove(row.get("id"));
                    resultAll.add(result);
                }
                dataSet.close();
            }
            // 未查到的单据ID也返回，其余字段为空
            for (Long id : allIDs) {
                // For example, requests for bills 1 and 9 where only bill 1 exists give bill 1's
                // entry rows plus one map for 9 whose seq, billno and entryid are null.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("seq", null);
                result.put("id", id);
                result.put("billno", null);
                result.put("entryid", null);
                resultAll.add(result);
            }
            logger.info("采购订单查询返回值的集合：" + resultAll);
        } catch (Exception e) {
            logger.error("采购订单查询：" + e.getMessage(), e);
        }
        return resultAll;
    }

    /**
     * Queries pm_purorderbill with the bill-ID filter and, when one is given, the entry filter
     * applied together with it. The caller owns the returned DataSet and must close it.
     */
    private DataSet queryPoDataSet(QFilter poidFilter, QFilter poEntryIdFilter, String select) {
        List<QFilter> filters = new ArrayList<QFilter>(4);
        filters.add(poidFilter);
        if (poEntryIdFilter != null) {
            filters.add(poEntryIdFilter);
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", select,
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * 采购订单下推付款申请单
     *
     * @param data
     *            如{"entryidandid":[],"ruleid":"","data":{}}
     *
     *            entryidandid 明细行id_主id；ruleid 转换规则ID；data 下推附带数据
     */
    @Override
    public Map<String, Object> purOrderPushPayApply(Map<String, Object> data) {
        logger.info("执行采购订单下推付款申请单 微服务：purOrderPushPayApply 参数：" + data);
        // Returns null, not an empty map, for empty input, a missing entryidandid list or no
        // matching orders. Otherwise it returns the map built by getReturnMessage.
        if (data == null || data.size() == 0) {
            return null;
        }
        Set<Long> entryIDs = new HashSet<>();
        Map<Long, Long> ids = new HashMap<>();

        // Unchecked cast. The elements must be strings, or the loop below throws
        // ClassCastException.
        List<String> idAndEntryIds = (List<String>) data.get("entryidandid");
        if (idAndEntryIds == null) {
            return null;
        }
        for (String idAndEntryId : idAndEntryIds) {
            // Keys are split at the first underscore: "2001_1001" gives entry 2001 and bill 1001.
            // Strings without an underscore are skipped, and non-numeric parts throw
            // NumberFormatException, which nothing here catches.
            if (idAndEntryId.contains("_")) {
                int indexOf = idAndEntryId.indexOf("_");
                Long entryId = Long.valueOf(idAndEntryId.substring(0, indexOf));
                Long id = Long.valueOf(idAndEntryId.substring(indexOf + 1));
                entryIDs.add(entryId);
                ids.put(entryId, id);
            }
        }
        // Bills are found by payment entry ID alone. The bill-ID half of each key is not used in
        // this filter; it reaches the push only through the ids map.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_purorderbill", "id,purbillentry_pay.id",
                new QFilter[] {new QFilter("purbillentry_pay.id", "in", entryIDs)});
        if (orders != null && orders.length > 0) {
            Map<String, String> param = new HashMap<String, String>();
            // api=true and the JSON data are added only when extra data is supplied. Otherwise the
            // push receives an empty parameter map.
            if (data.get("data") != null) {
                param.put("api", "true");
                param.put("data", SerializationUtils.toJsonString(data.get("data")));
            }
            String ruleId = null;
            // A blank or absent ruleid leaves ruleId null for the helper.
            if (StringUtils.isNotBlank(data.get("ruleid"))) {
                ruleId = data.get("ruleid").toString();
            }
            ConvertOperationResult result = BotpPushHelper.push(Arrays.asList(orders), "pm_purorderbill",
                    "purbillentry_pay", "ap_payapply", param, ids, ruleId);
            return getReturnMessage(result, "ap_payapply");
        }
        return null;
    }

    /**
     * Shapes a push outcome for the caller. errorMap holds the helper's failures keyed by ID, and
     * successIDs holds the primary keys the save step reports. Either key is present only when
     * non-empty, so a null result, or a push with no failures and nothing saved, returns an empty
     * map.
     */
    private Map<String, Object> getReturnMessage(ConvertOperationResult result, String billName) {
        Map<String, Object> map = new HashMap<>();
        HashMap<Long, String> errorMap = new HashMap<>();
        List<Object> successIDs = new ArrayList<>();
        if (result == null) {
            return map;
        }
        if (!result.isSuccess()) {
            errorMap = BotpPushHelper.botpPushFail(result);
        } else {
            // Failures are collected in both branches, so a push that succeeds overall can still
            // report failed rows next to saved ones.
            errorMap = BotpPushHelper.botpPushFail(result);
            OperationResult operationResult = BotpPushHelper.saveBills(result, billName);
            if (operationResult != null) {
                if (!operationResult.isSuccess()) {
                    // The validation errors and overall message of a failed save are only logged.
                    // The caller learns of the failure only from the IDs missing from successIDs,
                    // which still lists the bills that were saved.
                    List<String> resultMeg = new ArrayList<>();
                    if (operationResult != null && operationResult.getValidateResult() != null) {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        for (ValidateResult validateError : validateErrors) {
                            resultMeg.add(validateError.getAllErrorInfo().toString());
                        }
                    }
                    resultMeg.add(operationResult.getMessage());
                    if (resultMeg != null && !resultMeg.isEmpty()) {
                        logger.info("下推后失败的单据信息： " + " --> " + resultMeg);
                    }
                }
                successIDs = operationResult.getSuccessPkIds();
            }
        }
        if (errorMap != null && errorMap.size() > 0) {
            map.put("errorMap", errorMap);
        }
        if (successIDs != null && successIDs.size() > 0) {
            map.put("successIDs", successIDs);
        }
        return map;
    }

    /**
     * 采购申请单下推采购订单微服务
     *
     * @param data
     *            如{"entryidandid":[],"ruleid":"","data":{},"invokebizservice":"","formId":""}
     *
     *            entryidandid 明细行id_主id；ruleid 转换规则ID；data 下推附带数据
     */
    @Override
    public Map<String, Object> purApplyPushOrder(Map<String, Object> data) {
        // Same key parsing and null rules as purOrderPushPayApply, but the keys pair requisition
        // goods entry IDs with bill IDs, and the target is pm_purorderbill.
        logger.info("执行采购申请单下推采购订单微服务：purApplyPushOrder 参数：" + data);
        if (data == null || data.size() == 0) {
            return null;
        }
        Set<Long> entryIDs = new HashSet<>();
        Map<Long, Long> ids = new HashMap<>();
        List<String> idAndEntryIds = (List<String>) data.get("entryidandid");
        if (idAndEntryIds == null) {
            return null;
        }
        for (String idAndEntryId : idAndEntryIds) {
            if (idAndEntryId.contains("_")) {
                int indexOf = idAndEntryId.indexOf("_");
                Long entryId = Long.valueOf(idAndEntryId.substring(0, indexOf));
                Long id = Long.valueOf(idAndEntryId.substring(indexOf + 1));
                entryIDs.add(entryId);
                ids.put(entryId, id);
            }
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pm_purapplybill", "id,billentry.id",
                new QFilter[] {new QFilter("billentry.id", "in", entryIDs)});
        if (orders != null && orders.length > 0) {
            Map<String, String> param = new HashMap<String, String>();
            // Unlike the payment push, the extra parameters are added only when data is not blank.
            // They carry issuppcolla true plus the caller's invokebizservice and formId, both cast
            // to String, so a non-string value there throws ClassCastException.
            if (StringUtils.isNotBlank(data.get("data"))) {
                param.put("invokebizservice", (String) data.get("invokebizservice"));
                param.put("issuppcolla", "true");
                param.put("formId", (String) data.get("formId"));
                param.put("data", SerializationUtils.toJsonString(data.get("data")));
            }
            String ruleId = null;
            if (StringUtils.isNotBlank(data.get("ruleid"))) {
                ruleId = data.get("ruleid").toString();
            }
            ConvertOperationResult result = BotpPushHelper.push(Arrays.asList(orders), "pm_purapplybill",
                    "billentry", "pm_purorderbill", param, ids, ruleId);
            return getReturnMessage(result, "pm_purorderbill");
        }
        return null;
    }


    /**
     * 更新采购申请单的变更状态接口
     * @param map 单据ids、对应单据变更状态
     * @return 布尔值：更新是否成功
     */
    @Override
    public Boolean updatePmApplyChangeStatus(Map<String, Object> map) {
        // Unlike most entry points, this one never calls trackLog; only the logger records the
        // input.
        logger.info("更新采购申请单的变更状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购申请单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs)};
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purapplybill",
                "id,changestatus", q);
        if (loads == null || loads.length < 1) {
            logger.info("接口参数在采购申请单中不存在 " + " --> " + IDs);
            return false;
        }
        String status = (String) map.get("changestatus");
        List<String> statusList = Arrays.asList("A", "B", "C");
        boolean isChangeStatus = false;
        // The code must be exactly A, B or C. Anything else, including null or lower case, rejects
        // the whole call before anything is written.
        if (StringUtils.isNotBlank(status) && statusList.contains(status)) {
            isChangeStatus = true;
        }
        if (!isChangeStatus) {
            logger.info("param status(pm_purapplybill) all out of range");
            return false;
        }
        for (DynamicObject load : loads) {
            if (isChangeStatus) {
                load.set("changestatus", status);
            }
        }
        // Every bill that was found gets the same code. The outcome of update is not checked, and
        // IDs missing from the database are dropped without notice.
        SaveServiceHelper.update(loads);
        logger.info("更新采购申请单的变更状态");
        return true;
    }

    /**
     * 更新采购退货申请单确认状态
     * @param map 单据ids、对应单据状态
     * @return 布尔值：更新是否成功
     */
    private boolean updatePurRefundApplyBill(QFilter[] qFilter, Map<String, Object> map) {
        // Only id and confirmstatus are loaded, the single field this path may change.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purrefundapplybill",
                "id,confirmstatus", qFilter);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("param ids(pm_purrefundapplybill) no exist in database");
            logger.info("param ids(pm_purrefundapplybill) no exist in database");
            return false;
        }
        List<String> confirmStatusList = Arrays.asList("A", "B", "C", "D");
        boolean isChange4Confirm = false;

        String confirmStatus = (String) map.get("confirmstatus");

        // A null, blank or unlisted code fails the call with nothing saved; for example,
        // confirmstatus "E" returns false.
        if (StringUtils.isNotBlank(confirmStatus) && confirmStatusList.contains(confirmStatus)) {
            isChange4Confirm = true;
        }

        if (!isChange4Confirm) {
            trackLog.endInfo("param status(pm_purrefundapplybill) out of range");
            logger.info("param status(pm_purrefundapplybill) out of range");
            return false;
        }

        for (DynamicObject load : loads) {
            if (isChange4Confirm) {
                load.set("confirmstatus", confirmStatus);
            }
        }
        // Every loaded bill gets the same code, and true is returned without checking the update
        // result.
        SaveServiceHelper.update(loads);
        return true;
    }

    private boolean updateXPurOrderBill(QFilter[] qFilter, Map<String, Object> map) {
        // Same rules as the return-request path, applied to pm_xpurorderbill: confirmstatus must
        // be A to D, and the whole call fails otherwise.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_xpurorderbill",
                "id,confirmstatus", qFilter);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("param ids(pm_xpurorderbill) no exist in database");
            logger.info("param ids(pm_xpurorderbill) no exist in database");
            return false;
        }
        List<String> confirmStatusList = Arrays.asList("A", "B", "C", "D");
        boolean isChange4Confirm = false;

        String confirmStatus = (String) map.get("confirmstatus");

        if (StringUtils.isNotBlank(confirmStatus) && confirmStatusList.contains(confirmStatus)) {
            isChange4Confirm = true;
        }

        if (!isChange4Confirm) {
            trackLog.endInfo("param status(pm_xpurorderbill) out of range");
            logger.info("param status(pm_xpurorderbill) out of range");
            return false;
        }

        for (DynamicObject load : loads) {
            if (isChange4Confirm) {
                load.set("confirmstatus", confirmStatus);
            }
        }
        SaveServiceHelper.update(loads);
        return true;
    }

    private boolean updatePurOrderBill(QFilter[] qFilter, Map<String, Object> map) {
        // The three status fields are loaded together so that any combination of them can be
        // written back in a single update.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", qFilter);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("param ids(pm_purorderbill) no exist in database");
            logger.info("param ids(pm_purorderbill) no exist in database");
            return false;
        }

        List<String> confirmStatusList = Arrays.asList("A", "B", "C", "D");
        // confirmstatus accepts four codes, logisticsstatus seven (A to G) and paystatus three (A
        // to C).
        List<String> logisticsStatusList = Arrays.asList("A", "B", "C", "D", "E", "F", "G");
        List<String> payStatusList = Arrays.asList("A", "B", "C");
        boolean isChange4Confirm = false;
        boolean isChange4Logistics = false;
        boolean isChange4Pay = false;

        String confirmStatus = (String) map.get("confirmstatus");
        String logisticsStatus = (String) map.get("logisticsstatus");
        String payStatus = (String) map.get("paystatus");

        if (StringUtils.isNotBlank(confirmStatus) && confirmStatusList.contains(confirmStatus)) {
            isChange4Confirm = true;
        }
        if (StringUtils.isNotBlank(logisticsStatus) && logisticsStatusList.contains(logisticsStatus)) {
            isChange4Logistics = true;
        }
        if (StringUtils.isNotBlank(payStatus) && payStatusList.contains(payStatus)) {
            isChange4Pay = true;
        }

        // The call fails only when none of the three is valid. An invalid field is skipped without
        // notice when another is valid: confirmstatus B with paystatus Z writes only confirmstatus
        // B and returns true.
        if (!isChange4Confirm && !isChange4Logistics && !isChange4Pay) {
            trackLog.endInfo("param status(pm_purorderbill) all out of range");
            logger.info("param status(pm_purorderbill) all out of range");
            return false;
        }

        for (DynamicObject load : loads) {
            if (isChange4Confirm) {
                load.set("confirmstatus", confirmStatus);
            }
            if (isChange4Logistics) {
                load.set("logisticsstatus", logisticsStatus);
            }
            if (isChange4Pay) {
                load.set("paystatus", payStatus);
            }
        }
        SaveServiceHelper.update(loads);
        return true;
    }

    private boolean updatePurApplyBill(QFilter[] qFilter, Map<String, Object> map) {
        // inquirystatus and bidstatus share the A/B list and are applied independently, as in
        // updatePurOrderBill. For example, inquirystatus A with no bidstatus writes only
        // inquirystatus.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purapplybill",
                "id,inquirystatus,bidstatus", qFilter);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("param ids(pm_purapplybill) no exist in database");
            logger.info("param ids(pm_purapplybill) no exist in database");
            return false;
        }
        List<String> statusList = Arrays.asList("A", "B");
        boolean isChange4Inquiry = false;
        boolean isChange4Bid = false;

        String inquiryStatus = (String) map.get("inquirystatus");
        String bidStatus = (String) map.get("bidstatus");

        if (StringUtils.isNotBlank(inquiryStatus) && statusList.contains(inquiryStatus)) {
            isChange4Inquiry = true;
        }
        if (StringUtils.isNotBlank(bidStatus) && statusList.contains(bidStatus)) {
            isChange4Bid = true;
        }

        if (!isChange4Inquiry && !isChange4Bid) {
            trackLog.endInfo("param status(pm_purapplybill) all out of range");
            logger.info("param status(pm_purapplybill) all out of range");
            return false;
        }

        for (DynamicObject load : loads) {
            if (isChange4Inquiry) {
                load.set("inquirystatus", inquiryStatus);
            }
            if (isChange4Bid) {
                load.set("bidstatus", bidStatus);
            }
        }
        SaveServiceHelper.update(loads);
        return true;
    }

    /**
     * 是否启用供应商协同接口
     * 
     * @param suppID 供应商ID
     * @return 是否启用供应商协同
     */
    @Deprecated
    @Override
    public boolean isSuppColla(Long suppID) {
        // A null ID is logged as "param is null" and returns false without consulting
        // SuppCollaHepler.
        trackLog.startInfo(serialization(suppID));
        logger.info("是否启用供应商协同接口参数 " + " --> " + suppID);
        if (suppID == null) {
            logger.info("接口参数为空");
            return false;
        }
        return SuppCollaHepler.isSuppColla(suppID);
    }

    /**
     * 更新采购申请单的询价状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upApplyQuiryStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购申请单的询价状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购申请单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purapplybill", "id,inquirystatus,bidstatus",
                q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purapplybill) no exist in database" + IDs);
            logger.info("接口参数在采购申请单中不存在 " + " --> " + IDs);
            return false;
        }
        // The status is written as given, with no check against a code list. A missing "status"
        // key writes null into inquirystatus on every listed bill.
        String status = (String) map.get("status");
        List<DynamicObject> purApplys = new ArrayList<>(loads.length);
        for (DynamicObject purApply : loads) {
            purApply.set("inquirystatus", status);
            purApplys.add(purApply);
        }
        // This uses save rather than update, and its result is not checked, so true is returned
        // once any bill was found.
        SaveServiceHelper.save(purApplys.toArray(new DynamicObject[0]));
        logger.info("更新采购申请单的询价状态成功");
        return true;
    }

    /**
     * 更新采购申请单的竞价状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upApplyBidStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购申请单的竞价状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购申请单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purapplybill", "id,inquirystatus,bidstatus",
                q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purapplybill) no exist in database" + IDs);
            logger.info("接口参数在采购申请单中不存在 " + " --> " + IDs);
            return false;
        }
        // Same flow as upApplyQuiryStatus but writes bidstatus, again unchecked; a missing key
        // writes null.
        String status = (String) map.get("status");
        List<DynamicObject> purApplys = new ArrayList<>(loads.length);
        for (DynamicObject purApply : loads) {
            purApply.set("bidstatus", status);
            purApplys.add(purApply);
        }
        SaveServiceHelper.save(purApplys.toArray(new DynamicObject[0]));
        logger.info("更新采购申请单的竞价状态");
        return true;
    }

    /**
     * 更新采购订单的确认状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upOrderConfirmStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购订单的确认状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购订单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purorderbill) no exist in database" + IDs);
            logger.info("接口参数在采购订单中不存在 " + " --> " + IDs);
            return false;
        }
        // confirmstatus is written unchecked; logisticsstatus and paystatus are loaded but left
        // unchanged.
        String status = (String) map.get("status");
        List<DynamicObject> purOrders = new ArrayList<>(loads.length);
        for (DynamicObject purOrder : loads) {
            purOrder.set("confirmstatus", status);
            purOrders.add(purOrder);
        }
        SaveServiceHelper.save(purOrders.toArray(new DynamicObject[0]));
        logger.info("更新采购订单的确认状态");
        return true;
    }

    /**
     * 更新采购订单变更的确认状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upChangeConfirmStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购订单变更的确认状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购订单变更ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        // Targets pm_xpurorderbill. It loads logisticsstatus and paystatus as well, but only
        // confirmstatus is set.
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_xpurorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_xpurorderbill) no exist in database" + IDs);
            logger.info("接口参数在采购订单变更中不存在 " + " --> " + IDs);
            return false;
        }
        String status = (String) map.get("status");
        List<DynamicObject> purChanges = new ArrayList<>(loads.length);
        for (DynamicObject purChange : loads) {
            purChange.set("confirmstatus", status);
            purChanges.add(purChange);
        }
        SaveServiceHelper.save(purChanges.toArray(new DynamicObject[0]));
        logger.info("更新采购订单变更的确认状态");
        return true;
    }

    /**
     * 更新采购退货申请的确认状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upRefundConfirmStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购退货申请的确认状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购退货申请ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purrefundapplybill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purrefundapplybill) no exist in database" + IDs);
            logger.info("接口参数在采购退货申请中不存在 " + " --> " + IDs);
            return false;
        }
        // Writes confirmstatus on return requests with no code check, the same pattern as
        // upOrderConfirmStatus.
        String status = (String) map.get("status");
        List<DynamicObject> purRefunds = new ArrayList<>(loads.length);
        for (DynamicObject purRefund : loads) {
            purRefund.set("confirmstatus", status);
            purRefunds.add(purRefund);
        }
        SaveServiceHelper.save(purRefunds.toArray(new DynamicObject[0]));
        logger.info("更新采购退货申请的确认状态结果");
        return true;
    }

    /**
     * 更新采购订单的物流状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upLogisticsStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));

        logger.info("更新采购订单的物流状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购订单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purorderbill) no exist in database" + IDs);
            logger.info("接口参数在采购订单中不存在 " + " --> " + IDs);
            return false;
        }
        String status = (String) map.get("status");
        List<DynamicObject> purOrders = new ArrayList<>(loads.length);
        for (DynamicObject purOrder : loads) {
            purOrder.set("logisticsstatus", status);
            purOrders.add(purOrder);
        }
        // The save result array is only logged; true is returned whatever it holds.
        Object[] save = SaveServiceHelper.save(purOrders.toArray(new DynamicObject[0]));
        logger.info("更新采购订单的物流状态结果 --> " + Arrays.toString(save));
        return true;
    }

    /**
     * 更新采购订单的付款状态接口
     * 
     * @param map 单据ids、状态status
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upPayStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购订单的付款状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购订单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purorderbill) no exist in database" + IDs);
            logger.info("接口参数在采购订单中不存在 " + " --> " + IDs);
            return false;
        }
        // paystatus is set unchecked, so a value outside A to C, which updatePurOrderBill would
        // reject, is written here as given.
        String status = (String) map.get("status");
        List<DynamicObject> purOrders = new ArrayList<>(loads.length);
        for (DynamicObject purOrder : loads) {
            purOrder.set("paystatus", status);
            purOrders.add(purOrder);
        }
        Object[] save = SaveServiceHelper.save(purOrders.toArray(new DynamicObject[0]));
        logger.info("更新采购订单的付款状态结果 --> " + Arrays.toString(save));
        return true;
    }

    /**
     * 更新采购订单的确认状态和物流状态接口
     * 
     * @param map 单据ids、确认状态cfmstatus、物流状态logstatus
     * @return 是否更新
     */
    @Deprecated
    @Override
    public boolean upOrderStatus(Map<String, Object> map) {
        trackLog.startInfo(serialization(map));
        logger.info("更新采购订单的确认物流状态接口参数 " + " --> " + map);
        if (map == null || map.size() < 1) {
            logger.info("接口参数为空");
            return false;
        }
        List<Long> IDs = (List<Long>) map.get("ids");
        if (IDs == null || IDs.size() < 1) {
            logger.info("接口参数采购订单ID为空");
            return false;
        }
        QFilter[] q = { new QFilter("id", "in", IDs) };
        DynamicObject[] loads = BusinessDataServiceHelper.load("pm_purorderbill",
                "id,confirmstatus,logisticsstatus,paystatus", q);
        if (loads == null || loads.length < 1) {
            trackLog.endInfo("ids(pm_purorderbill no exist in database)" + IDs);
            logger.info("接口参数在采购订单中不存在 " + " --> " + IDs);
            return false;
        }
        // Uses its own keys cfmstatus and logstatus instead of status. Each is written unchecked,
        // so leaving one out writes null into that field on every bill.
        String cfmStatus = (String) map.get("cfmstatus");
        String logStatus = (String) map.get("logstatus");
        List<DynamicObject> purOrders = new ArrayList<>(loads.length);
        for (DynamicObject purOrder : loads) {
            purOrder.set("confirmstatus", cfmStatus);
            purOrder.set("logisticsstatus", logStatus);
            purOrders.add(purOrder);
        }
        SaveServiceHelper.save(purOrders.toArray(new DynamicObject[0]));
        logger.info("更新采购订单的确认物流状态结果");
        return true;
    }

    /**
     * Turns a log argument into text: null becomes "param is null", a Map or List becomes JSON, a
     * Long becomes its decimal text, and any other type gives an empty string.
     */
    private String serialization(Object o) {
        String jsonString = "";
        if (o == null) {
            jsonString = "param is null";
        } else if (o instanceof Map || o instanceof List) {
            jsonString = SerializationUtils.toJsonString(o);
        } else if (o instanceof Long) {
            jsonString = String.valueOf(o);
        }
        return jsonString;
    }
    
}
