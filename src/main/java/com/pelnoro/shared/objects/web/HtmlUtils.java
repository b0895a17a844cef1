package com.pelnoro.shared.objects.web;

import com.pelnoro.shared.objects.ByteArrayOutputStreamEx;
import com.pelnoro.shared.objects.MimeTypeConstants;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StreamEx;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for web content: Content-Type parsing, charset and mime type sniffing, url extraction,
 * and injection of viewport, scripts and fonts into HTML.
 */
public class HtmlUtils {

    /**
     * Only the start of a body is looked at when sniffing its charset or type.
     */
    private static final int SNIFF_LENGTH = 4096;

    private static final Pattern CHARSET_PARAMETER = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([\\w.:-]+)");
    private static final Pattern CHARSET_DECLARATION = Pattern.compile("(?i)(?:<meta[^>]+charset\\s*=\\s*[\"']?|@charset\\s+[\"'])([\\w.:-]+)");
    private static final Pattern LINKED_URL = Pattern.compile("(?i)(?:\\s(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']|url\\(\\s*[\"']?([^\"')]+)[\"']?\\s*\\))");
    private static final Pattern ABSOLUTE_URL = Pattern.compile("(?i)https?://[^\\s\"'<>()\\\\]+");
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final Pattern VIEWPORT_META = Pattern.compile("(?i)<meta[^>]+name\\s*=\\s*[\"']?viewport\\b[^>]*>");
    private static final Pattern HEAD_OPEN = Pattern.compile("(?i)<head(\\s[^>]*)?>");
    private static final Pattern HTML_OPEN = Pattern.compile("(?i)<html(\\s[^>]*)?>");
    private static final Pattern INNER_WIDTH = Pattern.compile("\\bwindow\\.innerWidth\\b(?!\\s*=[^=])");
    private static final Pattern INNER_HEIGHT = Pattern.compile("\\bwindow\\.innerHeight\\b(?!\\s*=[^=])");

