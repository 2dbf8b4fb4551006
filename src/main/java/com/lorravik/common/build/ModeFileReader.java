package com.lorravik.common.build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class writes and reads the mode file.
 */
public class ModeFileReader {


    /**
     * Shared by reading and writing, so the classpath resource and the file written under the
     * class directory keep the same relative path.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ModeFileReader.class);
    private static final String MODE_FILE = "/com/lorravik/mdf";
    private static final String MODE_PROP = "mode";

    /**
     * Returns the current operating mode, which is stored in the mode file. If
     * the mode file does not exist, it fails.
     */
    public static Mode FILE_MODE() {
        Mode fileMode = null;

        try {
            // The leading slash makes the lookup absolute on the classpath rather than relative to
            // this class's package.
            final InputStream is = ModeFileReader.class.getResourceAsStream(MODE_FILE);
            if (is == null)
                throw new RuntimeException("Unable to find mode file");
            final Properties props = new Properties();
            props.load(is);
            final String modeStr = props.getProperty(MODE_PROP);
            if (modeStr == null)
                throw new RuntimeException("No property:" + MODE_PROP + " in mode file");
            // Property value must match a Mode constant name exactly, case included; anything else
            // throws and ends in exit.
            fileMode = Mode.valueOf(modeStr);
        } catch (final Throwable t) {
            LOG.error("ModeFileReader failed - " + t.getMessage() + ". Exiting.");
            System.exit(1);
        }

        return fileMode;
    }

    /**
     * We need to determine if we are in a special memogen mode that does not obfuscate
     * the circuit information.
     */
    public static boolean IS_UNENCRYPTED_MODE() {
        // Only presence matters: the variable set to any value, even empty, selects this mode.
        String envVar = System.getenv("MEMOGEN_UNENCRYPTED_MODE");

        if (envVar != null) {
            return true;
        }
        return false;
    }

    /**
     * Writes "mode=<MODE>" under outDir at the mode file's path; internal builds always get
     * INTERNAL, otherwise the mode comes from the vendor/tech map.
     */
    public static void writeMode(Map<String, List<String>> vts, boolean isInternal, String outDir,
            boolean failOnException) throws IOException {
        final Mode mode = isInternal ? Mode.INTERNAL : Mode.getModeFor(vts);
        FileWriter fw = null;
        try {
            //need to include directory structure explicitly
            fw = new FileWriter(new File(new File(outDir), MODE_FILE));
            fw.write(MODE_PROP + "=" + mode);
            System.out.println(" Written Mode = " + mode + " for " + outDir);
        } catch (final Throwable e) {
            if (failOnException)
                throw new RuntimeException(e);
        } finally {
            if (null != fw)
                fw.close();
        }
    }

    public static void main(String[] args) throws IOException {
        try {
            Common common = new Common(args);
            writeMode(common.getVTList(), common.isInternal(), common.getClassDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
