package com.baidu.fengchao.stargate.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Immutable description of a service, a registry or a provider address.
 * <p>
 * String form: <code>protocol://[user:password@]host:port/path?k=v&amp;...</code>. Parameters are
 * kept sorted by key and their keys and values are URL-encoded in the string form, so the full
 * string of equal URIs is the same and holds no comma.
 */
public final class URI {

    /**
     * Null when the parsed string had no "://".
     */
    private final String protocol;

    private final String username;

    private final String password;

    private final String host;

    /**
     * 0 when the string gave no port, or an empty one after ':'.
     */
    private final int port;

    /**
     * Stored without its leading '/'; null when absent or empty.
     */
    private final String path;

    /** A TreeMap, so the order survives any serializer. */
    private final TreeMap<String, String> parameters;

    /** Built once: CallbackManager keys a weak map by this string, so it lives as long as the URI. */
    private transient String identity;

    /**
     * Keeps the given map without copying it; every caller passes a map nobody else holds, so the
     * instance cannot change afterwards.
     */
    private URI(String protocol, String username, String password, String host, int port, String path,
            TreeMap<String, String> parameters) {
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Parses the string form; the "protocol://" part is optional.
     */
    public static URI valueOf(String uri) {
        // Null or blank input is rejected rather than parsed as an empty host.
        if (uri == null || uri.trim().length() == 0) {
            throw new IllegalArgumentException("uri is empty");
        }
        String rest = uri.trim();
        TreeMap<String, String> params = new TreeMap<String, String>();
        // The query is cut at the first '?' before anything else, so a '/', '@' or ':' inside
        // parameter values cannot confuse the later splits.
        int i = rest.indexOf('?');
        if (i >= 0) {
            for (String pair : rest.substring(i + 1).split("&")) {
                // Empty pairs, as from "a=1&&b=2" or a trailing '&', are skipped.
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // A key without '=' gets the empty value. Keys and values are URL-decoded, and a
                // repeated key keeps its last value. Example: "?a=1+2&b" gives {a="1 2", b=""}.
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.put(decode(key), decode(value));
            }
            rest = rest.substring(0, i);
        }
        String protocol = null;
        // Without "://" the protocol stays null, and the whole rest is read as address and path.
        i = rest.indexOf("://");
        if (i >= 0) {
            protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
        }
        String path = null;
        // The first '/' after the protocol ends the address, and the path keeps everything after
        // it, later slashes included; "h:1/a/b" gives path "a/b".
        i = rest.indexOf('/');
        if (i >= 0) {
            path = rest.substring(i + 1);
            rest = rest.substring(0, i);
        }
        String username = null;
        String password = null;
        // The last '@' splits user info from the address, so the user info may itself hold '@'.
        // Within it the first ':' separates username from password, and with no ':' the password
        // stays null.
        i = rest.lastIndexOf('@');
        if (i >= 0) {
            String userInfo = rest.substring(0, i);
            rest = rest.substring(i + 1);
            int colon = userInfo.indexOf(':');
            username = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
            password = colon >= 0 ? userInfo.substring(colon + 1) : null;
        }
        String host = rest;
        int port = 0;
        // The last ':' splits host and port. With no ':' the whole rest is the host and the port
        // is 0, "h:" also gives port 0, and a non-number such as "h:x" fails.
        i = rest.lastIndexOf(':');
        if (i >= 0) {
            host = rest.substring(0, i);
            String portText = rest.substring(i + 1);
            if (portText.length() > 0) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port in uri " + uri, e);
                }
            }
        }
        // An empty path, as in "h:1/", is stored as null so that the identity string does not end
        // in '/'.
        return new URI(protocol, username, password, host, port, emptyToNull(path), params);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    /**
     * host:port
     */
    public String getAddress() {
        // Always includes the port, so a URI parsed without one reads as "host:0".
        return host + ":" + port;
    }

