/*
 * Estimates a joint frequency table for the alleles of two markers by expectation–maximization,
 * starting from the product of their single-marker frequencies. The constructor reads allele
 * counts, sample size and marginal frequencies from the two Genotype objects and builds a small
 * prior from those marginals. It then runs one of two EM loops, which fill hfreq; every getter
 * that reads hfreq relies on this having finished. setJointFreq runs when either marker is CNP,
 * and setJointFreqGG runs when neither is. The other methods expose the table, two-way collapses
 * of it, and each group's data.
 */
package unnamed;

public class EM{

	private double[][] hfreq = null; //haplotype frequency
	private Genotype g1 = null;
	private Genotype g2 = null; //available genotype data
	private double[] freq1;
	private double[] freq2;
	private int[] fatherArr1;
	private int[] fatherArr2;
	private int[] motherArr1;
	private int[] motherArr2;
	private int[] alleleA1;
	private int[] alleleA2;
	private int[] alleleB1;
	private int[] alleleB2;
	private int[] countA1;
	private int[] countA2;
	private int[] countB1;
	private int[] countB2;
	private Genotype g;
	private int N;
	private double[] w1;
	private double[] w2;
	private int K1;
	private int K2;
	private double[][] prior;

	//constructor
	public EM(Genotype g1, Genotype g2){
		this.g1 = g1;
		this.g2 = g2;

		K1 = g1.getAllele().length;
		K2 = g2.getAllele().length;
		N = g1.getN();

		freq1 = g1.getFreq();
		freq2 = g2.getFreq();
		// The prior is the outer product of the marginals scaled by 1/N², added after every EM
		// step; for example, N=100 gives each cell its marginal product times 0.0001.
		prior = Util.outer(freq1,freq2);
		Util.prod(prior, 1.0/N/N);
		//Estimate joint haplotype frequency
		if( g1.getVarType() == Genotype.CNP && g2.getVarType() == Genotype.CNP )
			setJointFreq();
		else if( g1.getVarType() == Genotype.CNP && g2.getVarType() != Genotype.CNP )
			setJointFreq();
		else if( g1.getVarType() != Genotype.CNP && g2.getVarType() == Genotype.CNP )
			setJointFreq();
		else
			setJointFreqGG();
			
	}

	/**
	 * Returns row J[0] of hfreq, the frequencies of first-marker allele J[0] with each
	 * second-marker allele; only J[0] is read.
	 */
	public double[] getJointMFreq1(int[] J){
		double[] res = new double[K2];
		Util.clear(res);
		for(int k = 0; k < K2; k++) res[k] = hfreq[J[0]][k];
		return res;
	}
	
	/**
	 * Column counterpart: returns column J[0], indexed by first-marker allele.
	 */
	public double[] getJointMFreq2(int[] J){
		double[] res = new double[K1];
		Util.clear(res);
		for(int j = 0; j < K1; j++) res[j] = hfreq[j][J[0]];
		return res;
	}
	
	/**
	 * Collapses rows into two: row 1 is row J[0], and row 0 sums all other rows per column. For
	 * K1=3 and J[0]=1, res[0][k] = hfreq[0][k] + hfreq[2][k].
	 */
	public double[][] getJointFreq1(int[] J){
		double[][] res = new double[2][K2];
		Util.clear(res);
		for(int j = 0; j < K1; j++)
		for(int k = 0; k < K2; k++)
		{
			int m = (j == J[0] ? 1 : 0);
			res[m][k] += hfreq[j][k];
		}
		return res;
	}

	/**
	 * Column counterpart of getJointFreq1: res[1][j] is hfreq[j][J[0]], and res[0][j] sums the
	 * other cells of row j.
	 */
	public double[][] getJointFreq2(int[] J){
		double[][] res = new double[2][K1];
		Util.clear(res);
		for(int j = 0; j < K1; j++)
		for(int k = 0; k < K2; k++)
		{
			int m = (k == J[0] ? 1 : 0);
			res[m][j] += hfreq[j][k];
		}
		return res;
	}

