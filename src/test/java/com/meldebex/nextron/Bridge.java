/*
 * Builds a Host for each test from stubs/assets and a new temporary home, so no two calls share a
 * home; the caller's options come first, then every coderon., jdk.net. and javax.net. property of
 * the test JVM as a -D flag.
 */
package com.meldebex.nextron;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.meldebex.stubs.Host;

/** Starts the bridge process through the host stand-in, with the stand-ins' assets. */
final class Bridge {
    static Host start(String... options) throws Exception { return start(List.of(), options); }

    static Host start(List<String> refused, String... options) throws Exception {
        // The options are copied into an ArrayList because List.of is immutable and the forwarded
        // properties are appended to it.
        List<String> all = new ArrayList<>(List.of(options));
        for (String name : System.getProperties().stringPropertyNames())
            if (name.startsWith("coderon.") || name.startsWith("jdk.net.") || name.startsWith("javax.net."))
                all.add("-D" + name + "=" + System.getProperty(name));
        return new Host(new File("stubs/assets"), Files.createTempDirectory("bridge-home").toFile(), refused, all, false);
    }
}
