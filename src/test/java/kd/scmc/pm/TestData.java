package kd.scmc.pm;

import java.sql.Date;
import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records for the tests, stored with the platform's own calls.
 */
public final class TestData {

    private TestData() {
    }

    /** A new record or entry row given name, value pairs. */
    public static DynamicObject values(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject bill(String entity, Object... nameValues) {
        return values(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
        return values(bill.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    /** Stores the bills, which then hold their ids. */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    public static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(entity, null, new QFilter("id", "=", id).toArray());
    }

    public static DynamicObject[] all(String entity) {
        return BusinessDataServiceHelper.load(entity, null, null);
    }

    /** A call of PmSupColService the way other modules make it. */
    public static Object supCol(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("scm", "pm", "PmSupColService", method, args);
    }

    public static Date day(int dayOfMonth) {
        return Date.valueOf(LocalDate.of(2026, 1, dayOfMonth));
    }
}
