/*
 * Fetches the body of a URL as a UTF-8 string, with the inner Request class building that URL from
 * a base plus key=value query pairs.
 */
package de.allezo.io.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;

public class NetIO {
    private static final String ENCODING = "UTF-8";

    public String getResponse(Request r) throws UnknownHostException, IOException {
        URL url = new URL(r.getRequest());

        InputStream is = url.openStream();
        StringWriter sw = new StringWriter();
        IOUtils.copy(is, sw, ENCODING);
        is.close();
        return sw.toString();
    }

    protected class Request {
        private final String requestString;
        private String args;

        public Request(String baseURL) {
            requestString = baseURL;
            args = "";
        }

        public String getRequest() {
            return requestString + (args.isEmpty() ? "" : "?" + args);
        }

        /**
         * Pairs are joined with '&', and getRequest adds '?' only once a pair exists. Example: new
         * Request(b).add("a","1").add("c","2") yields b?a=1&c=2; returning this allows chaining.
         */
        public Request add(String key, String value) {
            if (!args.isEmpty())
                args += "&";
            args += key + "=" + value;
            return this;
        }
    }

}
