/*
 * Builds an unnormalized memory library by reading characterized memory instances from a power
 * database and a timing database, then bilinearly interpolating their power, timing and size
 * figures to each configured words-by-bits size. getLibraries drives the flow. It loads general
 * info and the instance id map into static fields and caches every instance's metrics in allData
 * for each rtc/wtc pair. It then sweeps column mux, word and bit ranges and option flags, calling
 * getCell for each requested size. getCell brackets the size on the row and column grid with
 * getRownCol and reads four corner values per metric through getInterpolatedValue. The static maps
 * are shared state, so genInfo_P and memIds must be filled before allData, and allData before any
 * interpolation.
 */
package com.lorravik.common.db;

import com.lorravik.common.configs.CompilerConfig;
import com.lorravik.common.configs.ConfigProps;
import com.lorravik.estimator.common.Area;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CellPower;
import com.lorravik.estimator.common.Depth;
import com.lorravik.estimator.common.DynamicPower;
import com.lorravik.estimator.common.Flop;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Gate;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.LibraryFileProperties.LibraryProps;
import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.common.Period;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Power;
import com.lorravik.estimator.common.Pvtf;
import com.lorravik.estimator.common.Temperature;
import com.lorravik.estimator.common.TransistorVt;
import com.lorravik.estimator.common.UnitArea;
import com.lorravik.estimator.common.Voltage;
import com.lorravik.estimator.common.Width;
import com.lorravik.estimator.common.Words;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; every call shares the static maps below.
 */
public class CellGeneratorFromDB {
	
	/**
	 * Prefixes that getLibraries joins with a column mux value to pick that mux's config entries;
	 * for example "nOfW" and mux 4 give "nOfW4".
	 */
	private static final String NOFWORDS = "nOfW";
	private static final String NOFBITS = "bitsInW";
	private static final String ROWS = "rows";
	private static final String COLS = "cols";
	/**
	 * Node used by getLibProps when the process string does not match its pattern.
	 */
	private final static Integer DEFAULT_NODE = 28;
	/**
	 * Metric keys that getDataForMemId stores fetched values under and getInterpolatedValue reads
	 * back for each grid point.
	 */
	private static final String staticPower = "staticPower";
	private static final String dynPower1R = "dynPower1R";
	private static final String dynPower1W = "dynPower1W";
	private static final String dynPowerNOP = "dynPowerNOP";
	private static final String setupTime = "setupTime";
	private static final String tco = "tco";
	private static final String tcycMin = "tcycMin";
	private static final String width = "width";
	private static final String depth = "depth";

	/**
	 * Shared state replaced on each getLibraries call: general info from the power and timing
	 * databases, instance ids, and all metrics per id key. getInterpolatedValue looks keys up in
	 * the form rows_cols_mux, so instance keys must follow it to be found.
	 */
	private static Map<String, String> genInfo_P = new HashMap<>();
	private static Map<String, String> genInfo_T = new HashMap<>();
	private static Map<String, Integer> memIds = new HashMap<>();
	private static Map<String, Map<String, Double>> allData = new HashMap<>();

	private static final Logger L = LoggerFactory.getLogger(CellGeneratorFromDB.class);

