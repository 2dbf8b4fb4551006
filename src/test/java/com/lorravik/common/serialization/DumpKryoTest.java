/*
 * Checks that DumpKryo turns gzipped JSON libraries in an input folder into kryo.gz libraries in
 * an output folder, and that DataFetcher.loadLibraries reads kryo and Excel library files from one
 * folder. It also checks that parsecmdline returns null for incomplete or unknown arguments. Each
 * test first writes its inputs into temporary folders, then runs the code under test on them and
 * compares the libraries read back.
 */
package com.lorravik.common.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.ConfigReader;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Cell2;
import com.lorravik.estimator.common.Library;

/**
 * DumpKryo run from its start on the sample libraries' text, gzipped, and the kryo files read back
 * the way the estimator loads a vendor's libFiles.
 */
public class DumpKryoTest {

  /**
   * Gives each test fresh folders that are deleted afterwards, so no test sees another's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The order matters: the kryo file list below follows it, and the check loop pairs libs.get(i)
   * with LIBS.get(i).
   */
  private static final List<String> LIBS = Arrays.asList("t40sp", "t40dp");

  @Test
  public void everyJsonGzBecomesAKryoGzWithTheSameCells() throws Exception {
    File in = tmp.newFolder("in"), out = tmp.newFolder("out");
    for (String lib : LIBS) {
      // Closing each stream before DumpKryo runs writes the gzip trailer; an unclosed stream would
      // leave a truncated file.
      try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(in, lib + ".json.gz")))) {
        os.write(Files.readAllBytes(new File("src/main/libs/sample/t40/" + lib + ".json").toPath()));
      }
    }
    DumpKryo.main(new String[] { "-input", in.getPath(), "-output", out.getPath() });

    // The names assume each <lib>.json.gz is written as <lib>.kryo.gz.
    List<Library> libs = DataFetcher.loadLibraries(out.getPath(),
        Arrays.asList("t40sp.kryo.gz", "t40dp.kryo.gz"), Cell2.class);
    for (int i = 0; i < LIBS.size(); i++) {
      Library.UnNormalized json = DataFetcher.getUnNormalizedLibraryFromJsonFile(
          new File(in, LIBS.get(i) + ".json.gz").getPath());
      Library kryo = libs.get(i);
      assertEquals(LIBS.get(i), kryo.getProperties().getLibraryName());
      assertEquals(json.cells.size(), kryo.getCells().size());
      // Cells are compared by index, so the conversion must keep both the count and the order of
      // cells.
      for (int c = 0; c < json.cells.size(); c++) {
        Cell cell = kryo.getCells().get(c);
        assertEquals(json.cells.get(c).name, cell.getName());
      }
    }
  }

  @Test
  public void aFileListWithAnExcelLibraryAlsoLoadsItsKryoLibraries() throws Exception {
    File dir = tmp.newFolder("mixed");
    // The kryo library is copied next to the workbook because loadLibraries takes a single
    // directory for every file in the list.
    Files.copy(new File(ConfigReader.getLibsDir(), "sample/t40/t40sp.kryo.gz").toPath(), new File(dir, "t40sp.kryo.gz").toPath());
    // The four sheets LibraryFileReader reads, each a header row and one data row.
    String[][][] sheets = { { { "MemoryTechnologyProperties" }, { "technologyName", "customerName" }, { "t40", "sample" } },
        { { "LibraryProperties" }, { "library" }, { "t40xl" } },
        { { "StdCellProperties" }, { "vtType", "unitGateArea" }, { "SVT", "0.564" } },
        { { "PhysicalMemoryCores" }, { "library", "name", "portCapability", "words", "bits", "area", "latency", "tcycMin",
            "staticPower", "dynamicPower_noop", "dynamicPower_1R", "dynamicPower_1W", "powerPvtFrequency" },
          { "t40xl", "t40xl_256x16", "1RW", "256", "16", "5483.52", "2", "1", "2.1", "0", "650", "745", "500" } } };
    try (Workbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(new File(dir, "t40xl.xlsx"))) {
      for (String[][] s : sheets) {
        Sheet sheet = wb.createSheet(s[0][0]);
        // Entry 0 of each sheet array holds only the sheet name, so entry r is written to row r-1,
        // giving a header row 0 and a data row 1.
        for (int r = 1; r < s.length; r++) {
          Row row = sheet.createRow(r - 1);
          for (int c = 0; c < s[r].length; c++) row.createCell(c).setCellValue(s[r][c]);
        }
      }
      wb.write(os);
    }

    List<Library> libs = DataFetcher.loadLibraries(dir.getPath(), Arrays.asList("t40xl.xlsx", "t40sp.kryo.gz"), Cell2.class);
    // The expected names follow the file list, with the Excel library first, so the result keeps
    // the list's order across both formats.
    assertEquals(Arrays.asList("t40xl", "t40sp"),
        libs.stream().map(l -> l.getProperties().getLibraryName()).collect(Collectors.toList()));
  }

  @Test
  public void argumentsOtherThanInputAndOutputConvertNothing() {
    // The first call has "-output" with no value after it; the second uses "-outdir", which is not
    // accepted in place of "-output".
    assertNull(DumpKryo.parsecmdline(new String[] { "-input", "a", "-output" }));
    assertNull(DumpKryo.parsecmdline(new String[] { "-input", "a", "-outdir", "b" }));
  }
}
