/*
 * Keeps the CallLogList and the server address it restores. run builds the rows through
 * createCallLogList and then, if the tab screen is open, replaces its status text with "ip:port".
 * A failure is logged, and the status text is then left as it was.
 */
package com.jalvolio.GUI;

/**
 * Fills the call log list after CallLogList's resume delay, then shows the server address again
 * in the status line that the loading text took.
 */
public class CallLogLoadTask implements Runnable {
    private final CallLogList activity;
    private final String ip;
    private final String port;

    public CallLogLoadTask(CallLogList a, String ip, String port) {
        activity = a;
        this.ip = ip;
        this.port = port;
    }

    public void run() {
        try {
            activity.createCallLogList();
            if (TabWidget.instance != null) TabWidget.instance.showStatus(ip + ":" + port, "EVENT");
        } catch (Throwable ex) {
            AppUtil.getInstance().logException(2, "calloglist load task", ex);
        }
    }
}
