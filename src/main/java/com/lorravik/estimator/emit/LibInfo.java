/*
 * Builds a summary of a set of cell libraries and renders it either as a text table or as a JSON
 * file. The private constructor reads vendor, tech, cell count and library descriptions from a
 * library manager. It then groups every cell by port capability, library name and column-mux
 * decode into Key accumulators. Each group is turned into a Row, and the rows are sorted so that
 * printOutput can blank out repeated port and library names. Instances come only from
 * getLibInfoOf.
 */
package com.lorravik.estimator.emit;

import com.google.common.base.Throwables;
import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.LibraryManagerProvider;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.PortCapability;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.util.DefaultPrettyPrinter;

public class LibInfo
{
  /**
   * Holds one library's name, description, memory family and family description, copied from its
   * properties in the constructor and serialized as part of libDescs.
   */
  public static class LibDesc
  {
    public final String libraryName;
    public final String libraryDescription;
    public final String memoryFamily;
    public final String memoryFamilyDescription;
    
    @ConstructorProperties ({"libraryName", "libraryDescription", "memoryFamily", "memoryFamilyDescription"})
    public LibDesc(String libraryName, String libraryDescription,
        String memoryFamily, String memoryFamilyDescription)
    {
      this.libraryName = libraryName;
      this.libraryDescription = libraryDescription;
      this.memoryFamily = memoryFamily;
      this.memoryFamilyDescription = memoryFamilyDescription;
    }
  }
  
  // Identity is port capability, library and decode; the rest are accumulated statistics
  @EqualsAndHashCode(of = {"portCap", "lib", "decode"})
  public static class Key
  {
    public final String portCap;
    public final String lib;
    public final int decode;
    
    // These statistics are seeded by the first cell of a group and then widened by each later cell
    // of the same group. They stay zero or null on a Key used only as a lookup probe.
    public int num_cells;
    public int min_words;
    public int max_words;
    public int gcd_words;
    // Sets, so a size that repeats counts once; Row keeps only their sizes.
    public Set<Integer> unique_words;
    public int min_bits;
    public int max_bits;
    public Set<Integer> unique_bits;
    public long max_freq;
    public double best_density;
    
    // Identity-only constructor, used to probe the map by port, library and decode before any
    // statistics exist.
    public Key(String portCap, String lib, int decode)
    {
      this.portCap = portCap;
      this.lib = lib;
      this.decode = decode;
    }
    
    @ConstructorProperties({"portCap", "lib", "decode",
                            "num_cells",
                            "min_words", "max_words", "gcd_words", "unique_words",
                                "min_bits", "max_bits", "unique_bits",
                            "max_freq",
                            "best_density"})
    public Key(String portCap, String lib, int decode, int num_cells,
        int min_words, int max_words, int gcd_words, Set<Integer> unique_words,
          int min_bits, int max_bits, Set<Integer> unique_bits, long max_freq,
            double best_density)
    {
      this.portCap = portCap;
      this.lib = lib;
      this.decode = decode;
      this.num_cells = num_cells;
      this.min_words = min_words;
      this.max_words = max_words;
      this.gcd_words = gcd_words;
      this.unique_words = unique_words;
      this.min_bits = min_bits;
      this.max_bits = max_bits;
      this.unique_bits = unique_bits;
      this.max_freq = max_freq;
      this.best_density = best_density;
    }
  }
  
  /**
   * Output form of a Key, with each set replaced by its count and best_density rounded, so it can
   * be printed or serialized without the sets.
   */
  public static class Row
  {
    public final String portCap;
    public final String lib;
    public final int decode;
    public final int num_cells;
    public final int min_words;
    public final int max_words;
    public final int gcd_words;
    public final int num_unique_words;
    public final int min_bits;
    public final int max_bits;
    public final int num_unique_bits;
    public final long max_freq;
    public final double best_density;
    
