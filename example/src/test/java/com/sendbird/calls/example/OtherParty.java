package com.sendbird.calls.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.fail;

/** The example started in a child JVM as the other party of a call; its printed lines are kept. */
final class OtherParty implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    private OtherParty(Process process) {
        this.process = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the example with its arguments: USER_ID HOST:PORT [CALLEE_ID [video]]. */
    static OtherParty start(String... args) throws IOException {
        return start(Example.class, args);
    }

    /** Starts the named example main class with its arguments. */
    static OtherParty start(Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("example.classpath"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new OtherParty(new ProcessBuilder(command).redirectErrorStream(true).start());
    }

    /** Waits up to 60 s for a printed line that contains the text, and returns it. */
    String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (System.currentTimeMillis() < end) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                lines.wait(100);
            }
            fail("the other party never printed \"" + text + "\"; it printed " + lines);
            return null;
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
