package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.App.cells;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EM for pairs of loci, Haplotype and EM4 as VisualAnalogue builds them for a highlight, and the
 * allele coordinates.
 */
class EMTest {

	static Data data;
	static ParalleleCoordinate pc;

	@BeforeAll
	static void load() throws Exception {
		data = App.example();
		pc = new ParalleleCoordinate(data, App.start());
		pc.setCoordinates();
	}

	@Test
	void linkedLociPutMassOnlyOnTheLinkedPairs(){
		// haplotypes AC and GT only, with a few missing calls
		Genotype g1 = new Genotype(data, cells("A A", 25, "A G", 50, "G G", 23, "NA", 2), "a", 1);
		Genotype g2 = new Genotype(data, cells("C C", 25, "C T", 50, "T T", 24, "NA", 1), "b", 2);
		double[][] h = new EM(g1, g2).getJointFreq();
		assertEquals(1, Util.sum(h), 1e-12);
		assertEquals(.5, h[0][0], .01);
		assertEquals(.5, h[1][1], .01);
		assertTrue(h[0][1] < 1e-3 && h[1][0] < 1e-3);
	}

	@Test
	void independentLociGiveTheProductOfTheMargins(){
		String[] a = cells("A A", 16, "A G", 32, "G G", 16), b = new String[64];
		for(int i=0; i<64; i++) b[i] = new String[]{"C C", "C T", "C T", "T T"}[i%4];
		Genotype g1 = new Genotype(data, a, "a", 1), g2 = new Genotype(data, b, "b", 2);
		double[][] h = new EM(g1, g2).getJointFreq();
		for(int i=0; i<2; i++)
			assertArrayEquals(new double[]{.25, .25}, h[i], 1e-6);
	}

	@Test
	void cnpLocusTakesTheCopyNumberPath(){
		// CNP allele A goes with G-allele A, and B with G
		CNP c = new CNP(data, cells("2 0", 25, "1 1", 50, "0 2", 25), "c", 1);
		Genotype g = new Genotype(data, cells("A A", 25, "A G", 50, "G G", 25), "g", 2);
		double[][] h = new EM(c, g).getJointFreq();
		assertEquals(1, Util.sum(h), 1e-12);
		int a = c.getAllele()[0].equals("A") ? 0 : 1;
		assertEquals(.5, h[a][0], .01);
		assertEquals(.5, h[1-a][1], .01);
	}

	@Test
	void highlightTablesComeBackToTheirMargins(){
		// a click on the ribbon between loci 0 and 1, as VisualAnalogue.makeHighWarps builds it
		int[][] sel = {{0}, {1}};
		EM hh = pc.getHaplotype(0);
		Haplotype[] high = new Haplotype[5];
		for(int left=2; left<5; left++){
			double[] m1 = pc.getHaplotype(0, left).getJointMFreq1(sel[0]), m2 = pc.getHaplotype(1, left).getJointMFreq1(sel[1]);
			high[left] = new Haplotype(data.getGenotype(left), hh, sel, m1, m2);
			double[][][] c = high[left].getJointFreq();
			double gap = Math.abs(Util.sum(m1)-Util.sum(m2))+1e-9;
			for(int k=0; k<m1.length; k++){
				assertEquals(m2[k], c[1][1][k]+c[0][1][k], 1e-12);
				assertEquals(m1[k], c[1][0][k]+c[1][1][k], gap);
			}
		}
		// and the panel between loci 3 and 4, as makeHighWefts builds it
		double[] m1 = high[3].getJointFreq()[1][1], m2 = high[4].getJointFreq()[1][1];
		double[][] f = new EM4(pc.getHaplotype(3), high[3].getJointFreq(), high[4].getJointFreq(), hh, sel).getJointFreq();
		assertArrayEquals(m2, Util.apply2(f), 1e-12);
		double[] rows = Util.apply1(f);
		for(int k=0; k<rows.length; k++)
			assertEquals(m1[k], rows[k], Math.abs(Util.sum(m1)-Util.sum(m2))+1e-9);
	}

	@Test
	void coordinatesLieBetweenZeroAndOne(){
		for(int l=0; l<data.getNumberOfLoci(); l++)
			for(double v : pc.getCoord(l))
				assertTrue(v >= 0 && v <= 1, l + ": " + v);
		// an eigenproblem of order one keeps its only vector, whatever its eigenvalue
		double[] beta = new double[1], mev = new double[1];
		Util.Dsygv1(new double[]{2}, new double[]{1}, 1, beta, 1, mev);
		assertEquals(2, mev[0], 1e-12);
		assertEquals(1, Math.abs(beta[0]), 1e-12);
	}
}