	/**
	 * Builds a 2x2 table from the pairs (J[0][i], J[1][i]), where index 1 means a cell's row, or
	 * column, equals the pair's code. Each cell is added once per pair, so with L pairs the
	 * entries sum to L times the total of hfreq.
	 */
	public double[][] getJointFreq(int[][] J){
		double[][] res = new double[2][2];
		Util.clear(res);
		for(int j = 0; j < K1; j++)
		for(int k = 0; k < K2; k++)
		for(int i = 0; i < J[0].length; i++)
		{
			if( J[0][i] == j )
				if( J[1][i] == k )
					res[1][1] += hfreq[j][k];
				else
					res[1][0] += hfreq[j][k];
			else
				if( J[1][i] == k )
					res[0][1] += hfreq[j][k];
				else
					res[0][0] += hfreq[j][k];
		}
		return res;
	}

	/**
	 * Returns the live array, so edits by the caller change this estimate.
	 */
	public double[][] getJointFreq(){
		return hfreq;
	}

	public int getNcol(){
		return K2;
	}

	public int getNrow(){
		return K1;
	}
	
	public double[] getW(int i){
		if( i == 1 ) return w1;
		else return w2;
	}
	
	/**
	 * Any i other than 1 selects group 2, here and in the group getters below.
	 */
	public int[] getM(int i){ //group i, i = 1 or 2
		if( i == 1 ) return g1.getM();
		else return g2.getM();
	}

	public int[] getF(int i){ //group i, i = 1 or 2
		if( i == 1 ) return g1.getF();
		else return g2.getF();
	}

	public int[] getA(int i){ //group i, i = 1 or 2
		if( i == 1 ) return g1.getA();
		else return g2.getA();
	}

	public int[] getB(int i){ //group i, i = 1 or 2
		if( i == 1 ) return g1.getB();
		else return g2.getB();
	}

	public int[] getNA(int i){
		if( i == 1 ) return countA1;
		else return countA2;
	}
	
	public int[] getNB(int i){
		if( i == 1 ) return countB1;
		else return countB2;
	}
	
	public Genotype getGenotype(int i){
		if( i == 1 ) return g1;
		else return g2;
	}

	public String[] getAllele(int i){
		if( i == 1 ) return g1.getAllele();
		else return g2.getAllele();
	}

	public double[] getFreq(int i){
		if( i == 1 ) return freq1;
		else return freq2;
	}

