/*
 * Runs StandInProxy.main end to end on scripted standard input and checks the whole printed log:
 * plugin start, each typed line echoed after "> " (no console is attached under the test runner),
 * the answers, and shutdown. "end" stops reading before input runs out, and the one report nobody
 * accepted is still open when stop disables the plugin.
 */
package de.obvevia.reportsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import standin.StandInProxy;

/**
 * Runs the README's start: the stand-in proxy loads the jar from target/ and reads typed lines.
 */
class StartIT {
    @Test
    void startsAnswersEachCommandAndClosesOpenReportsAtEnd() throws Exception {
        System.setIn(new ByteArrayInputStream(String.join("\n",
                "join Alice lobby en-GB report.create",
                "join Bob game de-DE",
                "Alice /report Bob hacking",
                "Bob /reports",
                "Bob /reportacc 1",
                "end").getBytes()));

        // Bob holds no nodes, so his /reports and /reportacc are refused on permission alone.
        assertEquals(String.join("\n",
                "[CONSOLE] Starting...",
                "[CONSOLE] Hooking into BungeeCord...",
                "[CONSOLE] Report-System was successfully started.",
                "> join Alice lobby en-GB report.create",
                "* Alice joins lobby",
                "> join Bob game de-DE",
                "* Bob joins game",
                "> Alice /report Bob hacking",
                "[Alice] [Report] Reported Bob for Hacking",
                "> Bob /reports",
                "[Bob] [Report] You don't have the permission \"report.view\"!",
                "> Bob /reportacc 1",
                "[Bob] [Report] You don't have the permission \"report.accept\"!",
                "[CONSOLE] Shutting down...",
                "[CONSOLE] Closing 1 active reports...",
                "[CONSOLE] Report-System was successfully stopped.",
                ""), Output.of(() -> StandInProxy.main(new String[0])));
    }
}
