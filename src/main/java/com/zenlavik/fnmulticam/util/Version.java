package com.zenlavik.fnmulticam.util;

/** A dotted version number such as "1.9.3", compared part by part (missing parts count as 0). */
public class Version implements Comparable<Version> {
    private final int[] parts;

    /** Throws NumberFormatException when a part is not a number. */
    public Version(String text) {
        String[] items = text.trim().split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
