/*
 * Holds one sheet of estimator output as parsed text: a command line, a header row and data rows,
 * each given as one string of cells separated by "|". Callers feed rows in order through
 * addCommand, addHeader and addRow. addHeader must come before any addRow, because adding a record
 * looks up its key by column name through the header map. The inner Table keeps rows both in
 * arrival order and in a map keyed by each row's cid (or Cut ID) value. Its Record objects resolve
 * column names through the owning table's header map.
 */
package com.lorravik.estimator.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class EstimatorDataTable implements Serializable{

	public static final String OUTPUT_INTERNAL_TABLE = "ESTIMATOR_OUTPUT_INTERNAL_TABLE";
	public static final String OUTPUT_EXTERNAL_TABLE = "ESTIMATOR_OUTPUT_EXTERNAL_TABLE";
	
	/**
	 * Separates cells inside row strings; the workbook reader turns any "|" within a cell into "/"
	 * so it cannot split that cell.
	 */
	public static final String CUSTOM_SEPARATOR = "|";

	private static final long serialVersionUID = 6398328795421150425L;
	
	public Table table;
	private String command;
	private String sheetType;
	
	protected EstimatorDataTable(String sheetType) {
		this.table = new Table();
		this.sheetType = sheetType;
	}
	
	/**
	 * Returns null for any sheet type other than the two constants.
	 */
	public static EstimatorDataTable createEstimatorDataTable(String sheetType){
		
		if(OUTPUT_INTERNAL_TABLE.equals(sheetType)){
			return new EstimatorOutputInternalTable();
		}else if(OUTPUT_EXTERNAL_TABLE.equals(sheetType)){
			return new EstimatorOutputExternalTable();
		}
		
		return null;
	}
	
	public void addCommand(String row){
		this.command = row;
	}
	
	/**
	 * Stores the header twice: as an ordered name list for output, and as a name-to-position map
	 * for Record lookups.
	 */
	public void addHeader(String row){
		this.table.header = getListFromString(row,CUSTOM_SEPARATOR);
		this.table.headerMap = this.getHeaderMap(row,CUSTOM_SEPARATOR);
	}
	
	/**
	 * Maps each header name to its column position.
	 */
	private Map<String,Integer> getHeaderMap(String row, String separator){
		// LinkedHashMap keeps header order; a repeated column name keeps the position of its last
		// occurrence, e.g. a|b|a maps a to 2.
		Map<String,Integer> map = new LinkedHashMap<String,Integer>();
		
		StringTokenizer tokenizer = new StringTokenizer(row, separator);
		
		int attributeCount = 0;
		while(tokenizer.hasMoreTokens()){
			String nextToken = tokenizer.nextToken();
			if(nextToken == null){
				nextToken = "";
			}
			map.put(nextToken, attributeCount);
			attributeCount++;
		}
		
		return map;
	}
	private List<String> getListFromString(String row,String separator){
		// StringTokenizer drops empty tokens, so "a||b" yields two cells, not three; producers
		// must write a placeholder for blank cells to keep positions aligned.
		StringTokenizer tokenizer = new StringTokenizer(row, separator);
		List<String> list = new ArrayList<String>();
		while(tokenizer.hasMoreTokens()){
			String nextToken = tokenizer.nextToken();
			if(nextToken == null){
				nextToken = "";
			}
			list.add(nextToken);
		}
		return list;
	}
	
	public void addRow(String row){
		List<String> record = this.getListFromString(row, CUSTOM_SEPARATOR);
		this.table.addRecord(record);
	}
	
	/**
	 * Inner class, so each Table belongs to one EstimatorDataTable; iteration yields Records in
	 * insertion order.
	 */
	public class Table implements Iterable, Serializable{

		private Map<String,Integer> headerMap;
		/**
		 * Keyed by each record's cid value; a later record with the same cid replaces the earlier
		 * one here, while both stay in records.
		 */
		private Map<String,Record> pkMap = new LinkedHashMap<String, Record>();
		private List<String> header;
		private List<Record> records = new ArrayList<Table.Record>();
		
		@Override
		public Iterator iterator() {
			return this.records.iterator();
		}
		
		public void addRecord(List<String> record){
			Record r = new Record();
			r.attributes = record;
			this.records.add(r);
			// Needs headerMap already set, since getCidAttribute resolves columns by name.
			this.pkMap.put(r.getCidAttribute(),r);
		}
		
		
		
		@Override
		public String toString() {
			String returnString = "Header: "+this.header + 
							   "\nRows: \n" + this.records +
							   "\n";;
			return returnString;
		}



		/**
		 * Inner class of Table so that name lookups use the owning table's headerMap.
		 */
		public class Record implements Serializable{
			
			private List<String> attributes;
			
			private static final long serialVersionUID = -8772671647369662407L;
			
			public Record(){
				this.attributes = new ArrayList<String>();
			}
			
			public String getAttribute(int attributeIndex){
				return this.attributes.get(attributeIndex);
			}
			
			/**
			 * Reads the "cid" column and falls back to "Cut ID" when the header has no cid column
			 * (getAttribute then returns its empty result) or the value is null.
			 */
			public String getCidAttribute(){
				String cid = getAttribute("cid");
				if(cid ==null || cid == ""){
					cid = getAttribute("Cut ID");
				}
				return cid;
			}
			
			/**
			 * Returns "" for a name not in the header; a row with fewer cells than that name's
			 * position throws IndexOutOfBoundsException.
			 */
			public String getAttribute(String attributeName){
				if(headerMap.get(attributeName) == null){
					return "";
				}
				String attributeValue = this.attributes.get(headerMap.get(attributeName));
				if(attributeValue == null){
					return "";
				}
				return attributeValue;
			}
			
			
			@Override
			public String toString() {
				String returnString = "Rows: \n" + this.attributes +
								   "\n";;
				return returnString;
			}


			public List<String> getAttributes() {
				return attributes;
			}
			
		}
		public Map<String, Integer> getHeaderMap() {
			return headerMap;
		}
		public Map<String, Record> getPkMap() {
			return pkMap;
		}
		public List<String> getHeader() {
			return header;
		}
		public List<Record> getRecords() {
			return records;
		}
	}
	
	@Override
	public String toString() {
		String returnString = "Command: "+this.command + 
						   "\nSheet Type: " + this.sheetType + 
						   "\nTable: " + this.table + 
						   "\n";;
		return returnString;
	}
}
