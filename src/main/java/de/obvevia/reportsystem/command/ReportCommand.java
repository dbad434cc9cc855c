/*
 * Handles /report <name> <reason>. It checks that the sender is a player with create permission,
 * that the target is online and not the sender, that the reason matches a ReportReason constant,
 * and that the sender is outside a 30 second cooldown. A valid report is announced to every player
 * with view permission, and then added to the plugin's shared list. Players who can also accept
 * get a [JUMP] button running /reportaccept. Missing arguments produce usage text and the list of
 * reasons instead.
 */
package de.obvevia.reportsystem.command;

import de.obvevia.reportsystem.ReportSystem;
import de.obvevia.reportsystem.utils.Report;
import de.obvevia.reportsystem.utils.ReportPermission;
import de.obvevia.reportsystem.utils.ReportReason;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public final class ReportCommand extends Command {
    /**
     * Time in milliseconds of each reporter's last accepted report, keyed by UUID; the shown code
     * only adds or overwrites entries.
     */
    private final Map<UUID, Long> lastReports = new ConcurrentHashMap<>();
    private final ReportSystem plugin;

    public ReportCommand(ReportSystem plugin) {
        super("report");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!(commandSender instanceof ProxiedPlayer)) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "You have to be a player.");
            return;
        }
        ProxiedPlayer reporter = (ProxiedPlayer) commandSender;

        if (!plugin.getPermissionManager().hasPermission(reporter, ReportPermission.REPORT_CREATE)) {
            plugin.getSimpleActions().sendNoPermissionMessage(reporter, ReportPermission.REPORT_CREATE);
            return;
        }

        // With only a name given, the target is still checked for being online before the usage
        // hint, so an unknown name gets the offline message rather than the usage text.
        if (args.length < 2) {
            if (args.length > 0) {
                String unsafePlayername = args[0];

                if (plugin.getProxy().getPlayer(unsafePlayername) == null) {
                    commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "It looks like the player you want to report is not online");
                    return;
                } else {
                    if (!plugin.getProxy().getPlayer(unsafePlayername).isConnected()) {
                        commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "It looks like the player you want to report is not online");
                        return;
                    }
                }
                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Usuage: /report " + args[0] + " <Reason>");
                // Each constant name goes through firstOneUp and gets a red comma and space
                // appended, so every entry, including the last, is followed by ", ".
                String reasons =
                        Arrays.stream(ReportReason.values())
                                .map(Enum::name)
                                .map(s -> plugin.getSimpleActions().firstOneUp(s) + ChatColor.RED + "," + ChatColor.AQUA + " ")
                                .collect(Collectors.joining());

                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Reasons: " + ChatColor.AQUA + reasons);
            } else {
                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Usuage: /report <Name> <Reason>");
            }
            return;
        }

        String unsafePlayername = args[0];
        // Only args[1] is read as the reason; any further words are ignored.
        String reason = args[1];

        if (plugin.getProxy().getPlayer(unsafePlayername) == null) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "It looks like the player you want to report is not online");
            return;
        } else {
            if (!plugin.getProxy().getPlayer(unsafePlayername).isConnected()) {
                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "It looks like the player you want to report is not online");
                return;
            }
        }
        ProxiedPlayer reported = plugin.getProxy().getPlayer(unsafePlayername);

        // Compared by UUID rather than by name.
        if (reported.getUniqueId().equals(reporter.getUniqueId())) {
            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Reporting yourself is not an option");
            return;
        }

        // Case-insensitive, so the reason may be typed in any letter case. A reason that matches
        // no constant falls to the else branch and does not touch the cooldown.
        if (Arrays.stream(ReportReason.values()).map(Enum::name).anyMatch(s -> s.equalsIgnoreCase(reason))) {
            // A reporter with no entry defaults to 0, so the difference is the current epoch time,
            // far above the 30000 ms limit. Example: last report at 1,000,000 ms and now 1,020,000
            // ms gives 20,000 < 30,000, so it is refused; at 1,031,000 ms it passes.
            if (System.currentTimeMillis() - lastReports.getOrDefault(reporter.getUniqueId(), 0L) < 30 * 1000) {
                commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Please wait a few seconds before reporting again");
                return;
            }

            // Stamped only after every check has passed, so rejected attempts do not restart the
            // wait.
            lastReports.put(reporter.getUniqueId(), System.currentTimeMillis());

            String parsedReason = plugin.getSimpleActions().firstOneUp(reason);

            reporter.sendMessage(ReportSystem.PREFIX + ChatColor.GREEN + "Reported " + ChatColor.YELLOW + reported + ChatColor.GREEN + " for " + ChatColor.AQUA + parsedReason);

            // The report is made before the button, so the button carries its own id; the matching
            // constant must exist because the same case-insensitive check passed above.
            Report report = new Report(reporter, reported, Arrays.stream(ReportReason.values())
                    .filter(
                            reportReason -> reportReason.name().equalsIgnoreCase(reason)
                    )
                    .findFirst()
                    .get());

            BaseComponent jumpButton = new TextComponent(ChatColor.GREEN + "" + ChatColor.BOLD + "[JUMP]");
            // Clicking runs /reportaccept with this report's id, which ReportAcceptCommand looks
            // up in the active list.
            jumpButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/reportaccept " + report.getReportId()));
            jumpButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new TextComponent[]{new TextComponent(
                    ChatColor.GREEN + "Jump to " + reported.getName()
            )}));

            TextComponent broadcast = new TextComponent(ReportSystem.PREFIX + ChatColor.YELLOW + reporter.getName() + ChatColor.RED + " reported " + ChatColor.YELLOW + reported.getName() + ChatColor.RED + " for " + ChatColor.AQUA + parsedReason + ChatColor.RED + "! ");

            for (ProxiedPlayer proxiedPlayer : plugin.getProxy().getPlayers()) {
                if (plugin.getPermissionManager().hasPermission(proxiedPlayer, ReportPermission.REPORT_VIEW)) {
                    // Each recipient gets its own copy, so adding the button for one accepter
                    // neither leaves it on the shared broadcast for later view-only recipients nor
                    // stacks several buttons.
                    BaseComponent component = broadcast.duplicate();

                    if (plugin.getPermissionManager().hasPermission(proxiedPlayer, ReportPermission.REPORT_ACCEPT)) {
                        component.addExtra(jumpButton);
                    }
                    proxiedPlayer.sendMessage(component);
                }
            }

            // The report is stored only after broadcasting.
            plugin.addReport(report);
        } else {
            // Same reason list as in the usage path, sent when the given reason matched no
            // constant.
            String reasons =
                    Arrays.stream(ReportReason.values())
                            .map(Enum::name)
                            .map(s -> plugin.getSimpleActions().firstOneUp(s) + ChatColor.RED + "," + ChatColor.AQUA + " ")
                            .collect(Collectors.joining());

            commandSender.sendMessage(ReportSystem.PREFIX + ChatColor.RED + "Reasons: " + ChatColor.AQUA + reasons);
        }
    }
}
