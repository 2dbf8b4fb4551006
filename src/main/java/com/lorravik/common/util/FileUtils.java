package com.lorravik.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

/**
 * File helpers. Every failure is rethrown unchecked, so callers need no try blocks.
 */
public class FileUtils {

  private static final Logger L = LoggerFactory.getLogger(FileUtils.class);
  /**
   * All text reads and writes use UTF-8, whatever the platform default is.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * True when f is null or does not exist; with warn set, the missing path is logged.
   */
  public static boolean NotExists(File f, boolean warn) {
    if (f != null && f.exists())
      return false;
    if (warn)
      L.warn("Missing: " + (f == null ? "null" : f.getAbsolutePath()));
    return true;
  }

  /**
   * Replaces the file's content with s, creating missing parent directories.
   */
  public static void WriteFile(File f, CharSequence s) {
    writeToFile(f, false, s.toString());
  }

  public static void writeToFile(File f, boolean append, String s) {
    try {
      // getParentFile is null for a bare name such as "out.txt", which resolves in the working
      // directory, so there is nothing to create.
      if (f.getParentFile() != null)
        f.getParentFile().mkdirs();
      if (append)
        Files.append(s, f, UTF8);
      else
        Files.write(s, f, UTF8);
    } catch (IOException e) {
      // Guava wraps the checked IOException in a RuntimeException, which is how every method here
      // turns failures unchecked.
      throw Throwables.propagate(e);
    }
  }

  public static void AppendToFile(File f, String s) {
    writeToFile(f, true, s);
  }

  public static void CreateNewFile(File f) {
    try {
      if (f.getParentFile() != null)
        f.getParentFile().mkdirs();
      // A false return (the file already exists) is ignored, so an existing file is left
      // untouched.
      f.createNewFile();
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public static void setExecutable(File f) {
    // The false second argument sets the bit for all users, not just the owner; a false return
    // means the permission could not be changed.
    if (!f.setExecutable(true, false))
      throw new RuntimeException("Cannot make executable: " + f.getAbsolutePath());
  }

  /**
   * Copies the stream into the file and closes the stream; a null stream (a missing resource)
   * throws.
   */
  public static void Copy(InputStream in, File dest) {
    if (in == null)
      throw new IllegalArgumentException("No input to copy to " + dest.getAbsolutePath());
    try {
      if (dest.getParentFile() != null)
        dest.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(dest);
      try {
        ByteStreams.copy(in, out);
      } finally {
        out.close();
        // The input stream is closed here as well, so callers must not read from it afterwards.
        in.close();
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public static void Copy(File src, File dest) {
    try {
      if (dest.getParentFile() != null)
        dest.getParentFile().mkdirs();
      Files.copy(src, dest);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Copies the file into the directory under its own name.
   */
  public static void copyFileToDir(String file, String dir) {
    File src = new File(file);
    Copy(src, new File(dir, src.getName()));
  }

  /**
   * Copies the contents of srcDir into destDir, recursively; with verbose set, each file is
   * logged.
   */
  public static void CopyDir(String srcDir, String destDir, boolean verbose) {
    File src = new File(srcDir);
    File dest = new File(destDir);
    if (!src.isDirectory())
      throw new RuntimeException("Not a directory: " + src.getAbsolutePath());
    // An existing destination tree is merged into, and files with the same name are overwritten by
    // Copy.
    dest.mkdirs();
    for (File f : src.listFiles()) {
      File d = new File(dest, f.getName());
      if (f.isDirectory()) {
        CopyDir(f.getAbsolutePath(), d.getAbsolutePath(), verbose);
      } else {
        if (verbose)
          L.info("Copying " + f.getAbsolutePath() + " to " + d.getAbsolutePath());
        Copy(f, d);
      }
    }
  }

  /**
   * Copies srcDir to destDir, creating destDir and its parents.
   */
  public static void CopyDirToDir(String srcDir, String destDir, boolean verbose) {
    CopyDir(srcDir, destDir, verbose);
  }

  /**
   * Deletes a file or a directory tree; with verbose set, each removal is logged.
   */
  public static void Delete(File f, boolean verbose) {
    // Children go first because File.delete only removes an empty directory.
    if (f.isDirectory()) {
      for (File c : f.listFiles())
        Delete(c, verbose);
    }
    if (verbose)
      L.info("Deleting " + f.getAbsolutePath());
    // The exists check makes deleting a missing path a no-op rather than an error.
    if (f.exists() && !f.delete())
      throw new RuntimeException("Cannot delete " + f.getAbsolutePath());
  }

  /**
   * Opens the file; a name ending in .gz is unzipped on the fly.
   */
  public static InputStream getInputStream(File f) {
    try {
      InputStream is = new FileInputStream(f);
      // Only the name decides, so a gzip file without the .gz suffix is returned as raw bytes.
      if (f.getName().endsWith(".gz"))
        return new GZIPInputStream(is);
      return is;
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads the whole stream as text and closes it.
   */
  public static String ReadFromFile(InputStream in) {
    if (in == null)
      throw new IllegalArgumentException("No input to read");
    try {
      InputStreamReader r = new InputStreamReader(in, UTF8);
      try {
        return CharStreams.toString(r);
      } finally {
        r.close();
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public static String ReadFromFile(File f) {
    return ReadFromFile(getInputStream(f));
  }

  /**
   * Lines come without their terminators, and a .gz file is read unzipped.
   */
  public static List<String> ReadLines(File f) {
    try {
      InputStreamReader r = new InputStreamReader(getInputStream(f), UTF8);
      try {
        return CharStreams.readLines(r);
      } finally {
        r.close();
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * The file's lines, trimmed, without blanks or repeats, in first-seen order.
   */
  public static Set<String> GetUniqueLines(File f) {
    Set<String> ret = new LinkedHashSet<String>();
    for (String line : ReadLines(f)) {
      if (!line.trim().isEmpty())
        ret.add(line.trim());
    }
    return ret;
  }
}
