/*
 * Stand-in for com.beldanix.amsip.CheckCpu, the CPU probe of the amsip SIP/media engine (not
 * available here). Written from its one caller, AmsipTask's static block, which reads
 * getcpufamily()/getcpufeatures() and loads the engine library named for that family:
 *
 *   family 1 (ARM 32)  -> vbyantisip-v7a-neon / vbyantisip-v7a / vbyantisip-v5 (feature bits 1 and 4)
 *   family 2 (x86)     -> vbyantisip-x86
 *   family 4 (ARM 64)  -> vbyantisip-v8a-neon
 *   family 5 (x86_64)  -> vbyantisip-x64
 *   anything else      -> vbyantisip
 *
 * Here the family comes from the JVM's os.arch, so on the build hosts (x86_64 or aarch64) it
 * names the library that stubs/amsip/build.sh builds into target/native:
 * libvbyantisip-x64.so or libvbyantisip-v8a-neon.so (build.sh also writes libvbyantisip.so, the
 * generic name used when the family is unknown). The feature bits are read from /proc/cpuinfo
 * where there is one; AmsipTask only logs them except for ARM 32.
 */
package com.beldanix.amsip;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class CheckCpu {

    /** Values of getcpufamily(), as AmsipTask reads them. */
    public static final int FAMILY_UNKNOWN = 0;
    public static final int FAMILY_ARM = 1;
    public static final int FAMILY_X86 = 2;
    public static final int FAMILY_ARM64 = 4;
    public static final int FAMILY_X86_64 = 5;

    public CheckCpu() {
    }

    public int getcpufamily() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        switch (arch) {
            case "amd64":
            case "x86_64":
                return FAMILY_X86_64;
            case "aarch64":
            case "arm64":
                return FAMILY_ARM64;
            case "x86":
            case "i386":
            case "i486":
            case "i586":
            case "i686":
                return FAMILY_X86;
            default:
                return arch.startsWith("arm") ? FAMILY_ARM : FAMILY_UNKNOWN;
        }
    }

    /**
     * x86 families: 1 = SSSE3, 2 = POPCNT, 4 = MOVBE. ARM families: 1 = ARMv7, 2 = VFPv3,
     * 4 = NEON (every 64-bit ARM core has all three).
     */
    public int getcpufeatures() {
        int family = getcpufamily();
        if (family == FAMILY_ARM64) {
            return 1 | 2 | 4;
        }
        String flags = cpuFlags();
        int features = 0;
        if (family == FAMILY_X86 || family == FAMILY_X86_64) {
            if (flags.contains(" ssse3 ")) features |= 1;
            if (flags.contains(" popcnt ")) features |= 2;
            if (flags.contains(" movbe ")) features |= 4;
        } else if (family == FAMILY_ARM) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            if (arch.startsWith("armv7") || arch.startsWith("armv8")) features |= 1;
            if (flags.contains(" vfpv3 ")) features |= 2;
            if (flags.contains(" neon ") || flags.contains(" asimd ")) features |= 4;
        }
        return features;
    }

    /** The "flags"/"Features" line of /proc/cpuinfo, padded with spaces; "" if unreadable. */
    private static String cpuFlags() {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("flags") || l.startsWith("features")) {
                    int colon = l.indexOf(':');
                    return " " + (colon >= 0 ? l.substring(colon + 1) : l).trim() + " ";
                }
            }
        } catch (Exception ignored) {
            // no /proc here: no feature bits
        }
        return "";
    }
}
