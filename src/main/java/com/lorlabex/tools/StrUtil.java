package com.lorlabex.tools;

public final class StrUtil {

    private StrUtil() {
    }

    /** The JSON text of a JSON value, the text of anything else, "" for null. */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static int length(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    /** The template with each placeholder replaced by its value. */
    public static String format(String template, String placeholder, String value) {
        return format(template, new String[]{placeholder}, value);
    }

    public static String format(String template, String[] placeholders, String... values) {
        if (template == null) {
            return "";
        }
        String result = template;
        for (int i = 0; i < placeholders.length && i < values.length; i++) {
            result = result.replace(placeholders[i], values[i] == null ? "" : values[i]);
        }
        return result;
    }

    /** The template with {0}, {1}, ... replaced by the values in order. */
    public static String formatStr(String template, Object... values) {
        String[] placeholders = new String[values.length];
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            placeholders[i] = "{" + i + "}";
            texts[i] = String.valueOf(values[i]);
        }
        return format(template, placeholders, texts);
    }
}
