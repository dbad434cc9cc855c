package de.obvevia.reportsystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Catches what the stand-in proxy prints: the lines that players and the console are sent.
 */
final class Output {
    interface Action {
        void run() throws Exception;
    }

    static String of(Action action) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a failing action does not leave later tests printing into
            // this buffer.
            System.setOut(stdout);
        }
        return buffer.toString();
    }
}
