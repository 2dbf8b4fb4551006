/*
 * Maps a memory cell and its generation input to the object that stitches that cell's Verilog
 * template, and answers whether a vendor-tech pair allows real cell emission or debugging. Two
 * static tables are filled once, during class initialization: vtMap holds a VTConfig for each
 * registered vendor-tech pair, and map holds an ICellStitcher for each CellFamilyDesc (vendor,
 * tech, family). getCellStitcher gets the family name from getCellFamily and chooses which pair
 * supplies the template. CellFamilyDesc.fromVT then redirects that pair through vtMap, and the
 * resulting descriptor is looked up in map. Most stitchers are FileTemplateStitcher objects that
 * name a template file and may carry an IConfigGenerator from one of the private get...Config
 * factories, which lists the extra ports and parameters that template needs.
 */
package com.lorravik.ipgen.verilog.cell;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.VT;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.GenericPorts;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CellFamilyRegistry {

    /**
     * Registry of vendor-tech pairs, keyed by the value of VT.of(vendor, tech). Only the two
     * private put methods below write to it, and only the static block calls them, so after class
     * initialization it is only read. A pair missing from it counts as neither supported nor
     * unsupported: every lookup of it goes through getVTConfig and throws.
     */
    private static final HashMap<VT, VTConfig> vtMap = new HashMap<>();

    /**
     * Registers a pair that redirects to itself, so CellFamilyDesc.fromVT keeps the cell's own
     * vendor and tech. isDbg is what isDbgEnabled later reports, and overwriteTemplates lets
     * getCellStitcher use the cut's pair in place of the cell's.
     */
    private static void putSupportedVT(String v, String t, boolean isDbg, boolean overwriteTemplates) {
        putSupportedVT(v, t, v, t, isDbg, overwriteTemplates);
    }

    /**
     * Registers (v1, t1) as supported, with emission enabled, and records (v2, t2) as the pair
     * whose map entries it uses. Only the key pair is checked for duplicates, and the target pair
     * is not checked here. In the static block, both redirecting calls point at pairs that also
     * have their own registration.
     */
    private static void putSupportedVT(String v1, String t1, String v2, String t2, boolean isDbg, boolean overwriteTemplates) {
        VT vt1 = VT.of(v1, t1);
        VT vt2 = VT.of(v2, t2);
        // A repeated pair throws IpgenRuntimeException. Because this runs inside the static
        // initializer, the exception aborts class initialization and surfaces as
        // ExceptionInInitializerError. A duplicate call in the static block therefore makes the
        // whole class unusable rather than quietly replacing the earlier settings.
        if (vtMap.containsKey(vt1)) {
            throw new IpgenRuntimeException("Double delcaration of supported VT");
        }
        // The stored VTConfig has emission enabled, carries the debug and overwrite flags as
        // passed, and keeps the target pair as given.
        vtMap.put(vt1, new VTConfig(true, isDbg, overwriteTemplates, vt2));
    }

    /**
     * Registers a pair that is known but has emission disabled. isSupported returns false for it,
     * so CellFamilyDesc.fromVT refuses it before the null redirect target could be read.
     * overwriteTemplates is fixed to false, and the overwrite branch in getCellStitcher is guarded
     * by isSupported anyway.
     */
    private static void putUnsupportedVT(String v, String t, boolean isDbg) {
        VT vt = VT.of(v, t);
        // Uses the same duplicate guard as supported pairs, so each pair can be registered only
        // once, whether supported or not.
        if (vtMap.containsKey(vt)) {
            throw new IpgenRuntimeException("Double delcaration of supported VT");
        }
        vtMap.put(vt, new VTConfig(false, isDbg, false, null));
    }

    /**
     * Every query in the class reaches vtMap through this method. An unregistered pair throws a
     * plain RuntimeException that names the pair, so isSupported, isDbgEnabled and getCellStitcher
     * all fail on unknown pairs instead of treating them as unsupported.
     */
    private static VTConfig getVTConfig(VT vt) {
        if (vtMap.containsKey(vt)) {
            return vtMap.get(vt);
        } else {
            throw new RuntimeException("No VTConfig specified for vt - " + vt);
        }
    }

    /**
     * Stitcher table keyed by CellFamilyDesc. Keys compare by vendor, tech and family through the
     * Lombok-generated equals and hashCode, so a freshly built descriptor finds the stored entry.
     * Each value is one instance, shared by every lookup with an equal key. The field is declared
     * before the static block so that it exists when the block fills it. Unlike vtMap, puts here
     * have no duplicate check: a later put with an equal key replaces the earlier value.
     */
    private static final HashMap<CellFamilyDesc, ICellStitcher> map = new HashMap<>();

    static {
        // Pair registrations come first, so vtMap is complete before any lookup can run. The
        // map.put calls further down do not read vtMap, because the from... factories build
        // descriptors from fixed literals. After vendor and tech, the two flags are isDbg and
        // overwriteTemplates. Exactly one registration here sets overwriteTemplates to true: the
        // one whose tech name ends in dft. A cut configured on that pair therefore pulls its DFT
        // templates even for cells from the matching non-dft pair.
        putSupportedVT("arm", "tsmc40g", false, false);
        putSupportedVT("ibm", "cu-32hp", false, false);
        // Redirecting registration: cells whose library pair uses the unhyphenated tech spelling
        // are looked up under the hyphenated spelling registered just above. Both spellings
        // therefore share one set of stitchers, and only the hyphenated one appears in map.
        putSupportedVT("ibm","cu32hp","ibm", "cu-32hp" , true, false);
        putSupportedVT("tsmc", "28hpm", false, false);
        putSupportedVT("tsmc", "16ff", true, false);
        putSupportedVT("tsmc", "16nm", true, false);
        putSupportedVT("arm", "tsmc28hpm", false, false);
        putSupportedVT("arm", "tsmc16ff", false, false);
        putSupportedVT("esilicon", "14nm", true, false);
        putSupportedVT("esilicon", "cln16fcll", true, false);
        putSupportedVT("mtk", "tsmc28hpm", true, false);
        putSupportedVT("mtk", "28hpm", true, false);
        putSupportedVT("mtk", "16nm", true, false);
        putSupportedVT("marvell", "tsmc28hpm", false, false);
        putSupportedVT("marvell", "tsmc28hpmdft", false, true);
        putSupportedVT("avago", "28nm", true, false);
        putSupportedVT("avago", "16nm", true, false);
        putSupportedVT("avago", "16nm_od", true, false);
        putSupportedVT("avago", "16nm_od_t", true, false);
        putSupportedVT("avago", "16nm_odb", true, false);
        putSupportedVT("avago", "10nm", true, false);
        putSupportedVT("avago", "7nm", true, false);
        putSupportedVT("avago", "7nm_skb", true, false);
        putSupportedVT("avago", "cv16nm", true, false);
        putSupportedVT("avago", "cv16nm_new", true, false);
        putSupportedVT("avago", "cv16nm_ls", true, false);
        putSupportedVT("beverly", "16ffgl", true, false);
        putSupportedVT("avago", "cv16nm_qod_b", true, false);
        putSupportedVT("avago", "cv16nm_hod_b", true, false);
        putSupportedVT("lsi", "tsmc16ff", true, false);
        putSupportedVT("tsmc", "7nm", true, false);
        putSupportedVT("soc", "7nm", true, false);
        putSupportedVT("dolphin", "tsmc28nm", true, false);
        putSupportedVT("dolphin", "tsmc16glp", true, false);
        putSupportedVT("st", "28soi", false, false);
        putSupportedVT("st", "32nm", false, false);
        // Second redirecting registration: for cells on tech 32lph, fromVT builds a 32nm
        // descriptor, so they reuse the four 32nm entries put into map below (spreg, dpreg, sphs,
        // dphs).
        putSupportedVT("st", "32lph", "st", "32nm", false, false);
        putSupportedVT("st", "cmosm40", false, false);
        putSupportedVT("synopsys", "tsmc28nm", false, false);
        putSupportedVT("synopsys", "tsmc40g", false, false);
        putSupportedVT("intel", "22nm", false, false);
        putSupportedVT("intel", "10nm", false, false);
        putSupportedVT("memoir", "smurf", false, false);
        putSupportedVT("memoir", "xl28", false, false);
        putSupportedVT("sample", "t40", false, false);

        // No cell emit is done for scaled techs
        putUnsupportedVT("scaled", "28nm", false);
        putUnsupportedVT("scaled", "40nm", false);

        // Each entry pairs a descriptor from a fixed vendor-tech factory with a stitcher. Every
        // get...Config() call builds a new IConfigGenerator object, so entries hold separate
        // generator objects even when they share a factory. The generators have no fields and no
        // state, so sharing or not changes nothing about the ports they return.
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("rf1pd"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_rf1pd.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("rf2pd"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_rf2pd.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("rf2pdh"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_rf2pdh.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("rf2ps"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_rf2ps.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("rf2pu"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_rf2pu.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("dpsramd"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_dpsramd.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("dpsramdh"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_dpsramdh.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("dpsrams"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_dpsrams.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("spsramd"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_spsramd.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("spsramdh"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_spsramdh.v", getSynopsysTsmc40gConfig()));
        map.put(CellFamilyDesc.fromSynopsysTsmc40g("spsrams"),
                new FileTemplateStitcher("SYNOPSYS_TSMC40G_spsrams.v", getSynopsysTsmc40gConfig()));
        // Both suffix variants of each 22nm family share one template file. The generator tells
        // them apart only by the library name it checks, and for these pairs it treats both
        // variants the same way.
        map.put(CellFamilyDesc.fromIntel22nm("sram1p_hd_mvt"),
                new FileTemplateStitcher("INTEL_22NM_sram1p_hd.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("sram1p_hd_hvt"),
                new FileTemplateStitcher("INTEL_22NM_sram1p_hd.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("sram1p_hs_mvt"),
                new FileTemplateStitcher("INTEL_22NM_sram1p_hs.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("sram1p_hs_hvt"),
                new FileTemplateStitcher("INTEL_22NM_sram1p_hs.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("sram2p_uhd_mvt"),
                new FileTemplateStitcher("INTEL_22NM_sram2p_uhd.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("sram2p_uhd_hvt"),
                new FileTemplateStitcher("INTEL_22NM_sram2p_uhd.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("rf1p_hs_mvt"),
                new FileTemplateStitcher("INTEL_22NM_rf1p_hs.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("rf1p_hs_hvt"),
                new FileTemplateStitcher("INTEL_22NM_rf1p_hs.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("rf2p_hs_mvt"),
                new FileTemplateStitcher("INTEL_22NM_rf2p_hs.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel22nm("rf2p_hs_hvt"),
                new FileTemplateStitcher("INTEL_22NM_rf2p_hs.v", getIntel22nmConfig()));
        // rf4p uses the 22nm generator but appears in neither of its name lists, so that generator
        // returns an empty port list for it.
        map.put(CellFamilyDesc.fromIntel22nm("rf4p"),
                new FileTemplateStitcher("INTEL_22NM_rf4p.v", getIntel22nmConfig()));
        map.put(CellFamilyDesc.fromIntel10nm("rf2p"),
                new FileTemplateStitcher("INTEL_10NM_rf2p.v", getIntel10nmConfig()));
        // Entries built with the one-argument constructor give FileTemplateStitcher no generator,
        // only the template file name.
        map.put(CellFamilyDesc.fromArmTsmc40g("sram_sp_hsc"), new FileTemplateStitcher("ARM_TSMC40G_sram_sp.v"));
        // Two family keys point at the same template file here. Different library names can share
        // Verilog while still being separate keys in map.
        map.put(CellFamilyDesc.fromArmTsmc40g("sram_sp_hde"), new FileTemplateStitcher("ARM_TSMC40G_sram_sp.v"));
        map.put(CellFamilyDesc.fromArmTsmc40g("rf_sp_hde"), new FileTemplateStitcher("ARM_TSMC40G_rf_sp_hde.v"));
        map.put(CellFamilyDesc.fromArmTsmc40g("rf_sp_hsd"), new FileTemplateStitcher("ARM_TSMC40G_rf_sp_hsd.v"));
        map.put(CellFamilyDesc.fromArmTsmc40g("rf_2p_hse"), new FileTemplateStitcher("ARM_TSMC40G_rf_2p_hse.v"));
        map.put(CellFamilyDesc.fromArmTsmc40g("sram_dp_hde"), new FileTemplateStitcher("ARM_TSMC40G_sram_dp_hde.v"));
        map.put(CellFamilyDesc.fromArmTsmc28hpm("rf_2p_hde"), new FileTemplateStitcher("ARM_TSMC28HPM_rf_2p_hde.v"));
        map.put(CellFamilyDesc.fromArmTsmc28hpm("rf_sp_hse"), new FileTemplateStitcher("ARM_TSMC28HPM_rf_sp_hse.v"));
        map.put(CellFamilyDesc.fromArmTsmc28hpm("sram_dp_hsd"), new FileTemplateStitcher("ARM_TSMC28HPM_sram_dp_hsd.v"));
        map.put(CellFamilyDesc.fromArmTsmc28hpm("sram_sp_hde"), new FileTemplateStitcher("ARM_TSMC28HPM_sram_sp_hde.v"));
        map.put(CellFamilyDesc.fromArmTsmc28hpm("sram_sp_hsd"), new FileTemplateStitcher("ARM_TSMC28HPM_sram_sp_hsd.v"));
        map.put(CellFamilyDesc.fromArmTsmc16ff("rf_2p_hsb"),
                new FileTemplateStitcher("ARM_TSMC16FF_rf_2p_hsb.v", getArmTsmc16ffConfig()));
        map.put(CellFamilyDesc.fromArmTsmc16ff("rf_sp_hse"),
                new FileTemplateStitcher("ARM_TSMC16FF_rf_sp_hse.v", getArmTsmc16ffConfig()));
        map.put(CellFamilyDesc.fromArmTsmc16ff("sram_sp_hde"),
                new FileTemplateStitcher("ARM_TSMC16FF_sram_sp_hde.v", getArmTsmc16ffConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("rf_2p_hsc"),
                new FileTemplateStitcher("ESILICON_14nm_rf_2p_hsc.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("rf_sp_hse"),
                new FileTemplateStitcher("ESILICON_14nm_rf_sp_hse.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("sram_2p_hd"),
                new FileTemplateStitcher("ESILICON_14nm_sram_2p_hd.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("sram_2p_hs"),
                new FileTemplateStitcher("ESILICON_14nm_sram_2p_hs.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("sram_2p_uhs"),
                new FileTemplateStitcher("ESILICON_14nm_sram_2p_uhs.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("sram_1p_hs"),
                new FileTemplateStitcher("ESILICON_14nm_sram_1p_hs.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESilicon14nm("sram_dp_hs"),
                new FileTemplateStitcher("ESILICON_14nm_sram_dp_hs.v", getESilicon14nmConfig()));
        map.put(CellFamilyDesc.fromESiliconcln16fcll("sram_2p_uhs"),
                new FileTemplateStitcher("ESILICON_cln16fcll_sram_2p_uhs.v", getESiliconcln16fcllConfig()));
        // These keys are upper case, and descriptor equality uses exact String comparison, so a
        // library name must arrive in the same case to be found. The case-insensitive matching in
        // the generators plays no part in this lookup.
        map.put(CellFamilyDesc.fromMtk28hpm("TXMHRSD"), new FileTemplateStitcher("MTK_28HPM_txmhrsd.v"));
        map.put(CellFamilyDesc.fromMtk28hpm("TXMHRTD"), new FileTemplateStitcher("MTK_28HPM_txmhrtd.v"));
        map.put(CellFamilyDesc.fromMtk28hpm("TXMRHSD"), new FileTemplateStitcher("MTK_28HPM_txmrhsd.v"));
        map.put(CellFamilyDesc.fromMtk28hpm("TXMRHTD"), new FileTemplateStitcher("MTK_28HPM_txmrhtd.v"));
        map.put(CellFamilyDesc.fromMtk28hpm("dpsram"), new FileTemplateStitcher("MTK_28HPM_dpsram.v"));
        map.put(CellFamilyDesc.fromMtk16nm("pt"), new FileTemplateStitcher("MTK_16nm_pt.v", getMtk16nmConfig()));
        map.put(CellFamilyDesc.fromMtk16nm("sp"), new FileTemplateStitcher("MTK_16nm_sp.v", getMtk16nmConfig()));
        map.put(CellFamilyDesc.fromIbmCu32hp("dramar"), new FileTemplateStitcher("IBM_CU32HP_dramar.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("dramfr"), new FileTemplateStitcher("IBM_CU32HP_dramfr.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("dramtr"), new FileTemplateStitcher("IBM_CU32HP_dramtr.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("dramqr"), new FileTemplateStitcher("IBM_CU32HP_dramqr.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("sram1d"), new FileTemplateStitcher("IBM_CU32HP_sram1d.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("sram2d"), new FileTemplateStitcher("IBM_CU32HP_sram2d.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("sram2s"), new FileTemplateStitcher("IBM_CU32HP_sram2s.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("ra2"), new FileTemplateStitcher("IBM_CU32HP_ra2.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("ra4"), new FileTemplateStitcher("IBM_CU32HP_ra4.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("rf1d"), new FileTemplateStitcher("IBM_CU32HP_rf1d.v"));
        map.put(CellFamilyDesc.fromIbmCu32hp("rf2d"), new FileTemplateStitcher("IBM_CU32HP_rf2d.v"));
        map.put(CellFamilyDesc.fromTsmc28hpm("rf1p"), new FileTemplateStitcher("TSMC_28HPM_rf1p.v"));
        map.put(CellFamilyDesc.fromTsmc28hpm("rf2p"), new FileTemplateStitcher("TSMC_28HPM_rf2p.v"));
        map.put(CellFamilyDesc.fromTsmc28hpm("spsram"), new FileTemplateStitcher("TSMC_28HPM_spsram.v"));
        map.put(CellFamilyDesc.fromTsmc28hpm("dpsram"), new FileTemplateStitcher("TSMC_28HPM_dpsram.v"));
        map.put(CellFamilyDesc.fromMemoirXl28("rf1p"), new FileTemplateStitcher("MEMOIR_XL28_rf1p.v"));
        map.put(CellFamilyDesc.fromMemoirXl28("rf2p"), new FileTemplateStitcher("MEMOIR_XL28_rf2p.v"));
        map.put(CellFamilyDesc.fromMemoirXl28("spsram"), new FileTemplateStitcher("MEMOIR_XL28_spsram.v"));
        map.put(CellFamilyDesc.fromMemoirXl28("dpsram"), new FileTemplateStitcher("MEMOIR_XL28_dpsram.v"));
        map.put(CellFamilyDesc.fromSampleT40("t40sp"), new FileTemplateStitcher("SAMPLE_T40_t40sp.v"));
        map.put(CellFamilyDesc.fromSampleT40("t40tp"), new FileTemplateStitcher("SAMPLE_T40_t40tp.v"));
        map.put(CellFamilyDesc.fromSampleT40("t40dp"), new FileTemplateStitcher("SAMPLE_T40_t40dp.v"));
        map.put(CellFamilyDesc.fromTsmc16ff("rf1p"), new FileTemplateStitcher("TSMC_16FF_rf1p.v"));
        map.put(CellFamilyDesc.fromTsmc16ff("rf2p"), new FileTemplateStitcher("TSMC_16FF_rf2p.v"));
        map.put(CellFamilyDesc.fromTsmc16ff("spsram"), new FileTemplateStitcher("TSMC_16FF_spsram.v"));
        map.put(CellFamilyDesc.fromTsmc16nm("rf2puhd"), new FileTemplateStitcher("TSMC_16NM_rf2puhd.v"));
        map.put(CellFamilyDesc.fromTsmc16nm("spsram"), new FileTemplateStitcher("TSMC_16NM_spsram.v"));
        map.put(CellFamilyDesc.fromTsmc7nm("rf1p"), new FileTemplateStitcher("TSMC_7nm_rf1p.v", getTsmc7nmConfig()));
        map.put(CellFamilyDesc.fromTsmc7nm("rf2p"), new FileTemplateStitcher("TSMC_7nm_rf2p.v", getTsmc7nmConfig()));
        map.put(CellFamilyDesc.fromTsmc7nm("spsbsram"),
                new FileTemplateStitcher("TSMC_7nm_spsbsram.v", getTsmc7nmConfig()));
        map.put(CellFamilyDesc.fromSoc7nm("rf1p"), new FileTemplateStitcher("SOC_7nm_rf1p.v", getSoc7nmConfig()));
        map.put(CellFamilyDesc.fromSoc7nm("rf2p"), new FileTemplateStitcher("SOC_7nm_rf2p.v", getSoc7nmConfig()));
        // Many 28hpm families collapse onto two templates, one for the rf families and one for the
        // sr families. All of them use one generator, whose ports and parameters depend on nvMap
        // values rather than on the library name.
        map.put(CellFamilyDesc.fromMarvell28hpm("rf1phc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("rf1phc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("rf1phc_w2r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1phc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1phc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1phc_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1phc_w1r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_2h_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_2h_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpm("sr1prhc_w1r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_sram_1rw.v", getMarvell28hpmConfig()));
        // The dft tech repeats the same thirteen family keys, each pointing at a DFT template
        // file. getCellStitcher reaches these entries for cells on that pair directly, and also
        // for cells of the same family names whenever the cut's pair is this one, because it is
        // the only registration with overwriteTemplates set.
        map.put(CellFamilyDesc.fromMarvell28hpmDft("rf1phc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("rf1phc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("rf1phc_w2r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_rf_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1phc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1phc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1phc_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1phc_w1r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_2h_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_2h_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_w1r1_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_w1r1_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_w1r2_svt"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        map.put(CellFamilyDesc.fromMarvell28hpmDft("sr1prhc_w1r2_svt_lv"),
                new FileTemplateStitcher("MARVELL_T28HPM_DFT_sram_1rw.v", getMarvell28hpmConfig()));
        // The family keys sp and dp point at spsram and dpsram template files. A library name must
        // equal the key, not the file name.
        map.put(CellFamilyDesc.fromDolphinTsmc28nm("rf1p"), new FileTemplateStitcher("DOLPHIN_tsmc28nm_rf1p.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc28nm("rf2p"), new FileTemplateStitcher("DOLPHIN_tsmc28nm_rf2p.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc28nm("sp"), new FileTemplateStitcher("DOLPHIN_tsmc28nm_spsram.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc28nm("dp"), new FileTemplateStitcher("DOLPHIN_tsmc28nm_dpsram.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc16glp("rf2p"), new FileTemplateStitcher("DOLPHIN_tsmc16glp_rf2p.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc16glp("sp"), new FileTemplateStitcher("DOLPHIN_tsmc16glp_spsram.v"));
        map.put(CellFamilyDesc.fromDolphinTsmc16glp("dp"), new FileTemplateStitcher("DOLPHIN_tsmc16glp_dpsram.v"));
        map.put(CellFamilyDesc.fromAvago28nm("rf4p22h"),
                new FileTemplateStitcher("AVAGO_28nm_rf4p22h.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("rf2p11h"),
                new FileTemplateStitcher("AVAGO_28nm_rf2p11h.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr1p11h"),
                new FileTemplateStitcher("AVAGO_28nm_sr1p11h.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr1p11l"),
                new FileTemplateStitcher("AVAGO_28nm_sr1p11l.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr1p11d"),
                new FileTemplateStitcher("AVAGO_28nm_sr1p11d.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr2p11h"),
                new FileTemplateStitcher("AVAGO_28nm_sr2p11h.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr2p11l"),
                new FileTemplateStitcher("AVAGO_28nm_sr2p11l.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr2p11u"),
                new FileTemplateStitcher("AVAGO_28nm_sr2p11u.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago28nm("sr2p22h"),
                new FileTemplateStitcher("AVAGO_28nm_sr2p22h.v", getAvago28nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("rf2p11h"),
                new FileTemplateStitcher("AVAGO_16nm_rf2p11h.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("sr1p11h"),
                new FileTemplateStitcher("AVAGO_16nm_sr1p11h.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("sr1p11l"),
                new FileTemplateStitcher("AVAGO_16nm_sr1p11l.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("sr2p11h"),
                new FileTemplateStitcher("AVAGO_16nm_sr2p11h.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("sr2p11l"),
                new FileTemplateStitcher("AVAGO_16nm_sr2p11l.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nm("sr2p22h"),
                new FileTemplateStitcher("AVAGO_16nm_sr2p22h.v", getAvago16nmConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOdt("tc1p11h"),
                new FileTemplateStitcher("AVAGO_16nm_od_t_tc1p11h.v", getAvago16nmOdtConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("rf2p11h"),
                new FileTemplateStitcher("AVAGO_16nm_od_rf2p11h.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("sr1p11h"),
                new FileTemplateStitcher("AVAGO_16nm_od_sr1p11h.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("sr1p11l"),
                new FileTemplateStitcher("AVAGO_16nm_od_sr1p11l.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("sr2p11h"),
                new FileTemplateStitcher("AVAGO_16nm_od_sr2p11h.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("sr2p11l"),
                new FileTemplateStitcher("AVAGO_16nm_od_sr2p11l.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOd("sr2p22h"),
                new FileTemplateStitcher("AVAGO_16nm_od_sr2p22h.v", getAvago16nmOdConfig()));
        map.put(CellFamilyDesc.fromAvago16nmOdb("sr2p11l"),
                new FileTemplateStitcher("AVAGO_16nm_odb_sr2p11l.v", getAvago16nmOdbConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("rf2p211mrf"),
                new FileTemplateStitcher("AVAGO_10nm_rf2p211mrf.v", getAvago10nmConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("sr1p111hs"),
                new FileTemplateStitcher("AVAGO_10nm_sr1p111hs.v", getAvago10nmConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("sr1p111uhd"),
                new FileTemplateStitcher("AVAGO_10nm_sr1p111uhd.v", getAvago10nmConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("sr2p211hd"),
                new FileTemplateStitcher("AVAGO_10nm_sr2p211hd.v", getAvago10nmConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("sr2p211uhd"),
                new FileTemplateStitcher("AVAGO_10nm_sr2p211uhd.v", getAvago10nmConfig()));
        map.put(CellFamilyDesc.fromAvago10nm("sr2p222hs"),
                new FileTemplateStitcher("AVAGO_10nm_sr2p222hs.v", getAvago10nmConfig()));
        // Upper-case keys again: library names must match this exact case for the lookup in
        // getCellStitcher to succeed.
        map.put(CellFamilyDesc.fromAvago7nm("SRF211HC"),
                new FileTemplateStitcher("AVAGO_7nm_SRF211HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm("SP111HD"),
                new FileTemplateStitcher("AVAGO_7nm_SP111HD.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm("SP111HC"),
                new FileTemplateStitcher("AVAGO_7nm_SP111HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm("SC111HC"),
                new FileTemplateStitcher("AVAGO_7nm_SC111HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm("PD211HC"),
                new FileTemplateStitcher("AVAGO_7nm_PD211HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm("MRF211LC"),
                new FileTemplateStitcher("AVAGO_7nm_MRF211LC.v", getAvago7nmConfig()));
        // The 7nm_skb pair uses its own template files but the 7nm generator, so its two families
        // get the same nine extra ports as the 7nm families.
        map.put(CellFamilyDesc.fromAvago7nm_skb("SRF211HC"),
                new FileTemplateStitcher("AVAGO_7nm_skb_SRF211HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvago7nm_skb("PD211HC"),
                new FileTemplateStitcher("AVAGO_7nm_skb_PD211HC.v", getAvago7nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_qod_b("sram2p_hd"),
                new FileTemplateStitcher("AVAGO_cv16nm_qod_b_sram2p_hd.v", getAvagoCv16nm_qod_bConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_qod_b("sram2p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_qod_b_sram2p_uhd.v", getAvagoCv16nm_qod_bConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_hod_b("sram2p_hd"),
                new FileTemplateStitcher("AVAGO_cv16nm_hod_b_sram2p_hd.v", getAvagoCv16nm_hod_bConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_hod_b("sram2p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_hod_b_sram2p_uhd.v", getAvagoCv16nm_hod_bConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("rf2p_mrf"),
                new FileTemplateStitcher("AVAGO_cv16nm_rf2p_mrf.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sram1p_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_sram1p_hs.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sram1p_uhs"),
                new FileTemplateStitcher("AVAGO_cv16nm_sram1p_uhs.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sram1p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_sram1p_uhd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sram2p_hd"),
                new FileTemplateStitcher("AVAGO_cv16nm_sram2p_hd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sram2p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_sram2p_uhd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm("sramdp_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_sramdp_hs.v", getAvagoCv16nmConfig()));
        // The cv16nm_new families use the cv16nm generator, so their port lists equal those of the
        // cv16nm entries above.
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("rf2p_mrf"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_rf2p_mrf.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sram1p_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sram1p_hs.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sram1p_uhs"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sram1p_uhs.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sram1p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sram1p_uhd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sram2p_hd"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sram2p_hd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sram2p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sram2p_uhd.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nm_new("sramdp_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_new_sramdp_hs.v", getAvagoCv16nmConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("rf2p_mrf"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_rf2p_mrf.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("sram1p_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_sram1p_hs.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("sram1p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_sram1p_uhd.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("sram2p_hd"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_sram2p_hd.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("sram2p_uhd"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_sram2p_uhd.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromAvagoCv16nmLs("sramdp_hs"),
                new FileTemplateStitcher("AVAGO_cv16nm_ls_sramdp_hs.v", getAvagoCv16nmLsConfig()));
        map.put(CellFamilyDesc.fromBeverly16ffgl("rf2p_mrf"),
                new FileTemplateStitcher("BEVERLY_16ffgl_rf2p_mrf.v", getBeverly16ffglConfig()));
        map.put(CellFamilyDesc.fromBeverly16ffgl("sram1p_hs"),
                new FileTemplateStitcher("BEVERLY_16ffgl_sram1p_hs.v", getBeverly16ffglConfig()));
        map.put(CellFamilyDesc.fromBeverly16ffgl("sram1p_uhd"),
                new FileTemplateStitcher("BEVERLY_16ffgl_sram1p_uhd.v", getBeverly16ffglConfig()));
        map.put(CellFamilyDesc.fromBeverly16ffgl("sram2p_hd"),
                new FileTemplateStitcher("BEVERLY_16ffgl_sram2p_hd.v", getBeverly16ffglConfig()));
        map.put(CellFamilyDesc.fromBeverly16ffgl("sram2p_uhd"),
                new FileTemplateStitcher("BEVERLY_16ffgl_sram2p_uhd.v", getBeverly16ffglConfig()));
        map.put(CellFamilyDesc.fromLSI16ff("sram1p_hs"), new FileTemplateStitcher("LSI_TSMC16FF_sram1p_hs.v"));
        map.put(CellFamilyDesc.fromLSI16ff("sram1p_uhd"), new FileTemplateStitcher("LSI_TSMC16FF_sram1p_uhd.v"));
        map.put(CellFamilyDesc.fromLSI16ff("sram2p_hd"), new FileTemplateStitcher("LSI_TSMC16FF_sram2p_hd.v"));
        map.put(CellFamilyDesc.fromLSI16ff("sram2p_uhd"), new FileTemplateStitcher("LSI_TSMC16FF_sram2p_uhd.v"));
        map.put(CellFamilyDesc.fromLSI16ff("sramdp_hs"), new FileTemplateStitcher("LSI_TSMC16FF_sramdp_hs.v"));
        map.put(CellFamilyDesc.fromST28soi("sphd"), new FileTemplateStitcher("ST_28soi_sphd.v", getST28soiConfig()));
        map.put(CellFamilyDesc.fromST28soi("spreg"), new FileTemplateStitcher("ST_28soi_spreg.v", getST28soiConfig()));
        map.put(CellFamilyDesc.fromST32nm("spreg"), new FileTemplateStitcher("ST_32nm_spreg.v", getST32nmConfig()));
        map.put(CellFamilyDesc.fromST32nm("dpreg"), new FileTemplateStitcher("ST_32nm_dpreg.v", getST32nmConfig()));
        map.put(CellFamilyDesc.fromST32nm("sphs"), new FileTemplateStitcher("ST_32nm_sphs.v", getST32nmConfig()));
        map.put(CellFamilyDesc.fromST32nm("dphs"), new FileTemplateStitcher("ST_32nm_dphs.v", getST32nmConfig()));
        map.put(CellFamilyDesc.fromSTCmosm40("spreg"),
                new FileTemplateStitcher("ST_cmosm40_spreg.v", getSTCmosm40Config()));
        // The first three entries pass an explicit null generator. Their keys are the family names
        // that getCellFamily substitutes for cells on this pair, so those substitutions resolve
        // only because these keys exist. The smurf_nrw_nrmw key points at a template file with a
        // different name.
        map.put(CellFamilyDesc.fromMemoirSmurf("smurf_async"), new FileTemplateStitcher("smurf_async.v", null));
        map.put(CellFamilyDesc.fromMemoirSmurf("smurf_nrw_nrmw"), new FileTemplateStitcher("smurf_ff_m_nrmbw.v", null));
        map.put(CellFamilyDesc.fromMemoirSmurf("smurf_nrw"), new FileTemplateStitcher("smurf_nrw.v", null));
        // The plain family key goes to SmurfStitcher instead of a template file. It is reached
        // when getCellFamily makes no substitution and the library name itself is smurf.
        map.put(CellFamilyDesc.fromMemoirSmurf("smurf"), new SmurfStitcher());
    }

    /** Identifies a cell family by vendor, tech and family name. */
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class CellFamilyDesc {
        /**
         * All three fields take part in the generated equals and hashCode. Two descriptors are
         * therefore equal exactly when the vendor, tech and family strings match, compared
         * case-sensitively. No code here changes the fields after construction, which keeps
         * descriptors valid as HashMap keys.
         */
        private String vendor;
        private String tech;
        private String cellFamily;

        /**
         * Builds the lookup key for a family from any registered pair. Support is checked first:
         * an unsupported pair throws IpgenRuntimeException, and an unregistered one throws the
         * RuntimeException from getVTConfig. For a supported pair, the redirect target replaces
         * the input pair. For example, tech 32lph becomes the 32nm descriptor with the same family
         * string, while a self-redirecting pair keeps its own vendor and tech.
         */
        static CellFamilyDesc fromVT(VT vt, String cellFamily) {
            if (!isSupported(vt)) {
                throw new IpgenRuntimeException("Not supported vendor-tech for cell stitching -- " + vt);
            }
            // The redirect target is non-null here, because only supported registrations get past
            // the check above and each of them stores a target pair.
            VT mappedVT = getVTConfig(vt).getRedirectedVT();
            // Only the vendor and tech are replaced; the family string passes through unchanged,
            // so the family must exist under the target pair in map.
            return new CellFamilyDesc(mappedVT.v, mappedVT.t, cellFamily);
        }

        /**
         * Each factory below fixes a vendor and tech literal and varies only the family. These
         * literals must equal the targets of the pair registrations in the static block. Otherwise
         * fromVT would build descriptors that match none of the entries created through these
         * factories.
         */
        static final CellFamilyDesc fromSynopsysTsmc28nm(String cellFamily) {
            return new CellFamilyDesc("synopsys", "tsmc28nm", cellFamily);
        }

        static final CellFamilyDesc fromSynopsysTsmc40g(String cellFamily) {
            return new CellFamilyDesc("synopsys", "tsmc40g", cellFamily);
        }

        static final CellFamilyDesc fromIntel22nm(String cellFamily) {
            return new CellFamilyDesc("intel", "22nm", cellFamily);
        }

        static final CellFamilyDesc fromIntel10nm(String cellFamily) {
            return new CellFamilyDesc("intel", "10nm", cellFamily);
        }

        static final CellFamilyDesc fromArmTsmc40g(String cellFamily) {
            return new CellFamilyDesc("arm", "tsmc40g", cellFamily);
        }

        static CellFamilyDesc fromST28soi(String cellFamily) {
            return new CellFamilyDesc("st", "28soi", cellFamily);
        }

        static CellFamilyDesc fromST32nm(String cellFamily) {
            return new CellFamilyDesc("st", "32nm", cellFamily);
        }

        static CellFamilyDesc fromSTCmosm40(String cellFamily) {
            return new CellFamilyDesc("st", "cmosm40", cellFamily);
        }

        static CellFamilyDesc fromMemoirSmurf(String cellFamily) {
            return new CellFamilyDesc("memoir", "smurf", cellFamily);
        }

        static final CellFamilyDesc fromMemoirXl28(String cellFamily) {
            return new CellFamilyDesc("memoir", "xl28", cellFamily);
        }

        static final CellFamilyDesc fromSampleT40(String cellFamily) {
            return new CellFamilyDesc("sample", "t40", cellFamily);
        }

        static final CellFamilyDesc fromArmTsmc28hpm(String cellFamily) {
            return new CellFamilyDesc("arm", "tsmc28hpm", cellFamily);
        }

        static final CellFamilyDesc fromArmTsmc16ff(String cellFamily) {
            return new CellFamilyDesc("arm", "tsmc16ff", cellFamily);
        }

        static final CellFamilyDesc fromESilicon14nm(String cellFamily) {
            return new CellFamilyDesc("esilicon", "14nm", cellFamily);
        }

        static final CellFamilyDesc fromESiliconcln16fcll(String cellFamily) {
            return new CellFamilyDesc("esilicon", "cln16fcll", cellFamily);
        }

        static final CellFamilyDesc fromMtk28hpm(String cellFamily) {
            return new CellFamilyDesc("mtk", "28hpm", cellFamily);
        }

        static final CellFamilyDesc fromMtk16nm(String cellFamily) {
            return new CellFamilyDesc("mtk", "16nm", cellFamily);
        }

        static final CellFamilyDesc fromIbmCu32hp(String cellFamily) {
            return new CellFamilyDesc("ibm", "cu-32hp", cellFamily);
        }

        static final CellFamilyDesc fromTsmc28hpm(String cellFamily) {
            return new CellFamilyDesc("tsmc", "28hpm", cellFamily);
        }

        static final CellFamilyDesc fromTsmc16ff(String cellFamily) {
            return new CellFamilyDesc("tsmc", "16ff", cellFamily);
        }

        static final CellFamilyDesc fromTsmc16nm(String cellFamily) {
            return new CellFamilyDesc("tsmc", "16nm", cellFamily);
        }

        static final CellFamilyDesc fromTsmc7nm(String cellFamily) {
            return new CellFamilyDesc("tsmc", "7nm", cellFamily);
        }

        static final CellFamilyDesc fromSoc7nm(String cellFamily) {
            return new CellFamilyDesc("soc", "7nm", cellFamily);
        }

        static final CellFamilyDesc fromMarvell28hpm(String cellFamily) {
            return new CellFamilyDesc("marvell", "tsmc28hpm", cellFamily);
        }

        static final CellFamilyDesc fromMarvell28hpmDft(String cellFamily) {
            return new CellFamilyDesc("marvell", "tsmc28hpmdft", cellFamily);
        }
        static final CellFamilyDesc fromAvago28nm(String cellFamily) {
            return new CellFamilyDesc("avago", "28nm", cellFamily);
        }
        static final CellFamilyDesc fromAvago16nm(String cellFamily) {
            return new CellFamilyDesc("avago", "16nm", cellFamily);
        }

        static final CellFamilyDesc fromDolphinTsmc28nm(String cellFamily) {
            return new CellFamilyDesc("dolphin", "tsmc28nm", cellFamily);
        }

        static final CellFamilyDesc fromDolphinTsmc16glp(String cellFamily) {
            return new CellFamilyDesc("dolphin", "tsmc16glp", cellFamily);
        }

        static final CellFamilyDesc fromAvago16nmOd(String cellFamily) {
            return new CellFamilyDesc("avago", "16nm_od", cellFamily);
        }

        static final CellFamilyDesc fromAvago16nmOdt(String cellFamily) {
            return new CellFamilyDesc("avago", "16nm_od_t", cellFamily);
        }

        static final CellFamilyDesc fromAvago16nmOdb(String cellFamily) {
            return new CellFamilyDesc("avago", "16nm_odb", cellFamily);
        }

        static final CellFamilyDesc fromAvago10nm(String cellFamily) {
            return new CellFamilyDesc("avago", "10nm", cellFamily);
        }

        static final CellFamilyDesc fromAvago7nm(String cellFamily) {
            return new CellFamilyDesc("avago", "7nm", cellFamily);
        }

        static final CellFamilyDesc fromAvago7nm_skb(String cellFamily) {
            return new CellFamilyDesc("avago", "7nm_skb", cellFamily);
        }

        static final CellFamilyDesc fromAvagoCv16nm(String cellFamily) {
            return new CellFamilyDesc("avago", "cv16nm", cellFamily);
        }

        static final CellFamilyDesc fromAvagoCv16nm_new(String cellFamily) {
            return new CellFamilyDesc("avago", "cv16nm_new", cellFamily);
        }

        static final CellFamilyDesc fromAvagoCv16nmLs(String cellFamily) {
            return new CellFamilyDesc("avago", "cv16nm_ls", cellFamily);
        }

        static final CellFamilyDesc fromBeverly16ffgl(String cellFamily) {
            return new CellFamilyDesc("beverly", "16ffgl", cellFamily);
        }

        static final CellFamilyDesc fromAvagoCv16nm_qod_b(String cellFamily) {
            return new CellFamilyDesc("avago", "cv16nm_qod_b", cellFamily);
        }

        static final CellFamilyDesc fromAvagoCv16nm_hod_b(String cellFamily) {
            return new CellFamilyDesc("avago", "cv16nm_hod_b", cellFamily);
        }

        static final CellFamilyDesc fromLSI16ff(String cellFamily) {
            return new CellFamilyDesc("lsi", "tsmc16ff", cellFamily);
        }
    }

    /**
     * Per-pair settings stored in vtMap. Lombok generates the getters; for the boolean fields that
     * start with is, they are isRealEmitEnabled() and isDbgEnabled(), which the query methods
     * call. getCellStitcher reads overwriteTemplates directly, which works because the enclosing
     * class can access a nested class's private fields.
     */
    @Getter
    @AllArgsConstructor
    public static class VTConfig {
        private final boolean isRealEmitEnabled;  /*If the cell emit is enabled for a given technology*/
        private final boolean isDbgEnabled;             /*If the debug is enabled to debug any issues in this tech*/
        private final boolean overwriteTemplates; /*Should the Cell stitcher templates overwritten by vt provided*/
        private final VT redirectedVT;            /*The VT from where the stitch should be picked up*/
    }

    /**
     * Resolves the stitcher for one cell of a generated cut. The cell supplies the library pair
     * and library name. mgi supplies the cut's configuration pair and the rtlcap flags that
     * getCellFamily reads. isIpPcAndCellPcDifferent matters only for the one pair that
     * getCellFamily special-cases. The result is the instance stored in map, so every cell with an
     * equal descriptor receives the same stitcher object.
     */
    public static ICellStitcher getCellStitcher(Cell cell,IpgenInput mgi, boolean isIpPcAndCellPcDifferent) {
        // The family is worked out first, from the cell's own pair. Even when the cut's pair
        // replaces the template pair below, the substitutions in getCellFamily are decided by the
        // cell's pair, not the cut's.
        String cellFamily = getCellFamily( cell, mgi, isIpPcAndCellPcDifferent);
        VT templateVT = VT.of(cell);
        // The cut's pair comes from the input configuration, not from the cell, and it must be
        // registered: isSupported below throws for an unregistered pair rather than returning
        // false.
        VT cutVT = VT.of(mgi.getConfig());

        // The cut's pair replaces the cell's pair only when it is supported and was registered
        // with overwriteTemplates. Example: a cell from the non-dft counterpart pair, inside a cut
        // configured on the dft pair, is looked up under the dft pair, so the same family name
        // resolves to the DFT template. For any other cut pair, the cell's own pair is kept.
        if (isSupported(cutVT)) {
            if (getVTConfig(cutVT).overwriteTemplates) {
                templateVT = cutVT;
            }
        }

        // fromVT applies the support check and redirection to the chosen pair, and pairs the
        // result with the family from getCellFamily. A cell on an unsupported pair, such as the
        // scaled ones, throws here before any lookup in map.
        CellFamilyDesc cfd = CellFamilyDesc.fromVT(templateVT, cellFamily);
        // A supported pair with an unknown family ends with EstimatorRuntimeException. Its message
        // reports the cell's library name, not the possibly substituted family name that was
        // actually looked up.
        if (map.containsKey(cfd)) {
            return map.get(cfd);
        } else {
            throw new EstimatorRuntimeException("No cell stitcher found for cell : " + cell.summary() + " cell type :" + cell.getLibraryProperties().getLibraryName());
        }
    }

    /**
     * Starts from the library name and rewrites it only for the one vendor-tech pair tested below;
     * every other cell keeps its library name as the family. The rtlcap of the first entry of
     * mgi.getArr() is read for every cell, because the else branch calls isSepclock before testing
     * the pair. The input must therefore have at least one array entry, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private static String getCellFamily(Cell cell, IpgenInput mgi, boolean isIpPcAndCellPcDifferent) {
        String cellFamily =  cell.getLibraryProperties().getLibraryName();
        VT templateVT = VT.of(cell);

        // Priority for that pair: a non-empty smurfstitcher string from the first rtlcap wins
        // outright and is used verbatim, so it must equal a key registered for this pair. Next,
        // isSepclock selects smurf_async, and then a true isIpPcAndCellPcDifferent selects
        // smurf_nrw_nrmw. Example: with smurfstitcher empty, isSepclock false and the flag true,
        // the family becomes smurf_nrw_nrmw. The null test must come before isEmpty so that
        // isEmpty is never called on null.
        if (templateVT.v.equals ("memoir") && templateVT.t.equals("smurf") && mgi.getArr()[0].getRtlcap().getSmurfstitcher () != null && !mgi.getArr()[0].getRtlcap().getSmurfstitcher().isEmpty()){
            cellFamily = mgi.getArr()[0].getRtlcap().getSmurfstitcher();
        } else {
            // isSepclock is tested before isIpPcAndCellPcDifferent, so when both hold, the family
            // is smurf_async.
            if (mgi.getArr()[0].getRtlcap().isSepclock()) {
                if (templateVT.v.equals("memoir") && templateVT.t.equals("smurf")) {
                    cellFamily = "smurf_async";
                }
            } else{
                if (templateVT.v.equals("memoir") && templateVT.t.equals("smurf") && isIpPcAndCellPcDifferent) {
                    cellFamily = "smurf_nrw_nrmw";
                }
            }
        }
        return cellFamily;
    }

    /**
     * Generator for the 28soi families. It lists two one-bit mergeAll inputs: initn, driven by the
     * NOT of the one-bit rst wire, and initn_delayed, whose last argument is a template file name.
     * It ignores the cell and nvMap and adds no parameters. Each call returns a new list, so a
     * caller that adds to it does not affect later calls.
     */
    private static ICellStitcher.IConfigGenerator getST28soiConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                    new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn", 1, GenericPorts.GenericStitcherOps.mergeAll, Ops.NOT(new Wire("rst", 1))),
                    new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn_delayed", 1, GenericPorts.GenericStitcherOps.mergeAll, "ST_32nm_iptop.v")
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Same two ports as the 28soi generator. The four 32nm entries share it, and through
     * redirection so do cells on 32lph.
     */
    private static ICellStitcher.IConfigGenerator getST32nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn",1,  GenericPorts.GenericStitcherOps.mergeAll, Ops.NOT(new Wire("rst", 1))),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn_delayed", 1,GenericPorts.GenericStitcherOps.mergeAll, "ST_32nm_iptop.v")
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Same port list as the 32nm generator, used only by the cmosm40 spreg family.
     */
    private static ICellStitcher.IConfigGenerator getSTCmosm40Config() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn", 1, GenericPorts.GenericStitcherOps.mergeAll, Ops.NOT(new Wire("rst", 1))),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "initn_delayed", 1,GenericPorts.GenericStitcherOps.mergeAll, "ST_32nm_iptop.v")
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Port list for the 16nm_od families. core_mem_rst is driven by the rst wire; the three
     * core_bist inputs and mem16_idle are given only a name, width and mergeAll; and two one-bit
     * outputs use bus. Nothing here depends on the cell or nvMap, so all six 16nm_od families get
     * the same seven ports.
     */
    private static ICellStitcher.IConfigGenerator getAvago16nmOdConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Extends the 16nm_od list with five more ports: four one-bit mergeAll inputs (sel_data,
     * row_vld_rst, bit_vld_in, bit_vld_msk) and the bus output bit_vld_out. That makes twelve
     * ports, and the only family using it is tc1p11h.
     */
    private static ICellStitcher.IConfigGenerator getAvago16nmOdtConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "sel_data", 1, GenericPorts.GenericStitcherOps.mergeAll),
                          new GenericPorts.GenericPortConfig(Argument.ArgType.input, "row_vld_rst", 1, GenericPorts.GenericStitcherOps.mergeAll),
                          new GenericPorts.GenericPortConfig(Argument.ArgType.input, "bit_vld_in", 1, GenericPorts.GenericStitcherOps.mergeAll),
                          new GenericPorts.GenericPortConfig(Argument.ArgType.input, "bit_vld_msk", 1, GenericPorts.GenericStitcherOps.mergeAll),
                          new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bit_vld_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Same seven ports as the 16nm_od generator, kept as a separate factory and used only by the
     * 16nm_odb sr2p11l family.
     */
    private static ICellStitcher.IConfigGenerator getAvago16nmOdbConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Six ports: the 16nm list without an idle input. All six 10nm families share it.
     */
    private static ICellStitcher.IConfigGenerator getAvago10nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Nine ports. Compared with the 16nm list, it adds BIST_CLK, driven by the clk wire, and LS, a
     * bus input tied to a one-bit TieConst of 0, and its idle input is named mem7_idle. Both the
     * 7nm and the 7nm_skb families use it.
     */
    private static ICellStitcher.IConfigGenerator getAvago7nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem7_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Nine ports in the same order as the 7nm list, except that the idle input is named
     * mem16_idle. The cv16nm and cv16nm_new families share it.
     */
    private static ICellStitcher.IConfigGenerator getAvagoCv16nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Same nine ports as the cv16nm generator, but LS comes after core_bist_ptrn_fill instead of
     * before it. List order is the only difference between the two.
     */
    private static ICellStitcher.IConfigGenerator getAvagoCv16nmLsConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Seven ports identical to the 16nm_od list, used by the six plain 16nm families.
     */
    private static ICellStitcher.IConfigGenerator getAvago16nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Six base ports, the same as the 10nm list, plus an optional seventh chosen from nvMap.
     */
    private static ICellStitcher.IConfigGenerator getAvago28nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                // The list from Utils.linkedList is appended to below, so that helper must return
                // a list that accepts add.
                List<GenericPorts.GenericPortConfig> portList = Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
                // mem_cg_dis is appended only when nvMap holds the key checked here as Boolean
                // true. The null test comes first so that an absent key skips the port instead of
                // failing when the cast value is unboxed. A present non-Boolean value throws
                // ClassCastException. Example: a map with the key set to true gives seven ports,
                // while an empty map or false gives six.
                if(nvMap.get("avago28nmCGDis") != null && (Boolean)nvMap.get("avago28nmCGDis")) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem_cg_dis", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire.TieConst("0", 1)));
                }
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Nine ports, the same in content and order as the cv16nm list, used by the five 16ffgl
     * families.
     */
    private static ICellStitcher.IConfigGenerator getBeverly16ffglConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Same nine ports as the cv16nm list. This generator and the hod_b one below are identical,
     * and each serves two families.
     */
    private static ICellStitcher.IConfigGenerator getAvagoCv16nm_qod_bConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    private static ICellStitcher.IConfigGenerator getAvagoCv16nm_hod_bConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return Utils.linkedList(
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_mem_rst", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("rst", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "BIST_CLK", 1, GenericPorts.GenericStitcherOps.mergeAll, new Wire("clk", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_run", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_rpr_mode", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "core_bist_ptrn_fill", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.input, "mem16_idle", 1, GenericPorts.GenericStitcherOps.mergeAll),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_pass_out", 1, GenericPorts.GenericStitcherOps.bus),
                  new GenericPorts.GenericPortConfig(Argument.ArgType.output, "bist_done_fail_out", 1, GenericPorts.GenericStitcherOps.bus)
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * Unlike the other generators, this one reads nvMap for port widths and parameter values, so
     * the caller must store dfx2ramWidth, ram2dfxWidth, dftUnit and dftTable before asking for
     * configs. dft_rst is driven by the NOT of rst. rtc and wtc are two-bit inputs tied to the
     * constant 01 and use merge rather than mergeAll.
     */
    private static ICellStitcher.IConfigGenerator getMarvell28hpmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                // The two widths are cast to Integer straight from nvMap, so they must be stored
                // as Integer objects; any other type, such as Long, throws ClassCastException
                // here.
                return Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "dft_rst", 1, GenericPorts.GenericStitcherOps.bus, Ops.NOT(new Wire("rst", 1))),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "dfx2ram", (Integer) nvMap.get("dfx2ramWidth"), GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.output, "ram2dfx", (Integer) nvMap.get("ram2dfxWidth"), GenericPorts.GenericStitcherOps.bus),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "rtc", 2, GenericPorts.GenericStitcherOps.merge, new Wire.TieConst("01", 2)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "wtc", 2, GenericPorts.GenericStitcherOps.merge, new Wire.TieConst("01", 2))
                );
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                // Parameter values are built by string concatenation. Example: dftUnit U and
                // dftTable T give DFT_UNIT_TABLE_INST = U_T_INST and DFT_UNIT_INST = U_INST. A
                // missing key is concatenated as the text null. Both parameters pass -1 as the
                // third argument.
                return Utils.linkedList(
                        new ICellStitcher.GenericParamConfig("DFT_UNIT_TABLE_INST", nvMap.get("dftUnit") + "_" + nvMap.get("dftTable") + "_INST", -1),
                        new ICellStitcher.GenericParamConfig("DFT_UNIT_INST", nvMap.get("dftUnit") + "_INST", -1)
                );
            }
        };
    }

    /**
     * Every family using this generator gets LS, DS and SD tied to a one-bit 0, then one of two
     * groups chosen by the cell's library name, compared case-insensitively. Each of the eleven
     * families registered with it falls into exactly one group. Example: dpsramd yields 7 ports,
     * rf2ps yields 5 and spsrams yields 5.
     */
    private static ICellStitcher.IConfigGenerator getSynopsysTsmc40gConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                // The helper's list is appended to in both branches below, so it must accept add.
                List<GenericPorts.GenericPortConfig> portList = Utils.linkedList(
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "DS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)),
                        new GenericPorts.GenericPortConfig(Argument.ArgType.input, "SD", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1))
                );

                // First group: rf1pd, rf2pu and the three spsram names get the one-bit RME and the
                // four-bit RM, tied to 0 and 0000.
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("spsramd") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("spsramdh") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("spsrams") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2pu") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf1pd")) {

                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RME", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RM", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));

                }

                // Second group: the remaining six names get RMEA and RMA. All of them except rf2ps
                // also get RMEB and RMB, so they receive four extra ports instead of two.
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2pd") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2pdh") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2pdh") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("dpsramd") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("dpsramdh") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("dpsrams") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2ps")) {

                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEA", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMA", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    // rf2ps is part of the second group's condition, so this inner test is what
                    // limits it to the A pair.
                    if (!cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2ps")) {
                        portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEB", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                        portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMB", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    }
                }
                // The returned order is the three base ports first, then the group ports in the
                // order they were added.
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Ports depend on the library name, compared case-insensitively. The only 10nm family
     * registered with this generator is rf2p, which takes the second branch and gets RMEA, RMA,
     * RMEB, RMB and LS. A name that matches neither branch returns an empty list.
     */
    private static ICellStitcher.IConfigGenerator getIntel10nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hd_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hd_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hs_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hs_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram2p_uhd_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram2p_uhd_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf1p_hs_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf1p_hs_mvt") ) {

                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RME", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RM", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                }
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2p")) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEA", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMA", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEB", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMB", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                }
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Same selection scheme with 22nm names. The eight sram1p, sram2p_uhd and rf1p_hs variants get
     * RME, RM and LS. The two rf2p_hs variants get the A and B pairs plus LS. rf4p, also
     * registered with this generator, matches neither branch and gets an empty list.
     */
    private static ICellStitcher.IConfigGenerator getIntel22nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;

                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hd_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hd_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hs_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram1p_hs_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram2p_uhd_mvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram2p_uhd_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf1p_hs_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf1p_hs_mvt") ) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RME", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RM", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                }
                // Example: rf2p_hs_mvt yields five ports, in the order RMEA, RMA, RMEB, RMB, LS,
                // each tied to an all-zero constant of its width.
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2p_hs_hvt") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf2p_hs_mvt")) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEA", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMA", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMEB", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "RMB", 4, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0000", 4)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "LS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                }
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    /**
     * This generator and the next four return fresh, empty port and parameter lists. Their entries
     * differ from the one-argument FileTemplateStitcher entries only in that they pass a generator
     * object.
     */
    private static ICellStitcher.IConfigGenerator getESilicon14nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    private static ICellStitcher.IConfigGenerator getESiliconcln16fcllConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    private static ICellStitcher.IConfigGenerator getMtk16nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    private static ICellStitcher.IConfigGenerator getTsmc7nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }
    private static ICellStitcher.IConfigGenerator getSoc7nmConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Two groups by library name, compared case-insensitively. sram_sp_hde and rf_sp_hse get EMAW
     * (2 bits, 00), EMAS (1 bit, 0) and EMA (3 bits, 000); rf_2p_hsb gets EMASA, EMAA and EMAB.
     * Each of the three families registered with this generator matches exactly one group, so each
     * list has three ports.
     */
    private static ICellStitcher.IConfigGenerator getArmTsmc16ffConfig() {
        return new ICellStitcher.IConfigGenerator() {
            @Override
            public List<GenericPorts.GenericPortConfig> getPortConfigs(Cell cell, HashMap<String, Object> nvMap) {
                List<GenericPorts.GenericPortConfig> portList = new LinkedList<>() ;
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("sram_sp_hde") ||
                        cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf_sp_hse")
                    ) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMAW", 2, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("00", 2)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMAS", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMA", 3, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("000", 3)));
                }
                if (cell.getLibraryProperties().getLibraryName().equalsIgnoreCase("rf_2p_hsb")) {
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMASA", 1, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("0", 1)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMAA", 3, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("000", 3)));
                    portList.add(new GenericPorts.GenericPortConfig(Argument.ArgType.input, "EMAB", 3, GenericPorts.GenericStitcherOps.bus, new Wire.TieConst("000", 3)));
                }
                return portList;
            }

            @Override
            public List<ICellStitcher.GenericParamConfig> getParamConfigs(Cell cell, HashMap<String, Object> nvMap) {
                return new LinkedList<>();
            }
        };
    }

    /**
     * Public entry for callers outside the class: returns true only for pairs registered as
     * supported. A pair that was never registered throws the RuntimeException from getVTConfig
     * instead of returning false, so callers must only ask about pairs known to the static block.
     */
    public static boolean isSupported(String vendor, String tech) {
        return isSupported(VT.of(vendor, tech));
    }

    /**
     * Used by getCellStitcher for the cut's pair and by CellFamilyDesc.fromVT for the template
     * pair. The two scaled pairs return false, and unregistered pairs throw.
     */
    private static boolean isSupported(VT vt) {
        return getVTConfig(vt).isRealEmitEnabled();
    }

    /**
     * Returns the isDbg flag given at registration, regardless of emission support. An unsupported
     * pair still gets an answer (false for both of the registered ones), while an unregistered
     * pair throws.
     */
    public static boolean isDbgEnabled(String vendor, String tech) {
        return getVTConfig(VT.of(vendor, tech)).isDbgEnabled();
    }
}
