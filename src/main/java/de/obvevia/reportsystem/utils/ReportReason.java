package de.obvevia.reportsystem.utils;

/**
 * Represents the reason users can give for a report.
 *
 */
public enum ReportReason {
    HACKING,
    CHATSPAMMING,
    ADVERTISING,
    GRIEFING,
    SKIN,
    /**
     * The trailing comma after the last constant is legal Java.
     */
    CAPE,
}
