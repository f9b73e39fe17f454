/*
 * Draws a Swing panel in which each locus is a vertical bar cut into allele segments whose heights
 * follow allele frequencies. Neighbouring bars are joined by bands (tree mode) or lines sized by
 * joint frequencies. setVisual must run before painting: it fills every layout array in unit
 * coordinates, and paint maps them to pixels through ax, bx, ay and by. Drawing blends two
 * horizontal layouts (equispaced or by position) with xratio/mxratio, and two vertical ones (plain
 * or highlighted) with yratio/myratio. The Physical, Highlight and Blink threads animate by
 * changing these weights and calling repaint, checking the lock flag before starting a transition.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class VisualAnalogue extends JPanel{
	
	private ParalleleCoordinate pc;
	
	private Data data;
	private Disentangler ds;
	
	/**
	 * Line-mode geometry for each gap i and each allele pair k+j*M[i+1]: start x, start y (1 minus
	 * the parallel-coordinate value), end x, end y, and the joint frequency used as the stroke
	 * width.
	 */
	private double wefts[][][];
	/**
	 * Top [0] and bottom [1] of each allele segment, in unit height, indexed by sorted rank rather
	 * than by original allele index.
	 */
	private double warps[][][];
	/**
	 * Equispaced left edge [0] and width [1] of each bar; pwarpx holds the same for the layout
	 * placed by position.
	 */
	private double warpx[][];
	private double pwarpx[][];
	/**
	 * Segment bounds used when a highlight is shown, filled by makeHighWarps and blended with
	 * warps through yratio.
	 */
	private double highwarps[][][];
	/**
	 * Frequencies conditioned on the highlighted allele or edge, indexed by original allele index
	 * (not rank) and not normalised; readers divide by the row sum.
	 */
	private double warpProb[][];
	/**
	 * Marginal allele frequency by sorted rank, shown in tooltips when nothing is highlighted.
	 */
	private double warpProb0[][];
	private String warpLabels[][];
	
	/**
	 * Ribbon x corners for gap i: [0] and [1] at the right edge of bar i, [2] and [3] at the left
	 * edge of bar i+1 (equispaced); px is the position-based counterpart.
	 */
	private double x[][];
	private double px[][];
	/**
	 * Ribbon y values for each pair: [0] and [1] are the top and bottom at the left end, [3] and
	 * [2] the top and bottom at the right end, so the corners 0..3 trace the polygon in order.
	 */
	private double y[][][];
	private double highy[][][];
	
	/**
	 * Per-locus haplotypes conditioned on a highlighted edge, set by makeHighWarps(int,int[][]);
	 * the entries at the edge's own two loci stay null and are never read by makeHighWefts.
	 */
	private Haplotype highHaplo[];
	
	/**
	 * Number of alleles at each locus.
	 */
	private int M[];
	
	/**
	 * Scales a joint frequency to a stroke width in pixels for line mode, e.g. 0.25 gives 25.
	 */
	private double thickness=100;
	private double minimumweft=0.001;//minimum weft width
	private double bwidth=0.4;//width of warps
	/**
	 * Each segment is divided by (1+bheight) and the M-1 gaps share bheight/(1+bheight), so a
	 * locus fills exactly one unit. With 3 alleles, each gap is 0.5/2/1.5≈0.167 and frequencies
	 * are scaled by 1/1.5.
	 */
	private double bheight=0.5;//total spacing between the alleles of a warp
	
	private boolean tree=false;//draw ribbons instead of weft lines
	
	private String font="Century Gothic";
	private int fontSize=10;
	private int labelFontSize=15;
	private int tickFontSize=10;
	
	private boolean upSideDown=false;
	
	/**
	 * Number of loci; ax/bx and ay/by map unit coordinates to pixels as unit*b+a, and are
	 * recomputed on each paint.
	 */
	private int L;
	private double ax;
	private double bx;
	private double ay;
	private double by;
	
	/**
	 * Width in pixels of the widest locus identifier, reserved below the bars for the rotated
	 * labels.
	 */
	private double maxlen;
	private double idlen[];
	private String[] ids;
	
	private BufferedImage imgs;
	
	private int highlight=-1;//highlight allele if > -1 and highlightNode[0] and [1] indicate vertices or nodes
	/**
	 * [0] is the rank of the highlighted allele at locus highlight; [1] is the rank at locus
	 * highlight+1 for an edge highlight, or -1 for a single allele.
	 */
	private int[] highlightNode={-1,-1};
	/**
	 * yratio and myratio always sum to 1 and weight the highlighted and plain vertical layouts;
	 * xratio and mxratio do the same for the position and equispaced layouts.
	 */
	private double yratio=0;
	private double xratio=0;
	private double myratio=1;
	private double mxratio=1;
	/**
	 * ord[l][r] is the original allele index drawn at rank r, reordered by Util.bsort against the
	 * parallel-coordinate values of locus l.
	 */
	private int[][] ord;
	private Color weftcolor=new Color(210,210,210);
	/**
	 * Set while an animation or highlight computation runs; new transitions check it before
	 * starting.
	 */
	private boolean lock=false;
	private boolean blink=true;
	/**
	 * Pixels kept at the bottom for the position axis; setVisual sets it to 0 to hide the axis.
	 */
	private double tickheight=100;
	
	/**
	 * Graphics of imgs, recreated together with the image whenever the panel size changes.
	 */
	private Graphics2D gx;
	
	private double hwep[];
	
	/**
	 * Bar colours indexed by the genotype's getVarType value.
	 */
	private Color cwarp[]={
			new Color(240,110,60),
			new Color(94,158,192),
			new Color(89,145,211),
			new Color(63,168,95),
			new Color(110,170,128),
			new Color(94,158,202)
	};
	private Color cweft=new Color(94,158,202);
	
	/**
	 * Only stores the collaborators; setVisual must be called before the panel is painted or
	 * queried.
	 */
	public VisualAnalogue(Data data,ParalleleCoordinate pc, Disentangler ds){
		this.pc=pc;
		this.data=data;
		this.ds=ds;
	}
	
	/**
	 * Starts a thread that animates to the other horizontal layout, choosing the direction from
	 * the current xratio.
	 */
	public void equispaced(){
		Physical ph=new Physical();
		ph.start();
	}
	
	/**
	 * p is in pixels; the Highlight thread converts it to unit coordinates in place, so the
	 * caller's array changes.
	 */
	public void highlight(double p[]){
		Highlight hlt=new Highlight(p);
		hlt.start();
	}
	
	/**
	 * Converts the pixel point in p to unit coordinates in place. It finds the bar under the
	 * cursor in whichever horizontal layout is nearer (the switch happens at xratio 0.5), then the
	 * segment within 5 pixels vertically. It returns an HTML fragment with the label and
	 * frequency, or an empty string.
	 */
	public String getAlleleAndFreq(double p[]){
		//p[0] corresponds to X coordinates
		//p[1] for Y coordinates
		
		p[0]=(p[0]-ax)/bx;
		p[1]=(p[1]-ay)/by;
		double coord;
		
		for(int l=0;l<L;l++){
			if(xratio<0.5){
				coord=(double)l/(L-1)*(1-bwidth);
			}else{
				double a=data.getGenotype(0).getPosition();
				double b=data.getGenotype(L-1).getPosition()-a;
				coord=(data.getGenotype(l).getPosition()-a)/b*(1-bwidth*L)+bwidth*l;
			}
			
			if(p[0]>(coord) && p[0]<(coord+bwidth)){
				//the area where there're vertices for alleles
				for(int j=0;j<M[l];j++){
					// Without a highlight, hit testing uses the plain bounds and marginal
					// frequencies. With one, it uses highwarps and warpProb divided by its row
					// sum, read through ord because warpProb is indexed by original allele.
					if(highlight<0){
					if(p[1]>(warps[l][j][0]-5/Math.abs(by))&& p[1]<(warps[l][j][1]+5/Math.abs(by))){
						//within the range of width +/-5 pixels
						if(warpProb0[l][j]>0.0001){
							return "Allele: "+warpLabels[l][j]+"<br> Freq.: "+Util.ToRoundDown(warpProb0[l][j]*100,2)+" %";
						}else{
							return "Allele: "+warpLabels[l][j]+"<br> Freq.: < 0.01 %";
						}
					}}else{
						if(p[1]>(highwarps[l][j][0]-5/Math.abs(by))&& p[1]<(highwarps[l][j][1]+5/Math.abs(by))){
							double x=Util.sum(warpProb[l]);
							if(warpProb[l][ord[l][j]]/x>0.0001){
								return "Allele: "+warpLabels[l][j]+"<br> Freq.: "+Util.ToRoundDown(warpProb[l][ord[l][j]]/x*100,2)+" %";
							}else{
								return "Allele: "+warpLabels[l][j]+"<br> Freq.: < 0.01 %";
							}
						}
					}
				}
				// Once the cursor is inside a bar, no other locus can match, so the scan stops
				// here.
				return "";
			}
		}
		
		return "";
	}
	
	
	/**
	 * While running, toggles blink every 700 ms and repaints, so the highlighted segment flashes
	 * during long computations; kill lets the loop end and leaves blink true.
	 */
	class Blink extends Thread{
		
		boolean flag=true;
		
		public void run(){
			
			while(flag){
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				blink=!blink;
				repaint();
				System.out.println("blink!");
			}
			
			blink=true;
			repaint();
			
		}
		
		public void kill(){
			flag=false;
		}
		
	}
	
	/**
	 * Moves between layouts in 20 steps of 10 ms each, then sets the end weights exactly so
	 * rounding leaves no residue. lock is held for the whole run.
	 */
	class Physical extends Thread{
		public void run(){
			if(xratio>0.5){
				if(!lock)toEquispaced();
			}else{
				if(!lock)toPositions();
			}
		}
		
		private void toPositions(){
			lock=true;
			for(int i=1;i<21;i++){
				xratio=i/20.0;
				mxratio=(20-i)/20.0;
				try {
					repaint();
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}	
			xratio=1;
			mxratio=0;
			
			repaint();
			lock=false;
		}
		
		private void toEquispaced(){
			lock=true;
			for(int i=1;i<21;i++){
				xratio=(20-i)/20.0;
				mxratio=i/20.0;
				try {
					repaint();
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}	
			xratio=0;
			mxratio=1;
			
			repaint();
			lock=false;
		}
	}
	
	/**
	 * Handles a click. With nothing highlighted, a hit on a segment highlights that allele and a
	 * hit between bars highlights the nearest band; with a highlight active and no lock, the click
	 * clears it.
	 */
	class Highlight extends Thread{
		
		double p[];
		
		public Highlight(double p[]){
			this.p=p;
		}
		public void run(){
			if(highlight<0){
				p[0]=(p[0]-ax)/bx;
				p[1]=(p[1]-ay)/by;
				double coord,coordr;
				
				for(int l=0;l<L;l++){

					if(xratio<0.5){
						coord=l/((double)L-1)*(1-bwidth);
						// Left edge of the next bar. For the last locus it equals its own edge, so
						// the gap test below can never pass there and M[l+1] is never read out of
						// range.
						coordr=Math.min(l+1,L-1)/((double)L-1)*(1-bwidth);
					}else{
						double a=data.getGenotype(0).getPosition();
						double b=data.getGenotype(L-1).getPosition()-a;
						coord=(data.getGenotype(l).getPosition()-a)/b*(1-bwidth*L)+bwidth*l;
						// The next bar's left edge, as setVisual places it.
						coordr=Math.min(1-bwidth,(data.getGenotype(Math.min(l+1, L-1)).getPosition()-a)/b*(1-bwidth*L)+bwidth*(l+1));
					}
					
					if(p[0]>(coord) && p[0]<(coord+bwidth)){
						//the area where there're vertices for alleles
						for(int j=0;j<M[l];j++){
							if(p[1]>(warps[l][j][0]-5/Math.abs(by))&& p[1]<(warps[l][j][1]+5/Math.abs(by))){
								//within the range of width +/-5 pixels
								if(!lock){
									// highlight is set first so the repaint marks the node. The
									// blinker runs while warps and then wefts are rebuilt; wefts
									// need the warpProb filled by makeHighWarps, so the order
									// matters.
									lock=true;
									highlight=l;
									highlightNode[0]=j;
									highlightNode[1]=-1;
									repaint();
									Blink bl=new Blink();
									bl.start();
									makeHighWarps(l,j);
									makeHighWefts(l,j);
									bl.kill();
									blink=true;
									repaint();
									showHighlight();
								}
								return;
							}
						}
						return;
					}else if(coord+bwidth<p[0] && p[0]<coordr){
						
						// Each band is interpolated linearly between its left ends (tmp[0],
						// tmp[1]) and right ends (tmp[3], tmp[2]) at the click x, and accepted
						// within 5 pixels if its joint frequency exceeds minimumweft. The score
						// |(lower-p)+(upper-p)|/freq favours bands centred on the click and
						// thicker ones. For example, lower 0.40, upper 0.44, click 0.43, freq 0.2
						// gives 0.02/0.2=0.1.
						double dist=Double.POSITIVE_INFINITY;
						int h1=-1,h2=-1;
						for(int j=0;j<M[l];j++){
							for(int k=0;k<M[l+1];k++){
								double tmp[]=y[l][k+j*M[l+1]];
								double lower=(tmp[3]-tmp[0])*(p[0]-coord-bwidth)/(coordr-coord-bwidth)+tmp[0];
								double upper=(tmp[2]-tmp[1])*(p[0]-coord-bwidth)/(coordr-coord-bwidth)+tmp[1];
								if(lower-5/Math.abs(by)<p[1] && p[1]<upper+5/Math.abs(by)
										&& pc.getHaplotype(l).getJointFreq()[ord[l][j]][ord[l+1][k]]>minimumweft
										&& dist>(Math.abs(lower-p[1]+(upper-p[1]))/pc.getHaplotype(l).getJointFreq()[ord[l][j]][ord[l+1][k]])
										){
									//also it maintains the minimum distance
									dist=Math.abs(lower-p[1]+(upper-p[1]))/pc.getHaplotype(l).getJointFreq()[ord[l][j]][ord[l+1][k]];
									h1=j;h2=k;
								}
							}
						}
						if(h1>=0 && h2>=0 && !lock){
							lock=true;
							System.out.println(warpLabels[l][h1]+"-"+warpLabels[l+1][h2]+" "+dist);
							highlight=l;
							highlightNode[0]=h1;
							highlightNode[1]=h2;
							repaint();
							Blink bl=new Blink();
							bl.start();
							// Original allele indices of the two endpoints of the chosen band, the
							// form both edge methods expect.
							int[][] sel=new int[2][1];
							sel[0][0]=ord[l][h1];
							sel[1][0]=ord[l+1][h2];
							makeHighWarps(l,sel);
							makeHighWefts(l,sel);
							bl.kill();
							blink=true;
							repaint();
							showHighlight();
						}
						
						return;				
					}
				}
			}else if(highlight>-1 && !lock){
				
				//terminate highlight
				lock=true;
				highlight=-1;
				highlightNode[0]=highlightNode[1]=-1;
				repaint();
				hideHighlight();
			}
			
		}
		
		/**
		 * Eases yratio upward as i^1.5/90 (0 up to about 0.92 at i=19), then snaps to 1 and
		 * releases the lock taken by run.
		 */
		private void showHighlight(){
			for(int i=0;i<20;i++){
				yratio=Math.pow(i,1.5)/90;
				myratio=1-yratio;
				
				try {
					repaint();
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}	
			yratio=1;
			myratio=0;
			
			repaint();
			lock=false;
		}
		
		/**
		 * Eases yratio downward as i^2/400 (1 down to 0.0025), then snaps to 0 and releases the
		 * lock.
		 */
		private void hideHighlight(){
			for(int i=20;i>=1;i--){
				
				yratio=Math.pow(i,2)/400;
				myratio=1-yratio;
				
				try {
					repaint();
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}	
			yratio=0;
			myratio=1;
			
			repaint();
			lock=false;
		}
	}
	
	/**
	 * Builds the layout before storing the flag; the flag only affects drawing.
	 */
	public void setVisual(boolean tree){
		setVisual();
		this.tree=tree;
	}

	public void setVisual(){
		L=data.getNumberOfLoci();
	
		// The configured 0.4 becomes a per-bar width, e.g. 0.1 for 5 loci, so the bars together
		// take 0.4 of the span between the first and last left edges.
		bwidth/=L-1;
		
		warps=new double[L][][];
		warpx=new double[L][];
		pwarpx=new double[L][];
		highwarps=new double[L][][];
		x=new double[L-1][];
		px=new double[L-1][];
		y=new double[L-1][][];
		highy=new double[L-1][][];
		wefts=new double[L-1][][];
		M=new int[L];
		warpLabels=new String[L][];
		warpProb0=new double[L][];
		
		for(int i=0;i<L;i++){
			M[i]=data.getGenotype(i).getAllele().length;
			warps[i]=new double[M[i]][2];
			warpx[i]=new double[2];
			pwarpx[i]=new double[2];
			highwarps[i]=new double[M[i]][2];
			warpLabels[i]=new String[M[i]];
			warpProb0[i]=new double[M[i]];
		}
		for(int i=0;i<L-1;i++){
			wefts[i]=new double[M[i]*M[i+1]][5];
			x[i]=new double[4];
			px[i]=new double[4];
			y[i]=new double[M[i]*M[i+1]][4];
			highy[i]=new double[M[i]*M[i+1]][4];
		}
		
		ord=new int[L][];
		for(int i=0;i<data.getNumberOfLoci();i++){
			double[] coord=pc.getCoord(i);
			ord[i]=new int[coord.length];
			for(int j=0;j<coord.length;j++){
				ord[i][j]=j;
			}
			Util.bsort(coord,ord[i]);
		}
		// Each of the four layout stages advances the caller's progress bar by one.
		ds.addProgressBarValue(1);
		
		double a,b;
		double[] freqs;
		String[] allele;
		a=data.getGenotype(0).getPosition();
		b=data.getGenotype(L-1).getPosition()-a;
		// When the position span is smaller than the number of loci, the position axis is dropped.
		if(b<L)tickheight=0;

		for(int i=0;i<L;i++){
			allele=data.getGenotype(i).getAllele();
			freqs=data.getGenotype(i).getFreq();
			
			// Equispaced: the first bar starts at 0 and the last at 1-bwidth, so it ends at 1.
			warpx[i][0]=i/((double)L-1)*(1-bwidth);
			warpx[i][1]=bwidth;
		
			// Positions are squeezed into 1-bwidth*L and each bar is shifted by bwidth*i, so bars
			// never overlap. Example with bwidth 0.2, L=3 and positions 0, 10, 100: left edges 0,
			// 0.1*0.4+0.2=0.24 and 1*0.4+0.4=0.8.
			pwarpx[i][0]=(data.getGenotype(i).getPosition()-a)/b*(1-bwidth*L)+bwidth*i;
			pwarpx[i][1]=bwidth;
			
			for(int j=0;j<M[i];j++){
				// Segments stack downward in rank order. The gap term is only evaluated for j>0,
				// so a one-allele locus never divides by zero here.
				warps[i][j][0]=(j==0)?0:warps[i][j-1][1]+bheight/(M[i]-1)/(1+bheight);
				warps[i][j][1]=warps[i][j][0]+freqs[ord[i][j]]/(1+bheight);
				warpLabels[i][j]=allele[ord[i][j]];
				warpProb0[i][j]=freqs[ord[i][j]];
			}
		}
		ds.addProgressBarValue(1);

		int m1=0,m=0;
		for(int i=0;i<L-1;i++){
			//get joint frequencies
			double jfreq[][]=pc.getHaplotype(i).getJointFreq();

			//make conditional freq matrix when X[i] is known
			double freqx[][]=Util.copy(jfreq);
			// freqx supplies the band widths along the left end of the gap and freqy those along
			// the right end; each is derived from the joint frequencies with the Util helpers.
			double freqy[][]=Util.copy(jfreq);
			
			double xx[]=Util.apply1(freqx);
			Util.div1(freqx,xx);
			Util.prod1(freqx,pc.getHaplotype(i).getFreq(1));
			
			//make conditional freq matrix when Y[i] is known
			xx=Util.apply2(freqy);
			Util.div2(freqy,xx);

			Util.prod2(freqy,pc.getHaplotype(i).getFreq(2));
			
			x[i][0]=x[i][1]=i/((double)L-1)*(1-bwidth)+bwidth;
			px[i][0]=px[i][1]=(data.getGenotype(i).getPosition()-a)/b*(1-bwidth*L)+bwidth*(i+1);
			for(int j=0;j<M[i];j++){
				for(int k=0;k<M[i+1];k++){
					// Left ends are stacked with the left allele j outer and the right allele k
					// inner, so the bands of one left allele lie together inside its segment, with
					// the same gap inserted each time j advances.
					y[i][k+j*M[i+1]][0]=((j==0 && k==0)?0:y[i][k+j*M[i+1]-1][1])+(((j!=0) && (k==0))?bheight/(M[i]-1)/(1+bheight):0);
					y[i][k+j*M[i+1]][1]=y[i][k+j*M[i+1]][0]+freqx[ord[i][j]][ord[i+1][k]]/(1+bheight);
				}
			}
			m1=m=0;
			
			x[i][2]=x[i][3]=(i+1)/((double)L-1)*(1-bwidth);
			px[i][2]=px[i][3]=(data.getGenotype(i+1).getPosition()-a)/b*(1-bwidth*L)+bwidth*(i+1);
			// Right ends are visited with k outer and j inner while still stored at index
			// k+j*M[i+1]. m1 remembers the previously visited pair, so stacking follows the
			// right-side order and the bands cross between the bars.
			for(int k=0;k<M[i+1];k++) {
				for(int j=0;j<M[i];j++) {
					m1=m;
					m=k+j*M[i+1];
					
					y[i][m][3]=((j==0 && k==0)?0:y[i][m1][2])+(((k!=0) && (j==0))?bheight/(M[i+1]-1)/(1+bheight):0);
					y[i][m][2]=y[i][m][3]+freqy[ord[i][j]][ord[i+1][k]]/(1+bheight);
				}
			}
			m1=m=0;
		}
		ds.addProgressBarValue(1);

		for(int i=0;i<data.getNumberOfLoci()-1;i++){
			int N1=data.getGenotype(i).getAllele().length;
			int N2=data.getGenotype(i+1).getAllele().length;
			double[][] jfreq=pc.getHaplotype(i).getJointFreq();
			for(int j=0;j<N1;j++){
				for(int k=0;k<N2;k++){
					// Line mode ignores bar width and layout weights: x is the plain fraction
					// i/(L-1) and y comes from the parallel-coordinate values.
					wefts[i][k+j*N2][0]=i/((double)L-1);
					wefts[i][k+j*N2][1]=1-pc.getCoord(i)[j];
					wefts[i][k+j*N2][2]=(i+1)/((double)L-1);
					wefts[i][k+j*N2][3]=1-pc.getCoord(i+1)[k];
					wefts[i][k+j*N2][4]=jfreq[ord[i][j]][ord[i+1][k]];
				}
			}
		}
		ds.addProgressBarValue(1);
		//Identifiers
		maxlen=0;
		idlen=new double[L];
		ids=new String[L];
		Graphics gtemp=new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB).createGraphics();//temporary graphics used only to measure label widths
		gtemp.setFont(new Font(font,Font.PLAIN,labelFontSize));
		for(int i=0;i<L;i++){
			ids[i]=data.getGenotype(i).getID();
			idlen[i]=gtemp.getFontMetrics().stringWidth(ids[i]);
			maxlen=Math.max(idlen[i],maxlen);
		}
		
		hwep=new double[L];
		for(int i=0;i<L;i++){
			hwep[i]=data.getGenotype(i).getPHWE();
		}
	}
	
	/**
	 * Left empty, so a call to update neither clears the panel nor paints.
	 */
	public void update(Graphics g){
		//do nothing
	}
	
	/**
	 * Builds highlighted band geometry for one selected allele at rank j of locus l, and must
	 * follow makeHighWarps(l,j), whose warpProb it reads. Gaps not touching l use a Haplotype
	 * conditioned on the allele, normalised by the matrix total. In the two gaps beside l, only
	 * bands through the selected allele keep a height; the others collapse to zero but are still
	 * stacked, so the segment gaps stay aligned.
	 */
	public void makeHighWefts(int l,int j){
		
		//here - l:locus which the highlighted allele at, j: index of the allele
		int sel[]=new int[1];
		sel[0]=ord[l][j];
		
		double sep=0;
		double coord=0;
		int m=0;
		int m1=0;
		
		double denominator=data.getGenotype(l).getFreq(sel)[1];
		
		for(int left=0;left<L-1;left++){
			
			if(left<l-1 || left>l ){
				//get joint frequencies
				EM hl=pc.getHaplotype(left);
				Haplotype hpl=new Haplotype(hl,warpProb[left],warpProb[left+1],data.getGenotype(l),sel);
				
				double freq1[][]=hpl.getJointFreq()[1];
				//make conditional freq matrix when X[i] is known
				double freqx[][]=Util.copy(freq1);
				double freqy[][]=Util.copy(freq1);
				
				double xx[]=Util.apply1(freqx);
				Util.div1(freqx,xx);
				Util.prod1(freqx,warpProb[left]);
				//make conditional freq matrix when Y[i] is known
				xx=Util.apply2(freqy);
				Util.div2(freqy,xx);
				Util.prod2(freqy,warpProb[left+1]);
				m=m1=0;
				sep=bheight/(M[left]-1)/(1+bheight);
				coord=left/((double)L-1)*(1-bwidth)+bwidth;
				
				denominator=Util.sum(freqx);
				for(int i=0;i<M[left];i++){
					for(int k=0;k<M[left+1];k++){
						m1=m;
						m=k+i*M[left+1];
						highy[left][m][0]=((i==0 && k==0)?0:highy[left][m1][1])+(((i!=0) && (k==0))?sep:0);
						highy[left][m][1]=highy[left][m][0]+freqx[ord[left][i]][ord[left+1][k]]/denominator/(1+bheight);
					}
				}
				denominator=Util.sum(freqy);
				m=m1=0;
				sep=bheight/(M[left+1]-1)/(1+bheight);
				coord=(left+1)/((double)L-1)*(1-bwidth);
				for(int k=0;k<M[left+1];k++) {
					for(int i=0;i<M[left];i++) {
						m1=m;
						m=k+i*M[left+1];
						
						highy[left][m][3]=((i==0 && k==0)?0:highy[left][m1][2])+(((k!=0) && (i==0))?sep:0);
						highy[left][m][2]=highy[left][m][3]+freqy[ord[left][i]][ord[left+1][k]]/denominator/(1+bheight);
					}
				}
			}
		}
		
		if(l>0){
			//get joint frequencies
			m=m1=0;
			double jfreq[][]=pc.getHaplotype(l-1).getJointFreq();
			sep=bheight/(M[l-1]-1)/(1+bheight);
			coord=(l-1)/((double)L-1)*(1-bwidth)+bwidth;
			// The bands through the selected allele are divided by the Util.apply2 entry for that
			// allele; the right-side gap below uses the Util.apply1 entry instead.
			denominator=Util.apply2(jfreq)[sel[0]];
			for(int i=0;i<M[l-1];i++){
				for(int k=0;k<M[l];k++){
					m1=m;
					m=k+i*M[l];
					
					highy[l-1][m][0]=((i==0 && k==0)?0:highy[l-1][m1][1])+(((i!=0) && (k==0))?sep:0);
					// k and j are both ranks here, so this keeps exactly the bands that end at the
					// selected segment.
					if(k==j){
						highy[l-1][m][1]=highy[l-1][m][0]+jfreq[ord[l-1][i]][ord[l][k]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][1]=highy[l-1][m][0];
					}
				}
			}
			m=m1=0;
			sep=bheight/(M[l]-1)/(1+bheight);
			coord=l/((double)L-1)*(1-bwidth);
			for(int k=0;k<M[l];k++) {
				for(int i=0;i<M[l-1];i++) {
					m1=m;
					m=k+i*M[l];
					
					highy[l-1][m][3]=((i==0 && k==0)?0:highy[l-1][m1][2])+(((k!=0) && (i==0))?sep:0);
					if(k==j){
						highy[l-1][m][2]=highy[l-1][m][3]+jfreq[ord[l-1][i]][ord[l][k]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][2]=highy[l-1][m][3];
					}
				}
			}
		}
		if(l<L-1){
			
			m=m1=0;
			double jfreq[][]=pc.getHaplotype(l).getJointFreq();
			sep=bheight/(M[l]-1)/(1+bheight);
			coord=l/((double)L-1)*(1-bwidth)+bwidth;
			denominator=Util.apply1(jfreq)[sel[0]];
			for(int i=0;i<M[l];i++){
				for(int k=0;k<M[l+1];k++){
					m1=m;
					m=k+i*M[l+1];
					highy[l][m][0]=((i==0 && k==0)?0:highy[l][m1][1])+(((i!=0) && (k==0))?sep:0);
					if(i==j){
						highy[l][m][1]=highy[l][m][0]+jfreq[ord[l][i]][ord[l+1][k]]/denominator/(1+bheight);
					}else{
						highy[l][m][1]=highy[l][m][0];
					}
				}
			}
			
			//same for the right side of the panel
			m=m1=0;
			sep=bheight/(M[l+1]-1)/(1+bheight);
			coord=(l+1)/((double)L-1)*(1-bwidth);
			for(int k=0;k<M[l+1];k++) {
				for(int i=0;i<M[l];i++) {
					m1=m;
					m=k+i*M[l+1];
					highy[l][m][3]=((i==0 && k==0)?0:highy[l][m1][2])+(((k!=0) && (i==0))?sep:0);
					if(i==j){
						highy[l][m][2]=highy[l][m][3]+jfreq[ord[l][i]][ord[l+1][k]]/denominator/(1+bheight);
					}else{
						highy[l][m][2]=highy[l][m][3];
					}
				}
			}
		}

		
	}
	
	/**
	 * Recalculate weft lines
	 * @param l start position of the highlighted edge (locus index)
	 * @param sel 2 X 1 matrix, sel[0][0]: allele at locus l, sel[1][0]: allele at locus l+1
	 */
	public void makeHighWefts(int l,int[][] sel){
		
		// Must follow makeHighWarps(l,sel), because gaps away from the edge are rebuilt from
		// highHaplo with EM4. Only gaps left<l-1 or left>l+1 are handled this way, so the null
		// highHaplo entries at l and l+1 are never read.
		double sep=0;
		double coord=0;
		int m=0;
		int m1=0;
			
		for(int left=0;left<L-1;left++){
			
			if(left<l-1 || l+1<left ){
				//get joint frequencies
				EM hl=pc.getHaplotype(left);
				EM4 hpl=new EM4(hl,highHaplo[left].getJointFreq(),highHaplo[left+1].getJointFreq(),pc.getHaplotype(l),sel);
				
				double freq1[][]=hpl.getJointFreq();
				//make conditional freq matrix when X[i] is known
				double freqx[][]=Util.copy(freq1);
				double freqy[][]=Util.copy(freq1);
				
				double xx[]=Util.apply1(freqx);
				Util.div1(freqx,xx);
				Util.prod1(freqx,warpProb[left]);
				//make conditional freq matrix when Y[i] is known
				xx=Util.apply2(freqy);
				Util.div2(freqy,xx);
				Util.prod2(freqy,warpProb[left+1]);
				m=m1=0;
				sep=bheight/(M[left]-1)/(1+bheight);
				coord=left/((double)L-1)*(1-bwidth)+bwidth;
			
				double denominator=Util.sum(freqx);
				for(int i=0;i<M[left];i++){
					for(int k=0;k<M[left+1];k++){
						m1=m;
						m=k+i*M[left+1];
						highy[left][m][0]=((i==0 && k==0)?0:highy[left][m1][1])+(((i!=0) && (k==0))?sep:0);
						highy[left][m][1]=highy[left][m][0]+freqx[ord[left][i]][ord[left+1][k]]/denominator/(1+bheight);
					}
				}
				denominator=Util.sum(freqy);
				
				m=m1=0;
				sep=bheight/(M[left+1]-1)/(1+bheight);
				coord=(left+1)/((double)L-1)*(1-bwidth);
				for(int k=0;k<M[left+1];k++) {
					for(int i=0;i<M[left];i++) {
						m1=m;
						m=k+i*M[left+1];
						
						highy[left][m][3]=((i==0 && k==0)?0:highy[left][m1][2])+(((k!=0) && (i==0))?sep:0);
						highy[left][m][2]=highy[left][m][3]+freqy[ord[left][i]][ord[left+1][k]]/denominator/(1+bheight);
					}
				}
			}
		}
		
		if(l>0){
			// In the gap before the edge, only bands ending at the selected allele of locus l keep
			// a height, proportional to that locus-l-1 conditional frequency.
			double denominator=Util.sum(warpProb[l-1]);
			m=m1=0;
			sep=bheight/(M[l-1]-1)/(1+bheight);
			coord=(l-1)/((double)L-1)*(1-bwidth)+bwidth;
			for(int i=0;i<M[l-1];i++){
				for(int k=0;k<M[l];k++){
					m1=m;
					m=k+i*M[l];
					
					highy[l-1][m][0]=((i==0 && k==0)?0:highy[l-1][m1][1])+(((i!=0) && (k==0))?sep:0);
					if(ord[l][k]==sel[0][0]){
						highy[l-1][m][1]=highy[l-1][m][0]+warpProb[l-1][ord[l-1][i]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][1]=highy[l-1][m][0];
					}
				}
			}
			m=m1=0;
			sep=bheight/(M[l]-1)/(1+bheight);
			coord=l/((double)L-1)*(1-bwidth);
			for(int k=0;k<M[l];k++) {
				for(int i=0;i<M[l-1];i++) {
					m1=m;
					m=k+i*M[l];
					
					highy[l-1][m][3]=((i==0 && k==0)?0:highy[l-1][m1][2])+(((k!=0) && (i==0))?sep:0);
					if(ord[l][k]==sel[0][0]){
						highy[l-1][m][2]=highy[l-1][m][3]+warpProb[l-1][ord[l-1][i]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][2]=highy[l-1][m][3];
					}
				}
			}
		}
		//the highlighted panel itself
		l++;
		m=m1=0;
		sep=bheight/(M[l-1]-1)/(1+bheight);
		coord=(l-1)/((double)L-1)*(1-bwidth)+bwidth;
		for(int i=0;i<M[l-1];i++){
			for(int k=0;k<M[l];k++){
				m1=m;
				m=k+i*M[l];
				highy[l-1][m][0]=((i==0 && k==0)?0:highy[l-1][m1][1])+(((i!=0) && (k==0))?sep:0);
				if(ord[l-1][i]==sel[0][0] && ord[l][k]==sel[1][0]){
					highy[l-1][m][1]=highy[l-1][m][0]+1/(1+bheight);
				}else{
					highy[l-1][m][1]=highy[l-1][m][0];
				}
			}
		}
		m=m1=0;
		sep=bheight/(M[l]-1)/(1+bheight);
		coord=l/((double)L-1)*(1-bwidth);
		for(int k=0;k<M[l];k++) {
			for(int i=0;i<M[l-1];i++) {
				m1=m;
				m=k+i*M[l];
				highy[l-1][m][3]=((i==0 && k==0)?0:highy[l-1][m1][2])+(((k!=0) && (i==0))?sep:0);
				if(ord[l-1][i]==sel[0][0] && ord[l][k]==sel[1][0]){
					highy[l-1][m][2]=highy[l-1][m][3]+1/(1+bheight);
				}else{
					highy[l-1][m][2]=highy[l-1][m][3];
				}
			}
		}
		
		//the panel right of the highlighted one
		l++;
		if(l<L){
			double denominator=Util.sum(warpProb[l]);
			
			m=m1=0;
			sep=bheight/(M[l-1]-1)/(1+bheight);
			coord=(l-1)/((double)L-1)*(1-bwidth)+bwidth;
			for(int i=0;i<M[l-1];i++){
				for(int k=0;k<M[l];k++){
					m1=m;
					m=k+i*M[l];
					highy[l-1][m][0]=((i==0 && k==0)?0:highy[l-1][m1][1])+(((i!=0) && (k==0))?sep:0);
					if(ord[l-1][i]==sel[1][0]){
						highy[l-1][m][1]=highy[l-1][m][0]+warpProb[l][ord[l][k]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][1]=highy[l-1][m][0];
					}
				}
			}
			//same for the right side of the panel
			m=m1=0;
			sep=bheight/(M[l]-1)/(1+bheight);
			coord=l/((double)L-1)*(1-bwidth);
			for(int k=0;k<M[l];k++) {
				for(int i=0;i<M[l-1];i++) {
					m1=m;
					m=k+i*M[l];
					
					highy[l-1][m][3]=((i==0 && k==0)?0:highy[l-1][m1][2])+(((k!=0) && (i==0))?sep:0);
					if(ord[l-1][i]==sel[1][0]){
						highy[l-1][m][2]=highy[l-1][m][3]+warpProb[l][ord[l][k]]/denominator/(1+bheight);
					}else{
						highy[l-1][m][2]=highy[l-1][m][3];
					}
				}
			}
		}
	
	}
	
	/**
	 * Fills warpProb with the joint frequencies of each locus with the selected allele (a column
	 * of pc.getHaplotype(left,l) on the left, a row of pc.getHaplotype(l,right) on the right). It
	 * stacks highwarps from these values normalised to one unit. At locus l, the selected segment
	 * takes the full height and keeps its marginal frequency; the others shrink to zero height but
	 * keep their gaps.
	 */
	public void makeHighWarps(int l,int j){
		
		warpProb=new double[L][];
		for(int i=0;i<L;i++){
			warpProb[i]=new double[M[i]];
		}
		
		//here - l:locus which the highlighted allele is at, j: index of the allele
		int sel[]=new int[1];
		sel[0]=ord[l][j];
		System.out.println(data.getGenotype(l).getAllele()[sel[0]]);
		double denominator=data.getGenotype(l).getFreq(sel)[1];
		double sep=0;
		
		for(int left=l-1;left>=0;left--){

			EM hl=pc.getHaplotype(left,l);
			sep=bheight/(M[left]-1)/(1+bheight);

			double jfreq[][]=hl.getJointFreq();
			
			for(int a=0;a<M[left];a++){
				warpProb[left][ord[left][a]]=jfreq[ord[left][a]][ord[l][j]];
			}
			
			denominator=Util.sum(warpProb[left]);

			for(int a=0;a<M[left];a++){
				// The gap is only added for a>0, so an infinite sep from a one-allele locus is
				// never used.
				highwarps[left][a][0]=(a==0)?0:highwarps[left][a-1][1]+sep;
				highwarps[left][a][1]=highwarps[left][a][0]+warpProb[left][ord[left][a]]/denominator/(1+bheight);
			}
		}
		sep=bheight/(M[l]-1)/(1+bheight);
		for(int a=0;a<M[l];a++){
			if(a==j){
				highwarps[l][a][0]=(a==0)?0:highwarps[l][a-1][1]+sep;
					
				highwarps[l][a][1]=highwarps[l][a][0]+1/(1+bheight);
				warpProb[l][ord[l][a]]=warpProb0[l][a];
			}else{
				//a!=j
				highwarps[l][a][0]=(a==0)?0:highwarps[l][a-1][1]+sep;
				highwarps[l][a][1]=highwarps[l][a][0];
				warpProb[l][ord[l][a]]=0;
			}
		
		}
		//Recalculate all warps after l index
		for(int right=l+1;right<L;right++){
			EM hr=pc.getHaplotype(l,right);
			sep=bheight/(M[right]-1)/(1+bheight);
			
			double freq1[][]=hr.getJointFreq();

			for(int a=0;a<M[right];a++){
				warpProb[right][ord[right][a]]=freq1[ord[l][j]][ord[right][a]];
			}

			denominator=Util.sum(warpProb[right]);

			
			for(int a=0;a<M[right];a++){
				//keep warp order
				highwarps[right][a][0]=(a==0)?0:highwarps[right][a-1][1]+sep;
				highwarps[right][a][1]=highwarps[right][a][0]+warpProb[right][ord[right][a]]/denominator/(1+bheight);
			}
		}
	}
	
	/**
	 * Recalculate warp positions
	 * @param l start position of the highlighted edge (locus index)
	 * @param sel 2 X 1 matrix, sel[0][0]: allele at locus l, sel[1][0]: allele at locus l+1
	 */
	public void makeHighWarps(int l,int[][] sel){
		
		// For every locus outside the edge, builds a Haplotype from pairwise marginals with both
		// selected alleles and keeps it in highHaplo for makeHighWefts(l,sel). The edge's two loci
		// get full-height selected segments and zero-height others.
		EM hh=pc.getHaplotype(l);
		
		highHaplo=new Haplotype[L];
		
		warpProb=new double[L][];
		for(int i=0;i<L;i++){
			warpProb[i]=new double[M[i]];
		}
		double sep=0;
				
		double mfreq1[],mfreq2[];
		
		for(int left=0;left<L;left++){
			
			if(left==l || left==l+1){
				
				//the two loci of the highlighted edge
				sep=bheight/(M[left]-1)/(1+bheight);

				for(int a=0;a<M[left];a++){
					if((left==l && ord[l][a]==sel[0][0]) || (left==l+1 && ord[l+1][a]==sel[1][0])){
						//joint or marginal vertex
						highwarps[left][a][0]=(a==0)?0:highwarps[left][a-1][1]+sep;
							
						highwarps[left][a][1]=highwarps[left][a][0]+1/(1+bheight);
						warpProb[left][ord[left][a]]=warpProb0[left][a];
					}else{
						//not selected
						highwarps[left][a][0]=(a==0)?0:highwarps[left][a-1][1]+sep;
						highwarps[left][a][1]=highwarps[left][a][0];
					
						warpProb[left][ord[left][a]]=0;
					}
				}
				// The edge loci need no conditional haplotype, so they skip the shared code below
				// and leave highHaplo null.
				continue;
			}else if(left<l){
				//left side of the selected panel
				mfreq1=pc.getHaplotype(left,l).getJointMFreq2(sel[0]);
				mfreq2=pc.getHaplotype(left,l+1).getJointMFreq2(sel[1]);
	
			}else{//left>l
				//right side of the selected panel
				mfreq1=pc.getHaplotype(l,left).getJointMFreq1(sel[0]);
				mfreq2=pc.getHaplotype(l+1,left).getJointMFreq1(sel[1]);
	
			}
			Haplotype hl=new Haplotype(data.getGenotype(left),hh,sel,mfreq1,mfreq2);
			highHaplo[left]=hl;
			sep=bheight/(M[left]-1)/(1+bheight);

			double jfreq[]=hl.getJointFreq(sel);
			
			for(int a=0;a<M[left];a++){
				warpProb[left][ord[left][a]]=jfreq[ord[left][a]];
			}
			
			double denominator=Util.sum(warpProb[left]);
			
			for(int a=0;a<M[left];a++){
				highwarps[left][a][0]=(a==0)?0:highwarps[left][a-1][1]+sep;
				highwarps[left][a][1]=highwarps[left][a][0]+warpProb[left][ord[left][a]]/denominator/(1+bheight);
			}
		}
		
	}
	
	/**
	 * Only flips the flag; the change appears on the next repaint, when paint recomputes ay and
	 * by.
	 */
	public void upSideDown(){
		if(upSideDown){
			upSideDown=false;
		}else{
			upSideDown=true;
		}
	}
	
	/**
	 * Only flips the drawing mode; the caller must repaint for it to show.
	 */
	public void setTree(){
		if(!tree){
			tree=true;
		}else{
			tree=false;
		}
	}

	public void paint(Graphics g){
		// The off-screen image is reused while the size is unchanged, so each paint redraws fully
		// into it before copying it to the screen.
		if(imgs==null || imgs.getWidth()!=this.getWidth() || imgs.getHeight()!=this.getHeight()){
			imgs=new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
			gx=imgs.createGraphics();
		}
		
		ax=50;
		// Unit 0..1 spans from 50 pixels to 50 pixels short of the right edge.
		bx=getWidth()-100;
		
		
		// Upside down, ay is near the bottom and by is negative, so unit 1 still lands at 50
		// pixels: ay+by = 50 in both cases. For height 600, maxlen 60 and tickheight 100, the
		// normal range is 50..410.
		if(upSideDown){
			ay=getHeight()-30-maxlen-tickheight;
			by=-(getHeight()-maxlen-80-tickheight);
		}else{
			ay=50;
			by=getHeight()-maxlen-80-tickheight;
		}
		
		paintImage(gx);
		g.drawImage(imgs,0,0,imgs.getWidth(),imgs.getHeight(),this);
		
	}
	
	/**
	 * Returns the live buffer, which the next paint overwrites.
	 */
	public BufferedImage getImage(){
		return imgs;
	}
	
	/**
	 * The step w is the power of ten with 1 ≤ b/w < 10, except that b below 100 uses 10 and b of
	 * 1e9 or more keeps 1000. Seven ticks start at a floored to w and are spaced ceil(b/5/w)*w.
	 * For a=12345 and b=4000, this gives 12000, 13000, … 18000.
	 */
	private double[] getTicks(double a, double b){
		double[] tposi=new double[7];
		
		double w=1000;
		
		if(b<100){
			w=10;
		}else if(b<1000){
			w=100;
		}else if(b<10000){
			w=1000;
		}else if(b<100000){
			w=10000;
		}else if(b<1000000){
			w=100000;
		}else if(b<10000000){
			w=1e6;
		}else if(b<100000000){
			w=1e7;
		}else if(b<1000000000){
			w=1e8;
		}
		
		tposi[0]=Math.floor(a/w)*w;
		for(int i=1;i<tposi.length;i++){
			tposi[i]=tposi[i-1]+Math.ceil(b/5/w)*w;
		}
		
		return tposi;
	}
	
	public void paintImage(Graphics g){
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0,0, getWidth(), getHeight());
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		Font fontType=new Font(font,Font.PLAIN,labelFontSize);
		g2.setFont(fontType);
		//Identifiers, drawn vertically
		for(int i=0;i<L;i++){
			g2.setPaint(Color.BLACK);
			// After rotating by -90°, drawString's x runs up the screen and its y runs across, so
			// each label ends 75 pixels below the bar area and is centred on its bar; the rotation
			// is undone right after.
			g2.rotate(-Math.PI/2);
			g2.drawString(ids[i],(float)-(Math.abs(by)+idlen[i]+75),(float)((pwarpx[i][0]*xratio+warpx[i][0]*mxratio+bwidth/2)*bx+ax+labelFontSize/3.0));
			g2.rotate(Math.PI/2);
		}
		//Positional Identifer Version
		
		Genotype[] geno=data.getGenotypes();
		// Each bar centre is joined to its true position on an axis 50 pixels above the bottom
		// edge. That axis maps the span to (pos+0.1)*0.8, so positions run from 8% to 88% of bx.
		if(tickheight>0){
			g2.setPaint(Color.GRAY);
			g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			double a=geno[0].getPosition();
			double b=geno[L-1].getPosition()-a;
			double geta=50;
			
			
			g2.draw(new Line2D.Double(0,getHeight()-geta,getWidth(),getHeight()-geta));

			for(int i=0;i<L;i++){
				GeneralPath polygon=new GeneralPath(Path2D.WIND_EVEN_ODD);
				double pos=(geno[i].getPosition()-a)/b;
				polygon.moveTo((pwarpx[i][0]*xratio+warpx[i][0]*mxratio+bwidth/2)*bx+ax,getHeight()-tickheight);
				polygon.lineTo((pwarpx[i][0]*xratio+warpx[i][0]*mxratio+bwidth/2)*bx+ax,getHeight()-tickheight+5);
				polygon.lineTo((pos+0.1)*bx*0.8+ax,getHeight()-geta-5);
				polygon.lineTo((pos+0.1)*bx*0.8+ax,getHeight()-geta);
				g2.draw(polygon);
			}
			
			fontType=new Font(font,Font.PLAIN,tickFontSize);
			g2.setFont(fontType);
			double ticks[]=getTicks(a,b);
			for(int i=0;i<ticks.length;i++){
				double tx=((ticks[i]-a)/b+0.1)*bx*0.8+ax;
				if(tx<getWidth() && tx>0){
					g2.draw(new Line2D.Double(tx,getHeight()-geta,tx,getHeight()-geta+5));
					// Tick labels are the position in thousands, truncated toward zero and
					// suffixed with k.
					String tick=Integer.toString((int)(ticks[i]/1000.0))+"k";
					g2.drawString(tick,(float)(tx-g2.getFontMetrics().stringWidth(tick)/2.0),(float)(getHeight()-geta+5+tickFontSize));
				}
			}
			
			
		}
		
		fontType=new Font(font,Font.PLAIN,fontSize);
		g2.setFont(fontType);
		
		g2.setPaint(this.weftcolor);
		if(L>0){
			
			//tree
			if(tree){
				//Weft
				for(int l=0;l<L-1;l++){
					for(int i=0;i<M[l]*M[l+1];i++){
						// Bands whose blended height at the left end is below minimumweft are
						// skipped; the polygon corners blend both the horizontal and vertical
						// layouts.
						if(Math.abs(highy[l][i][1]*yratio+y[l][i][1]*myratio-(highy[l][i][0]*yratio+y[l][i][0]*myratio))>minimumweft){
							
							GeneralPath polygon=new GeneralPath(Path2D.WIND_EVEN_ODD);
							polygon.moveTo((px[l][0]*xratio+x[l][0]*mxratio)*bx+ax,(highy[l][i][0]*yratio+y[l][i][0]*myratio)*by+ay);
							for(int j=1;j<4;j++){
								polygon.lineTo((px[l][j]*xratio+x[l][j]*mxratio)*bx+ax,(highy[l][i][j]*yratio+y[l][i][j]*myratio)*by+ay);
							}
							polygon.closePath();
							g2.fill(polygon);
							
						}
					}
				}
				
				
				//allele marker
				if(by>0){
					for(int l=0;l<L;l++){
						for(int i=0;i<M[l];i++){
							if((highlight==l && highlightNode[0]==i) || (highlight+1==l && highlightNode[1]==i)){
								if(blink){
									g2.setPaint(new Color(255,0,155));
								}else{
									g2.setPaint(cwarp[geno[l].getVarType()]);
								}
							}else{
								g2.setPaint(cwarp[geno[l].getVarType()]);
							}
							g2.fill(new Rectangle2D.Double((warpx[l][0]*mxratio+pwarpx[l][0]*xratio)*bx+ax, (highwarps[l][i][0]*yratio+warps[l][i][0]*myratio)*by+ay, (warpx[l][1]*mxratio+pwarpx[l][1]*xratio)*bx, ((highwarps[l][i][1]-highwarps[l][i][0])*yratio+(warps[l][i][1]-warps[l][i][0])*myratio)*by));
							// Reports a bar whose left edge lies past the right margin.
							if(((warpx[l][0]*mxratio+pwarpx[l][0]*xratio)*bx+ax)>(ax+bx)){//for debug
								System.out.println("too large!"+mxratio+" "+xratio);
							}
						}
					}
				}else{
					for(int l=0;l<L;l++){
						for(int i=0;i<M[l];i++){
							if((highlight==l && highlightNode[0]==i) || (highlight+1==l && highlightNode[1]==i)){
								g2.setPaint(new Color(255,0,155));
							}else{
								g2.setPaint(cwarp[geno[l].getVarType()]);
							}
							g2.fill(new Rectangle2D.Double((warpx[l][0]*mxratio+pwarpx[l][0]*xratio)*bx+ax, (highwarps[l][i][1]*yratio+warps[l][i][1]*myratio)*by+ay, (warpx[l][1]*mxratio+pwarpx[l][1]*xratio)*bx, ((highwarps[l][i][1]-highwarps[l][i][0])*yratio+(warps[l][i][1]-warps[l][i][0])*myratio)*-by));
						}
					}
				}
				
				
				//Text
				if(by>0){
					for(int l=0;l<L;l++){
						for(int i=0;i<M[l];i++){
							double strlen=g2.getFontMetrics().stringWidth(warpLabels[l][i]);
							
							// A white label is drawn inside a segment only when the segment is
							// taller than fontSize pixels and the bar is wider than the text; it
							// is anchored 2 pixels above the segment's lower edge.
							if(((highwarps[l][i][1]-highwarps[l][i][0])*yratio+(warps[l][i][1]-warps[l][i][0])*myratio)*by>fontSize && (bwidth*bx)>strlen){
								g2.setColor(new Color(255,255,255));
								g2.drawString(warpLabels[l][i], (float)((warpx[l][0]*mxratio+pwarpx[l][0]*xratio)*bx+ax+2), (float)((highwarps[l][i][1]*yratio+warps[l][i][1]*myratio)*by+ay-2));
							}
						}
					}
				}else{
					for(int l=0;l<L;l++){
						for(int i=0;i<M[l];i++){
							double strlen=g2.getFontMetrics().stringWidth(warpLabels[l][i]);
							if(((highwarps[l][i][1]-highwarps[l][i][0])*yratio+(warps[l][i][1]-warps[l][i][0])*myratio)*-by>fontSize && (bwidth*bx)>strlen){
								g2.setColor(new Color(255,255,255));
								g2.drawString(warpLabels[l][i], (float)((warpx[l][0]*mxratio+pwarpx[l][0]*xratio)*bx+ax+2), (float)((highwarps[l][i][0]*yratio+warps[l][i][0]*myratio)*by+ay-2));
							}
						}
					}
				}
				// The weft colour is restored after the white labels so the next paint starts with
				// it.
				g2.setPaint(this.weftcolor);
			}else{
				for(int l=0;l<L-1;l++){
					for(int i=0;i<M[l]*M[l+1];i++){
						//Weft
						g2.setStroke(new BasicStroke((float)(wefts[l][i][4]*thickness),BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						g2.draw(new Line2D.Double(wefts[l][i][0]*bx+ax,ay+by/10+0.8*by*wefts[l][i][1],ax+bx*wefts[l][i][2],ay+by/10+0.8*by*wefts[l][i][3]));
					}
				}
				
				//allele marker
				for(int l=0;l<L;l++){
					for(int i=0;i<M[l];i++){
						g2.setColor(new Color(0,0,0));
						double strlen=g2.getFontMetrics().stringWidth(warpLabels[l][i])/2.0;
						// Labels are centred at l/(L-1) and at the locus's parallel-coordinate
						// value, matching the line ends.
						g2.drawString(warpLabels[l][i], (float)((double)l/(L-1)*bx+ax-strlen), (float)((1-pc.getCoord(l)[i])*by*0.8+ay+by/10));
					}
				}
			}
		}
		
	}
	
}
