/*
 * Reads a memory library spreadsheet (.xls or .xlsx) into a list of Library.UnNormalized objects,
 * one for each library name that has at least one memory core row. validateLibFile runs first and
 * checks the header row of the four required sheets, recording each sheet's header width in the
 * static cellCountMap under the file path; readFile and sheetToMap then use those widths to bound
 * every data row. The LibraryProperties sheet must be read before PhysicalMemoryCores, because
 * each core row's library column is checked against the library names already collected. Core rows
 * are decoded cell by cell through ColMapper objects built from the header, grouped by library,
 * and finally joined with the technology, standard-cell and library properties.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Throwables;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Area.AreaUnit;
import com.lorravik.estimator.common.Depth.DepthUnit;
import com.lorravik.estimator.common.Frequency.FrequencyUnit;
import com.lorravik.estimator.common.LibraryFileProperties.LibraryProps;
import com.lorravik.estimator.common.Period.PeriodUnit;
import com.lorravik.estimator.common.Power.PowerUnit;
import com.lorravik.estimator.common.Voltage.VoltageUnit;
import com.lorravik.estimator.common.Width.WidthUnit;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * All members are static, and the only state shared between calls lives in the static maps below,
 * keyed either by sheet key or by file path.
 */
public class LibraryFileReader {

    /**
     * Maps the short sheet keys used throughout the class to the sheet names looked up in the
     * workbook; every other per-sheet map is keyed the same way.
     */
    private static final Map<String, String> sheetMap = new HashMap<String, String>();
    /**
     * Per sheet key, the header names that validateLibFile requires to be present; sheetToMap and
     * the LibraryProperties loop also pass membership in this set to getValue as the required
     * flag, so blank cells under these headers throw.
     */
    private static final Map<String, Set<String>> reqPropsMap = new HashMap<String, Set<String>>();
    /**
     * Per sheet key, every recognised header name; validateLibFile only demands that at least one
     * of them appears, so extra columns with unknown headers are accepted.
     */
    private static final Map<String, Set<String>> allPropsMap = new HashMap<String, Set<String>>();
    /**
     * Header width per sheet key, stored per file path by validateLibFile once all four sheets
     * pass. readFile and sheetToMap read it to bound their column loops, so a path must be
     * validated before it is read; validating the same path again replaces its entry.
     */
    private static final Map<String, Map<String, Integer>> cellCountMap = new HashMap<String, Map<String, Integer>>();
    /**
     * Matches a whole header of the form dynamicPower_ followed by any suffix and captures that
     * suffix, e.g. dynamicPower_read yields read.
     */
    private static final Pattern dP = Pattern.compile("dynamicPower_(.*)");

    static {
        // Data fill
        sheetMap.put("tpSheet", "MemoryTechnologyProperties");
        sheetMap.put("lpSheet", "LibraryProperties");
        sheetMap.put("pmcSheet", "PhysicalMemoryCores");
        sheetMap.put("sclSheet", "StdCellProperties");
        // These keys must match sheetMap's keys, since validateLibFile looks up allPropsMap with
        // every sheetMap key and iterates the result without a null check.
        allPropsMap.put("tpSheet", LibraryFileProperties.LIBRARY_TECHPROPERTY_KEYS_ALL);
        allPropsMap.put("lpSheet", LibraryFileProperties.LIBRARY_LIBPROPERTY_KEYS_ALL);
        allPropsMap.put("pmcSheet", LibraryFileProperties.LIBRARY_CELL_KEYS_ALL);
        allPropsMap.put("sclSheet", LibraryFileProperties.LIBRARY_STDCELL_KEYS_ALL);
        // validateLibFile skips the required check for a key with no entry here, but sheetToMap
        // and readFile call contains on these sets directly, so each sheet key needs an entry.
        reqPropsMap.put("tpSheet", LibraryFileProperties.LIBRARY_TECHPROPERTY_KEYS_REQUIRED);
        reqPropsMap.put("lpSheet", LibraryFileProperties.LIBRARY_LIBPROPERTY_KEYS_REQUIRED);
        reqPropsMap.put("pmcSheet", LibraryFileProperties.LIBRARY_CELL_KEYS_REQUIRED);
        reqPropsMap.put("sclSheet", LibraryFileProperties.LIBRARY_STDCELL_KEYS_REQUIRED);
    }
    

