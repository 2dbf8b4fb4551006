/*
 * Loads common.properties from the classpath once, in the static initializer, and exposes four
 * settings from it. The config and libs directory entries are resolved relative to the jar through
 * PathUtils; the directory name and the vt list file are returned as raw strings, null when the
 * key is absent.
 */
package com.lorravik.common.util;

import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * class that reads the common.properties
 */
public class ConfigReader {

    private static final Properties props = new Properties();
    private static final File configDir;
    private static final File libsDir;
    private static final String configDirName;
    private static final String vtListFile;

    static {
        InputStream in = ConfigReader.class.getResourceAsStream("/common.properties");
        // A failure here makes class initialisation fail, so the first use of ConfigReader throws.
        try { props.load(in); }
        catch (IOException e) { throw new RuntimeException("estimator.properties could not be loaded."); }
        configDir = PathUtils.getRelativeToJar(props.getProperty("config.dir"));
        configDirName = props.getProperty("config.dir.name");
        libsDir = PathUtils.getRelativeToJar(props.getProperty("libs.dir"));
        vtListFile = props.getProperty("vt.list.file");
    }

    public static String getVTListFile() { return vtListFile; }

    public static File getConfigDir() { return configDir; }
    public static File getLibsDir() { return libsDir; }

    public static String getConfigDirName() { return configDirName; }
}