	/**
	 * In the E-step, each distinct genotype row spreads its count over the haplotype cells of
	 * every pair accepted by pGH, weighted by the current hfreq. In the M-step, the summed counts
	 * are normalized into hfreq and the prior is added. The loop stops after more than 10
	 * iterations once the log-likelihood moves by less than 1e-32, and otherwise after 10000.
	 */
	private void setJointFreq(){
		hfreq = new double[K1][K2];
		double[][] hfreq2 = new double[K1][K2];
		double[][] tmp = new double[K1][K2];
		//set initial values
		
		hfreq = Util.outer(freq1,freq2);

		fatherArr1 = alleleA1 = g1.getA();
		motherArr1 = alleleB1 = g1.getB();

		fatherArr2 = alleleA2 = g2.getA();
		motherArr2 = alleleB2 = g2.getB();

		int[][] dat = new int[4][];
		dat[0] = alleleA1;
		dat[1] = alleleB1;
		dat[2] = alleleA2;
		dat[3] = alleleB2;
		int[][] utab = Util.table(dat, Math.min(N,(K1+1)*(K1+1)*(K2+1)*(K2+1))); // distinct genotype combinations, count in column 4

		int j1,k1,j2,k2;
		double lkhd = 0;
		double lkhd0 = Double.NEGATIVE_INFINITY;

		for(int itr = 0; itr < 10000; itr++)
		{
			clear(hfreq2);
			lkhd = 0;

			for(int i = 0; i < utab.length; i++)
			{
				Util.clear(tmp);

				for(j1 = 0; j1 < K1; j1++)
				for(k1 = j1; k1 < K1; k1++)
				{
					if(!g1.pGH(utab[i][0], utab[i][1], k1 , j1)) continue;

					for(j2 = 0; j2 < K2; j2++)
					for(k2 = j2; k2 < K2; k2++)
					{
						if(!g2.pGH(utab[i][2], utab[i][3], k2 , j2)) continue;
						
						// Each phasing adds 2·p·q to both of its haplotype cells. A homozygous
						// marker leaves only one phasing, so two cells change, and a double
						// homozygote touches one cell.
						if( j1 == k1 && j2 == k2 )
						{
							tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
						} else if( j1 == k1 ) {
							tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
							tmp[j1][k2] += 2.0 * hfreq[j1][k2] * hfreq[k1][j2];
						} else if( j2 == k2 ) {
							tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][j2];
							tmp[k1][j2] += 2.0 * hfreq[k1][j2] * hfreq[j1][j2];
						} else {
							tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
							tmp[j1][k2] += 2.0 * hfreq[j1][k2] * hfreq[k1][j2];
							tmp[k1][j2] += 2.0 * hfreq[k1][j2] * hfreq[j1][k2];
							tmp[k1][k2] += 2.0 * hfreq[k1][k2] * hfreq[j1][j2];
						}
					}
				}

				double tmptot = Util.sum(tmp);
				// Rescales tmp to sum to the row's count: with a count of 3 and tmptot 0.02,
				// dividing by 0.02/3 makes the cells sum to 3.
				Util.div(tmp, tmptot / utab[i][4]);
				lkhd += Math.log(tmptot) * utab[i][4];

				Util.add(hfreq2, tmp);
			}

			// Normalizes the expected counts into hfreq; norm() then adds the prior so the next
			// E-step uses the updated estimate.
			Util.norm(hfreq2, hfreq);
			norm();

			if( itr > 10 && Math.abs(lkhd - lkhd0) < 1e-32) break;
			lkhd0 = lkhd;
		}
	}

	/**
	 * Same EM for two non-CNP markers, tabulated from the getF and getM codes.
	 */
	private void setJointFreqGG(){
		double[][] hfreq2 = new double[K1][K2];

		hfreq = Util.outer(freq1, freq2);

		int[][] dat = new int[4][];
		dat[0] = g1.getF();
		dat[1] = g1.getM();
		dat[2] = g2.getF();
		dat[3] = g2.getM();
		int[][] utab = Util.table(dat, Math.min(N,(K1+1)*(K1+1)*(K2+1)*(K2+1)),false); // distinct genotype combinations, count in column 4
		int j1,k1,j2,k2;
		double lkhd = 0;
		double lkhd0 = Double.NEGATIVE_INFINITY;

		for(int itr = 0; itr < 10000; itr++)
		{
			clear(hfreq2);
			lkhd = 0;

			for(int i = 0; i < utab.length; i++)
			{
				if(utab[i][0] < 0 || utab[i][1] < 0 || utab[i][2] < 0 || utab[i][3] < 0)
				{ // negative codes: sum over all consistent haplotype pairs
					double[][] tmp = new double[K1][K2];
					Util.clear(tmp);

					for(j1 = 0; j1 < K1; j1++)
					for(k1 = j1; k1 < K1; k1++)
					{
						if(!g1.pGH(utab[i][0], utab[i][1], k1 , j1)) continue;

						for(j2 = 0; j2 < K2; j2++)
						for(k2 = j2; k2 < K2; k2++)
						{
							if(!g2.pGH(utab[i][2], utab[i][3], k2 , j2)) continue;
							
							if( j1 == k1 && j2 == k2 )
							{
								tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
							} else if( j1 == k1 ) {
								tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
								tmp[j1][k2] += 2.0 * hfreq[j1][k2] * hfreq[k1][j2];
							} else if( j2 == k2 ) {
								tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][j2];
								tmp[k1][j2] += 2.0 * hfreq[k1][j2] * hfreq[j1][j2];
							} else {
								tmp[j1][j2] += 2.0 * hfreq[j1][j2] * hfreq[k1][k2];
								tmp[j1][k2] += 2.0 * hfreq[j1][k2] * hfreq[k1][j2];
								tmp[k1][j2] += 2.0 * hfreq[k1][j2] * hfreq[j1][k2];
								tmp[k1][k2] += 2.0 * hfreq[k1][k2] * hfreq[j1][j2];
							}
						}
					}

					double tmptot = Util.sum(tmp);
					// Dividing by tmptot/2/count makes this row contribute twice its count, one
					// share per haplotype, which matches every case of the phased branch below.
					Util.div(tmp, tmptot / 2 / utab[i][4]);
					lkhd += Math.log(tmptot) * utab[i][4];

					Util.add(hfreq2, tmp);

				} else {
					// With all four codes known, only two phasings remain: tmp[0] pairs the F
					// codes together and the M codes together, and tmp[1] crosses them.
					j1 = utab[i][0];
					j2 = utab[i][2];
					k1 = utab[i][1];
					k2 = utab[i][3];
					double[] tmp = new double[2];
					tmp[0] = hfreq[j1][j2] * hfreq[k1][k2];
					tmp[1] = hfreq[j1][k2] * hfreq[k1][j2];

					double tmptot = tmp[0] + tmp[1];
					lkhd += Math.log(tmptot) * utab[i][4];

					// For codes 0,1,0,1 with count 7, where hfreq[0][0]=0.4, [1][1]=0.3,
					// [0][1]=0.2 and [1][0]=0.1: tmp is 0.12 and 0.02, the total is 0.14, and the
					// rescaled values are 6 and 1. The four cells then gain 6, 1, 1 and 6, which
					// sum to 14.
					tmp[0] /= (tmptot / utab[i][4]);
					tmp[1] /= (tmptot / utab[i][4]);
					
					// A homozygous marker fixes the haplotypes, so the raw counts are added
					// without tmp.
					if( j1 == k1 && j2 == k2 ){
						hfreq2[j1][j2] += 2 * utab[i][4];
					} else if( j1 == k1 ){
						hfreq2[j1][j2] += utab[i][4]; 
						hfreq2[j1][k2] += utab[i][4];
					} else if( j2 == k2 ){
						hfreq2[j1][j2] += utab[i][4];
						hfreq2[k1][j2] += utab[i][4];
					} else {
						hfreq2[j1][j2] += tmp[0];
						hfreq2[j1][k2] += tmp[1];
						hfreq2[k1][j2] += tmp[1];
						hfreq2[k1][k2] += tmp[0];
					}
				}
			}

			Util.norm(hfreq2, hfreq);
			norm();

			if(itr > 10 && Math.abs(lkhd - lkhd0) < 1e-32) break;
			lkhd0 = lkhd;
		}
	}


	/**
	 * Adds the prior, then normalizes hfreq in place, so a cell with no expected count still gets
	 * weight from the marginals.
	 */
	private void norm(){
		Util.add(hfreq,prior);
		Util.norm(hfreq);
	}

	/**
	 * Prints the second-marker alleles as a header, then one row of hfreq per first-marker allele,
	 * labelled with that allele.
	 */
	public void print(){

		Util.print(g2.getAllele(),"  ");
		for(int i = 0; i < K1; i++)
			Util.print(hfreq[i],g1.getAllele()[i]);

		System.out.println();
	}

	/**
	 * Zeroes m in place; every row is cleared only up to m[0].length.
	 */
	private void clear(double [][] m){
		for(int i = 0; i < m.length; i++)
			for( int j = 0; j < m[0].length; j++ ) 
				m[i][j] = 0;
	}

}
