/*
 * Emits the generated output for one cut from its IpgenInput and bank array. Starting sets every
 * bank's emit information, checks each bank, then emits once per requested emit type on a thread
 * pool, and finally records the cut in the run configuration. A runtime failure during checking or
 * emitting is logged and not rethrown, so that cut is never recorded.
 */
package com.lorravik.ipgen.emit.session;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.AlgoParamSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Module;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.map.ObjectMapper;

public class ResultEmitSession extends TreeSession {

	IpgenInput mgi;

	/**
	 * The worker count is fixed once at class load and used by every instance's pool.
	 */
	private final static int POOLSIZE = Utils.scaleSysProcs(0.75);

	public ResultEmitSession(IpgenInput ipgenInput) {
		mgi = ipgenInput;
	}

	@Override
	public String getUniqueName() {
		return "CUT RESULT " + mgi.getName();
	}

	@Override
	public void StartSession(SessionRunHolder runConfig) {
		L.debug("Emiting result for " + mgi.getName());
		BankLike[] banks = mgi.getArr();

		if (banks.length>0) {
			AlgoParamSpec aps = banks[0].getAlgoParamSpec(runConfig.getRawAlgoParams());
			// Bank 0 is cast to IP and supplies the AlgoParamSpec and the rtl capability values
			// that are used for every bank.
			IP ip = (IP) banks[0];
			banks[0].setEmitInfo(mgi.getConfig().getDirPath(), mgi.getName(), 0, runConfig.getBankConfig(), aps,
					ip.getAlgoSpec().rtlCap);
			// Other banks get index 1 and a name suffixed with their id, so each must have a
			// non-empty id. For example, cut mem with bank b1 becomes mem_b1.
			for (int i = 1; i < banks.length; ++i) {
				if (banks[i].getId() == null || banks[i].getId().isEmpty()) {
					throw new IpgenRuntimeException("BankId not specified.");
				}
				banks[i].setEmitInfo(mgi.getConfig().getDirPath(), mgi.getName() + "_" + banks[i].getId(), 1,
						runConfig.getBankConfig(), aps, ip.getRtlcap());
			}
		}
		try {
			CheckSanity(banks);
			EmitAll(runConfig);
		} catch (RuntimeException e) {
			e.printStackTrace();
			L.error("CUT FAILED -- " + mgi.getName() + " .REASON -- " + e.getMessage());
		}
	}

	private void CheckSanity(BankLike[] banks) {
		for (BankLike bank : banks) {
			bank.CheckSanity();
		}
	}

	private void EmitAll(SessionRunHolder runConfig) {
		BankLike[] banks = mgi.getArr();
		EnumSet<EmitType> emitAs = runConfig.getEmitSet(mgi);

		L.info("Emit RTL");
		{
			ExecutorService ex = Executors.newFixedThreadPool(POOLSIZE);

			List<Future<Boolean>> results = new LinkedList<Future<Boolean>>();

			for (final EmitType emitType : emitAs) {

				results.add(ex.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						if (runConfig.isHibank()) {
							List<Module> modules = new LinkedList<Module>();
							// In hibank mode only the two extern types collect modules from bank 1
							// onward, expanding then collapsing each one. Every other type passes
							// an empty array.
							if (emitType==EmitType.ExternReal || emitType==EmitType.ExternBeh) {
								for (int i = 1; i < banks.length; i++) {
									Module m = banks[i].getMemLikeModule(
											new EmitInput(emitType, null));
									m.ExpandAll();
									m.Collapse();
									modules.add(m);
								}
							}
							banks[0].EmitBankLike(emitType,modules.toArray(new Module[0]));
						} else {
							banks[0].EmitBankLike(emitType);
							// Outside hibank mode, only the ExternReal task writes the cell list.
							if (emitType==EmitType.ExternReal) EmitCellList(mgi, runConfig);
						}
						
						return true;
					}


				}));

			}

			try {
				// Futures are awaited in submission order. The first failure is rethrown wrapped
				// in IpgenRuntimeException, and the pool is shut down either way.
				for (Future<Boolean> fut : results) {
					fut.get();
				}
			} catch (Exception e) {
				throw new IpgenRuntimeException(e);
			} finally {
				ex.shutdown();
			}
		}
		runConfig.addCut(mgi);
	}

	private void EmitCellList(IpgenInput mgi, SessionRunHolder runConfig) {
		// Writes the cell names one per line with a trailing newline, and failures here propagate.
		// Errors in the instance JSON that follows are only logged as warnings.
		FileUtils.WriteFile(runConfig.getCellListFile(mgi.getName()), EmitUtils.insertDelim("\n", mgi.getUniqueCellNames().toArray()).append("\n"));
		try {
			IpgenInput.Ct c = mgi.getCellInstInfo(runConfig);
			ObjectMapper m = new ObjectMapper();
			String v=m.defaultPrettyPrintingWriter().writeValueAsString(c);
			FileUtils.WriteFile(runConfig.getCellInstFile(mgi.getName()), v);
		}catch(Throwable t) {
			L.warn("Error emitting "+runConfig.getCellInstFile(mgi.getName()));
		}
	}

	@Override
	public void EndSession(SessionRunHolder runConfig) {

	}

}
