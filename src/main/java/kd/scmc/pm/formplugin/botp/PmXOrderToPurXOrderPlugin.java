/*
 * A conversion plugin that fills in the purchaser on bills created by a push, and then sets goods
 * on their rows. First the source query is widened with the operator field, so afterFieldMapping
 * can read that field from the first source row of each target bill. The operator is matched to a
 * pur_bizperson record, which becomes the header person and the purchaser of every materialentry
 * row. Then afterConvert gathers every row's poentryid across all target bills, queries pur_order
 * once, and copies each matched goods id back onto the target rows.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外订单下推采购订单插件
 * 增加采购员
 *
 */
public class PmXOrderToPurXOrderPlugin extends AbstractConvertPlugIn {

    /**
     * Source field key added to the query in afterBuildQueryParemeter and read back in
     * afterFieldMapping; without the first step the property lookup finds nothing.
     */
    private static final String PUR_OPERATOR = "operator";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        //源单查询添加经办人字段
        e.addSrcField(PUR_OPERATOR);
    }

    @Override
    public void afterFieldMapping(final AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            // "ConvertSource" holds the source rows merged into this target bill. Only the first
            // one is read, so when several source rows feed one bill, the first row's operator
            // decides the purchaser.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            if (srcRows == null || srcRows.isEmpty()) {
                continue;
            }
            DynamicObject srcRow = srcRows.get(0);
            // The property is missing when the field was not part of the source query; the bill is
            // then left as mapped.
            DynamicProperty property = (DynamicProperty) e.getFldProperties().get(PUR_OPERATOR);
            if (property == null)
                continue;
            Long operator = (Long) property.getValue(srcRow);
            // A null or zero operator means there is no person to match, so the bill keeps its
            // mapped values.
            if (null == operator || operator.equals(0L))
                continue;
            QFilter filter = new QFilter("person", "=", operator);
            // The cached record is tried first. The database fallback loads only "id", which is
            // enough because only the primary key is used below.
            DynamicObject person = BusinessDataServiceHelper.loadSingleFromCache("pur_bizperson", new QFilter[] {filter});
            if (null == person) {
                person = BusinessDataServiceHelper.loadSingle("pur_bizperson", "id", new QFilter[] {filter});
            }

            if (null == person)
                continue;

            // The header person is set by its foreign key value, before any of the row checks
            // below can skip the bill.
            billDataEntity.setValue("person_id", person.getPkValue());

            DynamicObject targetObj = billDataEntity.getDataEntity();
            // Rows are updated only when the target type has materialentry and its row type has a
            // purchaser property; otherwise only the header person is set.
            if (!targetObj.containsProperty("materialentry"))
                continue;

            DynamicObjectCollection materialentry = targetObj.getDynamicObjectCollection("materialentry");
            if (materialentry == null)
                continue;

            DynamicProperty purchaserProperties = materialentry.getDynamicObjectType().getProperty("purchaser");
            if (purchaserProperties == null)
                continue;

            // Every row gets the same purchaser, the one matched from the first source row.
            for (DynamicObject row : materialentry) {
                row.set("purchaser_id", person.getPkValue());
            }
        }
    }
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        //先汇总所有单据的分录id，再统一查询采购订单商品
        Set<String> poentryids = new HashSet<>(16);
        // Maps a poentryid string to a goods id. It is filled from one query covering all target
        // bills, so there is no query per bill.
        Map<String, Long> poentryid2goodsidMap = new HashMap<>(16);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject orderChangeBill = entity.getDataEntity();
            DynamicObjectCollection materialentry = orderChangeBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                poentryids.add(entry.getString("poentryid"));
            }
        }
        // The query result is flat, with one row per pur_order entry, so each row carries both its
        // goods id and its poentryid.
        DynamicObjectCollection purOrders = QueryServiceHelper.query("pur_order", "id,materialentry.goods.id,materialentry.poentryid", new QFilter[]{new QFilter("materialentry" +
                ".poentryid", "in", poentryids)});
        for (DynamicObject purOrder : purOrders) {
            long goodsid = purOrder.getLong("materialentry.goods.id");
            // Goods id 0 is left out of the map. If several entries share a poentryid, the last
            // non-zero goods id wins.
            if(goodsid != 0) {
                poentryid2goodsidMap.put(purOrder.getString("materialentry.poentryid"), goodsid);
            }
        }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject orderChangeBill = entity.getDataEntity();
            DynamicObjectCollection materialentry = orderChangeBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                String poentryid = entry.getString("poentryid");
                Long goodsid = poentryid2goodsidMap.get(poentryid);
                // Rows with no matched goods keep whatever goods value the field mapping gave
                // them.
                if(goodsid != null && goodsid != 0)
                    entry.set("goods_id", goodsid);
            }
        }
    }
}
