/*
 * Handles /reportaccept (alias /reportacc). A player with accept permission gives a numeric report
 * id, is sent to the reported player's server, and the report is removed so it cannot be taken
 * again. The ids come from the [JUMP] buttons built in ReportCommand and ReportsCommand, which run
 * this command on click. Lookup goes through getActiveReports, so reports against players who went
 * offline are dropped before the search.
 */
package de.obvevia.reportsystem.command;

import de.obvevia.reportsystem.ReportSystem;
import de.obvevia.reportsystem.utils.Report;
import de.obvevia.reportsystem.utils.ReportPermission;

import java.util.Optional;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public final class ReportAcceptCommand extends Command {
    private final ReportSystem plugin;

    public ReportAcceptCommand(ReportSystem plugin) {
        // The empty permission string turns off BungeeCord's own permission check; access is
        // checked in execute through PermissionManager instead.
        super("reportaccept", "", "reportacc");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!(commandSender instanceof ProxiedPlayer)) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "You have to be a player.");
            return;
        }
        ProxiedPlayer commandExecuter = (ProxiedPlayer) commandSender;

        if (!plugin.getPermissionManager().hasPermission(commandExecuter, ReportPermission.REPORT_ACCEPT)) {
            plugin.getSimpleActions().sendNoPermissionMessage(commandExecuter, ReportPermission.REPORT_ACCEPT);
            return;
        }

        if (args.length < 1) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Usuage: /reportaccept <reportid>");
            return;
        }

        String reportIdAsString = args[0];
        try {
            // Input like "abc" or "99999999999" (beyond int range) throws NumberFormatException
            // and reaches the catch below.
            int reportId = Integer.parseInt(reportIdAsString);
            // If several reports shared an id, only the first in list order would be found.
            Optional<Report> matchingReport = plugin.getActiveReports().stream().filter(report -> report.getReportId() == reportId).findFirst();
            if (matchingReport.isPresent()) {
                Report report = matchingReport.get();

                // Checked again because the reported player can disconnect between the pruning
                // inside getActiveReports and this point.
                if (!report.getReported().isConnected()) {commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "The reported player logged off");
                    return;
                }

                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.GREEN + "Connecting to " + report.getReported().getName() + "'s server... (" + report.getReported() + " is from " + report.getReported().getLocale().getDisplayCountry() + ")");

                commandExecuter.connect(
                        report.getReported().getServer().getInfo()
                );
                // Removed as soon as the connect is requested, without checking its outcome; a
                // second accept of the same id then gets "Could not find report.".
                plugin.removeReport(report);
            } else {
                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Could not find report.");
            }
        } catch (NumberFormatException e) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + reportIdAsString + " is not a valid number");
        }
    }
}
