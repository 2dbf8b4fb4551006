/*
 * Compares estimator output workbooks given as a comma-separated list of paths and writes the
 * differences to new .xlsx files. main reads only the first sheet of each workbook and turns its
 * rows into "|"-joined strings fed into an internal table: row 0 as the command, row 1 as the
 * header, later rows as data. compareSheets then pairs the first table with each later one,
 * matches rows by their cid key, records which columns differ, and writes one workbook per pair.
 * Each workbook holds a difference table plus the rows found in only one of the two files. The
 * helpers share a String[][] grid whose row 0 is the header and whose "__BLANK__" cells are
 * written out empty.
 */
package com.lorravik.estimator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.lorravik.estimator.util.EstimatorDataTable.Table;
import com.lorravik.estimator.util.EstimatorDataTable.Table.Record;

public class EstimatorOutputDiff {

	@SuppressWarnings({ "resource", "unused" })
	public static void main(String[] args) throws InvalidFormatException, IOException {
		// args[0] must hold the paths separated by commas, e.g. "a.xlsx,b.xlsx"; a path cannot
		// itself contain a comma.
		String fileNames = args[0];
		StringTokenizer tokenizer = new StringTokenizer(fileNames,",");
		List<String> listOfFiles = new ArrayList<String>();
		
		while(tokenizer.hasMoreTokens()){
			String fileName = tokenizer.nextToken();
			listOfFiles.add(fileName);
		}
		System.out.println("Files being compared are: " + listOfFiles);
		List<EstimatorOutputInternalTable> listOfInternalSheets = new ArrayList<EstimatorOutputInternalTable>();
		List<EstimatorOutputExternalTable> listOfExternalSheets = new ArrayList<EstimatorOutputExternalTable>();
		for(String file: listOfFiles){
			XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(new File(file)));
			int numberOfSheets = workbook.getNumberOfSheets();
			
			EstimatorOutputInternalTable outputInternalTable = (EstimatorOutputInternalTable)EstimatorDataTable.createEstimatorDataTable(EstimatorDataTable.OUTPUT_INTERNAL_TABLE);
			
			// Every sheet is walked, but only rows of sheet 0 reach the table.
			for(int sheetId=0;sheetId<numberOfSheets;sheetId++){
				XSSFSheet sheet = workbook.getSheetAt(sheetId);
				Iterator<Row> rows = sheet.rowIterator();
				int rowId = 0;
				String row = "";
				while(rows.hasNext()){
					Iterator<Cell> cells = rows.next().iterator();
					row = "";
					String cellString = "";
					while(cells.hasNext()){
						Cell c = cells.next();
						// A placeholder stands in for empty cells because StringTokenizer would
						// otherwise skip the empty token and shift every later column left.
						if(c == null || c.toString()==null || "".equals(c.toString())){
							cellString = "__BLANK__";
						}else{
							cellString = c.toString().replace(EstimatorDataTable.CUSTOM_SEPARATOR, "/");
						}
						// Each cell ends with "|", e.g. cells a, empty, b give "a|__BLANK__|b|"; a "|"
						// inside a cell (the flop and clock-gate summaries) is written as "/".
						row = row + cellString  + "|";
					}
					
					if(sheetId==0){
						if(rowId==0){
							outputInternalTable.addCommand(row);
						}
						else if(rowId==1){
							outputInternalTable.addHeader(row);
						}
						else if(rowId > 1){
							outputInternalTable.addRow(row);
						}
					}
					rowId++;
				}
			
			}
			listOfInternalSheets.add(outputInternalTable);
		}
		
