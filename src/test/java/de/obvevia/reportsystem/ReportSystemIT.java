package de.obvevia.reportsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInProxy;

/**
 * Drives one stand-in proxy, with the plugin's jar loaded, through the lines a person would type.
 * Each test lets its players leave, which also drops the reports against them.
 */
class ReportSystemIT {
    /**
     * The reason list exactly as the plugin prints it, including the ", " after the last reason.
     */
    private static final String REASONS = "Hacking, Chatspamming, Advertising, Griefing, Skin, Cape, ";

    private static StandInProxy proxy;

    @BeforeAll
    static void start() {
        // The plugin jar must already be built into target/, since the constructor loads and
        // enables whatever plugin jars it finds there.
        proxy = new StandInProxy(new File("target"));
    }

    @AfterEach
    void everyoneLeaves() {
        // The names are copied into a list first because each leave removes from the map that
        // getPlayers views, and removing while streaming that live view would throw
        // ConcurrentModificationException.
        proxy.getPlayers().stream().map(CommandSender::getName).toList().forEach(name -> proxy.type("leave " + name));
    }

    private static String type(String... lines) throws Exception {
        return Output.of(() -> Arrays.stream(lines).forEach(proxy::type));
    }

    private static String openReportId(String staff) throws Exception {
        Matcher jump = Pattern.compile("\\[JUMP] </reportaccept (\\d+)>").matcher(type(staff + " /reports"));
        // Fails when the staff member has no open report listed or lacks the node that shows the
        // jump link.
        assertTrue(jump.find());
        return jump.group(1);
    }

    @Test
    void reportTellsTheReporterAndStaffWithJumpOnlyForAccept() throws Exception {
        // A join line gives name, server, locale tag and optional comma-separated permission
        // nodes; Dave has none.
        String out = type(
                "join Alice lobby en-GB report.create",
                "join Bob lobby en-GB report.view",
                "join Carol lobby en-GB report.view,report.accept",
                "join Dave game de-DE",
                "Alice /report dave HACKING");
        // Typed after out is captured, so this /reports listing is not part of out.
        String id = openReportId("Carol");

        // endsWith skips the join lines. Staff are told in join order; Bob, lacking report.accept,
        // gets the same text with a trailing space in place of the jump link.
        assertTrue(out.endsWith(String.join("\n",
                "[Alice] [Report] Reported Dave for Hacking",
                "[Bob] [Report] Alice reported Dave for Hacking! ",
                "[Carol] [Report] Alice reported Dave for Hacking! [JUMP] </reportaccept " + id + ">",
                "")), out);
    }

    @Test
    void reportRefusesConsoleMissingNodeMissingArgumentsOfflineTargetAndSelf() throws Exception {
        type("join Alice lobby en-GB report.create", "join Eve lobby en-GB", "join Dave game de-DE");
        // Reporting someone offline gives this with or without a reason, while an online target
        // with no reason gets the usage line, so the online check comes first.
        String offline = "[Alice] [Report] It looks like the player you want to report is not online\n";

        // A line starting with "/" is a console command.
        assertEquals("[CONSOLE] [Report] You have to be a player.\n", type("/report Dave hacking"));
        assertEquals("[Eve] [Report] You don't have the permission \"report.create\"!\n", type("Eve /report Dave hacking"));
        assertEquals("[Alice] [Report] Usuage: /report <Name> <Reason>\n", type("Alice /report"));
        assertEquals("[Alice] [Report] Usuage: /report Dave <Reason>\n[Alice] [Report] Reasons: " + REASONS + "\n", type("Alice /report Dave"));
        assertEquals(offline, type("Alice /report Nobody"));
        assertEquals(offline, type("Alice /report Nobody hacking"));
        // The self check ignores case.
        assertEquals("[Alice] [Report] Reporting yourself is not an option\n", type("Alice /report aLiCe hacking"));
    }

    @Test
    void unknownReasonListsTheReasonsWithoutCooldownButASecondReportMustWait() throws Exception {
        type("join Alice lobby en-GB report.create", "join Dave game de-DE");

        // An unknown reason only lists the reasons; the successful report right after shows it
        // started no cooldown.
        assertEquals("[Alice] [Report] Reasons: " + REASONS + "\n", type("Alice /report Dave lag"));
        assertEquals("[Alice] [Report] Reported Dave for Griefing\n", type("Alice /report Dave griefing"));
        assertEquals("[Alice] [Report] Please wait a few seconds before reporting again\n", type("Alice /report Dave skin"));
    }

