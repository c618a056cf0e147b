/*
 * Tests the save operation on pm_sourcelist, run through OperationServiceHelper.executeOperate.
 * Before each test the store is reset and gets one material, a purchase info for it in ORG, a
 * material group, and a conversion from PURCHASE_UNIT to BASE_UNIT of 12/1. Each test builds lists
 * with list(), adds material rows or group rows, and saves them with saveLists. It then reads back
 * what was stored with storedRow and all, or reads the refusal texts through messages. The tests
 * cover the rewriting of material rows to the org's purchase info, refusal of periods that clash,
 * lists that are exempt, a material with no purchase info in the org, and a zero packing quantity.
 */
package kd.scmc.pm.opplugin.basedata;

import static kd.scmc.pm.TestData.all;
import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.day;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static kd.scmc.pm.TestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Platform;

class SourceListTermSaveOPTest {

    /**
     * ORG is the org of every list made by list() and the use org of every info made by
     * purchaseInfo(); OTHER_ORG is used only for infos that save is expected to pass over or
     * refuse.
     */
    private static final Long ORG = 1001L;
    private static final Long OTHER_ORG = 1002L;
    /**
     * The setup conversion turns one PURCHASE_UNIT into 12 BASE_UNIT, which the packed base
     * quantity asserts rely on.
     */
    private static final Long PURCHASE_UNIT = 3001L;
    private static final Long BASE_UNIT = 3002L;

    private DynamicObject material;
    private DynamicObject purchaseInfo;
    private DynamicObject group;

    @BeforeEach
    void storeMaterial() {
        // Reset first, so every test starts from an empty store and all("pm_sourcelist") counts
        // only its own lists.
        Platform.reset();
        material = save(bill("bd_material"));
        // The info that saves are expected to settle on for material: use org ORG and purchase
        // unit PURCHASE_UNIT.
        purchaseInfo = purchaseInfo(material, ORG);
        group = save(bill("bd_materialgroup"));
        save(bill("bd_measureunitconv", "material", material, "srcunit", PURCHASE_UNIT, "desunit", BASE_UNIT,
                "numerator", 12, "denominator", 1));
    }

    private static DynamicObject purchaseInfo(DynamicObject master, Long createOrg) {
        // Only the create org varies; the use org is ORG every time, so infos made here with
        // OTHER_ORG are still candidates in ORG, and the create org alone decides between them.
        return save(bill("bd_materialpurchaseinfo", "masterid", master, "createorg", createOrg, "useorg", ORG,
                "purchaseunit", PURCHASE_UNIT));
    }

    private static DynamicObject list(String number, String status, String enable) {
        // The supplier is fixed at 2001L; tests pass status "C" with enable "1" unless they want
        // the exempt case, where draftOrDisabledListsNeverClash uses "A" and "0".
        return bill("pm_sourcelist", "number", number, "org", ORG, "supplier", 2001L, "status", status, "enable",
                enable);
    }

    /** The seq the form gives a new row. */
    private static int seq(DynamicObject list) {
        // Evaluated while row's arguments are built, before the new row is added, so the first row
        // gets 1 and the second 2.
        return list.getDynamicObjectCollection("entryentity").size() + 1;
    }

    /** A material row as a user gives it: a purchase info, and its master in materialmasterid. */
    private static DynamicObject materialRow(DynamicObject list, DynamicObject info, int from, int to) {
        // Packing quantity 2 and packed base quantity 5 are fixed, so a stored value other than 5
        // shows that save recomputed it.
        return row(list, "entryentity", "seq", seq(list), "type", "1", "material", info, "materialmasterid",
                info.getDynamicObject("masterid"), "baseunit", BASE_UNIT, "packingqty", new BigDecimal(2),
                "packingbaseqty", new BigDecimal(5), "effectdate", day(from), "expirydate", day(to));
    }

    private DynamicObject groupRow(DynamicObject list, int from, int to) {
        // Every group row points at the one group from setup, so any two group rows with shared
        // days clash.
        return row(list, "entryentity", "seq", seq(list), "type", "2", "materialsort", group, "effectdate", day(from), "expirydate",
                day(to));
    }

