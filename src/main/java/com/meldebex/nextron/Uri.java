/*
 * Wraps java.net.URI to give a path getter and a query lookup by decoded name; URI.create throws
 * IllegalArgumentException on malformed input.
 */
package com.meldebex.nextron;

import java.net.URI;
import java.net.URLDecoder;

class Uri {

    final URI u;

    Uri(String raw) {
        this.u = URI.create(raw);
    }

    static Uri parse(String raw) {
        return new Uri(raw);
    }

    String getPath() {
        return u.getPath();
    }

    /**
     * Splits the raw query on & and each part at its first =. It returns the first decoded match,
     * an empty string for a bare key, and null when the name is absent or there is no query.
     */
    String getQueryParameter(String name) {
        var q = u.getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            String[] kv = part.split("=", 2);
            try {
                String key = URLDecoder.decode(kv[0], "UTF-8");
                if (key.equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return u.toString();
    }
}
