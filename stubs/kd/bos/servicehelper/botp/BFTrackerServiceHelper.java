// Stand-in of the platform (see README): the link nodes of bills, to find what lies downstream of them.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

public class BFTrackerServiceHelper {

    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds,
            boolean onlyDirtTarget) {
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            nodes.put(billId, new BFRowLinkDownNode(entityNumber, new BFRowId(billId)));
        }
        return nodes;
    }
}
