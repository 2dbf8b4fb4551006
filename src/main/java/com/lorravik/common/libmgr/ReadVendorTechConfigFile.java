/*
 * Loads per-vendor, per-technology JSON configuration files (".jsn") and turns each into a
 * LibContext. getConfig opens the file through getConfigReader, which tries a classpath resource
 * first and then a file under the config directory. Jackson binds the text to the public-field
 * UnNormalized mirror, and the VendorTechConfig constructor converts that into typed limits and
 * lists. The values then go to LibContext.formContext together with caller-supplied overrides.
 * Vendor/technology pairs are listed either from a list resource or by scanning the config
 * directory, and verifyVendorNTechExist checks a pair against that listing.
 */
package com.lorravik.common.libmgr;

import com.lorravik.common.filter.FilterReflectionUtils;
import com.lorravik.common.util.ConfigReader;
import com.lorravik.common.util.MiscUtils;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.LibFiles;
import com.lorravik.estimator.common.Limit;
import com.lorravik.estimator.common.Words;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ReadVendorTechConfigFile {
    /**
     * Both values are fixed once, when the class loads: the directory is the filesystem fallback,
     * and the name is the classpath prefix used by getConfigReader.
     */
    private static final File CONFIG_FILE_DIR = ConfigReader.getConfigDir();
    private static final String CONFIG_DIR_NAME = ConfigReader.getConfigDirName();

    /**
     * Immutable typed form of one vendor/tech file; the only way to build it is from an
     * UnNormalized instance.
     */
    @Data
    private static class VendorTechConfig {
        private final String vendorName;
        private final String technology;
        private final List<String> libPaths;
        private final List<String> libList;
        private final List<LibFiles> libFiles;
        private final String eqnconfigpath;
        private final Limit<Frequency> frequencyLimit;
        private final Limit<Words> wordsLimit;
        private final Limit<Bits> bitsLimit;
        private final Limit<Bits> wordsxbitsLimit;
        private final Limit<Bits> eccBitsLimit;
        private final List<String> validCellFilterProps;
        private final List<String> validLibFilterProps;

        /**
         * Absent JSON values stay null, except the two filter-property lists. For example, a
         * frequencyLimit with only "min" set becomes Limit(new Frequency(min), null), while a
         * missing frequencyLimit becomes null.
         */
        private VendorTechConfig(UnNormalized un) {
            this.vendorName = un.vendorName;
            this.technology = un.technology;
            this.libPaths = un.libPaths;
            this.libList = un.libList;
            // Each entry is converted in order; an empty JSON array gives an empty list, and a
            // missing one stays null.
            if(un.libFiles != null) {
                this.libFiles = new ArrayList<LibFiles>();
                for(LibFiles.UnNormalized unl : un.libFiles) {
                    this.libFiles.add(new LibFiles(unl));
                }
            } else {
                this.libFiles = null;
            }
            this.eqnconfigpath = un.eqnconfigpath;
            this.frequencyLimit = (un.frequencyLimit == null) ? null : new Limit<Frequency>(
                                                                  (un.frequencyLimit.min == null) ? null : new Frequency(un.frequencyLimit.min),
                                                                    (un.frequencyLimit.max == null) ? null : new Frequency(un.frequencyLimit.max));
            this.wordsLimit = (un.wordsLimit == null) ? null : new Limit<Words>(
                                                                  (un.wordsLimit.min == null) ? null : new Words(un.wordsLimit.min),
                                                                  (un.wordsLimit.max == null) ? null : new Words(un.wordsLimit.max));
            this.bitsLimit = (un.bitsLimit == null) ? null : new Limit<Bits>(
                                                                  (un.bitsLimit.min == null) ? null : new Bits(un.bitsLimit.min),
                                                                  (un.bitsLimit.max == null) ? null : new Bits(un.bitsLimit.max));
            this.wordsxbitsLimit = (un.wordsxbitsLimit == null) ? null : new Limit<Bits>(
                                                                  (un.wordsxbitsLimit.min == null) ? null : new Bits(un.wordsxbitsLimit.min),
                                                                  (un.wordsxbitsLimit.max == null) ? null : new Bits(un.wordsxbitsLimit.max));
            this.eccBitsLimit = (un.eccBitsLimit == null) ? null : new Limit<Bits>(
                                                                  (un.eccBitsLimit.min == null) ? null : new Bits(un.eccBitsLimit.min),
                                                                  (un.eccBitsLimit.max == null) ? null : new Bits(un.eccBitsLimit.max));
            // Only null falls back to every filterable property; an explicitly empty list is kept
            // as empty, which is not the same as omitting the key.
            this.validCellFilterProps = (un.validCellFilterProps == null) ? FilterReflectionUtils.getAllCellFilterableProps() : un.validCellFilterProps;                                                    
            this.validLibFilterProps = (un.validLibFilterProps == null) ? FilterReflectionUtils.getAllLibFilterableProps() : un.validLibFilterProps;                                                    
        }

        /**
         * Public fields and a no-arg constructor let Jackson fill this object by matching JSON
         * keys to field names.
         */
        @EqualsAndHashCode
        @NoArgsConstructor
        @AllArgsConstructor
        private static class UnNormalized {
            public String vendorName;
            public String technology;
            public List<String> libPaths;
            public List<String> libList;
            public List<LibFiles.UnNormalized> libFiles;
            public String eqnconfigpath;
            public Limit.UnNormalized<Frequency.UnNormalized> frequencyLimit;
            public Limit.UnNormalized<Words.UnNormalized> wordsLimit;
            public Limit.UnNormalized<Bits.UnNormalized> bitsLimit;
            public Limit.UnNormalized<Bits.UnNormalized> wordsxbitsLimit;
            public Limit.UnNormalized<Bits.UnNormalized> eccBitsLimit;
            public List<String> validCellFilterProps;
            public List<String> validLibFilterProps;
        }
    }

    /**
     * This and the following overloads delegate to the six-argument form, passing null for every
     * argument they do not take.
     */
    public static LibContext getConfig(String vendor, String tech){
        return getConfig(vendor, tech, (String)null, (String)null, (String)null, (SplLibPowerContext)null);
    }

    public static LibContext getConfig(String vendor, String tech, String acfg){
        return getConfig(vendor, tech, acfg, (String)null, (String)null, (SplLibPowerContext)null);
    }

    public static LibContext getConfig(String vendor, String tech, SplLibPowerContext alpc){
        return getConfig(vendor, tech, (String)null, (String)null, (String)null, alpc);
     }
    
    public static LibContext getConfig(String vendor, String tech, String acfg, SplLibPowerContext alpc){
        return getConfig(vendor, tech, acfg, (String)null, (String)null, alpc);
    }

    /**
     * The two trailing strings fill the eqnConfigPath and derateLibs slots, not acfg.
     */
    public static LibContext getConfig(String vendor, String tech, String eqnConfigPath, String derateLibs){
        return getConfig(vendor, tech, (String)null, eqnConfigPath, derateLibs, (SplLibPowerContext)null);
    }

    /**
     * Builds the file path as vendor/tech.jsn, parses and normalizes it, then closes the reader
     * before forming the context. Any exception from reading, parsing or formContext is rethrown
     * as a RuntimeException with the same message.
     */
    public static LibContext getConfig(String vendor, String tech, String acfg, String eqnConfigPath, String derateLibs, SplLibPowerContext alpc) {
        try {
            // For example, vendor "vendorA" and tech "n5" give "vendorA/n5.jsn" relative to the
            // config location.
            final Reader reader = getConfigReader(vendor + "/" + tech + ".jsn");
            final VendorTechConfig vt = new VendorTechConfig(new ObjectMapper().readValue(reader, VendorTechConfig.UnNormalized.class));
            MiscUtils.CloseReader(reader);

            // eqnconfigpath comes from the file, while eqnConfigPath and derateLibs come from the
            // caller; both are handed to formContext.
            final LibContext libctx =  LibContext.formContext(vt.vendorName, vt.technology, vt.libPaths, vt.libList, vt.libFiles, 
                                        vt.eqnconfigpath, eqnConfigPath, derateLibs, vt.frequencyLimit,
                                        vt.wordsLimit, vt.bitsLimit, vt.wordsxbitsLimit, vt.eccBitsLimit, alpc, vt.validCellFilterProps, vt.validLibFilterProps);
            return libctx;
        } catch (Exception e) {
            throw new RuntimeException("Error reading config", e);
        }
    }

    /**
     * Uses the same vendor/tech.jsn path as getConfig.
     */
    public static Reader getConfigReader(String vendor, String tech) {
        return getConfigReader(vendor + "/" + tech + ".jsn");
    }
    
    /**
     * The caller owns the returned reader and must close it. Both branches decode with the
     * platform default charset, because neither InputStreamReader nor FileReader is given one
     * here.
     */
    public static Reader getConfigReader(String configPath) {
        Reader reader = null;
        try {
            // An absolute resource path, "/" + dir name + "/" + configPath, so a copy packaged on
            // the classpath takes precedence over one on disk.
            final InputStream configStream = ReadVendorTechConfigFile.class.getResourceAsStream("/" + CONFIG_DIR_NAME + "/" + configPath);
            if(configStream != null) {
                reader = new InputStreamReader(configStream);
            } else {
                // If neither source has the file, the FileReader constructor throws, and that
                // failure is wrapped below.
                reader = new FileReader(new File(CONFIG_FILE_DIR, configPath));
            }
            return reader;

        } catch (Exception e) {
            MiscUtils.CloseReader(reader);
            throw new RuntimeException("Error reading config", e);
        }
    }

    /**
     * Returns a one-entry map from vendor to the comma-split tech string, for example tech "n5,n7"
     * gives {vendor: [n5, n7]}; the declared return type is only Object.
     */
    public static Object getComboForVT(String vendor, String tech) {
        Map<String, List<String>> res = com.lorravik.common.util.Utils.newHashMap();
        res.put(vendor, com.lorravik.common.util.Utils.splitIntoStringList(tech, ","));
        return res;
    }

    /**
     * When the list resource exists, it must be a JSON object mapping each vendor to its list of
     * tech names; otherwise the config directory is scanned.
     */
    public static Map<String, List<String>> getAllVendorTechCombos() {
    
        try {
            final InputStream vtFileStream = ReadVendorTechConfigFile.class.getResourceAsStream("/" + ConfigReader.getVTListFile());
            if(vtFileStream != null) {
                return new ObjectMapper().readValue(new InputStreamReader(vtFileStream), new TypeReference<Map<String, List<String>>>() {});
            } 
            return getAllVendorTechCombosFromDir();
        } catch (Exception e) {
            throw new RuntimeException("Error Reading configs from Jar", e);
        }
    }

    /**
     * Each non-hidden subdirectory is a vendor, and each non-hidden .jsn file inside it is a tech.
     * If the config path is not a directory, the result is an empty map.
     */
    public static Map<String, List<String>> getAllVendorTechCombosFromDir() {
        final File configDir = ConfigReader.getConfigDir();
 
        Map<String, List<String>> res = com.lorravik.common.util.Utils.newHashMap();

        if(configDir.isDirectory()) {
            final File[] vendors = configDir.listFiles(new FileFilter(){
                public boolean accept(File file) {
                    return file.isDirectory() && !file.isHidden();
                }
            });
                
            for(File vendor : vendors) {
                // A vendor directory gets an entry even when it holds no .jsn files, so its list
                // can be empty.
                if(!res.containsKey(vendor.getName())) {
                    res.put(vendor.getName(), new ArrayList<String>());
                }
                final File[] techs = vendor.listFiles(new FileFilter(){
                    public boolean accept(File file) {
                        return file.isFile() && !file.isHidden() && file.getName().endsWith(".jsn");
                    }
                });

                for(File tech : techs) {
                    // The tech name is the text before the first dot: "n5.jsn" gives "n5", and
                    // "n5.lp.jsn" also gives "n5".
                    res.get(vendor.getName()).add(tech.getName().split("\\.")[0]);
                }
            }
        }

        return res;
    }   

    /**
     * True only when the vendor key exists and its list contains tech by equals. Each call rereads
     * the full listing.
     */
    public static boolean verifyVendorNTechExist(String vendor, String tech) {
        Map<String, List<String>> allvts = getAllVendorTechCombos();
        
        return (allvts.containsKey(vendor) && allvts.get(vendor).contains(tech));
    }
}
