/*
 * Estimates a joint frequency table over four loci with an expectation-maximisation loop. Each row
 * of a compressed genotype table is expanded by pH into every compatible pair of four-locus
 * haplotypes, weighted by the current cfreq, and the summed weights go to Util.norm to form the
 * next cfreq. One constructor runs this over four Genotype objects. The other takes two EM objects
 * and index arrays J, collapses the first two loci to two states, and either shortcuts through
 * Haplotype when a locus is mono or runs the loop with norm() refitting cfreq to mfreq1 and mfreq2
 * after each pass.
 */
package unnamed;

public class EM4 {

  /**
   * hh and h are set only by the second constructor and are read by setJointFreq(int[][]); the
   * first constructor leaves them null.
   */
  EM hh, h;
  /**
   * mfreq1 and mfreq2 are indexed [l][m] like cfreq's first two dimensions, and norm() fits each
   * cfreq slice to them; only the second constructor sets them, so norm() depends on that
   * constructor.
   */
  double mfreq1[][][], mfreq2[][][],
     cmfreq1[], cmfreq2[];
  /**
   * Set only by the first constructor and read by setJointFreq(); setJointFreq(int[][]) declares
   * locals of the same names that hide them.
   */
  Genotype g1, g2, g3, g4;
  int N, L1, L2;
  /**
   * Both tables are indexed by the states of the four loci in order; pH reads cfreq, and norm()
   * adds prior into it.
   */
  double prior[][][][], cfreq[][][][];

  public EM4(Genotype g1, Genotype g2, Genotype g3, Genotype g4) {
    this.g1 = g1;
    this.g2 = g2;
    this.g3 = g3;
    this.g4 = g4;

    N = g1.getN();

    // prior is the outer product of the four single-locus frequency vectors, later scaled by
    // 1/N/N; for example, N = 50 gives a factor of 1/2500.
    prior = Util.outer(Util.outer(g1.getFreq(), g2.getFreq()),
      Util.outer(g3.getFreq(), g4.getFreq()));
    // cfreq gets its own Util.outer call and is left unscaled, giving the loop its starting
    // estimate.
    cfreq = Util.outer(Util.outer(g1.getFreq(), g2.getFreq()),
      Util.outer(g3.getFreq(), g4.getFreq())); // for init of value
    Util.prod(prior, 1.0/N/N);

    // Runs the estimation loop on cfreq before the printing below reads it.
    setJointFreq();

    System.out.println("Freq EM 4:");
    Util.print(g1.getAllele());
    Util.print(g2.getAllele());
    Util.print(g3.getAllele());
    Util.print(g4.getAllele());
    // Prints one slice per state of the first locus, labelled with g1's allele at that index, so
    // g1.getAllele() needs at least cfreq.length entries.
    for(int i=0;i<cfreq.length;i++) {
      System.out.println(g1.getAllele()[i]);
      Util.print(cfreq[i]);
    }
  }

  public EM4(EM h,
    double mfreq1[][][], double mfreq2[][][], EM hh, int J[][]) {

    this.hh = hh;
    this.h = h;
    this.mfreq1 = mfreq1;
    this.mfreq2 = mfreq2;

    // N comes from hh's first genotype here, not from a Genotype passed in.
    N = hh.getGenotype(1).getN();

    // The first two dimensions come from hh's joint frequencies selected by J, and the last two
    // come from h's two genotypes.
    prior = Util.outer(hh.getJointFreq(J), Util.outer(h.getGenotype(1).getFreq(),
      h.getGenotype(2).getFreq()));
    cfreq = Util.outer(hh.getJointFreq(J), Util.outer(h.getGenotype(1).getFreq(),
      h.getGenotype(2).getFreq())); // for init of value
    Util.prod(prior, 1.0/N/N);

    // When either hh locus is mono, the loop is skipped: cfreq is cleared and only its [1][1]
    // slice is filled, which is the slice getJointFreq returns.
    if(hh.getGenotype(1).isMono()) {
      if(hh.getGenotype(2).isMono()) {
        Util.clear(cfreq);
        Util.copy(h.getJointFreq(), cfreq[1][1]);
      }
      else {
        Util.clear(cfreq);

        // Only hh's second locus varies here, so a Haplotype built over h with the [1][1] margins
        // and that locus with selection J[1] supplies the table, and row 1 of its joint
        // frequencies goes into cfreq[1][1].
        Haplotype hpl = new Haplotype(h, mfreq1[1][1], mfreq2[1][1], 
          hh.getGenotype(2), J[1]);
        Util.copy(hpl.getJointFreq()[1], cfreq[1][1]);
      }
    }
    else if(hh.getGenotype(2).isMono()) {
        Util.clear(cfreq);

        // Mirror of the case above, using hh's first locus and J[0].
        Haplotype hpl = new Haplotype(h, mfreq1[1][1], mfreq2[1][1], 
          hh.getGenotype(1), J[0]);
        Util.copy(hpl.getJointFreq()[1], cfreq[1][1]);
    }
    else setJointFreq(J);
  }

