/*
 * After the push, each src_demand target bill's supplier rows are filtered. Rows whose supplier id
 * is not positive are dropped, and only the first row for each supplier id is kept, in the
 * original order.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * @description 下推生成需求单后，去除供应商分录中无效及重复的供应商。
 */
public class PurApplySrcDemandSupConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs evt) {

        ExtendedDataEntitySet entitySet = evt.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("src_demand");
        for (int i = 0; i < entities.length; i++) {
            ExtendedDataEntity entity = entities[i];
            DynamicObject demandObj = entity.getDataEntity();
            // 更新供应商
            updateSupplier(demandObj);
        }

    }

    private void updateSupplier(DynamicObject demandObj) {
        DynamicObjectCollection supCols = demandObj.getDynamicObjectCollection("entrysupplier");
        List<DynamicObject> supArray = new ArrayList<>();
        Set<Long> supIdSet = new HashSet<>();
        for (DynamicObject supCol : supCols) {
            Long supId = supCol.getLong("supplier.id");
            // The check runs in order, and add only succeeds for an id not seen before. For ids
            // [5, 0, 5, 8], the rows kept are the first 5 and the 8.
            if (supId > 0 && supIdSet.add(supId)) {
                supArray.add(supCol);
            }
        }
        // The bill's own collection is emptied and then refilled with the kept rows, so the bill
        // holds the filtered list in place.
        supCols.removeAll(supCols);
        supCols.addAll(supArray);
    }

}
