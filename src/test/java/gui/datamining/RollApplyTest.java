package gui.datamining;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RollApplyTest {
	// two windows of size 2: [0,2) and [2,4] (the last one takes the final sample)
	private static final double[] T = {0, 1, 2, 3, 4};
	private static final double[] D = {5, 1, 3, 2, 4};

	private static void check(int mode, double[] values, double[] times) {
		// Every check uses the same samples and the same arguments 2, 2.
		double[][] r = RollApply.rollApply(T, D, 2, 2, mode);
		assertArrayEquals(values, r[0], 1e-9);
		assertArrayEquals(times, r[1], 1e-9);
	}

	@Test
	public void windowedStatisticsOfEachMode() {
		check(0, new double[] {2, 3}, new double[] {0, 3});
		// Minimum of each window: 1 of {5,1} and 2 of {3,2,4}.
		check(1, new double[] {1, 2}, new double[] {0, 3});
		// Maximum of each window: 5 and 4.
		check(2, new double[] {5, 4}, new double[] {0, 3});
		check(3, new double[] {3, 3}, new double[] {0, 3});
		// rate of change is the negated least-squares slope of the samples before each window's end
		check(4, new double[] {4, 1}, new double[] {0, 3});
	}
}
