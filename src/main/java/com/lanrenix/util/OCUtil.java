/*
 * Groups app-wide helpers. It sorts file extensions into document, image, video and audio groups
 * and maps each group to a color and an icon resource, picks action bar colors, inspects screen
 * size, blurs bitmaps with RenderScript, and rewrites relative paths in discussion content into
 * absolute URLs. All methods are static and read only the constant fields and their arguments.
 */
package com.lanrenix.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Display;

import com.lanrenix.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A collection of static members.
 *
 */
public class OCUtil {

    /**
     * Size units counted in bytes; KILOBYTES is 1024 bytes.
     */
    public static final long BYTES = 1L; //Byte is base
    public static final long KILOBYTES = 1024L; //1024 Bytes
    public static final long MEGABYTES = 2537253L;

    public static final String kPNG = "PNG";
    public static final String kJPG = "JPG";
    public static final String kJPEG = "JPEG";
    public static final String kBMP = "BMP";
    public static final String kGIF = "GIF";
    public static final String kSVG = "SVG";

    public static final String kMP4 = "MP4";
    public static final String kMPEG = "MPEG";
    public static final String kMOV = "MOV";
    public static final String kAVI = "AVI";
    public static final String kSWF = "SWF";

    public static final String kMP3 = "MP3";
    public static final String kWAV = "WAV";
    public static final String kM4A = "M4A";
    public static final String kWMA = "WMA";

    public static final String kDOC = "DOC";
    public static final String kDOCX = "DOCX";
    public static final String kPDF = "PDF";
    public static final String kPPT = "PPT";
    public static final String kTXT = "TXT";
    public static final String kXLS = "XLS";
    public static final String kXLSX = "XLSX";
    public static final String kPPTX = "PPTX";
    public static final String kODS = "ODS";
    public static final String kODF = "ODF";
    public static final String kODP = "ODP";
    public static final String kODT = "ODT";
    public static final String kCSV = "CSV";
    public static final String kPPS = "PPS";
    public static final String kXML = "XML";

    /**
     * The lists hold uppercase extensions, so lookups upper-case the input first, and JPG and JPEG
     * both count as images. Each extension appears in exactly one list, so the order of the checks
     * below does not change any result.
     */
    public static final ArrayList<String> DOCUMENTS = new ArrayList<String>(Arrays.asList(kDOC, kDOCX, kPDF, kPPT, kTXT, kXLS, kXLSX, kPPTX, kODS, kODF, kODP, kODT, kCSV, kPPS, kXML));
    public static final ArrayList<String> IMAGES = new ArrayList<String>(Arrays.asList(kPNG, kJPEG, kJPG, kBMP, kGIF, kSVG));
    public static final ArrayList<String> VIDEO = new ArrayList<String>(Arrays.asList(kMP4, kMPEG, kMOV, kAVI, kSWF));
    public static final ArrayList<String> AUDIO = new ArrayList<String>(Arrays.asList(kMP3, kWAV, kM4A, kWMA));

    /**
     * Upper-cases the extension and checks the lists in turn. For example, "pdf" becomes "PDF" and
     * yields the document color, while an unlisted "zip" gets the unknown color. A null extension
     * throws NullPointerException.
     */
    public static int getResColorForExtension(String extension) {
        String ex = extension.toUpperCase();
        if (DOCUMENTS.contains(ex)) {
            return R.color.document_attachment_color;
        } else if (IMAGES.contains(ex)) {
            return R.color.image_attachment_color;
        } else if (VIDEO.contains(ex)) {
            return R.color.video_attachment_color;
        } else if (AUDIO.contains(ex)) {
            return R.color.audio_attachment_color;
        } else {
            return R.color.unknown_attachment_color;
        }
    }

    /**
     * On the dashboard, segments 0 to 2 get their own colors and any other value gets the
     * separator color; outside it, every segment gets the secondary text color.
     */
    public static int getResActionBarColor(int segment, boolean isDash) {
        if(isDash) {
            switch (segment) {
                case 0:
                    return R.color.action_bar_sage;
                case 1:
                    return R.color.action_bar_share;
                case 2:
                    return R.color.action_bar_calendar;
                default:
                    return R.color.list_separator;
            }
        } else {
            switch (segment) {
                default:
                    return R.color.secondary_text_color;
            }

        }
    }

