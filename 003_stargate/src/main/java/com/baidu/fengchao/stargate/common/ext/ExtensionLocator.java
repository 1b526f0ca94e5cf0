/*
 * Maps short names to implementations of one extension interface, with one locator per interface
 * kept in a static registry. The first hasExtension or getExtension call reads every matching
 * META-INF/stargate file through the context class loader. getExtension then loads the named
 * class, checks that it implements the interface, builds it with its no-argument constructor and
 * keeps that instance. Both methods synchronize on the locator, which guards the lazily filled
 * name table and the instance cache.
 */
package com.baidu.fengchao.stargate.common.ext;

import com.baidu.fengchao.stargate.common.exceptions.StarException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the named implementations of an extension interface. They are listed in the classpath
 * files <code>META-INF/stargate/&lt;interface FQCN&gt;</code>, one <code>name=implementation FQCN</code>
 * a line ('#' starts a comment). Each name gets one instance, built on first use and shared by
 * every caller.
 *
 * @param <T> the extension interface
 */
public class ExtensionLocator<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ExtensionLocator.class);

    private static final String PREFIX = "META-INF/stargate/";

    /**
     * Shared by all threads, with one entry per interface class that is never removed.
     */
    private static final ConcurrentMap<Class<?>, ExtensionLocator<?>> LOCATORS =
            new ConcurrentHashMap<Class<?>, ExtensionLocator<?>>();

    private final Class<T> type;

    /** name -> implementation class name, read on first use */
    private Map<String, String> classNames;

    /**
     * Guarded by the locator's monitor, like classNames.
     */
    private final Map<String, T> instances = new HashMap<String, T>();

    private ExtensionLocator(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLocator<T> getInstance(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("extension type == null");
        }
        ExtensionLocator<T> locator = (ExtensionLocator<T>) LOCATORS.get(type);
        if (locator == null) {
            // Calling putIfAbsent and then get leaves every racing thread with the one locator
            // that won; a losing new instance is dropped.
            LOCATORS.putIfAbsent(type, new ExtensionLocator<T>(type));
            locator = (ExtensionLocator<T>) LOCATORS.get(type);
        }
        return locator;
    }

    public synchronized boolean hasExtension(String name) {
        return name != null && getClassNames().containsKey(name);
    }

    /**
     * @throws StarException when no implementation has this name or it cannot be built
     */
    public synchronized T getExtension(String name) {
        T instance = instances.get(name);
        if (instance != null) {
            return instance;
        }
        // A null name is treated as unknown, so it fails with the list of known names.
        String className = name == null ? null : getClassNames().get(name);
        if (className == null) {
            throw new StarException("No extension named " + name + " for " + type.getName()
                    + ", known: " + getClassNames().keySet());
        }
        try {
            Class<?> clazz = Class.forName(className, true, getClassLoader());
            // Checked before instantiation, so a class of the wrong type fails without its
            // constructor running.
            if (!type.isAssignableFrom(clazz)) {
                throw new StarException(className + " is not a " + type.getName());
            }
            instance = type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (StarException e) {
            throw e;
        } catch (Throwable t) {
            throw new StarException("Failed to create extension " + name + " (" + className + ") of "
                    + type.getName() + ": " + t, t);
        }
        // Only an instance that was built successfully is cached, so a name that failed is tried
        // again on the next call.
        instances.put(name, instance);
        return instance;
    }

    private Map<String, String> getClassNames() {
        if (classNames == null) {
            // The table is read once and kept even when empty, so files that appear on the class
            // loader later are not seen.
            classNames = loadClassNames();
        }
        return classNames;
    }

    private Map<String, String> loadClassNames() {
        // LinkedHashMap keeps the order in which names were read, and the known list in the error
        // message shows that order.
        Map<String, String> names = new LinkedHashMap<String, String>();
        String fileName = PREFIX + type.getName();
        try {
            Enumeration<URL> urls = getClassLoader().getResources(fileName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Text after '#' is dropped first, so "json=com.x.JsonCodec # default"
                        // yields name json and class com.x.JsonCodec.
                        int comment = line.indexOf('#');
                        if (comment >= 0) {
                            line = line.substring(0, comment);
                        }
                        int eq = line.indexOf('=');
                        // eq > 0 skips lines with no '=' and lines that start with '='.
                        if (eq > 0) {
                            String name = line.substring(0, eq).trim();
                            String className = line.substring(eq + 1).trim();
                            // the first file on the classpath wins for a name
                            if (name.length() > 0 && className.length() > 0 && !names.containsKey(name)) {
                                names.put(name, className);
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // An IOException stops reading the remaining files; names read before it are kept.
            LOG.warn("Failed to read " + fileName, e);
        }
        return names;
    }

    private ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to the loader of this class when the thread has no context loader.
        return loader != null ? loader : ExtensionLocator.class.getClassLoader();
    }
}