    @ConstructorProperties({"portCap", "lib", "decode",
                            "num_cells",
                            "min_words", "max_words", "gcd_words", "num_unique_words",
                              "min_bits", "max_bits", "num_unique_bits",
                            "max_freq",
                            "best_density"})
    public Row(String portCap, String lib, int decode,
               int num_cells, int min_words, int max_words, int gcd_words, 
               int num_unique_words, int min_bits, int max_bits, int num_unique_bits,
               long max_freq, double best_density)
    {
      this.portCap = portCap;
      this.lib = lib;
      this.decode = decode;
      this.num_cells = num_cells;
      this.min_words = min_words;
      this.max_words = max_words;
      this.gcd_words = gcd_words;
      this.num_unique_words = num_unique_words;
      this.min_bits = min_bits;
      this.max_bits = max_bits;
      this.num_unique_bits = num_unique_bits;
      this.max_freq = max_freq;
      this.best_density = best_density;
    }
  }
  
  /**
   * Excluded from the JSON output; only the annotated fields below are written.
   */
  @JsonIgnore
  private final LibraryManager libmgr;
  
  @JsonProperty
  private final String vendor;
  @JsonProperty
  private final String tech;
  @JsonProperty
  private final int totalCells;
  
  @JsonProperty
  private final List<LibDesc> libDescs;

  @JsonProperty
  private final List<Row> rows;
  
  /**
   * Returns a vendor/tech line and a cell-count line followed by the table. It depends on rows
   * being sorted by port, then library, so that equal values are adjacent and can be shown only on
   * their first row.
   */
  public String printOutput()
  {
    String summary = "Vendor=" + vendor + " Tech=" + tech + "\n";
    summary += "Total Number of Cells = " + totalCells + "\n";
    TextTable tt = new TextTable(Utils.asList("port", "lib", "decode", 
                                              "num\ncells",
                                              "min\nword", "max\nword", "gcd\nwords", "num\nunique\nwords",
                                                "min\nbit", "max\nbit", "num\nunique\nbits",
                                              "max\nfreq",
                                              "best\ndensity"));
    // One dash cell per column, thirteen in all to match the header; a full row of dashes marks a
    // change of port.
    List<String> dashesAfterPort =
        Arrays.asList("------", "--------", "------",
                      "-----",
                      "----", "----", "-----", "------",
                        "---", "---", "------",
                      "----", 
                      "------");
    // The same dashes with the port column left blank, marking a library change within one port.
    List<String> dashesAfterLib =
        Utils.arrList("");
    dashesAfterLib.addAll(dashesAfterPort.subList(1, dashesAfterPort.size()));
    String prevPort = null;
    String prevLib = null;
    for (Row row : rows)
    {
      String port = row.portCap;
      String lib = row.lib;
      // No separator comes before the first row, because prevPort is null until a row has been
      // seen. For example, rows (P1,A,0), (P1,A,1), (P1,B,0), (P2,A,0) get a library separator
      // before the third row and a port separator before the fourth.
      if (prevPort != null && !port.equals(prevPort))
        tt.addrow(dashesAfterPort);
      else if (prevLib != null && !lib.equals(prevLib))
        tt.addrow(dashesAfterLib);
      
      // In that example the second row prints as blank, blank, 1 and the third as blank, B, 0. A
      // new port resets both trackers, so the first library under a port is always printed.
      if (port.equals(prevPort))
      {
        port = "";
        if (lib.equals(prevLib))
          lib = "";
        else
          prevLib = lib;
      }
      else
      {
        prevPort = port;
        prevLib = lib;
      }
      
      tt.addrow(Utils.summaries(port, lib, row.decode,
                                row.num_cells,
                                row.min_words, row.max_words, row.gcd_words, row.num_unique_words,
                                  row.min_bits, row.max_bits, row.num_unique_bits,
                                row.max_freq,
                                row.best_density));
    }
    // Column widths follow the cell contents, and ordinary rows get no separator, so only the dash
    // rows divide the groups.
    ASCIIFormatter formatter = new ASCIIFormatter(tt).autoSizeColumns().setRowSeparator(false);
    return summary + formatter.displayString();
  }
  
  public void dumpInfoAsJsonToFile(String fileName)
  {
    ObjectWriter writer =
      new ObjectMapper().prettyPrintingWriter(new DefaultPrettyPrinter());
    try
    {
      writer.writeValue(new File(fileName), this);
    }
    catch (Exception e)
    {
      throw Throwables.propagate(e);
    }
  }
  
