/*
 * Wraps Apache POI to write styled cells to a spreadsheet. Fonts and cell styles are built from
 * alternating option/value varargs and cached per workbook and option list, so equal requests
 * reuse one POI object instead of creating a new one each call. doCell applies the same kind of
 * option/value pairs to a cell it finds or creates, and ColP ties one column's styles and value
 * function to that path for header and data rows.
 */
package com.lorravik.common.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class PoiExcelWrapper {

  /**
   * One output column: its sheet, index, width, header and value styles, and the function that
   * computes each row's value; both styles are resolved through the style cache when the column is
   * built.
   */
  public static class ColP {
    private final Sheet s;
    private final int col;
    private final int cw;
    private final CellStyle hStyle;
    private final CellStyle vStyle;
    private final Utils.fn1<Object, Object[]> valfn;

    public ColP(Workbook wb, Sheet s, int col, int cw,
        Object[] hstyl, Object[] vstyl, Utils.fn1<Object, Object[]> valfn) {
      this.s = s;
      this.col = col;
      this.cw = cw;
      this.hStyle = cellStyle(wb, hstyl);
      this.vStyle = cellStyle(wb, vstyl);
      this.valfn = valfn;
    }

    public void writeHeader(int row, Object val) {
      doCell(s, row, col,
          CellThing.STYLE, hStyle,
          CellThing.VALUE, val == null ? "" : val);
    }

    /**
     * The params go unchanged to valfn, whose result becomes the cell value; a null result is
     * written as an empty string.
     */
    public void writeValue(int row, Object... params) {
      Object val = valfn.invoke(params);
      doCell(s, row, col,
          CellThing.STYLE, vStyle,
          CellThing.VALUE, val == null ? "" : val);
    }

    /**
     * doCell resets the column width on every write, so this must run after the column's cells are
     * written or its width is overwritten.
     */
    public void setColWidth() {
      s.setColumnWidth(col, cw);
    }
  }

  public enum FontP {
    NAME, HEIGHT_IN_POINTS, ITALIC, UNDERLINE, BOLD,
  }

  /**
   * The key is [workbook, option list], so calls with equal options on one workbook share a font.
   * The cache is never evicted and holds the workbooks strongly.
   */
  private static final Cache<List<Object>, Font> fontCache = CacheBuilder.newBuilder()
      .concurrencyLevel(1).build(new CacheLoader<List<Object>, Font>() {
        @Override
        public Font load(List<Object> key) throws Exception {
          Workbook wb = (Workbook) key.get(0);
          Font f = wb.createFont();

          // The option list alternates FontP and value; each value must be the exact boxed type
          // cast below, so HEIGHT_IN_POINTS needs a Short and a plain int literal fails with
          // ClassCastException.
          Object[] fnts = ((List<?>) key.get(1)).toArray();
          for (int i = 0; i < fnts.length; i += 2) {
            FontP fnt = (FontP) fnts[i];
            Object val = fnts[i + 1];
            switch (fnt) {
            case NAME:
              f.setFontName((String) val);
              break;
            case HEIGHT_IN_POINTS:
              f.setFontHeightInPoints((Short) val);
              break;
            case ITALIC:
              f.setItalic((Boolean) val);
              break;
            case UNDERLINE:
              f.setUnderline((Byte) val);
              break;
            case BOLD:
              f.setBoldweight((Short) val);
              break;
            default:
              throw new RuntimeException("Unsupported FontP: " + fnt);
            }
          }
          return f;
        }
      });

  public static Font font(Workbook wb, Object... os) {
    // The options themselves form part of the cache key, so the same options given in another
    // order create a separate font.
    return fontCache.getUnchecked(Arrays.asList(wb, Arrays.asList(os)));
  }

  public enum StyleP {
    HORIZONTAL_ALIGN, VERTICAL_ALIGN, FONT, WRAP_TEXT
  }

  /**
   * Same caching by workbook and equal options as fontCache. A style belongs to its workbook and
   * cannot be used on another.
   */
  private static final Cache<List<Object>, CellStyle> cellStyleCache = CacheBuilder.newBuilder()
      .concurrencyLevel(1).build(new CacheLoader<List<Object>, CellStyle>() {
        @Override
        public CellStyle load(List<Object> key) throws Exception {
          Workbook wb = (Workbook) key.get(0);
          CellStyle cs = wb.createCellStyle();

          // Read like the font options; a FONT value is itself part of the key, and since font()
          // returns one cached Font for equal options, equal style requests still reach the same
          // entry.
          Object[] fmts = ((List<?>) key.get(1)).toArray();
          for (int i = 0; i < fmts.length; i += 2) {
            StyleP fmt = (StyleP) fmts[i];
            Object val = fmts[i + 1];

            switch (fmt) {
            case HORIZONTAL_ALIGN:
              cs.setAlignment((Short) val);
              break;
            case VERTICAL_ALIGN:
              cs.setVerticalAlignment((Short) val);
              break;
            case FONT:
              cs.setFont((Font) val);
              break;
            case WRAP_TEXT:
              cs.setWrapText((Boolean) val);
              break;
            default:
              throw new RuntimeException("Unsupported FormatP: " + fmt);
            }
          }
          return cs;
        }
      });

  public static CellStyle cellStyle(Workbook wb, Object... os) {
    return cellStyleCache.getUnchecked(Arrays.asList(wb, Arrays.asList(os)));
  }

  public enum CellThing {
    VALUE, TYPE, STYLE, FORMULA, COMMENT
  };

  public static Cell doCell(Sheet sheet, int r, int c,
      Object... os) {
    Cell cell = cell(sheet, r, c);

    // Options come in CellThing/value pairs applied in order, so an odd count fails on os[i + 1]
    // and a later pair overrides an earlier one of the same kind.
    for (int i = 0; i < os.length; i += 2) {
      CellThing ct = (CellThing) os[i];
      Object val = os[i + 1];

      switch (ct) {
      case VALUE:
        setCellValue(cell, val);
        break;
      case STYLE:
        cell.setCellStyle((CellStyle) val);
        break;
      case FORMULA:
        cell.setCellFormula((String) val);
        break;
      case COMMENT:
        cell.setCellComment((Comment) val);
        break;
      case TYPE:
        cell.setCellType((Integer) val);
        break;
      default:
        throw new RuntimeException("Unsupported CellThing: " + ct);
      }
    }

    return cell;
  }

  /**
   * Picks the POI setter by runtime type; Float, Integer and Long are stored as numeric cells, and
   * any other type, null included, is written as the text Utils.summary returns.
   */
  private static Cell setCellValue(Cell cell, Object val) {
    if (val instanceof String) {
      cell.setCellValue((String) val);
    } else if (val instanceof Double) {
      cell.setCellValue(((Double) val).doubleValue());
    } else if (val instanceof Float) {
      cell.setCellValue(((Float) val).floatValue());
    } else if (val instanceof Integer) {
      cell.setCellValue(((Integer) val).intValue());
    } else if (val instanceof Long) {
      cell.setCellValue(((Long) val).longValue());
    } else if (val instanceof Boolean) {
      cell.setCellValue(((Boolean) val).booleanValue());
    } else {
      cell.setCellValue(Utils.summary(val));
    }
    return cell;
  }

  private static Cell cell(Sheet sheet, int r, int c) {
    Row row = sheet.getRow(r);
    if (row == null) {
      row = sheet.createRow(r);
    }
    Cell cell = row.getCell(c);
    if (cell == null) {
      cell = row.createCell(c);
    }

    // 160 * 16 = 2560 in POI's 1/256-character units, a width of ten characters, applied on every
    // call.
    sheet.setColumnWidth(c, 160 * 16);

    return cell;
  }
}
