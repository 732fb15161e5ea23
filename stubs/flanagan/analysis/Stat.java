/*
 * Stand-in for flanagan.analysis.Stat (M. T. Flanagan's Java scientific library), which no package
 * registry serves. Only the member the code calls is here; it hands the work on to commons-math3.
 */
package flanagan.analysis;

import org.apache.commons.math3.distribution.FDistribution;

public class Stat {

	/**
	 * The F-test probability for two variances: the probability that F(df1, df2) is at least
	 * (var1 / df1) / (var2 / df2), as for a regression's sum of squares (var1, df1) against its
	 * residual sum of squares (var2, df2).
	 */
	public static double fTestProb(double var1, int df1, double var2, int df2) {
		double f = (var1 / df1) / (var2 / df2);
		return 1.0 - new FDistribution(df1, df2).cumulativeProbability(f);
	}
}
