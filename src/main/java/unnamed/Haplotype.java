/*
 * Estimates by EM a joint frequency table that ties the haplotypes of two markers, whose genotypes
 * come from an EM object, to a third marker's genotypes. The first constructor reduces each of the
 * two markers to a designated allele versus the rest and refines the table with setJointFreq and
 * norm3. The second keeps every allele of the two markers, splits them into two layers by the
 * third marker, and refines the table with setJointFreqCCC or setJointFreqGGG and norm. Each EM
 * pass tabulates distinct observation rows with their counts, spreads each row over the haplotype
 * pairs its genotypes allow in proportion to products of the current cfreq, then adds prior and
 * refits the margins, with cfreq updated in place and read back through getJointFreq.
 */
package unnamed;

/**
 * 
 * make estimated joint haplotype freq of two markers
 */

public class Haplotype {

	  private Genotype g;
	  private Genotype g1;
	  private Genotype g2;
	  private EM h;
	  private EM hh;
	  /**
	   * Current joint frequency estimate, rewritten in place by each EM pass and each margin fit.
	   * setJointFreq treats it as [2][2][K]: designated allele or not at marker 1, the same at
	   * marker 2, then the third-marker allele. setJointFreqCCC and setJointFreqGGG treat it as
	   * [2][L1][L2]: a binary third-marker layer, then the marker-1 allele and the marker-2
	   * allele.
	   */
	  private double[][][] cfreq;
	  /**
	   * Same shape as cfreq. norm and norm3 add it to cfreq before every margin fit, and both
	   * constructors scale it by 1/N², so its weight falls as the sample grows.
	   */
	  private double[][][] prior;
	  private double[] mfreq1;
	  private double[] mfreq2;
	  /**
	   * Margins for the 0 layers, built with Util.diff from a frequency vector and mfreq1 or
	   * mfreq2. Both margin fits scale the 0 layers to these and the 1 layers to mfreq1 and
	   * mfreq2.
	   */
	  private double[] cmfreq1;
	  private double[] cmfreq2;
	  private double[] gfreq;
	  private double[][] mfreq;
	  /**
	   * L1 and L2 hold the allele counts of the two markers in the second layout, and setJointFreq
	   * overwrites them with 2 and K. N is the third marker's sample size; it divides the prior
	   * twice.
	   */
	  private int L1,L2,N;
	  
	  /**
	   * @param g genotypes of the third marker
	   * @param h joint haplotypes of the two markers
	   * @param J
	   * @param mfreq1
	   * @param mfreq2
	   */
	  public Haplotype(Genotype g, EM h, int[][] J, double[] mfreq1, double[] mfreq2) {
	    g1=h.getGenotype(1);
	    g2=h.getGenotype(2);
	    this.g=g;
	    N=g.getN();
	    mfreq=h.getJointFreq(J);
	    gfreq=g.getFreq();
	    this.mfreq1=mfreq1;
	    this.mfreq2=mfreq2;
	    // In this constructor the complements are taken against the third marker's frequencies, so
	    // each margin vector runs over third-marker alleles, matching the whole vectors that norm3
	    // scales.
	    cmfreq1=Util.diff(g.getFreq(),mfreq1);
	    cmfreq2=Util.diff(g.getFreq(),mfreq2);			
	    // prior and cfreq both start from Util.outer of the two-marker joint frequency and the
	    // third-marker frequency. prior is then shrunk by 1/N², while cfreq stays as the EM
	    // starting point unless a marker is monomorphic.
	    prior=Util.outer(mfreq, gfreq);
	    Util.prod(prior, 1.0/N/N);
	    cfreq=Util.outer(mfreq, gfreq);
	    // special case when Genotype is monomorphic
	    if(g1.isMono()){
	      // A monomorphic marker fixes the table without EM. All cells are cleared, and only cells
	      // where a monomorphic marker is on layer 1 are filled. For example, if only marker 1 is
	      // monomorphic, cfreq[1][1] is filled from mfreq2 and cfreq[1][0] from cmfreq2.
	      if(g2.isMono()) {
	        Util.clear(cfreq);
	        Util.copy(g.getFreq(),cfreq[1][1]);
	      }else{
	        Util.clear(cfreq);
	        Util.copy(mfreq2,cfreq[1][1]);
	        Util.copy(cmfreq2,cfreq[1][0]);
	      }
	    }else if(g2.isMono()){
	      Util.clear(cfreq);
	      Util.copy(mfreq1,cfreq[1][1]);
	      Util.copy(cmfreq1,cfreq[0][1]);
	    }else{ // default
	      // Both markers are polymorphic, so the outer-product start above is refined by EM.
	      setJointFreq(J);
	    } 
	  
	  }
	  
