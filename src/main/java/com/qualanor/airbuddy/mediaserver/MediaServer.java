package com.qualanor.airbuddy.mediaserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.log.DebugLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediaServer extends NanoHTTPD {
	public static final List<String>			indexFiles		= new IndexFileNames();
	/**
	 * Maps lowercase file extensions to MIME types; only getMimeTypeForFile reads it.
	 */
	private static final Map<String, String>	mimeTypes		= new MimeTypeTable();
	/**
	 * Maps a key path to its source URI, and (next line) to the caller-supplied MIME type; static,
	 * so all MediaServer instances share them, and registerUri keeps at most one entry in each.
	 */
	private static ConcurrentHashMap<String, String>		uriByKey		= new ConcurrentHashMap<String, String>();
	private static ConcurrentHashMap<String, String>		mimeByKey		= new ConcurrentHashMap<String, String>();
	/**
	 * Source URLs that toRedirectUrl has encoded; serveRequest proxies a /redirect/ path only when
	 * its decoded URL is in here. Entries are only ever added.
	 */
	private static final Set<String>			redirectSources	= Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	Context				context;
	private final boolean	logHeaders;
	final String		tag				= "MediaServer";

	public MediaServer(Context context_, int port, boolean logHeaders) {
		super(port);
		this.context = context_;
		this.logHeaders = logHeaders;
	}

	public String buildUrl(String uri, String mime) {
		String key = registerUri(uri, mime);
		return key == null ? null : ("http://" + NetworkUtils.getLocalIpAddress() + ":" + getListeningPort()) + key;
	}

	/**
	 * A URL that already contains the local IP is returned as is. Any other URL becomes /redirect/
	 * on this server plus the URL's UTF-8 URL encoding, and is remembered so serveRequest will
	 * accept it. The result is null only if UTF-8 encoding is reported unsupported.
	 */
	public String toRedirectUrl(String sourceUrl) {
		String localIP = NetworkUtils.getLocalIpAddress();
		String redirectUrl = sourceUrl;
		if (!sourceUrl.contains(localIP)) {
			redirectUrl = "http://" + localIP + ":" + getListeningPort() + "/redirect/";
			try {
				redirectUrl += URLEncoder.encode(sourceUrl, "UTF-8");
				redirectSources.add(sourceUrl);
			} catch (UnsupportedEncodingException e) {
				redirectUrl = null;
			}
		}
		return redirectUrl;
	}

	private String registerUri(String uri_, String mime_) {
		String keyPath = null;
		if (uri_.startsWith("content://") || uri_.startsWith("file://")) {
			clearRegistry();
			keyPath = "/22s/33s/" + new Random().nextLong() + NetworkUtils.sha1Hex(uri_);
			uriByKey.put(keyPath, uri_);
			mimeByKey.put(keyPath, mime_);
			DebugLog.logFiltered(tag, "key=" + keyPath);
			DebugLog.logFiltered(tag, "uri=" + uri_);
			DebugLog.logFiltered(tag, "mime=" + mime_);
		}
		return keyPath;
	}

	private String getUri(String keyPath_) {
		return uriByKey.get(keyPath_);
	}

	private void clearRegistry() {
		uriByKey.clear();
		mimeByKey.clear();
	}

	private String getMimeType(String keyPath_) {
		return mimeByKey.get(keyPath_);
	}

	@Override
	public Response serve(IHTTPSession session) {
		Map<String, String> header = session.getHeaders();
		Map parms = session.getParms();
		String uri = session.getUri();
		if (!logHeaders) {
			Iterator<String> iter = header.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
			}
			iter = parms.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
			}
		}
		// Full header and parameter logging happens only with debug logging on.
		if (DebugLog.isDebugEnabled()) {
			logRequest(session);
		}

		// Handlers receive a read-only view of the header map and read its keys in lowercase, e.g.
		// "range" and "if-none-match".
		return serveRequest(session, Collections.unmodifiableMap(header), uri);
	}

	private void logRequest(IHTTPSession session) {
		Map<String, String> header = session.getHeaders();
		Map parms = session.getParms();
		String uri = session.getUri();
		DebugLog.logFiltered(tag, session.getMethod() + " " + "'" + uri + "' ");

		Iterator<String> iter = header.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			DebugLog.logFiltered(tag, "  HDR: '" + key + "' = '" + header.get(key) + "'");
		}

		iter = parms.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			DebugLog.logFiltered(tag, "  PRM: '" + key + "' = '" + parms.get(key) + "'");
		}
	}

	/**
	 * A file URI yields its path directly; any other URI is queried through the given context for
	 * the DATA column of its first row. The cursor is closed on every path, including the early
	 * return from inside the try.
	 */
	public String resolveFilePath(Context context, Uri fileUri) {
		String filePath = null;
		Cursor cursor = null;
		if (fileUri.getScheme().contentEquals("file")) {
			filePath = fileUri.getPath();
		} else {
			try {
				String[] projection = { MediaStore.Files.FileColumns.DATA };
				cursor = context.getContentResolver().query(fileUri,
				        projection, null, null, null);
				// No row or no path column leaves null, so the content is streamed from its URI.
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
					if (column_index != -1) {
						return cursor.getString(column_index);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return filePath;
	}

	/**
	 * The request path itself is the registry key, so only the exact path returned by buildUrl
	 * matches; a miss falls through to the /redirect/ check and then to 404.
	 */
	private Response serveRequest(IHTTPSession session, Map<String,String> header, String uri) {
	
		Response res;
		String sourceUri = getUri(uri);
		String mime = getMimeType(uri);
		DebugLog.logFiltered(tag, "key=" + uri);
		DebugLog.logFiltered(tag, "uri=" + sourceUri);
		DebugLog.logFiltered(tag, "mime_type=" + mime);
		if (sourceUri == null) {
			if (uri.startsWith("/redirect/")) {
				String enUrl = uri.replace("/redirect/", "");
				String url = null;
				try {
					url = URLDecoder.decode(enUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
				}
				// Any URL that toRedirectUrl did not register is refused with 404 instead of being
				// fetched.
				if (url == null || !redirectSources.contains(url)) {
					return newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
				}
				res = proxyRequest(session.getMethod(), header, url);
			} else {
				res = newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
			}
		} else {
			sourceUri = sourceUri.trim().replace(File.separatorChar, '/');

			if (sourceUri.indexOf('?') >= 0) {
				sourceUri = sourceUri.substring(0, sourceUri.indexOf('?'));
			}

			// When a path is found, the file is served with an etag and range lengths based on its
			// size; without one, the content is streamed through the resolver.
			String file_name = resolveFilePath(context, Uri.parse(sourceUri));
			DebugLog.logFiltered(tag, "file_name=" + file_name);
			if (file_name != null) {
				File file = new File(file_name);
				String mimeTypeForFile = getMimeTypeForFile(file_name);
				DebugLog.logFiltered(tag, "Found mimeTypeForFile=" + mimeTypeForFile);
				// MIME choice: the extension table wins, then the MIME registered with the URI,
				// then application/octet-stream; e.g. "clip.xyz" registered as video/mp4 is sent
				// as video/mp4.
				if (mimeTypeForFile == null && mime == null) {
					mimeTypeForFile = "application/octet-stream";
				}
				if (mimeTypeForFile == null && mime != null) {
					mimeTypeForFile = mime;
				}
				DebugLog.logFiltered(tag, "Using mimeTypeForFile=" + mimeTypeForFile);
				res = serveFileRange(sourceUri, header, file, mimeTypeForFile);
			} else {
				DebugLog.logFiltered(tag, "Serving URI: " + sourceUri);
				Uri requestedUri = Uri.parse(sourceUri);
				// This branch uses the resolver's type; the registered MIME is not consulted here.
				String mimeTypeForFile = context.getContentResolver().getType(requestedUri);
				res = serveUri(requestedUri, header, mimeTypeForFile);
			}
			if (res != null) {
				DebugLog.logFiltered(tag, "RSP Status: " + res.getStatus().toString());
			}
			// Falls back to 404 if neither handler produced a response.
			if (res == null) {
				res = newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
			}
		}
		return res;
	}

	/**
	 * Answers a Range request with 206 and the requested slice, otherwise 200 with the whole file
	 * or 304 when If-None-Match equals the etag. Only "bytes=start-end" with a start is parsed.
	 * For a 1000-byte file, "bytes=100-199" gives startFrom 100, endAt 199, 100 bytes and "bytes
	 * 100-199/1000". With "bytes=100-", startFrom is set before the empty end fails to parse, so
	 * endAt stays -1 and is clamped to 999. In "bytes=-500" the minus sits at index 0, so nothing
	 * is parsed and the whole file goes out as 206.
	 */
	Response serveFileRange(String uri_, Map<String,String> header, File file, String mime) {
		Response res;
		try {
			// Support (simple) skipping:
			String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
			long startFrom = 0;
			long endAt = -1;
			String range = header.get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					try {
						if (minus > 0) {
							startFrom = Long.parseLong(range.substring(0, minus));
							endAt = Long.parseLong(range.substring(minus + 1));
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			// Change return code and add Content-Range header when skipping is
			// requested
			long fileLen = file.length();
			// Any Range header, even one that failed to parse, takes the 206 path with startFrom
			// left at 0.
			if (range != null && startFrom >= 0) {
				// A start at or past the end gets 416 with an empty body.
				if (startFrom >= fileLen) {
					res = newTextResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
					res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
					res.addHeader("ETag", etag);
				} else {
					if (endAt < 0 || endAt >= fileLen) {
						endAt = fileLen - 1;
					}
					long newLen = endAt - startFrom + 1;
					// A reversed range such as "bytes=500-100" leaves endAt below startFrom, so
					// the length is clamped to 0 instead of going negative.
					if (newLen < 0) {
						newLen = 0;
					}
					final long dataLen = newLen;
					// RangeInputStream reports dataLen from available(), and newResponse uses that
					// as the fixed body length, so after skipping to startFrom only the slice is
					// sent.
					FileInputStream fis = new RangeInputStream(this, file, dataLen);
					fis.skip(startFrom);
					res = newResponse(Status.PARTIAL_CONTENT, mime, fis);
					res.addHeader("Content-Length", "" + dataLen);
					res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
					res.addHeader("ETag", etag);
				}
			} else {
				// A matching If-None-Match gets 304 with an empty body.
				if (etag.equals(header.get("if-none-match")))
					res = newTextResponse(Status.NOT_MODIFIED, mime, "");
				else {
					res = newResponse(Status.OK, mime, new FileInputStream(file));
					res.addHeader("Content-Length", "" + fileLen);
					res.addHeader("ETag", etag);
				}
			}
		} catch (IOException ioe) {
			// Any read failure is reported and answered with 403.
			DebugLog.logFiltered(tag, "Failed");
			ErrorReporter.reportError(ioe, "");
			res = newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
		}
		return res;
	}

	/**
	 * Opens the content read-only through the resolver; any failure is reported and yields null,
	 * which serveUri turns into 404.
	 */
	InputStream openUriStream(Uri uri) {
		InputStream streamIn;
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fd = pfd.getFileDescriptor();
			streamIn = new FileInputStream(fd);
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, uri.toString());
			streamIn = null;
		}
		return streamIn;
	}

	/**
	 * The size that the content's provider gives, 0 when it can't be opened.
	 */
	long getContentLength(Uri uri) {
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			// getStatSize gives -1 when the descriptor is not a regular file. With 0 or -1, every
			// Range request in serveUri lands in the 416 branch.
			long length = pfd.getStatSize();
			pfd.close();
			return length;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Follows the range and etag rules of serveFileRange, but the length comes from
	 * getContentLength and the etag hashes the URI string plus that length. Each body stream comes
	 * from openUriStream, and a failed open is answered with 404.
	 */
	Response serveUri(Uri uri, Map<String,String> header, String mime) {
		Response res;
		try {
			// Support (simple) skipping:
			long fileLen = getContentLength(uri);
			String etag = Integer.toHexString((uri.toString() + fileLen).hashCode());
			long startFrom = 0;
			long endAt = -1;
			String range = header.get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					try {
						if (minus > 0) {
							startFrom = Long.parseLong(range.substring(0, minus));
							endAt = Long.parseLong(range.substring(minus + 1));
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}
			// Change return code and add Content-Range header when skipping is
			// requested
			if (range != null && startFrom >= 0) {
				if (startFrom >= fileLen) {
					res = newTextResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
					res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
					res.addHeader("ETag", etag);
				} else {
					if (endAt < 0 || endAt >= fileLen) {
						endAt = fileLen - 1;
					}
					long newLen = endAt - startFrom + 1;
					if (newLen < 0) {
						newLen = 0;
					}
					final long dataLen = newLen;
					InputStream fis = openUriStream(uri);
					if (fis == null) {
						res = newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
					} else {
						// Skipping positions the stream at the range start; the Content-Length
						// header carries dataLen.
						fis.skip(startFrom);
						res = newResponse(Status.PARTIAL_CONTENT, mime, fis);
						res.addHeader("Content-Length", "" + dataLen);
						res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
						res.addHeader("ETag", etag);
					}
				}
			} else {
				if (etag.equals(header.get("if-none-match")))
					res = newTextResponse(Status.NOT_MODIFIED, mime, "");
				else {
					InputStream fis = openUriStream(uri);
					if (fis == null) {
						res = newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
					} else {
						res = newResponse(Status.OK, mime, fis);
						res.addHeader("Content-Length", "" + fileLen);
						res.addHeader("ETag", etag);
					}
				}
			}
		} catch (IOException ioe) {
			res = newTextResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
		}
		return res;
	}

	/**
	 * Looks up the text after the last dot, lowercased, e.g. "/sdcard/A.MP3" gives "mp3". No dot
	 * or an unknown extension gives null; a dot only in a directory name, as in "/a.b/file",
	 * yields the key "b/file".
	 */
	public static String getMimeTypeForFile(String file_name_) {
		String mime = null;
		int dot = file_name_.lastIndexOf('.');
		if (dot >= 0) {
			mime = mimeTypes.get(file_name_.substring(dot + 1).toLowerCase());
		}
		if (mime == null) {
			return null;
		}
		return mime;
	}

	/**
	 * The fixed body length is taken from the stream's available(), which is why ranged file
	 * responses use RangeInputStream. Every response advertises byte-range support.
	 */
	private Response newResponse(Status status_, String mimeType_, InputStream data_) throws IOException {
		Response res = newFixedLengthResponse(status_, mimeType_, data_, data_.available());
		res.addHeader("Accept-Ranges", "bytes");
		return res;
	}

	/**
	 * Text counterpart of newResponse, also advertising byte ranges.
	 */
	private Response newTextResponse(Status status_, String mimeType_, String data_) {
		Response res = newFixedLengthResponse(status_, mimeType_, data_);
		res.addHeader("Accept-Ranges", "bytes");
		return res;
	}

	/**
	 * Relays the request to url and streams the upstream body back chunked with status 200. Client
	 * headers are copied except Host, with the client-IP headers replaced by this device's IP. A
	 * getcontentFeatures.dlna.org header turns on the DLNA headers added at the end. A malformed
	 * URL or any exception, including the IOException HttpURLConnection throws when reading a 4xx
	 * or 5xx body, gives 404.
	 */
	Response proxyRequest(final Method reqMethod, final Map<String,String> header_, final String url) {
		URL requestUrl;
		try {
			requestUrl = new URL(url);
		} catch (MalformedURLException e) {
			return newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) requestUrl.openConnection();
			boolean isDlnaMode = false;
			String clientIp = NetworkUtils.getLocalIpAddress();
			for (Map.Entry<String, String> entry : header_.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key != null) {
					if (key.equalsIgnoreCase("getcontentFeatures.dlna.org")) {
						isDlnaMode = true;
					} else if (key.equalsIgnoreCase("http-client-ip")) {
						value = clientIp;
					} else if (key.equalsIgnoreCase("remote-addr")) {
						value = clientIp;
					} else if (key.equalsIgnoreCase("host")) {
						continue;
					}
					conn.setRequestProperty(key, value);
				}
			}
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod(reqMethod.toString());
			conn.setUseCaches(false);
			// Set after the copy loop, so it replaces any Accept header the client sent.
			conn.setRequestProperty("Accept", "*/*");
			conn.connect();
			String contentType = conn.getHeaderField("Content-Type");
			if (contentType != null) {
				contentType = contentType.toLowerCase();
			}
			Response res = newChunkedResponse(Status.OK, contentType, conn.getInputStream());
			// Copies upstream headers except Content-Type, which the response already carries in
			// lowercase. The status line's null key is skipped, and getHeaderField keeps only the
			// last value of a repeated header.
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
				String key = entry.getKey();
				String value = conn.getHeaderField(key);
				if (key != null) {
					if (!key.equalsIgnoreCase("content-type")) {
						res.addHeader(key, value);
					}
				}
			}
			// Marks the relayed content as not cacheable, after the upstream headers have been
			// copied.
			res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			res.addHeader("Pragma", "no-cache");
			res.addHeader("Expires", "0");
			// DLNA headers
			if (isDlnaMode && contentType != null) {
				// In DLNA mode only image and video types get fixed DLNA feature and transfer-mode
				// headers; other types get none.
				if (contentType.contains("image/")) {
					res.addHeader("ContentFeatures.DLNA.ORG", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORGG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=00f0000000000000");
					res.addHeader("TransferMode.DLNA.ORG", "Interactive");
				} else if (contentType.contains("video/")) {
					res.addHeader("ContentFeatures.DLNA.ORG", "DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC");
					res.addHeader("TransferMode.DLNA.ORG", "Streaming");
				}
			}
			return res;
		} catch (Exception e1) {
			return newTextResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
		}
	}
}
