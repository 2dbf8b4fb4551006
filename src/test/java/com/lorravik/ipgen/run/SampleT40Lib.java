package com.lorravik.ipgen.run;

import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Cell1;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.GenericCellConfig;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;
import com.lorravik.ipgen.ip.data.LibraryManagerConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The sample t40 library (configs/sample/t40_eqn.jsn) is an equation library: it makes cells on
 * demand and stores none, while ipgen looks cells up by memoir name in the library manager. This
 * builds, from the same equations, the cells that the given estimates name (families t40sp for
 * 1RW, t40tp for 1R1W, t40dp for 2RW) and hands their library manager to ipgen, as memogen hands it
 * the estimator's.
 */
final class SampleT40Lib {
	private static boolean installed = false;

	static synchronized void install(File... estimates) {
		if (installed)
			return;
		GenericCellConfig gcc = GenericCellConfig.fromFile("sample/t40_eqn.jsn");
		Map<String, List<Cell>> byFamily = new LinkedHashMap<>();
		for (File estimate : estimates) {
			collect(JsonUtils.ReadJson(JsonNode.class, estimate, false), gcc, byFamily);
		}
		List<Library> libs = new ArrayList<>();
		for (Map.Entry<String, List<Cell>> e : byFamily.entrySet()) {
			libs.add(new Library(e.getValue().get(0).getLibraryProperties(), e.getValue()));
		}
		LibraryManagerConnector.instance(new LibraryManager("sample", "t40", libs));
		installed = true;
	}

	private static void collect(JsonNode node, GenericCellConfig gcc, Map<String, List<Cell>> byFamily) {
		if (node.has("spCell")) {
			String name = node.get("spCell").get("cell").getTextValue();
			PortCapability pc = PortCapability.portCap(node.get("portCapability").getTextValue());
			String family = pc.equals(PortCapability.PC_2RW) ? "t40dp" : pc.equals(PortCapability.PC_1R1W) ? "t40tp" : "t40sp";
			String[] wb = name.substring(name.indexOf('_') + 1).split("x");
			Cell g = gcc.generateCell(name.substring(0, name.indexOf('_')), pc, new Frequency(node.get("frequency").getLongValue()),
					new Words(Integer.parseInt(wb[0])), new Bits(Integer.parseInt(wb[1]))).rv();
			List<Cell> cells = byFamily.computeIfAbsent(family, f -> new ArrayList<>());
			for (Cell c : cells)
				if (c.getMemoirName().equals(name))
					return;
			cells.add(toCell1(g, cells.isEmpty() ? properties(family) : cells.get(0).getLibraryProperties()));
		}
		for (Iterator<JsonNode> it = node.iterator(); it.hasNext();) {
			collect(it.next(), gcc, byFamily);
		}
	}

	private static LibraryProperties properties(String family) {
		LibraryProperties lp = new LibraryProperties();
		lp.setVendorName("sample");
		lp.setVendorNode("t40");
		lp.setLibraryName(family);
		lp.setMemoryFamily(family);
		return lp;
	}

	private static Cell toCell1(Cell g, LibraryProperties lp) {
		Cell1 c = new Cell1();
		c.setName(g.getName());
		c.setMemoirName(g.getMemoirName());
		c.setWrapperName(g.getName());
		c.setWrapperTieoffName(g.getName());
		c.setWords(g.getWords());
		c.setBits(g.getBits());
		c.setSubCellCount(g.getSubCellCount());
		c.setSubCellWords(g.getSubCellWords());
		c.setArea(g.getArea());
		c.setMaxFrequency(g.getMaxFrequency());
		c.setMinFrequency(g.getMinFrequency());
		c.setPortCapability(g.getPortCapability());
		c.setPowerGated(g.getPowerGated());
		c.setRegisteredReadData(g.getRegisteredReadData());
		c.setRegisteredWriteData(g.getRegisteredWriteData());
		c.setEccBitsPresent(g.getEccBitsPresent());
		c.setBistPresent(g.getBistPresent());
		c.setRedundancyPresent(g.getRedundancyPresent());
		c.setReadDelayCycles(g.getReadDelayCycles());
		c.setWriteGranularity(g.getWriteGranularity());
		c.setReadGranularity(g.getReadGranularity());
		c.setColumnMuxDecode(0);
		c.setNumConcurrentRefresh(0);
		c.setLibraryProperties(lp);
		return c;
	}
}
