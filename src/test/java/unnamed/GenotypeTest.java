/*
 * Builds Genotype, SNP and CNP loci from per-sample call strings against one shared Data and
 * checks their allele order, frequencies, per-sample allele codes, call rate and Hardy-Weinberg
 * p-values. Each test passes its cells straight to a constructor and reads the results back
 * through getters.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.App.cells;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Genotype, SNP and CNP built from cells as Data builds them, and their Hardy-Weinberg tests.
 */
class GenotypeTest {

	/**
	 * Loaded once before all tests and passed to every constructor, so no test may change it.
	 */
	static Data data;

	@BeforeAll
	static void load() throws Exception {
		data = App.example();
	}

	@Test
	void missingSpellingsAreMissingAndCommonAllelesComeFirst(){
		Genotype g = new Genotype(data, new String[]{"G G", "NA", "N", "NN", "-", "0 A", "A 0", "A G", "A A", "A -"}, "x", 1);
		assertArrayEquals(new String[]{"A", "G"}, g.getAllele());
		// A is counted 6 times (0 A, A 0, A G, twice in A A, A -) and G 3 times, so A is listed
		// first.
		assertArrayEquals(new double[]{6/9., 3/9.}, g.getFreq(), 1e-12);
		// 9 real alleles in 10 samples
		assertEquals(0.45, g.getCR(), 1e-12);
		// F and M index into getAllele for each sample, with -1 where missing; half-called cells
		// like "0 A" keep their known side.
		assertArrayEquals(new int[]{1, -1, -1, -1, -1, -1, 0, 0, 0, 0}, g.getF());
		assertArrayEquals(new int[]{1, -1, -1, -1, -1, 0, -1, 1, 0, -1}, g.getM());
	}

	@Test
	void allelesRarerThanCommonArePooledAsOthers(){
		// T and C are 1 in 120 alleles each, under Data's 1 %
		Genotype g = new Genotype(data, cells("A G", 30, "A A", 28, "A T", 1, "G C", 1), "x", 1);
		assertArrayEquals(new String[]{"A", "G", "others"}, g.getAllele());
		// A has 60+28-1=87 copies, counting 30 in A G, 56 in A A and 1 in A T.
		assertArrayEquals(new double[]{87/120., 31/120., 2/120.}, g.getFreq(), 1e-12);
		assertEquals(3, g.getK());
		// Sample 59 is the single G C cell, so M points at the pooled index 2.
		assertEquals(1, g.getF()[59]);
		assertEquals(2, g.getM()[59]);
	}

	@Test
	void snpCountsCodeAllelesAAndB(){
		SNP s = new SNP(data, new String[]{"0", "0", "1", "2", "NA"}, new String[]{"A", "B"}, "x", 1);
		assertArrayEquals(new String[]{"A", "B"}, s.getAllele());
		assertArrayEquals(new double[]{5/8., 3/8.}, s.getFreq(), 1e-12);
		// A count of 0, 1 or 2 codes AA, AB or BB, as F and M show.
		assertArrayEquals(new int[]{0, 0, 0, 1, -1}, s.getF());
		assertArrayEquals(new int[]{0, 0, 1, 1, -1}, s.getM());
		SNP b = new SNP(data, new String[]{"2", "2", "NA"}, new String[]{"A", "B"}, "x", 1);
		// Only B is ever called, so A drops out and B takes index 0.
		assertArrayEquals(new String[]{"B"}, b.getAllele());
		assertArrayEquals(new double[]{1}, b.getFreq(), 1e-12);
	}

	@Test
	void twoLetterSnpCallsReadEachLetter(){
		SNP s = new SNP(data, new String[]{"AG", "GG", "NN", "--", "A-", "N"}, "x", 1);
		// G appears 3 times against A's 2, so G comes first even though A is read first in AG.
		assertArrayEquals(new String[]{"G", "A"}, s.getAllele());
		assertArrayEquals(new double[]{3/5., 2/5.}, s.getFreq(), 1e-12);
		assertArrayEquals(new int[]{1, 0, -1, -1, 1, -1}, s.getF());
		assertArrayEquals(new int[]{0, 0, -1, -1, -1, -1}, s.getM());
	}

	@Test
	void cnpAllelesFromCopyCountsWithRarePairsTrimmed(){
		// haplotypes A (1,0) 0.5, B (0,1) 0.3 and AA (2,0) 0.2 in Hardy-Weinberg proportions; no
		// sample needs AB (1,1), which the totals allow
		CNP c = new CNP(data, cells("2 0", 25, "1 1", 30, "0 2", 9, "3 0", 20, "2 1", 12, "4 0", 4, "NA", 2), "x", 1);
		assertArrayEquals(new String[]{"A", "B", "AA"}, c.getAllele());
		assertArrayEquals(new double[]{.5, .3, .2}, c.getFreq(), 1e-3);
		assertEquals(1, Util.sum(c.getFreq()), 1e-12);
		assertArrayEquals(new int[]{1, 0, 2}, c.getNA());
		assertArrayEquals(new int[]{0, 1, 0}, c.getNB());
		// Two of the 102 samples are NA.
		assertEquals(100/102., c.getCR(), 1e-12);
		assertTrue(c.getPHWE() > 0.5);
		// one count per cell: B is zero and the alleles are O and A
		CNP one = new CNP(data, cells("0", 36, "1", 48, "2", 16), "y", 1);
		assertArrayEquals(new String[]{"O", "A"}, one.getAllele());
		// O has 2·36+48=120 of 200 alleles, so its frequency is 0.6.
		assertArrayEquals(new double[]{.6, .4}, one.getFreq(), 1e-6);
		// one-count cells after two-count ones keep the B alleles those need
		CNP mixed = new CNP(data, cells("1 1", 30, "0 2", 20, "2", 30), "z", 1);
		assertArrayEquals(new String[]{"A", "B"}, mixed.getAllele());
		// The lone "2" is read as two copies of A, giving A 30+60=90 and B 30+40=70.
		assertArrayEquals(new double[]{90/160., 70/160.}, mixed.getFreq(), 1e-6);
	}

	@Test
	void hardyWeinbergPValues(){
		// 25/50/25 is exactly p²/2pq/q² for p=0.5.
		assertEquals(1, new Genotype(data, cells("A A", 25, "A G", 50, "G G", 25), "x", 1).getPHWE(), 1e-12);
		// With no heterozygotes at all the data is far from equilibrium.
		assertTrue(new Genotype(data, cells("A A", 50, "G G", 50), "x", 1).getPHWE() < 1e-9);
		assertTrue(new CNP(data, cells("2 0", 50, "0 2", 50), "x", 1).getPHWE() < 1e-9);
	}
}
