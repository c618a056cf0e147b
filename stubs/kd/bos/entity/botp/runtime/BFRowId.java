// Stand-in of the platform (see README): a linked row: table, entry row and bill.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long tableId;
    private final Long entryId;
    private final Long billId;

    public BFRowId(Long tableId, Long entryId, Long billId) {
        this.tableId = tableId;
        this.entryId = entryId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getBillId() {
        return billId;
    }
}
