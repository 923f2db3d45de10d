/*
 * Sends a form-encoded POST and returns the response as a string. Every outcome comes back as
 * text: the last line of the body on HTTP 200, "failed" on any other status, "Invalid URL: " plus
 * the path for a malformed URL, or the exception's text on an I/O error. The result is also kept
 * in a field that each call overwrites.
 */
package proteus.android.partnerx;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPURLConnection {

    /**
     * Shared by all calls on this instance, so concurrent calls overwrite each other's result.
     */
    String response = "";
    URL url;
    HttpURLConnection httpCon;

    public String ServerData(String path, HashMap<String, String> param) {
        try {
            url = null;
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
                Log.e("AppUtil", "URL Connection Error: "
                        + path, e);
                response = "Invalid URL: " + path;
                return response;
            }

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> entry : param.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                // Both key and value are UTF-8 URL-encoded, and a null value becomes the text
                // "null". For example, a="x y" and b="1" give "a=x+y&b=1", in HashMap iteration
                // order.
                postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // The encoded text is plain ASCII, so getBytes() gives the same bytes in any charset.
            byte[] postDataBytes = postData.toString().getBytes();

            httpCon = (HttpURLConnection) url.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            // Reads time out after 10 seconds, and connecting after 60 seconds.
            httpCon.setReadTimeout(10000);
            httpCon.setConnectTimeout(60000);
            // Fixed-length streaming must state the exact body size and be set before connect;
            // writing a different number of bytes fails.
            httpCon.setFixedLengthStreamingMode(postDataBytes.length);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httpCon.connect();
            OutputStream os = httpCon.getOutputStream();
            os.write(postDataBytes);
            os.close();

            if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(httpCon.getInputStream()));
                String line;

                // Only the last line of the body is kept; an empty body returns ""
                response = "";
                while ((line = reader.readLine()) != null) {
                    response = line;
                }
                reader.close();

            } else {

                response = "failed";

            }

        } catch (IOException e) {
            Log.e("AppUtil", "" + e);
            response = e.toString();
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
        return response;
    }

}
