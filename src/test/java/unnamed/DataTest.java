/*
 * Writes small tables into a temporary directory, builds Data from them and reads the kept loci
 * back through getGenotype; each test checks what Data keeps, drops or refuses for one kind of
 * input.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data: the table reader, the ID column, position order and the locus filter.
 */
class DataTest {

	/**
	 * JUnit gives each test a new empty directory, so the t.txt and t.info of one test never reach
	 * another.
	 */
	@TempDir
	File tmp;

	/**
	 * IDs of the kept loci in Data's own order, after its filtering and sorting.
	 */
	static String[] ids(Data data){
		String[] ids = new String[data.getNumberOfLoci()];
		for(int i=0; i<ids.length; i++) ids[i] = data.getGenotype(i).getID();
		return ids;
	}

	@Test
	void readerSkipsCommentsKeepsQuotedFieldsAndFindsTheIdColumn() throws Exception {
		StringBuilder t = new StringBuilder("# made by hand\nID\tlocA\t\"loc\tB\"\n");
		for(int i=0; i<40; i++){
			// Sample IDs are quoted and hold a tab; locA cycles four genotypes ten times each, so
			// A and G count 40 each, giving .5 and .5.
			t.append("\"S\t" + i + "\"\t" + new String[]{"A A", "A G", "\"G A\"", "G G"}[i%4] + "\t" + new String[]{"C C", "C T", "T T", "C T"}[i%4] + "\n");
			if(i == 20) t.append("# a comment between rows\n");
		}
		File table = new File(tmp, "t.txt");
		Files.writeString(table.toPath(), t);
		// No t.info is written here, and this constructor takes no type argument.
		Data data = new Data(table, new File(tmp, "t.info"), App.start());
		assertEquals(40, data.getSampleSize());
		assertArrayEquals(new String[]{"locA", "loc\tB"}, ids(data));
		assertArrayEquals(new double[]{.5, .5}, data.getGenotype(0).getFreq(), 1e-12);
		assertEquals(1, data.getGenotype(0).getCR(), 1e-12);
	}

	@Test
	void lociComeInPositionOrderAndMonomorphicOrOutOfHweAreDropped() throws Exception {
		StringBuilder t = new StringBuilder();
		// Columns map in order to late, mono, nohet and early: mono is always G G, and nohet
		// alternates A A and G G with no heterozygote.
		for(int i=0; i<60; i++)
			t.append("S" + i + "\t" + new String[]{"C C", "C T", "T C", "T T"}[i/4%4] + "\tG G\t" + (i%2 == 0 ? "A A" : "G G")
					+ "\t" + new String[]{"A A", "A G", "G A", "G G"}[i%4] + "\n");
		File table = new File(tmp, "t.txt"), info = new File(tmp, "t.info");
		Files.writeString(table.toPath(), t);
		Files.writeString(info.toPath(), "late\t900\tGENERAL\nmono\t500\tGENERAL\nnohet\t300\tGENERAL\nearly\t100\tGENERAL\n");
		Data data = new Data(table, info, App.start(), Data.TXT);
		assertArrayEquals(new String[]{"early", "late"}, ids(data));
		assertEquals(100, data.getGenotype(0).getPosition());
		assertArrayEquals(new String[]{"A", "G"}, data.getGenotype(0).getAllele());
	}

	@Test
	void columnsWithNoLocusAreDroppedAndLongRowsRefused() throws Exception {
		StringBuilder t = new StringBuilder();
		// Only the first column holds genotypes; the others carry a number, NN and a three-letter
		// call, which the info marks PHENOTYPE and SNP.
		for(int i=0; i<40; i++)
			t.append("S" + i + "\t" + new String[]{"A A", "A G", "G A", "G G"}[i%4] + "\t" + (i%3) + "\tNN\tAGT\n");
		File table = new File(tmp, "t.txt"), info = new File(tmp, "t.info");
		Files.writeString(table.toPath(), t);
		Files.writeString(info.toPath(), "g\t1\tGENERAL\nph\t2\tPHENOTYPE\nnone\t3\tSNP\nlong\t4\tSNP\n");
		assertArrayEquals(new String[]{"g"}, ids(new Data(table, info, App.start(), Data.TXT)));
		// a last row with a field more than the first would be cut silently
		Files.writeString(table.toPath(), t + "S40\tA A\t0\tNN\tAGT\tA\n");
		// The constructor must throw on the longer row.
		assertThrows(IllegalArgumentException.class, () -> new Data(table, info, App.start(), Data.TXT));
	}
}
