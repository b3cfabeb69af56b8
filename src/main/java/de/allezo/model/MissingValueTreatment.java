/*
 * Defines interchangeable strategies for cells that CalculationData flags as missing: Mean,
 * Median, Constant and Random fill them, while Ignore drops the rows holding them. Each apply
 * reads calcData.getData() and returns that input unchanged when it has no rows. Otherwise it
 * builds its result from the per-cell cellIsMissing checks. The description, name and command
 * strings are fixed by each subclass, and getAttribute carries the one setting a strategy has, the
 * constant or the seed, or null.
 */
package de.allezo.model;

import de.allezo.model.calculator.AdvMatrix;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.distribution.ConstantRealDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.log4j.Logger;

public abstract class MissingValueTreatment
{
	private static final Logger log = Logger.getLogger(MissingValueTreatment.class);
	public final String description;
	public final String name;
	public final String command;
	/**
	 * True only for Constant and Ignore, whose apply decides each cell or row on its own without
	 * statistics over a column.
	 */
	protected boolean canBeStreamlined;

	protected MissingValueTreatment(String description, String name, String command, boolean canBeStreamlined)
	{
		this.name = name;
		this.description = description;
		this.command = command;
		this.canBeStreamlined = canBeStreamlined;
	}

	public String getDescription()
	{
		return description;
	}

	public String getName()
	{
		return name;
	}

	public String getCommand()
	{
		return command;
	}

	public boolean canBeStreamlined()
	{
		return canBeStreamlined;
	}

	/**
	 * For Constant(2.5) this gives "constant|2.5"; strategies without a setting end in "|null".
	 */
	@Override
	public String toString()
	{
		return getCommand() + "|" + getAttribute();
	}

	public abstract Object getAttribute();

	public abstract String getExportName();

	public abstract AdvMatrix apply(CalculationData calcData);

	public static class Mean extends MissingValueTreatment
	{
		public Mean()
		{
			super("Replaces the missing value by the mean of that indicator.", "Mean imputation", "mean", false);
		}

		@Override
		public AdvMatrix apply(CalculationData calcData)
		{
			AdvMatrix data = calcData.getData();

			if (data.numRows() == 0)
				return data;

			double[] average = new double[data.numCols()];
			Arrays.fill(average, 0);
			double[] count = new double[data.numCols()];
			Arrays.fill(count, 0);
			ArrayList<Integer> missingSpots = new ArrayList<Integer>();
			AdvMatrix result = new AdvMatrix(data.numRows(), data.numCols());

			for (int r = 0; r < data.numRows(); r++)
			{
				for (int c = 0; c < data.numCols(); c++)
				{
					if(!calcData.cellIsMissing(r, c).isMissing())
					{
						average[c]+= data.get(r, c);
						count[c]++;
						result.set(r, c, data.get(r, c));
					}
					else
					{
						// Missing positions are stored as one int, row * numCols + col; with 4
						// columns, row 2 column 1 becomes 9, decoded below as 9 / 4 = 2 and 9 % 4
						// = 1.
						missingSpots.add(r * data.numCols() + c);
					}
				}
			}
			
			// A column with no observed value has count 0, so its average becomes 0/0, which is
			// NaN.
			for(int c = 0; c < data.numCols(); c++)
				average[c] /= count[c];

			for (int i : missingSpots)
			{
				int r = i / data.numCols();
				int c = i % data.numCols();
				result.set(r, c, average[c]);
			}

			return result;
		}

		@Override
		public Object getAttribute()
		{
			return null;
		}

		@Override
		public String getExportName()
		{
			return name;
		}

	}

	public static class Median extends MissingValueTreatment
	{
		public Median()
		{
			super("Replaces the missing value by the median of the observed cases.", "Median imputation", "median", false);
		}

		@Override
		public AdvMatrix apply(CalculationData calcData)
		{
			AdvMatrix data = calcData.getData();
			if (data.numRows() == 0)
				return data;
			double[] median = new double[data.numCols()];
			int[] missing = new int[data.numCols()];
			AdvMatrix result = new AdvMatrix(data.numRows(), data.numCols());
			double[][] observations = new double[data.numCols()][data.numRows()];
			ArrayList<Integer> missingSpots = new ArrayList<Integer>();

			for (int row = 0; row < data.numRows(); row++)
			{
				for (int col = 0; col < data.numCols(); col++)
				{
					if (!calcData.cellIsMissing(row, col).isMissing())
					{
						result.set(row, col, data.get(row, col));
						// Observed values are packed at the front of the column array: each
						// earlier missing cell in the column shifts later ones down by one, so
						// with row 1 missing, row 2 lands at index 1.
						observations[col][row - missing[col]] = data.get(row, col);
					}
					else
					{
						missing[col]++;
						missingSpots.add(row * data.numCols() + col);
					}
				}
			}
			Percentile p = new Percentile(50);

			// Only columns with missing cells need a median, taken over the first
			// rows-minus-missing entries, which hold the observations; other columns keep 0, which
			// is never read.
			for (int i = 0; i < data.numCols(); i++)
			{
				if (missing[i] != 0)
					median[i] = p.evaluate(observations[i], 0, (data.numRows()) - missing[i]);
			}
			for (int i : missingSpots)
			{
				int r = i / data.numCols();
				int c = i % data.numCols();
				result.set(r, c, median[c]);
			}
			return result;
		}