    /**
     * Uses the same lookup as getResColorForExtension but returns a drawable; "Mp3" becomes "MP3"
     * and maps to the audio icon.
     */
    public static int getIconForExtension(String extension) {
        String ex = extension.toUpperCase();
        if (DOCUMENTS.contains(ex)) {
            return R.drawable.doc_share_document;
        } else if (IMAGES.contains(ex)) {
            return R.drawable.doc_share_image;
        } else if (VIDEO.contains(ex)) {
            return R.drawable.doc_share_video;
        } else if (AUDIO.contains(ex)) {
            return R.drawable.doc_share_audio;
        } else {
            return R.drawable.doc_share_unknown;
        }
    }

    /**
     * Returns the text after the last dot, so "notes.v2.pdf" gives "pdf". With no dot, lastIndexOf
     * is -1 and the whole name comes back; a trailing dot gives an empty string.
     */
    public static String getExtensionFromFileName(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }


    public static boolean isPhoneMode(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        // Devices whose smallest width is under 600 dp count as phones, so rotation does not
        // change the answer.
        return configuration.smallestScreenWidthDp < 600;
    }

    public static Point getWindowSize(Display display) {
        Point size = new Point();
        // Fills the point with the display size in pixels, width in x and height in y.
        display.getSize(size);

        return size;
    }

    /**
     * Utility method for performing the blur operation on a Bitmap.
     *
     * @param unblurredImage  The Bitmap to which the blur effect should be applied.
     *
     * @return The blurred Bitmap or, in case the copy fails, a null value.
     */
    @TargetApi(17)
    public static Bitmap createBlurredImage(final Bitmap unblurredImage, Activity activity) {
        final float BLUR_RADIUS = 5f;

        // Works on a mutable copy so the caller's bitmap stays unchanged; if the copy fails, null
        // is returned.
        Bitmap outputBitmap = unblurredImage.copy(unblurredImage.getConfig(), true);

        if (outputBitmap != null) {
            RenderScript rs = RenderScript.create(activity);

            // The input allocation is backed by the copy, and the blur writes to a separate
            // allocation of the same type before its pixels are copied back into the copy.
            Allocation tmpIn = Allocation.createFromBitmap(rs, outputBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
            Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());

            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            // Frees the RenderScript objects once the blurred pixels are in outputBitmap.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();
        }
        return outputBitmap;
    }

    /**
     * Replaces the "/CurrentCourse/" path in a topic description with the absolute files url
     * of the course.
     *
     * @param description  The description that will be used in the TextView associated with
     *                     the topic description.
     * @param courseId     The course ID.
     */
    public static String hackCurrentCourseDiscussionsTopicDescription(String description, long courseId) {
        // String.replace rewrites every occurrence; with courseId 42, each "/CurrentCourse/"
        // becomes the host's "/courses/42/files/" path.
        if (description.contains("/CurrentCourse/")) {
            description = description.replace("/CurrentCourse/", "https://m-api.lms.example/courses/" + courseId + "/files/");
        }

        return description;
    }

    /**
     * Prefixes a topic description starting with "/courses/" with the API host.
     *
     * @param description  The description that will be used in the TextView associated with
     *                     the topic description.
     */
    public static String hackCoursesDiscussionsTopicDescription(String description) {
        // Only a description that starts with "/courses/" gets the API host prepended; one that
        // merely contains it elsewhere is left as is.
        if (description.startsWith("/courses/")) {
            description = "https://m-api.lms.example" + description;
        }

        return description;
    }

    /**
     * Turns protocol-relative "src" attributes in a message into "http://" ones.
     *
     * @param message   The content in which the "src" attributes are replaced.
     */
    public static String hackAppendHttpToContent(String message) {
        if (message.contains("src=\"//")) {
            message = message.replace("src=\"//", "src=\"http://");
        }

        return message;
    }
}
