package de.obvevia.reportsystem.utils;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public final class Report {
    private final ProxiedPlayer reporter;
    private final ProxiedPlayer reported;
    private final ReportReason reportReason;
    private final long timeStamp;
    private final int reportId;

    /**
     * Shared across all reports and never reset, so ids start at 1 and keep rising while the class
     * stays loaded. The increment is synchronized, so reports made at the same time get distinct
     * ids.
     */
    public static int counter = 0;

    public Report(ProxiedPlayer reporter, ProxiedPlayer reported, ReportReason reportReason) {
        this.reporter = reporter;
        this.reported = reported;
        this.reportReason = reportReason;
        // Creation time in epoch milliseconds.
        this.timeStamp = System.currentTimeMillis();
        synchronized (Report.class) {
            this.reportId = ++counter;
        }
    }

    public ProxiedPlayer getReporter() {
        return reporter;
    }

    public ProxiedPlayer getReported() {
        return reported;
    }

    public ReportReason getReportReason() {
        return reportReason;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getReportId() {
        return reportId;
    }
}
