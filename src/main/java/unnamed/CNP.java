/*
 * Reads per-sample copy-number calls as "A B" count pairs, builds every candidate per-haplotype
 * state (i A copies, j B copies) that the observed ranges allow, and estimates state frequencies
 * by an EM loop. The constructor records ranges and call rate, enumerates states, runs setFreq,
 * reorders the parallel arrays by frequency and trims rare states. pGH decides whether two states
 * add up to an observed genotype, and both setFreq and getPHWE rely on it.
 */
package unnamed;

import org.apache.commons.math.MathException;
import org.apache.commons.math.special.Gamma;

public class CNP extends Genotype{
	public CNP(Data data, String[] fm, String id, double position){
		super(data, id, position);
		vtype = Genotype.CNP;
		a = new int[fm.length];
		b = new int[fm.length];
		// Minimums start high and maximums low, so the first real count replaces both.
		int[] ra = new int[]{100, 0},
			  rb = new int[]{100, 0},
			  rr = new int[]{100, 0},
			  ab = new int[]{100, -100};
		for(int i=0; i<fm.length; i++)
			if(fm[i].equals("NA") || fm[i].equals("") || fm[i].equals("NN"))
				a[i] = b[i] = -1;
			else{
				String[] tmp = fm[i].split(" ");
				if(tmp[0].equals("NA") || tmp[0].equals("N") || tmp[0].equals("-") || tmp[0].equals(""))
					a[i] = -1;
				else{
					// CR counts non-missing tokens; dividing by two per sample later turns it into
					// a call rate between 0 and 1.
					CR ++;
					a[i] = Integer.valueOf(tmp[0]);
					if(ra[0] > a[i]) ra[0] = a[i];
					if(ra[1] < a[i]) ra[1] = a[i];
				}
				if(tmp.length > 1){
					if(tmp[1].equals("NA") || tmp[1].equals("N") || tmp[1].equals("") || tmp[1].equals("-"))
						b[i] = -1;
					else{
						CR ++;
						b[i] = Integer.valueOf(tmp[1]);
						if(rb[0] > b[i]) rb[0] = b[i];
						if(rb[1] < b[i]) rb[1] = b[i];
					}
				}
				else{
					// A single token means no B count, so B is taken as zero, which lowers only
					// the B minimum.
					b[i] = 0;
					rb[0] = 0;
				}
				// ranges of a+b and a-b
				if(a[i] >= 0 && b[i] >= 0){
					if(rr[0] > a[i]+b[i]) rr[0] = a[i]+b[i];
					if(rr[1] < a[i]+b[i]) rr[1] = a[i]+b[i];
				}
				if(a[i] >= 0 && b[i] >= 0){
					if(ab[0] > a[i]-b[i]) ab[0] = a[i]-b[i];
					if(ab[1] < a[i]-b[i]) ab[1] = a[i]-b[i];
				}
			}
		CR /= 2.*fm.length;
		// Each sample total is the sum of two haplotypes, so the bounds are halved with the top
		// rounded up: an A range of 1 to 5 gives 0 to 3. The difference bounds widen instead, so
		// -3 to 2 becomes -2 to 2.
		rb[0] /= 2; rb[1] = (rb[1]+1)/2;
		ra[0] /= 2; ra[1] = (ra[1]+1)/2;
		rr[0] /= 2; rr[1] = (rr[1]+1)/2;
		ab[0] = (ab[0]-1)/2; ab[1] = (ab[1]+2)/2;
		int m = 0;
		// The first pass only counts the states that meet all bounds so the arrays can be sized;
		// the second pass fills them in the same order.
		for(int i=ra[0]; i<=ra[1]; i++)
			for(int j=rb[0]; j<=rb[1]; j++)
				if(i+j >= rr[0] && i+j <= rr[1] && i-j >= ab[0] && i-j <= ab[1])
					m ++;
		na = new int[m];
		nb = new int[m];
		allele = new String[m];
		// ord starts as the identity and records how sorting freq permutes the states, so allele,
		// na and nb stay aligned.
		int[] ord = new int[m];
		for(int i=0; i<m; i++) ord[i] = i;
		m = 0;
		for(int i=ra[0]; i<=ra[1]; i++)
			for(int j=rb[0]; j<=rb[1]; j++)
				if(i+j >= rr[0] && i+j <= rr[1] && i-j >= ab[0] && i-j <= ab[1]){
					na[m] = i;
					nb[m] = j;
					allele[m] = Util.repeat("A", i)+Util.repeat("B", j);
					if(allele[m].equals("")) allele[m] = "O";
					m ++;
				}			
		setFreq();
		Util.bsort(freq, ord);
		Util.order(allele, ord);
		Util.order(na, ord);
		Util.order(nb, ord);
		// trim keeps the first M entries, where M is the number of frequencies above the
		// threshold, then renormalizes.
		trim(1.e-12);
	}
	@Override
	public boolean pGH(int an, int bn, int k, int j, int[] f){		
		return pGH(an, bn, k, j);
	}	
	@Override
	public boolean pGH(int an, int bn, int k, int j){		
		// A negative observed count is a missing call and matches any pair.
		int an2 = na[j]+na[k];
		int bn2 = nb[j]+nb[k];
		if((an2 == an || an < 0) && (bn2 == bn || bn < 0))
			return true;
		return false;
	}
	@Override
	public int[] getA(){
		return a;
	}
	@Override
	public int[] getB(){
		return b;
	}	
	@Override
	public int[] getA(int[] f){
		return a;
	}
	@Override
	public int[] getB(int[] f){
		return b;
	}
	@Override
	public int getK(){
		return allele.length;
	}
	@Override
	public int getK(int[] f){
		return allele.length;
	}

