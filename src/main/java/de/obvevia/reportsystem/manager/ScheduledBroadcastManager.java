/*
 * Reminds staff of open reports: building this manager registers a repeating proxy task, which
 * counts the plugin's active reports and broadcasts that count to players holding the view
 * permission.
 */
package de.obvevia.reportsystem.manager;

import de.obvevia.reportsystem.ReportSystem;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;

public final class ScheduledBroadcastManager {
    private final ReportSystem plugin;

    public ScheduledBroadcastManager( final ReportSystem plugin ) {
        this.plugin = plugin;

        setupScheduledTasks();
    }

    private void setupScheduledTasks() {
        // Repeats every two minutes, the first time two minutes after the plugin is enabled.
        plugin.getProxy().getScheduler().schedule(plugin, this::runReminder, 2L, 2L, TimeUnit.MINUTES );
    }

    private void runReminder() {
        int reports = plugin.getActiveReports().size();

        // Nothing is sent while no reports are open, so reminders appear only when work is
        // pending.
        if (reports > 0)
            plugin.getSimpleActions().broadcastToStaff(ReportSystem.PREFIX + ChatColor.RED + "There are " + ChatColor.YELLOW + reports + ChatColor.RED + " reports left.");
    }
}