		@Override
		public Object getAttribute()
		{
			return null;
		}

		@Override
		public String getExportName()
		{
			return name;
		}
	}

	public static class Constant extends MissingValueTreatment
	{
		private final double constant;

		public Constant(double constant)
		{
			super("Replaces the missing value by a given constant.", "Constant value", "constant", true);
			this.constant = constant;
		}

		@Override
		public AdvMatrix apply(CalculationData calcData)
		{
			AdvMatrix data = calcData.getData();
			if (data.numRows() == 0)
				return data;
			AdvMatrix result = new AdvMatrix(data.numRows(), data.numCols());

			for (int r = 0; r < data.numRows(); r++)
			{
				for (int c = 0; c < data.numCols(); c++)
				{
					// Missing cells get the constant and all others are copied, so the shape never
					// changes.
					if (calcData.cellIsMissing(r, c).isMissing())
						result.set(r, c, constant);
					else
						result.set(r, c, data.get(r, c));
				}
			}

			return result;
		}

		@Override
		public Object getAttribute()
		{
			return constant;
		}

		@Override
		public String getExportName()
		{
			return name + " (" + constant + ")";
		}

	}

	public static class Ignore extends MissingValueTreatment
	{
		public Ignore()
		{
			super("All cases that contain missing values are deleted.", "Casewise deletion", "ignore", true);
		}

		@Override
		public AdvMatrix apply(CalculationData calcData)
		{
			AdvMatrix data = calcData.getData();

			if (data.numRows() == 0)
				return data;

			int numCols = data.numCols();
			boolean[] keepRow = new boolean[data.numRows()];
			int newRows = data.numRows();

			// Each row is taken off newRows at most once because the inner loop breaks at its
			// first missing cell; maskRows then receives both the flags and the surviving count.
			for (int r = 0; r < data.numRows(); r++)
			{
				keepRow[r] = true;
				for (int c = 0; c < numCols; c++)
				{
					if (calcData.cellIsMissing(r, c).isMissing())
					{
						keepRow[r] = false;
						newRows--;
						break;
					}
				}
			}

			log.debug("# of new rows: " + newRows);
			return data.maskRows(keepRow, newRows);
		}

		@Override
		public Object getAttribute()
		{
			return null;
		}

		@Override
		public String getExportName()
		{
			return name;
		}
	}

	public static class Random extends MissingValueTreatment
	{
		private final int seed;

		public Random(int seed)
		{
			super("Based on the given seed, missing values are randomly replaced according to the normal distribution of the sample set.",
					"Random imputation",
					"random",
					false);
			this.seed = seed;
		}

		@Override
		public AdvMatrix apply(CalculationData calcData)
		{
			AdvMatrix data = calcData.getData();
			if (data.numRows() == 0)
				return data;
			AdvMatrix result = new AdvMatrix(data.numRows(), data.numCols());
			int[] missing = new int[data.numCols()];
			ArrayList<Integer> missingSpots = new ArrayList<Integer>();
			double[][] observations = new double[data.numCols()][data.numRows()];
			for (int row = 0; row < data.numRows(); row++)
			{
				for (int col = 0; col < data.numCols(); col++)
				{
					if (!calcData.cellIsMissing(row, col).isMissing())
					{
						result.set(row, col, data.get(row, col));
						// Packed the same way as in Median, so the first rows-minus-missing
						// entries hold the observations.
						observations[col][row - missing[col]] = data.get(row, col);
					}
					else
					{
						missing[col]++;
						missingSpots.add(row * data.numCols() + col);
					}
				}
			}
			RealDistribution[] dist = new RealDistribution[data.numCols()];
			// One generator seeded with seed hands each distribution its own seed in column order,
			// so the same seed and data reproduce the same imputations.
			java.util.Random r = new java.util.Random(seed);
			for (int i = 0; i < data.numCols(); i++)
			{
				if (missing[i] != 0)
				{
					// The column's observations are copied into a one-row matrix so that mean and
					// standardDeviation see observed values only.
					double[][] reduced = new double[1][data.numRows() - missing[i]];
					System.arraycopy(observations[i], 0, reduced[0], 0, reduced[0].length);
					AdvMatrix am = new AdvMatrix(reduced);
					double mean = am.mean(false)[0];
					double sd = am.standardDeviation(reduced[0], mean);
					log.debug("Creating normal distribution for mean " + mean + " and sd " + sd);
					// Observed values that are all equal, or a single one, give no spread: the
					// missing cells take their mean.
					dist[i] = sd > 0 ? new NormalDistribution(mean, sd) : new ConstantRealDistribution(mean);
					dist[i].reseedRandomGenerator(r.nextLong());
				}
			}
			// Samples are drawn in row-major order of the missing cells, which fixes the sequence
			// taken from each column's generator.
			for (int i : missingSpots)
			{
				int row = i / data.numCols();
				int col = i % data.numCols();
				result.set(row, col, dist[col].sample());
			}
			return result;
		}

		@Override
		public Object getAttribute()
		{
			return seed;
		}

		@Override
		public String getExportName()
		{
			return name + " (" + seed + ")";
		}

	}
}
