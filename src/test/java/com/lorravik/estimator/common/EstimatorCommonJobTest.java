/*
 * Checks that a word stride with a zero step is refused and that a long refresh period passes the
 * refresh check.
 */
package com.lorravik.estimator.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorravik.common.build.Mode;
import com.lorravik.estimator.web.EstimatorWebAPI;

import org.junit.Test;

public class EstimatorCommonJobTest {

  /**
   * The timeout fails the test after a minute if the stride expansion never ends.
   */
  @Test(timeout = 60000)
  public void zeroIncrementStrideIsRejectedInsteadOfLoopingForever() throws Exception {
    try {
      // 4K:8K:0 reads as start, end and step; with a step of 0 the word count would never reach
      // 8K.
      EstimatorWebAPI.validateArgs(Mode.INTERNAL, "-v sample -t t40 -a 1R1W -w 4K:8K:0 -b 32 -f 400".split(" "));
      fail("stride with zero increment accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void cellWithLongRefreshPeriodPassesTheRefreshCheck() {
    // 64 ms at 500 MHz leaves far more cycles than 128 rows need, with and without DLPR
    assertTrue(RefreshUtils.checkForRefresh(500, true, "1RW", 1, 1, 512, 4, 64000000L));
    assertTrue(RefreshUtils.checkForRefresh(500, false, "1RW", 1, 1, 512, 4, 64000000L));
  }
}
