package unnamed;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.netlib.util.intW;

/**
 * Static helpers on plain arrays shared by the model and view classes. Arrays passed in are
 * changed in place unless a value is returned.
 */
public class Util {

	public static double sum(double[] x){
		double s = 0;
		for(int i=0; i<x.length; i++) s += x[i];
		return s;
	}
	public static double sum(double[][] x){
		double s = 0;
		for(int i=0; i<x.length; i++) s += sum(x[i]);
		return s;
	}
	public static double sum(double[][][] x){
		double s = 0;
		for(int i=0; i<x.length; i++) s += sum(x[i]);
		return s;
	}
	public static double sum(double[][][][] x){
		double s = 0;
		for(int i=0; i<x.length; i++) s += sum(x[i]);
		return s;
	}
	/**
	 * True when any entry is true.
	 */
	public static boolean sum(boolean[] x){
		for(int i=0; i<x.length; i++)
			if(x[i]) return true;
		return false;
	}
	public static double[] sum(double[] a, double[] b){
		double[] c = new double[a.length];
		for(int i=0; i<a.length; i++) c[i] = a[i]+b[i];
		return c;
	}

	public static void add(double[] a, double[] b){
		for(int i=0; i<a.length; i++) a[i] += b[i];
	}
	public static void add(double[][] a, double[][] b){
		for(int i=0; i<a.length; i++) add(a[i], b[i]);
	}
	public static void add(double[][][] a, double[][][] b){
		for(int i=0; i<a.length; i++) add(a[i], b[i]);
	}
	public static void add(double[][][][] a, double[][][][] b){
		for(int i=0; i<a.length; i++) add(a[i], b[i]);
	}

	public static void clear(double[] x){
		for(int i=0; i<x.length; i++) x[i] = 0;
	}
	public static void clear(double[][] x){
		for(int i=0; i<x.length; i++) clear(x[i]);
	}
	public static void clear(double[][][] x){
		for(int i=0; i<x.length; i++) clear(x[i]);
	}
	public static void clear(double[][][][] x){
		for(int i=0; i<x.length; i++) clear(x[i]);
	}

	public static void div(double[] x, double s){
		for(int i=0; i<x.length; i++) x[i] /= s;
	}
	public static void div(double[][] x, double s){
		for(int i=0; i<x.length; i++) div(x[i], s);
	}
	public static void div(double[][][] x, double s){
		for(int i=0; i<x.length; i++) div(x[i], s);
	}
	public static void div(double[][][][] x, double s){
		for(int i=0; i<x.length; i++) div(x[i], s);
	}
	public static void div(double[] a, double[] b){
		for(int i=0; i<a.length; i++) a[i] /= b[i];
	}

	private static void prod(double[] x, double s){
		for(int i=0; i<x.length; i++) x[i] *= s;
	}
	public static void prod(double[] x, int s){
		prod(x, (double)s);
	}
	public static void prod(double[][] x, double s){
		for(int i=0; i<x.length; i++) prod(x[i], s);
	}
	public static void prod(double[][][] x, double s){
		for(int i=0; i<x.length; i++) prod(x[i], s);
	}
	public static void prod(double[][][][] x, double s){
		for(int i=0; i<x.length; i++) prod(x[i], s);
	}
	public static void prod(double[] a, double[] b){
		for(int i=0; i<a.length; i++) a[i] *= b[i];
	}

	/**
	 * Scales x so that it sums to 1.
	 */
	public static void norm(double[] x){
		div(x, sum(x));
	}
	public static void norm(double[][] x){
		div(x, sum(x));
	}
	/**
	 * dst = src / sum(src); src is left as it is.
	 */
	public static void norm(double[] src, double[] dst){
		double s = sum(src);
		for(int i=0; i<src.length; i++) dst[i] = src[i]/s;
	}
	public static void norm(double[][] src, double[][] dst){
		double s = sum(src);
		for(int i=0; i<src.length; i++)
			for(int j=0; j<src[i].length; j++) dst[i][j] = src[i][j]/s;
	}
	public static void norm(double[][][] src, double[][][] dst){
		double s = sum(src);
		for(int i=0; i<src.length; i++)
			for(int j=0; j<src[i].length; j++)
				for(int k=0; k<src[i][j].length; k++) dst[i][j][k] = src[i][j][k]/s;
	}
	public static void norm(double[][][][] src, double[][][][] dst){
		double s = sum(src);
		for(int i=0; i<src.length; i++)
			for(int j=0; j<src[i].length; j++)
				for(int k=0; k<src[i][j].length; k++)
					for(int l=0; l<src[i][j][k].length; l++) dst[i][j][k][l] = src[i][j][k][l]/s;
	}

