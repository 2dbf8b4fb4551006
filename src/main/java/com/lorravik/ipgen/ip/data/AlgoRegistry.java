/*
 * Holds a fixed registry from algorithm names to AlgoSpec objects, each an anonymous or nested
 * subclass that overrides only the calculations its algorithm family needs. These include
 * bank-select width (getBitPBnk), PADRW width, ECC state bits, extra RTL parameters, the RTL
 * algorithm name and CheckSanity rules on the IP. The static initializer fills the map once when
 * the class loads. Callers then look specs up by name through get, which falls back to a shared
 * default spec for unregistered names. main exports every registered spec's RTL capabilities to a
 * JSON file.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.JsonUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.AlgoSpecUtils;
import com.lorravik.ipgen.verilog.base.Parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgoRegistry {
	/**
	 * Static initializers run top to bottom, so this map must be declared before the static block;
	 * otherwise put would be called on a null map.
	 */
	private static final HashMap<String, AlgoSpec> algoMap = new HashMap<String, AlgoSpec>();
	/**
	 * Keys are the spec's own algo name, so registering a second spec with the same name replaces
	 * the earlier entry and the last registration wins.
	 */
	private static void put(AlgoSpec as) {
		algoMap.put(as.getAlgoName(), as);
	}
	/**
	 * Returned by get for any name not in algoMap, including null, because no null key is ever
	 * registered.
	 */
	private static AlgoSpec defaultAlgoSpec = AlgoSpec.getDefultAlgoSpec();
	static {
		put(getXRAlgoSpec("2Ror1W_A20"));
		put(getXRAlgoSpec("2Ror1W_A120"));
		put(getXRAlgoSpec("2Ror1W_A220"));
		put(getXRAlgoSpec("4Ror1W_A94"));
		put(getXRAlgoSpec("4Ror1Wor5R5RWp_A943"));
		put(getXRAlgoSpec("4Ror1W_A194"));
		put(getXRAlgoSpec("4Ror1W_A294"));
		put(getGridXRAlgoSpec("3Ror1W_A93"));

		put(getXRAlgoSpec("4Ror1W_A294"));
		put(getGridXRAlgoSpec("3R1W_A91"));
		put(getXRAlgoSpec("1R1RW_A100"));
		put(getXRAlgoSpec("1R1RW_A102"));
		// The two-argument form registers under the first name but reports the second as the RTL
		// algorithm name, so here lookups use "4R1RWp_A201" while generation uses "4R1RW_A201".
		put(getXRAlgoSpec("4R1RWp_A201", "4R1RW_A201"));
		put(getXRAlgoSpec("2R1W_A74"));
		put(getXRAlgoSpec("4R1W_A96"));

		put(getXRAlgoSpec("4Ror2R1Wor2W_A1000"));
		put(getRLAlgoSpec("1R1W_A21"));
		put(getRLAlgoSpec("1R1W_A27"));
		put(getRLAlgoSpec("1R1W_A22"));
		put(getRLAlgoSpec("2RW_A52"));
		put(getRLAlgoSpec("2RW_A56"));
		put(getRLAlgoSpec("1R2W_A64"));
		put(getRLAlgoSpec("2R1W_A82"));
		put(getRLAlgoSpec("2R1W_A182"));
		put(getRLAlgoSpec("2R1W_A682"));
		put(getRLAlgoSpec("2R2W_A83"));
		put(getRLAlgoSpec("3R1W_A84"));
		put(getRLAlgoSpec("1RW1W_A107"));
		put(getRLAlgoSpec("1R2W_A63"));
		put(getRLAlgoSpec("1R1W_A416"));
		put(getRLAlgoSpec("1R1W_A417"));
		put(getRLAlgoSpec("1R1W_A418"));

		put(getRLAlgoSpec("1K1L_A401"));
		put(getRLAlgoSpec("1K1L_A402"));
		put(getRLAlgoSpec("1K1L_A403"));
		put(getRLAlgoSpec("1K2L_A404"));
		put(getRLAlgoSpec("1K1L_A405"));
		put(getRLAlgoSpec("4K1L_A441"));
		put(getRLAlgoSpec("1R3W_A661"));
		put(getRLAlgoSpec("1R3W_B725"));
		put(getRLAlgoSpec("1R3W_B726"));
		put(getRLAlgoSpec("1R2W_A663"));
		put(getRLAlgoSpec("1R6Wt_A664", "1R6W_A664"));
		put(getRLAlgoSpec("2R6Wt_A665", "2Rp6W_A665"));
		put(getRLAlgoSpec("3R6Wt_A675", "3Rp6W_A675"));
		put(getRLAlgoSpec("1R4Wt_A667", "1R4W_A667"));
		put(getRLAlgoSpec("2R4Wt_A668", "2Rp4W_A668"));
		put(getRLAlgoSpec("3R4Wt_A678", "3Rp4W_A678"));
		put(getRLAlgoSpec("1R4Wt_A662", "1R4W_A662"));
		put(getRLAlgoSpec("2R2W_A53"));
		put(getRLAlgoSpec("2R2Wp_P53", "2Rp2W_P53"));
		put(getRLAlgoSpec("2R2W_A653"));
		put(getRLAlgoSpec("4R4W_A97"));
		put(getRLAlgoSpec("4R4W_A98"));
		put(getRLAlgoSpec("4R4W_A198"));
		put(getRLAlgoSpec("1R1W_A121"));
		put(getRLAlgoSpec("1R1W_A621"));
		put(getRLAlgoSpec("1R1W_A721"));
		put(getRLAlgoSpec("1R2Wg_A221"));
		put(getRLAlgoSpec("2R2Wg_A253"));
		put(getA216AlgoSpec("1R4Wc_A216","1R4W_A216"));
		put(getRLAlgoSpec("5R4Ws_A34"));
		put(getRLAlgoSpec("4R5Ws_A33"));
		put(getDLAlgoSpec("1R1W_A23"));
		put(getDLAlgoSpec("1R1W_A24"));
		put(getA26SCRAlgoSpec("1RW_A26"));
		put(getA26DCRAlgoSpec("1RW_A27"));
		// The integer argument is the spare-bank count that MTAlgoSpec adds to the bank count in
		// its width and ECC calculations.
		put(new MTAlgoSpec("2RW_A50",1));
		put(new MTAlgoSpec("1R1W_A60",1));
		put(new MTPseudoAlgoSpec("1R1W_A61"));
		put(new MTAlgoSpec("1R1W_A160",1));
		put(new MTAlgoSpec("1R1W_A62",1));
		put(new MTAlgoSpec("1R2W_A65",2));
		put(new MTAlgoSpec("1R2Wg_A165",2));
		put(new MTAlgoSpec("2R1W_A70",2));
		put(new MTAlgoSpec("2R2W_A75",3));
		put(new MTAlgoSpec("3R1W_A92",3));
		put(new MTAlgoSpec("4R4W_A99",3));
		put(new MTAlgoSpec("1R8W_A109",7));
		put(new MTAlgoSpec("1R4W_A209",3));
		put(new MTAlgoSpec("1R3W_A309",2));
		put(new MTAlgoSpec("1R6W_A112",2));
		put(new MTAlgoSpec("1R6W_A113",2));
		put(new MTAlgoSpec("1K6L_A114",2));
		put(new PushPopAlgoSpec("1K4L_A440",1));
		put(new MTAlgoSpec("2RU_A55",1));
		put(new MTAlgoSpec("4RU_A95",3));
		put(get_nRor1W_B_AlgoSpec("1RW_B1"));
		put(get_nRor1W_B_AlgoSpec("2Ror1W_B20"));
		put(get_nRor1W_B_AlgoSpec("2Ror1W_B120"));
		put(get_nRor1W_B_AlgoSpec("3Ror1W_B60"));
		put(get_nRor1W_B_AlgoSpec("4Ror1W_B70"));
		put(get_nCor1A_B_AlgoSpec("4Cor1A_C40"));
		put(get_nCor1A_B_AlgoSpec("4Cor1A_C41"));
		put(get_nCor1A_B_AlgoSpec("6Cor1A_C61"));
		put(get_nCor1A_RL_AlgoSpec("4Cor1A_C42"));
		put(get_nCor1A_B_AlgoSpec("8Cor1A_C80"));
		put(get_nCor1A_RL_AlgoSpec("8Cor1A_C82"));
		put(get_nCor1A_B_AlgoSpec("2W1RUc_C35", "2W1RU_C35"));
		put(getAlgoSpecB("1RW_B701"));
		put(getAlgoSpecB("1RW_B702"));
		put(getAlgoSpecB("1RW_B703"));
		put(getAlgoSpecB("1RW_B705"));
		put(getAlgoSpecB("1R1W_B10"));
		put(getAlgoSpecB("1R1W_B710"));
		put(getAlgoSpecB("1R1W_B711"));
		put(getAlgoSpecB("1R1W_B712"));
		put(getAlgoSpecB("1R1W_B713"));
		put(getAlgoSpecB("1R1W_B714"));
		put(getAlgoSpecB("1RW1W_B30"));
		put(getAlgoSpecB("1R1RW_B35"));
		put(getAlgoSpecB("1R1RW_B37"));
		put(getAlgoSpecB("2RW_B40"));
		put(getAlgoSpecB("2RW_B740"));
		put(getAlgoSpecB("2R2W_B50"));
		put(getAlgoSpecB("2R2W_B750"));
		put(getAlgoSpecB("2R2W_B751"));
		put(getAlgoSpecB("2R2W_B752"));
		put(getAlgoSpecB("2R1W_B80"));
		put(getAlgoSpecB("2R1W_B780"));
		put(getAlgoSpecB("2R1W_B781"));
		put(getAlgoSpecB("2R3W_B782"));
		put(getAlgoSpecB("2R3W_B784"));
		put(getAlgoSpecB("2R1W_B783"));
		put(getAlgoSpecB("1R2W_B785"));
		put(getAlgoSpecB("1R2W_B786"));
		put(getAlgoSpecB("1R2W_B90"));
		put(getAlgoSpecB("3R1W_B100"));
		put(getAlgoSpecB("3R1W_B790"));
		put(getAlgoSpecB("3R1W_B791"));
		put(getAlgoSpecB("3R2W_B795"));
		put(getAlgoSpecB("3R2W_B797"));
		put(getAlgoSpecB("3R3W_B796"));
		put(getAlgoSpecB("3R3W_B798"));
		put(getAlgoSpecB("4R1W_B110"));
		put(getAlgoSpecB("1RU_B2"));
		put(getAlgoSpecB("2RU_B41"));
		put(get_nRMWAlgoSpec("2RW_A54"));
		put(get_nRMWAlgoSpec("2RU_A43"));
		put(get_nRMWAlgoSpec("2RU_A44"));
		put(getPseudoAlgoSpec("1R1W1p_P10"));
		put(getPseudoAlgoSpec("1R2W1p_P90"));
		put(getPseudoAlgoSpec("2R2W1p_P631"));
		put(getPseudoAlgoSpec("1R6W1p_P61"));
		put(getPseudoAlgoSpec("2R6W1p_P62"));
		put(getPseudoAlgoSpec("4R16W1p_P502"));
		put(getPseudoAlgoSpec("2R8W1p_P503"));
		put(getPseudoAlgoSpec("12R12W1p_P504"));
		put(getPseudoAlgoSpec("4R10W1p_P505"));
		put(getPseudoAlgoSpec("12R24W1p_P506"));
		put(getPseudoAlgoSpec("8R20W1p_P507"));
		put(getPseudoAlgoSpec("4R6W1p_P508"));
		put(getPseudoAlgoSpec("9R9W1p_P509"));
		put(getPseudoAlgoSpec("16R16W1p_P510"));
		put(getPseudoAlgoSpec("1R1W1p_P600"));
		put(getPseudoAlgoSpec("1R2W1p_P601"));
		put(getPseudoAlgoSpec("4R4W1p_P603"));
		put(getPseudoAlgoSpec("8R8W1p_P602"));
		put(getPseudoAlgoSpec("9R9W1p_P604"));
		put(getPseudoAlgoSpec("2R2W1p_P605"));
		put(getPseudoAlgoSpec("1R4W1p_P51"));
		put(getPseudoAlgoSpec("2R1W1p_P49"));
		put(getPseudoAlgoSpec("2R4W1p_P52"));
		put(getPseudoAlgoSpec("8R8W1p_P54"));
		put(getPseudoAlgoSpec("1R3W1p_P41"));
		put(getMallocAlgoSpec("1R6M_M61"));
		put(getMallocAlgoSpec("1R6M2D_M62"));
		put(getMallocAlgoSpec("2R1W6M2D_M63"));
		put(getMallocAlgoSpec("2R1W4M2D_M73"));
		put(getMallocAlgoSpec("16M8D_M70"));
		put(getMallocAlgoSpec("2R1W3M2D_M53"));
		put(getMallocAlgoSpec("1R2M_M30"));
		put(getMallocAlgoSpec("1R8M_M80"));
		put(getCacheAlgoSpec("1XM1XS_BDG_C1"));
		put(getCacheAlgoSpec("1XM1XS_BDG_C3"));
		put(getCacheSmurfAlgoSpec("1XM1XS_BDG_C2"));
		put(getCacheAlgoSpec("1XM1XS_BDG_C4"));
		put(getCacheSmurfAlgoSpec("1XM1XS_BDG_C5"));
		put(getCacheAlgoSpec("1XM1XS_BDG_C6"));
		put(getHashAlgoSpec("1Bor1HU_H1"));
	}
	/**
	 * Passes HASH_LGDTWIDTH as the lg_nz of the configured hash data width.
	 */
	private static AlgoSpec getHashAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public List<Parameter> getAlgoParams(IP ip) {
				return new LinkedList<>(Utils.asList(
						new Parameter("HASH_LGDTWIDTH", Utils.lg_nz(ip.getAlgoParams().getHashDataWidth()))));
			}

			// The IP bit width must equal key width plus data width exactly. The ECC check runs
			// before the sub-packing check, so an IP failing both reports only the ECC error.
			public void CheckSanity(IP ip) {
				if(ip.getBits() != ip.getAlgoParams().getHashKeyWidth() + ip.getAlgoParams().getHashDataWidth()){
					throw new RuntimeException("Key+Data width does not match ip bit specified at cmd line.");
				}
				if (ip.getEcc() != ErrorCorrection.NONE) {
					throw new RuntimeException("Not supported for ECC yet.");
				} else if (ip.getTypeOne().getUniqueBank().getSubPackingFactor() > 1) {
					throw new RuntimeException("Subpacking not supported yet.");
				}
			}

		};
	}

	/**
	 * Overrides nothing, so the spec behaves exactly like the base AlgoSpec apart from carrying
	 * its own name.
	 */
	private static AlgoSpec getCacheAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
		};

	}
	
	private static AlgoSpec getCacheSmurfAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			// Empty override, so IPs using these cache algorithms pass sanity checking without any
			// checks from this class.
			public void CheckSanity(IP ip) {
			}
		};

	}

	private static AlgoSpec getAlgoSpecB(String algoName) {
		return new AlgoSpec(algoName) {
			// Bank-select width is the lg of the first entry of the IP's bank-count list.
			public Number getBitPBnk(IP ip) {
				return Utils.lg(ip.getNumBanks().get(0));
			}

			public Number getPADRW(IP ip) {
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
		};
	}

	private static AlgoSpec getMallocAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public Number getEccStateBits(IP ip) {
				// The ECC state width is derived from the row-address width, which is the lg of
				// the word count of type one's unique bank.
				int BitVRow = Utils.lg(ip.getTypeOne().getUniqueBank().getWords());
				return Utils.EccBits(BitVRow);
			}
		};
	}
	
	/**
	 * Same overrides as getAlgoSpecB: bank-select width from the first bank count and PADRW from
	 * the shared lesser-PADRW helper.
	 */
	private static AlgoSpec getPseudoAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public Number getBitPBnk(IP ip) {
				return Utils.lg(ip.getNumBanks().get(0));
			}

			public Number getPADRW(IP ip) {
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
		};
	}

	private static AlgoSpec getXRAlgoSpec(String algoName) {
		return getXRAlgoSpec(algoName, algoName);
	}

	/**
	 * rtlAlgoName is captured by the anonymous class, so each spec keeps its own RTL name
	 * independent of later calls.
	 */
	private static AlgoSpec getXRAlgoSpec(String algoName, String rtlAlgoName) {
		return new AlgoSpec(algoName) {
			public Number getPADRW(IP ip) {
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}

			public String getRtlAlgoName(IP ip) {
				return rtlAlgoName;
			}
		};
	}

	private static AlgoSpec getGridXRAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			// Adds grid parameters sized by the second bank dimension. Row count is max words per
			// bank times numBanks.get(1); for example, 256 words and 4 banks give IP_NUMVROW1 =
			// 1024.
			public List<Parameter> getAlgoParams(IP ip) {
				List<Parameter> ret = new LinkedList<Parameter>();
				ret.add(new Parameter("IP_NUMVROW1", ip.getTypeOne().getMaxWordsPerBank() * ip.getNumBanks().get(1)));
				ret.add(new Parameter("IP_BITVROW1", Utils.lg_nz(ip.getTypeOne().getMaxWordsPerBank() * ip.getNumBanks().get(1))));
				ret.add(new Parameter("IP_BITPBNK2", Utils.lg_nz(ip.getNumBanks().get(1) + 1)));
				return ret;
			}

			public Number getPADRW(IP ip) {
				// Starts from this spec's own getBitPBnk, which already includes one extra bit,
				// then adds the second bank dimension's width plus one more bit. The sub-packing
				// factor and sub-packed-row widths are added below.
				int ret = getBitPBnk(ip).intValue() + Utils.lg_nz(ip.getNumBanks().get(1)) + 1;
				BankLike ub = ip.getTypeOne().getUniqueBank();
				ret += Utils.lg_nz(ub.getSubPackingFactor());
				ret += Utils.lg_nz(ub.numSubPackedRows());
				return ret;
			}

			public Number getBitPBnk(IP ip) {
				// One bit wider than the lg_nz of the first bank dimension.
				return Utils.lg_nz(ip.getNumBanks().get(0)) + 1;
			}
		};
	}

	/**
	 * Overrides the same two methods as getAlgoSpecB, with identical bodies.
	 */
	private static AlgoSpec get_nRor1W_B_AlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public Number getBitPBnk(IP ip) {
				return Utils.lg(ip.getNumBanks().get(0));
			}

			public Number getPADRW(IP ip){
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
		};
	}

	private static AlgoSpec get_nCor1A_B_AlgoSpec(String algoName) {
		return get_nCor1A_B_AlgoSpec(algoName, algoName);
	}

	private static AlgoSpec get_nCor1A_B_AlgoSpec(String algoName, String rtlAlgoName) {
		return new AlgoSpec(algoName) {
			// Unlike the B specs, bank-select width here comes from type one's logical bank count
			// rather than the IP's bank-count list.
			public Number getBitPBnk(IP ip) {
				return Utils.lg(ip.getTypeOne().getLogicalBanks());
			}

			public Number getPADRW(IP ip){
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}

			public String getRtlAlgoName(IP ip) {
		    		return rtlAlgoName;
			}
		};
	}

	private static AlgoSpec get_nCor1A_RL_AlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public Number getBitPBnk(IP ip) {
				// Bank-select width is the lg of the number of count ports, not of any bank count.
				return Utils.lg(ip.getPortCap().numCountPorts());
			}

			public Number getPADRW(IP ip) {
				// Sums the bank-select width twice, the sub-packing factor and sub-packed-row
				// widths, and one constant bit; getBitPBnk is evaluated separately for each of its
				// two uses.
				BankLike ub = ip.getTypeOne().getUniqueBank();
				return getBitPBnk(ip).intValue() + Utils.lg(ub.getSubPackingFactor())
						+ Utils.lg(ub.numSubPackedRows()) + getBitPBnk(ip).intValue() // TODO:Am
																						// I
																						// Counted?
																						// Check
						+ 1; // TODO: What's this extra bit?
			}

		};
	}

	private static AlgoSpec getRLAlgoSpec(String algoName) {
		return getRLAlgoSpec(algoName, algoName);
	}
	private static AlgoSpec getRLAlgoSpec(String algoName, String rtlAlgoName) {
		return new AlgoSpec(algoName) {
			public void CheckSanity(IP ip) {
				// Type ids are 1-based and the loop starts at 2, so type one may use sub-packing
				// while every later type may not; with a single type the loop body never runs.
				for (int i = 2; i <= ip.getTypes().size(); i++) {
					if(ip.getTypeById(i).hasSubpacking()){
						throw new RuntimeException("Subpacking not allowed for type -" + i); 
					}
				}
			}
			public Number getPADRW(IP ip){
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
			public String getRtlAlgoName(IP ip) {
		    		return rtlAlgoName;
			}
		};
	}

	private static AlgoSpec getA216AlgoSpec(String algoName, String rtlAlgoName) {
		return new AlgoSpec(algoName) {
			// The three comparisons chain types 1 through 4, so all four latencies must be equal,
			// and the first adjacent pair that differs names the error. Types 2 and 3 must also be
			// free of sub-packing.
			public void CheckSanity(IP ip) {
				if(ip.getTypeOne().getLatency() != ip.getTypeTwo().getLatency()){
					throw new IpgenRuntimeException("Latency mismatch between type 1 and 2");
				}
				if(ip.getTypeTwo().getLatency() != ip.getTypeThree().getLatency()){
					throw new IpgenRuntimeException("Latency mismatch between type 2 and 3");
				}
				if(ip.getTypeThree().getLatency() != ip.getTypeFour().getLatency()){
					throw new IpgenRuntimeException("Latency mismatch between type 3 and 4");
				}
				if(ip.getTypeTwo().hasSubpacking() || ip.getTypeThree().hasSubpacking() ){
					throw new IpgenRuntimeException("Subpacking not supported for type2 and type3.");
				}
			}
			public Number getPADRW(IP ip){
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
			public String getRtlAlgoName(IP ip) {
		    		return rtlAlgoName;
			}
		};
	}
	
	private static AlgoSpec getDLAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public void CheckSanity(IP ip) {
				// Only types 2 and 3 are constrained here; type one's latency and sub-packing are
				// not checked.
				if(ip.getTypeTwo().getLatency() != ip.getTypeThree().getLatency()){
					throw new IpgenRuntimeException("Type2 and Type3 latency mismatch.");
				}
				if(ip.getTypeTwo().hasSubpacking() || ip.getTypeThree().hasSubpacking() ){
					throw new IpgenRuntimeException("Subpacking not supported for type2 and type3.");
				}
			}
		};
	}
	
	/**
	 * Shared base for the two A26 refresh variants, which differ only in the concurrent-refresh
	 * count they require; both report "1RW_A26" as the RTL name regardless of the registered name.
	 */
	private static class A26AlgoSpec extends AlgoSpec {
		public A26AlgoSpec(String algName) {
			super(algName);
		}

		public Number getBitPBnk(IP ip) {
			// One more than the macro count is used, so the select field also covers one index
			// beyond the macros.
			return Utils.lg_nz(ip.getTypeOne().getNumMacros() + 1);
		}

		public Number getPADRW(IP ip) {
			BankLike ub = ip.getTypeOne().getUniqueBank();
			// Adds widths for the bank-select field, the banks, the sub-packing factor and the
			// sub-packed rows, plus two constant bits.
			return getBitPBnk(ip).intValue() + Utils.lg_nz(ub.getBanks()) + Utils.lg_nz(ub.getSubPackingFactor())
					+ Utils.lg_nz(ub.numSubPackedRows()) + 2;
		}

		public List<Parameter> getAlgoParams(IP ip) {
			List<Parameter> ret = new LinkedList<Parameter>();

			// Rounds up so a partial last row still counts; for example, 1000 words over 3 banks
			// gives ceil(333.33) = 334 rows.
			int numVROW = (int) Math.ceil(ip.getWords() / (double) (ip.getTypeOne().getUniqueBank().getBanks()));
			ret.add(new Parameter("IP_NUMVROW", numVROW));
			ret.add(new Parameter("IP_BITVROW", Utils.lg_nz(numVROW)));
			return ret;
		}

		public Number getEccStateBits(IP ip) {
			// ECC state width comes from the TAG_ECC_BITS of the unique bank's bank count.
			return BankCount.of(ip.getTypeOne().getUniqueBank().getBanks()).TAG_ECC_BITS().intValue();
		}

		public Number getContinuousRefreshCycles() {
			return 1;
		}

		/**
		 * Requires equal latencies for types 1 and 2 and for types 3 and 4, and no sub-packing on
		 * types 3 and 4. Subclasses run their cell check before calling this.
		 */
		public void CheckSanity(IP ip) {
			if(ip.getTypeOne().getLatency() != ip.getTypeTwo().getLatency()){
				throw new IpgenRuntimeException("Latency mismatch between type 1 and 2");
			}
			if(ip.getTypeThree().getLatency() != ip.getTypeFour().getLatency()){
				throw new IpgenRuntimeException("Latency mismatch between type 3 and 4");
			}
			if(ip.getTypeThree().hasSubpacking() || ip.getTypeFour().hasSubpacking() ){
				throw new IpgenRuntimeException("Subpacking not supported for type3 and type4.");
			}
		}
		public  String getRtlAlgoName(IP ip) {
			return "1RW_A26";
		}

	}

	private static AlgoSpec getA26SCRAlgoSpec(String algoName) {
		return new A26AlgoSpec(algoName) {
			public void CheckSanity(IP ip) {
				// Checks only the first used cell of type one's unique bank. It must allow exactly
				// one concurrent refresh before the shared A26 checks run.
				if(ip.getTypeOne().getUniqueBank().getCellsUsed().get(0).getCell().getNumConcurrentRefresh().intValue()!=1){
					throw new IpgenRuntimeException("Only SCR cells are supported.");
				}
				super.CheckSanity(ip);

			}
		};
	}

	private static AlgoSpec getA26DCRAlgoSpec(String algoName) {
		return new A26AlgoSpec(algoName) {
			public void CheckSanity(IP ip) {
				// Same as the SCR variant, but the first used cell must allow exactly two
				// concurrent refreshes.
				if(ip.getTypeOne().getUniqueBank().getCellsUsed().get(0).getCell().getNumConcurrentRefresh().intValue()!=2){
					throw new IpgenRuntimeException("Only DCR cells are supported.");
				}
				super.CheckSanity(ip);

			}
		};
	}

	/**
	 * Sizes every derived width from the first bank count plus a fixed number of spare banks given
	 * at registration.
	 */
	private static class MTAlgoSpec extends AlgoSpec {

		/**
		 * Added to the bank count in each width calculation below.
		 */
		private final int numSpares;

		public MTAlgoSpec(String algoName, int numSpares) {
			super(algoName);
			this.numSpares = numSpares;
		}

		public int getNumBanks(IP ip){
			return ip.getNumBanks().get(0);
		}
		public Number getEccStateBits(IP ip) {
			// Uses banks plus spares minus one; for example, 8 banks and 3 spares look up
			// BankCount.of(10).
			return BankCount.of(getNumBanks(ip) + numSpares - 1).MT_ECC_BITS().intValue();
		}
		public Number getEccdStateWidth(IP ip) {
			// One bit wider than the bank-select width returned by getBitPBnk.
			return Utils.lg_nz(getNumBanks(ip) + numSpares) + 1;
		}

		public Number getBitPBnk(IP ip){
			return Utils.lg_nz(getNumBanks(ip) + numSpares);
		}
		public void CheckSanity(IP ip) {
			// Only types 1 and 2 are compared; later types may have any latency.
			if(ip.getTypeOne().getLatency() != ip.getTypeTwo().getLatency()){
				throw new IpgenRuntimeException("Type1 and Type2 Latency should be same");
			}
		}
	}

	/**
	 * Computes the same widths as MTAlgoSpec from the first bank count plus spares.
	 */
	private static class PushPopAlgoSpec extends AlgoSpec {

		private final int numSpares;

		public PushPopAlgoSpec(String algoName, int numSpares) {
			super(algoName);
			this.numSpares = numSpares;
		}

		public int getNumBanks(IP ip){
			return ip.getNumBanks().get(0);
		}
		/*
		 *  same as MTAlgoSpec
		 */
		public Number getEccStateBits(IP ip) {
			// For example, 4 banks and 1 spare give BankCount.of(4).
			return BankCount.of(getNumBanks(ip) + numSpares - 1).MT_ECC_BITS().intValue();
		}
		public Number getEccdStateWidth(IP ip) {
			// Again one bit wider than getBitPBnk.
			return Utils.lg_nz(getNumBanks(ip) + numSpares) + 1;
		}

		public Number getBitPBnk(IP ip){
			return Utils.lg_nz(getNumBanks(ip) + numSpares);
		}
		/**
		 * Empty body, so unlike MTAlgoSpec no type-latency comparison runs.
		 */
		public void CheckSanity(IP ip) {
		}
	}

	// This algo assumes that there is no type 3.
	private static class MTPseudoAlgoSpec extends AlgoSpec {
		public MTPseudoAlgoSpec(String algoName) {
			super(algoName);
		}

		public int getNumBanks(IP ip){
			return ip.getNumBanks().get(0);
		}

		/*
		 *  same as MTAlgoSpec with numSpares = 1.
		 */
		public Number getEccStateBits(IP ip) {
			// BankCount.of(banks) equals banks plus one spare minus one.
			return BankCount.of(getNumBanks(ip)).MT_ECC_BITS().intValue();
		}
		public Number getEccdStateWidth(IP ip) {
			return Utils.lg_nz(getNumBanks(ip) + 1) + 1;
		}

		public Number getBitPBnk(IP ip){
			return Utils.lg_nz(getNumBanks(ip) + 1);
		}
		public void CheckSanity(IP ip) {
			// Rejects any IP that declares more than two types.
			if(ip.getNumTypes() > 2){
				throw new RuntimeException("MT Pseudo algo assumed to have no type 3");
			}
		}
	}


	private static AlgoSpec get_nRMWAlgoSpec(String algoName) {
		return new AlgoSpec(algoName) {
			public Number getBitPBnk(IP ip) {
				// Bank-select width is the lg of type one's logical bank count.
				return Utils.lg(ip.getTypeOne().getLogicalBanks());
			}

			public Number getPADRW(IP ip){
				return AlgoSpecUtils.getPADRW_LESSER(ip, this);
			}
		};
	}

	/**
	 * Unknown names never yield null; they get the shared default spec. Use isSupported to tell a
	 * registered name from the fallback.
	 */
	public static AlgoSpec get(String algo) {
		if (!algoMap.containsKey(algo))
			return defaultAlgoSpec;
		return algoMap.get(algo);
	}

	public static Set<String> getSupportedAlgos() {
		// Returns the map's live key-set view rather than a copy, so removing through it would
		// also remove specs from the registry.
		return algoMap.keySet();
	}

	/**
	 * Checks only registration; get still returns a usable spec for unsupported names.
	 */
	public static boolean isSupported(String algo) {
		return algoMap.containsKey(algo);
	}

	/**
	 * Writes one RTLCapabilities.UnNormalized entry per registered name to temp.jsn in the working
	 * directory.
	 */
	public static void main(String[] args) {
		// A LinkedHashMap keeps entries in the order they are added, which is the unspecified
		// iteration order of the HashMap below.
		HashMap<String, RTLCapabilities.UnNormalized> capsMap = new LinkedHashMap<String, RTLCapabilities.UnNormalized>();
		for (Map.Entry<String, AlgoSpec> entry : algoMap.entrySet()) {
			AlgoSpec as = entry.getValue();
			// Copies each capability flag and list from the spec's RTL capabilities in constructor
			// order, passing two null arguments before the ref-module field.
			capsMap.put(entry.getKey(), new RTLCapabilities.UnNormalized(as.getRtlCap().isSubpacking(), as.getRtlCap().isParity(),
					as.getRtlCap().isEcc(), as.getRtlCap().isHec(), as.getRtlCap().isQec(), as.getRtlCap().isOec(),
					as.getRtlCap().isRefresh(), as.getRtlCap().isSerrport(), as.getRtlCap().isWritegroup(),
					as.getRtlCap().isCustomverif(), as.getRtlCap().isRamwrap(), as.getRtlCap().isSepclock(),
					as.getRtlCap().isPseudobank(), as.getRtlCap().getFlops().toArray(new String[] {}),
					as.getRtlCap().getClockgates().toArray(new String[]{}),
					as.getRtlCap().getUnmanagedRtl().toArray(new String[] {}), null, null, as.getRtlCap().getRefmodule(),
					as.getRtlCap().getSmurfstitcher(), as.getRtlCap().getSmurftype()));
		}
		JsonUtils.WriteJsonPretty(capsMap, "temp.jsn");
	}
}
