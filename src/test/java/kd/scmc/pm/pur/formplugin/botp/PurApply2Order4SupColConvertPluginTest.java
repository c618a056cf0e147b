/*
 * Tests the supplier-collaboration push from a purchase request (pm_purapplybill) to purchase
 * orders (pm_purorderbill), driven through supCol with the action "purApplyPushOrder". Setup saves
 * a base unit with precision 2, an order unit with precision 0, a material converting unit to base
 * unit at 1/3, a collaborating supplier, a currency and request PR-1 with one row. push sends the
 * request row and bill ids, a data map pointing at one source row, the invokebizservice string and
 * formId. Each test then checks the single stored order against a compare bill, a bid
 * confirmation, a sourcing contract or a service registered for another module.
 */
package kd.scmc.pm.pur.formplugin.botp;

import static kd.scmc.pm.TestData.all;
import static kd.scmc.pm.TestData.bill;
import static kd.scmc.pm.TestData.row;
import static kd.scmc.pm.TestData.save;
import static kd.scmc.pm.TestData.supCol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Platform;

class PurApply2Order4SupColConvertPluginTest {

    /**
     * Four comma-separated parts, sent as invokebizservice;
     * aBlankOrMalformedServiceNameLeavesTheConvertedOrder shows that a blank string, three parts
     * or an empty part leave the order as converted.
     */
    private static final String SOU = "scm,sou,ISouPmOrdersWraper,wrapPmOrdersBill";

    private DynamicObject apply;
    private DynamicObject applyRow;
    private DynamicObject material;
    private DynamicObject unit;
    private DynamicObject baseUnit;
    private DynamicObject supplier;
    private DynamicObject currency;

    /** A service of another module that makes the orders itself. */
    public static class OrdersWraper {
        /**
         * For each bill it gets, this makes a new order whose billno joins "wrapped", the formId
         * push variable and that bill's number, so the test can tell the orders came from here:
         * "wrapped mal_order PR-1".
         */
        public List<DynamicObject> wrap(List<DynamicObject> bills, Map<String, String> variables) {
            List<DynamicObject> orders = new ArrayList<>();
            for (DynamicObject bill : bills) {
                DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
                order.set("billno", "wrapped " + variables.get("formId") + " " + bill.getString("billno"));
                orders.add(order);
            }
            return orders;
        }
    }

    @BeforeEach
    void storeRequest() {
        Platform.reset();
        // Precision 2 and precisionaccount 1 on the base unit decide how converted quantities are
        // rounded; the loop in baseQuantityFollowsQtySourceAndTheUnitsPrecisionAccount changes
        // precisionaccount and saves the unit again.
        baseUnit = save(bill("bd_measureunits", "precision", 2, "precisionaccount", 1));
        unit = save(bill("bd_measureunits", "precision", 0));
        material = save(bill("bd_material", "baseunit", baseUnit));
        // One order unit is a third of a base unit: 20 units give 6.666… base units before
        // rounding.
        save(bill("bd_measureunitconv", "material", material, "srcunit", unit, "desunit", baseUnit, "numerator", 1,
                "denominator", 3));
        supplier = save(bill("bd_supplier", "issuppcolla", true));
        currency = save(bill("bd_currency"));
        // Supplier 71L and currency 72L are bare ids, so the asserts can tell values kept from the
        // request from values filled from a source bill.
        apply = bill("pm_purapplybill", "billno", "PR-1", "supplier", 71L, "currency", 72L);
        // qty 4 and baseqty 5 appear again as the order quantity when nothing is filled, and as
        // the base quantity with qtysource "2".
        applyRow = row(apply, "billentry", "material", material, "qty", 4, "baseqty", 5, "price", 9);
        save(apply);
    }

    private Object push(Object data, String invokeBizService, String formId) {
        Map<String, Object> param = new HashMap<>();
        // The request row's primary key, an underscore, then the request's primary key.
        param.put("entryidandid", Arrays.asList(applyRow.getPkValue() + "_" + apply.getPkValue()));
        // data maps "1" to the id of the source bill row that answers the request row; null means
        // no source at all.
        param.put("data", data);
        param.put("invokebizservice", invokeBizService);
        param.put("formId", formId);
        return supCol("purApplyPushOrder", param);
    }

    private static DynamicObject order() {
        // Exactly one order must be stored, so a push that made none or several fails here.
        DynamicObject[] orders = all("pm_purorderbill");
        assertEquals(1, orders.length);
        return orders[0];
    }

