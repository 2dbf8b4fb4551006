package com.lorravik.common.build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes and checks the marker file "/com/lorravik/unroll". When the marker is
 * present on the classpath, the unroll script is run by default.
 */
public class Unroll {

    private static final String UNROLL_FILE = "/com/lorravik/unroll";

    public static void main(String[] args) throws IOException {
        try {
            Common common = new Common(args);
            writeUnroll(common.getClassDir(), true);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns true when the unroll marker file is found on the classpath.
     */
    public static boolean isRunUnrollByDefault() {
        // Only the marker's presence counts; its content is never read.
        final InputStream inputStream = Unroll.class.getResourceAsStream(UNROLL_FILE);
        return (inputStream != null);
    }

    private static void writeUnroll(String outDir, boolean failOnException) {
        FileWriter fw = null;
        try {
            //need to include directory structure explicitly
            fw = new FileWriter(new File(new File(outDir), UNROLL_FILE));
            // The stream is closed only on success; on an exception it stays open.
            fw.write("true");
            if (null != fw)
                fw.close();
        } catch (final Throwable e) {
            if (failOnException)
                throw new RuntimeException(e);
        }
    }
}
