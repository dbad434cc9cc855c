/*
 * Maps each report action to the permission node string that PermissionManager checks when no hook
 * is set.
 */
package de.obvevia.reportsystem.utils;

/**
 * Permission nodes for Report-Related commands.
 */
public enum ReportPermission {
    REPORT_CREATE("report.create"),
    REPORT_VIEW("report.view"),
    REPORT_ACCEPT("report.accept");

    private String permission;

    ReportPermission( String permission ) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