    /**
     * Checks the header row of each of the four sheets and, only if all pass, records their widths
     * in cellCountMap under filePath. Any failure throws a RuntimeException naming the file and
     * the sheet and leaves cellCountMap as it was. Sheets are visited in HashMap key order, so
     * when several sheets are faulty which one is reported is not fixed.
     */
    public static void validateLibFile(String filePath) throws Exception {

        Workbook workbook = null;
        Row currRow = null;
        Iterator<?> itrRow = null, itrCell = null;

        // Check sheets and store cellCount
        Sheet props = null;
        org.apache.poi.ss.usermodel.Cell currCell = null;
        Map<String, String> propsMap = null;
        // Collects widths for all sheets and is published only after the loop, so a file that
        // fails on any sheet never gets an entry.
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        for (String sheet : sheetMap.keySet()) {
            // Recreated per sheet so duplicate detection and the required check only see this
            // sheet's headers.
            propsMap = new HashMap<String, String>();
            workbook = getWorkbookObj(filePath);
            // getSheet returns null when no sheet has that name, which is reported as a missing
            // sheet; the workbook is reopened from disk for each sheet.
            if (workbook.getSheet(sheetMap.get(sheet)) == null)
                throw new RuntimeException("Missing " + sheetMap.get(sheet) + " in library file " + filePath);
            props = workbook.getSheet(sheetMap.get(sheet));
            itrRow = props.rowIterator();
            int colNum = 0;
            // A sheet with no rows skips header parsing, leaving propsMap empty so the required
            // check or the at-least-one-known-header check below fails.
            if (itrRow.hasNext()) {
                currRow = (Row) itrRow.next();
                itrCell = currRow.cellIterator();
                while (itrCell.hasNext()) {
                    currCell = (org.apache.poi.ss.usermodel.Cell) itrCell.next();
                    // cellIterator skips cells that were never defined, so a gap in the header
                    // shows up as a column index ahead of the running count: headers in columns 0,
                    // 1 and 3 fail at the third cell (index 3, count 2). This keeps colNum equal
                    // to the header width and lets later code fetch headers by position.
                    if (colNum != currCell.getColumnIndex())
                        throw new RuntimeException(
                                "Bad header line in the file " + filePath + ", at sheet " + sheetMap.get(sheet));
                    // Header identity is the cell's toString text, so two header cells with equal
                    // text are rejected whatever their cell types.
                    if (propsMap.containsKey(currCell.toString()))
                        throw new RuntimeException("Duplicate column " + currCell.toString() + " in the file " + filePath + ", at sheet " + sheetMap.get(sheet));
                    propsMap.put(currCell.toString(), currCell.toString());
                    colNum++;
                }
            }
            // All missing required headers are gathered into one newline-separated list so a
            // single error names every one of them.
            if(reqPropsMap.get(sheet) != null){
                String requiredFields = "";
                for (String s : reqPropsMap.get(sheet)) {
                    if (!propsMap.containsKey(s))
                        requiredFields += "\n" + s;
                }
                if (!requiredFields.isEmpty())
                    throw new RuntimeException("The following inputs are missing in the file " + filePath + ", at sheet " + sheetMap.get(sheet) + requiredFields);
            }
            // Passes as soon as any recognised header exists; it fails only when none of this
            // sheet's known names appears.
            boolean badHeader = true;
            for (String s : allPropsMap.get(sheet)) {
                if (propsMap.containsKey(s)) {
                    badHeader = false;
                    break;
                }
            }
            if (badHeader)
                throw new RuntimeException("Bad header line in the file " + filePath + ", at sheet " + sheetMap.get(sheet));
            // getLastRowNum is zero-based, so zero means the sheet holds nothing past the header
            // row and has no data to read.
            if (props.getLastRowNum() == 0) throw new RuntimeException("No inputs are given in the file " + filePath + ", at sheet " + sheetMap.get(sheet));
            // colNum now equals the number of header cells, the width later loops use for every
            // data row of this sheet.
            sizes.put(sheet, colNum);
        }
        // Stored under the exact path string, so callers must look it up with the same string
        // form; readFile and sheetToMap use file.toString() for both.
        cellCountMap.put(filePath, sizes);
    }

