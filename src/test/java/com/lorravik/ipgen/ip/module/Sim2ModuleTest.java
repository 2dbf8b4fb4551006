/*
 * Captures what Sim2Module.main prints to standard output and checks the tab-separated lines given
 * for several port capabilities.
 */
package com.lorravik.ipgen.ip.module;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Sim2ModuleTest {

	@Test
	public void mainPrintsPortMasksOfEachCapability() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is redirected into a buffer, and the finally block restores System.out even if
		// main throws.
		System.setOut(new PrintStream(buf));
		try {
			Sim2Module.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// Alternative capabilities get one mask per alternative; plain ones get none.
		assertTrue(printed, printed.contains("2Ror1W\t6\t1\n"));
		assertTrue(printed, printed.contains("2Ror2Wor1RU\t12\t3\t16\n"));
		assertTrue(printed, printed.contains("\n2RW\n"));
	}
}
