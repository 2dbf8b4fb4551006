/*
 * Generates Java source for the estimator's algorithm classes from text descriptions written in a
 * small language. main reads settings from estimator.properties and loads the AlgoTree.stg
 * template group. It splits every .txt file in the configured folder into sections at "-----"
 * separators, and runs each section after the first through lex, parse and walkTree to get a
 * ParsedAlgo. Only after all sections parse are files written: an algorithm class and a macro
 * class per algorithm, one abstract macro class per port capability, and combined base, memoir and
 * all classes per port capability, whose names feed the algorithm listing.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.antlr.AlgoDSLLexer;
import com.lorravik.estimator.antlr.AlgoDSLParser;
import com.lorravik.estimator.antlr.AlgoTree;
import com.lorravik.estimator.common.PathUtils;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.StringTemplateGroup;

public class AlgoSrcGen {
	
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try {
			// getResourceAsStream looks the file up at the classpath root; any failure while
			// loading, including a missing resource, ends the run as an unchecked exception.
			props.load(AlgoSrcGen.class.getResourceAsStream("/estimator.properties"));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		File algoDir = PathUtils.getRelativeEstimatorInTree(props.getProperty("algo.src.dir"));
		// All three folders are resolved from properties through PathUtils, and the template group
		// is read from AlgoTree.stg inside the ANTLR source folder.
		File stgFile = PathUtils.getRelativeEstimatorInTree(props.getProperty("antlr.src.dir") + "/AlgoTree.stg");
		StringTemplateGroup allTemplates = null;
		try {
			allTemplates = readSTG(stgFile);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		
		File algosTxtDir = PathUtils.getRelativeEstimatorInTree(props.getProperty("algos.txt.dir"));
		
		List<StringBuilder> funcSections = new ArrayList<StringBuilder>();
		List<StringBuilder> algoSections = new ArrayList<StringBuilder>();
		// The filter skips hidden entries and folders and keeps only names ending in .txt;
		// listFiles gives no particular order, which is why the parsed results are sorted later.
		for (File algoFile : algosTxtDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return !f.isHidden() && !f.isDirectory() && f.getName().endsWith(".txt");
			}
		})) {
			System.err.println("PROCESSING " + algoFile.getName() + " ...");
			// Each file must yield at least one section, because get(0) below assumes the first
			// one exists; that first section is kept apart from the algorithm sections that follow
			// it.
			List<StringBuilder> sections = splitIntoSections(algoFile);
			funcSections.add(sections.get(0)); /* Ignored for now ... */
			// Each section after the first describes one algorithm, so a file with three
			// separator-terminated sections adds two entries here.
			algoSections.addAll(sections.subList(1, sections.size()));
		}

		/* First do all of the parsing and checking... */
		List<ParsedAlgo> parsedAlgos = new ArrayList<AlgoSrcGen.ParsedAlgo>();
		for (StringBuilder algoSection : algoSections) {
			ANTLRStringStream algoStream = new ANTLRStringStream(algoSection.toString());
			// A RecognitionException or IOException from any section propagates out of main, so
			// one bad section stops the run before any Java file is written.
			ParsedAlgo pa = parseOneAlgoSection(allTemplates, algoStream);
			System.err.println("Parsed " + pa.algoName);
			parsedAlgos.add(pa);
		}

		// Sorting by name fixes the order in which files are generated and, because the later
		// grouping keeps first-seen order, the order of port capabilities and names in the
		// listing.
		Collections.sort(parsedAlgos, new Comparator<ParsedAlgo>() {
			public int compare(ParsedAlgo arg0, ParsedAlgo arg1) {
				return arg0.algoName.compareTo(arg1.algoName);
			}
		});

		/* Then write out the java files. */
		System.err.println("Generating java ..");
		for (ParsedAlgo pa : parsedAlgos) {
			genOneAlgoSrc(algoDir, pa);
		}
		// The combined classes built next are given the same MM_<pc>_ABSTRACT name as their
		// abstract_mm_name attribute.
		generateAbstractPCMacroClasses(allTemplates, algoDir, parsedAlgos);
		LinkedHashMap<String, List<String>> algoListing = 
				generateAllFunctionalityClasses(allTemplates, algoDir, parsedAlgos);
		
		// The listing maps each port capability to its algorithm names followed by its combined
		// names, in the order built by generateAllFunctionalityClasses.
		AlgoListing.writeAlgoListing(algoListing);
	}
	
	/**
	 * Holds what the tree walker produced for one algorithm section: its name, port capability,
	 * tags, and the templates that render its algorithm and macro classes when toString is called.
	 */
	private static class ParsedAlgo {
		public final String algoName;
		public final String portCap;
		public final List<String> tags;
		public final StringTemplate algoClass;
		public final StringTemplate macroClass;
		
		@ConstructorProperties({ "algoName", "portCap", "tags", "algoClass", "macroClass" })
		public ParsedAlgo(String algoName, String portCap, List<String> tags, StringTemplate algoClass, StringTemplate macroClass) {
			this.algoName = algoName;
			this.portCap = portCap;
			this.tags = tags;
			this.algoClass = algoClass;
			this.macroClass = macroClass;
		}
	}
	
	/**
	 * Reads the file one character at a time and cuts it into sections, each ending at a run of
	 * five dashes; dashes at the start of a section are dropped. Trace on "A-----B-----": A is
	 * appended, the fifth dash completes the separator, which is removed to close section "A",
	 * then B closes the same way, giving ["A", "B"]. Text after the last separator is never added,
	 * so every section must end with one.
	 */
	private static List<StringBuilder> splitIntoSections(File algoFile) throws Exception {
		FileReader reader = new FileReader(algoFile);
		CharStream charStream = new ANTLRReaderStream(reader);
		int index = 0;
		StringBuilder sb = new StringBuilder();
		boolean atSectionStart = true;
		String SEP = "-----";
		List<StringBuilder> sections = new ArrayList<StringBuilder>();
		try {
			// LA is called with offsets 1 through size without consuming anything, so LA(index) is
			// the index-th character of the file.
			while (index != charStream.size()) {
				index++;
				char c = (char)charStream.LA(index);
				if (atSectionStart) {
					// Skipping dashes here also swallows a sixth or later dash of a longer
					// separator, so "A------B" still yields a section "A" followed by one starting
					// at B.
					if (c == '-') {
						continue;
					} else {
						atSectionStart = false;
					}
				}
				// A section ends at the separator; leading dashes of the next section are skipped.
				sb.append(c);
				int sepStart = sb.length() - SEP.length();
				// The length test keeps sepStart from going negative while the section holds fewer
				// than five characters.
				if (sb.length() >= SEP.length() && SEP.equals(sb.substring(sepStart))) {
					sb.replace(sepStart, sb.length(), "");
					sections.add(sb);
					sb = new StringBuilder();
					atSectionStart = true;
				}
			}
			return sections;
		} catch (Exception e) {
			throw e;
		} finally {
			// The reader is closed on both the normal and the failing path.
			reader.close();
		}
	}
	
	/**
	 * Hands Utils.filter a predicate that asks AlgoGroup.BASE_AG whether it accepts the
	 * algorithm's tags; filterMemoirAlgos below does the same with MEMOIR_AG.
	 */
	private static List<ParsedAlgo> filterBaseAlgos(List<ParsedAlgo> algos) {
		return Utils.filter(new Utils.fn1<Boolean, AlgoSrcGen.ParsedAlgo>() {
			public Boolean invoke(ParsedAlgo algo) {
				return AlgoGroup.BASE_AG.accepts(algo.tags);
			}
		}, algos);
	}
	
	private static List<ParsedAlgo> filterMemoirAlgos(List<ParsedAlgo> algos) {
		return Utils.filter(new Utils.fn1<Boolean, AlgoSrcGen.ParsedAlgo>() {
			public Boolean invoke(ParsedAlgo algo) {
				return AlgoGroup.MEMOIR_AG.accepts(algo.tags);
			}
		}, algos);
	}
	
	/**
	 * The templates' algos attribute receives algorithm names rather than ParsedAlgo objects.
	 */
	private static List<String> toStringList(List<ParsedAlgo> algos) {
		return Utils.map(new Utils.fn1<String, ParsedAlgo>() {
			public String invoke(ParsedAlgo algo) {
				return algo.algoName;
			}
		}, algos);
	}
	
	/**
	 * Groups algorithms by port capability in first-seen order, and for each capability writes up
	 * to three pairs of algorithm and macro classes: _BASE over the base-tagged algorithms,
	 * _MEMOIR over the memoir-tagged ones, and one named after the capability over all of them.
	 * For capability 12R12W1p with only memoir algorithms it writes A_MM_12R12W1p_MEMOIR.java,
	 * MM_12R12W1p_MEMOIR.java, A_MM_12R12W1p.java and MM_12R12W1p.java.
	 */
	private static LinkedHashMap<String, List<String>> generateAllFunctionalityClasses(StringTemplateGroup allTemplates, File algoDir, List<ParsedAlgo> parsedAlgos) {
		StringTemplate stAlgo = allTemplates.getTemplateDefinition("combined_algo_class");
		StringTemplate stMacro = allTemplates.getTemplateDefinition("combined_macro_class");
		Set<String> pcs = new LinkedHashSet<String>();
		Map<String, List<ParsedAlgo>> allAlgos = new LinkedHashMap<String, List<ParsedAlgo>>();
		for (ParsedAlgo pa : parsedAlgos) {
			String pc = pa.portCap;
			pcs.add(pc);
			if (!allAlgos.containsKey(pc)) {
				allAlgos.put(pc, new ArrayList<ParsedAlgo>());
			}
			allAlgos.get(pc).add(pa);
		}
		
		LinkedHashMap<String, List<String>> algoListing = new LinkedHashMap<String, List<String>>();
		for (String pc : allAlgos.keySet()) {
			String all = pc;
			String base = pc + "_BASE";
			String memoir = pc + "_MEMOIR";
			List<ParsedAlgo> baseAlgos = filterBaseAlgos(allAlgos.get(pc));
			List<ParsedAlgo> memoirAlgos = filterMemoirAlgos(allAlgos.get(pc));
			boolean hasBase = baseAlgos.size() > 0;
			boolean hasMemoir = memoirAlgos.size() > 0;
			// Listing order per capability: each algorithm name, then the base and memoir combined
			// names when present, then the capability name last.
			algoListing.put(pc, new ArrayList<String>());
			for (ParsedAlgo pa : allAlgos.get(pc)) {
				algoListing.get(pc).add(pa.algoName);
			}
			if (hasBase) algoListing.get(pc).add(base);
			if (hasMemoir) algoListing.get(pc).add(memoir);
			algoListing.get(pc).add(pc);
			String mmabstract = "MM_" + pc + "_ABSTRACT";
			
			/* Base Algo */
			if (hasBase) {
				String mmbase = "MM_" + base;
				// The same two template objects serve every capability and variant, so each call
				// supplies the full attribute set before toString renders it.
				stAlgo.setAttributes(Utils.hashMap("name", base, "pc", pc, "mm_name", mmbase,
					 "abstract_mm_name", mmabstract, "algos", toStringList(baseAlgos)));
				stMacro.setAttributes(Utils.hashMap("mm_name", mmbase, "abstract_mm_name", mmabstract,
						"algo_name", base));
				String basicAlgoClassName = "A_" + mmbase + ".java";
				String basicMacroClassName = mmbase + ".java";
				FileUtils.writeToFile(new File(algoDir, basicAlgoClassName), false, stAlgo.toString());
				FileUtils.writeToFile(new File(algoDir, basicMacroClassName), false, stMacro.toString());
			}
			
			/* Memoir Algo */
			if (hasMemoir) {
				String mmmemoir = "MM_" + memoir;
				stAlgo.setAttributes(Utils.hashMap("name", memoir, "pc", pc, "mm_name", mmmemoir,
						"abstract_mm_name", mmabstract, "algos", toStringList(memoirAlgos)));
				stMacro.setAttributes(Utils.hashMap("mm_name", mmmemoir, "abstract_mm_name", mmabstract,
						"algo_name", memoir));
				String memoirAlgoClassName = "A_" + mmmemoir + ".java";
				String memoirMacroClassName = mmmemoir + ".java";
				FileUtils.writeToFile(new File(algoDir, memoirAlgoClassName), false, stAlgo.toString());
				FileUtils.writeToFile(new File(algoDir, memoirMacroClassName), false, stMacro.toString());
			}
			
			/* All Algos */
			String mmall = "MM_" + pc;
			// The all variant is written for every capability, even when neither filter matched
			// any of its algorithms.
			stAlgo.setAttributes(Utils.hashMap("name", all, "pc", pc, "mm_name", mmall,
					"abstract_mm_name", mmabstract, "algos", toStringList(allAlgos.get(pc))));
			stMacro.setAttributes(Utils.hashMap("mm_name", mmall, "abstract_mm_name", mmabstract,
					"algo_name", all));
			String allAlgoClassName = "A_" + mmall + ".java";
			String allMacroClassName = mmall + ".java";
			FileUtils.writeToFile(new File(algoDir, allAlgoClassName), false, stAlgo.toString());
			FileUtils.writeToFile(new File(algoDir, allMacroClassName), false, stMacro.toString());
		}
		return algoListing;
	}
	
	/**
	 * Writes one MM_<pc>_ABSTRACT.java per distinct port capability, e.g.
	 * MM_12R12W1p_ABSTRACT.java; donePCs skips repeats, so each capability's file is rendered once
	 * however many algorithms share it.
	 */
	private static void generateAbstractPCMacroClasses(StringTemplateGroup allTemplates, File algoDir, List<ParsedAlgo> parsedAlgos) {
		StringTemplate st = allTemplates.getTemplateDefinition("abstract_pc_macro_class");
		Set<String> donePCs = new LinkedHashSet<String>();
		for (ParsedAlgo pa : parsedAlgos) {
			String pc = pa.portCap;
			if (donePCs.contains(pc)) continue;
			donePCs.add(pc);
			String className = "MM_" + pc + "_ABSTRACT.java";
			st.setAttributes(Utils.hashMap("pc", pc));
			FileUtils.writeToFile(new File(algoDir, className), false, st.toString());
		}
	}
	
	private static String algoNameToMacroClassName(String algoName) { return "MM_" + algoName + ".java"; }
	/**
	 * For algorithm name foo this gives A_MM_foo.java, the macro file name with an A_ prefix.
	 */
	private static String algoNameToAlgoClassName(String algoName) { return "A_" + algoNameToMacroClassName(algoName); }
	
	@SuppressWarnings("unchecked")
	private static ParsedAlgo parseOneAlgoSection(StringTemplateGroup allTemplates, CharStream charStream) throws IOException, RecognitionException {
		CommonTokenStream tokens = lex(charStream);
		CommonTree algoAST = parse(tokens);
		StringTemplate output = walkTree(allTemplates, algoAST, tokens);
		String algoName = (String)output.getAttribute("algoName");
		String algoPC = (String)output.getAttribute("algoPC");
		List<String> algoTags = (List<String>)output.getAttribute("algoTags");
		StringTemplate algoClass = (StringTemplate)output.getAttribute("algoClass");
		StringTemplate macroClass = (StringTemplate)output.getAttribute("macroClass");
		return new ParsedAlgo(algoName, algoPC, algoTags, algoClass, macroClass);
	}
	
	private static void genOneAlgoSrc(File algoDir, ParsedAlgo pa) {
		String algoClassName = algoNameToAlgoClassName(pa.algoName);
		String macroClassName = algoNameToMacroClassName(pa.algoName);
		FileUtils.writeToFile(new File(algoDir, algoClassName), false, pa.algoClass.toString());
		FileUtils.writeToFile(new File(algoDir, macroClassName), false, pa.macroClass.toString());
	}
	
	private static StringTemplate walkTree(StringTemplateGroup allTemplates, CommonTree algoAST, CommonTokenStream tokens) throws RecognitionException {
		CommonTreeNodeStream nodes = new CommonTreeNodeStream(algoAST);
		// The node stream is linked to the token stream so the walker can reach the source tokens
		// behind the tree nodes.
		nodes.setTokenStream(tokens);
		AlgoTree walker = new AlgoTree(nodes);
		// Template rules in the walker look up their templates in the group read by readSTG.
		walker.setTemplateLib(allTemplates);
		AlgoTree.algo_return walkResult = walker.algo();
		StringTemplate output = (StringTemplate) walkResult.getTemplate();
		return output;
	}
	
	private static CommonTree parse(CommonTokenStream tokens) throws RecognitionException {
		AlgoDSLParser parser = new AlgoDSLParser(tokens);
		AlgoDSLParser.algo_return result = parser.algo();
		return (CommonTree)result.getTree();
	}
	
	private static CommonTokenStream lex(CharStream charStream) throws IOException {
		AlgoDSLLexer lexer = new AlgoDSLLexer(charStream);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		return tokens;
	}
	
	/**
	 * Builds the template group from the whole file and closes the reader whether or not the group
	 * parses.
	 */
	private static StringTemplateGroup readSTG(File stgFileName) throws IOException {
		FileReader groupFileR = new FileReader(stgFileName);
		try {
			StringTemplateGroup templates;
			templates = new StringTemplateGroup(groupFileR);
			return templates;
		} finally {
			groupFileR.close();
		}
	}
	
}
