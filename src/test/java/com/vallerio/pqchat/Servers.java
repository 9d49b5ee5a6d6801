package com.vallerio.pqchat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;

/**
 * The local servers (stubs/servers/start.sh), started once for the whole test run and stopped when
 * the JVM exits. The JVM trusts their self-signed certificate.
 */
public final class Servers {
    public static final File RUN = new File("target/servers").getAbsoluteFile();

    private Servers() {
    }

    /**
     * Runs once per JVM: the "pqchat.servers" property set at the end marks the servers as up, so
     * later calls return after the timeout line. It is synchronized so two test classes cannot
     * both start them.
     */
    public static synchronized void start() throws Exception {
        // This host shares two cores with the servers: a slow TLS start is not a missing answer.
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        if (System.getProperty("pqchat.servers") != null)
            return;
        // A stop comes first, for servers an earlier run left behind. Its exit code is ignored,
        // because run throws only when a start fails.
        run("stop");
        run();
        // The hook stops the servers when the JVM exits, however the test run ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop")));
        // These properties are set only after a successful start, which is when the trust store
        // under RUN exists.
        System.setProperty("javax.net.ssl.trustStore", new File(RUN, "certs/truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Set last, so a start that threw leaves the property unset and the next call tries again.
        System.setProperty("pqchat.servers", RUN.getPath());
    }

    /** The servers stop and start again, keeping their state: every connection to them drops. */
    static void restart() {
        run("stop");
        run();
    }

    /** Prosody dies (SIGKILL): it sends no stream error, its connections just end; then the servers start again. */
    static void crash() throws Exception {
        // The pid file holds the process id as text; trim drops the line end before parsing.
        long prosody = Long.parseLong(new String(Files.readAllBytes(new File(RUN, "prosody.pid").toPath())).trim());
        // If the process is already gone, nothing is killed, but the servers are still restarted.
        ProcessHandle.of(prosody).ifPresent(ProcessHandle::destroyForcibly);
        restart();
    }

    /** The last activation code the REST stand-in texted, as its SMS log holds it. */
    public static String lastSmsCode() throws Exception {
        List<String> lines = Files.readAllLines(new File(RUN, "rest/sms.log").toPath());
        String last = lines.get(lines.size() - 1);
        // The greedy leading .* makes this keep the last standalone six-digit group, e.g. "code
        // 482913 to +1..." gives "482913". A line with no such group comes back whole, and an
        // empty log throws IndexOutOfBoundsException.
        return last.replaceAll(".*\\b(\\d{6})\\b.*", "$1");
    }

    /**
     * The command is the script, then args, then the run directory last, e.g. run("stop") runs
     * [start.sh, stop, <RUN>].
     */
    private static void run(String... args) {
        String[] command = new String[args.length + 2];
        command[0] = "stubs/servers/start.sh";
        System.arraycopy(args, 0, command, 1, args.length);
        command[command.length - 1] = RUN.getPath();
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            // Only a plain start (no args) fails on a non-zero exit; a failing stop is let pass.
            if (process.waitFor() != 0 && args.length == 0)
                throw new IllegalStateException("the local servers did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
