package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JPanel;

public class Data {
	public static int PED = 1, TXT = 2, TSV = TXT, CSV = 3;
	private JPanel dis = null;
	private File file = null, info = null;
	private Disentangler ds;
	private int n = 0, p = 0;
	private String[][] body, attr;
	private String[] rs_id;
	private double[] posi;
	private int[] vtype;
	private int chromosome;
	private Genotype[] genotypes = null;
	private double pcommon = 0.01;
	public File getFile(){
		return file;
	}
	public Data(File dataFile, File info, Disentangler ds, int ft){
		this.file = dataFile;
		this.info = info;
		this.ds = ds;
		System.out.println(file.getAbsolutePath());
		System.out.println(info.getAbsolutePath());
		// setAttrib fills n, p, body and the locus attributes that setData reads, and removeMono
		// needs the genotypes.
		setAttrib(ft);
		setData(ft);
		removeMono();
	}
	public Data(File dataFile, File info, Disentangler ds){
		this.file = dataFile;
		this.info = info;
		this.ds = ds;
		setAttrib(TXT);
		setData();
		removeMono();
	}
	public double getCommon(){
		return pcommon;
	}
	public int getNumberOfParallelCoordinates(){
		return 1;
	}
	public void setData(){
		setData(TXT);
	}
	public void setData(int ft){
		int[] ord = new int[p];
		for(int i=0; i<p; i++) ord[i] = i;
		Util.print(posi);		
		double[] ptemp = new double[p];
		Util.copy(posi, ptemp);
		// Sorting a copy leaves posi in input order while ord lists loci by position, so genotypes
		// come out sorted by position.
		Util.bsort2(ptemp, ord);
		Util.print(ord, "ord=");
		// body holds columns, and the first body.length-p of them are not loci. After setAttrib
		// drops an ID column, geta is 1.
		int geta = body.length-p;
		if(ft == TXT || ft == TSV || ft == PED){
			genotypes = new Genotype[p];
			for(int i=0; i<p; i++){
				if(vtype[ord[i]] == Genotype.GENERAL)
					genotypes[i] = new Genotype(this, body[geta+ord[i]], rs_id[ord[i]], posi[ord[i]]);
				else if(vtype[ord[i]] == Genotype.SNP){
					// The width of the longest non-missing call picks the SNP form: two characters
					// per genotype, or one with alleles named A and B.
					int nchar = 0;
					for(int k=0; k<n; k++)
						if(!body[geta+ord[i]][k].equals("NA") && !body[geta+ord[i]][k].equals("NN") && !body[geta+ord[i]][k].equals("--"))
						nchar = Math.max(nchar, body[geta+ord[i]][k].length());
					
					if(nchar == 2){
						genotypes[i] = new SNP(this, body[geta+ord[i]], rs_id[ord[i]], posi[ord[i]]);
					}else if(nchar == 1){
						String[] allele = new String[]{"A", "B"};
						genotypes[i] = new SNP(this, body[geta+ord[i]], allele, rs_id[ord[i]], posi[ord[i]]);
					}
				}else if(vtype[ord[i]] == Genotype.CNP){
					genotypes[i] = new CNP(this, body[geta+ord[i]], rs_id[ord[i]], posi[ord[i]]);
				}
				// Progress runs 0-10 while reading and 10-19 while building loci.
				ds.setProgressBarValue(10*i/p+10);
			}
		}
	}
	public void setAttrib(int ft){
		if(!info.exists()){
			String[][][] tmp = readFile(file, true, "\t");
			body = tmp[1];
			rs_id = tmp[0][0];
			p = body.length;
			n = body[0].length;
			// If every value in the first column is distinct, that column is taken as sample IDs,
			// no longer counts as a locus, and its name is dropped from rs_id.
			if(Util.unique(body[0]).length == body[0].length){
				p --;
				for(int i=0; i<p; i++)
					rs_id[i] = rs_id[i+1];
			}
			vtype = new int[p];
			posi = new double[p];
			for(int i=0; i<p; i++){
				posi[i] = i;
				vtype[i] = Genotype.GENERAL;
			}
			return;
		}
		System.out.println("Data.java: info file");
		body = readFile(file, false, "\t")[1];
		n = body[0].length;
		attr = readFile(info, false, "\t")[1];
		rs_id = attr[0];
		p = rs_id.length;
		if(attr.length > 1){
			rs_id = attr[0];
			posi = new double[p];
			vtype = new int[p];
			for(int i=0; i<p; i++){
				posi[i] = Double.valueOf(attr[1][i]);
				// The info file has one row per locus: id, position and an optional type. An
				// unrecognized type keeps GENERAL.
				if(attr.length > 2){
					if(attr[2][i].equals("NA") || attr[2][i].equals("GENERAL"))
						vtype[i] = Genotype.GENERAL;
					else if(attr[2][i].equals("CNP"))
						vtype[i] = Genotype.CNP;
					else if(attr[2][i].equals("SNP"))
						vtype[i] = Genotype.SNP;
					else if(attr[2][i].equals("PHENOTYPE"))
						vtype[i] = Genotype.PHENOTYPE;
				}
				else
					vtype[i] = Genotype.GENERAL;
			}
		}
	}
	public JPanel getDisentangler(){
		return dis;
	}
	public Genotype[] getGenotypes(){
		return this.genotypes;
	}
	public Genotype getGenotype(int i) {
		return this.genotypes[i];
	}
	public int getNumberOfLoci() {
		return this.genotypes.length;
	}
	public int getSampleSize(){
		return n;
	}
	/**
	 * A locus is kept only if it was built, has calls, its first frequency is under 0.95 and its
	 * HWE p-value exceeds 1e-6. setData builds none for a PHENOTYPE column or a SNP column whose
	 * calls are all missing or longer than two characters. Both passes run the same test, so
	 * getPHWE runs twice per locus.
	 */
	private void removeMono(){
		int n = 0;
		for(int i=0; i<genotypes.length; i++)
			if(genotypes[i] != null && genotypes[i].getCR() > 0 && genotypes[i].getFreq()[0] < .95 && genotypes[i].getPHWE() > 1.e-6)
				n ++;
		Genotype[] newgen = new Genotype[n];
		n = 0;
		for(int i=0; i<genotypes.length; i++)
			if(genotypes[i] != null && genotypes[i].getCR() > 0 && genotypes[i].getFreq()[0] < .95 && genotypes[i].getPHWE() > 1.e-6)
				newgen[n ++] = genotypes[i];
		genotypes = newgen;
	}
	
