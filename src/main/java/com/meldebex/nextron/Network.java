/*
 * Mirrors Android's Network: the route MainActivity.wifi() hands to open(), which here is the
 * machine's default route through java.net.
 */
package com.meldebex.nextron;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class Network { URLConnection openConnection(URL url) throws IOException { return url.openConnection(); } }