		EstimatorOutputDiff.compareSheets(listOfInternalSheets, listOfFiles);
	}









	/**
	 * Takes the tables as a raw list, so any EstimatorDataTable subclass fits; the first is the
	 * baseline, and each other table j yields its own output workbook.
	 */
	public static void compareSheets(List table,List<String> fileNames){
		
		Iterator iterator = table.iterator();
		
		int iteratorSize = table.size();
		EstimatorDataTable[] estimatorDataTable = new EstimatorDataTable[iteratorSize];
		int i=0;
		while(iterator.hasNext()){
			estimatorDataTable[i] = (EstimatorDataTable)iterator.next();
			i++;
		}
		
		for(int j=1;j<estimatorDataTable.length;j++){
			// Splits the cid keys into those present in both tables and those present in only one.
			Map<String,List<String>> keyMap = processRecords(estimatorDataTable[0].table.getPkMap(),estimatorDataTable[j].table.getPkMap());
			List<String> cidKeys = keyMap.get("commonKeys");
			Iterator<String> keyIter = cidKeys.iterator();
			// Row 0 of data is reserved for the header, so record rows start at 1.
			int rowIndex = 1;
			// One row per common key plus the header; two columns per original column leave room
			// for a value from each file.
			String[][] data = new String[cidKeys.size()+1][2*estimatorDataTable[0].table.getHeader().size()];
			// Shared by all keys of this pair so a given differing column always lands in the same
			// two cells, even if it first differs on a later row.
			Map<String,Integer> diffHeaderMap = new LinkedHashMap<String, Integer>();
			while(keyIter.hasNext()){
				String key = keyIter.next();
				Record r0 = estimatorDataTable[0].table.getPkMap().get(key);
				Record r1 = estimatorDataTable[j].table.getPkMap().get(key);
				addCommonData(data, r0, rowIndex);
				// Compares by position, so both files must list their columns in the same order.
				Map<Integer,String[]> differenceMap = compareLists(r0.getAttributes(),r1.getAttributes());
				getDifferenceTable(differenceMap, estimatorDataTable[0], rowIndex, data, diffHeaderMap);
				rowIndex++;
			}
			
			
			
			XSSFWorkbook workbook = new XSSFWorkbook();
			XSSFSheet sheet = workbook.createSheet("Estimator Difference Data");
			int rowNum = 0;
			
			// Layout: title band on row 0, rows 1 and 2 left empty, the "Difference Table" title
			// on row 3 and its grid from row 4.
			createExcelHeaderRow(workbook, sheet, "Estimator Output Comparator", rowNum, estimatorDataTable[0].table.getHeader().size(), fileNames);
			rowNum+=3;
			createTableNameHeaderRow(workbook, sheet, "Difference Table", rowNum, estimatorDataTable[0].table.getHeader().size());
			rowNum++;
			rowNum= pushDataToExcel(workbook, sheet, data, rowNum);
			// Each push call returns the first row after its table; this increment and the one
			// before the next title leave two empty rows between sections.
			rowNum++;
			List<String> nonCommonSet1 = keyMap.get("uncommmonkeySet1");
			// Rows whose cid appears only in the first file, under that file's full header.
			String[][] data2 = getTableData(nonCommonSet1,estimatorDataTable[0]);
			
			
			rowNum+=1;
			createTableNameHeaderRow(workbook, sheet, "First Excel Data", rowNum, estimatorDataTable[0].table.getHeader().size());
			rowNum++;
			rowNum= pushDataToExcelWithoutFormatting(workbook, sheet, data2, rowNum);
			
			rowNum++;
			List<String> nonCommonSet2 = keyMap.get("uncommmonkeySet2");
			// Rows whose cid appears only in file j, taken from table j.
			String[][] data3 = getTableData(nonCommonSet2,estimatorDataTable[j]);
			
			rowNum+=1;
			createTableNameHeaderRow(workbook, sheet, "Second Excel Data", rowNum, estimatorDataTable[0].table.getHeader().size());
			rowNum++;
			rowNum= pushDataToExcelWithoutFormatting(workbook, sheet, data3, rowNum);
			rowNum++;
			 
			 
				
		  
		    try{
		    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		    	// Needs at least two file names; only their last path parts go into the
		    	// output name.
		    	String fileName = "EstimatorOutputDiff_"+new File(fileNames.get(0)).getName()+"_"+new File(fileNames.get(1)).getName()+"_"+timeStamp+".xlsx";
		    	// The relative path puts the file in the working directory, named after both
		    	// inputs and the current time to the second.
		    	FileOutputStream out = new FileOutputStream(new File(fileName));
				workbook.write(out);
				out.close();
				System.out.println("Estimator Difference File " + fileName+" wrote successfully to the disk");
			} catch (Exception e) {
			 e.printStackTrace();
			} 
		}
	}
	
	
