/*
 * Computes one coordinate per allele of every locus. The constructor fits an EM object for each
 * locus pair i<j, stores it in the upper triangle of haplotypes and advances the progress bar.
 * setCoordinates then combines the per-locus allele frequencies and those pairs' joint frequencies
 * into two matrices and solves a generalized eigenproblem through Util.Dsygv1. It then rescales
 * each locus's slice of the eigenvector to the range 0 to 1. getCoord reads those values, so it
 * returns data only after setCoordinates has run.
 */
package unnamed;

public class ParalleleCoordinate {
    private double[][]  locationAndScale;
    private Data        data;
    private Disentangler ds;
    private EM[][] haplotypes;

    public double[] getCoord(int i) {
        return(locationAndScale[i]);
    }
    public ParalleleCoordinate(Data data, Disentangler ds) {

        this.data = data;
        this.ds = ds;

        // tot is the number of locus pairs; with 4 loci it is 6 and the bar takes 20, 31, 43, 55,
        // 66, 78. With one locus tot is 0, but the loop body never runs, so there is no division.
        int tot = (data.getNumberOfLoci()-1)*data.getNumberOfLoci()/2;
        int l=0;
        this.haplotypes = new EM[data.getNumberOfLoci()][data.getNumberOfLoci()];
        for (int i=0; i<data.getNumberOfLoci()-1; i++) {
            for (int j=i+1; j<data.getNumberOfLoci(); j++) {
                ds.setProgressBarValue(70*l/tot+20);
                haplotypes[i][j] = new EM(data.getGenotype(i), data.getGenotype(j));
                l++;
            }

        }

    }

    public EM getHaplotype(int i) {
        return(haplotypes[i][i+1]);
    }

    /**
     * Pairs are stored only under the smaller index first, so the indices are swapped when needed.
     */
    public EM getHaplotype(int i, int j) {
        if (i < j) {
            return(haplotypes[i][j]);
        }
        else {
            return(haplotypes[j][i]);
        }
    }


    public void setCoordinates() throws Exception {
        int         L = data.getNumberOfLoci();
        double[][]  freqs = new double[L][];
        int         Q = 0;
        // pp holds each locus's allele count and q the offset of its first row in the matrices.
        int[]       pp = new int[L];
        int[]       q = new int[L+1];

        locationAndScale = new double[L][];
        double[]    range = new double[2];

        Genotype[] genotypes = data.getGenotypes();
        for (int i=0; i<L; i++) {
            freqs[i] = genotypes[i].getFreq();

            pp[i] = freqs[i].length;
            q[i+1] = pp[i];
            locationAndScale[i] = new double[pp[i]];
            Q += pp[i];
        }

        q[0] = 0;
        // Turns the counts into running offsets; pp {2,3} gives q {0,2,5} and Q 5.
        for (int i=0; i<L; i++) {
            q[i+1] = q[i] + q[i+1];
        }

        // Both matrices are Q by Q and laid out column by column, so row r, column c sits at r +
        // c*Q.
        double[] A = new double[Q*Q];
        double[] B = new double[Q*Q];

        double lambda = 0.5;

        for (int i=0; i<L; i++) {
            // Only blocks with j >= i are filled; blocks below the diagonal stay 0.
            for (int j=i; j<L; j++) {
                if (j == i) {
                    for (int k=0; k<pp[i]; k++) {
                        for (int l=0; l<pp[i]; l++) {
                            // Within one locus this is the covariance of allele indicators, p_k
                            // minus p_k*p_l, and p_k*(1-p_k) on the diagonal.
                            A[q[i] + k + (q[i] +l)*Q] = (k==l?freqs[i][k]:0) - freqs[i][k]*freqs[i][l];
                            B[q[i] + k + (q[i] +l)*Q] = (k==l?freqs[i][k]*1.5:0) - freqs[i][k]*freqs[i][l];
                            // lambda/pp added to B's diagonal keeps that matrix away from
                            // singular.
                            B[q[i] + k + (q[i] +l)*Q] += (k==l?lambda/pp[i]:0);
                        }
                    }
                }
                else {
                    for (int k=0; k<pp[i]; k++) {
                        for (int l=0; l<pp[j]; l++) {
                            // Between loci the covariance uses the pair's joint frequency minus
                            // the product of marginals; B has no cross-locus terms.
                            A[q[i] + k + (q[j] +l)*Q] = haplotypes[i][j].getJointFreq()[k][l] - freqs[i][k]*freqs[j][l];
                            B[q[i] + k + (q[j] +l)*Q] = 0;
                        }
                    }
                }
            }
        }
        // Generalized symmetric eigenproblem A*beta = mu*B*beta; mev receives the eigenvalues.
        double[] beta = new double[Q];
        double[] mev = new double[Q];
        Util.Dsygv1(A, B, Q, beta, 1, mev);
        Util.print(mev);
        for (int k=0; k<L; k++) {
            for (int i=0; i<pp[k]; i++)
                this.locationAndScale[k][i] = beta[q[k]+i];

            // Each locus is scaled by its own extremes, so its coordinates run from 0 to 1; a
            // locus whose alleles all sit at one point gets 0.
            range[1] = Double.NEGATIVE_INFINITY;
            range[0] = Double.POSITIVE_INFINITY;
            for (int i=0; i<locationAndScale[k].length; i++) {
                range[0] = Math.min(range[0], locationAndScale[k][i]);
                range[1] = Math.max(range[1], locationAndScale[k][i]);
            }
            for (int i=0; i<locationAndScale[k].length; i++) {
                locationAndScale[k][i] = range[1] > range[0] ? (locationAndScale[k][i]-range[0])/(range[1]-range[0]) : 0;
            }
        }
    }
}