	/**
	 * Words and bits must be sorted ascending, because membership is tested with
	 * Collections.binarySearch, and wtcArr needs at least as many entries as rtcArr. Any exception
	 * is printed and ends the sweep. This includes a missing config key and a grid point absent
	 * from allData. The method then returns the library built at the end of the last finished
	 * pass, or an empty one.
	 */
	public static Library.UnNormalized getLibraries(Connection conPower, Connection conTiming, CompilerConfig CC, String s,
			List<Integer> words, List<Integer> bits) {

		List<Cell.UnNormalized> cellUn = new ArrayList<Cell.UnNormalized>();
		LibraryProperties.UnNormalized libPropsUn;
		Library.UnNormalized libList = new Library.UnNormalized();
		try {
			int physical = 0, nphysical = 0;
			// These must run before getDataAtOneShot, which reads vdd from genInfo_P and iterates
			// memIds.
			genInfo_P = genInfoPower(conPower);
			genInfo_T = genInfoTiming(conTiming);
			memIds = getMemIds(conTiming);
			ConfigProps c = CC.getConfigs().get(s);

			String[] rtcArr = CC.getConfigs().get(s).getRtc();
			String[] wtcArr = CC.getConfigs().get(s).getWtc();
			// rtc and wtc are paired by index.
			for (int i = 0; i < rtcArr.length; i++) {
				String rtc = rtcArr[i];
				String wtc = wtcArr[i];
				libPropsUn = getLibProps(conTiming, CC.getVendor(), CC.getTech(), s, CC.getConfigs().get(s));
				// allData is rebuilt for each pair, so cells built in this pass interpolate tco
				// and tcycMin for this pair only.
				allData = getDataAtOneShot(conPower, conTiming, rtc, wtc);
				Integer[] cMux = CC.getConfigs().get(s).getCMux();
				for (int cmux : cMux) {

					String nofwords = NOFWORDS + cmux;
					String nofbits = NOFBITS + cmux;
					String cols = COLS + cmux;
					String rows = ROWS + cmux;

					Integer[] rowsArr = CC.getConfigs().get(s).getRows().get(rows);
					Integer[] colsArr = CC.getConfigs().get(s).getCols().get(cols);

					// NOfW and BitsInW entries hold start, end and step; {512, 2048, 512} yields
					// 512, 1024, 1536 and 2048, while a step of zero would loop forever.
					int wordStart = CC.getConfigs().get(s).getNOfW().get(nofwords)[0];
					int wordEnd = CC.getConfigs().get(s).getNOfW().get(nofwords)[1];
					int wordIncr = CC.getConfigs().get(s).getNOfW().get(nofwords)[2];

					for (int numWords = wordStart; numWords <= wordEnd; numWords += wordIncr) {
						int bitStart = CC.getConfigs().get(s).getBitsInW().get(nofbits)[0];
						int bitEnd = CC.getConfigs().get(s).getBitsInW().get(nofbits)[1];
						int bitIncr = CC.getConfigs().get(s).getBitsInW().get(nofbits)[2];

						for (int numBits = bitStart; numBits <= bitEnd; numBits += bitIncr) {

							// Every combination of the three flags is tried, so one size can yield
							// up to eight cells. The flags change only the name suffix and,
							// through it, the file checked for physical design.
							for (Boolean datamask : CC.getConfigs().get(s).getWriteDataMask()) {
								for (Boolean tristate : CC.getConfigs().get(s).getTristateOutput()) {
									for (Boolean n : CC.getConfigs().get(s).getDualPowerSupply()) {
										// Sizes generated by the ranges are kept only if the
										// caller also asked for them.
										if (Collections.binarySearch(words, (Integer) numWords) >= 0
												&& Collections.binarySearch(bits, (Integer) numBits) >= 0) {

											// Returns a single-element list, or null when the size
											// is off the grid or a required metric interpolates to
											// zero.
											List<Cell.UnNormalized> cUn = getCell(conPower, conTiming, cmux, numWords,
													numBits, rtc, wtc, s, datamask, tristate, n, CC.getVendor(),
													CC.getTech(), CC.getConfigs().get(s), rowsArr, colsArr);
											if (cUn != null) {
												for (Cell.UnNormalized cell : cUn) {
													if (cell.physicalDesignPresent)
														physical++;
													else
														nphysical++;
													cellUn.add(cell);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Library properties are rebuilt each pass from the same inputs, while cellUn
				// keeps growing, so the final library holds the cells of every pair.
				libList = new Library.UnNormalized(libPropsUn, cellUn);
			}
		} catch (Exception e) {
			System.out.println("failed : " + e.getMessage());
		}
		return libList;
	}

	/**
	 * Returns a one-cell list, or null when the size cannot be bracketed on the grid or a required
	 * metric is zero. Exceptions from lookups propagate to getLibraries.
	 */
	private static List<Cell.UnNormalized> getCell(Connection conPower, Connection conTiming, int mux, int words, int bits, 
			String rtc, String wtc, String library, Boolean d, Boolean t, Boolean n, 
			String vendor, String tech, ConfigProps c, Integer[] rowsArr, Integer[] colsArr) throws Exception {
		
		Integer[] xy = new Integer[4];
		Integer[] xyForPower = new Integer[4];
		Integer[] xyForTiming = new Integer[4];
		String memIdKeyPower = "", memIdKeyTiming = "", memIdKey = "";
		
		// With micro-banking, power and tcycMin may use a different row bracket from the other
		// metrics. Otherwise all three share one bracket.
		if(c.getMicroBanking()) {
			xyForPower = getRownCol(words, bits, mux, rowsArr, colsArr, true, true);
			xyForTiming = getRownCol(words, bits, mux, rowsArr, colsArr, true, false);
			xy = getRownCol(words, bits, mux, rowsArr, colsArr, false, false);
			memIdKey = xy[0] + "_" + xy[1] + "_" + mux;
			memIdKeyPower = xyForPower[0] + "_" + xyForPower[1] + "_" + mux;
			memIdKeyTiming = xyForTiming[0] + "_" + xyForTiming[1] + "_" + mux;
		}else {
			xyForTiming = xyForPower = xy = getRownCol(words, bits, mux, rowsArr, colsArr, false, false);
			memIdKeyTiming = memIdKeyPower = memIdKey = xyForPower[0] + "_" + xyForPower[1] + "_" + mux;
		}
		
		// A zero at index 0 or 2 means getRownCol found no row or column bracket, meaning the size
		// lies outside the characterized grid.
		if(!memIdKeyPower.isEmpty() && !memIdKeyTiming.isEmpty() && !memIdKey.isEmpty()
				&& xyForPower[0] != 0 && xyForPower[2] != 0 && xyForTiming[0] != 0 && xyForTiming[2] != 0
				&& xy[0] != 0 && xy[2] != 0) {
		
			double staticPowerValue = getInterpolatedValue(words, bits, mux, xyForPower, staticPower);
			double dynPower1RValue = getInterpolatedValue(words, bits, mux, xyForPower, dynPower1R);
			double dynPower1WValue = getInterpolatedValue(words, bits, mux, xyForPower, dynPower1W);
			double dynPowerNOPValue = getInterpolatedValue(words, bits, mux, xyForPower, dynPowerNOP);
			// setupTime, tco, width and depth use the plain bracket; only tcycMin uses the timing
			// one.
			double setupTimeValue = getInterpolatedValue(words, bits, mux, xy, CellGeneratorFromDB.setupTime);
			double tcoValue = getInterpolatedValue(words, bits, mux, xy, CellGeneratorFromDB.tco);
			double tcycMinValue = getInterpolatedValue(words, bits, mux, xyForTiming, CellGeneratorFromDB.tcycMin);
			double widthValue = getInterpolatedValue(words, bits, mux, xy, CellGeneratorFromDB.width);	
			double depthValue = getInterpolatedValue(words, bits, mux, xy, CellGeneratorFromDB.depth);
			
			// dynPowerNOP is not checked, so a zero no-op power still produces a cell.
			if(staticPowerValue != 0.0 && dynPower1RValue != 0.0 && dynPower1WValue != 0.0 && 
					setupTimeValue != 0.0 && tcoValue != 0.0 && tcycMinValue != 0.0 && widthValue != 0.0 && depthValue != 0.0) {
				List<Cell.UnNormalized> cellUn = new ArrayList<Cell.UnNormalized>();
				Cell.UnNormalized cUn = new Cell.UnNormalized();
				
				// For example, vendor V, tech t, library L, 1024 words, 32 bits, mux 4 and only
				// the datamask flag set give "V4t_L1024x32mx4d".
				String name = vendor + "4" + tech + "_" + library + words + "x" + bits + "mx" + mux;
				name += d ? "d" : "";
				name += t ? "t" : "";
				name += n ? "n" : "";

				cUn.wrapperTieoffName = name;
				cUn.wrapperName = name;
				cUn.memoirName = name;
				cUn.name = name;
				// Only memoirName carries the pair, as "w" + wtc + "r" + rtc appended to the name.
				cUn.memoirName +="w"+wtc+"r"+rtc;
				
				cUn.words = new Words.UnNormalized(words);
				// bits and readGranularity point to the same object.
				cUn.bits = cUn.readGranularity = new Bits.UnNormalized(bits);

				cUn.columnMuxDecode = mux;
				// Area is width times depth; 100 um by 50 um gives 5000 squm.
				cUn.area = new Area.UnNormalized(widthValue*depthValue, Area.AreaUnit.squm); //TODO :: check for mysteranea
				cUn.width = new Width.UnNormalized(widthValue, Width.WidthUnit.um);
				cUn.depth = new Depth.UnNormalized(depthValue, Depth.DepthUnit.um);
				// Reading tcycMin as nanoseconds, 1/tcycMin*1000 gives MHz, truncated; a tcycMin
				// of 0.8 gives 1250 MHz.
				cUn.maxFrequency = new Frequency.UnNormalized((long) (Math.pow(tcycMinValue, -1) * 1000), Frequency.FrequencyUnit.MHz);
				cUn.minFrequency = new Frequency.UnNormalized(1L, Frequency.FrequencyUnit.MHz);
				
				//TODO Parse the port capability instead of passing directly
				cUn.portCapability = new PortCapability.UnNormalized(c.getPortCapability());
				//TODO :: Read delay is hardcoded to one at the moment. Get this configurable in config file.
				cUn.readDelayCycles = new Latency.UnNormalized(1);
				
				// Values are scaled by 1000 into picoseconds and truncated; a tco of 0.5 becomes
				// 500 ps.
				cUn.tco = new Period.UnNormalized((long) (tcoValue * 1000L), Period.PeriodUnit.ps);	
				cUn.tsetup = new Period.UnNormalized((long) (setupTimeValue * 1000L), Period.PeriodUnit.ps);
				
				Map<String, Power.UnNormalized> _dP = new HashMap<String, Power.UnNormalized>();

				_dP.put("1R", new Power.UnNormalized(dynPower1RValue, Power.PowerUnit.uW));
				_dP.put("1W", new Power.UnNormalized(dynPower1WValue, Power.PowerUnit.uW));
				_dP.put("noop", new Power.UnNormalized(dynPowerNOPValue, Power.PowerUnit.uW));
				DynamicPower.UnNormalized dpUn = new DynamicPower.UnNormalized(_dP);

				// Cell temperature and voltage come from the timing database's general info, while
				// the power PVT below uses the power database's. A vdd of "0.8" becomes 800 mV; a
				// missing key makes parseDouble throw.
				cUn.temperature = new Temperature.UnNormalized(Double.valueOf(Double.parseDouble(genInfo_T.get("temp"))));
				cUn.voltage = new Voltage.UnNormalized((long) (Double.parseDouble(genInfo_T.get("vdd")) * 1000L),
						Voltage.VoltageUnit.mV);
				cUn.power = new CellPower.UnNormalized(new Power.UnNormalized(staticPowerValue, Power.PowerUnit.uW), dpUn,
						new Pvtf.UnNormalized(
								new Voltage.UnNormalized((long) (Double.parseDouble(genInfo_P.get("vdd")) * 1000L),
										Voltage.VoltageUnit.mV),
								new Temperature.UnNormalized(Double.valueOf(Double.parseDouble(genInfo_P.get("temp")))),
								new Frequency.UnNormalized(1L, Frequency.FrequencyUnit.MHz), genInfo_P.get("process")));

				// A non-empty config value wins; otherwise the library default for that property
				// is parsed.
				cUn.periphVt = (c.getPeriphVt() != null && !c.getPeriphVt().isEmpty()) ?
						new TransistorVt.UnNormalized(TransistorVt.getVtType(c.getPeriphVt())) :
						new TransistorVt.UnNormalized(TransistorVt.getVtType(LibraryProps.PERIPHVT.getDefaultValue()));
				
				cUn.wrapVt = (c.getWrapVt() != null && !c.getWrapVt().isEmpty()) ?
						new TransistorVt.UnNormalized(TransistorVt.getVtType(c.getWrapVt())) :
						new TransistorVt.UnNormalized(TransistorVt.getVtType(LibraryProps.WRAPVT.getDefaultValue()));
				
				// A non-null config Boolean overrides the parsed default.
				cUn.powerGated = (c.getPowerGating() != null) ?
						c.getPowerGating() :
						Boolean.parseBoolean(LibraryProps.POWERGATED.getDefaultValue());
									
				cUn.bistPresent = (c.getIntegratedTest() != null) ?
						c.getIntegratedTest() :
						Boolean.parseBoolean(LibraryProps.BIST.getDefaultValue());
				
				cUn.redundancyPresent = (c.getRedundancy() != null) ?
						c.getRedundancy() :
						Boolean.parseBoolean(LibraryProps.REDUNDANCY.getDefaultValue());
				
				//TODO: Get the below values from input
				cUn.registeredReadData = Boolean.parseBoolean(LibraryProps.REGREADDATA.getDefaultValue());
				// These fields always take library defaults and ignore the config.
				cUn.registeredWriteData = Boolean.parseBoolean(LibraryProps.REGWRITEDATA.getDefaultValue());
				cUn.eccBitsPresent = Boolean.parseBoolean(LibraryProps.ECCBITSPRESENT.getDefaultValue());
				cUn.writeGranularity = new Bits.UnNormalized(Integer.parseInt(LibraryProps.WRITEGRAN.getDefaultValue()));
				cUn.subCellCount = new BankCount.UnNormalized(Integer.parseInt(LibraryProps.SUBCELLCNT.getDefaultValue()));
				cUn.refreshPeriod = new Period.UnNormalized(Integer.parseInt(LibraryProps.REFRESHPERIOD.getDefaultValue()), Period.PeriodUnit.ns);
				cUn.numConcurrentRefresh = Integer.parseInt(LibraryProps.NUMCONREFRESH.getDefaultValue());

				// subcell words = words/subcellcount
				cUn.subCellWords = new Words.UnNormalized(cUn.words.value/cUn.subCellCount.value);
				
				// Read atoms, write atoms and ecc atoms are optional
				cUn.readAtoms = null;
				cUn.writeAtoms = null;
				cUn.eccAtoms = null;
				
				// When physical design is enabled and a lib path is set, the cell counts as
				// physical only if its netlist file exists. Without a path, the config flag alone
				// decides.
				if((c.getPhysicalDesignPresent() != null) && c.getPhysicalDesignPresent()) {
					if (c.getLibPath() != null) {
						// For example, libPath/1024/V4t_L1024x32mx4d.v.gz.
						String filePath = c.getLibPath() + "/" + words + "/" + name + ".v.gz";
						File f = new File(filePath);
						if (f.exists()) {
							cUn.physicalDesignPresent = true;
						} else {
							cUn.physicalDesignPresent = false;
						}
					} else {
						cUn.physicalDesignPresent = c.getPhysicalDesignPresent();
					}
				} else {
					cUn.physicalDesignPresent = false;
				}
				cellUn.add(cUn);
				return cellUn;
				
			}else {
				// Reached when the size was bracketed but a required metric came out zero.
				L.info("Skipping cell " + words + "x" + bits + "mx" + mux);
				return null;
			}
		}
		
		// Reached when bracketing failed; nothing is logged in that case.
		return null;
	}

	/**
	 * Reads general info from the given connection, which getLibraries passes as the timing one,
	 * and combines it with config values.
	 */
	private static LibraryProperties.UnNormalized getLibProps(Connection con, String vendor, String tech, String lib,
			ConfigProps c) throws Exception {
		
		Map<String, String> genInfo = QueryAPI.getGeneralInfo(con);
		LibraryProperties.UnNormalized libPropsUn = new LibraryProperties.UnNormalized();
		libPropsUn.vendorName = vendor;
		libPropsUn.vendorNode = tech;
		libPropsUn.libraryName = lib;
		libPropsUn.memoryFamily = c.getMemFamily();
		libPropsUn.memoryFamilyDescription = c.getMemFamilyDescription();
		libPropsUn.unitArea = new UnitArea.UnNormalized(new Gate.UnNormalized(
				new Area.UnNormalized(c.getUnitGateArea(), Area.AreaUnit.squm), ""),//< TODO: get this value from DB
				new Flop.UnNormalized());//< TODO: get this value from DB
		String foundry = genInfo.get("foundry");
		// Matches letters, digits, underscore, letters, underscore, letters; for "ab16_cd_ef",
		// group 1 is "16".
		Pattern pattern = Pattern.compile("^[A-Za-z]*(\\d+)_[A-Za-z]+_([A-Za-z]+)$");
		Matcher matcher = pattern.matcher(genInfo.get("process"));

		if (matcher.matches()) {
			
			// Group 1 matches one or more digits, so it always parses here.
			libPropsUn.node = (matcher.group(1).length() != 0) ? Integer.parseInt(matcher.group(1)) : null;
			// Each underscore in the foundry string becomes a space followed by the node digits;
			// "X_Y" with node 16 becomes "X 16Y".
			foundry = foundry.replace("_", " " + matcher.group(1));
		} else {
			
			// Without a match, underscores become plain spaces and the node falls back to
			// DEFAULT_NODE.
			libPropsUn.node = DEFAULT_NODE;
			foundry = foundry.replace("_", " ");
		}
		// The cell threshold type is fixed to "SVT" regardless of config.
		libPropsUn.cellVt = new TransistorVt.UnNormalized(TransistorVt.getVtType("SVT"));
		// Joins foundry, process, Category, mem_type, vdd with "V" and temp with "C",
		// comma-separated, with config comments appended when present.
		libPropsUn.libraryDescription = foundry + ", " + genInfo.get("process") + ", " + genInfo.get("Category") + ", "
				+ genInfo.get("mem_type") + ", " + genInfo.get("vdd") + "V, " + genInfo.get("temp") + "C";
		if (c.getComments() != null && !c.getComments().isEmpty())
			libPropsUn.libraryDescription += ", " + c.getComments();
		return libPropsUn;
	}
	
	/**
	 * Thin wrappers over QueryAPI, each bound to the connection whose data it supplies.
	 */
	private static Map<String, String> genInfoPower(Connection conPower) throws Exception {
		return QueryAPI.getGeneralInfo(conPower);
	}
	
	private static Map<String, String> genInfoTiming(Connection conTiming) throws Exception {
		return QueryAPI.getGeneralInfo(conTiming);
	}
	
	private static Map<String, Integer> getMemIds(Connection conTiming) throws Exception {
		return QueryAPI.getMemIds(conTiming);
	}
	
	/**
	 * Fetches every metric for every instance in memIds up front, keyed by the same strings, so
	 * getInterpolatedValue needs no further queries. An empty memIds yields an empty map and later
	 * lookups fail.
	 */
	private static Map<String, Map<String, Double>> getDataAtOneShot(Connection conPower, Connection conTiming, String rtc, String wtc) throws Exception {
		
		Map<String, Map<String, Double>> dataForMemIds = new HashMap<>();
		
		for(String memIdKey : memIds.keySet()) {
			
			dataForMemIds.put(memIdKey, getDataForMemId(conPower, conTiming, memIds.get(memIdKey), rtc, wtc));
		}
		
		return dataForMemIds;
	}
	
	/**
	 * Power queries are evaluated at the power database's vdd, so genInfo_P must be set first.
	 * Only tco and tcycMin depend on the rtc/wtc pair.
	 */
	private static Map<String, Double> getDataForMemId(Connection conPower, Connection conTiming, int memId, String rtc, String wtc) throws Exception {
		
		Map<String, Double> data = new HashMap<>();
		
		double staticPowerValue = QueryAPI.getStaticPower(conPower, memId, Double.parseDouble(genInfo_P.get("vdd")));
		double dynPower1RValue = QueryAPI.getDynamicPower_1R(conPower, memId, Double.parseDouble(genInfo_P.get("vdd")));
		double dynPower1WValue = QueryAPI.getDynamicPower_1W(conPower, memId, Double.parseDouble(genInfo_P.get("vdd")));
		double dynPowerNOPValue = QueryAPI.getDynamicPower_noop(conPower, memId, Double.parseDouble(genInfo_P.get("vdd")));
		double setupTimeValue = QueryAPI.getSetupTime(conTiming, memId);
		double tcoValue = QueryAPI.getTco(conTiming, memId, rtc, wtc);
		double tcycMinValue = QueryAPI.getTcycMin(conTiming, memId, rtc, wtc);
		// Index 0 is stored as width and index 1 as depth.
		Double[] xyArrValue = QueryAPI.getArea(conTiming, memId);
		
		data.put(staticPower, staticPowerValue);
		data.put(dynPower1R, dynPower1RValue);
		data.put(dynPower1W, dynPower1WValue);
		data.put(dynPowerNOP, dynPowerNOPValue);
		data.put(CellGeneratorFromDB.setupTime, setupTimeValue);
		data.put(CellGeneratorFromDB.tco, tcoValue);
		data.put(CellGeneratorFromDB.tcycMin, tcycMinValue);
		data.put(CellGeneratorFromDB.width, xyArrValue[0]);		
		data.put(CellGeneratorFromDB.depth, xyArrValue[1]);
		
		return data;
	}
	
	/**
	 * Returns {rowLow, rowHigh, colLow, colHigh}, where equal bounds mark an exact grid match and
	 * zeros mark no bracket.
	 */
	private static Integer[] getRownCol(int words, int bits, int mux, Integer[] rows, 
			Integer[] cols, Boolean isMicroBanked, Boolean isPower) {
		
		
		// The zeros left here are what getCell tests to reject a size.
		Integer[] xy = {0, 0, 0, 0};
		// Rows come from words divided by mux (integer division) and columns from bits times mux;
		// 2048 words, 72 bits and mux 4 give w 512 and b 288.
		int w = words / mux;
		int b = bits * mux;
		
		// For micro-banked power lookups, any w from 1025 to 1536 is bracketed by fixed rows 1024
		// and 1536, whatever the rows array holds.
		if(isMicroBanked && isPower && (w >= 1025 && w <= 1536)) {
			xy[0] = 1024;
			xy[1] = 1536;					
		}else if(!isMicroBanked || isPower || w < 1025 || w > 1536){	
			
			// Scans adjacent pairs of an ascending rows array for an exact hit or a strict
			// bracket. With rows {256, 512, 1024} and w 512, the first pair hits rows[1] and both
			// bounds become 512. A w outside the array, or an array shorter than two entries,
			// leaves zeros.
			for(int i = 0; i < rows.length - 1; i++) {
				
				if(w == rows[i]) {
					xy[0] = xy[1] = (int) rows[i];
					break;
				}else if(w == rows[i + 1]) {
					xy[0] = xy[1] = (int) rows[i + 1];
					break;
				}else if(w > rows[i] && w < rows[i + 1]) {
					xy[0] = (int) rows[i];
					xy[1] = (int) rows[i + 1];
					break;
				}							
			}
		}else {			
			// Reached only by micro-banked non-power lookups with w from 1025 to 1536, which pin
			// both row bounds to 1024.
			xy[0] = 1024;
			xy[1] = 1024;			
		}
		
		// Same scan over columns; with cols {256, 512} and b 288, the bracket is 256 to 512.
		for(int i = 0; i < cols.length - 1; i++) {
				if(b == cols[i]) { 
					xy[2] = xy[3] = (int) cols[i];
					break;
				}else if(b == cols[i + 1]) {
					xy[2] = xy[3] = (int) cols[i + 1];
					break;
				}else if(b > cols[i] && b < cols[i + 1]) {
					xy[2] = (int) cols[i];
					xy[3] = (int) cols[i + 1];
					break;
				}
			}

		return xy;
	}
	
	/**
	 * Bilinear interpolation: first along rows for each column bound, then between those two
	 * results along columns. Any bracket key absent from allData, or a metric missing from its
	 * map, throws a NullPointerException.
	 */
	private static double getInterpolatedValue(Integer words, Integer bits, Integer mux, Integer[] xy, String key) {
		
		double r1c1 = allData.get(xy[0] + "_" + xy[2] + "_" + mux).get(key);
		double r2c1 = allData.get(xy[1] + "_" + xy[2] + "_" + mux).get(key);
		double r1c2 = allData.get(xy[0] + "_" + xy[3] + "_" + mux).get(key);
		double r2c2 = allData.get(xy[1] + "_" + xy[3] + "_" + mux).get(key);
		
		double rDiffC1 ;
		double rDiffC2 ;
		double intPolValue;
		
		// Equal bounds skip interpolation, which also avoids dividing by zero.
		if(xy[1] - xy[0] > 0) {
			// words/mux is integer division on the Integers, matching the w that getRownCol
			// bracketed.
			rDiffC1 = r1c1 + ((r2c1 - r1c1)/(xy[1] - xy[0])) * ((words/mux) - xy[0]);
			rDiffC2 = r1c2 + ((r2c2 - r1c2)/(xy[1] - xy[0])) * ((words/mux) - xy[0]);
		}else {
			rDiffC1 = r1c1;
			rDiffC2 = r1c2;
		}
		
		if(xy[3] - xy[2] > 0) {
			// For example, with rows 192 to 512, columns 288 to 576, words 1536, bits 121 and mux
			// 4, w is 384 and the column position is 484. Row results of 0.006164 and 0.007334
			// then give 0.006164 + (0.00117/288)*196 = 0.00696025.
			intPolValue = rDiffC1 + ((rDiffC2 - rDiffC1)/(xy[3] - xy[2])) * (bits * mux - xy[2]);
		}else {
			intPolValue = rDiffC1;
		}
		
		return intPolValue;
		
	}
	
	/**
	 * Runs the interpolation formula on fixed sample corners and prints the intermediate and final
	 * values. With these numbers it prints about 0.006164, 0.007334 and 0.00696025.
	 */
	public static void main(String[] args) {		
		
		// values would come in from DB
		Integer[] xy = {192, 512, 288, 576};
		double r1c1 = 0.0044, r2c1 = 0.00734, r1c2 = 0.00566, r2c2 = 0.00845;
		Integer words = 1536, bits = 121, mux = 4;
		
		double rDiffC1 ;
		double rDiffC2 ;
		double intPolValue;
		if(xy[1] - xy[0] > 0) {
			rDiffC1 = r1c1 + ((r2c1 - r1c1)/(xy[1] - xy[0])) * ((words/mux) - xy[0]);
			rDiffC2 = r1c2 + ((r2c2 - r1c2)/(xy[1] - xy[0])) * ((words/mux) - xy[0]);
		}else {
			rDiffC1 = r1c1;
			rDiffC2 = r1c2;
		}
		
		System.out.println("rD1 : " + rDiffC1);
		System.out.println("rD2 : " + rDiffC2);
		
		if(xy[3] - xy[2] > 0) {
			intPolValue = rDiffC1 + ((rDiffC2 - rDiffC1)/(xy[3] - xy[2])) * (bits * mux - xy[2]);
		}else {
			intPolValue = rDiffC1;
		}
		
		System.out.println("Interpolated value : " + intPolValue);
		
	}

}
