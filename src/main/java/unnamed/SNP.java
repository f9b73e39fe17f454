/*
 * Builds a two-allele genotype from one of two encodings, filling the per-sample allele arrays f
 * and m. It then sets the allele list and freq, calls setFreq, sorts freq together with the
 * alleles through Util.bsort, and finishes with setDataMat.
 */
package unnamed;

/**
 * Variable 	Description
 * vtype		: variant type (1=snp)
 * fi			: father's index
 * mi			: mother's index
 * f	 		: father's alleles
 * m	 		: mother's alleles
 * allele 		: list of alleles
 */

public class SNP extends Genotype {
    public SNP(Data data, String[] fm, String[] allele, String id, double position) {
        super(data, id, position);
        vtype = Genotype.SNP;

        f = new String[fm.length];
        m = new String[fm.length];
        // gf counts samples coded 0, 1 and 2; any other code becomes NA and is not counted.
        int[] gf = new int[3];
        for (int i=0; i<fm.length; i++) {
            if (fm[i].equals("0")) {
                f[i] = m[i] = allele[0];
                gf[0]++;
            }
            else if (fm[i].equals("1")) {
                f[i] = allele[0];
                m[i] = allele[1];
                gf[1]++;
            }
            else if (fm[i].equals("2")) {
                f[i] = m[i] = allele[1];
                gf[2]++;
            }
            else {
                f[i] = m[i] = "NA";
            }
        }

        fi = new int[f.length];
        mi = new int[m.length];

        // If no sample has a 0 or 1 code, only the second allele is present and the list shrinks
        // to it alone; the next branch handles the first allele likewise.
        if (gf[0] + gf[1] == 0) {
            this.allele = new String[1];
            this.allele[0] = allele[1];
        }
        else if (gf[1] + gf[2] == 0) {
            this.allele = new String[1];
            this.allele[0] = allele[0];
        }
        else {
            this.allele = allele;
        }
        freq = new double[this.allele.length];

        setFreq();
        Util.bsort(freq, this.allele);

        setDataMat();
    }

    public SNP(Data data, String[] fm, String id, double position) {
        super(data, id, position);
        vtype = Genotype.SNP;

        f = new String[fm.length];
        m = new String[fm.length];
        for (int i=0; i<fm.length; i++) {
            if (fm[i].equals("N") || fm[i].equals("NN") || fm[i].equals("") || fm[i].equals("NA") || fm[i].equals("-")) {
                f[i] = "NA";
                m[i] = "NA";
            }
            else {
                // Splitting on the empty string yields single characters, so "AG" gives father A
                // and mother G.
                String[] tmp = fm[i].split("");
                if (tmp[0].equals("N") || tmp[0].equals("") || tmp[0].equals("NA") || tmp[0].equals("-")) {
                    tmp[0] = "NA";
                }
                if (tmp[1].equals("N") || tmp[1].equals("") || tmp[1].equals("NA") || tmp[1].equals("-")) {
                    tmp[1] = "NA";
                }
                f[i] = tmp[0];
                m[i] = tmp[1];
            }
        }

        fi = new int[f.length];
        mi = new int[m.length];

        // Here the allele list comes from the distinct values in f and m rather than from a given
        // pair.
        allele = Util.unique(f, m);

        freq = new double[allele.length];

        setFreq();
        Util.bsort(freq, allele);

        setDataMat();
    }
}
