// Stand-in of the platform (see README): an entity's main table, with a stable id per entity.
package kd.bos.entity;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
