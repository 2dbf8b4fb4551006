package com.lorravik.memofun.run;

import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.memogen.base.MemobaseCmdLineRunner;

/**
 * Main class for the command line version of the memofun tool.
 */
public class MemofunCmdLineRunner {

    /**
     * Main entry point.
     */
    public static void main(String[] args) {
        // Standalone runs pass true, so a failure ends the process with exit code 1.
        runMemofun(args, true);
    }

    /**
     * API to run memofun from class path.
     *
     * @param args              command line args
     * @param exitSystemOnError if true, system exit would call on error
     */
    public static void runMemofun(String[] args, boolean exitSystemOnError) {
        // The license scope is set before the shared runner starts, because the runner reads the
        // binary name from it for its banner and help text.
        ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOFUN);
        MemobaseCmdLineRunner.runMemogen(ModeFileReader.FILE_MODE(), args, exitSystemOnError);
    }
}