	public static void copy(double[] src, double[] dst){
		System.arraycopy(src, 0, dst, 0, src.length);
	}
	public static void copy(double[][] src, double[][] dst){
		for(int i=0; i<src.length; i++) copy(src[i], dst[i]);
	}
	public static double[][] copy(double[][] x){
		double[][] c = new double[x.length][];
		for(int i=0; i<x.length; i++) c[i] = x[i].clone();
		return c;
	}

	public static double[][] outer(double[] a, double[] b){
		double[][] c = new double[a.length][b.length];
		for(int i=0; i<a.length; i++)
			for(int j=0; j<b.length; j++) c[i][j] = a[i]*b[j];
		return c;
	}
	public static double[][][] outer(double[][] a, double[] b){
		double[][][] c = new double[a.length][][];
		for(int i=0; i<a.length; i++) c[i] = outer(a[i], b);
		return c;
	}
	public static double[][][][] outer(double[][] a, double[][] b){
		double[][][][] c = new double[a.length][a[0].length][][];
		for(int i=0; i<a.length; i++)
			for(int j=0; j<a[i].length; j++){
				c[i][j] = copy(b);
				prod(c[i][j], a[i][j]);
			}
		return c;
	}

	/**
	 * Row sums, one per row.
	 */
	public static double[] apply1(double[][] m){
		double[] s = new double[m.length];
		for(int i=0; i<m.length; i++) s[i] = sum(m[i]);
		return s;
	}
	/**
	 * Column sums, one per column.
	 */
	public static double[] apply2(double[][] m){
		double[] s = new double[m[0].length];
		for(int i=0; i<m.length; i++) add(s, m[i]);
		return s;
	}
	public static void div1(double[][] m, double[] x){
		for(int i=0; i<m.length; i++) div(m[i], x[i]);
	}
	public static void prod1(double[][] m, double[] x){
		for(int i=0; i<m.length; i++) prod(m[i], x[i]);
	}
	public static void div2(double[][] m, double[] x){
		for(int i=0; i<m.length; i++) div(m[i], x);
	}
	public static void prod2(double[][] m, double[] x){
		for(int i=0; i<m.length; i++) prod(m[i], x);
	}

	public static double[] diff(double[] a, double[] b){
		double[] c = new double[a.length];
		for(int i=0; i<a.length; i++) c[i] = a[i]-b[i];
		return c;
	}
	/**
	 * Sum of squared differences.
	 */
	public static double diffnorm(double[] a, double[] b){
		double s = 0;
		for(int i=0; i<a.length; i++) s += (a[i]-b[i])*(a[i]-b[i]);
		return s;
	}

	/**
	 * Bubble sort of x in descending order; y moves along. Equal values keep their order.
	 */
	public static void bsort(double[] x, String[] y){
		int[] ord = new int[x.length];
		for(int i=0; i<ord.length; i++) ord[i] = i;
		bsort(x, ord);
		order(y, ord);
	}
	public static void bsort(double[] x, int[] y){
		for(int i=0; i<x.length-1; i++)
			for(int j=0; j<x.length-1-i; j++)
				if(x[j] < x[j+1]){
					swap(x, j);
					swap(y, j);
				}
	}
	/**
	 * Ascending form of bsort.
	 */
	public static void bsort2(double[] x, int[] y){
		for(int i=0; i<x.length-1; i++)
			for(int j=0; j<x.length-1-i; j++)
				if(x[j] > x[j+1]){
					swap(x, j);
					swap(y, j);
				}
	}
	private static void swap(double[] x, int j){
		double t = x[j]; x[j] = x[j+1]; x[j+1] = t;
	}
	private static void swap(int[] x, int j){
		int t = x[j]; x[j] = x[j+1]; x[j+1] = t;
	}

	/**
	 * In place: a[i] becomes the old a[ord[i]].
	 */
	public static void order(String[] a, int[] ord){
		String[] old = a.clone();
		for(int i=0; i<a.length; i++) a[i] = old[ord[i]];
	}
	public static void order(int[] a, int[] ord){
		int[] old = a.clone();
		for(int i=0; i<a.length; i++) a[i] = old[ord[i]];
	}

