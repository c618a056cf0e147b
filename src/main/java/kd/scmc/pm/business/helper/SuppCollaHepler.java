package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商协同判断
 */
public class SuppCollaHepler {

    /**
     * True when the supplier exists and takes part in supplier collaboration.
     */
    public static boolean isSuppColla(Long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        return supplier != null && supplier.getBoolean("issuppcolla");
    }
}
