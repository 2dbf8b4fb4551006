/*
 * Defines the five ways a memory can be emitted (real, behavioural, wrapper, functional,
 * unrolled). Each constant supplies its own name suffixes, output subdirectory, test directory
 * name and help label. Two static helpers use the help labels: one builds the option list shown to
 * users, and the other parses a comma-separated selection back into constants.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.EmitUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public enum EmitType {
    /**
     * Both the module and bank suffix are empty, so names emitted this way carry no variant tag.
     */
    ExternReal{
        @Override
        public String getSuffix() {
            return "";
        }

        @Override
        public String getBankSuffix() {
            return "";
        }

        @Override
        public String getSubDirPath(String dirPath) {
            // Every constant returns the same path, the given directory joined with the platform
            // separator and "rtl"; for example "out" becomes "out/rtl" on Unix.
            return dirPath+ File.separator+"rtl";
        }

        @Override
        public String getTestDirName() {
            return "real_mem";
        }

        @Override
        public String getRgrSuffix() {
            return "_real";
        }

        @Override
        public String getHelpName() {
            return "Real";
        }
    },
    ExternBeh {
        @Override
        public String getSuffix() {
            return "_beh";
        }

        @Override
        public String getBankSuffix() {
            return "_beh";
        }

        @Override
        public String getSubDirPath(String dirPath) {
            return dirPath+ File.separator+"rtl";
        }

        @Override
        public String getTestDirName() {
            return "beh_mem";
        }

        @Override
        public String getRgrSuffix() {
            return "_beh";
        }

        @Override
        public String getHelpName() {
            return "Beh";
        }
    },
    ExternWrap{
        @Override
        public String getSuffix() {
            return "_wrap";
        }

        @Override
        public String getBankSuffix() {
            return "_wrap";
        }

        @Override
        public String getSubDirPath(String dirPath) {
            return dirPath+ File.separator+"rtl";
        }

        @Override
        public String getTestDirName() {
            return "wrap_mem";
        }

        @Override
        public String getRgrSuffix() {
            return "_wrap";
        }

        @Override
        public String getHelpName() {
            return "Wrap";
        }
    },
    ExternFunc{
        @Override
        public String getSuffix() {
            return "_func";
        }

        @Override
        public String getBankSuffix() {
            return "_func";
        }

        @Override
        public String getSubDirPath(String dirPath) {
            return dirPath+ File.separator+"rtl";
        }

        @Override
        public String getTestDirName() {
            return "func_mem";
        }

        @Override
        public String getRgrSuffix() {
            return "_func";
        }

        @Override
        public String getHelpName() {
            return "Func";
        }
    },
    /**
     * Its module suffix is "_unroll" but its bank suffix is empty, the same as ExternReal, so
     * bank-level names carry no unroll tag while module names do.
     */
    Unroll{
        @Override
        public String getSuffix() {
            return "_unroll";
        }

        @Override
        public String getBankSuffix() {
            return "";
        }

        @Override
        public String getSubDirPath(String dirPath) {
            return dirPath+ File.separator+"rtl";
        }

        @Override
        public String getTestDirName() {
            return "unroll_mem";
        }

        @Override
        public String getRgrSuffix() {
            return "_unroll";
        }

        @Override
        public String getHelpName() {
            return "Unroll";
        }
    };

    public abstract String getSuffix();
    public abstract String getBankSuffix();
    public abstract String getSubDirPath(String dirPath);
    public abstract String getTestDirName();
    public abstract String getRgrSuffix();
    public abstract String getHelpName();

    /**
     * Collects the help labels in declaration order (Real, Beh, Wrap, Func, Unroll), joins them
     * with commas and wraps them in brackets through EmitUtils.
     */
    public static String getHelpList(){
        List<String> ret = new LinkedList<String>();
        for (EmitType et: EmitType.values()){
            ret.add(et.getHelpName());
        }
        return EmitUtils.Brackets(EmitUtils.toCommaString(ret.toArray())).toString();
    }

    /**
     * Splits on commas with no trimming, so a token such as " beh" with a leading space matches
     * nothing. Unknown tokens are dropped without error, repeated tokens add repeated entries, and
     * a null value throws. For example, "real,WRAP" yields [ExternReal, ExternWrap].
     */
    public static List<EmitType> extractInput(String value) {
        List<EmitType> ret = new LinkedList<EmitType>();
        for (final String val : value.split(",")) {
            for (EmitType et : EmitType.values()) {
                if (val.equalsIgnoreCase(et.getHelpName())) {
                    ret.add(et);
                }
            }
        }
        return ret;
    }
}
