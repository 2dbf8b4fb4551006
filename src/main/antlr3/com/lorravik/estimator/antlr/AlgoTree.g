/*
 * Walks an AlgoDSL tree and fills the AlgoTree.stg templates. The result of algo is the
 * "algo" template, whose attributes AlgoSrcGen reads: algoName, algoPC, algoTags, and the
 * algoClass (A_MM_<name>) and macroClass (MM_<name>) templates.
 */
tree grammar AlgoTree;

options {
	tokenVocab = AlgoDSL;
	ASTLabelType = CommonTree;
	output = template;
}

@header {
package com.lorravik.estimator.antlr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
}

algo
@init {
	List<String> tags = new ArrayList<String>();
	List<String> paramTypes = new ArrayList<String>(), paramNames = new ArrayList<String>();
	List<StringTemplate> paramExprs = new ArrayList<StringTemplate>();
	List<String> typeNames = new ArrayList<String>(), typeCounts = new ArrayList<String>();
	List<String> typeCellPCs = new ArrayList<String>(), typeRoles = new ArrayList<String>();
	List<StringTemplate> typeFs = new ArrayList<StringTemplate>(), typeWs = new ArrayList<StringTemplate>(), typeBs = new ArrayList<StringTemplate>();
	Set<String> deps = new LinkedHashSet<String>();
	List<String> portPCs = new ArrayList<String>();
	List<StringTemplate> portExprs = new ArrayList<StringTemplate>();
	List<String> latency = new ArrayList<String>();
}
	:	^(ALGO name=ID pc=ID
			^(TAGS (t=ID { tags.add($t.text); })*)
			^(PARAMS (^(PARAM pt=ID pn=ID pe=expr) { paramTypes.add($pt.text); paramNames.add($pn.text); paramExprs.add($pe.st); })*)
			^(BANKS lo=expr hi=expr)
			^(GATECOUNT gc=expr)
			^(TYPES (^(TYPE tn=ID tc=INT cpc=ID ^(ARGS fe=expr we=expr be=expr) r=ID?)
				{ typeNames.add($tn.text); typeCounts.add($tc.text); typeCellPCs.add($cpc.text);
				  typeRoles.add($r == null ? "UNDEFINED" : $r.text); deps.add("A_CM_" + $cpc.text);
				  typeFs.add($fe.st); typeWs.add($we.st); typeBs.add($be.st); })+)
			^(POWER (^(PORT ppc=ID pwe=powerExpr) { portPCs.add($ppc.text); portExprs.add($pwe.st); })+)
			^(LATENCY (l=ID { latency.add($l.text); })+))
		-> algo(algoName={$name.text}, algoPC={$pc.text}, algoTags={tags},
			algoClass={%algo_class(name={$name.text}, pc={$pc.text}, tags={tags}, deps={deps},
				paramTypes={paramTypes}, paramNames={paramNames}, paramExprs={paramExprs},
				lo={$lo.st}, hi={$hi.st}, gatecount={$gc.st},
				typeNames={typeNames}, typeCounts={typeCounts}, typeCellPCs={typeCellPCs}, typeRoles={typeRoles},
				typeFs={typeFs}, typeWs={typeWs}, typeBs={typeBs})},
			macroClass={%macro_class(name={$name.text}, pc={$pc.text},
				paramTypes={paramTypes}, paramNames={paramNames},
				typeNames={typeNames}, typeRoles={typeRoles},
				portPCs={portPCs}, portExprs={portExprs}, latency={latency})})
	;

expr
	:	^('+' a=expr b=expr) -> arith(op={"add"}, a={$a.st}, b={$b.st})
	|	^('-' a=expr b=expr) -> arith(op={"sub"}, a={$a.st}, b={$b.st})
	|	^('*' a=expr b=expr) -> arith(op={"mult"}, a={$a.st}, b={$b.st})
	|	^('/' a=expr b=expr) -> arith(op={"div"}, a={$a.st}, b={$b.st})
	|	^(CALL fn=ID (args+=expr)*) -> call(fn={$fn.text}, args={$args})
	|	INT -> text(v={$INT.text})
	|	FLOAT -> text(v={$FLOAT.text})
	|	ID -> text(v={$ID.text})
	;

powerExpr
	:	^('+' a=powerExpr b=powerExpr) -> power_add(a={$a.st}, b={$b.st})
	|	^('*' k=INT a=powerExpr) -> power_mult(k={$k.text}, a={$a.st})
	|	^(DPB t=ID pc=ID) -> dpb(type={$t.text}, pc={$pc.text})
	;
