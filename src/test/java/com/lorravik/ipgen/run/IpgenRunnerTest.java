package com.lorravik.ipgen.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorravik.common.build.Mode;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.ipgen.emit.session.JobEmitSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.memogen.run.MemogenCmdLineRunner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of IpgenRunner (-jf estimate -name n -dir d and its options) on an estimate that the
 * estimator made with the sample t40 library: 1RW 16384x32 (two word-side packed cells), 1R1W
 * 16384x32 (algorithm A23, three types) and 2R1W 16384x32 (algorithm A74 on 2RW cells).
 */
public class IpgenRunnerTest {
	private static final String[] CUTS = {"1RW_16384x32_400MHz_a1", "1R1W_16384x32_400MHz_a1", "2R1W_16384x32_400MHz_a1"};
	private static File estimate;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		// Set as memogen sets it: ipgen emits only under a licence scope.
		ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOGEN);
		estimate = new File(IpgenRunnerTest.class.getResource("sample_t40_3cuts.jsn").toURI());
	}

	/** IpgenRunner's job without its System.exit on error. */
	private File run(String name, String... options) throws Exception {
		File dir = tmp.newFolder(name);
		String[] args = new String[6 + options.length];
		System.arraycopy(new String[] {"-jf", estimate.getPath(), "-name", name, "-dir", dir.getPath()}, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		SessionRunHolder runConfig = new SessionRunHolder(new IpgenArgProcessor(Mode.INTERNAL, args, null, false));
		runConfig.DoArgSanity();
		new JobEmitSession(runConfig).RunSession();
		return dir;
	}

	@Test
	public void emitsRtlTestbenchDatasheetAndScripts() throws Exception {
		File dir = run("s");
		for (String cut : CUTS) {
			String top = FileUtils.ReadFromFile(new File(dir, "rtl/s_" + cut + ".v"));
			assertTrue(top.contains("module s_" + cut));
			assertTrue(new File(dir, "rtl/s_" + cut + "_core.v").exists());
			assertTrue(new File(dir, "run_sample/testbench/s_" + cut + "/real_mem/testbench.v").exists());
			assertTrue(new File(dir, "run_sample/testbench/s_" + cut + "/real_mem/sim.vcs.f").exists());
			assertTrue(FileUtils.ReadFromFile(new File(dir, "doc/s_" + cut + "_datasheet.txt")).contains("Memory core"));
		}
		assertTrue(new File(dir, "run_sample/run").canExecute());
		assertTrue(new File(dir, "run_sample/common.vcs.f").exists());
		// The 1RW cut packs two 8192x32 cells side by side in words: two memories of that shape.
		String wsp = FileUtils.ReadFromFile(new File(dir, "rtl/s_" + CUTS[0] + ".v"));
		assertEquals(2, wsp.split("reg \\[32-1:0\\] MEMCORE \\[0:8192-1\\];", -1).length - 1);
	}

	@Test
	public void emitsAllTypesRegressionAndBackDoor() throws Exception {
		File dir = run("o", "-emit", "Real,Beh,Wrap,Func", "-rgr", "-bda");
		for (String suffix : new String[] {"", "_beh", "_func", "_wrap"}) {
			assertTrue(suffix, new File(dir, "rtl/o_" + CUTS[1] + suffix + ".v").exists());
		}
		for (String cut : CUTS) {
			// One schedule per cut, each with its own values: none kept from the cut before.
			JsonNode schedule = JsonUtils.ReadJson(JsonNode.class, new File(dir, "run_sample/tmp/schedule_o_" + cut + ".jsn"), false);
			assertEquals("o_" + cut, schedule.get("cut").get("name").getTextValue());
			assertEquals(16384, schedule.get("cut").get("words").getIntValue());
			assertTrue(new File(dir, "run_sample/testbench/o_" + cut + "/real_mem/syn.sh").exists());
		}
		assertTrue(FileUtils.ReadFromFile(new File(dir, "rtl/o_" + CUTS[0] + ".v")).contains("function [32-1:0] back_door_read_"));
	}

	@Test
	public void regressListsAndScheduleOfEveryCut() throws Exception {
		File dir = run("g", "-emit", "Real,Beh", "-rgr");
		for (String cut : CUTS) {
			File tb = new File(dir, "run_sample/testbench/g_" + cut);
			// Spyglass reads the core RTL of the emit type, as generated: g_<cut>_core_beh.v.
			File beh = new File(tb, "beh_mem");
			String core = FileUtils.ReadFromFile(new File(beh, "g_" + cut + "_core/g_" + cut + "_core.vf")).split("\n")[0];
			assertTrue(core, core.endsWith("/g_" + cut + "_core_beh.v") && new File(beh, core).isFile());
			// Every cut gets its waiver file, and the default project spec asks for the func model alone.
			assertTrue(new File(tb, "real_mem/spyglass_waivers.swl").isFile());
			JsonNode schedule = JsonUtils.ReadJson(JsonNode.class, new File(dir, "run_sample/tmp/schedule_g_" + cut + ".jsn"), false);
			assertEquals("func", schedule.get("mem").get("types").getTextValue());
		}
	}

	@Test
	public void debugValidFollowsFloppedCommand() throws Exception {
		File dir = run("d", "-dbg", "on", "-fdcmd");
		String top = FileUtils.ReadFromFile(new File(dir, "rtl/d_" + CUTS[1] + ".v"));
		// The valid pipeline samples the same (flopped) debug read that the memory gets.
		Matcher vld = Pattern.compile("dbg_read_reg\\[\\w+\\] <= \\((\\w+) & (\\w+)\\)").matcher(top);
		assertTrue(top, vld.find());
		assertTrue(vld.group(2), top.contains("((" + vld.group(1) + ") ? " + vld.group(2) + " : "));
	}

	@Test
	public void fastInitOnlyForBaseAlgorithms() throws Exception {
		File dir = run("f", "-fastinit");
		// The base 1RW cut gets the address-split read task; the A23 and A74 cuts are refused.
		assertTrue(FileUtils.ReadFromFile(new File(dir, "rtl/f_" + CUTS[0] + ".v")).contains("task ReadTask;"));
		assertFalse(new File(dir, "rtl/f_" + CUTS[1] + ".v").exists());
		assertFalse(new File(dir, "rtl/f_" + CUTS[2] + ".v").exists());
	}

	@Test
	public void bankPDInfoClosesFlopBasedTypes() throws Exception {
		// With smurf cells, memogen builds this 2R2W 16x4 cut of one flop-based type.
		File dir = tmp.newFolder("m");
		MemogenCmdLineRunner.runMemogen(new String[] {"-v", "sample", "-t", "t40", "-a", "2R2W", "-w", "16", "-b", "4",
				"-f", "500", "-smurf", "rmux=1", "-rgr", "-name", "m", "-dir", dir.getPath()}, false);
		String tcl = FileUtils.ReadFromFile(new File(dir, "run_sample/tcl/m_pd_setup.tcl"));
		String banks = tcl.substring(tcl.indexOf("set banks")).split("\n")[0];
		assertEquals(banks, banks.chars().filter(c -> c == '{').count(), banks.chars().filter(c -> c == '}').count());
	}

	@Test(expected = IpgenRuntimeException.class)
	public void refusesBadCutName() {
		IpgenRunner.ProcessArgs(Mode.INTERNAL, new String[] {"-jf", estimate.getPath(), "-name", "9bad"}, null, null, false);
	}
}