    @Test
    void reportsListsOpenReportsWithJumpOnlyForAcceptAndDropsThoseWhoLeft() throws Exception {
        type("join Alice lobby en-GB report.create",
                "join Bob lobby en-GB report.view",
                "join Carol lobby en-GB report.view,report.accept",
                "join Dave game de-DE");
        String none = "[Bob] [Report] There are no open reports\n";

        assertEquals("[Dave] [Report] You don't have the permission \"report.view\"!\n", type("Dave /reports"));
        assertEquals(none, type("Bob /reports"));
        type("Alice /report Dave skin");
        // The listing shows the reason as SKIN, not as the Skin of the confirmation.
        assertEquals("[Bob] [Report] Open Reports\n[Bob] [>] Alice reported Dave for SKIN \n", type("Bob /reports"));
        assertTrue(type("Carol /reports").endsWith("[Carol] [>] Alice reported Dave for SKIN [JUMP] </reportaccept " + openReportId("Carol") + ">\n"));
        // Leaving drops the report against Dave, so the listing is empty again.
        type("leave Dave");
        assertEquals(none, type("Bob /reports"));
    }

    @Test
    void reportAcceptMovesStaffToTheReportedPlayersServerAndClosesTheReport() throws Exception {
        type("join Alice lobby en-GB report.create", "join Carol lobby en-GB report.view,report.accept", "join Dave game de-DE", "Alice /report Dave cape");
        String id = openReportId("Carol");

        assertEquals("[Carol] [Report] Connecting to Dave's server... (Dave is from " + Locale.GERMANY.getDisplayCountry() + ")\n* Carol connects to game\n",
                type("Carol /reportacc " + id));
        assertEquals("[Carol] [Report] There are no open reports\n", type("Carol /reports"));
        // The accepted report is closed, so its id no longer resolves.
        assertEquals("[Carol] [Report] Could not find report.\n", type("Carol /reportaccept " + id));
    }

    @Test
    void reportAcceptRefusesConsoleMissingNodeMissingIdAndNonNumbers() throws Exception {
        type("join Bob lobby en-GB report.view", "join Carol lobby en-GB report.accept");

        assertEquals("[CONSOLE] [Report] You have to be a player.\n", type("/reportaccept 1"));
        assertEquals("[Bob] [Report] You don't have the permission \"report.accept\"!\n", type("Bob /reportaccept 1"));
        assertEquals("[Carol] [Report] Usuage: /reportaccept <reportid>\n", type("Carol /reportaccept"));
        // The alias goes through the same checks as /reportaccept.
        assertEquals("[Carol] [Report] abc is not a valid number\n", type("Carol /reportacc abc"));
    }

    @Test
    void staffAreRemindedOfOpenReportsEveryTwoMinutes() throws Exception {
        type("join Alice lobby en-GB report.create", "join Bob lobby en-GB report.view", "join Dave game de-DE", "Alice /report Dave hacking");

        // Only Bob holds report.view, so only he is reminded; the second wait shows that the
        // reminder repeats.
        assertEquals("[Bob] [Report] There are 1 reports left.\n", type("wait 120"));
        assertEquals("[Bob] [Report] There are 1 reports left.\n", type("wait 120"));
        type("leave Dave");
        // Once Dave leaves nothing is open and the reminder prints nothing.
        assertEquals("", type("wait 120"));
    }

    @Test
    void permissionHookAloneDecidesUntilItIsRemoved() throws Exception {
        // The plugin's classes come from the class loader the PluginManager made for its jar, so
        // the test reaches them by reflection instead of by import.
        Plugin plugin = proxy.getPluginManager().getPlugin("ReportSystem");
        Object permissions = plugin.getClass().getMethod("getPermissionManager").invoke(plugin);
        Class<?> hookType = plugin.getClass().getClassLoader().loadClass("de.obvevia.reportsystem.utils.ReportPermissionHook");
        // A java.lang.reflect.Proxy that answers every hook call with true only when its second
        // argument prints as REPORT_VIEW, so it grants viewing and refuses everything else.
        Object viewOnly = Proxy.newProxyInstance(hookType.getClassLoader(), new Class<?>[]{hookType}, (self, method, args) -> args[1].toString().equals("REPORT_VIEW"));
        type("join Alice lobby en-GB report.create", "join Bob lobby en-GB");

        // With the hook set, node lists no longer count: Bob, with no nodes, may view, and Alice,
        // holding report.create, is refused.
        permissions.getClass().getMethod("setPermissionHook", hookType).invoke(permissions, viewOnly);
        try {
            assertEquals("[Bob] [Report] There are no open reports\n", type("Bob /reports"));
            assertEquals("[Alice] [Report] You don't have the permission \"report.create\"!\n", type("Alice /report Bob hacking"));
        } finally {
            // Removed in finally so that a failed assertion does not leave the hook on the shared
            // plugin for later tests.
            permissions.getClass().getMethod("removeHook").invoke(permissions);
        }
        // Without the hook the nodes given at join decide again.
        assertEquals("[Bob] [Report] You don't have the permission \"report.view\"!\n", type("Bob /reports"));
        assertEquals("[Alice] [Report] Reported Bob for Hacking\n", type("Alice /report Bob hacking"));
    }
}