    public Map<String, String> getParameters() {
        // A read-only view over the map itself; the map is never changed after construction, so
        // the view stays fixed.
        return Collections.unmodifiableMap(parameters);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public String getParameter(String key, String defaultValue) {
        // An empty value counts as missing, so "timeout=" returns defaultValue.
        String value = parameters.get(key);
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public int getParameter(String key, int defaultValue) {
        String value = getParameter(key, (String) null);
        // A missing or empty value gives defaultValue. Any other text that is not an int after
        // trimming throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getParameter(String key, long defaultValue) {
        String value = getParameter(key, (String) null);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * A comma separated value as an array.
     */
    public String[] getParameter(String key, String[] defaultValue) {
        String value = getParameter(key, (String) null);
        // Splits on commas together with any surrounding whitespace, so " a , b " gives ["a","b"];
        // a blank value gives defaultValue.
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim().split("\\s*,\\s*");
    }

    /**
     * Reads "method.key" first, then "key".
     */
    public String getMethodParameter(String method, String key, String defaultValue) {
        // An empty "method.key" value also falls back to the plain key.
        String value = getParameter(method + "." + key, (String) null);
        return value == null ? getParameter(key, defaultValue) : value;
    }

    public int getMethodParameter(String method, String key, int defaultValue) {
        String value = getMethodParameter(method, key, (String) null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getMethodParameter(String method, String key, long defaultValue) {
        String value = getMethodParameter(method, key, (String) null);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * interface:version:group, the name of the service node in the registry.
     */
    public String getServiceKey() {
        // Missing parts become empty; interface com.x.Foo with version 1.0 and no group gives
        // "com.x.Foo:1.0:".
        return getParameter("interface", "") + ":" + getParameter("version", "") + ":"
                + getParameter("group", "");
    }

    public String getServiceName() {
        return getParameter("interface");
    }

    /**
     * A new URI holding these parameters as well; null values are dropped.
     */
    public URI addParameters(Map<String, String> params) {
        // The copy leaves this instance unchanged; a key present in both maps takes the new value.
        TreeMap<String, String> merged = new TreeMap<String, String>(parameters);
        putAll(merged, params);
        return new URI(protocol, username, password, host, port, path, merged);
    }

    /**
     * The string form without parameters.
     */
    public String toIdentityString() {
        // Every field read here is final, so the cached string stays correct, and threads racing
        // past this check build equal strings.
        if (identity != null) {
            return identity;
        }
        StringBuilder buf = new StringBuilder();
        if (protocol != null) {
            buf.append(protocol).append("://");
        }
        // Username and password are written as they are, without encoding, and a password is
        // written only after a username.
        if (username != null) {
            buf.append(username);
            if (password != null) {
                buf.append(':').append(password);
            }
            buf.append('@');
        }
        // The port is always written, so "h" parses to host h with port 0 and prints as "h:0".
        buf.append(getAddress());
        if (path != null) {
            buf.append('/').append(path);
        }
        identity = buf.toString();
        return identity;
    }

    public String toFullString() {
        StringBuilder buf = new StringBuilder(toIdentityString());
        boolean first = true;
        // TreeMap iterates in key order, so parsing "?b=2&a=1" and printing it gives "?a=1&b=2".
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            buf.append(first ? '?' : '&');
            first = false;
            // URLEncoder turns a space into '+', which decode turns back, so parameters round-trip
            // through valueOf.
            buf.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return toFullString();
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing full strings makes the order in which parameters were given irrelevant. It
        // also makes a URI parsed from "h" equal to one parsed from "h:0", since both print "h:0".
        return obj instanceof URI && toFullString().equals(((URI) obj).toFullString());
    }

    @Override
    public int hashCode() {
        return toFullString().hashCode();
    }

    private static void putAll(Map<String, String> target, Map<String, String> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null keys are skipped because a TreeMap with natural ordering rejects them, and null
            // values because URL-encoding in toFullString could not write them.
            if (entry.getKey() != null && entry.getValue() != null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private static String encode(String s) {
        try {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a URI from a protocol, host and port, or from "host:port/path".
     */
    public static class Builder {

        private final String protocol;

        private String username;

        private String password;

        private final String host;

        private final int port;

        private final String path;

        /**
         * A TreeMap like the URI's own, so param and putAll keep null keys out of it.
         */
        private final Map<String, String> params = new TreeMap<String, String>();

        public Builder(String protocol, String host, int port) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
            // This constructor gives no path.
            this.path = null;
        }

        /**
         * @param address host:port/path, with an optional "protocol://" and "?k=v" part
         */
        public Builder(String address) {
            // Parsing goes through valueOf, so the same rules and failures apply to address.
            URI uri = valueOf(address);
            this.protocol = uri.protocol;
            this.username = uri.username;
            this.password = uri.password;
            this.host = uri.host;
            this.port = uri.port;
            this.path = uri.path;
            // Copied into the builder's own map, so later param calls leave the parsed URI alone.
            this.params.putAll(uri.parameters);
        }

        /**
         * Entries with a null value are dropped.
         */
        public Builder params(Map<String, String> params) {
            putAll(this.params, params);
            return this;
        }

        public Builder param(String key, String value) {
            // A null key or value is ignored silently rather than failing.
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public URI build() {
            // The map is copied, so one builder can keep adding parameters and build further URIs
            // without changing those already built.
            return new URI(protocol, username, password, host, port, path, new TreeMap<String, String>(params));
        }
    }
}
