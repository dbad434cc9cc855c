/*
 * Handles /reports: a player with view permission gets a header and one line per open report
 * showing reporter, reported player and reason. Players who also hold accept permission get a
 * [JUMP] button on each line that runs /reportaccept with that report's id. Reports come from
 * getActiveReports, which first drops those whose reported player is offline.
 */
package de.obvevia.reportsystem.command;

import de.obvevia.reportsystem.ReportSystem;
import de.obvevia.reportsystem.utils.ReportPermission;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public final class ReportsCommand extends Command {
    private final ReportSystem plugin;

    public ReportsCommand(ReportSystem plugin) {
        super("reports");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!(commandSender instanceof ProxiedPlayer)) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "You have to be a player.");
            return;
        }
        ProxiedPlayer commandExecuter = (ProxiedPlayer) commandSender;

        if (!plugin.getPermissionManager().hasPermission(commandExecuter, ReportPermission.REPORT_VIEW)) {
            plugin.getSimpleActions().sendNoPermissionMessage(commandExecuter, ReportPermission.REPORT_VIEW);
            return;
        }

        // This call prunes the list. The forEach below calls getActiveReports again, pruning once
        // more before listing.
        if (plugin.getActiveReports().size() < 1) {
            commandExecuter.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "There are no open reports");
            return;
        }

        commandExecuter.sendMessage(ReportSystem.PREFIX + ChatColor.GREEN + "Open Reports");

        // The pruning checks only the reported player's connection, so entries whose reporter has
        // left are still listed.
        plugin
                .getActiveReports()
                .forEach(report -> {
                            BaseComponent component = new TextComponent(
                                    ChatColor.GRAY + "[" + ChatColor.RED + ">" + ChatColor.GRAY + "] " +
                                            ChatColor.YELLOW + report.getReporter().getName() +
                                            ChatColor.RED + " reported " +
                                            ChatColor.YELLOW + report.getReported().getName() +
                                            ChatColor.RED + " for " +
                                            ChatColor.AQUA + report.getReportReason() +
                                            " "
                            );

                            // The button is built for every report but attached only when the
                            // viewer may accept, and that permission is checked again for each
                            // line.
                            BaseComponent jumpButton = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[JUMP]");
                            jumpButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/reportaccept " + report.getReportId()));
                            jumpButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent(
                                    ChatColor.GREEN + "Jump to " + report.getReported().getName()
                            )}));
                            if (plugin.getPermissionManager().hasPermission(commandExecuter, ReportPermission.REPORT_ACCEPT)) {
                                component.addExtra(jumpButton);
                            }

                            commandExecuter.sendMessage(component);
                        }
                );
    }
}
