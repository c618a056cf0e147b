/*
 * Checks the conversion from a purchase-order change bill to pur_xorder. The change's operator is
 * matched against stored business persons, and goods are taken from the pur_order row with the
 * same poentryid. Set-up stores business person 501 and a pur_order with rows 601/701 and 602/702.
 */
package kd.scmc.pm.formplugin.botp;

import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.helper.BotpPushHelper;
import standin.Platform;

class PmXOrderToPurXOrderPluginTest {

    private DynamicObject bizPerson;

    @BeforeEach
    void storeOrders() {
        Platform.reset();
        bizPerson = save(bill("pur_bizperson", "person", 501L));
        DynamicObject purOrder = bill("pur_order");
        row(purOrder, "materialentry", "poentryid", 601L, "goods", 701L);
        row(purOrder, "materialentry", "poentryid", 602L, "goods", 702L);
        save(purOrder);
    }

    /**
     * Row 602 finds its goods in the stored pur_order, while row 603 has no match there and keeps
     * its own goods 703. Both rows start with purchaser 999.
     */
    private static DynamicObject push(Long operator) {
        DynamicObject change = bill("pm_xpurorderbill", "operator", operator);
        row(change, "materialentry", "poentryid", 602L, "purchaser", 999L);
        row(change, "materialentry", "poentryid", 603L, "purchaser", 999L, "goods", 703L);
        save(change);
        return BotpPushHelper.getTargetObjectWithRefence(BotpPushHelper.push(Arrays.asList(change),
                "pm_xpurorderbill", "materialentry", "pur_xorder", null, null, null)).get(0);
    }

    @Test
    void operatorBecomesPersonAndPurchaserAndGoodsComeFromThePurOrder() {
        DynamicObject xorder = push(501L);

        // Operator 501 matches the business person, so person_id and every row's purchaser_id take
        // that person's id in place of 999.
        assertEquals(bizPerson.getPkValue(), xorder.get("person_id"));
        for (DynamicObject row : xorder.getDynamicObjectCollection("materialentry")) {
            assertEquals(bizPerson.getPkValue(), row.get("purchaser_id"));
        }
        assertEquals(702L, xorder.getDynamicObjectCollection("materialentry").get(0).getLong("goods"));
        assertEquals(703L, xorder.getDynamicObjectCollection("materialentry").get(1).getLong("goods"));
    }

    @Test
    void anOperatorThatIsNoBizPersonLeavesPersonAndPurchaser() {
        // 502 matches no business person and null gives none, so person stays empty and the
        // purchaser keeps 999, while goods still come from the pur_order.
        for (Long operator : new Long[] {502L, null}) {
            DynamicObject xorder = push(operator);

            assertNull(xorder.get("person"));
            assertEquals(999L, xorder.getDynamicObjectCollection("materialentry").get(0).getLong("purchaser"));
            assertEquals(702L, xorder.getDynamicObjectCollection("materialentry").get(0).getLong("goods"));
        }
    }
}
