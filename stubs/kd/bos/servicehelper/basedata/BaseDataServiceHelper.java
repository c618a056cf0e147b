// Stand-in of the platform (see README): base data used by an org, and unit conversions of bd_measureunitconv.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("srcunit", "=", srcUnitId))
                .and(new QFilter("desunit", "=", desUnitId));
        return BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator", filter.toArray());
    }

    public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal qty, Long desUnitId) {
        if (srcUnitId.equals(desUnitId)) {
            return qty;
        }
        DynamicObject conv = getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), 10,
                BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }
}