	private int M = 0;
	@Override
	public int[] getNA(){
		return na;
	}
	@Override
	public int[] getNB(){
		return nb;
	}
	private void trim(double th){
		for(int i=0; i<allele.length; i++)
			if(freq[i] > th) M ++;
		double[] freq1 = new double[M];
		String[] allele1 = new String[M];
		int[] na1 = new int[M], nb1 = new int[M];
		for(int i=0; i<M; i++){
			allele1[i] = allele[i];
			freq1[i] = freq[i];
			na1[i] = na[i];
			nb1[i] = nb[i];
		}
		Util.norm(freq1);
		allele = allele1;
		freq = freq1;
		na = na1;
		nb = nb1;
	}
	@Override
	public double[] getFreq(){
		return freq;
	}
	@Override
	public String[] getAllele(){
		return this.allele;
	}
	@Override
	public String[] getAllele(int[] f){
		// Only the state at index f[0] keeps its label, and every other state shows "*".
		String[] ca = new String[allele.length];
		for(int i=0; i<allele.length; i++){
			if(i == f[0])
				ca[i] = allele[i];
			else
				ca[i] = "*";
		}
		return ca;
	}
	@Override
	protected void setFreq(){
		int J = na.length;
		// Each utab row holds a distinct observed (A, B) pair and its sample count in column 2.
		int[][] utab = Util.table(new int[][]{a, b}, (J+1)*(J+1));
		freq = new double[J];
		double[] freq2 = new double[J];
		double tmptot, tmp[] = new double[J];
		for(int i=0; i<J; i++)
			freq[i] = 1./J;
		double lkhd = 0, lkhd0 = Double.NEGATIVE_INFINITY;
		for(int itr=0; itr < 10000; itr++){
			Util.clear(freq2);
			lkhd = 0;
			for(int i=0; i<utab.length; i++){
				Util.clear(tmp);
				for(int j=0; j<J; j++)
					for(int k=j; k<J; k++){
						if(pGH(utab[i][0], utab[i][1], k, j)){
							// A homozygous pair carries two copies of j with weight f_j squared,
							// and a heterozygous pair carries one copy of each with weight 2 f_j
							// f_k, so both cases add 2 f_j f_k.
							if(j == k)
								tmp[j] += 2.*freq[j]*freq[k];
							else{
								tmp[j] += 2.*freq[j]*freq[k];
								tmp[k] += 2.*freq[j]*freq[k];
							}
						}
					}
				tmptot = Util.sum(tmp);
				// Rescaling makes tmp sum to this genotype's sample count before it is added to
				// the totals.
				Util.div(tmp, tmptot/utab[i][2]);
				lkhd += Math.log(tmptot)*utab[i][2];
				Util.add(freq2, tmp);
			}
			Util.norm(freq2, freq);
			// The loop stops once the likelihood stops changing after at least 11 rounds, or after
			// 10000 rounds.
			if(itr > 10 && Math.abs(lkhd-lkhd0)<1.e-32) break;
			lkhd0 = lkhd;
		}
		Util.print(freq);
	}
	@Override
	public double getPHWE(){
		int j, k, L, K;
		int[][] dat = new int[2][];
		int[][] utab, tot;
		double[] freq;
		dat[0] = this.getA();
		dat[1] = this.getB();
		freq = this.getFreq();
		K = freq.length;
		utab = Util.table(dat, Math.min(dat[0].length, Math.abs((K+1)*(K+1))), true);
		// tot lists the A and B totals of every unordered state pair, and the number of distinct
		// totals, L, minus K gives the degrees of freedom.
		tot = new int[2][K*(K+1)/2];
		int l = 0;
		for(j=0; j<K; j++)
			for(k=j; k<K; k++, l++){
				tot[0][l] = getNA()[j]+getNA()[k];
				tot[1][l] = getNB()[j]+getNB()[k];
			}
		L = Util.table(tot, K*(K+1)/2, true).length;
		double N = 0;
		for(int i=0; i<utab.length; i++)
			if(utab[i][0] >= 0 && utab[i][1] >= 0)
				N += utab[i][2];
		double chisq = 0;
		for(int i=0; i<utab.length; i++){
			if(utab[i][0] >= 0 && utab[i][1] >= 0){
				double eg = 0;
				for(int j1=0; j1<K; j1++)
					for(int k1=j1; k1<K; k1++)
						if(pGH(utab[i][0], utab[i][1], k1, j1)){
							// eg is the Hardy-Weinberg probability of this genotype, summed over
							// every state pair that produces it.
							eg += (j1==k1?1.:2.)*freq[j1]*freq[k1];
						}
				if(utab[i][2] > 4 && eg*N >= 5) // only cells with enough counts enter the statistic
					chisq += Math.pow(eg*N-utab[i][2], 2)/eg/N;
			}
		}
		double p = 1;
		try{ 
			// This is the upper tail of a chi-square with (L-K) degrees of freedom. If the gamma
			// call fails, p stays 1.
			p = 1. - Gamma.regularizedGammaP((L-K)/2., chisq/2.);
		}catch(MathException e){
			e.printStackTrace();
		}
		return p;
	}
}