    /**
     * Chooses the POI implementation by file suffix: .xls goes through a POIFS file system into
     * HSSF, .xlsx into XSSF. The suffix test is case-sensitive, so a name ending in .XLS, or any
     * other suffix, returns null. Each call opens a new input stream and loads the whole workbook.
     */
    public static Workbook getWorkbookObj(String path) throws Exception {
        if (path.endsWith(".xls")) {
            POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(new File(path)));
            return new HSSFWorkbook(fs);
        } else if (path.endsWith(".xlsx")) {
            return new XSSFWorkbook(new FileInputStream(new File(path)));
        } else
            return null;
    }

    /**
     * Validates the file, reads the technology and standard-cell properties, the per-library
     * properties and the memory core rows, then joins them into one Library.UnNormalized per
     * library that has at least one core row. Errors are rethrown as RuntimeException carrying
     * file and sheet and, where known, the 1-based line and column or the property being read.
     */
    public static List<Library.UnNormalized> readFile(File file) throws Exception {

        List<Library.UnNormalized> libList = new LinkedList<Library.UnNormalized>();

        // Library name to that row's header-to-value map; filled from LibraryProperties and
        // consulted by the LIBRARY column mapper while core rows are read.
        Map<String, Map<String, String>> libPropsMap = new HashMap<String, Map<String, String>>();
        Map<String, String> techPropsMap = new HashMap<String, String>();
        // Core rows grouped by the library named in their LIBRARY column; its keys decide which
        // libraries are returned.
        Map<String, List<Cell.UnNormalized>> cellsMap = new HashMap<String, List<Cell.UnNormalized>>();
        Map<String, String> stdCellPropsMap = new HashMap<String, String>();
        Workbook workbook = getWorkbookObj(file.toString());

        Iterator<?> itrRow = null, itrCell = null;
        // Position counters live outside the try blocks so each catch can report where reading
        // stopped.
        int rowNum = 0, colNum = 0, numCols = 0;
        String sheetName = null;

        // validate file
        try {
            // Must run first: every cellCountMap lookup below depends on the entry it stores for
            // this path.
            validateLibFile(file.toString());
        } catch (Throwable t) {
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked exceptions in a RuntimeException.
            throw Throwables.propagate(t);
        }

        // read the tech and std cell property sheets
        techPropsMap = sheetToMap(file, "tpSheet", cellCountMap.get(file.toString()).get("tpSheet"));
        // Both property sheets are flattened into single header-to-value maps; with several data
        // rows the last row's value wins for each header, and the values are shared by every
        // library.
        stdCellPropsMap = sheetToMap(file, "sclSheet", cellCountMap.get(file.toString()).get("sclSheet"));

        // filter library properties specific to library name
        sheetName = "LibraryProperties";
        // sheetName is set before each section so the catch blocks and the final error message
        // name the sheet that was being read.
        try {
            Sheet sheet = workbook.getSheet("LibraryProperties");
            itrRow = sheet.rowIterator();

            Map<String, String> lib = null;
            org.apache.poi.ss.usermodel.Cell currCell = null;
            // The header row is known to exist because validateLibFile rejects sheets without
            // known headers.
            itrRow.next(); // Ignore header line
            rowNum = 1;
            // Cells beyond the recorded header width are never read, and header cells 0 to numCols
            // - 1 all exist because validation required contiguous headers.
            numCols = cellCountMap.get(file.toString()).get("lpSheet");
            while (itrRow.hasNext()) {
                colNum = 0;
                // A new map per row, keyed by header text fetched from row 0 for each column.
                lib = new HashMap<String, String>();
                Row currRow = (Row) itrRow.next();
                itrCell = currRow.cellIterator();
                // Blank or undefined cells become null and, for optional headers, stay null
                // because the default passed is null; a blank cell under a required header throws
                // from getValue.
                for (; colNum < numCols; colNum++) {
                    currCell = currRow.getCell(colNum);
                    lib.put(sheet.getRow(0).getCell(colNum).toString(),
                            getValue(reqPropsMap.get("lpSheet").contains(sheet.getRow(0).getCell(colNum).toString()),
                                    currCell == null ? null : currCell.toString(),
                                            null, sheet.getRow(0).getCell(colNum).toString()));
                }
                // Rows are indexed by their LIBRARY value, so a later row with the same library
                // name replaces an earlier one.
                libPropsMap.put(lib.get(LibraryProps.LIBRARY.getName()), lib);
                rowNum++;
            }
        } catch (Throwable t) {
            if (colNum >= cellCountMap.get(file.toString()).get("lpSheet"))
                throw new RuntimeException(Utils.getRootCauseUserDisplayString(t));
            throw new RuntimeException("Bad input value in the library.\nfile   : " + file + "\nsheet  : " + sheetName
                    + "\nline   : " + (rowNum + 1) + "\ncolumn : " + (colNum + 1));
        }

        // cell properties ( inputs and dynamic power)
        sheetName = "PhysicalMemoryCores";
        try {
            Sheet sheet = workbook.getSheet("PhysicalMemoryCores");
            itrRow = sheet.rowIterator();
            // rowNum 0 marks the header row, which builds the mappers; every later row is decoded
            // with them.
            rowNum = 0;
            colNum = 0;
            Cell.UnNormalized cellUn = null;
            org.apache.poi.ss.usermodel.Cell currCell = null;
            ColMapper[] colMappers;
            // After validateLibFile the map holds an entry for this file, so the array size comes
            // from the recorded header width; getNumColsForSheet only counts the header cells when
            // the map is empty.
            if (cellCountMap.keySet().size() == 0) {
                colMappers = new ColMapper[getNumColsForSheet(file, sheet)];
            } else
                colMappers = new ColMapper[cellCountMap.get(file.toString()).get("pmcSheet")];

            // Each iteration gets a fresh core object and power accumulator; on the header row
            // both are simply discarded.
            while (itrRow.hasNext()) {
                cellUn = new Cell.UnNormalized();
                // ppvtf gathers the row's static and dynamic power, PVT values and library name,
                // which are assembled into cellUn.power after all columns are read.
                final powerNpvtf ppvtf = new powerNpvtf();
                Row row = (Row) itrRow.next();
                if (rowNum == 0) {
                    itrCell = row.cellIterator();
                    colNum = 0;

                    // Because headers are contiguous from column 0, the running colNum equals each
                    // header cell's column index, so each mapper is stored at the index of its own
                    // column.
                    while (itrCell.hasNext()) {
                        currCell = (org.apache.poi.ss.usermodel.Cell) itrCell.next();
                        String cellValue = currCell.toString();
                        // Tested before the named properties, so any header of the form
                        // dynamicPower_ plus a suffix becomes a dynamic power column.
                        Matcher m = dP.matcher(cellValue);
                        if (m.matches()) {
                            // The captured suffix is the key under which this column's value is
                            // stored, in microwatts; each such column adds one entry for the row.
                            final String p = m.group(1);
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // The value bypasses getValue, so no default applies: a blank
                                    // cell reaches Double.parseDouble as null, throws, and is
                                    // reported as bad input at this column.
                                    ppvtf.putDp(p, new Power.UnNormalized(Double.parseDouble(colValue), PowerUnit.uW));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.LATENCY.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Latency is parsed as a float and truncated, so numeric cell
                                    // text such as 4.0 becomes 4 and 4.9 also becomes 4.
                                    un.readDelayCycles = new Latency.UnNormalized((int) Float
                                            .parseFloat(getValue(LibraryProps.LATENCY.isRequired(), colValue,
                                                    LibraryProps.LATENCY.getDefaultValue(), LibraryProps.LATENCY.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.SPOWER.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Static power is kept in microwatts, like the dynamic power
                                    // columns.
                                    ppvtf.setSp(new Power.UnNormalized(Double.parseDouble(getValue(LibraryProps.SPOWER.isRequired(),
                                            colValue, LibraryProps.SPOWER.getDefaultValue(), LibraryProps.SPOWER.getName())),
                                            PowerUnit.uW));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PPVTV.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated toward zero into
                                    // millivolts: 900.7 becomes 900.
                                    ppvtf.setv(new Voltage.UnNormalized((long) Double.parseDouble((getValue(
                                            LibraryProps.PPVTV.isRequired(), colValue, LibraryProps.PPVTV.getDefaultValue(),
                                            LibraryProps.PPVTV.getName()))), VoltageUnit.mV));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PPVTF.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated into whole megahertz.
                                    ppvtf.setf(new Frequency.UnNormalized(
                                            (long) Double.parseDouble((getValue(LibraryProps.PPVTF.isRequired(),
                                                    colValue, LibraryProps.PPVTF.getDefaultValue(), LibraryProps.PPVTF.getName()))),
                                            FrequencyUnit.MHz));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PPVTPC.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Stored as text without any parsing.
                                    ppvtf.setpc(getValue(LibraryProps.PPVTPC.isRequired(), colValue,
                                            LibraryProps.PPVTPC.getDefaultValue(), LibraryProps.PPVTPC.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PPVTT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double without a unit.
                                    ppvtf.sett(new Temperature.UnNormalized(Double
                                            .valueOf(Double.parseDouble(getValue(LibraryProps.PPVTT.isRequired(), colValue,
                                                    LibraryProps.PPVTT.getDefaultValue(), LibraryProps.PPVTT.getName())))));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.BITS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    un.bits = new Bits.UnNormalized(
                                            (int) Float.parseFloat(getValue(LibraryProps.BITS.isRequired(), colValue,
                                                    LibraryProps.BITS.getDefaultValue(), LibraryProps.BITS.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TEMP.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    un.temperature = new Temperature.UnNormalized(
                                            Double.valueOf(Double.parseDouble(getValue(LibraryProps.TEMP.isRequired(), colValue,
                                                    LibraryProps.TEMP.getDefaultValue(), LibraryProps.TEMP.getName()))));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.BIST.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // When the cell is blank and there is no default, the field is
                                    // left null so fillEmptyValues decides. Boolean.parseBoolean
                                    // yields true only for text equal to true ignoring case, so
                                    // TRUE from a boolean cell counts and any other text gives
                                    // false.
                                    if ((colValue != null && !colValue.isEmpty()) || LibraryProps.BIST.getDefaultValue() != null) {
                                        un.bistPresent = Boolean.parseBoolean(getValue(LibraryProps.BIST.isRequired(),
                                                colValue, LibraryProps.BIST.getDefaultValue(), LibraryProps.BIST.getName()));
                                    }
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WRAPVT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // The text goes to TransistorVt.getVtType as written; unlike
                                    // the technology cellVt it is not upper-cased first.
                                    un.wrapVt = new TransistorVt.UnNormalized(TransistorVt.getVtType(
                                            getValue(LibraryProps.WRAPVT.isRequired(), colValue, LibraryProps.WRAPVT.getDefaultValue(),
                                                    LibraryProps.WRAPVT.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PC.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // The cell text, or its default, is handed to PortCapability
                                    // without parsing.
                                    un.portCapability = new PortCapability.UnNormalized(getValue(LibraryProps.PC.isRequired(),
                                            colValue, LibraryProps.PC.getDefaultValue(), LibraryProps.PC.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.SUBCELLCNT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a float and truncated to an int, so 2.0 gives 2.
                                    un.subCellCount = new BankCount.UnNormalized(
                                            (int) Float.parseFloat(getValue(LibraryProps.SUBCELLCNT.isRequired(), colValue,
                                                    LibraryProps.SUBCELLCNT.getDefaultValue(), LibraryProps.SUBCELLCNT.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.NAME.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Blank leaves the default, which may be null; fillEmptyValues
                                    // does not replace the name, and several other names fall back
                                    // to it.
                                    un.name = getValue(LibraryProps.NAME.isRequired(), colValue, LibraryProps.NAME.getDefaultValue(),
                                            LibraryProps.NAME.getName());
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TCYCMAX.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Turns a cycle time t into a frequency as (1 / t) * 1000,
                                    // truncated: 2.5 gives 400 and 3 gives 333, which is megahertz
                                    // when t is in nanoseconds. The longest cycle time gives the
                                    // minimum frequency. A value of 0 gives infinity, which the
                                    // long cast turns into Long.MAX_VALUE.
                                    un.minFrequency = new Frequency.UnNormalized((long) (Math
                                            .pow(Double.parseDouble(getValue(LibraryProps.TCYCMAX.isRequired(), colValue,
                                                    LibraryProps.TCYCMAX.getDefaultValue(), LibraryProps.TCYCMAX.getName())), -1)
                                            * 1000), FrequencyUnit.MHz);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.REGWRITEDATA.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.REGWRITEDATA.getDefaultValue() != null))
                                        un.registeredWriteData = Boolean.parseBoolean(getValue(
                                                LibraryProps.REGWRITEDATA.isRequired(), colValue,
                                                LibraryProps.REGWRITEDATA.getDefaultValue(), LibraryProps.REGWRITEDATA.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.POWERGATED.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.POWERGATED.getDefaultValue() != null))
                                        un.powerGated = Boolean.parseBoolean(getValue(LibraryProps.POWERGATED.isRequired(),
                                                colValue, LibraryProps.POWERGATED.getDefaultValue(), LibraryProps.POWERGATED.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.DEPTH.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Depth is kept in micrometres.
                                    un.depth = new Depth.UnNormalized(
                                            Double.parseDouble(getValue(LibraryProps.DEPTH.isRequired(), colValue,
                                                    LibraryProps.DEPTH.getDefaultValue(), LibraryProps.DEPTH.getName())),
                                            DepthUnit.um);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.VOLT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated toward zero into
                                    // millivolts.
                                    un.voltage = new Voltage.UnNormalized((long) Double.parseDouble(getValue(
                                            LibraryProps.VOLT.isRequired(), colValue, LibraryProps.VOLT.getDefaultValue(),
                                            LibraryProps.VOLT.getName())), VoltageUnit.mV);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.REGREADDATA.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.REGREADDATA.getDefaultValue() != null))
                                        un.registeredReadData = Boolean.parseBoolean(getValue(
                                                LibraryProps.REGREADDATA.isRequired(), colValue,
                                                LibraryProps.REGREADDATA.getDefaultValue(), LibraryProps.REGREADDATA.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WRAPNAME.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // A blank cell without a default leaves this null or empty,
                                    // and fillEmptyValues then copies the core's name.
                                    un.wrapperName = getValue(LibraryProps.WRAPNAME.isRequired(), colValue,
                                            LibraryProps.WRAPNAME.getDefaultValue(), LibraryProps.WRAPNAME.getName());
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.ECCATOMS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    un.eccAtoms = null;
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WIDTH.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Width is kept in micrometres.
                                    un.width = new Width.UnNormalized(Double.parseDouble(getValue(LibraryProps.WIDTH.isRequired(),
                                            colValue, LibraryProps.WIDTH.getDefaultValue(), LibraryProps.WIDTH.getName())),
                                            WidthUnit.um);
                                }
                            };
                            colMappers[colNum] = colm;

                        } else if (LibraryProps.PHYDESIGNPRESENT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.PHYDESIGNPRESENT.getDefaultValue() != null))
                                        un.physicalDesignPresent = Boolean.parseBoolean(getValue(LibraryProps.PHYDESIGNPRESENT.isRequired(),
                                                colValue, LibraryProps.PHYDESIGNPRESENT.getDefaultValue(), LibraryProps.PHYDESIGNPRESENT.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.READGRAN.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Left null when blank with no default, so fillEmptyValues can
                                    // reuse the core's bits value instead.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.READGRAN.getDefaultValue() != null))
                                        un.readGranularity = new Bits.UnNormalized(
                                                (int) Float.parseFloat(getValue(LibraryProps.READGRAN.isRequired(), colValue,
                                                        LibraryProps.READGRAN.getDefaultValue(), LibraryProps.READGRAN.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.AREA.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Area is kept in square micrometres.
                                    un.area = new Area.UnNormalized(
                                            Double.parseDouble(getValue(LibraryProps.AREA.isRequired(), colValue,
                                                    LibraryProps.AREA.getDefaultValue(), LibraryProps.AREA.getName())),
                                            AreaUnit.squm);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.ECCBITSPRESENT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.ECCBITSPRESENT.getDefaultValue() != null))
                                        un.eccBitsPresent = Boolean.parseBoolean(getValue(LibraryProps.ECCBITSPRESENT.isRequired(),
                                                colValue, LibraryProps.ECCBITSPRESENT.getDefaultValue(), LibraryProps.ECCBITSPRESENT.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.REFRESHPERIOD.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated to whole nanoseconds.
                                    un.refreshPeriod = new Period.UnNormalized((long) Double.parseDouble(getValue(
                                            LibraryProps.REFRESHPERIOD.isRequired(), colValue, LibraryProps.REFRESHPERIOD.getDefaultValue(),
                                            LibraryProps.REFRESHPERIOD.getName())), PeriodUnit.ns);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WRAPTIENAME.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // A blank cell without a default ends up as the core's name
                                    // through fillEmptyValues.
                                    un.wrapperTieoffName = getValue(LibraryProps.WRAPTIENAME.isRequired(), colValue,
                                            LibraryProps.WRAPTIENAME.getDefaultValue(), LibraryProps.WRAPTIENAME.getName());
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WORDS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a float and truncated to an int word count.
                                    un.words = new Words.UnNormalized(
                                            (int) Float.parseFloat(getValue(LibraryProps.WORDS.isRequired(), colValue,
                                                    LibraryProps.WORDS.getDefaultValue(), LibraryProps.WORDS.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.REDUNDANCY.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same rule as the other flag columns: a blank cell with no
                                    // default leaves the field null for fillEmptyValues.
                                    if ((colValue != null && !colValue.isEmpty()
                                            || LibraryProps.REDUNDANCY.getDefaultValue() != null))
                                        un.redundancyPresent = Boolean.parseBoolean(getValue(LibraryProps.REDUNDANCY.isRequired(),
                                                colValue, LibraryProps.REDUNDANCY.getDefaultValue(), LibraryProps.REDUNDANCY.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.DECODE.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a float and truncated, so 8.0 gives 8.
                                    un.columnMuxDecode = (int) Float
                                            .parseFloat(getValue(LibraryProps.DECODE.isRequired(), colValue,
                                                    LibraryProps.DECODE.getDefaultValue(), LibraryProps.DECODE.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.PERIPHVT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Like wrapVt, the text is passed to getVtType without
                                    // changing case.
                                    un.periphVt = new TransistorVt.UnNormalized(TransistorVt.getVtType(getValue(LibraryProps.PERIPHVT.isRequired(), colValue,
                                                    LibraryProps.PERIPHVT.getDefaultValue(), LibraryProps.PERIPHVT.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.READATOMS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    un.readAtoms = null;
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.NUMCONREFRESH.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a float and truncated to an int.
                                    un.numConcurrentRefresh = (int) Float.parseFloat(getValue(LibraryProps.NUMCONREFRESH.isRequired(),
                                            colValue, LibraryProps.NUMCONREFRESH.getDefaultValue(), LibraryProps.NUMCONREFRESH.getName()));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TCYCMIN.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Same (1 / t) * 1000 conversion as the maximum cycle time,
                                    // but the shortest cycle time gives the maximum frequency:
                                    // 1.25 gives 800.
                                    un.maxFrequency = new Frequency.UnNormalized((long) (Math.pow(Double.parseDouble(getValue(
                                            LibraryProps.TCYCMIN.isRequired(), colValue, LibraryProps.TCYCMIN.getDefaultValue(),
                                            LibraryProps.TCYCMIN.getName())), -1) * 1000), FrequencyUnit.MHz);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WRITEGRAN.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a float and truncated; when still null,
                                    // fillEmptyValues uses the write granularity default, not
                                    // bits.
                                    un.writeGranularity = new Bits.UnNormalized((int) Float.parseFloat(getValue(LibraryProps.WRITEGRAN.isRequired(),
                                            colValue, LibraryProps.WRITEGRAN.getDefaultValue(), LibraryProps.WRITEGRAN.getName())));
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.WRITEATOMS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    un.writeAtoms = null;
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.SUBCELLWORDS.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Both null and the empty string count as no value here.
                                    if ((colValue != null && !colValue.isEmpty()) || LibraryProps.SUBCELLWORDS.getDefaultValue() != null) {
                                        // Left null when blank with no default, so fillEmptyValues
                                        // can reuse the core's word count instead.
                                        un.subCellWords = new Words.UnNormalized((int) Float.parseFloat(getValue(LibraryProps.SUBCELLWORDS.isRequired(),
                                                colValue, LibraryProps.SUBCELLWORDS.getDefaultValue(), LibraryProps.SUBCELLWORDS.getName())));
                                    }
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.MEMOIRNAME.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // A blank cell without a default ends up as the core's name
                                    // through fillEmptyValues.
                                    un.memoirName = getValue(LibraryProps.MEMOIRNAME.isRequired(), colValue,
                                            LibraryProps.MEMOIRNAME.getDefaultValue(), LibraryProps.MEMOIRNAME.getName());
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TCO.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated to whole picoseconds.
                                    String value = getValue(LibraryProps.TCO.isRequired(), colValue,
                                            LibraryProps.TCO.getDefaultValue(), LibraryProps.TCO.getName());
                                    un.tco = new Period.UnNormalized((long) Double.parseDouble(value), PeriodUnit.ps);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.SETUPTIME.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Parsed as a double and truncated to whole picoseconds.
                                    un.tsetup = new Period.UnNormalized((long) Double.parseDouble(getValue(
                                            LibraryProps.SETUPTIME.isRequired(), colValue, LibraryProps.SETUPTIME.getDefaultValue(),
                                            LibraryProps.SETUPTIME.getName())), PeriodUnit.ps);
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.LIBRARY.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                    // Mappers run in column order on each row, and libPropsMap is
                                    // already complete because LibraryProperties was read first; a
                                    // blank library cell or a name missing from that sheet fails
                                    // the row at this column.
                                    if (colValue == null) throw new RuntimeException("Library cannot be null");
                                    if (libPropsMap.containsKey(colValue)) {
                                        ppvtf.setlib(colValue);
                                    } else
                                        throw new RuntimeException("No matching library");
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TPVTV.getName().equals(cellValue)) {
                            // These technology headers get mappers that do nothing, so their cells
                            // are visited but not stored on the core.
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TPVTT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TPVTPC.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TPERIPHVT.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TREADMARGIN.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        } else if (LibraryProps.TWRITEMARGIN.getName().equals(cellValue)) {
                            ColMapper colm = new ColMapper() {
                                @Override
                                public void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf) {
                                }
                            };
                            colMappers[colNum] = colm;
                        }
                        // Advanced for every header cell, including unrecognised ones, whose slots
                        // stay null so data rows skip those columns.
                        colNum++;
                    }
                    rowNum++;
                } else {
                    colNum = 0;
                    itrCell = row.cellIterator();
                    // Data cells beyond the header width are ignored. Every column inside that
                    // width that has a mapper is handed to it, including blank cells, which arrive
                    // as null. Columns with an unrecognised header have no mapper and are skipped.
                    numCols = cellCountMap.get(file.toString()).get("pmcSheet");
                    for (; colNum < numCols; colNum++) {
                        currCell = row.getCell(colNum);
                        if (colMappers[colNum] != null)
                            colMappers[colNum].putIntoCell(cellUn, currCell == null ? null : currCell.toString(), ppvtf);
                    }
                    // With all columns read, the dynamic power entries, the PVT values and the
                    // static power collected in ppvtf become the core's CellPower.
                    Map<String, Power.UnNormalized> dPPO = ppvtf.getDp();
                    DynamicPower.UnNormalized dpUn = new DynamicPower.UnNormalized(dPPO);
                    Pvtf.UnNormalized pvtfUn = new Pvtf.UnNormalized(ppvtf.getv(), ppvtf.gett(), ppvtf.getf(), ppvtf.getpc());
                    cellUn.power = new CellPower.UnNormalized(ppvtf.getSp(), dpUn, pvtfUn);
                    // Defaults are filled only now, after every mapper has run, because some of
                    // them are copied from other columns of the same row such as name, bits and
                    // words.
                    cellUn = fillEmptyValues(cellUn);
                    // Groups the core under its library; the first core of a library creates the
                    // list.
                    List<Cell.UnNormalized> cellsList = cellsMap.containsKey(ppvtf.getlib()) ? cellsMap.get(ppvtf.getlib()) : new ArrayList<Cell.UnNormalized>();
                    cellsList.add(cellUn);
                    cellsMap.put(ppvtf.getlib(), cellsList);
                    rowNum++;
                }
            }
        } catch (Throwable t) {
            // The header row (rowNum 0) always gets a positional message; for data rows colNum
            // equals the header width only after the column loop, so failures while assembling
            // power or filling defaults show the root cause instead.
            if (rowNum > 0 && colNum >= cellCountMap.get(file.toString()).get("pmcSheet"))
                throw new RuntimeException(Utils.getRootCauseUserDisplayString(t));
            throw new RuntimeException("Bad input value in the library.\nfile   : " + file + "\nsheet  : " + sheetName
                    + "\nline   : " + (rowNum + 1) + "\ncolumn : " + (colNum + 1));
        }

        // Names the property being read so the final catch can report it; it is updated before
        // each lookup.
        String currUnLibProp = "";
        try
        {
            // Only libraries that own at least one core row are returned, in HashMap key order; a
            // LibraryProperties row without cores is dropped.
            for (String lib : cellsMap.keySet()) {
                LibraryProperties.UnNormalized libPropsUn = new LibraryProperties.UnNormalized();
                // The LIBRARY mapper only accepts names present in libPropsMap, so this lookup
                // finds the library's row.
                Map<String, String> libProps = libPropsMap.get(lib);

                // retrieve aggregated values from tech properties
                sheetName = "MemoryTechnologyProperties";
                currUnLibProp = LibraryProps.CUSTNAME.getName();
                // The vendor name is lower-cased after getValue applies the required flag and
                // default.
                libPropsUn.vendorName = getValue(LibraryProps.CUSTNAME.isRequired(), techPropsMap.get(currUnLibProp),
                        LibraryProps.CUSTNAME.getDefaultValue(), currUnLibProp).toLowerCase();
                currUnLibProp = LibraryProps.CELLVT.getName();
                // sheetToMap stores a blank technology cell as null, which leaves cellVt null
                // here; otherwise the text is upper-cased before conversion.
                libPropsUn.cellVt = techPropsMap.get(currUnLibProp) == null ? null : new TransistorVt.UnNormalized(TransistorVt.getVtType(techPropsMap.get(currUnLibProp).toUpperCase()));
                currUnLibProp = LibraryProps.TECHNAME.getName();
                libPropsUn.vendorNode = getValue(LibraryProps.TECHNAME.isRequired(), techPropsMap.get(currUnLibProp),
                        LibraryProps.TECHNAME.getDefaultValue(), currUnLibProp).toLowerCase();
                // The node number is taken from the raw technology name rather than the
                // lower-cased copy, which does not change its digits.
                String node = techPropsMap.get(LibraryProps.TECHNAME.getName());
                // The lazy prefix makes the group capture the first run of digits: a name such as
                // ab28hp gives 28, and a name without digits gives 0.
                Pattern fP = Pattern.compile("^.*?(\\d+).*$");
                if(node != null && !node.isEmpty()){
                	Matcher m = fP.matcher(node);
                	if (m.matches()) {
                		// A digit run too long for an int makes parseInt throw, which is reported
                		// as a bad value of the technology name property.
                		libPropsUn.node = Integer.parseInt(m.group(1));
                	}
                	else
                		libPropsUn.node = 0; 
                } else
                	libPropsUn.node = 0; 

                // retrieve aggregated values from stdcell properties
                sheetName = "StdCellProperties";
                currUnLibProp = LibraryProps.UNITAREA.getName();
                // The unit area is parsed as a double in square micrometres and wrapped in a gate
                // with an empty name; a blank cell with no default makes parseDouble throw,
                // reported under this property.
                libPropsUn.unitArea = new UnitArea.UnNormalized(new Gate.UnNormalized(new Area.UnNormalized(
                        Double.parseDouble(getValue(LibraryProps.UNITAREA.isRequired(), stdCellPropsMap.get(currUnLibProp),
                                LibraryProps.UNITAREA.getDefaultValue(), currUnLibProp)), AreaUnit.squm), ""), null);

                // retrieve library properties
                sheetName = "LibraryProperties";
                currUnLibProp = LibraryProps.LIBRARY.getName();
                // The four library fields come from this library's own LibraryProperties row, with
                // getValue applying each property's required flag and default.
                libPropsUn.libraryName = getValue(LibraryProps.LIBRARY.isRequired(), libProps.get(currUnLibProp),
                        LibraryProps.LIBRARY.getDefaultValue(), currUnLibProp);
                currUnLibProp = LibraryProps.LIBDESC.getName();
                libPropsUn.libraryDescription = getValue(LibraryProps.LIBDESC.isRequired(), libProps.get(currUnLibProp),
                        LibraryProps.LIBDESC.getDefaultValue(), currUnLibProp);
                currUnLibProp = LibraryProps.MEMFAMILY.getName();
                libPropsUn.memoryFamily = getValue(LibraryProps.MEMFAMILY.isRequired(), libProps.get(currUnLibProp),
                        LibraryProps.MEMFAMILY.getDefaultValue(), currUnLibProp);
                currUnLibProp = LibraryProps.MEMFAMILYDESC.getName();
                libPropsUn.memoryFamilyDescription = getValue(LibraryProps.MEMFAMILYDESC.isRequired(), libProps.get(currUnLibProp),
                        LibraryProps.MEMFAMILYDESC.getDefaultValue(), currUnLibProp);

                // Pairs the library properties with all cores grouped under the same name.
                libList.add(new Library.UnNormalized(libPropsUn, cellsMap.get(lib)));
            }
            return libList;
        } catch (Throwable t) {
            // Unlike the sheet sections, this message names the property instead of a cell
            // position, and the original cause is not included.
            throw new RuntimeException(
                    "Bad input value in the library.\nfile     : " + file + "\nsheet    : " + sheetName + "\nproperty : " + currUnLibProp);
        }
    }

    /**
     * One decoder per header column of PhysicalMemoryCores: given the core being built, the cell
     * text (null for a blank cell) and the row's power accumulator, it stores the parsed value on
     * one of them. The mappers keep no per-row state, so one array serves every data row.
     */
    interface ColMapper {
        void putIntoCell(Cell.UnNormalized un, String colValue, powerNpvtf ppvtf);
    }

    /**
     * Counts the defined cells of the first row and throws when the sheet has no rows at all.
     */
    private static int getNumColsForSheet(File filePath, Sheet sheet) {
        Iterator<?> rowItr = sheet.rowIterator();
        if (rowItr.hasNext()) {
            Row row = (Row) rowItr.next(); // The first row
            Iterator<?> cellItr = row.cellIterator();
            int colNum = 0;
            while (cellItr.hasNext()) {
                cellItr.next();
                colNum++;
            }
            return colNum;
        } else
            throw new RuntimeException("Cannot find header line in the file " + filePath + ", at sheet " + sheet);
    }

    /**
     * Replaces fields still null after all mappers ran with property defaults, or with related
     * fields of the same core: wrapper, tie-off and memoir names fall back to name, read
     * granularity to bits and sub-cell words to words. Boolean.parseBoolean of a null default is
     * false, so flags without a default become false. Fields not listed here, such as area or
     * width, are left as the mappers set them.
     */
    private static Cell.UnNormalized fillEmptyValues(Cell.UnNormalized cellUn) {
        if (cellUn.wrapperName == null || cellUn.wrapperName.isEmpty()) cellUn.wrapperName = cellUn.name;
        if (cellUn.wrapperTieoffName == null || cellUn.wrapperTieoffName.isEmpty()) cellUn.wrapperTieoffName = cellUn.name;
        if (cellUn.memoirName == null || cellUn.memoirName.isEmpty()) cellUn.memoirName = cellUn.name;
        if (cellUn.temperature == null)
            cellUn.temperature = new Temperature.UnNormalized(Double.valueOf(Double.parseDouble(LibraryProps.TEMP.getDefaultValue())));
        if (cellUn.periphVt == null) cellUn.periphVt = new TransistorVt.UnNormalized(TransistorVt.getVtType(LibraryProps.PERIPHVT.getDefaultValue()));
        if (cellUn.wrapVt == null) cellUn.wrapVt = new TransistorVt.UnNormalized(TransistorVt.getVtType(LibraryProps.WRAPVT.getDefaultValue()));
        if (cellUn.subCellCount == null) cellUn.subCellCount = new BankCount.UnNormalized(
                (int) Float.parseFloat(LibraryProps.SUBCELLCNT.getDefaultValue()));
        if (cellUn.voltage == null) cellUn.voltage = new Voltage.UnNormalized((long) Double.parseDouble(LibraryProps.VOLT.getDefaultValue()),
                VoltageUnit.mV);
        if (cellUn.physicalDesignPresent == null) cellUn.physicalDesignPresent = Boolean
                .parseBoolean(LibraryProps.PHYDESIGNPRESENT.getDefaultValue());
        if (cellUn.eccBitsPresent == null) cellUn.eccBitsPresent = Boolean.parseBoolean(LibraryProps.ECCBITSPRESENT.getDefaultValue());
        if (cellUn.refreshPeriod == null) cellUn.refreshPeriod = new Period.UnNormalized(
                (long) Double.parseDouble(LibraryProps.REFRESHPERIOD.getDefaultValue()), PeriodUnit.ns);
        if (cellUn.numConcurrentRefresh == null) cellUn.numConcurrentRefresh = (int) Float
                .parseFloat(LibraryProps.NUMCONREFRESH.getDefaultValue());
        if (cellUn.registeredReadData == null) cellUn.registeredReadData = Boolean.parseBoolean(LibraryProps.REGREADDATA.getDefaultValue());
        if (cellUn.registeredWriteData == null) cellUn.registeredWriteData = Boolean
                .parseBoolean(LibraryProps.REGWRITEDATA.getDefaultValue());
        if (cellUn.bistPresent == null) cellUn.bistPresent = Boolean.parseBoolean(LibraryProps.BIST.getDefaultValue());
        if (cellUn.redundancyPresent == null) cellUn.redundancyPresent = Boolean.parseBoolean(LibraryProps.REDUNDANCY.getDefaultValue());
        if (cellUn.powerGated == null) cellUn.powerGated = Boolean.parseBoolean(LibraryProps.POWERGATED.getDefaultValue());
        // Assigns the same Bits object, so read granularity and bits share one instance.
        if (cellUn.readGranularity == null) cellUn.readGranularity = cellUn.bits;
        if (cellUn.writeGranularity == null) cellUn.writeGranularity = new Bits.UnNormalized(
                (int) Float.parseFloat(LibraryProps.WRITEGRAN.getDefaultValue()));
        if (cellUn.subCellWords == null) cellUn.subCellWords = cellUn.words;
        if (cellUn.columnMuxDecode == null) cellUn.columnMuxDecode = (int) Float.parseFloat(LibraryProps.DECODE.getDefaultValue());
        // Uses the same (1 / t) * 1000 conversion as the maximum cycle time mapper, applied to its
        // default.
        if (cellUn.minFrequency == null) cellUn.minFrequency = new Frequency.UnNormalized(
                (long) (Math.pow(Double.parseDouble(LibraryProps.TCYCMAX.getDefaultValue()), -1) * 1000), FrequencyUnit.MHz);

        return cellUn;
    }

    /**
     * Returns the cell text when it is non-null and non-empty; otherwise throws if the column is
     * required, else returns defaultValue, which may itself be null. Whitespace-only text counts
     * as a value. Example: an optional blank cell with default 25 yields 25, while the same cell
     * under a required column throws naming colName.
     */
    private static String getValue(Boolean isRequired, String originalValue, String defaultValue, String colName) {
        if (isRequired && (originalValue == null || originalValue.isEmpty()))
            throw new RuntimeException("Input \"" + colName + "\" is required.");
        else if (originalValue != null && !originalValue.isEmpty())
            return originalValue;
        else
            return defaultValue;
    }

    /**
     * Reads a property sheet into a header-to-value map over numCols columns, opening its own
     * workbook. Each data row writes every header again, so with several data rows the last row's
     * value is kept; blank cells store null, and blank cells under the sheet's required headers
     * throw.
     */
    private static Map<String, String> sheetToMap(File file, String sheetKey, int numCols) {
        Map<String, String> propMap = new HashMap<String, String>();
        Sheet sheet = null;
        Row currRow = null;
        int colNum = 0;
        try {
            Workbook workbook = getWorkbookObj(file.toString());
            sheet = workbook.getSheet(sheetMap.get(sheetKey));
            Iterator<?> rowItr = sheet.rowIterator();
            // The header row is skipped here, but its cells are fetched again from row 0 for each
            // value to obtain the key.
            rowItr.next(); // Exclude first row- header
            while (rowItr.hasNext()) {
                currRow = (Row) rowItr.next();
                for (colNum = 0; colNum < numCols; colNum++) {
                    org.apache.poi.ss.usermodel.Cell currCell = currRow.getCell(colNum);
                    propMap.put(sheet.getRow(0).getCell(colNum).toString(),
                            getValue(reqPropsMap.get(sheetKey).contains(sheet.getRow(0).getCell(colNum).toString()),
                                    currCell == null ? null : currCell.toString(),
                                            null, sheet.getRow(0).getCell(colNum).toString()));
                }
            }
            return propMap;
        } catch (Throwable t) {
            if (colNum >= cellCountMap.get(file.toString()).get(sheetKey))
                throw new RuntimeException(Utils.getRootCauseUserDisplayString(t));
            throw new RuntimeException("Bad input value in the library.\nfile   : " + file + "\nsheet  : " + sheetMap.get(sheetKey)
                    + "\nline   : " + (currRow == null ? 0 : currRow.getRowNum() + 1) + "\ncolumn : " + (colNum + 1));
        }
    }
}