    /**
     * The charset parameter of a Content-Type value, e.g. "text/html; charset=utf-8" gives
     * "utf-8". Null when there is none.
     */
    public static String getCharSet(String contentType) {
        Matcher matcher = CHARSET_PARAMETER.matcher(StringUtils.defaultString(contentType));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The lowercased part before any parameters, e.g. "Text/HTML; charset=utf-8" gives
     * "text/html". Null for an empty value.
     */
    public static String getMimeType(String contentType) {
        String mimeType = StringUtils.trim(StringUtils.substringBefore(contentType, ";"));
        return StringUtils.isEmpty(mimeType) ? null : mimeType.toLowerCase(Locale.ENGLISH);
    }

    /**
     * From a byte order mark, else from a meta or @charset declaration near the start. Null when
     * neither is found.
     */
    public static String detectCharSet(ByteArrayOutputStreamEx stream) {
        if (StreamEx.size(stream) == 0)
            return null;
        byte[] data = stream.getBuf();
        int count = stream.getCount();
        if (startsWith(data, count, 0, 0xEF, 0xBB, 0xBF))
            return StandardCharsets.UTF_8.name();
        if (startsWith(data, count, 0, 0xFE, 0xFF))
            return StandardCharsets.UTF_16BE.name();
        if (startsWith(data, count, 0, 0xFF, 0xFE))
            return StandardCharsets.UTF_16LE.name();

        Matcher matcher = CHARSET_DECLARATION.matcher(getStart(stream));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Sniffs the content by its leading bytes. Null when the type is not recognised.
     */
    public static MimeTypeConstants detectMimeType(ByteArrayOutputStreamEx stream) {
        if (StreamEx.size(stream) == 0)
            return null;
        byte[] data = stream.getBuf();
        int count = stream.getCount();
        if (startsWith(data, count, 0, 0x89, 'P', 'N', 'G'))
            return MimeTypeConstants.PNG;
        if (startsWith(data, count, 0, 'G', 'I', 'F', '8'))
            return MimeTypeConstants.GIF;
        if (startsWith(data, count, 0, 0xFF, 0xD8, 0xFF))
            return MimeTypeConstants.JPEG;
        if (startsWith(data, count, 0, 'B', 'M'))
            return MimeTypeConstants.BMP;
        if (startsWith(data, count, 0, '%', 'P', 'D', 'F'))
            return MimeTypeConstants.PDF;
        if (startsWith(data, count, 0, 0, 0, 1, 0))
            return MimeTypeConstants.ICO;
        if (startsWith(data, count, 0, 0, 1, 0, 0))
            return MimeTypeConstants.TTF;
        if (startsWith(data, count, 0, 'w', 'O', 'F', 'F'))
            return MimeTypeConstants.WOFF;
        if (startsWith(data, count, 0, 'w', 'O', 'F', '2'))
            return MimeTypeConstants.WOFF2;
        if (startsWith(data, count, 4, 'f', 't', 'y', 'p'))
            return MimeTypeConstants.MP4;

        String text = StringUtils.stripStart(StringUtils.removeStart(getStart(stream), "\u00EF\u00BB\u00BF"), null);
        if (StringUtils.startsWithIgnoreCase(text, "<!doctype html") || (StringUtils.startsWith(text, "<") && StringUtils.containsIgnoreCase(text, "<html")))
            return MimeTypeConstants.HTML;
        if (StringUtils.startsWithAny(text, "{", "["))
            return MimeTypeConstants.JSON;
        return null;
    }

    /**
     * Absolute urls of the resources an HTML or CSS response links to (src, href and url()),
     * resolved against baseUrl, without duplicates.
     */
    public static List<String> getUrls(HttpResponse response, String baseUrl) {
        Set<String> urls = new LinkedHashSet<>();
        String body = HttpResponse.getBody(response);
        if (!StringUtils.isEmpty(body)) {
            Matcher matcher = LINKED_URL.matcher(body);
            while (matcher.find()) {
                String url = resolve(baseUrl, matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                if (url != null)
                    urls.add(url);
            }
        }
        return new ArrayList<>(urls);
    }

    /**
     * Every http(s) url written out anywhere in the text, without duplicates.
     */
    public static List<String> getAllUrls(String data) {
        Set<String> urls = new LinkedHashSet<>();
        if (!StringUtils.isEmpty(data)) {
            Matcher matcher = ABSOLUTE_URL.matcher(data);
            while (matcher.find())
                urls.add(matcher.group());
        }
        return new ArrayList<>(urls);
    }

    /**
     * Sets the viewport meta tag to the given size, replacing an existing one. An empty size
     * leaves the html unchanged.
     */
    public static String injectViewPort(String html, SizeEx size) {
        if (html == null || SizeEx.isEmpty(size))
            return html;
        String meta = String.format(Locale.ENGLISH, "<meta name=\"viewport\" content=\"width=%d, height=%d\">", size.w, size.h);
        Matcher matcher = VIEWPORT_META.matcher(html);
        if (matcher.find())
            return html.substring(0, matcher.start()) + meta + html.substring(matcher.end());
        return injectIntoHead(html, meta);
    }

    /**
     * Adds the script at the end of the document, so it runs after, and can override, the page's
     * own scripts.
     */
    public static String injectJs(String html, String js) {
        if (html == null || StringUtils.isEmpty(js))
            return html;
        String script = "<script type=\"text/javascript\">" + js + "</script>";
        int position = StringUtils.lastIndexOfIgnoreCase(html, "</body>");
        if (position == -1)
            position = StringUtils.lastIndexOfIgnoreCase(html, "</html>");
        if (position == -1)
            return html + script;
        return html.substring(0, position) + script + html.substring(position);
    }

    /**
     * Declares the font face from url and makes it the body font unless the page's own styles set
     * another.
     */
    public static String injectFont(String html, String fontFamily, String url) {
        if (html == null)
            return null;
        String style = String.format(Locale.ENGLISH, "<style>@font-face { font-family: '%s'; src: url('%s'); } body { font-family: '%s'; }</style>", fontFamily, url, fontFamily);
        return injectIntoHead(html, style);
    }

    /**
     * Replaces reads of window.innerWidth and window.innerHeight with the viewport size, for pages
     * and scripts that measure the window before it has its final size. An empty size leaves the
     * data unchanged.
     */
    public static String injectJsWorkarounds(String data, SizeEx size) {
        if (data == null || SizeEx.isEmpty(size))
            return data;
        data = INNER_WIDTH.matcher(data).replaceAll(String.valueOf(size.w));
        return INNER_HEIGHT.matcher(data).replaceAll(String.valueOf(size.h));
    }

    /**
     * Right after the opening head tag, else after the opening html tag, else at the start.
     */
    private static String injectIntoHead(String html, String tag) {
        Matcher matcher = HEAD_OPEN.matcher(html);
        if (!matcher.find()) {
            matcher = HTML_OPEN.matcher(html);
            if (!matcher.find())
                return tag + html;
        }
        return html.substring(0, matcher.end()) + tag + html.substring(matcher.end());
    }

    /**
     * Urls with a scheme are kept only for http, https and data; relative ones are resolved
     * against baseUrl. Null for anything else or an unparsable url.
     */
    private static String resolve(String baseUrl, String url) {
        url = StringUtils.replace(StringUtils.trim(url), "&amp;", "&");
        if (StringUtils.isEmpty(url) || url.startsWith("#"))
            return null;
        if (SCHEME.matcher(url).find())
            return StringUtils.startsWithAny(url.toLowerCase(Locale.ENGLISH), "http:", "https:", "data:") ? url : null;
        try {
            return new URI(baseUrl + "/").resolve(url).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String getStart(ByteArrayOutputStreamEx stream) {
        return new String(stream.getBuf(), 0, Math.min(stream.getCount(), SNIFF_LENGTH), StandardCharsets.ISO_8859_1);
    }

    private static boolean startsWith(byte[] data, int count, int offset, int... magic) {
        if (count < offset + magic.length)
            return false;
        for (int i = 0; i < magic.length; i++) {
            if ((data[offset + i] & 0xFF) != magic[i])
                return false;
        }
        return true;
    }
}
