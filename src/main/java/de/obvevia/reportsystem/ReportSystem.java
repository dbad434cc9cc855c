/*
 * Plugin entry point for a BungeeCord proxy report system. On enable it builds the three managers,
 * then registers the /report, /reportaccept and /reports commands, all sharing this instance. It
 * owns the in-memory list of open reports that those commands add to, read and remove from.
 * Nothing is persisted, and onDisable simply empties the list. The manager getters return null
 * until onEnable has run.
 */
package de.obvevia.reportsystem;

import de.obvevia.reportsystem.command.ReportAcceptCommand;
import de.obvevia.reportsystem.command.ReportCommand;
import de.obvevia.reportsystem.command.ReportsCommand;
import de.obvevia.reportsystem.manager.PermissionManager;
import de.obvevia.reportsystem.manager.ScheduledBroadcastManager;
import de.obvevia.reportsystem.manager.SimpleActionsManager;
import de.obvevia.reportsystem.utils.Report;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;

public final class ReportSystem extends Plugin {
    /**
     * Ends in white plus a space, so appended text starts in white unless it sets its own colour;
     * most player-facing messages in the commands begin with it.
     */
    public static final String PREFIX = ChatColor.GRAY + "[" + ChatColor.RED + "Report" + ChatColor.GRAY + "]" + ChatColor.WHITE + " ";
    public static final int VERSION = 1;

    /**
     * Open reports shared by all three commands; the copy-on-write list lets a caller iterate a
     * snapshot while another command adds or removes entries.
     */
    private final List<Report> reportList = new CopyOnWriteArrayList<>();

    /**
     * Set to this in onEnable and null before that, which getReference turns into an exception.
     */
    private ReportSystem reference = null;

    private PermissionManager permissionManager;
    private SimpleActionsManager simpleActions;
    private ScheduledBroadcastManager broadcastManager;

    @Override
    public void onEnable() {
        logToConsole("Starting...");
        // Must come before registerLibraries and register, since the managers and commands are
        // handed this field and would otherwise receive null.
        reference = this;
        registerLibraries();
        logToConsole("Hooking into BungeeCord...");
        register();
        logToConsole("Report-System was successfully started.");
    }

    private void registerLibraries() {
        permissionManager = new PermissionManager();
        simpleActions = new SimpleActionsManager(reference);
        broadcastManager = new ScheduledBroadcastManager(reference);
    }

    private void register() {
        getProxy().getPluginManager().registerCommand(reference, new ReportCommand(reference));
        getProxy().getPluginManager().registerCommand(reference, new ReportAcceptCommand(reference));
        getProxy().getPluginManager().registerCommand(reference, new ReportsCommand(reference));
    }

    @Override
    public void onDisable() {
        logToConsole("Shutting down...");

        // Counts the raw list, so reports against players who disconnected but were not yet pruned
        // by getActiveReports are included in the number.
        logToConsole("Closing " + reportList.size() + " active reports...");
        reportList.clear();
        logToConsole("Report-System was successfully stopped.");
    }

    private void logToConsole(String string) {
        getProxy().getConsole().sendMessage(new TextComponent(string));
    }

    public final PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public final SimpleActionsManager getSimpleActions() {
        return simpleActions;
    }

    public final ReportSystem getReference() {
        if (reference == null) {
            throw new IllegalStateException(new NullPointerException("Non-existent objects can't have an instance (add \"Depends: [ReportSystem]\" to your plugin.yml) "));
        }
        return reference;
    }

    public final List<Report> getActiveReports() {
        // Reports whose reported player has disconnected are pruned on every read, so callers
        // always see only reports against online players. This mutates the shared list, which is
        // safe to change and read from several command threads at once.
        reportList.removeIf(report -> !report.getReported().isConnected());
        // The live list is returned, so changes a caller makes through it reach the plugin's own
        // state.
        return reportList;
    }

    public void addReport(Report report) {
        reportList.add(report);
    }

    public void removeReport(Report report) {
        reportList.remove(report);
    }
}
