// Stand-in of the platform (see README): a linked row, by the bill that holds it.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
