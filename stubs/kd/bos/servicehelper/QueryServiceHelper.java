// Stand-in of the platform (see README): queries over the in-memory store, one row per row of the entry that the selects or filters name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Platform;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // This stub ignores orderBys, so rows come in store order, whereas the platform sorts the
        // result by it.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        rows.addAll(select(entityName, selectFields, filters));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // This stub also ignores orderBys here, unlike the platform, which orders the data set by
        // it.
        List<Row> rows = new ArrayList<>();
        for (DynamicObject values : select(entityName, selectFields, filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static List<DynamicObject> select(String entityName, String selectFields, QFilter[] filters) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            items.put(parts[parts.length - 1], parts[0]);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject record : records(entityName)) {
            for (Function<String, Object> row : rows(record, new ArrayList<>(items.values()), filters)) {
                if (passes(row, filters)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    items.forEach((alias, path) -> values.put(alias, Platform.idOf(row.apply(path))));
                    rows.add(new DynamicObject(new DynamicObjectType(entityName), values));
                }
            }
        }
        return rows;
    }

    static List<DynamicObject> records(String entityName) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : Platform.records()) {
            if (record.getDynamicObjectType().getName().equals(entityName)) {
                records.add(record);
            }
        }
        return records;
    }

    /** Whether one of the record's rows passes every filter. */
    static boolean matches(DynamicObject record, QFilter[] filters) {
        for (Function<String, Object> row : rows(record, new ArrayList<>(), filters)) {
            if (passes(row, filters)) {
                return true;
            }
        }
        return false;
    }

    private static boolean passes(Function<String, Object> row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    /** Resolvers of paths, one per row of the entry that a path names, or one for the record. */
    private static List<Function<String, Object>> rows(DynamicObject record, List<String> paths, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.paths());
            }
        }
        for (String path : paths) {
            String entry = path.split("\\.")[0];
            if (record.get(entry) instanceof DynamicObjectCollection) {
                List<Function<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    rows.add(resolver(record, entry, row));
                }
                return rows.isEmpty() ? Collections.singletonList(resolver(record, entry, null)) : rows;
            }
        }
        return Collections.singletonList(record::get);
    }

    private static Function<String, Object> resolver(DynamicObject record, String entry, DynamicObject row) {
        return path -> {
            if (!path.startsWith(entry + ".")) {
                return record.get(path);
            }
            return row == null ? null : row.get(path.substring(entry.length() + 1));
        };
    }
}
