/*
 * Runs a scripted walk through the pm module using platform calls. It stores records with
 * SaveServiceHelper, then reaches the module the way callers outside it do. After Platform.reset,
 * three steps run in order: a confirm-status update on an order through the PmSupColService
 * dispatch, a push of a purchase request into orders driven by a price-comparison bill, and two
 * saves of source lists through the save operation. Each step prints what came back, and the first
 * two also print the stored values they affected.
 */
package example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Platform;

/**
 * Does the platform's part: stores a few records, then calls the module the way another module and a user do.
 */
public class PmExample {

    /**
     * Builds an unsaved record of the entity from alternating name, value arguments. An odd count
     * runs past the array on the last name, and a non-String name fails the cast.
     */
    private static DynamicObject record(String entity, Object... nameValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        return record;
    }

    /**
     * Adds a new row to the bill's named entry collection and fills it the same way as record. The
     * example reads a row's id only after its bill has been saved.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Saves the single record and returns it, so building and storing fit in one expression before
     * getPkValue is read.
     */
    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /**
     * The param is declared as Object, so a map or list reaches the named PmSupColService method
     * as one argument rather than being spread over the varargs.
     */
    private static Object supCol(String method, Object param) {
        return DispatchServiceHelper.invokeBizService("scm", "pm", "PmSupColService", method, param);
    }

    public static void main(String[] args) {
        Platform.reset();

        // another module confirms an order
        DynamicObject order = save(record("pm_purorderbill", "billno", "PO-1", "confirmstatus", "A"));
        // Names the bill entity, the ids to change and the new confirmstatus. The printed value is
        // read back through loadSingleFromCache after the call.
        Map<String, Object> status = new HashMap<>();
        status.put("entity", "pm_purorderbill");
        status.put("ids", Arrays.asList(order.getPkValue()));
        status.put("confirmstatus", "B");
        System.out.println("updatePmBillStatus: " + supCol("updatePmBillStatus", status) + ", confirmstatus now "
                + BusinessDataServiceHelper.loadSingleFromCache(order.getPkValue(), "pm_purorderbill")
                        .getString("confirmstatus"));

        // sourcing pushes a purchase request to an order after a price comparison
        DynamicObject supplier = save(record("bd_supplier", "name", "Supplier A", "issuppcolla", true));
        // The request has no supplier or currency of its own. The comparison row below names
        // Supplier A and a price of 8.50, against the request row's 9.
        DynamicObject apply = record("pm_purapplybill", "billno", "PR-1", "supplier", null, "currency", null);
        DynamicObject applyRow = row(apply, "billentry", "qty", 10, "price", 9);
        save(apply);
        DynamicObject compare = record("sou_compare", "billno", "CMP-1", "qtysource", "2");
        // prentryid ties the comparison row to the request row, which has an id only because the
        // request was saved on the line before.
        DynamicObject compareRow = row(compare, "materialentry", "prentryid", applyRow.getPkValue(), "supplier",
                supplier, "price", new BigDecimal("8.50"));
        save(compare);
        Map<String, Object> push = new HashMap<>();
        // Each entry joins the request row id and the request id with an underscore, row id first.
        push.put("entryidandid", Arrays.asList(applyRow.getPkValue() + "_" + apply.getPkValue()));
        push.put("data", Collections.singletonMap("1", compareRow.getPkValue()));
        // Uses the same four parts as supCol's dispatch call, comma-separated.
        push.put("invokebizservice", "scm,sou,ISouPmOrdersWraper,wrapPmOrdersBill");
        push.put("formId", "sou_compare");
        System.out.println("purApplyPushOrder: " + supCol("purApplyPushOrder", push));
        // Selects the orders whose billno is PR-1, the request's number, then prints the supplier,
        // price and soubillnumber of each one's first goods row.
        for (DynamicObject pushed : BusinessDataServiceHelper.load("pm_purorderbill", "id",
                new QFilter("billno", "=", "PR-1").toArray())) {
            DynamicObject pushedRow = pushed.getDynamicObjectCollection("billentry").get(0);
            System.out.println("  order " + pushed.getPkValue() + ": supplier " + pushed.getDynamicObject("supplier")
                    .getString("name") + ", price " + pushedRow.get("price") + ", from " + pushedRow.get("soubillnumber"));
        }

        // a user saves two source lists of the same material; the second overlaps the first
        DynamicObject material = save(record("bd_material", "name", "Bolt"));
        DynamicObject info = save(record("bd_materialpurchaseinfo", "masterid", material, "createorg", 1L, "useorg", 1L));
        // The first list covers days 1 to 15 and the second days 15 to 31, so both include day 15
        // for the same purchase info, org and supplier.
        DynamicObject first = sourceList("SL-1", info, 1, 15);
        DynamicObject second = sourceList("SL-2", info, 15, 31);
        for (DynamicObject list : new DynamicObject[] {first, second}) {
            // Each list goes through the save operation on its own, so the printed result shows
            // for that list either success or the operation's message.
            OperationResult result = OperationServiceHelper.executeOperate("save", "pm_sourcelist",
                    new DynamicObject[] {list}, OperateOption.create());
            System.out.println("save " + list.getString("number") + ": " + (result.isSuccess() ? "saved" : result.getMessage()));
        }
    }

    /** A list with one material row: the purchase info the user picks, and its master material. */
    private static DynamicObject sourceList(String number, DynamicObject info, int from, int to) {
        // status C and enable 1, the value of EnableStatusEnum.ENABLE, with org 1 and supplier 2
        // shared by both lists.
        DynamicObject list = record("pm_sourcelist", "number", number, "org", 1L, "supplier", 2L, "status", "C",
                "enable", "1");
        // type 1 is SourceListTypeEnum.MATERIAL's value. The day is zero-padded, so from = 1
        // yields day 01.
        row(list, "entryentity", "seq", 1, "type", "1", "material", info, "materialmasterid",
                info.getDynamicObject("masterid"), "effectdate", Date.valueOf("2026-01-" + String.format("%02d", from)),
                "expirydate", Date.valueOf("2026-01-" + String.format("%02d", to)));
        return list;
    }
}
