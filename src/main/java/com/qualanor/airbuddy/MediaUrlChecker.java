/*
 * Resolves a page URL to a playable stream link. check() downloads the whole page as text, undoes
 * common JSON and HTML escaping, then scans the text for absolute http(s) links in order. The
 * first link whose path ends in /videoplayback, or whose extension maps to an audio, video or
 * mpegurl type, is returned. A read failure is reported through ErrorReporter and yields null, as
 * does a page with no matching link.
 */
package com.qualanor.airbuddy;

import android.net.Uri;

import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.mediaserver.MimeTypeTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the stream behind a video page. A device can't play a YouTube watch page (youtu.be links
 * are rewritten to one before this is asked), so check() fetches the page and returns the first
 * link in it that leads to audio or video: a media file type, or YouTube's /videoplayback stream.
 * Links in the page's script data are unescaped first.
 */
public class MediaUrlChecker {
    /**
     * A match runs up to the first double or single quote, whitespace, angle bracket or backslash.
     * That ends links at their attribute or JSON string delimiter.
     */
    static final Pattern LINK = Pattern.compile("https?://[^\"'\\s<>\\\\]+");
    /**
     * Lookup from lower-case file extension to MIME type, used by isMediaLink.
     */
    static final Map<String, String> mimeTypes = new MimeTypeTable();

    /**
     * Plain substring test, so the text matches wherever it appears in the URL, including after
     * other text.
     */
    public static boolean needsResolving(String url) {
        return url.contains("youtube.com/watch");
    }

    /**
     * Null when the page can't be read or holds no media link.
     */
    public String check(String pageUrl) {
        String page;
        try {
            page = readPage(pageUrl);
        } catch (IOException e) {
            ErrorReporter.reportError(e, pageUrl);
            return null;
        }
        Matcher links = LINK.matcher(page.replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&"));
        while (links.find()) {
            if (isMediaLink(links.group())) {
                return links.group();
            }
        }
        return null;
    }

    /**
     * Reads the whole body into memory in 8 KB chunks and decodes it as UTF-8 whatever charset the
     * server declares. The connection is disconnected in finally, even when reading throws.
     */
    String readPage(String pageUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    boolean isMediaLink(String link) {
        String path = Uri.parse(link).getPath();
        if (path == null) {
            return false;
        }
        // Stream paths of this kind carry no file extension, so they are accepted before the
        // extension lookup.
        if (path.endsWith("/videoplayback")) {
            return true;
        }
        int dot = path.lastIndexOf('.');
        // Only the path is examined, not the query. For example, /a/clip.MP4?x=1 looks up "mp4". A
        // path without a dot, or with an unknown extension, gives null, and null rejects the link.
        String mime = dot < 0 ? null : mimeTypes.get(path.substring(dot + 1).toLowerCase(Locale.ENGLISH));
        return mime != null && (mime.startsWith("video/") || mime.startsWith("audio/") || mime.contains("mpegurl"));
    }
}