	  /**
	   * 
	   * @param h
	   * @param mfreq1
	   * @param mfreq2
	   * @param g
	   * @param J
	   */
	  
	  public Haplotype(EM h, double[] mfreq1, double[] mfreq2, Genotype g, int[] J){
	    this.g=g;
	    this.h=h;
	    this.mfreq1=mfreq1;
	    this.mfreq2=mfreq2;
	    g1=h.getGenotype(1);
	    g2=h.getGenotype(2);
	    N=g.getN();
	    // gfreq[1] weights layer 1 and gfreq[0] weights layer 0 of both prior and cfreq below.
	    gfreq=g.getFreq(J);
	    // Here the complements come from each marker's own frequencies in h. They therefore run
	    // over that marker's alleles and match the row and column margins that norm fits.
	    cmfreq1=Util.diff(h.getFreq(1),mfreq1);
	    cmfreq2=Util.diff(h.getFreq(2),mfreq2);
	    L1=mfreq1.length;
	    L2=mfreq2.length;
	    // The two inner arrays of this allocation are replaced at once by the Util.outer results
	    // below; only the outer length 2 remains.
	    prior=new double[2][L1][L2];
	    prior[1]=Util.outer(mfreq1 , mfreq2);
	    Util.prod(prior[1], gfreq[1]/N/N);
	    prior[0]=Util.outer(cmfreq1 , cmfreq2);
	    Util.prod(prior[0], gfreq[0]/N/N);
	    cfreq=new double[2][][];
	    cfreq[0]=Util.outer(cmfreq1 , cmfreq2);
	    // The start is built per layer as outer products: layer 1 from mfreq1 and mfreq2, layer 0
	    // from the complements, each scaled by its gfreq entry.
	    cfreq[1]=Util.outer(mfreq1 , mfreq2);
	    Util.prod(cfreq[0], gfreq[0]);
	    Util.prod(cfreq[1], gfreq[1]);
	    if(g.isMono()){ //Genotype is monomorphic
	      // A monomorphic third marker skips EM. Layer 1 is taken from h's own joint estimate, and
	      // layer 0 keeps its outer-product start.
	      Util.copy(h.getJointFreq(), cfreq[1]);
	    }else{
	      // A copy-number marker in any of the three positions routes to the A/B-based EM;
	      // otherwise the F/M-based EM runs.
	      if(g.getVarType()==Genotype.CNP||
	          h.getGenotype(1).getVarType()==Genotype.CNP||
	          h.getGenotype(2).getVarType()==Genotype.CNP){
	        setJointFreqCCC(J);
	      }else{
	        setJointFreqGGG(J);
	      }							
	    }
	  
	  }
	  
