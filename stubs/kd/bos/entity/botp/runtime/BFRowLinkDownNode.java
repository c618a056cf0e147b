// Stand-in of the platform (see README): a bill or row and the stored entry rows that link to it through srcbillentity and srcbillid.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Platform;

public class BFRowLinkDownNode {

    private final String entityNumber;
    private final BFRowId rowId;

    public BFRowLinkDownNode(String entityNumber, BFRowId rowId) {
        this.entityNumber = entityNumber;
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /**
     * In this stub a link is an entry row of a stored bill whose srcbillentity and srcbillid name
     * this node, and each target node holds only a bill id; the platform reads its recorded link
     * data instead.
     */
    public List<BFRowLinkDownNode> findTargetNodes(Long tableId) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (DynamicObject record : Platform.records()) {
            String entity = record.getDynamicObjectType().getName();
            if (!tableId.equals(EntityMetadataCache.loadMainTableDefine(entity).getTableId())) {
                continue;
            }
            for (String name : record.getDynamicObjectType().getProperties()) {
                if (!(record.get(name) instanceof List)) {
                    continue;
                }
                for (DynamicObject row : record.getDynamicObjectCollection(name)) {
                    if (entityNumber.equals(row.getString("srcbillentity"))
                            && rowId.getBillId().equals(row.getLong("srcbillid"))) {
                        BFRowId targetId = new BFRowId(record.getLong("id"));
                        nodes.add(new BFRowLinkDownNode(entity, targetId));
                    }
                }
            }
        }
        return nodes;
    }
}
