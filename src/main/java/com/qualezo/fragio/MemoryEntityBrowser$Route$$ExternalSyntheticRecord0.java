package com.qualezo.fragio;

public final class MemoryEntityBrowser$Route$$ExternalSyntheticRecord0 {
    /**
     * Record-style toString: the type's simple name, then each name from the semicolon-separated
     * list paired with the value at the same index, as Type[a=1, b=2].
     */
    public static String m(Object[] values, Class<?> type, String names) {
        String[] labels = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder text = new StringBuilder(type.getSimpleName()).append('[');
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) text.append(", ");
            text.append(labels[i]).append('=').append(values[i]);
        }
        return text.append(']').toString();
    }
}