  /**
   * Returns the [1][1] array itself, so a caller that modifies it changes cfreq.
   */
  public double[][] getJointFreq() { return cfreq[1][1]; }

  /**
   * Runs up to 1000 passes over the four Genotype fields. Each pass rebuilds cfreq2 from every row
   * of utab and passes it to Util.norm with cfreq. It stops early once more than 10 passes have
   * run and the total log weight has changed by less than 1e-20.
   */
  private void setJointFreq() {
    // These locals take each locus's state count; L1 and L2 hide the fields of the same names.
    int K1 = g1.getK(), K2 = g2.getK(), L1 = g3.getK(), L2 = g4.getK(),
      j1, k1, j2, k2, itr, l1, m1, l2, m2;

    // dat holds two columns per locus, A then B, in locus order, matching the column pairs read
    // back from each utab row.
    int dat[][] = new int[8][];
    dat[0] = g1.getA();
    dat[1] = g1.getB();
    dat[2] = g2.getA();
    dat[3] = g2.getB();
    dat[4] = g3.getA();
    dat[5] = g3.getB();
    dat[6] = g4.getA();
    dat[7] = g4.getB();

    boolean cnp[] = new boolean[4];
    cnp[0] = g1.isCNP();
    cnp[1] = g2.isCNP();
    cnp[2] = g3.isCNP();
    cnp[3] = g4.isCNP();

    // Each utab row has eight locus columns and a count in column 8. The size argument is N capped
    // by the squared product of (count+1) over the four loci; with two states at each locus that
    // is 81 squared, which is 6561.
    int utab[][] = Util.table(dat, 
      Math.min(N, Math.abs( (L1+1) * (L2+1) * (K1+1) * (K2+1) *
        (L1+1) * (L2+1) * (K1+1) * (K2+1))), cnp);

    // When flag is set, every row takes the enumeration branch instead of the direct pH call.
    boolean flag = Util.sum(cnp);

    double cfreq2[][][][] = new double[K1][K2][L1][L2];
    double tmp[][][][] = new double[K1][K2][L1][L2];

    double tmptot;
    // lkhd0 starts at negative infinity, so the first difference can never pass the convergence
    // test.
    double lkhd = 0, lkhd0 = Double.NEGATIVE_INFINITY;
    int jj1, kk1, jj2, kk2;
    for(itr=0;itr<1000;itr++) {
      Util.clear(cfreq2);
      lkhd = 0;

      for(int i=0;i<utab.length;i++) {

        Util.clear(tmp);

        // Direct path: the row's eight columns are used as state indices unchanged, and a single
        // pH call covers all their phasings.
        if(!flag && !Util.isna(utab[i])) {

          l1 = utab[i][0];
          m1 = utab[i][1];
          l2 = utab[i][2];
          m2 = utab[i][3];
          j1 = utab[i][4];
          k1 = utab[i][5];
          j2 = utab[i][6];
          k2 = utab[i][7];

          pH(l1,m1,l2,m2,j1,k1,j2,k2,tmp);

          tmptot = Util.sum(tmp);
          // tmp is divided by tmptot/count. For example, weights totalling 0.2 in a row with count
          // 5 give a divisor of 0.04, so, divided elementwise, the row's entries total 5.
          Util.div(tmp, tmptot/utab[i][8]);

          // A row whose weights total zero adds negative infinity here. The difference test below
          // then yields NaN, so the loop runs to its 1000-pass cap.
          lkhd += Math.log(tmptot);

          Util.add(cfreq2, tmp);

        }
        else {
          // Enumeration path: for each locus, every unordered state pair (smaller index first,
          // passed to pGH larger first) that pGH accepts against the row's two columns is tried.
          // pH is called for each accepted four-locus combination, and all calls add into the same
          // tmp.
          for(jj1=0;jj1<K1;jj1++)
          for(kk1=jj1;kk1<K1;kk1++) {
            if(g1.pGH(utab[i][0],utab[i][1],kk1,jj1)) {
              for(jj2=0;jj2<K2;jj2++)
              for(kk2=jj2;kk2<K2;kk2++) {
                if(g2.pGH(utab[i][2],utab[i][3],kk2,jj2)) {

                  for(j1=0;j1<L1;j1++)
                  for(k1=j1;k1<L1;k1++) {
                    if(g3.pGH(utab[i][4],utab[i][5],k1,j1)) {

                      for(j2=0;j2<L2;j2++)
                      for(k2=j2;k2<L2;k2++) {
                        if(g4.pGH(utab[i][6],utab[i][7],k2,j2)) {

                          pH(jj1,kk1,jj2,kk2,j1,k1,j2,k2,tmp);

                        }
                      }
                    }
                  }
                }
              }
            }
          }

          // Scaled and logged the same way as on the direct path.
          tmptot = Util.sum(tmp);
          Util.div(tmp, tmptot/utab[i][8]);

          lkhd += Math.log(tmptot);
          Util.add(cfreq2, tmp);
        }
      }

      // cfreq2 now holds the summed weights of every row; Util.norm receives it together with
      // cfreq, which is the table pH reads in the next pass.
      Util.norm(cfreq2, cfreq);

      // lkhd was computed from the previous cfreq, so the test lags the update just made by one
      // pass.
      if(itr>10 && Math.abs(lkhd-lkhd0)<1e-20) break;

      lkhd0 = lkhd;

    }
  }