	/**
	 * The distinct values, in order of first appearance.
	 */
	public static String[] unique(String[] a){
		String[] u = new String[a.length];
		int n = 0;
		for(int i=0; i<a.length; i++)
			n = addNew(u, n, a[i]);
		return Arrays.copyOf(u, n);
	}
	/**
	 * The distinct alleles of f and m, leaving out "NA".
	 */
	public static String[] unique(String[] f, String[] m){
		String[] u = new String[f.length+m.length];
		int n = 0;
		for(int i=0; i<f.length; i++)
			if(!f[i].equals("NA")) n = addNew(u, n, f[i]);
		for(int i=0; i<m.length; i++)
			if(!m[i].equals("NA")) n = addNew(u, n, m[i]);
		return Arrays.copyOf(u, n);
	}
	private static int addNew(String[] u, int n, String s){
		for(int j=0; j<n; j++)
			if(u[j].equals(s)) return n;
		u[n] = s;
		return n+1;
	}

	/**
	 * Counts the distinct combinations of the columns dat[c][sample], keeping the order within
	 * every pair of columns.
	 */
	public static int[][] table(int[][] dat, int max){
		return table(dat, max, true);
	}
	public static int[][] table(int[][] dat, int max, boolean ordered){
		boolean[] ord = new boolean[(dat.length+1)/2];
		for(int i=0; i<ord.length; i++) ord[i] = ordered;
		return table(dat, max, ord);
	}
	/**
	 * One row per distinct combination, its last cell the number of samples sharing it. Columns
	 * come in pairs (0,1), (2,3), ...; a pair whose entry in ordered is false is put in ascending
	 * order first, so that (0,1) and (1,0) count as one row. max only sizes the first guess:
	 * every distinct row is returned.
	 */
	public static int[][] table(int[][] dat, int max, boolean[] ordered){
		int C = dat.length, N = dat[0].length, n = 0;
		int[][] rows = new int[Math.max(1, Math.min(max, N))][];
		for(int s=0; s<N; s++){
			int[] row = new int[C+1];
			for(int c=0; c<C; c++) row[c] = dat[c][s];
			for(int c=0; c+1<C; c+=2)
				if(!ordered[c/2] && row[c] > row[c+1]){
					int t = row[c]; row[c] = row[c+1]; row[c+1] = t;
				}
			int r = 0;
			while(r < n && !Arrays.equals(row, 0, C, rows[r], 0, C)) r ++;
			if(r == n){
				if(n == rows.length) rows = Arrays.copyOf(rows, 2*n);
				rows[n ++] = row;
			}
			rows[r][C] ++;
		}
		return Arrays.copyOf(rows, n);
	}

	/**
	 * True when any entry is negative, that is missing.
	 */
	public static boolean isna(int[] row){
		for(int i=0; i<row.length; i++)
			if(row[i] < 0) return true;
		return false;
	}

	public static String repeat(String s, int n){
		return s.repeat(n);
	}

	/**
	 * The field without surrounding blanks and without a pair of enclosing double quotes.
	 */
	public static String trim(String s){
		s = s.trim();
		if(s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length()-1);
		return s;
	}

	/**
	 * The path without its extension: "/d/x.ped" gives "/d/x". A name without one, such as ".",
	 * comes back as it is.
	 */
	public static String getPrefix(String path){
		int dot = path.lastIndexOf('.');
		int name = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar))+1;
		if(dot <= name) return path;
		return path.substring(0, dot);
	}

	/**
	 * v cut, not rounded, to n decimals, written with n decimals: 46.2 gives "46.20".
	 */
	public static String ToRoundDown(double v, int n){
		return BigDecimal.valueOf(v).setScale(n, RoundingMode.DOWN).toPlainString();
	}

	public static void print(String[] x){
		print(x, "");
	}
	public static void print(String[] x, String label){
		System.out.println(label+String.join("\t", x));
	}
	public static void print(double[] x){
		print(x, "");
	}
	public static void print(double[] x, String label){
		StringBuilder sb = new StringBuilder(label);
		for(int i=0; i<x.length; i++) sb.append(i==0?"":"\t").append(x[i]);
		System.out.println(sb);
	}
	public static void print(double[][] x, String label){
		System.out.println(label);
		for(int i=0; i<x.length; i++) print(x[i]);
	}
	public static void print(double[][][] x){
		for(int i=0; i<x.length; i++) print(x[i], "");
	}
	public static void print(int[] x, String label){
		StringBuilder sb = new StringBuilder(label);
		for(int i=0; i<x.length; i++) sb.append(i==0?"":"\t").append(x[i]);
		System.out.println(sb);
	}

	/**
	 * Generalized eigenproblem A*beta = mu*B*beta of order Q; Encoding.Dsygv1 solves it.
	 */
	public static intW Dsygv1(double[] A, double[] B, int Q, double[] beta, int dim, double[] mev){
		return Encoding.Dsygv1(A, B, Q, Q, beta, dim, mev);
	}
}
