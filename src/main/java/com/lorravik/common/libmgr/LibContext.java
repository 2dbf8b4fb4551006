/*
 * Holds the library settings: vendor and technology, library paths and files, the equation config,
 * derate factors, size and frequency limits, and filter property lists. formContext keeps only the
 * library paths that exist and parses any derate string. It then either calls readLibPaths on each
 * LibFiles entry or, when no LibFiles list is given, enters generic mode: it loads a
 * GenericCellConfig from the equation config and derates it. libList later names the libraries
 * from whichever source applies, and equals, hashCode and toString cover every instance field.
 */
package com.lorravik.common.libmgr;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.GenericCellConfig;
import com.lorravik.estimator.common.LibFiles;
import com.lorravik.estimator.common.Limit;
import com.lorravik.estimator.common.PathUtils;
import com.lorravik.estimator.common.Words;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibContext implements Serializable, Summarizable {
  /**
   * Receives the vendor name when built through formContext.
   */
  private final String v;
  /**
   * Receives the technology argument of formContext.
   */
  private final String t;
  /**
   * When built through formContext, holds only the non-empty paths that existed on disk at that
   * moment, in input order.
   */
  private final List<String> libPaths;
  /**
   * When non-null, libList() returns this list itself and ignores every other name source.
   */
  private final List<String> libList;
  /**
   * Null means generic mode in formContext; a non-null list, even an empty one, means file mode
   * and leaves gcc null.
   */
  private final List<LibFiles> libFiles;
  private final boolean isGeneric;
  private final String eqnConfigPath;
  /**
   * Receives formContext's overriding equation config path, possibly null; in generic mode gcc was
   * loaded from it whenever it was non-null.
   */
  private final String ue;
  /**
   * Set only in generic mode by formContext, and already derated when a derate string was given.
   */
  private final GenericCellConfig gcc;
  /**
   * Raw derate string as given, kept next to its parsed form in drLib.
   */
  private final String dr;
  /**
   * Null when the derate string was null or empty.
   */
  private final DerateLib drLib;
  /**
   * Each limit may be null; summary shows only the frequency, words and bits limits, while
   * toString shows all five.
   */
  private final Limit<Frequency> frequencyLimit;
  private final Limit<Words> wordsLimit;
  private final Limit<Bits> bitsLimit;
  private final Limit<Bits> wordsxbitsLimit;
  private final Limit<Bits> eccBitsLimit;
  private final SplLibPowerContext alpc;
  private final List<String> validCellFilterProps;
  private final List<String> validLibFilterProps;

  private static final Logger L = LoggerFactory.getLogger(LibContext.class);

  /**
   * A null list yields an empty list, and null or empty entries are skipped. An entry is kept only
   * if File.exists reports it, which accepts files and directories alike and resolves relative
   * paths against the working directory. Order and duplicates survive: ["", "/tmp", "/missing",
   * "/tmp"] gives ["/tmp", "/tmp"] when only /tmp exists.
   */
  public static List<String> getValidLibPaths(List<String> paths) {
    List<String> libPathsList = new ArrayList<>();

    if (paths != null) {
      for (String libPath : paths) {
        if (libPath == null || libPath.isEmpty()) {
          continue;
        }

        File f = new File(libPath);

        if (f.exists()) {
          libPathsList.add(libPath);
        }
      }
    }

    return libPathsList;
  }

  /**
   * Reads every LibFiles entry or loads and derates the equation config as a side effect. The
   * derate string is parsed before either, so a malformed one throws from the DerateLib
   * constructor first.
   */
  public static LibContext formContext(String vendorName, String technology,
    List<String> libPaths, List<String> libList, List<LibFiles> libFiles,
    String eqnConfigPath, String overridenEqnConfigPath, String derateLibs,
    Limit<Frequency> frequencyLimit, Limit<Words> wordsLimit, Limit<Bits> bitsLimit,
    Limit<Bits> wordsxbitsLimit, Limit<Bits> eccBitsLimit, SplLibPowerContext alpc,
    List<String> validCellFilterProps, List<String> validLibFilterProps
  ) {
    List<String> libPathsList = new ArrayList<>();
    libPathsList = getValidLibPaths(libPaths);

    boolean isGeneric = false;
    GenericCellConfig gcc = null;
    DerateLib drLib = null;

    // Parsed before the branch so generic mode can derate gcc below; in file mode drLib is only
    // stored, not applied.
    if (derateLibs != null && !derateLibs.isEmpty()) {
      drLib = new DerateLib(derateLibs);
    }

    // Any non-null list, even an empty one, selects file mode; readLibPaths runs on the caller's
    // own LibFiles objects before the context exists.
    if (libFiles != null) {
      for (LibFiles libFile : libFiles) {
        libFile.readLibPaths();
      }
    } else {
      isGeneric = true;
      // Only null is checked, so any non-null override replaces eqnConfigPath; with override null
      // and eqnConfigPath "eq.cfg", "eq.cfg" is loaded.
      String actualEqnConfigPath = (overridenEqnConfigPath != null) ?
        overridenEqnConfigPath : eqnConfigPath;
      gcc = GenericCellConfig.fromFile(actualEqnConfigPath);

      // Derates gcc itself, and only when a non-empty derate string was given.
      if (drLib != null) {
        gcc.derate(drLib);
      }
    }

    // The override path goes into ue and the raw derate string into dr; eqnConfigPath is stored
    // unchanged even when the override was the one loaded.
    return new LibContext(vendorName, technology, libPathsList, libList, libFiles,
                          isGeneric, eqnConfigPath, overridenEqnConfigPath, gcc, derateLibs,
                          drLib, frequencyLimit, wordsLimit,
                          bitsLimit, wordsxbitsLimit, eccBitsLimit, alpc,
                          validCellFilterProps, validLibFilterProps);
  }

  /**
   * Joins each listed file name onto its LibFiles directory as resolved by
   * PathUtils.getRelativeToJar. A LibFiles with path "libs" and files ["a.lib", "b.lib"] yields
   * two File objects under that resolved directory; with libFiles null, as in generic mode, the
   * list is empty.
   */
  public List<File> allLibFiles() {
    List<File> files = Utils.newArrList();
    if (libFiles != null) {
      for (LibFiles lf : libFiles) {
        for (String l : lf.getFiles()) {
          files.add(new File(PathUtils.getRelativeToJar(lf.getPath()), l));
        }
      }
    }
    return files;
  }

  /**
   * Vendor, technology, a fixed "jsn" tag and the library names, then each non-null frequency,
   * words and bits limit and the derate summary in brackets. Building the names may read gcc or
   * walk the library files.
   */
  @Override public String summary() {
    return String.format("Libctx: %s, %s, %s, [%s], ", v, t, "jsn", libListAsString()) +
           (frequencyLimit == null ?
            "" : (", [" + frequencyLimit.summary() + "]")) +
           (wordsLimit == null ?
            "" : (", [" + wordsLimit.summary() + "]")) +
           (bitsLimit == null ?
            "" : (", [" + bitsLimit.summary() + "]")) +
           (drLib == null ? "" : ", [" + drLib.summary() + "]");
  }

  public String libListAsString() {
    return Utils.join(",", libList());
  }

  /**
   * Picks the name source in a fixed order: the explicit libList, then the equation libraries of
   * gcc in generic mode, then the library file names cut at their first dot. So "sram_hd.v2.lib"
   * becomes "sram_hd", and a name without a dot stays whole.
   */
  public List<String> libList() {
    List<String> list = Utils.newArrList();

    if (libList != null) {
      list = libList;
    } else if (isGeneric) {
      list = Utils.newArrList(gcc.getEqnLibs());
    } else {
      list = Utils.map(new Utils.fn1<String, File>() {
        @Override
        public String invoke(File file) {
          return file.getName().split("\\.")[0];
        }
      }, allLibFiles());
    }

    return list;
  }

  /**
   * Gives the bean property name of each parameter in order, so java.beans tooling can rebuild a
   * context from its getters; keep it in step with the parameter list when adding a field.
   */
  @ConstructorProperties({"v", "t", "libPaths", "libList", "libFiles",
                          "isGeneric", "eqnConfigPath", "ue", "gcc",
                          "dr", "drLib", "frequencyLimit", "wordsLimit",
                          "bitsLimit", "wordsxbitsLimit",
                          "eccBitsLimit", "alpc", "validCellFilterProps",
                          "validLibFilterProps"})
  public LibContext(String v, String t,
                    List<String> libPaths, List<String> libList,
                    List<LibFiles> libFiles, boolean isGeneric, String eqnConfigPath, String ue,
                    GenericCellConfig gcc, String dr, DerateLib drLib, Limit<Frequency> frequencyLimit,
                    Limit<Words> wordsLimit, Limit<Bits> bitsLimit,
                    Limit<Bits> wordsxbitsLimit,
                    Limit<Bits> eccBitsLimit, SplLibPowerContext alpc,
                    List<String> validCellFilterProps,
                    List<String> validLibFilterProps) {
    // Stores every argument as given, with no copying or checks, so later changes to the passed
    // lists show through this object.
    this.v = v;
    this.t = t;
    this.libPaths = libPaths;
    this.libList = libList;
    this.libFiles = libFiles;
    this.isGeneric = isGeneric;
    this.eqnConfigPath = eqnConfigPath;
    this.ue = ue;
    this.gcc = gcc;
    this.dr = dr;
    this.drLib = drLib;
    this.frequencyLimit = frequencyLimit;
    this.wordsLimit = wordsLimit;
    this.bitsLimit = bitsLimit;
    this.wordsxbitsLimit = wordsxbitsLimit;
    this.eccBitsLimit = eccBitsLimit;
    this.alpc = alpc;
    this.validCellFilterProps = validCellFilterProps;
    this.validLibFilterProps = validLibFilterProps;
  }

  public String getV() {
    return this.v;
  }

  public String getT() {
    return this.t;
  }

  /**
   * The getters return the stored references, lists included, so callers can modify the context's
   * lists through them.
   */
  public List<String> getLibPaths() {
    return this.libPaths;
  }

  public List<String> getLibList() {
    return this.libList;
  }

  public List<LibFiles> getLibFiles() {
    return this.libFiles;
  }

  public boolean isGeneric() {
    return this.isGeneric;
  }

  public String getEqnConfigPath() {
    return this.eqnConfigPath;
  }

  public String getUe() {
    return this.ue;
  }

  public GenericCellConfig getGcc() {
    return this.gcc;
  }

  public String getDr() {
    return this.dr;
  }

  public DerateLib getDrLib() {
    return this.drLib;
  }

  public Limit<Frequency> getFrequencyLimit() {
    return this.frequencyLimit;
  }

  public Limit<Words> getWordsLimit() {
    return this.wordsLimit;
  }

  public Limit<Bits> getBitsLimit() {
    return this.bitsLimit;
  }

  public Limit<Bits> getWordsxbitsLimit() {
    return this.wordsxbitsLimit;
  }

  public Limit<Bits> getEccBitsLimit() {
    return this.eccBitsLimit;
  }

  public SplLibPowerContext getAlpc() {
    return this.alpc;
  }

  public List<String> getValidCellFilterProps() {
    return this.validCellFilterProps;
  }

  public List<String> getValidLibFilterProps() {
    return this.validLibFilterProps;
  }

  /**
   * Compares all nineteen instance fields in declaration order with null-safe equals, so two nulls
   * match and a null never matches a value; lists compare element by element and nested objects by
   * their own equals.
   */
  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof LibContext)) return false;
    LibContext other = (LibContext) o;
    // Asks the other object too, so a subclass that overrides canEqual to reject plain LibContext
    // keeps equality symmetric.
    if (!other.canEqual(this)) return false;
    Object this$v = this.getV();
    Object other$v = other.getV();
    if (this$v == null ? other$v != null : !this$v.equals(other$v))
      return false;
    Object this$t = this.getT();
    Object other$t = other.getT();
    if (this$t == null ? other$t != null : !this$t.equals(other$t))
      return false;
    Object this$libPaths = this.getLibPaths();
    Object other$libPaths = other.getLibPaths();
    if (this$libPaths == null ? other$libPaths != null :
        !this$libPaths.equals(other$libPaths)) return false;
    Object this$libList = this.getLibList();
    Object other$libList = other.getLibList();
    if (this$libList == null ? other$libList != null :
        !this$libList.equals(other$libList)) return false;
    Object this$libFiles = this.getLibFiles();
    Object other$libFiles = other.getLibFiles();
    if (this$libFiles == null ? other$libFiles != null :
        !this$libFiles.equals(other$libFiles)) return false;
    if (this.isGeneric() != other.isGeneric()) return false;
    Object this$eqnConfigPath = this.getEqnConfigPath();
    Object other$eqnConfigPath = other.getEqnConfigPath();
    if (this$eqnConfigPath == null ? other$eqnConfigPath != null :
        !this$eqnConfigPath.equals(other$eqnConfigPath)) return false;
    Object this$ue = this.getUe();
    Object other$ue = other.getUe();
    if (this$ue == null ? other$ue != null : !this$ue.equals(other$ue))
      return false;
    Object this$gcc = this.getGcc();
    Object other$gcc = other.getGcc();
    if (this$gcc == null ? other$gcc != null : !this$gcc.equals(other$gcc))
      return false;
    Object this$dr = this.getDr();
    Object other$dr = other.getDr();
    if (this$dr == null ? other$dr != null : !this$dr.equals(other$dr))
      return false;
    Object this$drLib = this.getDrLib();
    Object other$drLib = other.getDrLib();
    if (this$drLib == null ? other$drLib != null :
        !this$drLib.equals(other$drLib)) return false;
    Object this$frequencyLimit = this.getFrequencyLimit();
    Object other$frequencyLimit = other.getFrequencyLimit();
    if (this$frequencyLimit == null ? other$frequencyLimit != null :
        !this$frequencyLimit.equals(other$frequencyLimit)) return false;
    Object this$wordsLimit = this.getWordsLimit();
    Object other$wordsLimit = other.getWordsLimit();
    if (this$wordsLimit == null ? other$wordsLimit != null :
        !this$wordsLimit.equals(other$wordsLimit)) return false;
    Object this$bitsLimit = this.getBitsLimit();
    Object other$bitsLimit = other.getBitsLimit();
    if (this$bitsLimit == null ? other$bitsLimit != null :
        !this$bitsLimit.equals(other$bitsLimit)) return false;
    Object this$wordsxbitsLimit = this.getWordsxbitsLimit();
    Object other$wordsxbitsLimit = other.getWordsxbitsLimit();
    if (this$wordsxbitsLimit == null ? other$wordsxbitsLimit != null :
        !this$wordsxbitsLimit.equals(other$wordsxbitsLimit)) return false;
    Object this$eccBitsLimit = this.getEccBitsLimit();
    Object other$eccBitsLimit = other.getEccBitsLimit();
    if (this$eccBitsLimit == null ? other$eccBitsLimit != null :
        !this$eccBitsLimit.equals(other$eccBitsLimit)) return false;
    Object this$alpc = this.getAlpc();
    Object other$alpc = other.getAlpc();
    if (this$alpc == null ? other$alpc != null :
        !this$alpc.equals(other$alpc)) return false;
    Object this$validCellFilterProps = this.getValidCellFilterProps();
    Object other$validCellFilterProps = other.getValidCellFilterProps();
    if (this$validCellFilterProps == null ? other$validCellFilterProps != null :
        !this$validCellFilterProps.equals(other$validCellFilterProps)) return false;
    Object this$validLibFilterProps = this.getValidLibFilterProps();
    Object other$validLibFilterProps = other.getValidLibFilterProps();
    if (this$validLibFilterProps == null ? other$validLibFilterProps != null :
        !this$validLibFilterProps.equals(other$validLibFilterProps))
      return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof LibContext;
  }

  /**
   * Starts at 1, and for each field multiplies by 59 and adds the field's hash: 43 for null, and
   * 79 or 97 for isGeneric true or false. It uses the same fields as equals, so equal contexts
   * hash alike. With v and t both null, the first two steps give 1*59+43=102 and 102*59+43=6061;
   * overflow wraps silently.
   */
  @Override public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    Object $v = this.getV();
    result = result * PRIME + ($v == null ? 43 : $v.hashCode());
    Object $t = this.getT();
    result = result * PRIME + ($t == null ? 43 : $t.hashCode());
    Object $libPaths = this.getLibPaths();
    result = result * PRIME + ($libPaths == null ? 43 : $libPaths.hashCode());
    Object $libList = this.getLibList();
    result = result * PRIME + ($libList == null ? 43 : $libList.hashCode());
    Object $libFiles = this.getLibFiles();
    result = result * PRIME + ($libFiles == null ? 43 : $libFiles.hashCode());
    result = result * PRIME + (this.isGeneric() ? 79 : 97);
    Object $eqnConfigPath = this.getEqnConfigPath();
    result = result * PRIME + ($eqnConfigPath == null ? 43 : $eqnConfigPath.hashCode());
    Object $ue = this.getUe();
    result = result * PRIME + ($ue == null ? 43 : $ue.hashCode());
    Object $gcc = this.getGcc();
    result = result * PRIME + ($gcc == null ? 43 : $gcc.hashCode());
    Object $dr = this.getDr();
    result = result * PRIME + ($dr == null ? 43 : $dr.hashCode());
    Object $drLib = this.getDrLib();
    result = result * PRIME + ($drLib == null ? 43 : $drLib.hashCode());
    Object $frequencyLimit = this.getFrequencyLimit();
    result = result * PRIME + ($frequencyLimit == null ? 43 :
                               $frequencyLimit.hashCode());
    Object $wordsLimit = this.getWordsLimit();
    result = result * PRIME + ($wordsLimit == null ? 43 :
                               $wordsLimit.hashCode());
    Object $bitsLimit = this.getBitsLimit();
    result = result * PRIME + ($bitsLimit == null ? 43 :
                               $bitsLimit.hashCode());
    Object $wordsxbitsLimit = this.getWordsxbitsLimit();
    result = result * PRIME + ($wordsxbitsLimit == null ? 43 :
                               $wordsxbitsLimit.hashCode());
    Object $eccBitsLimit = this.getEccBitsLimit();
    result = result * PRIME + ($eccBitsLimit == null ? 43 :
                               $eccBitsLimit.hashCode());
    Object $alpc = this.getAlpc();
    result = result * PRIME + ($alpc == null ? 43 :
                               $alpc.hashCode());
    Object $validCellFilterProps = this.getValidCellFilterProps();
    result = result * PRIME + ($validCellFilterProps == null ? 43 :
                               $validCellFilterProps.hashCode());
    Object $validLibFilterProps = this.getValidLibFilterProps();
    result = result * PRIME + ($validLibFilterProps == null ? 43 :
                               $validLibFilterProps.hashCode());
    return result;
  }

  /**
   * Prints every field by name, unlike summary, so its length grows with the lists and nested
   * objects it includes.
   */
  @Override public String toString() {
    return "LibContext(v=" + this.getV() +
           ", t=" + this.getT() + ", libPaths=" + this.getLibPaths() +
           ", libList=" + this.getLibList() +
           ", libFiles=" + this.getLibFiles() +
           ", isGeneric=" + this.isGeneric() +
           ", eqnConfigPath=" + this.getEqnConfigPath() +
           ", ue=" + this.getUe() +
           ", gcc=" + this.getGcc() +
           ", dr=" + this.getDr() +
           ", drLib=" + this.getDrLib() +
           ", frequencyLimit=" + this.getFrequencyLimit() +
           ", wordsLimit=" + this.getWordsLimit() +
           ", bitsLimit=" + this.getBitsLimit() +
           ", wordsxbitsLimit=" + this.getWordsxbitsLimit() +
           ", eccBitsLimit=" + this.getEccBitsLimit() +
           ", alpc=" + this.getAlpc() +
           ", validCellFilterProps=" + this.getValidCellFilterProps() +
           ", validLibFilterProps=" + this.getValidLibFilterProps() + ")";
  }
} // end public class LibContext implements Serializable, Summarizable
