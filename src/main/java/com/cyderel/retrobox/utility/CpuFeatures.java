/*
 * Detects NEON once per process by scanning /proc/cpuinfo for a Features line. The answer is then
 * cached in a static field guarded by the class lock, so every later call returns it without
 * touching the file again.
 */
package com.cyderel.retrobox.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * What the machine's CPU offers, read from /proc/cpuinfo. It needs no Context, because the cores
 * ask from their static initialisers.
 */
public class CpuFeatures {

    /**
     * Null until the first call, then the cached answer, which never changes afterwards.
     */
    private static Boolean neon;

    /**
     * True when a "Features" line lists NEON ("neon" on 32-bit Arm, "asimd" on 64-bit Arm).
     */
    public static synchronized boolean isSupportNeon() {
        if (neon == null) {
            boolean found = false;
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Features")) {
                        // Spaces around the list make this a whole-word match: " half neon vfp "
                        // contains " neon ", while a word such as "neonx" would not.
                        String features = " " + line.substring(line.indexOf(':') + 1).trim() + " ";
                        if (features.contains(" neon ") || features.contains(" asimd ")) {
                            found = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // Without a CPU description there is no NEON.
            }
            // Stored even after a read error, so a failed read means false for the life of the
            // process.
            neon = found;
        }
        return neon;
    }
}