  private LibInfo(LibraryManagerProvider libMgrPvd)
  {
    libmgr = libMgrPvd.newLibMgr();
    vendor = libmgr.getVendor();
    tech = libmgr.getTech();
    totalCells = libmgr.numCellsInGlobalList();
    libDescs = Utils.newArrList();
    for (Library lib : libmgr.getGlobalLibraryList())
    {
      libDescs.add(new LibDesc(lib.getProperties().getLibraryName(),
                               lib.getProperties().getLibraryDescription(),
                               lib.getProperties().getMemoryFamily(),
                               lib.getProperties().getMemoryFamilyDescription()));
    }
    
    // Maps each Key to itself, so a newly built probe Key can fetch the stored instance that holds
    // the running statistics; equality ignores the statistics.
    Map<Key, Key> hm = Utils.newHashMap();
    for (Cell cell : libmgr.getAllCells())
    {
      int words = cell.getWords().intValue();
      int bits = cell.getBits().intValue();
      long maxFreq = cell.getMaxFrequency().valueInMHz();
      double area = cell.getArea().valueInSqum();
      Key keyNew = new Key(cell.getPortCapability().summary(),
                           cell.getLibraryProperties().getLibraryName(),
                           cell.getColumnMuxDecode());
      Key key = hm.get(keyNew);
      if (key == null)
      {
        // The first cell of a group sets every statistic from its own values, including gcd_words,
        // which starts at its word count.
        keyNew.num_cells = 1;
        keyNew.min_words = words;
        keyNew.max_words = words;
        keyNew.gcd_words = words;
        keyNew.unique_words = Utils.hashSet(words);
        keyNew.min_bits = bits;
        keyNew.max_bits = bits;
        keyNew.unique_bits = Utils.hashSet(bits);
        keyNew.max_freq = maxFreq;
        // words * bits is an int product divided by the double area. For example, 1024 words by 32
        // bits over an area of 2048.0 gives 16.0.
        keyNew.best_density = words * bits / area;
        hm.put(keyNew, keyNew);
      }
      else
      {
        // Later cells only widen the min/max ranges, fold their word count into gcd_words with
        // Utils.gcd, add to the sets, and raise max_freq and best_density.
        key.num_cells++;
        key.min_words = Math.min(key.min_words, words);
        key.max_words = Math.max(key.max_words, words);
        key.gcd_words = Utils.gcd(key.gcd_words, words);
        key.unique_words.add(words);
        key.min_bits = Math.min(key.min_bits, bits);
        key.max_bits = Math.max(key.max_bits, bits);
        key.unique_bits.add(bits);
        key.max_freq = Math.max(key.max_freq, maxFreq);
        key.best_density = Math.max(key.best_density, words*bits/area);
      }
    }
    // hm iterates in hash order, so the list built here is sorted below.
    rows = Utils.newArrList();
    for (Key key : hm.keySet())
    {
      // best_density is rounded with Utils.roundup to 2, and each set is replaced by its size.
      rows.add(new Row(key.portCap, key.lib, key.decode,
                       key.num_cells,
                       key.min_words, key.max_words, key.gcd_words, key.unique_words.size(),
                       key.min_bits, key.max_bits, key.unique_bits.size(),
                       key.max_freq, Utils.roundup(key.best_density, 2)));
    }
    // Orders rows by port capability using PortCapability.printingComparatorString, then by
    // library name, then by ascending decode; printOutput's blanking and separators rely on this
    // grouping.
    Collections.sort(rows, new Comparator<Row>()
    {
      @Override
      public int compare(Row r1, Row r2)
      {
        int c =
            PortCapability.printingComparatorString.compare(r1.portCap, r2.portCap);
        if (c == 0)
        {
          c = r1.lib.compareTo(r2.lib);
          if (c == 0)
          {
            c = r1.decode - r2.decode;
          }
        }
        return c;
      }
    });
  }
  
  /**
   * Every call asks the provider for a manager through newLibMgr and recomputes all statistics.
   */
  public static LibInfo getLibInfoOf(LibraryManagerProvider libmgrp)
  {
    return new LibInfo(libmgrp);
  }
}