	/**
	 * Reads the file twice. The first pass counts fields in the first non-comment line and counts
	 * non-comment lines, and the second fills body indexed [column][row]. Lines starting with #
	 * are skipped, and separators inside double quotes do not split. A file that cannot be read, or
	 * a row with more fields than the first line, throws IllegalArgumentException.
	 */
	private String[][][] readFile(File file, boolean hasHeader, String separator){
		String header[];
		String[][] body;
		String[][][] res;
		
		int n = 0, p = 0;
		try(FileReader input = new FileReader(file); BufferedReader bufRead = new BufferedReader(input)){
			String line;
			n = 0;
			do{
				line = bufRead.readLine();
			}while(line.startsWith("#"));
			p = 0;
			boolean flag = false;
			for(int i=0; i<line.length()-1; i++){
				if(line.charAt(i) == '"') flag = !flag;
				if(!flag){
					if(line.substring(i, i+separator.length()).equals(separator))
						p ++;
				}
			}
			p ++;
			// The header line is not a data row.
			if(hasHeader) n = -1;
			while(line != null){
				if(!line.startsWith("#")) n ++;
				line = bufRead.readLine();
			}
			bufRead.close();
		}catch(Exception e){
			// An unreadable file, or one with no line but comments, gives no table.
			throw new IllegalArgumentException(file.getName()+": cannot be read as a table", e);
		}
			
		header = new String[p];
		body = new String[p][n];
		int N = n;
		int start;
		try(FileReader input = new FileReader(file); BufferedReader bufRead = new BufferedReader(input)){
			String line;
			n = 0;
			do{
				// Appending the separator terminates the last field.
				line = bufRead.readLine()+separator;				
			}while(line.startsWith("#"));
			if(!hasHeader) n ++;
			start = p = 0;
			boolean flag = false;
			for(int i=0; i<line.length(); i++){
				if(line.charAt(i) == '"') flag = !flag;
				if(!flag){
					if(line.substring(i, i+separator.length()).equals(separator)){ 
						if(hasHeader){
							header[p] = Util.trim(line.substring(start, i));
							// Blank header names become V plus the column index.
							if(header[p].equals(""))
								header[p] = "V"+p;
						}else{
							header[p] = "V"+p;
							body[p][0] = Util.trim(line.substring(start, i));
							if(body[p][0].equals("")) 
								body[p][0] = "NA";
						}
						p ++;						
						start = i+1;
					}
				}
			}
			while((line = bufRead.readLine()) != null){
				if(!line.startsWith("#")){
					// An empty line ends the data.
					if(line.equals("")) break;
					line += separator;
					start = p = 0;
					flag = false;
					for(int i=0; i<line.length(); i++){
						if(line.charAt(i) == '"') flag = !flag;	
						if(!flag){
							// Only one character is compared here, so the separator must be a
							// single character.
							if(line.substring(i, i+1).equals(separator)){
								body[p][n] = Util.trim(line.substring(start, i));
								if(body[p][n] == null)
									System.out.println(" "+n+" "+p);
								// Empty fields become NA.
								if(body[p][n].equals("")) body[p][n] = "NA";
								p ++;
								start = i+1;
							}
						}
					}
					n ++;
					ds.setProgressBarValue(10*n/N);
				}
			}
			bufRead.close();
		}catch(ArrayIndexOutOfBoundsException e){
			// A row with more fields than the first line would leave the table part filled.
			throw new IllegalArgumentException(file.getName()+": a row has more fields than the first line", e);
		}catch(Exception e){
			throw new IllegalArgumentException(file.getName()+": cannot be read as a table", e);
		}
		res = new String[2][][];
		res[0] = new String[1][];
		res[0][0] = header;
		res[1] = body;
		return res;
	}
}
