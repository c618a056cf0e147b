// Stand-in of the platform (see README): the outcome of one source bill, with its rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

    private final Object billId;
    private final String failMessage;
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }
}
