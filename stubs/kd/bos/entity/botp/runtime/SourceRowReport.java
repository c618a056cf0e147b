// Stand-in of the platform (see README): the outcome of one selected entry row.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {

    private final Object entryId;
    private final String failMessage;

    public SourceRowReport(Object entryId, String failMessage) {
        this.entryId = entryId;
        this.failMessage = failMessage;
    }

    public Object getEntryId() {
        return entryId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
