/*
 * Stores one marker's genotypes as two parallel per-sample arrays of allele labels, builds the
 * list of distinct labels with their frequencies, and maps every sample to label indices. The
 * constructors run a fixed sequence: count frequencies, reorder labels and frequencies with
 * Util.bsort, then index the samples, so the indices follow the sorted order. The getters merge
 * every allele from the first one below data.getCommon() into one class, and getPHWE tests
 * Hardy-Weinberg balance on the merged genotypes.
 */
package unnamed;

import org.apache.commons.math.MathException;
import org.apache.commons.math.special.Gamma;

public class Genotype {

	public static int GENERAL = 0;
	public static int SNP = 1;
	public static int CNP = 2;
	public static int PHENOTYPE = 3;

	private double position;
	private String id;
	protected String[] allele;
	protected double[] freq;
	/**
	 * Per-sample first and second allele labels; fi and mi hold their indices into allele, or -1
	 * where a label matches none.
	 */
	protected String[] f;
	protected String[] m;
	protected int[] fi;
	protected int[] mi;
	protected Data data;
	protected int vtype = GENERAL;
	protected double CR = 0.;
	protected int[] a;
	protected int[] b;
	protected int[] na;
	protected int[] nb;

	public Genotype(Data data, String id, double position) {
		this.data = data;
		this.position = position;
		this.id = id;
	}

	public Genotype(Data data, String[] father, String[] mother, String id, double position) {
		this.position = position;
		this.id = id;

		this.data = data;

		this.f = father;
		this.m = mother;

		this.fi = new int[father.length];
		this.mi = new int[mother.length];

		this.allele = Util.unique(father, mother);
		this.freq = new double[allele.length];
		setFreq();
		Util.bsort(freq, allele);
		setDataMat();
	}

	/**
	 * Each non-missing entry must hold two labels separated by a space, for example "A G", which
	 * gives f="A" and m="G".
	 */
	public Genotype(Data data, String[] fm, String id, double position) {

		this.position = position;
		this.id = id;
		this.data = data;

		f = new String[fm.length];
		m = new String[fm.length];

		for (int i = 0; i < fm.length; i++) {

			if (!fm[i].equals("N") && !fm[i].equals("NN") && !fm[i].equals("") && !fm[i].equals("NA") && !fm[i].equals("-")) {

				String[] tmp = fm[i].split(" ");
				if (tmp[0].equals("N") || tmp[0].equals("NN") || tmp[0].equals("") || tmp[0].equals("-") || tmp[0].equals("NA")
						|| tmp[0].equals("0"))
					tmp[0] = "NA";
				if (tmp[1].equals("N") || tmp[1].equals("NN") || tmp[1].equals("") || tmp[1].equals("-") || tmp[1].equals("NA")
						|| tmp[1].equals("0"))
					tmp[1] = "NA";

				f[i] = tmp[0];
				m[i] = tmp[1];

			} else {
				f[i] = "NA";
				m[i] = "NA";
			}
		}

		this.fi = new int[f.length];
		this.mi = new int[m.length];

		this.allele = Util.unique(f, m);
		this.freq = new double[allele.length];
		// With exactly two allele labels the type is set to SNP. Otherwise it stays GENERAL.
		if (allele.length == 2)
			this.vtype = SNP;

		setFreq();
		Util.bsort(freq, allele);
		setDataMat();

	}

	/**
	 * Returns false only when both pairings fail: father to secondChild with mother to firstChild,
	 * and father to firstChild with mother to secondChild. A negative parent allele matches any
	 * child allele. Example: father 0, mother 1, children 1 and 0 fit the first pairing, so the
	 * result is true.
	 */
	public boolean pGH(int fatherAllele, int motherAllele, int firstChild, int secondChild) {
		if ((secondChild != fatherAllele && fatherAllele >= 0 || firstChild != motherAllele && motherAllele >= 0)
				&& (firstChild != fatherAllele && fatherAllele >= 0 || secondChild != motherAllele && motherAllele >= 0))
			return false;
		return true;
	}

