/*
 * Tests PmSupColService through the same dispatch call other modules use, one test per service
 * method. The methods covered are the supplier-collaboration lookup, bill status updates and their
 * allowed values, order cancellation, deletion of receipt notices and acceptance bills tied to
 * order rows, order selection rows, change-status updates, the older per-field setters, and the
 * push of orders into payment applications. Each test stores its own bills through TestData and
 * checks both the returned value and what is stored afterwards. Refused calls come back as false,
 * a failure map or null.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.TestData.all;
import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static kd.scmc.pm.TestData.stored;
import static kd.scmc.pm.TestData.supCol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Platform;

class PmSupColServiceTest {

    /**
     * Runs before each test; the counts taken with all(...) rely on it, seeing only the bills that
     * test stores.
     */
    @BeforeEach
    void reset() {
        Platform.reset();
    }

    /**
     * Builds a map from alternating name, value arguments; a repeated name keeps its last value.
     */
    private static Map<String, Object> param(Object... nameValues) {
        Map<String, Object> param = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            param.put((String) nameValues[i], nameValues[i + 1]);
        }
        return param;
    }

    /**
     * Collects the bills' ids in argument order; the cast expects Long primary keys.
     */
    private static List<Long> ids(DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add((Long) bill.getPkValue());
        }
        return ids;
    }

    @Test
    void isSuppCollaAnswersFromTheStoredSupplier() {
        // Two suppliers are stored, one with issuppcolla true and one with false; only the first
        // answers true.
        DynamicObject colla = save(bill("bd_supplier", "issuppcolla", true));
        DynamicObject plain = save(bill("bd_supplier", "issuppcolla", false));

        assertEquals(true, supCol("isSuppColla", colla.getPkValue()));
        assertEquals(false, supCol("isSuppColla", plain.getPkValue()));
        assertEquals(false, supCol("isSuppColla", 424242L));
        // An unknown id 424242 and null both give false. The cast makes the varargs call pass one
        // null argument rather than a null array.
        assertEquals(false, supCol("isSuppColla", (Long) null));
    }

    @Test
    void updatePmBillStatusSetsEachBillTypeWithinItsRange() {
        // Two orders, a request, a change bill and a refund application all start at status A.
        DynamicObject o1 = save(bill("pm_purorderbill", "confirmstatus", "A", "logisticsstatus", "A"));
        DynamicObject o2 = save(bill("pm_purorderbill", "confirmstatus", "A", "logisticsstatus", "A"));
        DynamicObject apply = save(bill("pm_purapplybill", "inquirystatus", "A", "bidstatus", "A"));
        DynamicObject change = save(bill("pm_xpurorderbill", "confirmstatus", "A"));
        DynamicObject refund = save(bill("pm_purrefundapplybill", "confirmstatus", "A"));

        // The call passes confirmstatus D, logisticsstatus H and paystatus C for both orders at
        // once and reports true.
        assertEquals(true, supCol("updatePmBillStatus", param("entity", "pm_purorderbill", "ids", ids(o1, o2),
                "confirmstatus", "D", "logisticsstatus", "H", "paystatus", "C")));
        assertEquals(true, supCol("updatePmBillStatus", param("entity", "pm_purapplybill", "ids", ids(apply),
                "bidstatus", "B")));
        assertEquals(true, supCol("updatePmBillStatus", param("entity", "pm_xpurorderbill", "ids", ids(change),
                "confirmstatus", "C")));
        assertEquals(true, supCol("updatePmBillStatus", param("entity", "pm_purrefundapplybill", "ids",
                ids(refund), "confirmstatus", "B")));

        // Both orders now hold D and C, yet logisticsstatus is still A although H was passed in
        // the accepted call.
        for (DynamicObject order : all("pm_purorderbill")) {
            assertEquals("D", order.getString("confirmstatus"));
            assertEquals("A", order.getString("logisticsstatus"));
            assertEquals("C", order.getString("paystatus"));
        }
        // A field left out of the map keeps its value: inquirystatus stays A while bidstatus
        // becomes B.
        assertEquals("A", stored("pm_purapplybill", apply.getPkValue()).getString("inquirystatus"));
        assertEquals("B", stored("pm_purapplybill", apply.getPkValue()).getString("bidstatus"));
        assertEquals("C", stored("pm_xpurorderbill", change.getPkValue()).getString("confirmstatus"));
        assertEquals("B", stored("pm_purrefundapplybill", refund.getPkValue()).getString("confirmstatus"));
    }

    @Test
    void updatePmBillStatusRefusesEntityStatusOrIdsOutOfRange() {
        DynamicObject order = save(bill("pm_purorderbill", "confirmstatus", "A"));
        DynamicObject apply = save(bill("pm_purapplybill", "inquirystatus", "A"));
        DynamicObject change = save(bill("pm_xpurorderbill", "confirmstatus", "A"));

        // pm_purorder is not an accepted entity name, so the call gives false.
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_purorder", "ids", ids(order),
                "confirmstatus", "B")));
        // confirmstatus E and paystatus D, passed together with logisticsstatus H, make the whole
        // call refused.
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_purorderbill", "ids", ids(order),
                "confirmstatus", "E", "logisticsstatus", "H", "paystatus", "D")));
        // A request refuses inquirystatus C, and a change bill refuses confirmstatus E although it
        // took C.
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_purapplybill", "ids", ids(apply),
                "inquirystatus", "C")));
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_xpurorderbill", "ids", ids(change),
                "confirmstatus", "E")));
        // An id with no stored bill gives false, and so does an empty id list with no status.
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_purorderbill", "ids",
                Arrays.asList(424242L), "confirmstatus", "B")));
        assertEquals(false, supCol("updatePmBillStatus", param("entity", "pm_purorderbill", "ids",
                new ArrayList<Long>())));
        // After the refused calls the order and the request still hold A, so none of those calls
        // wrote to them.
        assertEquals("A", stored("pm_purorderbill", order.getPkValue()).getString("confirmstatus"));
        assertEquals("A", stored("pm_purapplybill", apply.getPkValue()).getString("inquirystatus"));
    }

    @Test
    void cancelPurOrderClosesAuditedAndDeletesTheRest() {
        // The audited order (billstatus C) starts with closestatus A; the submitted (B) and saved
        // (A) orders have no close status.
        DynamicObject audited = save(bill("pm_purorderbill", "billstatus", "C", "closestatus", "A"));
        DynamicObject submitted = save(bill("pm_purorderbill", "billstatus", "B"));
        DynamicObject saved = save(bill("pm_purorderbill", "billstatus", "A"));

        assertEquals(true, supCol("cancelPurOrder", ids(audited, submitted, saved)));

        // The audited order is closed, with closestatus moving from A to B, while the submitted
        // and saved orders are deleted outright.
        assertEquals("B", stored("pm_purorderbill", audited.getPkValue()).getString("closestatus"));
        assertNull(stored("pm_purorderbill", submitted.getPkValue()));
        assertNull(stored("pm_purorderbill", saved.getPkValue()));
        // A list holding only an unknown id returns false.
        assertEquals(false, supCol("cancelPurOrder", Arrays.asList(424242L)));
    }

    /** An order with two rows, and a notice or acceptance bill whose rows name the given row ids. */
    private static DynamicObject downstream(String entity, DynamicObject order, String status, String billNo,
            long... souBillEntryIds) {
        // Every row points back with srcbillentity pm_purorderbill, the order's id, and one given
        // number as soubillentryid. These orders have no rows of their own, so the numbers are
        // matched only against these rows.
        DynamicObject bill = bill(entity, "billstatus", status, "billno", billNo);
        for (long souBillEntryId : souBillEntryIds) {
            row(bill, "billentry", "srcbillentity", "pm_purorderbill", "srcbillid", order.getPkValue(),
                    "soubillentryid", souBillEntryId);
        }
        return save(bill);
    }

    /**
     * Shapes the service argument: the order id as a string, keyed to a mutable list of order
     * entry row ids.
     */
    private static Map<String, List<Long>> rows(DynamicObject order, Long... souBillEntryIds) {
        return Collections.singletonMap(order.getPkValue().toString(), new ArrayList<>(Arrays.asList(souBillEntryIds)));
    }

    @Test
    void deleteReceiptNoticeUnauditsAndDeletesCoveredNotices() {
        DynamicObject order = save(bill("pm_purorderbill", "billstatus", "C"));
        // RN-1 names rows 501 and 502, the audited RN-2 names 503, and RN-3 names 601, which is
        // not asked for.
        DynamicObject saved = downstream("pm_receiptnotice", order, "A", "RN-1", 501, 502);
        DynamicObject audited = downstream("pm_receiptnotice", order, "C", "RN-2", 503);
        DynamicObject other = downstream("pm_receiptnotice", order, "A", "RN-3", 601);

        Map<String, Object> result = (Map<String, Object>) supCol("deleteReceiptNotice", rows(order, 501L, 502L, 503L));

        // Both fully covered notices are deleted, the audited one included, and RN-3 stays.
        assertEquals(true, result.get("success"));
        assertNull(stored("pm_receiptnotice", saved.getPkValue()));
        assertNull(stored("pm_receiptnotice", audited.getPkValue()));
        assertNotNull(stored("pm_receiptnotice", other.getPkValue()));
    }

    @Test
    void deleteReceiptNoticeFailsOnPartCoverageOrARefusedDelete() {
        DynamicObject order = save(bill("pm_purorderbill", "billstatus", "C"));
        // Asking for 501 alone covers only half of RN-1's rows, so the call fails, names RN-1 and
        // keeps it.
        DynamicObject partly = downstream("pm_receiptnotice", order, "A", "RN-1", 501, 502);

        Map<String, Object> result = (Map<String, Object>) supCol("deleteReceiptNotice", rows(order, 501L));
        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().contains("RN-1"));
        assertNotNull(stored("pm_receiptnotice", partly.getPkValue()));

        // a status the platform does not delete: one bill names its billno, several give a line each
        DynamicObject order2 = save(bill("pm_purorderbill", "billstatus", "C"));
        downstream("pm_receiptnotice", order2, "D", "RN-4", 701);
        // With one refused notice the message is its billno, a colon, then the reason.
        result = (Map<String, Object>) supCol("deleteReceiptNotice", rows(order2, 701L));
        assertEquals(false, result.get("success"));
        assertEquals("RN-4:status D does not allow delete", result.get("message"));

        // the refused delete step is rolled back; the unaudit and unsubmit before it stay done
        DynamicObject audited = downstream("pm_receiptnotice", order2, "C", "RN-5", 702);
        // With two notices the message is the reason plus a newline, without a billno. RN-5 reads
        // A afterwards.
        result = (Map<String, Object>) supCol("deleteReceiptNotice", rows(order2, 701L, 702L));
        assertEquals("status D does not allow delete\n", result.get("message"));
        assertEquals("A", stored("pm_receiptnotice", audited.getPkValue()).getString("billstatus"));

        // An id that no notice names deletes nothing and still reports success. RN-1, RN-4 and
        // RN-5 remain.
        result = (Map<String, Object>) supCol("deleteReceiptNotice", rows(order2, 999L));
        assertEquals(true, result.get("success"));
        assertEquals(3, all("pm_receiptnotice").length);
    }

    @Test
    void deletePurAcceptBillDeletesCoveredBillsDirectly() {
        DynamicObject order = save(bill("pm_purorderbill", "billstatus", "C"));
        // PA-1 names 501, PA-2 names 502 and 503, and PA-3 names 504 and 505.
        DynamicObject first = downstream("pm_puracceptbill", order, "A", "PA-1", 501);
        DynamicObject second = downstream("pm_puracceptbill", order, "A", "PA-2", 502, 503);
        downstream("pm_puracceptbill", order, "A", "PA-3", 504, 505);

        // Rows 501 to 503 cover PA-1 and PA-2 completely, so both are deleted.
        Map<String, Object> result = (Map<String, Object>) supCol("deletePurAcceptBill", rows(order, 501L, 502L, 503L));
        assertEquals(true, result.get("success"));
        assertNull(stored("pm_puracceptbill", first.getPkValue()));
        assertNull(stored("pm_puracceptbill", second.getPkValue()));

        // 504 alone covers only part of PA-3, so the call fails and names it.
        result = (Map<String, Object>) supCol("deletePurAcceptBill", rows(order, 504L));
        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().contains("PA-3"));

        // no unaudit step here: an audited acceptance bill is refused, and the refused step deletes none
        DynamicObject audited = downstream("pm_puracceptbill", order, "C", "PA-4", 506);
        DynamicObject saved = downstream("pm_puracceptbill", order, "A", "PA-5", 507);
        // The message is the reason plus a newline. PA-5, though in status A, stays along with the
        // audited PA-4.
        result = (Map<String, Object>) supCol("deletePurAcceptBill", rows(order, 506L, 507L));
        assertEquals("status C does not allow delete\n", result.get("message"));
        assertNotNull(stored("pm_puracceptbill", audited.getPkValue()));
        assertNotNull(stored("pm_puracceptbill", saved.getPkValue()));
    }

    @Test
    void getPurOrderSelectsGivesRowsOfBillsOrEntryRows() {
        // order1 gets two goods rows and order2 two payment rows; only goods1 and pay2 are kept
        // for comparison.
        DynamicObject order1 = bill("pm_purorderbill", "billno", "PO-1");
        DynamicObject goods1 = row(order1, "billentry");
        row(order1, "billentry");
        save(order1);
        DynamicObject order2 = bill("pm_purorderbill", "billno", "PO-2");
        row(order2, "purbillentry_pay");
        DynamicObject pay2 = row(order2, "purbillentry_pay");
        save(order2);

        List<Map<String, Object>> items = new ArrayList<>();
        // The four requests are: a whole bill by goods entry, one payment row by entryid, an
        // unknown bill and row, and an unknown entrytype.
        items.add(param("entrytype", "billentry", "id", order1.getPkValue()));
        items.add(param("entrytype", "purbillentry_pay", "id", order2.getPkValue(), "entryid", pay2.getPkValue()));
        items.add(param("entrytype", "billentry", "id", 424242L, "entryid", 1L));
        items.add(param("entrytype", "other", "id", order1.getPkValue()));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) supCol("getPurOrderSelects", items);

        // order1's two goods rows fill slots 0 and 1, pay2 comes next with seq 2, and the unknown
        // bill fills the last slot; the unknown entrytype adds nothing.
        assertEquals(4, rows.size());
        assertEquals(param("id", order1.getPkValue(), "billno", "PO-1", "entryid", goods1.getPkValue(), "seq", 1),
                rows.get(0));
        assertEquals("PO-1", rows.get(1).get("billno"));
        assertEquals(param("id", order2.getPkValue(), "billno", "PO-2", "entryid", pay2.getPkValue(), "seq", 2),
                rows.get(2));
        // The unknown bill still yields a row with its id, but billno, entryid and seq are null,
        // even though entryid 1 was asked for.
        assertEquals(param("id", 424242L, "billno", null, "entryid", null, "seq", null), rows.get(3));
    }

    @Test
    void updatePmApplyChangeStatusTakesOnlyAToC() {
        DynamicObject apply1 = save(bill("pm_purapplybill", "changestatus", "A"));
        DynamicObject apply2 = save(bill("pm_purapplybill", "changestatus", "A"));

        // C is written to both requests; D is refused next, as is B for an unknown id, so both
        // requests end at C.
        assertEquals(true, supCol("updatePmApplyChangeStatus", param("ids", ids(apply1, apply2), "changestatus", "C")));
        assertEquals(false, supCol("updatePmApplyChangeStatus", param("ids", ids(apply1, apply2), "changestatus", "D")));
        assertEquals(false, supCol("updatePmApplyChangeStatus", param("ids", Arrays.asList(424242L), "changestatus", "B")));

        for (DynamicObject apply : all("pm_purapplybill")) {
            assertEquals("C", apply.getString("changestatus"));
        }
    }

    @Test
    void deprecatedSettersWriteTheirStatus() {
        // Each triple is the service method, its entity and the field it writes; every setter gets
        // the same three checks.
        String[][] setters = {
            {"upApplyQuiryStatus", "pm_purapplybill", "inquirystatus"},
            {"upApplyBidStatus", "pm_purapplybill", "bidstatus"},
            {"upOrderConfirmStatus", "pm_purorderbill", "confirmstatus"},
            {"upChangeConfirmStatus", "pm_xpurorderbill", "confirmstatus"},
            {"upRefundConfirmStatus", "pm_purrefundapplybill", "confirmstatus"},
            {"upLogisticsStatus", "pm_purorderbill", "logisticsstatus"},
            {"upPayStatus", "pm_purorderbill", "paystatus"}};
        for (String[] setter : setters) {
            DynamicObject one = save(bill(setter[1]));
            DynamicObject two = save(bill(setter[1]));
            // status X is written for every id, read back from the second bill; an unknown id
            // gives false.
            assertEquals(true, supCol(setter[0], param("ids", ids(one, two), "status", "X")), setter[0]);
            assertEquals("X", stored(setter[1], two.getPkValue()).getString(setter[2]), setter[0]);
            assertEquals(false, supCol(setter[0], param("ids", Arrays.asList(424242L), "status", "X")), setter[0]);
        }
        DynamicObject order = save(bill("pm_purorderbill"));
        // upOrderStatus maps cfmstatus to confirmstatus and logstatus to logisticsstatus, and an
        // empty id list returns false.
        assertEquals(true, supCol("upOrderStatus", param("ids", ids(order), "cfmstatus", "B", "logstatus", "C")));
        assertEquals("B", stored("pm_purorderbill", order.getPkValue()).getString("confirmstatus"));
        assertEquals("C", stored("pm_purorderbill", order.getPkValue()).getString("logisticsstatus"));
        assertFalse((Boolean) supCol("upOrderStatus", param("ids", new ArrayList<Long>())));
    }

    @Test
    void purOrderPushPayApplySavesPaymentApplications() {
        DynamicObject order = bill("pm_purorderbill", "billno", "PO-1");
        DynamicObject pay1 = row(order, "purbillentry_pay", "payamount", 10);
        DynamicObject pay2 = row(order, "purbillentry_pay", "payamount", 20);
        save(order);
        // The third entry, bad, is not an underscore-joined pair of ids.
        List<String> rows = Arrays.asList(pay1.getPkValue() + "_" + order.getPkValue(),
                pay2.getPkValue() + "_" + order.getPkValue(), "bad");

        // With a data map given, one payment application holding both rows is saved. The result
        // holds only successIDs with that application's id.
        Map<String, Object> result = (Map<String, Object>) supCol("purOrderPushPayApply",
                param("entryidandid", rows, "data", param("k", "v")));

        DynamicObject[] payApplies = all("ap_payapply");
        assertEquals(Collections.singletonMap("successIDs", Arrays.asList(payApplies[0].getPkValue())), result);
        assertEquals(2, payApplies[0].getDynamicObjectCollection("purbillentry_pay").size());

        // With rule nope the result holds only errorMap, one entry per payment row.
        result = (Map<String, Object>) supCol("purOrderPushPayApply", param("entryidandid", rows, "ruleid", "nope"));
        assertEquals(Arrays.asList("errorMap"), new ArrayList<>(result.keySet()));
        assertEquals(2, ((Map<Long, String>) result.get("errorMap")).size());
        // Only 1_2 and no data map: the call returns null, and the store still holds the single
        // payment application.
        assertNull(supCol("purOrderPushPayApply", param("entryidandid", Arrays.asList("1_2"))));
        assertEquals(1, all("ap_payapply").length);
    }
}
