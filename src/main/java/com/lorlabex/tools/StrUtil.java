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

    /**
     * Replaces each placeholders[i] with values[i] in one pass over the template, so a value that
     * itself holds a placeholder is not replaced again; a placeholder without a value, or with a
     * null one, gives "". A null template gives "".
     */
    public static String format(String template, String[] placeholders, String... values) {
        if (template == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(template.length());
        int i = 0;
        outer:
        while (i < template.length()) {
            for (int t = 0; t < placeholders.length; t++) {
                String placeholder = placeholders[t];
                if (placeholder != null && !placeholder.isEmpty() && template.startsWith(placeholder, i)) {
                    String value = t < values.length ? values[t] : null;
                    sb.append(value == null ? "" : value);
                    i += placeholder.length();
                    continue outer;
                }
            }
            sb.append(template.charAt(i));
            i++;
        }
        return sb.toString();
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
