// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics, not
// served here; no crash service can be reached). Keeps the custom keys, the user id and the last
// log lines (about 64 KB) in memory; recordException builds a report from them and the stack
// trace, kept pending until sendUnsentReports writes the pending reports as text files into
// <files dir>/crashlytics/ (the newest 20 kept). Works without an initialised FirebaseApp
// (reports then stay in memory) and never throws.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final int MAX_LOG_CHARS = 64 * 1024;
    private static final int MAX_KEYS = 64;
    private static final int MAX_PENDING = 16;
    private static final int MAX_FILES = 20;
    private static final String DIR = "crashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Deque<String> logLines = new ArrayDeque<>();
    private final List<String> pending = new ArrayList<>();
    private int logChars;
    private String userId;
    private int reportCount;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        String line = now() + " " + message;
        logLines.addLast(line);
        logChars += line.length();
        while (logChars > MAX_LOG_CHARS && logLines.size() > 1) {
            logChars -= logLines.removeFirst().length();
        }
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        if (!keys.containsKey(key) && keys.size() >= MAX_KEYS) {
            return;
        }
        keys.put(key, value);
    }

    /** Records a non-fatal report: time, user id, keys, the log so far and the stack trace. */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        try {
            StringBuilder report = new StringBuilder();
            report.append("time: ").append(now()).append('\n');
            report.append("userId: ").append(userId).append('\n');
            for (Map.Entry<String, String> e : keys.entrySet()) {
                report.append("key ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            report.append("--- log\n");
            for (String line : logLines) {
                report.append(line).append('\n');
            }
            report.append("--- exception\n");
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            report.append(trace);
            if (pending.size() >= MAX_PENDING) {
                pending.remove(0);
            }
            pending.add(report.toString());
        } catch (RuntimeException ignored) {
            // a report that can't be built is dropped
        }
    }

    /** Writes the pending reports to the app's files dir; they stay pending if it can't be had. */
    public synchronized void sendUnsentReports() {
        if (pending.isEmpty()) {
            return;
        }
        try {
            File dir = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            long stamp = System.currentTimeMillis();
            while (!pending.isEmpty()) {
                File file = new File(dir, String.format(Locale.US, "report-%d-%04d.txt", stamp, reportCount++));
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(pending.get(0).getBytes(StandardCharsets.UTF_8));
                }
                pending.remove(0);
            }
            File[] files = dir.listFiles((d, name) -> name.startsWith("report-"));
            if (files != null && files.length > MAX_FILES) {
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()) != 0
                        ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
                for (int i = 0; i < files.length - MAX_FILES; i++) {
                    files[i].delete();
                }
            }
        } catch (Exception | LinkageError ignored) {
            // no context or no storage: the reports stay pending in memory
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
