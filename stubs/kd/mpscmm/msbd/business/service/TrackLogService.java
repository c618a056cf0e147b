// Stand-in of another module's service (see README): writes the tracked calls to the log.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {

    private final Log log;
    private final String app;

    public TrackLogService(Class<?> type, String app) {
        this.log = LogFactory.getLog(type);
        this.app = app;
    }

    public void startInfo(String message) {
        log.info(app + " start: " + message);
    }

    public void endInfo(String message) {
        log.info(app + " end: " + message);
    }
}