private static void addCommonData(String[][] data, Record record,int rowNum) {
	// Writes the "cid" label into the header cell on every call, and this record's key into column
	// 0 of its row.
	String cid = record.getCidAttribute();
	data[0][0] = "cid";
	data[rowNum][0] = cid;
	}

private static void createExcelHeaderRow(XSSFWorkbook workbook, XSSFSheet sheet,String excelHeader,int rowNum,int numOfCols, List<String> fileNames){
	
	Row row = sheet.createRow(rowNum);
	// Heights are in twentieths of a point, so 30*20 gives a 30-point row.
	row.setHeight((short) (30* 20));
	CellStyle cellStyle = workbook.createCellStyle();
	XSSFFont tableFont  = workbook.createFont();
	tableFont.setBold(true);
	tableFont.setFontHeight(18);
	cellStyle.setFont(tableFont);
	cellStyle.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
	cellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.index);
	cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	// Styles a cell in every column so the orange band spans the table width; cell 0 then gets the
	// title and cell 1 the first two file names.
	for(int i=0;i<numOfCols;i++){
		Cell excelTableCell = row.createCell(i);
		excelTableCell.setCellStyle(cellStyle);
	}
	
	Cell cell = row.createCell(0);
	cell.setCellValue(excelHeader);
	cell.setCellStyle(cellStyle);
	
	CellStyle cellStyle2 = workbook.createCellStyle();
	XSSFFont tableFont2  = workbook.createFont();
	tableFont2.setFontHeight(12);
	tableFont2.setColor(IndexedColors.WHITE.getIndex());
	cellStyle2.setFont(tableFont2);
	cellStyle2.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index);
	cellStyle2.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.index);
	cellStyle2.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	Cell cell2 = row.createCell(1);
	cell2.setCellValue("Files compared are " + fileNames.get(0) + " and " + fileNames.get(1));
	cell2.setCellStyle(cellStyle2);
	
}

private static void createTableNameHeaderRow(XSSFWorkbook workbook, XSSFSheet sheet,String tableName,int rowNum,int numOfCols){
	
	// Writes a single styled title cell; the rest of the row stays unstyled.
	Row row = sheet.createRow(rowNum);
	row.setHeight((short) (25* 20));
	CellStyle cellStyle = workbook.createCellStyle();
	XSSFFont tableFont  = workbook.createFont();
	tableFont.setBold(true);
	tableFont.setFontHeight(16);
	cellStyle.setFont(tableFont);
	cellStyle.setFillBackgroundColor(IndexedColors.GREY_50_PERCENT.index);
	cellStyle.setFillForegroundColor(IndexedColors.GREY_50_PERCENT.index);
	cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	Cell cell = row.createCell(0);
	cell.setCellValue(tableName);
	cell.setCellStyle(cellStyle);
	
}