    /** A compare bill whose row answers the request row. */
    private DynamicObject compare(String qtySource, int qty) {
        // A new operator and operator group are made on each call, so the order's operator fields
        // can be matched with this compare bill's.
        DynamicObject operatorGroup = save(bill("bd_operatorgroup"));
        DynamicObject operator = save(bill("bd_operator", "operatorgrpid", operatorGroup));
        DynamicObject compare = bill("sou_compare", "billno", "CMP-1", "qtysource", qtySource, "operator", operator,
                "curr", currency, "taxtype", "2");
        // prentryid ties the row to the request row; unit is the order unit, so qty converts at
        // 1/3; price 8.5, discount rate 5 and exchange rate 2 reappear on the order.
        row(compare, "materialentry", "prentryid", applyRow.getPkValue(), "material", material, "unit", unit,
                "qty", qty, "price", new BigDecimal("8.5"), "supplier", supplier, "dctrate", 5, "exrate", 2,
                "quotecurr", currency, "entrydeliaddr", "dock 3");
        return save(compare);
    }

    private static BigDecimal baseQty(DynamicObject order) {
        return order.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty");
    }

    @Test
    void purApplyPushOrderFillsTheOrderFromACompareBill() {
        // With qtysource "1" the quantity comes from the compare row: 20 × 1/3 = 6.666…, and with
        // precision 2 and precisionaccount 1 the test expects 6.67.
        DynamicObject compare = compare("1", 20);
        DynamicObject compareRow = compare.getDynamicObjectCollection("materialentry").get(0);

        Map<String, Object> result = (Map<String, Object>) push(Collections.singletonMap("1", compareRow.getPkValue()), SOU,
                "sou_compare");

        DynamicObject order = order();
        assertEquals(Collections.singletonMap("successIDs", Arrays.asList(order.getPkValue())), result);
        assertEquals(supplier.getPkValue(), order.get("supplier"));
        assertEquals(currency.getPkValue(), order.get("settlecurrency"));
        assertEquals(currency.getPkValue(), order.get("currency"));
        // operator_id and operator.operatorgrpid.id are read through the reference paths
        // DynamicObject.get resolves.
        assertEquals(compare.get("operator_id"), order.get("operator"));
        assertEquals(compare.get("operator.operatorgrpid.id"), order.get("operatorgroup"));
        // The compare bill's taxtype "2" is expected to give a tax-free order, and exrate 2 gives
        // exchange rate 2.
        assertEquals(false, order.get("istax"));
        assertEquals(2, order.getInt("exchangerate"));
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").get(0);
        // Only baseqty is filled; qty is left empty.
        assertNull(orderRow.get("qty"));
        assertEquals(new BigDecimal("6.67"), orderRow.getBigDecimal("baseqty"));
        assertEquals(new BigDecimal("8.5"), orderRow.getBigDecimal("price"));
        // Discount rate 5 is expected to set discount type "A".
        assertEquals("A", orderRow.getString("discounttype"));
        assertEquals("dock 3", orderRow.getString("deliveraddress"));
        assertEquals("sou_compare", orderRow.getString("soubillentity"));
        assertEquals(compare.getPkValue(), orderRow.get("soubillid"));
        assertEquals(compareRow.getPkValue(), orderRow.get("soubillentryid"));
        assertEquals("CMP-1", orderRow.getString("soubillnumber"));
        assertEquals(applyRow.getPkValue(), orderRow.get("srcbillentryid"));
    }

    @Test
    void baseQuantityFollowsQtySourceAndTheUnitsPrecisionAccount() {
        // qtysource "2" ignores the compare quantity 20: base quantity 5 is the request row's
        // baseqty.
        DynamicObject compareRow = compare("2", 20).getDynamicObjectCollection("materialentry").get(0);
        push(Collections.singletonMap("1", compareRow.getPkValue()), SOU, "sou_compare");
        assertEquals(5, baseQty(order()).intValue());
        assertNull(order().getDynamicObjectCollection("billentry").get(0).get("qty"));

        // Each case is {precisionaccount, compare qty, expected base qty}: 20/3 = 6.666… gives
        // 6.66 with 2, and 10/3 = 3.333… gives 3.34 with 3.
        Object[][] cases = {{2, 20, "6.66"}, {3, 10, "3.34"}};
        for (Object[] c : cases) {
            // The store is rebuilt for every case, so order() finds only that case's order.
            Platform.reset();
            storeRequest();
            baseUnit.set("precisionaccount", c[0]);
            save(baseUnit);
            compareRow = compare("1", (Integer) c[1]).getDynamicObjectCollection("materialentry").get(0);
            push(Collections.singletonMap("1", compareRow.getPkValue()), SOU, "sou_compare");
            assertEquals(new BigDecimal((String) c[2]), baseQty(order()));
        }
    }