  /**
   * Same loop as setJointFreq(), but over hh's two loci selected by J and h's two genotypes. The
   * first two loci are collapsed to two states, so cfreq2 and tmp have size 2 there, and norm()
   * refits cfreq after every pass.
   */
  private void setJointFreq(int J[][]) {
    Genotype gg1 = hh.getGenotype(1), gg2 = hh.getGenotype(2);
    int K1 = gg1.getK(J[0]), K2 = gg2.getK(J[1]),
      L1 = h.getGenotype(1).getK(), L2 = h.getGenotype(2).getK(),
      j1, k1, j2, k2, itr, l1, m1, l2, m2;

    // These locals hide the g1 and g2 fields, which this constructor path never sets.
    Genotype g1 = h.getGenotype(1), g2 = h.getGenotype(2);

    // J2[0][0] and J2[1][0] hold the hh states that map to index 1: a non-CNP locus uses state 1,
    // and a CNP locus uses J's first entry for it.
    int J2[][] = new int[2][2];

    if(gg1.getVarType()!=gg1.CNP) J2[0][0] = 1;
      else J2[0][0] = J[0][0];

    if(gg2.getVarType()!=gg2.CNP) J2[1][0] = 1;
      else J2[1][0] = J[1][0];

    int dat[][] = new int[8][];
    // The hh columns are taken through J, so their values match the state counts K1 and K2
    // obtained from getK(J[...]).
    dat[0] = gg1.getA(J[0]);
    dat[1] = gg1.getB(J[0]);
    dat[2] = gg2.getA(J[1]);
    dat[3] = gg2.getB(J[1]);
    dat[4] = g1.getA();
    dat[5] = g1.getB();
    dat[6] = g2.getA();
    dat[7] = g2.getB();

    boolean cnp[] = new boolean[4];

    cnp[0] = gg1.isCNP();
    cnp[1] = gg2.isCNP();
    cnp[2] = g1.isCNP();
    cnp[3] = g2.isCNP();


    int utab[][] = Util.table(dat, 
      Math.min(N, Math.abs( (L1+1) * (L2+1) * (K1+1) * (K2+1) *
        (L1+1) * (L2+1) * (K1+1) * (K2+1))), cnp);

    boolean flag = Util.sum(cnp);

    double cfreq2[][][][] = new double[2][2][L1][L2];

    double tmp[][][][] = new double[2][2][L1][L2];

    double tmptot;
    double lkhd = 0, lkhd0 = Double.NEGATIVE_INFINITY;
    int jj1, kk1, jj2, kk2;
    for(itr=0;itr<1000;itr++) {
      Util.clear(cfreq2);
      lkhd = 0;

      for(int i=0;i<utab.length;i++) {

        Util.clear(tmp);

        // On the direct path, the hh columns are used as pH indices unchanged, so they must
        // already lie in 0..1 to fit tmp's size-2 dimensions.
        if(!flag && !Util.isna(utab[i])) {

          l1 = utab[i][0];
          m1 = utab[i][1];
          l2 = utab[i][2];
          m2 = utab[i][3];
          j1 = utab[i][4];
          k1 = utab[i][5];
          j2 = utab[i][6];
          k2 = utab[i][7];

          pH(l1,m1,l2,m2,j1,k1,j2,k2,tmp);

          tmptot = Util.sum(tmp);
          Util.div(tmp, tmptot/utab[i][8]);

          lkhd += Math.log(tmptot);

          Util.add(cfreq2, tmp);

        }
        else {
          for(jj1=0;jj1<K1;jj1++)
          for(kk1=jj1;kk1<K1;kk1++) {
            if(gg1.pGH(utab[i][0],utab[i][1],kk1,jj1)) {
              for(jj2=0;jj2<K2;jj2++)
              for(kk2=jj2;kk2<K2;kk2++) {

                if(gg2.pGH(utab[i][2],utab[i][3],kk2,jj2)) {

                  for(j1=0;j1<L1;j1++)
                  for(k1=j1;k1<L1;k1++) {
                    if(g1.pGH(utab[i][4],utab[i][5],k1,j1)) {

                      for(j2=0;j2<L2;j2++)
                      for(k2=j2;k2<L2;k2++) {
                        if(g2.pGH(utab[i][6],utab[i][7],k2,j2)) {

                          // Each hh state becomes 1 if it equals the chosen J2 state and 0
                          // otherwise; for example, with J2[0][0] = 1, jj1 = 1 and kk1 = 2 give l1
                          // = 1 and m1 = 0.
                          l1 = (jj1==J2[0][0]) ? 1 : 0;
                          m1 = (kk1==J2[0][0]) ? 1 : 0;
                          l2 = (jj2==J2[1][0]) ? 1 : 0;
                          m2 = (kk2==J2[1][0]) ? 1 : 0;

                          pH(l1,m1,l2,m2,j1,k1,j2,k2,tmp);
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          tmptot = Util.sum(tmp);
          Util.div(tmp, tmptot/utab[i][8]);

          lkhd += Math.log(tmptot);
          Util.add(cfreq2, tmp);
        }
      }

      // Util.norm forms the new cfreq, and norm() then adds prior and refits the margins, so the
      // next pass's pH reads the refitted table.
      Util.norm(cfreq2, cfreq);

      norm();

      if(itr>10 && Math.abs(lkhd-lkhd0)<1e-20) break;

      lkhd0 = lkhd;
    }
  }

  /* Adds the weights of all haplotype pairs compatible with the given
     indices (l1/m1, l2/m2, j1/k1, j2/k2) to tmp, using the current cfreq. */
  private void pH(int l1, int m1, int l2, int m2, int j1, int k1, int j2, int k2,
    double tmp[][][][]) {

    // Each locus whose two indices differ doubles the possible phasings. Every split of the two
    // haplotypes adds 2·f(a)·f(b) to both a and b, so h differing loci give 2^(h-1) splits and 2^h
    // additions; for example, four differing loci give 8 splits and 16 lines.
    if( l1 == m1 ) {

      if( l2 == m2 ) {
        if( j1 == k1 ) {
          if( j2 == k2 ) {
            // All four loci match, so there is one haplotype, and it gains 2·f² once rather than
            // twice.
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][j1][j2];
          }
          else {
            // With one locus split there is a single pairing, and both haplotypes gain the same
            // product.
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][j1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][j1][k2];
          }
        }
        else {
          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][k1][j2];
          }
          else {
            // Two split loci give two pairings: (j1,j2)+(k1,k2) and (j1,k2)+(k1,j2).
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][k1][k2];
            tmp[l1][l2][k1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][l2][k1][k2];

            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][l2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][l2][k1][j2];
          }
        }
      }
      else {
        if( j1 == k1 ) {
          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][j1][j2];
          }
          else {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][j1][k2];
            tmp[l1][m2][j1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][j1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][m2][j1][j2];
          }
        }
        else {
          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][k1][j2];
            tmp[l1][m2][k1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[l1][m2][j1][j2];
          }
          else {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][k1][k2];
            tmp[l1][m2][k1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[l1][m2][k1][k2];

            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[l1][m2][j1][k2];
            tmp[l1][m2][j1][k2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[l1][m2][j1][k2];

            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][m2][k1][j2];
            tmp[l1][m2][k1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[l1][m2][k1][j2];

            tmp[l1][l2][k1][k2] += 2.0*cfreq[l1][l2][k1][k2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[l1][l2][k1][k2]*cfreq[l1][m2][j1][j2];
          }
        } // j1==k1
      } // l2==m2
    } // l1 == m1
    else {
      if( l2 == m2 ) {

        if( j1 == k1 ) {
          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][j1][j2];
            tmp[m1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][j1][j2];
          }
          else {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][j1][k2];
            tmp[m1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][j1][k2];
            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][j1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][j1][k2];
          }
        }
        else {

          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][k1][j2];
            tmp[m1][l2][k1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][k1][j2];
            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][k1][j2];

          }
          else {

            // Three split loci give four pairings, with l1 and m1 each placed on both sides of the
            // remaining phase choices.
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][k1][k2];
            tmp[m1][l2][k1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][l2][k1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][l2][k1][j2];
            tmp[m1][l2][k1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][l2][k1][j2];
            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][k1][k2];
            tmp[l1][l2][k1][k2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][l2][k1][k2];
            tmp[m1][l2][j1][k2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][l2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][l2][k1][j2];
          }

        }
      }
      else {

        if( j1 == k1 ) {

          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][j1][j2];
            tmp[m1][m2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][j1][j2];

            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][j1][j2];
          }
          else {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][j1][k2];
            tmp[m1][m2][j1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][j1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][m2][j1][j2];
            tmp[m1][m2][j1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][m2][j1][j2];

            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][j1][k2];
            tmp[l1][m2][j1][k2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][j1][k2];
            tmp[m1][l2][j1][k2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][m2][j1][j2];
          }
        }
        else {

          if( j2 == k2 ) {
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][k1][j2];
            tmp[m1][m2][k1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][k1][j2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[m1][m2][j1][j2];
            tmp[m1][m2][j1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[m1][m2][j1][j2];

            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][k1][j2];
            tmp[l1][m2][k1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][k1][j2];
            tmp[m1][l2][k1][j2] += 2.0*cfreq[m1][l2][k1][j2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[m1][l2][k1][j2]*cfreq[l1][m2][j1][j2];

          }
          else {
            // All four loci split: eight pairings, each adding its product to both of its
            // haplotypes.
            tmp[l1][l2][j1][j2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][k1][k2];
            tmp[m1][m2][k1][k2] += 2.0*cfreq[l1][l2][j1][j2]*cfreq[m1][m2][k1][k2];
            tmp[l1][l2][k1][j2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[m1][m2][j1][k2];
            tmp[m1][m2][j1][k2] += 2.0*cfreq[l1][l2][k1][j2]*cfreq[m1][m2][j1][k2];
            tmp[l1][l2][j1][k2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][m2][k1][j2];
            tmp[m1][m2][k1][j2] += 2.0*cfreq[l1][l2][j1][k2]*cfreq[m1][m2][k1][j2];
            tmp[l1][l2][k1][k2] += 2.0*cfreq[l1][l2][k1][k2]*cfreq[m1][m2][j1][j2];
            tmp[m1][m2][j1][j2] += 2.0*cfreq[l1][l2][k1][k2]*cfreq[m1][m2][j1][j2];

            tmp[m1][l2][j1][j2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][k1][k2];
            tmp[l1][m2][k1][k2] += 2.0*cfreq[m1][l2][j1][j2]*cfreq[l1][m2][k1][k2];
            tmp[m1][l2][k1][j2] += 2.0*cfreq[m1][l2][k1][j2]*cfreq[l1][m2][j1][k2];
            tmp[l1][m2][j1][k2] += 2.0*cfreq[m1][l2][k1][j2]*cfreq[l1][m2][j1][k2];
            tmp[m1][l2][j1][k2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][m2][k1][j2];
            tmp[l1][m2][k1][j2] += 2.0*cfreq[m1][l2][j1][k2]*cfreq[l1][m2][k1][j2];
            tmp[m1][l2][k1][k2] += 2.0*cfreq[m1][l2][k1][k2]*cfreq[l1][m2][j1][j2];
            tmp[l1][m2][j1][j2] += 2.0*cfreq[m1][l2][k1][k2]*cfreq[l1][m2][j1][j2];
 
          }
        } // j1==k1
      } // l2==m2
    } // l1 == m1
  }

  /**
   * Adds prior to cfreq, then runs up to 20 rounds. Each round takes each of the four [l][m]
   * slices in turn and rescales it along its first axis and then its second, using the apply, div
   * and prod helpers with that slice's mfreq1 and mfreq2 entries.
   */
  private void norm() {
    Util.add(cfreq, prior);

    double x[], sabun;

    for(int itr2=0;itr2<20;itr2++) {

      // x is computed from the slice before div1 and prod1 change it.
      x = Util.apply1(cfreq[0][0]);
      Util.div1(cfreq[0][0], x);
      Util.prod1(cfreq[0][0], mfreq1[0][0]);

      x = Util.apply2(cfreq[0][0]);
      Util.div2(cfreq[0][0], x);
      Util.prod2(cfreq[0][0], mfreq2[0][0]);

      x = Util.apply1(cfreq[0][1]);
      Util.div1(cfreq[0][1], x);
      Util.prod1(cfreq[0][1], mfreq1[0][1]);

      x = Util.apply2(cfreq[0][1]);
      Util.div2(cfreq[0][1], x);
      Util.prod2(cfreq[0][1], mfreq2[0][1]);

      x = Util.apply1(cfreq[1][0]);
      Util.div1(cfreq[1][0], x);
      Util.prod1(cfreq[1][0], mfreq1[1][0]);

      x = Util.apply2(cfreq[1][0]);
      Util.div2(cfreq[1][0], x);
      Util.prod2(cfreq[1][0], mfreq2[1][0]);


      x = Util.apply1(cfreq[1][1]);
      Util.div1(cfreq[1][1], x);
      Util.prod1(cfreq[1][1], mfreq1[1][1]);

      // Only the [1][1] slice's x vectors, taken before its rescaling, are compared with its
      // targets; the other three slices do not affect when the rounds stop.
      sabun = Util.diffnorm(x, mfreq1[1][1]);

      x = Util.apply2(cfreq[1][1]);
      Util.div2(cfreq[1][1], x);
      Util.prod2(cfreq[1][1], mfreq2[1][1]);

      sabun += Util.diffnorm(x, mfreq2[1][1]);

      // Stops once the summed difference is below 1e-20, and otherwise after the 20th round.
      if(sabun<1e-20) break;
    }
  }
}