private static int pushDataToExcel(XSSFWorkbook workbook, XSSFSheet sheet, String[][] data,int rowNum){
	int firstRow = rowNum;
	
	CellStyle evenColumnCellStyle =  workbook.createCellStyle();   
	evenColumnCellStyle.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
	evenColumnCellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
	evenColumnCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	CellStyle oddColumnCellStyle =  workbook.createCellStyle();   
	oddColumnCellStyle.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	oddColumnCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	oddColumnCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	CellStyle tableHeaderCellStyle =  workbook.createCellStyle();   
	tableHeaderCellStyle.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
	tableHeaderCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
	XSSFFont headerFont  = workbook.createFont();
	headerFont.setBold(true);
	tableHeaderCellStyle.setFont(headerFont);
	tableHeaderCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	int maxCellCount = data[0].length;
	int headerColCount = 1;
	
	for(String[] row:data){
		int cellCount = 0;
		int colCount  = 0;
		Row excelTableRow = sheet.createRow(rowNum);
		excelTableRow.setHeight((short) (20 * 20));
		int cellNum = 0;
		for(String cell:row){
			Cell excelTableCell = excelTableRow.createCell(cellNum++);
			if("__BLANK__".equals(cell)){
				cell = "";
			}
			excelTableCell.setCellValue(cell);
			// The first row written is the grid's header; only its non-empty cells get the orange
			// header style.
			if(rowNum==firstRow){
				if(cell!=null && !"".equals(cell)){
					excelTableCell.setCellStyle(tableHeaderCellStyle);
					headerColCount++;
				}
			}
			// Empty and null cells, such as columns that did not differ for this key, stay
			// unstyled.
			if((cellCount <=maxCellCount) && (rowNum!=firstRow) && (colCount <= headerColCount) && (cell!=null && !"".equals(cell))){
				// cellNum was already incremented, so an odd value means an even 0-based index:
				// column 0 (cid) is grey, the first value of each pair (index 1) white and the
				// second (index 2) grey, which sets the two files' values apart.
				if(cellNum%2!=0){
					excelTableCell.setCellStyle(oddColumnCellStyle);
				}else{
					excelTableCell.setCellStyle(evenColumnCellStyle);
				}
				colCount++;
			}
			cellCount=cellCount+1;
			if(maxCellCount < cellCount){
				maxCellCount = cellCount;
			}
		}
		rowNum++;
	}
	
	// Autosizes as many columns as the header row has.
	String[] row = data[0];
	
	int columnNumber = 0;
	for(String column :row){
		sheet.autoSizeColumn(columnNumber++);
	}
	
	// Returns the row just after the last one written.
	return rowNum;
		
}




private static int pushDataToExcelWithoutFormatting(XSSFWorkbook workbook, XSSFSheet sheet, String[][] data,int rowNum){
	

	CellStyle tableHeaderCellStyle =  workbook.createCellStyle();   
	tableHeaderCellStyle.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
	tableHeaderCellStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
	XSSFFont headerFont  = workbook.createFont();
	headerFont.setBold(true);
	tableHeaderCellStyle.setFont(headerFont);
	tableHeaderCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	
	int firstRow = rowNum;
	
	for(String[] row:data){
		int cellCount = 0;
		Row excelTableRow = sheet.createRow(rowNum);
		excelTableRow.setHeight((short) (20 * 20));
		int cellNum = 0;
		for(String cell:row){
			Cell excelTableCell = excelTableRow.createCell(cellNum++);
			if(rowNum==firstRow){
				excelTableCell.setCellStyle(tableHeaderCellStyle);
			}
			
			if("__BLANK__".equals(cell)){
				cell = "";
			}
			excelTableCell.setCellValue(cell);
			cellCount=cellCount+1;
		}
		rowNum++;
	}
	
	// When only the header row was written, a message goes in the next row, but rowNum is not
	// advanced, so the caller's next increment steps over it.
	if(rowNum==firstRow+1){
		Row excelTableRow = sheet.createRow(rowNum);
		excelTableRow.setHeight((short) (20 * 20));
		Cell excelTableCell = excelTableRow.createCell(0);
		excelTableCell.setCellValue("No records to show");
	}
	
	String[] row = data[0];
	
	int columnNumber = 0;
	for(String column :row){
		sheet.autoSizeColumn(columnNumber++);
	}
	return rowNum;
}

private static String[][] getTableData(List<String> listOfKeys,EstimatorDataTable table){
	// A header row plus one row per key, as wide as the header.
	String excelTable [][] = new String[listOfKeys.size()+1][table.table.getHeader().size()];
	
	Table dataTable = table.table;
	
	List<String> header = dataTable.getHeader();
	int columnNum = 0;
	for(String columnName : header){
		excelTable[0][columnNum++] = columnName;
	}
	
	List<Record> records = dataTable.getRecords();
	
	int rowNum = 1;
	for(Record record : records){
		// Walks records in file order, so output rows follow the sheet rather than listOfKeys;
		// List.contains makes each check linear in the number of keys.
		if(listOfKeys.contains(record.getCidAttribute())){
			columnNum = 0;
			for(String cellValue : record.getAttributes()){
				excelTable[rowNum][columnNum++] = cellValue;
			}
			rowNum++;
		}
	}
	
	return excelTable;
}



