/*
 * Tests BotpPushHelper's conversion path. push converts a stored purchase order into payment
 * applications, botpPushFail collects per-row errors, getTargetObjectWithRefence returns the built
 * targets, and saveBills stores them. Each test starts from Platform.reset and an order PO-1 with
 * payment rows of 10 and 20 and one goods row. The rule test registers conversion rules and reads
 * which rule buildPushArgs picks.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestData.all;
import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import standin.Platform;

class BotpPushHelperTest {

    /**
     * Rebuilt before every test; pay1 and pay2 are kept so assertions can compare source entry row
     * ids.
     */
    private DynamicObject order;
    private DynamicObject pay1;
    private DynamicObject pay2;

    @BeforeEach
    void storeOrder() {
        Platform.reset();
        order = bill("pm_purorderbill", "billno", "PO-1", "supplier", 77L);
        pay1 = row(order, "purbillentry_pay", "payamount", 10);
        pay2 = row(order, "purbillentry_pay", "payamount", 20);
        row(order, "billentry", "material", 88L);
        // The order is saved last, so it and its rows have the ids the pushes below refer to.
        save(order);
    }

    /**
     * Asks buildPushArgs for the rule only: no bills, no given rule id and null elsewhere, so only
     * source and target decide.
     */
    private static String ruleOf(String source, String target) {
        return BotpPushHelper.buildPushArgs(Collections.<DynamicObject>emptyList(), source, null, target, null, null,
                null).getRuleId();
    }

    @Test
    void pushConvertsTheGivenRowsAndSavesTheTargets() {
        // The map keys pay2's id to the order id, which restricts the push to that one payment row
        // of 20.
        ConvertOperationResult result = BotpPushHelper.push(Arrays.asList(order), "pm_purorderbill",
                "purbillentry_pay", "ap_payapply", null, Collections.singletonMap((Long) pay2.getPkValue(),
                        (Long) order.getPkValue()), null);
        assertTrue(result.isSuccess());
        assertTrue(BotpPushHelper.botpPushFail(result).isEmpty());

        // saveBills stores the converted targets, and its success ids must equal the id of the
        // single stored payment application.
        OperationResult saved = BotpPushHelper.saveBills(result, "ap_payapply");
        assertTrue(saved.isSuccess());
        DynamicObject[] payApplies = all("ap_payapply");
        assertEquals(1, payApplies.length);
        assertEquals(saved.getSuccessPkIds(), Arrays.asList(payApplies[0].getPkValue()));
        assertEquals("PO-1", payApplies[0].getString("billno"));
        // Head fields come across unchanged: billno PO-1 and supplier 77.
        assertEquals(77L, payApplies[0].getLong("supplier"));
        DynamicObjectCollection rows = payApplies[0].getDynamicObjectCollection("purbillentry_pay");
        assertEquals(1, rows.size());
        assertEquals(20, rows.get(0).getInt("payamount"));
        // Each target row records its origin: source entity, source bill id and source entry row
        // id.
        assertEquals("pm_purorderbill", rows.get(0).getString("srcbillentity"));
        assertEquals(order.getPkValue(), rows.get(0).get("srcbillid"));
        assertEquals(pay2.getPkValue(), rows.get(0).get("srcbillentryid"));
        // The goods entry still comes across with its one row, although only a payment row was
        // chosen.
        assertEquals(1, payApplies[0].getDynamicObjectCollection("billentry").size());
    }

    @Test
    void withoutIdsEveryEntryRowOrTheWholeBillIsPushed() {
        // Without an id map, both payment rows become target rows.
        List<DynamicObject> targets = BotpPushHelper.getTargetObjectWithRefence(BotpPushHelper.push(
                Arrays.asList(order), "pm_purorderbill", "purbillentry_pay", "ap_payapply", null, null, null));
        assertEquals(2, targets.get(0).getDynamicObjectCollection("purbillentry_pay").size());

        // With no entry named, the whole bill is pushed. The rows keep the order 10 then 20 but
        // carry no source entry id.
        targets = BotpPushHelper.getTargetObjectWithRefence(BotpPushHelper.push(Arrays.asList(order),
                "pm_purorderbill", null, "ap_payapply", null, null, null));
        DynamicObjectCollection rows = targets.get(0).getDynamicObjectCollection("purbillentry_pay");
        assertEquals(Arrays.asList(10, 20), Arrays.asList(rows.get(0).getInt("payamount"), rows.get(1).getInt("payamount")));
        assertNull(rows.get(0).get("srcbillentryid"));
    }

    @Test
    void ruleIsTheGivenOneElseTheFirstEnabledDefaultElseTheFirstEnabled() {
        // Judging by the test name, the last two flags are enabled and default. Rules registered
        // as "off" are disabled and never picked.
        Platform.addRule("off", "a", "b", false, true);
        Platform.addRule("plain1", "a", "b", true, false);
        Platform.addRule("plain2", "a", "b", true, false);
        Platform.addRule("default", "a", "b", true, true);
        Platform.addRule("off", "a", "c", false, true);
        Platform.addRule("plain", "a", "c", true, false);
        Platform.addRule("off", "a", "d", false, false);

        // For a to b the enabled default beats the earlier plain1 and plain2. For a to c there is
        // no enabled default, so the first enabled rule, plain, wins. a to d has only a disabled
        // rule and a to e has none, and both give null.
        assertEquals("default", ruleOf("a", "b"));
        assertEquals("plain", ruleOf("a", "c"));
        assertNull(ruleOf("a", "d"));
        assertNull(ruleOf("a", "e"));
        // A rule id passed in is returned as given, ahead of any registered rule.
        assertEquals("given", BotpPushHelper.buildPushArgs(Collections.<DynamicObject>emptyList(), "a", null, "b",
                null, null, "given").getRuleId());
    }

    @Test
    void aPushWithoutRuleFailsEachRowAndSavesNothing() {
        // The rule id nope matches no registered rule, so the conversion fails.
        ConvertOperationResult result = BotpPushHelper.push(Arrays.asList(order), "pm_purorderbill",
                "purbillentry_pay", "ap_payapply", null, null, "nope");

        assertFalse(result.isSuccess());
        // Errors are keyed by source entry row id, one per payment row, and the message mentions
        // the rule id.
        assertEquals(new HashSet<>(Arrays.asList(pay1.getPkValue(), pay2.getPkValue())),
                BotpPushHelper.botpPushFail(result).keySet());
        assertTrue(BotpPushHelper.botpPushFail(result).get(pay1.getPkValue()).contains("nope"));
        // After the failure, targets and saveBills both give null, botpPushFail of null gives
        // null, and no payment application is stored.
        assertNull(BotpPushHelper.getTargetObjectWithRefence(result));
        assertNull(BotpPushHelper.saveBills(result, "ap_payapply"));
        assertNull(BotpPushHelper.botpPushFail(null));
        assertEquals(0, all("ap_payapply").length);
    }
}