	  /**
	   * 
	   * @param J
	   * 
	   */
	  private void setJointFreq(int[][] J){
	    // K is the third marker's allele count and sizes the last axis of cfreq, tmp and cfreq2.
	    int K=g.getK();
	    
	    // These locals shadow the fields and bound the two markers' allele loops; the fields
	    // themselves are set to 2 and K below.
	    int L1=g1.getK(J[0]);
	    int L2=g2.getK(J[1]);
	    int[][] J2=new int[2][1];
	    if(g1.getVarType()!=Genotype.CNP){
	      J2[0][0]=1;
	    }else{
	      J2[0][0]=J[0][0];
	    }
	    if(g2.getVarType()!=Genotype.CNP){
	      J2[1][0]=1;
	    }else{
	      J2[1][0]=J[1][0];
	    }	
	    this.L1=2;this.L2=K;
	    // 先にテーブルを作る
	    int[][] dat=new int[6][];
	    dat[0]=g.getA();
	    dat[1]=g.getB();
	    dat[2]=g1.getA(J[0]);
	    dat[3]=g1.getB(J[0]);
	    dat[4]=g2.getA(J[1]);
	    dat[5]=g2.getB(J[1]);
	    // Util.table yields one row per distinct combination of the six columns, with the row's
	    // count in column 6, and every update below is weighted by that count. The cap is the
	    // smaller of N and the product of allele count plus one over the six columns.
	    int[][] utab=Util.table(dat,Math.min(N,Math.abs((L1+1)*(L2+1)*(K+1)*(L1+1)*(L2+1)*(K+1))));
	    double [][][] tmp=new double[2][2][K];
	    double [][][] cfreq2=new double[2][2][K];
	    double lkhd=0,lkhd0=Double.NEGATIVE_INFINITY;
	    // Up to 10000 EM passes. cfreq2 collects one pass's expected counts and becomes cfreq only
	    // after all rows, so every row in a pass sees the same cfreq.
	    for(int itr=0;itr<10000;itr++){
	      Util.clear(cfreq2);
	      lkhd=0;
	      // EMの繰り返し
	      for(int i=0;i<utab.length;i++){
	        Util.clear(tmp);
	        for(int j=0;j<K;j++){
	          for(int k=j;k<K;k++){
	            // pGH tells whether haplotype pair (k,j) fits the row's two observed values. Only
	            // pairs with j<=k are enumerated, so each unordered pair counts once per marker.
	            if(g.pGH(utab[i][0],utab[i][1],k,j)){
	              for(int j1=0;j1<L1;j1++){
	                for(int k1=j1;k1<L1;k1++){
	                  if(g1.pGH(utab[i][2],utab[i][3],k1,j1)){
	                    for(int j2=0;j2<L2;j2++){
	                      for(int k2=j2;k2<L2;k2++){
	                        if(g2.pGH(utab[i][4],utab[i][5],k2,j2)){
	                          // Each marker collapses to 1 for its designated allele J2 and to 0
	                          // otherwise. For example, with J2[0][0]=1 the marker-1 pair (0,1)
	                          // gives l1=0 and m1=1, putting the two haplotypes in different
	                          // marker-1 layers.
	                          int l1=(j1==J2[0][0])?1:0;
	                          int m1=(k1==J2[0][0])?1:0;
	                          int l2=(j2==J2[1][0])?1:0;
	                          int m2=(k2==J2[1][0])?1:0;
	                          // If both haplotypes share their marker-1 and marker-2 layers, only
	                          // the third-marker alleles can differ, so one or two cells gain
	                          // weight. Each split layer doubles the phase arrangements, up to
	                          // four cell pairs when everything differs.
	                          if(l1==m1){
	                            if(l2==m2){
	                              if(j==k){
	                                // The factor 2 is in every term, so it cancels when tmp is
	                                // divided by its total and only shifts lkhd by a constant per
	                                // row.
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[l1][l2][j];
	                              }else{
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[l1][l2][k];
	                                tmp[l1][l2][k]+=2*cfreq[l1][l2][k]*cfreq[l1][l2][j];
	                              }								 
	                            }else{
	                              if(j==k){
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[l1][m2][j];
	                                tmp[l1][m2][j]+=2*cfreq[l1][m2][j]*cfreq[l1][l2][j];
	                              }else{
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[l1][m2][k];
	                                tmp[l1][m2][k]+=2*cfreq[l1][m2][k]*cfreq[l1][l2][j];
	                                tmp[l1][l2][k]+=2*cfreq[l1][l2][k]*cfreq[l1][m2][j];
	                                tmp[l1][m2][j]+=2*cfreq[l1][m2][j]*cfreq[l1][l2][k];
	                              }								  
	                            }
	                          }else{
	                            if(l2==m2){
	                              if(j==k){
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][l2][j];
	                                tmp[m1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][l2][j];
	                              }else{
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][l2][k];
	                                tmp[m1][l2][k]+=2*cfreq[l1][l2][j]*cfreq[m1][l2][k];
	                                tmp[l1][l2][k]+=2*cfreq[l1][l2][k]*cfreq[m1][l2][j];
	                                tmp[m1][l2][j]+=2*cfreq[l1][l2][k]*cfreq[m1][l2][j];
	                              }								 
	                            }else{
	                              if(j==k){
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][m2][j];
	                                tmp[m1][m2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][m2][j];
	                                tmp[l1][m2][j]+=2*cfreq[l1][m2][j]*cfreq[m1][l2][j];
	                                tmp[m1][l2][j]+=2*cfreq[l1][m2][j]*cfreq[m1][l2][j];
	                              }else{
	                                tmp[l1][l2][j]+=2*cfreq[l1][l2][j]*cfreq[m1][m2][k];
	                                tmp[m1][m2][k]+=2*cfreq[l1][l2][j]*cfreq[m1][m2][k];
	                                tmp[l1][m2][j]+=2*cfreq[l1][m2][j]*cfreq[m1][l2][k];
	                                tmp[m1][l2][k]+=2*cfreq[l1][m2][j]*cfreq[m1][l2][k];
	                                tmp[l1][l2][k]+=2*cfreq[l1][l2][k]*cfreq[m1][m2][j];
	                                tmp[m1][m2][j]+=2*cfreq[l1][l2][k]*cfreq[m1][m2][j];
	                                tmp[l1][m2][k]+=2*cfreq[l1][m2][k]*cfreq[m1][l2][j];
	                                tmp[m1][l2][j]+=2*cfreq[l1][m2][k]*cfreq[m1][l2][j];									   
	                              }								
	                            }
	                          }
	                        }
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	        }
	        double tmptot=Util.sum(tmp);
	        // A zero total on the first pass prints a message and leaves only the loop over rows.
	        // Later rows are then not added in that pass, but normalisation and further passes
	        // still run.
	        if(tmptot<=0 && itr==0) {
	          System.out.println("zero");
	          break;
	        }
	        // Dividing by tmptot/count makes tmp sum to the row's count. For example, tmptot 0.02
	        // with count 3 divides each cell by about 0.0067, so the cells add up to 3.
	        Util.div(tmp, tmptot/utab[i][6]);
	        // lkhd is the count-weighted log-likelihood, used only by the stopping test.
	        lkhd+=Math.log(tmptot)*utab[i][6];
	        Util.add(cfreq2,tmp);
	      }
	      // The pass's expected counts become the new cfreq, then norm3 adds the prior and refits
	      // the margins.
	      Util.norm(cfreq2, cfreq);
	      norm3();
	      // The loop stops after at least 11 passes once lkhd moves by less than 1e-32. For a
	      // log-likelihood not near zero, that holds only when the two doubles are equal.
	      if(itr>10 && Math.abs(lkhd-lkhd0)<1e-32){
	        break;
	      }else{
	        lkhd0=lkhd;
	      }
	    }
	  
	  }

	  /**
	   * EM on the [2][L1][L2] layout using the A/B values of all three markers. It reads cfreq,
	   * prior and the four margin vectors as the second constructor sets them.
	   */
	  public void setJointFreqCCC(int[] J){
	    int L;
	    double[][][] cfreq2;    
	    
	    int[] J2=new int[1];
	    if(g.getVarType()!=Genotype.CNP){
	      J2[0]=1;
	    }else{
	      J2[0]=J[0];
	    }
	    
	      // make table of genotypes
	      int[][] dat=new int[6][];
	      // J selects the third marker's data, while both two-marker genotypes are read whole. The
	      // column order fixes which pGH call each column pair feeds.
	      dat[0]=g.getA(J);dat[1]=g.getB(J);
	      dat[2]=g1.getA();dat[3]=g1.getB();
	      dat[4]=g2.getA();dat[5]=g2.getB();
	      L=g.getK(J);L1=g1.getK();L2=g2.getK();
	      int[][] utab=Util.table(dat,Math.min(N,(L1+1)*(L2+1)*(L+1)*(L1+1)*(L2+1)*(L+1)));
	      cfreq2=new double[2][L1][L2];
	      double[][][] tmp=new double[2][L1][L2];
	      double lkhd=0,lkhd0=Double.NEGATIVE_INFINITY;
	      // At most 1000 passes, stopping after at least 11 once lkhd moves by less than 1e-20.
	      for(int itr=0;itr<1000;itr++){
	        Util.clear(cfreq2);
	        lkhd=0;
	        // do the EM algorithm
	        for(int i=0;i<utab.length;i++){
	          Util.clear(tmp);
	          int j0,k0;
	          for(int j=0;j<L;j++){
	            for(int k=j;k<L;k++){
	              if(g.pGH(utab[i][0],utab[i][1],k,j)){
	                for(int j1=0;j1<L1;j1++){
	                  for(int k1=j1;k1<L1;k1++){
	                    if(g1.pGH(utab[i][2],utab[i][3],k1,j1)){
	                      for(int j2=0;j2<L2;j2++){
		                          for(int k2=j2;k2<L2;k2++){
	    	                          if(g2.pGH(utab[i][4],utab[i][5],k2,j2)){
	    	                            // For a copy-number third marker, j0 is 1 only for allele
	    	                            // J[0]; for example, J[0]=2 and pair (1,2) give j0=0 and
	    	                            // k0=1. Otherwise the allele index itself is the layer, so
	    	                            // such a marker needs at most two alleles to index cfreq.
	    	                            if(g.getVarType()==Genotype.CNP){
	    	                              j0=(j==J[0])?1:0;
	    	                              k0=(k==J[0])?1:0;
	    	                            }else{
	    	                              j0=j;
	    	                              k0=k;
	    	                            } 
	    	                            // One cell is updated when all three positions match, two
	    	                            // when one differs, four when two differ and eight when
	    	                            // all differ. Each cell of a pair gets the same product.
	    	                            if(j0==k0){
	    	                              if(j1==k1){
	    	                                if(j2==k2){
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][j1][j2];
	    	                                }else{
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][j1][k2];
	    	                                  tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[j0][j1][j2];
	    	                                }								 
	    	                              }else{
	    	                                if(j2==k2){
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][j2];
	    	                                  tmp[j0][k1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][j2];
	    	                                }else{
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][k2];
	    	                                  tmp[j0][k1][k2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][k2];
	    	                                  tmp[j0][j1][k2]+=2*cfreq[j0][k1][j2]*cfreq[j0][j1][k2];
	    	                                  tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[j0][j1][k2];
	    	                                }								  
	    	                              }
	    	                            }else{
	    	                              if(j1==k1){
	    	                                if(j2==k2){
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][j1][j2];
	    	                                  tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][j1][j2];
	    	                                }else{
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][j1][k2];
	    	                                  tmp[k0][j1][k2]+=2*cfreq[k0][j1][k2]*cfreq[j0][j1][j2];
	    	                                  tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[k0][j1][j2];
	    	                                  tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][j1][k2];
	    	                                }								 
	    	                              }else{
	    	                                if(j2==k2){
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][k1][j2];
	    	                                  tmp[k0][k1][j2]+=2*cfreq[k0][k1][j2]*cfreq[j0][j1][j2];
	    	                                  tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[k0][j1][j2];
	    	                                  tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][k1][j2];
	    	                                }else{
	    	                                  tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][k1][k2];
	    	                                  tmp[k0][k1][k2]+=2*cfreq[k0][k1][k2]*cfreq[j0][j1][j2];
	    	                                  tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[k0][k1][j2];
	    	                                  tmp[k0][k1][j2]+=2*cfreq[k0][k1][j2]*cfreq[j0][j1][k2];
	    	                                  tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[k0][j1][k2];
	    	                                  tmp[k0][j1][k2]+=2*cfreq[k0][j1][k2]*cfreq[j0][k1][j2];
	    	                                  tmp[j0][k1][k2]+=2*cfreq[j0][k1][k2]*cfreq[k0][j1][j2];
	    	                                  tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][k1][k2];
	    	                                }									
	    	                              }
	    	                            }
	    	                          }
		                          }
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	          double tmptot=Util.sum(tmp);
	          // Scales the row's expected counts to sum to its count, as setJointFreq does.
	          Util.div(tmp, tmptot/utab[i][6]);
	          lkhd+=Math.log(tmptot)*utab[i][6];
	          Util.add(cfreq2,tmp);
	        }
	        // The new estimate replaces cfreq, then norm adds the prior and refits both layers.
	        Util.norm(cfreq2, cfreq);
	        norm();
	        if(itr>10 && Math.abs(lkhd-lkhd0)<1e-20){
	          break;
	        }else{
	          lkhd0=lkhd;
	        }
	      }
	  }
	    
	  /**
	   * EM on the [2][L1][L2] layout using the F/M values. Rows with a negative value go through
	   * pGH enumeration, and fully set rows are split over four phase arrangements directly.
	   * Either branch adds twice the row's count to cfreq2.
	   */
	  public void setJointFreqGGG(int[] J){
	    int J2[];
	    double[][][] cfreq2;

	      int[][] dat=new int[6][];
	      dat[0]=g.getF(J);dat[1]=g.getM(J);
	      dat[2]=g1.getF();dat[3]=g1.getM();
	      dat[4]=g2.getF();dat[5]=g2.getM();
	      
	      J2=new int[1];
	      if(g.getVarType()!=Genotype.CNP){
	        J2[0]=1;
	      }else{
	        J2[0]=J[0];
	      }
	      
	      L1=g1.getK();L2=g2.getK();
	      cfreq2=new double[2][L1][L2];
	      // Only this call passes the extra false argument to Util.table. The cap allows three
	      // values for each third-marker column.
	      int[][] utab=Util.table(dat,Math.min(N,(L1+1)*(L2+1)*3*(L1+1)*(L2+1)*3),false);
	      double lkhd=0,lkhd0=Double.NEGATIVE_INFINITY;
	      for(int itr=0;itr<1000;itr++){
	        Util.clear(cfreq2);
	        lkhd=0;
	        // EM algorithm
	        for(int i=0;i<utab.length;i++){
	          // The else branch indexes cfreq with the raw values, so it needs all six
	          // non-negative; any negative value sends the row through the pGH loops instead.
	          if(utab[i][0]<0 || utab[i][1]<0 || utab[i][2]<0 || utab[i][3]<0|| utab[i][4]<0 || utab[i][5]<0){
	            double[][][] tmp=new double[2][L1][L2];
	            Util.clear(tmp);
	            for(int j1=0;j1<L1;j1++){
	              for(int k1=j1;k1<L1;k1++){
	                if(g.pGH(utab[i][2],utab[i][3],k1,j1)){
	                  for(int j2=0;j2<L2;j2++){
	                    for(int k2=j2;k2<L2;k2++){
	                      if(g1.pGH(utab[i][4],utab[i][5],k2,j2)){
	                        // The third-marker layer runs only over 0 and 1, matching cfreq's
	                        // first axis.
	                        for(int j0=0;j0<2;j0++){
	                          for(int k0=j0;k0<2;k0++){
	                            if(g2.pGH(utab[i][0],utab[i][1],k0,j0)){
	                              // The chain covers all eight match patterns of the three
	                              // positions. As in setJointFreqCCC, each extra differing
	                              // position doubles the updated cells.
	                              if(j0==k0&&j1==k1&&j2==k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][j1][j2];
	                              }else if(j0!=k0&&j1==k1&&j2==k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][j1][j2];
	                                tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][j1][j2];
	                              }else if(j0==k0&&j1!=k1&&j2==k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][j2];
	                                tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[j0][j1][j2];
	                              }else if(j0==k0&&j1==k1&&j2!=k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][j1][k2];
	                                tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[j0][j1][j2];
	                              }else if(j0==k0&&j1!=k1&&j2!=k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[j0][k1][k2];
	                                tmp[j0][k1][k2]+=2*cfreq[j0][k1][k2]*cfreq[j0][j1][j2];
	                                tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[j0][k1][j2];
	                                tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[j0][j1][k2];
	                              }else if(j0!=k0&&j1==k1&&j2!=k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][j1][k2];
	                                tmp[k0][j1][k2]+=2*cfreq[k0][j1][k2]*cfreq[j0][j1][j2];
	                                tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[k0][j1][j2];
	                                tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][j1][k2];
	                              }else if(j0!=k0&&j1!=k1&&j2==k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][k1][j2];
	                                tmp[k0][k1][j2]+=2*cfreq[k0][k1][j2]*cfreq[j0][j1][j2];
	                                tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[k0][j1][j2];
	                                tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][k1][j2];
	                              }else if(j0!=k0&&j1!=k1&&j2!=k2){
	                                tmp[j0][j1][j2]+=2*cfreq[j0][j1][j2]*cfreq[k0][k1][k2];
	                                tmp[k0][k1][k2]+=2*cfreq[k0][k1][k2]*cfreq[j0][j1][j2];
	                                tmp[j0][j1][k2]+=2*cfreq[j0][j1][k2]*cfreq[k0][k1][j2];
	                                tmp[k0][k1][j2]+=2*cfreq[k0][k1][j2]*cfreq[j0][j1][k2];
	                                tmp[j0][k1][j2]+=2*cfreq[j0][k1][j2]*cfreq[k0][j1][k2];
	                                tmp[k0][j1][k2]+=2*cfreq[k0][j1][k2]*cfreq[j0][k1][j2];
	                                tmp[j0][k1][k2]+=2*cfreq[j0][k1][k2]*cfreq[k0][j1][j2];
	                                tmp[k0][j1][j2]+=2*cfreq[k0][j1][j2]*cfreq[j0][k1][k2];
	                              }                          
	                            }                        
	                          }                              
	                        }                          
	                      }
	                    }                      
	                  }
	                }
	              }
	            }
	            double tmptot=Util.sum(tmp);
	            // Dividing by tmptot/2/count makes tmp sum to twice the count, so count 3 gives 6.
	            // The else branch adds the same total by crediting both haplotypes of each
	            // arrangement.
	            Util.div(tmp, tmptot/2/utab[i][6]);
	            lkhd+=Math.log(tmptot)*utab[i][6];
	            Util.add(cfreq2,tmp);
	          }else{
	            // all six values known: weigh the four phase assignments directly
	            int t1=utab[i][0],t2=utab[i][1],a1=utab[i][2],b1=utab[i][4],a2=utab[i][3],b2=utab[i][5];
	            // t1 and t2 are the third-marker values and index the layer, a1 and a2 come from
	            // marker 1, and b1 and b2 from marker 2, following dat's column order. Each entry
	            // keeps t1 on one haplotype and swaps the marker values between the two.
	            double[] tmp=new double[4];
	            tmp[0]=cfreq[t1][a1][b1]*cfreq[t2][a2][b2];
	            tmp[1]=cfreq[t1][a1][b2]*cfreq[t2][a2][b1];
	            tmp[2]=cfreq[t1][a2][b1]*cfreq[t2][a1][b2];
	            tmp[3]=cfreq[t1][a2][b2]*cfreq[t2][a1][b1];
	            // The log of the unnormalised sum feeds lkhd before tmp becomes phase weights.
	            lkhd+=Math.log(Util.sum(tmp))*utab[i][6];
	            Util.norm(tmp);
	            // tmp now holds the row's count split across the four phases. For example, count 3
	            // with equal weight on the first two phases gives 1.5 each.
	            Util.prod(tmp,utab[i][6]);
	            // Each arrangement credits both of its haplotypes, so the row adds twice its count
	            // to cfreq2.
	            cfreq2[t1][a1][b1]+=tmp[0];
	            cfreq2[t2][a2][b2]+=tmp[0];
	            cfreq2[t1][a1][b2]+=tmp[1];
	            cfreq2[t2][a2][b1]+=tmp[1];
	            cfreq2[t1][a2][b1]+=tmp[2];
	            cfreq2[t2][a1][b2]+=tmp[2];
	            cfreq2[t1][a2][b2]+=tmp[3];
	            cfreq2[t2][a1][b1]+=tmp[3];	
	          }
	        }
	        // Replaces cfreq with the pass's estimate and refits margins, as setJointFreqCCC does.
	        Util.norm(cfreq2, cfreq);				
	        norm();
	        if(itr>10 && Math.abs(lkhd-lkhd0)<1e-20){
	          break;
	        }else{
	          lkhd0=lkhd;
	        }
	      }
	    
	  }




	  /**
	   * Adds the prior and rescales cfreq until its margins match the marker frequencies.
	   */
	  private void norm3() {
	    // Works on the [2][2][K] layout. Every Util call here takes whole third-marker vectors, so
	    // each margin is matched separately for each third-marker allele.
	    Util.add(cfreq, prior);
	    // Iterative proportional fitting, up to 100 rounds. Each block scales two cells so their
	    // sum equals one target margin, which can upset the margin fitted just before, hence the
	    // repeats.
	    for(int itr2=0;itr2<100;itr2++){
	      double sabun=0,x[];
	      // Fits marker-1 layer 0 (cells [0][0] and [0][1]) to cmfreq1, then marker-2 layer 0
	      // (cells [0][0] and [1][0]) to cmfreq2, then the two layer-1 margins to mfreq1 and
	      // mfreq2.
	      x=Util.sum(cfreq[0][1],cfreq[0][0]);
	      Util.div(cfreq[0][0], x);
	      Util.prod(cfreq[0][0],cmfreq1);
	      Util.div(cfreq[0][1], x);
	      Util.prod(cfreq[0][1],cmfreq1); 
	      x=Util.sum(cfreq[1][0],cfreq[0][0]);
	      Util.div(cfreq[1][0], x);
	      Util.prod(cfreq[1][0],cmfreq2);
	      Util.div(cfreq[0][0], x);
	      Util.prod(cfreq[0][0],cmfreq2);
	      x=Util.sum(cfreq[1][1],cfreq[1][0]);
	      Util.div(cfreq[1][0], x);
	      Util.prod(cfreq[1][0], mfreq1);
	      Util.div(cfreq[1][1], x);
	      Util.prod(cfreq[1][1], mfreq1);	
	      // Only the two layer-1 fits add to sabun, as the gap between each margin before scaling
	      // and its target.
	      sabun+=Util.diffnorm(x,mfreq1);
	      x=Util.sum(cfreq[1][1],cfreq[0][1]);
	      Util.div(cfreq[1][1], x);
	      Util.prod(cfreq[1][1],mfreq2);
	      Util.div(cfreq[0][1], x);
	      Util.prod(cfreq[0][1],mfreq2);
	      sabun+=Util.diffnorm(x,mfreq2);
	      if(sabun<1e-20)break;
	    }
	  }

	  // Adds the prior and rescales both layers of cfreq to the marker margins.
	  private void norm() {
	    // Counterpart of norm3 for the second layout. The apply1 margins are matched to mfreq1 or
	    // cmfreq1 and the apply2 margins to mfreq2 or cmfreq2, per layer.
	    Util.add(cfreq, prior);
	    for(int itr2=0;itr2<100;itr2++){
	      double[] x;
	      x=Util.apply1(cfreq[1]);
	      Util.div1(cfreq[1], x);
	      Util.prod1(cfreq[1], mfreq1);
	      double sabun=Util.diffnorm(x,mfreq1);
	      x=Util.apply2(cfreq[1]);
	      Util.div2(cfreq[1], x);
	      Util.prod2(cfreq[1], mfreq2);
	      sabun+=Util.diffnorm(x,mfreq2);
	      // Layer 0 is fitted marker 2 first, and its gaps are left out of sabun, so the stopping
	      // test looks only at layer 1.
	      x=Util.apply2(cfreq[0]);
	      Util.div2(cfreq[0], x);
	      Util.prod2(cfreq[0], cmfreq2);
	      x=Util.apply1(cfreq[0]);
	      Util.div1(cfreq[0], x);
	      Util.prod1(cfreq[0], cmfreq1);
	      if(sabun<1e-20)break;
	    }
	  }


	  /**
	   * Returns the live array, not a copy, so writes by the caller change this object's estimate.
	   */
	  public double[][][] getJointFreq(){
	    return cfreq;
	  }

	  /**
	   * In the first layout this is the third-marker vector for marker-1 layer i and marker-2
	   * layer j; in the second it is a row over marker-2 alleles.
	   */
	  public double[] getJointFreq(int i,int j){
	    return cfreq[i][j];
	  }
	  
	  /**
	   * J is not read. The result is always cfreq[1][1], where both markers are on their
	   * designated layer in the first layout.
	   */
	  public double[] getJointFreq(int[][] J){   
	      return cfreq[1][1];
	  }
	  
	}