    @Test
    void aBidConfirmationFillsSupplierPriceAndSettlementCurrency() {
        // The bid confirmation's row gives winsupplier and winprice, and curr on the bill goes
        // only to the settlement currency; currency stays empty.
        DynamicObject bid = bill("sou_bidbillcfm", "billno", "BID-1", "qtysource", "1", "curr", currency);
        DynamicObject bidRow = row(bid, "entryentity", "prentryid", applyRow.getPkValue(), "winsupplier", supplier,
                "winprice", 7, "material", material, "unit", unit, "qty", 3);
        save(bid);

        push(Collections.singletonMap("1", bidRow.getPkValue()), SOU, "sou_bidbillcfm");

        DynamicObject order = order();
        assertEquals(supplier.getPkValue(), order.get("supplier"));
        assertEquals(currency.getPkValue(), order.get("settlecurrency"));
        assertNull(order.get("currency"));
        assertEquals(7, order.getDynamicObjectCollection("billentry").get(0).getInt("price"));
        // 3 units × 1/3 = 1 base unit, written with the base unit's two decimals.
        assertEquals(new BigDecimal("1.00"), baseQty(order));
        assertEquals("sou_bidbillcfm", order.getDynamicObjectCollection("billentry").get(0).getString("soubillentity"));
    }

    @Test
    void aSourcingContractFillsTheRemainingQuantity() {
        // The contract row's unit is the base unit, so no conversion applies: base quantity 70 is
        // confirmed 100 less ordered 30.
        DynamicObject contract = bill("src_contract", "billno", "CT-1", "decisiontype", "2");
        DynamicObject contractRow = row(contract, "entryentity", "sourceentryid", applyRow.getPkValue(), "supplier",
                supplier, "currency", currency, "material", material, "unit", baseUnit, "baseunit", baseUnit,
                "cfmqty", 100, "orderqty", 30, "taxprice", 11);
        save(contract);

        // The service named here is never registered, yet the order is still expected to be filled
        // from the contract.
        push(Collections.singletonMap("1", contractRow.getPkValue()), "scm,src,Any,wrap", "src_contract");

        DynamicObject order = order();
        assertEquals(supplier.getPkValue(), order.get("supplier"));
        assertEquals(currency.getPkValue(), order.get("settlecurrency"));
        assertEquals(true, order.get("inputamount"));
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").get(0);
        assertEquals(70, orderRow.getInt("baseqty"));
        assertEquals(11, orderRow.getInt("priceandtax"));
        // A contract row is expected to give the string "NULL" as discount type, not an empty
        // value.
        assertEquals("NULL", orderRow.getString("discounttype"));
        assertEquals("CT-1", orderRow.getString("soubillnumber"));
    }

    @Test
    void anotherModulesServiceMakesTheOrders() {
        // Registered under the same module and name the push string gives, so wrap is the method
        // called.
        Platform.addService("scm", "mal", "OrdersWraper", new OrdersWraper());

        // Id 1L matches no stored source row; the order's number comes only from OrdersWraper.
        push(Collections.singletonMap("1", 1L), "scm,mal,OrdersWraper,wrap", "mal_order");

        assertEquals("wrapped mal_order PR-1", order().getString("billno"));
    }

    @Test
    void aBlankOrMalformedServiceNameLeavesTheConvertedOrder() {
        // Blank, three parts only, and an empty module part.
        for (String invokeBizService : new String[] {"", "scm,mal,OrdersWraper", "scm,,OrdersWraper,wrap"}) {
            Platform.reset();
            storeRequest();
            push(Collections.singletonMap("1", 1L), invokeBizService, "mal_order");

            DynamicObject order = order();
            assertEquals("PR-1", order.getString("billno"));
            // With data given, supplier and currency end up empty even though the request has 71L
            // and 72L, while qty 4 is kept from the request row.
            assertNull(order.get("supplier"));
            assertNull(order.get("currency"));
            assertEquals(4, order.getDynamicObjectCollection("billentry").get(0).getInt("qty"));
        }
        // without data there is no supplier collaboration: supplier and currency stay
        Platform.reset();
        storeRequest();
        // With null data the request's supplier 71L is kept on the order.
        push(null, SOU, "sou_compare");
        assertEquals(71L, order().getLong("supplier"));
    }
}
