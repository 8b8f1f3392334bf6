package unnamed;

import java.util.List;

import org.ejml.simple.SimpleMatrix;

/**
 * Static helpers on plain arrays: the frame list as a row table, transposes, matrix products and
 * inverses for the camera calibration, and point transforms.
 */
public class ArrayUtils
{

	/**
	 * Returns the rows of the frame list as a table, one Object[] row per frame; null gives an
	 * empty table.
	 */
	public static Object[][] toTable(List<Object[]> rows)
	{
		if (rows == null)
		{
			return new Object[0][];
		}
		synchronized (rows)
		{
			return rows.toArray(new Object[rows.size()][]);
		}
	}

	/**
	 * Transposes a rectangular float table, e.g. 3 x N scores into N rows of 3.
	 */
	public static float[][] transpose(float[][] a)
	{
		float[][] t = new float[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				t[j][i] = a[i][j];
			}
		}
		return t;
	}

	/**
	 * Transposes a rectangular double matrix.
	 */
	public static double[][] transpose(double[][] a)
	{
		double[][] t = new double[a[0].length][a.length];
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				t[j][i] = a[i][j];
			}
		}
		return t;
	}

	/**
	 * Multiplies two matrices. With transposeFirst the product is transpose(a) * b, where b null
	 * stands for a itself (so (J, null, JT, true, ...) gives JT * J); aTransposed, when given, is
	 * the precomputed transpose of a. transposeSecond uses transpose(b). The last flag is kept for
	 * the callers, which always pass true.
	 */
	public static double[][] multiply(double[][] a, double[][] b, double[][] aTransposed,
			boolean transposeFirst, boolean transposeSecond, boolean newResult)
	{
		double[][] left = a;
		if (transposeFirst)
		{
			left = (aTransposed != null) ? aTransposed : transpose(a);
		}
		double[][] right = (b == null) ? a : b;
		if (transposeSecond)
		{
			right = transpose(right);
		}
		int n = left.length;
		int m = right[0].length;
		int k = right.length;
		double[][] r = new double[n][m];
		for (int i = 0; i < n; i++)
		{
			double[] li = left[i];
			double[] ri = r[i];
			for (int l = 0; l < k; l++)
			{
				double v = li[l];
				if (v == 0.d)
				{
					continue;
				}
				double[] rl = right[l];
				for (int j = 0; j < m; j++)
				{
					ri[j] += v * rl[j];
				}
			}
		}
		return r;
	}

	/**
	 * Inverts a square matrix by Gauss-Jordan elimination with partial pivoting. Returns null when
	 * the matrix is singular or the result is not finite.
	 */
	public static double[][] invert(double[][] a)
	{
		int n = a.length;
		double[][] m = new double[n][2 * n];
		for (int i = 0; i < n; i++)
		{
			System.arraycopy(a[i], 0, m[i], 0, n);
			m[i][n + i] = 1.d;
		}
		for (int c = 0; c < n; c++)
		{
			int p = c;
			for (int r = c + 1; r < n; r++)
			{
				if (Math.abs(m[r][c]) > Math.abs(m[p][c]))
				{
					p = r;
				}
			}
			if (m[p][c] == 0.d || !Double.isFinite(m[p][c]))
			{
				return null;
			}
			double[] t = m[p];
			m[p] = m[c];
			m[c] = t;
			double d = m[c][c];
			for (int j = 0; j < 2 * n; j++)
			{
				m[c][j] /= d;
			}
			for (int r = 0; r < n; r++)
			{
				if (r != c && m[r][c] != 0.d)
				{
					double f = m[r][c];
					for (int j = 0; j < 2 * n; j++)
					{
						m[r][j] -= f * m[c][j];
					}
				}
			}
		}
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < n; j++)
			{
				inv[i][j] = m[i][n + j];
				if (!Double.isFinite(inv[i][j]))
				{
					return null;
				}
			}
		}
		return inv;
	}

	/**
	 * Returns a copy of a 2-D array with new rows, so the copy can be changed without touching the
	 * original.
	 */
	public static double[][] deepCopy(double[][] a)
	{
		double[][] r = new double[a.length][];
		for (int i = 0; i < a.length; i++)
		{
			r[i] = a[i].clone();
		}
		return r;
	}

	/**
	 * Copies an EJML matrix into a double[rows][cols].
	 */
	public static double[][] toArray(SimpleMatrix matrix)
	{
		double[][] r = new double[matrix.getNumRows()][matrix.getNumCols()];
		for (int i = 0; i < r.length; i++)
		{
			for (int j = 0; j < r[0].length; j++)
			{
				r[i][j] = matrix.get(i, j);
			}
		}
		return r;
	}

	/**
	 * Applies the 3 x 3 matrix p to every homogeneous row {x, y, w} of points and returns the
	 * transformed rows, dividing by the third component when it is not 0.
	 */
	public static double[][] transformPoints(double[][] p, double[][] points)
	{
		double[][] r = new double[points.length][3];
		for (int i = 0; i < points.length; i++)
		{
			double x = points[i][0];
			double y = points[i][1];
			double w = (points[i].length > 2) ? points[i][2] : 1.d;
			double u = p[0][0] * x + p[0][1] * y + p[0][2] * w;
			double v = p[1][0] * x + p[1][1] * y + p[1][2] * w;
			double s = p[2][0] * x + p[2][1] * y + p[2][2] * w;
			if (s != 0.d)
			{
				u /= s;
				v /= s;
				s = 1.d;
			}
			r[i][0] = u;
			r[i][1] = v;
			r[i][2] = s;
		}
		return r;
	}
}