	/**
	 * J is ignored; the four-argument check decides.
	 */
	public boolean pGH(int fatherAllele, int motherAllele, int firstChild, int secondChild, int[] J) {
		return pGH(fatherAllele, motherAllele, firstChild, secondChild);
	}

	/**
	 * Indices above the first rare one are clamped to it, so with rare 2 an index of 4 becomes 2,
	 * while -1 stays -1. With no rare allele the field itself is returned, not a copy.
	 */
	public int[] getF() {
		int rare = getRare();
		if (rare < allele.length) {
			int[] fir = new int[this.fi.length];
			for (int i = 0; i < this.fi.length; i++) {
				if (this.fi[i] > rare)
					fir[i] = rare;
				else
					fir[i] = this.fi[i];
			}
			return fir;
		} else
			return this.fi;
	}

	public int[] getM() {
		int rare = getRare();
		if (rare < allele.length) {
			int[] mir = new int[this.mi.length];
			for (int i = 0; i < this.mi.length; i++) {
				if (this.mi[i] > rare)
					mir[i] = rare;
				else
					mir[i] = this.mi[i];
			}
			return mir;
		} else
			return this.mi;
	}

	/**
	 * Gives 1 where the merged index is in c, 0 where it is not and -1 for a missing allele; with
	 * c {1}, merged indices 0, 1, -1 give 0, 1, -1.
	 */
	public int[] getF(int[] c) {
		int[] fic = this.getF();
		int[] fir = new int[this.fi.length];
		for (int i = 0; i < this.fi.length; i++) {
			fir[i] = 0;
			if (this.fi[i] >= 0) {
				for (int j = 0; j < c.length; j++) {
					if (fic[i] == c[j])
						fir[i] = 1;
				}
			} else
				fir[i] = -1;
		}
		return fir;
	}

	public int[] getM(int[] c) {
		int[] mic = this.getM();
		int[] mir = new int[this.mi.length];
		for (int i = 0; i < this.mi.length; i++) {
			mir[i] = 0;
			if (this.mi[i] >= 0) {
				for (int j = 0; j < c.length; j++) {
					if (mic[i] == c[j])
						mir[i] = 1;
				}
			} else
				mir[i] = -1;
		}
		return mir;
	}

	/**
	 * Keeps frequencies before the first rare index and sums the rest into that slot: with {0.6,
	 * 0.3, 0.06, 0.04} and a common threshold of 0.1, rare is 2 and the result is {0.6, 0.3, 0.1}.
	 */
	public double[] getFreq() {

		int rare = getRare();
		if (rare < allele.length) {
			double[] cfreq = new double[rare + 1];

			for (int i = 0; i < rare + 1; i++) {
				cfreq[i] = this.freq[i];
			}
			for (int i = rare + 1; i < allele.length; i++) {
				cfreq[rare] += this.freq[i];
			}
			return cfreq;
		} else
			return freq;
	}

	/**
	 * Index 1 holds the summed merged frequency of the classes in c and index 0 its complement; an
	 * index repeated in c is added twice.
	 */
	public double[] getFreq(int[] c) {
		double[] freq = this.getFreq();
		double[] cfreq = new double[2];
		cfreq[1] = 0.;
		cfreq[0] = 0.;
		for (int i = 0; i < c.length; i++) {
			cfreq[1] += freq[c[i]];
		}
		cfreq[0] = 1. - cfreq[1];
		return cfreq;
	}

	/**
	 * Only c[0] names the allele at index 1; index 0 is the "*" label for the rest.
	 */
	public String[] getAllele(int[] c) {
		String[] allele = new String[2];
		allele[1] = this.getAllele()[c[0]];
		allele[0] = "*";
		return allele;
	}

	public String[] getAllele() {

		int rare = getRare();
		// Compared with allele.length - 1: when only the last allele is rare its own label is
		// kept, and the length still matches getFreq.
		if (rare < allele.length - 1) {

			String[] callele = new String[rare + 1];
			for (int i = 0; i < rare + 1; i++) {
				callele[i] = this.allele[i];
			}
			callele[rare] = "others";
			return callele;
		} else
			return allele;
	}

