/*
 * Checks that converting a purchase request to src_demand keeps its supplier rows in order but
 * drops empty and repeated suppliers. Supplier rows 7, 0, 7, null, 9 come out as 7 and 9.
 */
package kd.scmc.pm.formplugin.botp;

import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.helper.BotpPushHelper;
import standin.Platform;

class PurApplySrcDemandSupConvertPluginTest {

    @Test
    void emptyAndRepeatedSuppliersAreDropped() {
        Platform.reset();
        DynamicObject apply = bill("pm_purapplybill", "billno", "PR-1");
        // 0 and null both count as empty, and the second 7 repeats the first.
        for (Long supplier : new Long[] {7L, 0L, 7L, null, 9L}) {
            row(apply, "entrysupplier", "supplier", supplier);
        }
        save(apply);

        // No entry is named, so the whole request is pushed.
        List<DynamicObject> demands = BotpPushHelper.getTargetObjectWithRefence(BotpPushHelper.push(
                Arrays.asList(apply), "pm_purapplybill", null, "src_demand", null, null, null));

        List<Long> suppliers = new ArrayList<>();
        for (DynamicObject row : demands.get(0).getDynamicObjectCollection("entrysupplier")) {
            suppliers.add(row.getLong("supplier"));
        }
        assertEquals(Arrays.asList(7L, 9L), suppliers);
    }
}