private static void getDifferenceTable(Map<Integer,String[]> differenceMap,EstimatorDataTable table,int rowIndex,String[][] cell,Map<String,Integer> diffHeaderMap){
	
	
	List<String> header = table.table.getHeader();
	
	Iterator<Integer> diffIterator = differenceMap.keySet().iterator();
	int offsetOfConstantCols = 1;
	while(diffIterator.hasNext()){
		int index = diffIterator.next();
		// Column names come from the baseline table's header, since the indexes are positions in
		// its rows.
		String columnName = header.get(index);
		String values [] = differenceMap.get(index);
		// Offset 1 keeps column 0 for the cid: the first differing column seen gets cells 1 and 2,
		// the next new one 3 and 4.
		int columnIndex= offsetOfConstantCols + getColumnIndex(columnName, diffHeaderMap);
		// Both cells of the pair carry the column name, so the header names each file's value.
		cell[0][columnIndex] = columnName;
		cell[0][columnIndex+1] = columnName;
		cell[rowIndex][columnIndex] = values[0];
		cell[rowIndex][columnIndex+1] = values[1];
	}
}

// Each differing column takes two adjacent cells, one per compared file.
private static int getColumnIndex(String columnName,Map<String,Integer> diffHeaderMap){
	
	// Slots are handed out in first-seen order, so the map's current size is the next free slot.
	if(diffHeaderMap.containsKey(columnName)){
		return 2*diffHeaderMap.get(columnName);
	}
	else{
		int nextVal = diffHeaderMap.size();
		diffHeaderMap.put(columnName, nextVal);
		return 2*nextVal;
	}
	
	
}

private static Map<Integer,String[]> compareLists(List<String> list1, List<String> list2){
	// Iterates over the first list's length: extra trailing cells in the second list are ignored,
	// and a shorter second list throws. E.g. [c1,10,5] vs [c1,12,5] gives {1=[10,12]}.
	int size = list1.size();
	Map<Integer,String[]>  diffMap = new LinkedHashMap<Integer,String[]>();
	for(int i=0;i<size;i++){
		if(!list1.get(i).equals(list2.get(i))){
			diffMap.put(i, new String[]{list1.get(i),list2.get(i)});
		}
	}
	return diffMap;
}

/**
 * Common keys keep the first table's order; the caller reads the three lists back by these exact
 * key strings.
 */
private static Map<String,List<String>> processRecords(Map<String,Record> pkMap, Map<String,Record> pkMap2){
	List<String> commonKeys = new ArrayList<String>();
	List<String> uncommmonkeySet1 = new ArrayList<String>();
	List<String> uncommmonkeySet2 = new ArrayList<String>();
	 
	Iterator iterator = pkMap.keySet().iterator();
	Iterator iterator2 = pkMap2.keySet().iterator();
	
	while(iterator.hasNext()){
		String key = (String)iterator.next();
		if(pkMap2.containsKey(key)){
			commonKeys.add(key);
		}else{
			uncommmonkeySet1.add(key);
		}
	}
	
	// This second pass finds keys present only in the second table.
	while(iterator2.hasNext()){
		String key = (String)iterator2.next();
		if(!pkMap.containsKey(key)){
			uncommmonkeySet2.add(key);
		}
	}
	
	Map<String,List<String>> returnMap = new HashMap<String, List<String>>();
	returnMap.put("commonKeys", commonKeys);
	returnMap.put("uncommmonkeySet1", uncommmonkeySet1);
	returnMap.put("uncommmonkeySet2", uncommmonkeySet2);
	
	return returnMap;
	
}

	
}
