/*
 * Declares fields placing a feature on a chromosome and a contig, plus a getCDS method whose
 * result uses none of them.
 */
package unnamed;

import java.awt.Graphics2D;

public class Gene {
	private int tax_id;
	private int chromosome;
	private double[] chr_start;
	private double[] chr_stop;
	private int chr_orient;
	private String contig;
	private double[] ctg_start;
	private double[] ctg_stop;
	private int ctg_orient;
	private String feature_name;
	private String feature_id;
	private String[] feature_type;
	private String group_label;
	private String transcript;
	private String evidence_code;
	
	
	/**
	 * Each call builds a fresh 3-by-2 array whose cells keep Java's default of zero.
	 */
	public  double[][] getCDS(){
		int n = 3;
		double[][] cds = new double[n][2];
		return cds;
	}
	
	public void print(Graphics2D g2, double a, double b){
		
	}
	


}