	/**
	 * Returns the first index whose frequency is below data.getCommon(), or allele.length when
	 * there is none; the getters merge from this index on.
	 */
	private int getRare() {
		for (int i = 0; i < allele.length; i++) {
			if (freq[i] < data.getCommon())
				return i;
		}
		return allele.length;
	}

	protected void setFreq() { // 対立遺伝子頻度の計算

		for (int i = 0; i < freq.length; i++) {
			freq[i] = 0.;
		}

		for (int i = 0; i < allele.length; i++) {
			for (int j = 0; j < f.length; j++) {
				if (f[j].equals(allele[i])) {
					freq[i] += 1.;
				}
				if (m[j].equals(allele[i])) {
					freq[i] += 1.;
				}
			}
		}

		// Taken before normalising, while freq still holds counts: 18 matched labels over 10
		// samples gives 18 / 2 / 10 = 0.9.
		CR = Util.sum(freq) / 2 / f.length;
		Util.norm(freq);
	}

	protected void setDataMat() {
		for (int j = 0; j < f.length; j++) {
			this.fi[j] = this.mi[j] = -1;
			for (int i = 0; i < allele.length; i++) {
				if (f[j].equals(allele[i]))
					this.fi[j] = i;

				if (m[j].equals(allele[i]))
					this.mi[j] = i;
			}
		}
	}

	public boolean isMono() {
		if (getK() == 1)
			return true;
		return false;
	}

	public double getCR() {
		return CR;
	}

	public int getK(int[] J) {
		return Math.min(2, getK());
	}

	/**
	 * Number of allele classes after merging: with four alleles and rare 2 this is 3; with no rare
	 * allele it is allele.length.
	 */
	public int getK() {
		return Math.min(getRare() + 1, allele.length);
	}

	public int getN() {
		return data.getSampleSize();
	}

	public int getVarType() {
		return vtype;
	}

	public boolean isCNP() {
		if (vtype == Genotype.CNP)
			return true;
		return false;
	}

	public double getPosition() {
		return position;
	}

	public String getID() {
		return id;
	}

	/**
	 * Tabulates merged genotype pairs with Util.table and compares each observed count with N
	 * times p squared for homozygotes or 2pq for heterozygotes.
	 */
	public double getPHWE() {
		int[][] dat = new int[2][];
		dat[0] = getF();
		dat[1] = getM();
		double[] freq = getFreq();
		int K = freq.length;
		int maxNgrid = Math.abs((K + 1) * (K + 1));

		maxNgrid = Math.min(dat[0].length, maxNgrid);
		int[][] utab = Util.table(dat, maxNgrid, false);
		double N = 0;
		for (int i = 0; i < utab.length; i++) {
			if (utab[i][0] >= 0 && utab[i][1] >= 0)
				N += utab[i][2];
		}

		double chisq = 0;
		for (int i = 0; i < utab.length; i++) {
			if (utab[i][0] >= 0 && utab[i][1] >= 0) {
				double eg = (utab[i][0] == utab[i][1] ? 1 : 2) * freq[utab[i][0]] * freq[utab[i][1]];
				// Cells with 4 or fewer observations or an expected count below 5 add nothing to
				// the statistic.
				if (utab[i][2] > 4 && eg * N >= 5) {
					chisq += Math.pow(eg * N - utab[i][2], 2) / eg / N;
				}
			}
		}
		double p = 1;
		try {
			// With K = 2 the degrees of freedom are 3 - 2 = 1; 1 minus the regularised gamma P at
			// df/2 and chisq/2 is the upper-tail chi-square probability. If that call throws, p
			// stays 1.
			p = 1 - Gamma.regularizedGammaP((K * (K + 1) / 2 - K) / 2.0, chisq / 2); // df=k*(k+1)/2-k
		} catch (MathException e) {
			e.printStackTrace();
		}
		return p;
	}

	public int[] getA() {
		return this.getF();
	}

	public int[] getB() {
		return this.getM();
	}

	public int[] getA(int[] J) {
		return this.getF(J);
	}

	public int[] getB(int[] J) {
		return this.getM(J);
	}

	public int[] getNA() {
		return na;
	}

	public int[] getNB() {
		return nb;
	}

}
