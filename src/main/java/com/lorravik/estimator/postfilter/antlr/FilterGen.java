/*
 * Generates Java source from each .filter file found in cfg/filter. For every file, the ANTLR
 * lexer and parser build a tree, FilterTreeWalker turns that tree into a MacroFilterCollection,
 * and the collection's emitJava output is written under the postfilter source folder. Both paths
 * are relative, so they resolve against the working directory.
 */
package com.lorravik.estimator.postfilter.antlr;

import com.lorravik.common.serialization.SerializationHelper;
import com.lorravik.common.util.FileUtils;
import com.lorravik.estimator.postfilter.constructs.MacroFilterCollection;

import java.io.File;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;

/**
 * Main class for antlr based runner
 * 
 */
public class FilterGen {

	private static String FILTER_DIR = "cfg"+File.separator+"filter";
	
	public static void main(String[] args) throws Exception {
		
		for (String file : SerializationHelper.getFilesfromDir(FILTER_DIR, ".filter")) {
			
			System.out.println("Parsing File:" + file);
			algofilterLexer lex = new algofilterLexer(new ANTLRFileStream(FILTER_DIR+File.separator+file, "UTF8"));
			CommonTokenStream tokens = new CommonTokenStream(lex);
			algofilterParser parser = new algofilterParser(tokens);
			algofilterParser.source_text_return result = parser.source_text();
			CommonTree root = (CommonTree) result.getTree();
			FilterTreeWalker tw = new FilterTreeWalker(root);
			MacroFilterCollection mfc = tw.getFilter();
			
			// The output file is named after the collection's class name, so two filter files that
			// yield the same name overwrite each other.
			String OutputFile = "src/main/java/com/lorravik/estimator/postfilter/" + mfc.getClassName() + ".java";
			FileUtils.WriteFile(new File(OutputFile), mfc.emitJava());
			System.out.println("Wrote file to " + OutputFile);
			
		}
		
	}
	
}
