/*
 * Builds a multipart/form-data body by hand for Volley and passes the raw NetworkResponse to the
 * listener. getBody writes one text part per entry of getParams(), then one file part per entry of
 * getByteData(), and ends with the closing boundary. getBodyContentType announces that same
 * boundary so the server can split the body. Text pieces are encoded as UTF-8, while file bytes
 * are copied unchanged. The reply is not parsed: parseNetworkResponse wraps it whole with its
 * cache headers, and deliverResponse hands it to the listener.
 */
package cyvodor.webschool.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the text parts come from getParams(), the file parts from
 * getByteData() (the key is the part name).
 */
public abstract class VolleyMultipartRequest extends com.android.volley.Request<NetworkResponse> {

    /**
     * Fixed when the request is built, so the Content-Type header and every delimiter in the body
     * use the same string.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Null means no file parts. Subclasses return a map from part name to DataPart, and getBody
     * calls this each time Volley asks for the body.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a delimiter line, a Content-Disposition header naming the
                    // field, a blank line, then the value and a CRLF. Keys and values are written
                    // as they are.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // File parts add the filename to the header and declare the generic
                    // application/octet-stream type, whatever the file is.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    out.write(entry.getValue().getContent());
                    // The CRLF ends the part's bytes before the next delimiter or the closing
                    // line.
                    write(out, "\r\n");
                }
            }
            // The trailing "--" marks the end of the body. It is written even when both maps are
            // null, so an empty form is this single line.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * Holds one file part as a filename and a byte array. The array is stored as given, not
     * copied.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
