/*
 * Builds a multipart/form-data body from the text fields of getParams and the files of
 * getFileParts, with every part separated by one boundary that getBodyContentType also announces.
 * getFileParts returns null here, so a plain instance sends fields only; subclasses override it to
 * add files. The raw NetworkResponse is passed to the listener unparsed, with cache headers read
 * from the response.
 */
package com.renvodor.common.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the fields of getParams() and the files of getFileParts(), which
 * callers override. The listener gets the server's raw response.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed once per instance, so the header from getBodyContentType and the delimiters written by
     * getBody always match.
     */
    private final String boundary = "----Boundary" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    /** One file to upload: its name, its bytes and its MIME type. */
    public static class FilePart {
        final String fileName;
        final byte[] content;
        final String mimeType;

        public FilePart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected Map<String, FilePart> getFileParts() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> field : params.entrySet()) {
                    // Each field part is the delimiter line, a Content-Disposition line naming the
                    // field, a blank line, then the value and CRLF.
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
                }
            }
            Map<String, FilePart> files = getFileParts();
            if (files != null) {
                for (Map.Entry<String, FilePart> file : files.entrySet()) {
                    FilePart part = file.getValue();
                    // File parts add a filename to the disposition and their own Content-Type
                    // line, falling back to application/octet-stream when mimeType is null.
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                            + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: "
                            + (part.mimeType == null ? "application/octet-stream" : part.mimeType) + "\r\n\r\n");
                    body.write(part.content);
                    write(body, "\r\n");
                }
            }
            // The closing delimiter carries a trailing "--" and is written even with no parts, so
            // an empty request still yields a valid terminated body.
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException | AuthFailureError e) {
            // An AuthFailureError from getParams or a write failure gives a null body instead of a
            // partial one.
            return null;
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