    private static OperationResult saveLists(DynamicObject... lists) {
        // All lists go in one save call, so they are checked together, and the result holds the
        // ids of the lists that were saved.
        return OperationServiceHelper.executeOperate("save", "pm_sourcelist", lists, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Error and validation texts are collected in the order the result gives them, which the
        // list comparisons depend on.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    private static DynamicObject storedRow(DynamicObject list, int index) {
        // Reads the list back from the store by primary key, so asserts see what save wrote and
        // not the bill in memory; index is the row's position.
        return stored("pm_sourcelist", list.getPkValue()).getDynamicObjectCollection("entryentity").get(index);
    }

    @Test
    void saveRewritesMaterialRowsToTheOrgsPurchaseInfo() {
        // This info was created and is used in OTHER_ORG; the row gets it, yet save must swap it
        // for purchaseInfo, whose use org is ORG.
        DynamicObject otherOrgs = save(bill("bd_materialpurchaseinfo", "masterid", material, "createorg", OTHER_ORG,
                "useorg", OTHER_ORG));
        DynamicObject list = list("SL-1", "C", "1");
        materialRow(list, otherOrgs, 10, 20);
        groupRow(list, 10, 20);

        assertTrue(saveLists(list).isSuccess());

        DynamicObject row = storedRow(list, 0);
        assertEquals(purchaseInfo.getPkValue(), row.get("material"));
        assertEquals(PURCHASE_UNIT, row.get("purchaseunit"));
        // 24 is packing quantity 2 times the 12/1 conversion, replacing the 5 the row was given.
        assertEquals(24, row.getInt("packingbaseqty"));
        assertEquals(group.getPkValue(), storedRow(list, 1).get("materialsort"));
    }

    @Test
    void overlappingOrTouchingPeriodsOfTheSameMaterialOrGroupAreRefused() {
        // SL-1 holds both the material and the group from day 10 to day 20; every later list is
        // checked against it.
        DynamicObject first = list("SL-1", "C", "1");
        materialRow(first, purchaseInfo, 10, 20);
        groupRow(first, 10, 20);
        assertTrue(saveLists(first).isSuccess());

        // a row without an expiry date is not checked, and the lists after it still are
        DynamicObject undated = list("SL-5", "C", "1");
        materialRow(undated, purchaseInfo, 10, 20).set("expirydate", null);
        // Day 20 is both SL-1's last day and SL-2's first, so a single shared day already counts
        // as a clash; SL-3's group row ends on day 10, SL-1's group row's first day.
        DynamicObject touchingMaterial = list("SL-2", "C", "1");
        materialRow(touchingMaterial, purchaseInfo, 20, 30);
        DynamicObject touchingGroup = list("SL-3", "C", "1");
        groupRow(touchingGroup, 1, 10);
        DynamicObject after = list("SL-4", "C", "1");
        // Days 21 to 30 and 1 to 9 share no day with SL-1, so SL-4 saves although it is checked
        // after two refused lists.
        materialRow(after, purchaseInfo, 21, 30);
        groupRow(after, 1, 9);
        OperationResult result = saveLists(undated, touchingMaterial, touchingGroup, after);

        assertFalse(result.isSuccess());
        List<String> expected = new ArrayList<>();
        // One text per refused list, naming the refused row and the clashing row of SL-1; SL-5
        // adds none.
        expected.add("第1行物料与编号为SL-1的货源清单的第1行冲突，请修改有效期间或物料。");
        expected.add("第1行类别编码与编号为SL-1的货源清单的第2行冲突，请修改有效期间或类别编码。");
        assertEquals(expected, messages(result));
        // SL-1, SL-5 and SL-4 are stored, while SL-2 and SL-3 are not.
        assertEquals(3, all("pm_sourcelist").length);
        // Index 1 is SL-4: the saved ids come in the order the lists were given, SL-5 first.
        assertEquals(result.getSuccessPkIds().get(1), after.getPkValue());
    }

    @Test
    void draftOrDisabledListsNeverClash() {
        DynamicObject draft = list("SL-1", "A", "1");
        materialRow(draft, purchaseInfo, 10, 20);
        DynamicObject disabled = list("SL-2", "C", "0");
        groupRow(disabled, 10, 20);
        // Both lists are stored even though they sit on the same material, group and days, and
        // SL-3 then saves over the same period, so neither of them is counted.
        assertTrue(saveLists(draft, disabled).isSuccess());

        DynamicObject list = list("SL-3", "C", "1");
        materialRow(list, purchaseInfo, 10, 20);
        groupRow(list, 10, 20);
        assertTrue(saveLists(list).isSuccess());
    }

    @Test
    void aMaterialWithoutPurchaseInfoInTheOrgIsRefused() {
        // A fresh material whose only purchase info is created and used in OTHER_ORG, so ORG has
        // no info for it.
        DynamicObject foreign = save(bill("bd_material"));
        DynamicObject foreignInfo = save(bill("bd_materialpurchaseinfo", "masterid", foreign, "createorg", OTHER_ORG,
                "useorg", OTHER_ORG));
        DynamicObject list = list("SL-1", "C", "1");
        materialRow(list, foreignInfo, 10, 20);

        OperationResult result = saveLists(list);

        assertEquals(1, messages(result).size());
        assertTrue(messages(result).get(0).startsWith("物料没有创建“物料采购信息”"));
        // The refusal keeps the list out of the store altogether.
        assertEquals(0, all("pm_sourcelist").length);
    }

    @Test
    void theOrgsOwnPurchaseInfoIsPreferred() {
        // Two materials, each with an info created in ORG and one created in OTHER_ORG, made in
        // opposite orders, so the choice cannot come from creation order.
        DynamicObject ownLast = save(bill("bd_material"));
        DynamicObject sharedLast = purchaseInfo(ownLast, OTHER_ORG);
        DynamicObject own = purchaseInfo(ownLast, ORG);
        DynamicObject ownFirst = save(bill("bd_material"));
        DynamicObject ownToo = purchaseInfo(ownFirst, ORG);
        DynamicObject sharedFirst = purchaseInfo(ownFirst, OTHER_ORG);
        DynamicObject list = list("SL-1", "C", "1");
        // Each row is given the OTHER_ORG info, and the stored row must hold the info created in
        // ORG.
        materialRow(list, sharedLast, 10, 20);
        materialRow(list, sharedFirst, 10, 20);

        assertTrue(saveLists(list).isSuccess());

        assertEquals(own.getPkValue(), storedRow(list, 0).get("material"));
        assertEquals(ownToo.getPkValue(), storedRow(list, 1).get("material"));
    }

    @Test
    void aZeroPackingQuantityLeavesThePackedBaseQuantity() {
        DynamicObject list = list("SL-1", "C", "1");
        // With packing quantity zero the given 5 is kept, and the material row still points at the
        // ORG info.
        materialRow(list, purchaseInfo, 10, 20).set("packingqty", BigDecimal.ZERO);

        assertTrue(saveLists(list).isSuccess());

        assertEquals(5, storedRow(list, 0).getInt("packingbaseqty"));
        assertEquals(purchaseInfo.getPkValue(), storedRow(list, 0).get("material"));
    }
}
