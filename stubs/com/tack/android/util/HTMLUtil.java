// Stand-in for the Tack Mobile support library (com.tack.android), which no registry serves:
// only the members this app calls.
package com.tack.android.util;

import android.text.TextUtils;

/**
 * Builds small HTML fragments for Html.fromHtml.
 */
public final class HTMLUtil {

    private static final String ELLIPSIS = "\u2026";

    private HTMLUtil() {
    }

    /** The text, HTML-escaped, between &lt;b&gt; tags; null counts as empty text. */
    public static String bold(String text) {
        return "<b>" + (text == null ? "" : TextUtils.htmlEncode(text)) + "</b>";
    }

    public static String lineBreak() {
        return "<br/>";
    }

    /**
     * Cuts text longer than maxLength characters to maxLength and appends an ellipsis; shorter
     * text is returned unchanged and null gives "".
     */
    public static String ellipsize(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + ELLIPSIS;
    }
}
