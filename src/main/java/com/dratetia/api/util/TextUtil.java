/*
 * Uses Jsoup to restyle HTML or reduce it to plain text, formats names through a string resource,
 * and takes file extensions from names.
 */
package com.dratetia.api.util;

import android.content.res.Resources;

import com.lanrenix.R;
import com.dratetia.api.data.User;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TextUtil {

    public static String getFormattedHtml(String text, int fontSize, String fontColorHex) {

        String fontAdjustedText = processFontAttributes(text, fontSize, fontColorHex);
        return fontAdjustedText;
    }

    private static String processFontAttributes(String text, int fontSize, String fontColorHex) {

        final Document doc = Jsoup.parse(text);

        // Removes the whole style attribute, not just the background colour, from any span whose
        // inline style mentions background-color.
        doc.select("span[style*=background-color]").removeAttr("style");

        // Renames font elements to span; the next three selects match elements with those literal
        // tag names and rename them the same way.
        Elements fonts = doc.select("font");
            fonts.tagName("span");

        Elements fontFamilies = doc.select("font-family");
            fontFamilies.tagName("span");

        Elements fontSizes = doc.select("font-size");
            fontSizes.tagName("span");

        Elements lineHeights = doc.select("line-height");
            lineHeights.tagName("span");

        Element head = doc.head();
            // Head and body get the same inline style: size 14 and colour #333333 give
            // color:#333333;font-size:14px. Because Jsoup.parse wraps a fragment in html, head and
            // body, the returned markup is a full document.
            head.attr("style", "color:" + fontColorHex + ";font-size:"+fontSize+"px");

        Element body = doc.body();
            body.attr("style", "color:" + fontColorHex + ";font-size:"+fontSize+"px");

        return doc.html();
    }

    public static String getStrippedHTML(String html) {
        final Document doc = Jsoup.parse(html);
        return doc.text();
    }

    public static String fullname(Resources resources, User u) {
        return u == null ? null : resources.getString(R.string.fullname, u.getFirstName(), u.getLastName());
    }

    public static String fullname(Resources resources, String firstname, String lastname) {
        return resources.getString(R.string.fullname, firstname, lastname);
    }

    public static String getExtensionFromFileName(String fileName) {
        // With no dot, lastIndexOf gives -1, so the whole name is returned; report.tar.gz gives
        // gz, and a trailing dot gives an empty string.
        final String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        return extension;
    }

}
