/*
 * Numerical routines that turn grouped, weighted columns into per-group locations and scales and a
 * per-record value, using LAPACK through the netlib Java port (dsygv, dsyev, dgeqrf/dorgqr,
 * dtrtrs, dpotrf/dpotrs). transform and transformTranspose are the two end-to-end paths. Each
 * builds symmetric matrices, takes the eigenvector of the largest generalized eigenvalue and fills
 * the caller's y, meanVector, mev and location/scale arrays. Symmetric matrices are flat double
 * arrays holding one triangle, and group g's columns are the half-open range q[g] to q[g+1].
 * Dsygv6, updateRho and the small predicates supply steps of active-set searches over columns and
 * constraints; the class keeps no state besides the TINY constant.
 */
package unnamed;

import java.text.NumberFormat;

import org.netlib.lapack.Dgeqrf;
import org.netlib.lapack.Dorgqr;
import org.netlib.lapack.Dpotrf;
import org.netlib.lapack.Dpotrs;
import org.netlib.lapack.Dsyev;
import org.netlib.lapack.Dsygv;
import org.netlib.lapack.Dtrtrs;
import org.netlib.util.intW;

public class Encoding {
	/**
	 * Threshold below which gradients, constraint values and eigenvalues count as zero in branch1,
	 * branch2 and ginv.
	 */
	private static double TINY = 1.E-8;
	Encoding(){
		
	}

	/**
	 * Stops at the first inactive entry (activeSet 0) whose g is above TINY; activeSet must be at
	 * least as long as g.
	 */
	boolean branch1(double[] g, int[] activeSet) {
		for (int i = 0; i < g.length; i++) {
			if (activeSet[i] == 0 && g[i] > TINY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if an active entry (activeSet above 0) has g outside the band -TINY to TINY.
	 */
	boolean branch2(double[] g, int[] activeSet) {
		for (int i = 0; i < g.length; i++) {
			if (activeSet[i] > 0
					&& (g[i] < -TINY || g[i] > TINY))
				return true;
		}
		return false;
	}


	/**
	 * a12'a11a12 - a22 -> a22, a11a12 -> a12
	 */
	void ca(double a11[], double a12[], double a22[], int p, int Q) {
		// a11 is read only as a11[max(j,k)*p + min(j,k)], the triangle ginv writes, so it acts as
		// a full symmetric p-by-p matrix; a12 holds Q blocks of p values, block i at i*p. Temp
		// block i becomes a11 times block i, then a22[i*Q+j] for j up to i gets old block j dotted
		// with temp block i, minus its old value. a12 is overwritten last because that pass still
		// needs the old a12.
		int i, j, k;
		double [] temp = new double[p*Q];
		for (i = 0; i < Q; i++) {
			for (j = 0; j < p; j++) {
				temp[i * p + j] = 0;
				for (k = 0; k < p; k++) {
					if (j > k)
						temp[i * p + j] += a11[j * p + k] * a12[i * p + k];
					else
						temp[i * p + j] += a11[k * p + j] * a12[i * p + k];
				}
			}
		}
		for (i = 0; i < Q; i++) {
			for (j = 0; j <= i; j++) {
				double temp2 = 0;
				for (k = 0; k < p; k++) {
					temp2 += a12[j * p + k] * temp[i * p + k];
				}
				a22[i * Q + j] = temp2 - a22[i * Q + j];
			}
		}
		for (i = 0; i < p * Q; i++) {
			a12[i] = temp[i];
		}
	}

	/**
	 * Input:
	 * @param a
	 *            matrix with leading dimension Q
	 * @param b
	 *            matrix with leading dimension Q
	 * @param Q
	 *            leading dimension of a and b
	 * @param R
	 *            order of the solved R-by-R subproblem
	 *
	 *            Output: 
	 * @param beta
	 *            eigen vector
	 * @param mev
	 *            eigen values
	 */
	public static intW Dsygv1(double a[],double b[],int Q, int R,double beta[],int dim,double mev[]) {
		// Copies the leading R-by-R block of a and b (column-major, leading dimension Q) into
		// compact arrays and solves a x = lambda b x with dsygv from the upper triangle. mev
		// receives R ascending eigenvalues and suba the eigenvectors by column. beta gets column
		// R-dim, so dim 1 gives the eigenvector of the largest eigenvalue; e.g. R 5, dim 1 reads
		// suba from offset 20. dsygv needs b positive definite and reports failure in info, which
		// is returned.
		int itype = 1;
		String jobz = "V";
		String uplo = "U";

		int lda, ldb;
		int pp = R;
		lda = ldb = R;
		// dsygv needs lwork of at least 3R-1, which 3R meets.
		double work[] = new double[R * 3];
		int lwork = R * 3;
		intW info = new intW(0);
		double suba[] = new double[R*R];
		double subb[] = new double[R*R];
		for(int j=0;j<R;j++){
			for(int i=0;i<R;i++){
				suba[i+j*R] = a[i+j*Q];
				subb[i+j*R] = b[i+j*Q];
			}
		}
		int work_offset=0, w_offset=0, b_offset=0, a_offset=0;

		Dsygv.dsygv(itype, jobz, uplo, pp, suba, a_offset, lda, subb, b_offset,
				ldb, mev, w_offset, work, work_offset, lwork, info);

		int dim2 = R*(R-dim);
		// Diagnostics print only when the selected eigenvalue exceeds 1.
		if(mev[R-dim]>1){
			System.out.println("R="+R+" Q="+Q);
			System.out.println("max="+mev[R-dim]);
			// With R = dim there is no eigenvalue below the ones taken.
			if(R > dim)
				System.out.println("max="+mev[R-dim-1]);
			Util.print(mev, "mef=");
			System.out.println("\n info="+info.val);
		}
		double gamma[][] = new double[20][R];
		// beta ends holding the R entries of column R-dim of suba.
		for(int j=0;j<20;j++){
			for(int i=0;i<R;i++){
				beta[i] = suba[dim2+i];
			}
		}
		return info;
	}


	public static intW Dsygv1(double a[],double b[],int Q, int R,double beta[][],int dim,double mev[]) {
		// Same solve as the overload above, but beta[j] for j below dim takes column R-j-1, so the
		// dim largest eigenvalues' eigenvectors come largest first; diagnostics print on every
		// call.
		int itype = 1;
		String jobz = "V";
		String uplo = "U";

		int lda, ldb;
		int pp = R;
		lda = ldb = R;
		double work[] = new double[R * 3];
		int lwork = R * 3;
		intW info = new intW(0);
		double suba[] = new double[R*R];
		double subb[] = new double[R*R];
		for(int j=0;j<R;j++){
			for(int i=0;i<R;i++){
				suba[i+j*R] = a[i+j*Q];
				subb[i+j*R] = b[i+j*Q];
			}
		}
		int work_offset=0, w_offset=0, b_offset=0, a_offset=0;

		Dsygv.dsygv(itype, jobz, uplo, pp, suba, a_offset, lda, subb, b_offset,
				ldb, mev, w_offset, work, work_offset, lwork, info);
		System.out.println("info"+info.val);

		for(int j=0;j<dim;j++){
			for(int i=0;i<R;i++)
				beta[j][i] = suba[i+R*(R-j-1)];
		}
		System.out.println("max="+mev[R-dim]);
		Util.print(mev, "mef=");
		System.out.println("\n info="+info.val);
		return info;
	}



	/**
	 * Active set search: solves the generalized eigenproblem on the columns
	 * not fixed by orderedFlag and updates orderedFlag until the sign
	 * conditions of the ordered groups hold.
	 * @return size of the reduced problem
	 */
	int Dsygv6(double a[],double b[],int q[],int Q, int R, double maxev[],
			double beta[], int lo,int ordered[], 
			int orderedOrig[], int orderedFlag[], int lc, int dim, int start){
		// Each round lists the flagged positions of orderedOrig in orderedCol, ends the list with
		// -1 for subMatrix and superVector, and solves a reduced problem of size pp = R minus the
		// flagged count. The chosen eigenvector is scattered back to length R with zeros at fixed
		// columns, and gradient gives the derivative at those zeros. Columns whose sign opposes
		// their group's sign get fixed; in a round with no new fixes, the fixed column pulling
		// hardest against that sign is released. The loop ends when nothing can be released or
		// after 1000 rounds, leaving the final set in orderedFlag.
		int itype = 1;
		String jobz = "V";
		String uplo = "U";

		double[] evector = new double[Q];
		int lda, ldb;
		// Leading dimension stays Q for the reduced problem because subMatrix packs its output
		// with stride Q.
		lda = ldb = Q;
		double work[] = new double[Q * 3];
		int lwork = Q * 3;
		intW info = new intW(0);
		int orderedCol[] = new int[Q];
		int pp = R;
		double grad[] = new double[Q+1];
		double sign[] = new double[Q+1];
		double sign2[] = new double[Q+1];
		int i,j,k,f,gflag,bflag,rec,l;
		double gradMax;
		double suba[] = new double[Q * Q+1];
		double subb[] = new double[Q * Q+1];
		int[] orderedFlagOld = new int[Q+1];
		int[] orderedFlagOld2 = new int[Q+1];

		for (i = 0; i < Q; i++) {
			orderedFlagOld[i]=1;
			orderedFlagOld2[i]=1;
		}

		int work_offset=0, w_offset=0, b_offset=0, a_offset=0;

		rec=0;
		// gradMax is set only here, so a release in a later round needs a larger gradient than
		// every earlier release.
		gradMax=0.0;

		do {			
			rec++;		
			// -1 until a candidate for release is found; the candidate may be position 0.
			gflag=-1;
			bflag=0;
			for (i = 0; i < Q; i++) {
				maxev[i]=0.0;
			}
			j=0;
			
			// orderedFlag and orderedOrig run in step over lc positions; subMatrix needs the
			// listed columns in ascending order.
			for (i = 0; i < lc; i++) {
				if(orderedFlag[i]>0){
					orderedCol[j] = orderedOrig[i];
					j++;
				}
			}
			orderedCol[j] = -1;
			pp = R-j;
		
			subMatrix(Q,a,suba,orderedCol);
			subMatrix(Q,b,subb,orderedCol);
					
			Dsygv.dsygv(itype, jobz, uplo, pp, suba, a_offset,lda, subb, b_offset,ldb, maxev, w_offset, work,work_offset, lwork, info);
			
			for(i=0;i<Q;i++){
				// Column pp-dim-start of the eigenvector matrix with stride Q; with start 0 and
				// dim 1 it belongs to the largest of the pp eigenvalues.
				evector[i] = suba[Q*(pp-dim-start)+i];	
			}
				
			superVector(R,evector,beta,orderedCol);

			// grad is nonzero only where beta is exactly zero, i.e. at fixed columns.
			gradient(a,b,Q,R,maxev[pp-dim-start],beta,grad);
			k=0;
			l=0;
			f=0;
			// Ordered groups are 1-based: group ordered[i] spans q[ordered[i]-1] up to
			// q[ordered[i]]. k walks these columns in the same order, so orderedFlag needs one
			// entry per column of the ordered groups.
			for (i = 0; i < lo; i++) { 
				sign[i]=0;
				sign2[i] = 0;
				for (j = q[ordered[i] - 1]; j < q[ordered[i]]; j++) {
					for (int kk = q[ordered[i] - 1]; kk < q[ordered[i]]; kk++) {
						// Pairs that are both positive add their b-weighted product and pairs both
						// negative subtract it, so sign[i] tells whether the group's positive or
						// negative part weighs more under b; mixed pairs add nothing. b is read
						// from its upper triangle.
						if(beta[j]>0 && beta[kk]>0){
							if(j>kk)
								sign[i] += beta[j]*b[kk+j*Q]*beta[kk];						
							else
								sign[i] += beta[j]*b[j+kk*Q]*beta[kk];
						}else if(beta[j]<0 && beta[kk]<0){
							if(j>kk)
								sign[i] -= beta[j]*b[kk+j*Q]*beta[kk];						
							else
								sign[i] -= beta[j]*b[j+kk*Q]*beta[kk];
						}
						l++;

					}
					sign2[i] += beta[j]*Math.abs(beta[j]);

				}				
				// A zero sign, e.g. a group whose beta entries are all zero, falls back to the sum
				// of beta times its absolute value.
				if(sign[i]==0.0){
					System.out.println("zero!");
					System.out.println(i);
					sign[i] = sign2[i];
				}
				// Free columns that oppose the group's sign are fixed, and if the sign is still
				// zero every free column is fixed; bflag counts this round's fixes.
				for (j = q[ordered[i] - 1]; j < q[ordered[i]]; j++) {
					if (sign[i] > 0.0 && beta[j] < 0. && orderedFlag[k] == 0) {
						orderedFlag[k] = 1;
						bflag++;
					}
					else if(sign[i] < 0. && beta[j] > 0 && orderedFlag[k]==0){
						orderedFlag[k] = 1;
						bflag++;
					} 
					else if(sign[i] == 0. && orderedFlag[k]==0){
						orderedFlag[k] = 1;
						bflag++;
					}
					k++;
				}
			}
			// A fixed column is a release candidate when grad is negative in a positive group,
			// positive in a negative group, or on its absolute value in a zero group; the largest
			// wins.
			if (bflag == 0) {

				for (i = 0; i < lo; i++) {
					for (j = q[ordered[i]-1]; j < q[ordered[i]]; j++) {
						if(sign[i]>0.0 && grad[j]<0. && orderedFlag[f]==1){
							if((-1.0)*grad[j]>gradMax){
								gflag = f;
								gradMax = (-1.0)*grad[j];                    
							}
						}else if(sign[i]<0.&&grad[j]>0&&orderedFlag[f]==1){
							if(grad[j]>gradMax){
								gflag = f;
								gradMax = grad[j];
							}
						}else if(sign[i]==0.&& orderedFlag[f]==1){
							if(Math.abs(grad[j])>gradMax){
								gflag = f;
								gradMax = Math.abs(grad[j]);
							}
						}
						f++;
					}
				}
				if(gflag>=0)
					orderedFlag[gflag] = 0;
				else
					break;
			}       
			// start shifts only the first round's eigenvector column.
			start=0;
		} while (rec<10*100);


		// Size of the last reduced problem solved.
		return pp;
	}

	/**
	 * Builds sample data but prints only 10 rows and 4 columns of y with leading dimension 10; y
	 * is never written, so every value printed is 0.0.
	 */
	public void exec(){
		double x[][] = {{-0.001271673 ,-0.008055735 , 0.997513967 , 0.000000000, -0.466050483 ,-2.831182321 ,-0.295235185  ,0.321523554 , 0.452224977, 0},
		{	1.094754192,  0.516446048, -0.038293932 ,-2.447391202 ,-0.735928229 ,-0.004057757 , 0.000000000 ,-0.657263241, 0.055907470, 0},
		{	0, 0, 1, 0, 0, 1, 1, 1, 0, 1},
		{	0, 0, 0, 0, 0, 1, 0, 1, 0, 0}};

		double w[][] = {{1,1,1,1,1,1,1,1,1,1},
		{1,1,1,1,1,1,1,1,1,1},
		{1,1,1,1,1,1,1,1,1,1}};
		double y[] = new double[50+1];
		int q[] = {0, 1, 2, 4};
		int ordered[] = new int[1];
		int n = 10;
		int p = 3;
		int Q = 4;
		
		int dim = 1;
		int start = 1;
		double[] mev = new double[1];
		mev[0]=0.0;
		int lo = 0;
		printMatrix(y, 10, 4, 10);
	}
	
	
	
	/**ginv
	 * generalized inverse of the symmetric matrix ainv, written back into ainv (lower triangle)
	 * a --> work matrix
	 * */

	void ginv(double ainv[], int n, double a[]) { // n is dimension.
		// Pseudo-inverse by eigendecomposition: dsyev leaves eigenvalues ascending in w and
		// eigenvector i in a from offset i*n, and ainv adds v v' / lambda for each eigenvalue
		// above TINY. Eigenvalues at or below TINY, negative ones included, are dropped, so a
		// singular input still gives a result. Input and output both use the triangle ainv[j*n+k]
		// with k up to j, so callers must read the result symmetrically, as ca does.
		int i, j, k;
		String jobz = "V";
		String uplo = "U";
		int nn = n;
		int lda = n;
		double w[] = new double[n];
		double work[] = new double[n * 3];
		int lwork = 3 * nn;
		intW info = new intW(0);

		// ainv is zeroed because the loop below only adds into it.
		for (i = 0; i < n * n; i++) {
			a[i] = ainv[i];
			ainv[i] = 0;
		}

		int a_offset=0, w_offset=0, work_offset=0;
		Dsyev.dsyev(jobz, uplo, n, a, a_offset, lda, w, w_offset, work,
				work_offset, lwork, info);

		for (i = 0; i < n; i++) {
			if ( w[i] >TINY ) {
				for (j = 0; j < n; j++)
					for (k = 0; k <= j; k++) {
						ainv[j * n + k] += a[i * n + j] * a[i * n + k] / w[i];
					}
			}
		}
	}

	/**
	 * For each i where beta is exactly zero, grad[i] = sum over j of (maxev b_ij - a_ij) beta_j;
	 * elsewhere 0. a and b are read symmetrically through Q*max+min. Always returns 1.
	 */
	int gradient( double a[],double b[], int Q, int R, double maxev, double beta[], double grad[]){
		int i,j;
		for(i=0; i<R;i++){
			grad[i]=0.0;
			if(beta[i]==0.0){
				for(j=0;j<R;j++){
					if(i>j)
						grad[i] = grad[i]-a[Q*i+j]*beta[j]+maxev*b[Q*i+j]*beta[j];
					else
						grad[i] = grad[i]-a[Q*j+i]*beta[j]+maxev*b[Q*j+i]*beta[j];
				}
			}
		}
		return(1);
	}

	/**
	 * true if i and j both lie in one of the groups listed in indexOfNL
	 */
	boolean inside(int q[],int indexOfNL[],int i, int j){
		// Groups here are 0-based, unlike in Dsygv6: group g spans q[g] up to q[g+1]. Example: q
		// {0,1,3}, indexOfNL {1}: i 1 with j 2 gives true, i 0 gives false.
		for (int k = 0; k < indexOfNL.length; k++) {
			if(q[indexOfNL[k]]<=i && i< q[indexOfNL[k]+1])
				if(q[indexOfNL[k]]<=j && j< q[indexOfNL[k]+1])
					return true;
		}
		return false;		
	}

	double ip(double a[], double b[], int m){
		double res = 0.0;
		for(int i=0;i<m;i++)
			res += a[i]*b[i];
		return res;
	}

	boolean match(int[] q, int i){
		for (int k = 0; k < q.length; k++) {
			if(q[k]==i)
				return true;
		}
		return false;
	}

	void nonlinearConstraints(double[] beta, double D1[][], double[] g, int[]q, int[] indexOfNL, double S[]){
		// g[i] = beta_G' D1[i] beta_G - S[i] for the group G named by indexOfNL[i], D1[i] being
		// its m-by-m matrix stored column-major, m the group size. Example: for columns 2 and 3 (m
		// 2), k 3 and l 2 read D1[i][1].
		for (int i = 0; i < indexOfNL.length; i++) {
			g[i] = 0.0;
			for (int k = q[indexOfNL[i]]; k < q[indexOfNL[i]+1]; k++) 
				for (int l = q[indexOfNL[i]]; l < q[indexOfNL[i]+1]; l++) 
					g[i] += D1[i][k-q[indexOfNL[i]]+(l-q[indexOfNL[i]])*(q[indexOfNL[i]+1]-q[indexOfNL[i]])]*beta[k]*beta[l];
			g[i] -= S[i];
		}
	}
	
	/**
	 * Prints an n-by-n column-major matrix row by row.
	 */
	private void printMatrix(double[] m, int n) {
		NumberFormat nf = NumberFormat.getInstance();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				System.out.print(nf.format(m[i + j * n]) + "\t");
			}
			System.out.print("\n");
		}
		System.out.print("\n");
	}

	/**
	 * n rows and p columns of a column-major matrix with leading dimension ln; a square one shows
	 * only its upper triangle with five fraction digits and '*' below, the triangle
	 * transformTranspose fills.
	 */
	private void printMatrix(double[] m, int n, int p, int ln) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(5);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < p; j++) {
				if (n == p) {
					if (j >= i) {
						System.out.print(nf.format(m[j * ln + i]) + " ");
					} else
						System.out.print("*\t");

				} else
					System.out.print(m[j * ln + i] + "\t");
			}
			System.out.print("\n");
		}
		System.out.print("\n");

	}
	
	private void printMatrix(double[][] x) {
		for (int i = 0; i < x.length; i++) {
			Util.print(x[i], "");
		}
	}

	/**
	 * Prints m transposed: output row i lists m[0][i] to m[p-1][i].
	 */
	private void printMatrix(double[][] m, int n, int p) {
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < p; j++) {
				System.out.print(m[j][i] + "\t");
			}
			System.out.print("\n");
		}
		System.out.print("\n");
	}


	private void printVector(double vec[]) {
		for (int i = 0; i < vec.length; i++) {
			System.out.print(vec[i] + " ");
		}
		System.out.println();
	}

	private void printVector(double vec[], String text) {
		System.out.print(text + " ");
		for (int i = 0; i < vec.length; i++) {
			System.out.print(vec[i] + " ");
		}
		System.out.println();
	}

	private void printVector(int vec[]) {
		for (int i = 0; i < vec.length; i++) {
			System.out.print(vec[i] + " ");
		}
		System.out.println();
	}

	private void printVector(int vec[], String text) {
		System.out.print(text + " ");
		for (int i = 0; i < vec.length; i++) {
			System.out.print(vec[i] + " ");
		}
		System.out.println();
	}


	/**
	 * true if rho of an active constraint is negative
	 */
	boolean rhoTest(double[] rho, int[] activeSet){
		for(int i=0;i<rho.length;i++)
			if(activeSet[i] >0 && rho[i]<0)
				return true;
		return false;
	}

	/**
	 * If ev satisfy nonlinear constraints
	 * @param ev
	 * @param q
	 * @param lo
	 * @param ordered
	 */
	int satisfy(double[] ev, int[] q, int lo, int[] ordered){
		// resultN stays 1 while the current group has no positive entry, resultP while it has no
		// negative one; both loops stop once both are 0. Returns 0 if a group mixes signs,
		// otherwise the last group's value: 2 if all its entries are zero, 1 if they share a sign;
		// lo 0 gives 2. Example: entries 0.3 then -0.1 zero resultN, then resultP, so 0 is
		// returned.
		int i,j,resultN,resultP ;
		resultN=1;
		resultP=1;
		for(i=0;(resultP+resultN>0)&&i<lo;i++){
			j = q[ordered[i]-1];
			resultN=1;
			resultP=1;
			for(;(resultN+resultP>0) && j<q[ordered[i]]; j++){
				if(ev[j]>0)
				{
					resultN *= 0;
					resultP *= 1;
				}
				else if(ev[j]<0){
					resultN *= 1;
					resultP *= 0;
				}
				else{
					resultN *= 1;
					resultP *= 1;
				}
			}
		}
		return resultN+resultP;
	}

	/**
	 * Copies the lower triangle of a (row i, columns up to i, stride p) into b without the indices
	 * listed in q, keeping stride p. q must be ascending and end with a value outside 0 to p-1,
	 * such as -1, since l and k advance only on matches. Example: p 3, q {1,-1} gives b[0]=a[0],
	 * b[3]=a[6], b[4]=a[8].
	 */
	void subMatrix(int p, double[] a, double[] b, int[] q){
		int i,j,k,s,r,l;
		l=0;
		r=0;
		for(i=0;i<p;i++){
			if(q[l]!=i){
				k=0;
				s=0;
				for(j=0;j<=i;j++){
					if(q[k]==j)	{
						k++;						
					}else{
						b[r*p+s] = a[i*p+j];
						s++;
					}
				}
				r++;
			}else{
				l++;
			}
		}
	}

	double sum(double[] a,int m){
		double res=0.0;
		for(int i=0;i<m;i++)
			res+=a[i];
		return res;			
	}

	/**
	 * Counts active entries when activeSet holds only 0 and 1.
	 */
	int sum(int[] x){
		int res=0;
		for(int i=0;i<x.length;i++)
			res+=x[i];
		return res;			
	}
	
	/**
	 * Undoes subMatrix's index removal on a vector: positions listed in q (ascending,
	 * sentinel-ended) get 0, the rest take successive entries of a. Example: Q 3, q {1,-1}, a
	 * {u,v} gives b {u,0,v}.
	 */
	void superVector(int Q, double[] a, double[] b, int[] q){
		int i,l,k;
		l=0;
		k=0;
		for(i=0;i<Q;i++){
			if(q[l]==i){
				b[i] = 0.0;
				l++;
			}else{
				b[i] = a[k];
				k++;
			}

		}
	}
	
	
	/** Get location and scale using a[] b[] matrices' QR decomposition
	 * @param x
	 * points
	 * (ncol x nrow vector)
	 * @param w
	 * (ncol x nrow vector)
	 * @param y
	 * (ncol x nrow vector)
	 * @param n
	 * number of points
	 * @param p
	 * number of groups
	 * @param locationAndScale
	 * (ncol x nrow vector)
	 */
	void transformTranspose(double[][] x, double[][] w, double[][] y, double[] meanVector, int n, int p,int[] q, int Q,double[] mev,  int start, double[][] locationAndScale) {
		// Centres each group's columns over positive-weight records, orthonormalises them and
		// keeps the triangular factor in qrr, then builds record-by-record matrices over the first
		// n-1 records and takes their leading generalized eigenvector. That vector is extended to
		// n records with zero sum, and each group's coefficients come from back-substitution
		// through its factor. x is overwritten; a single column with norm below 1e-7 marks its
		// group as without spread.
		int i,j,k,l,r,rtemp;
		double[][] qrr=new double[p][];
		double[] ww= new double[p];
		double[] d = new double[n];
		double[] diagb = new double[Q];
		int R=Q;
		boolean bunsan[] = new boolean[p];
		for(j=0;j<Q;j++){
		}
		for(i=0;i<n;i++)
			d[i]=0.0;

		double[] alpha = new double[Q];
		for (j = 0; j < p; j++) {
			bunsan[j]=true;
			diagb[j]=1.0;
			ww[j]=0.0;
			for (i = 0; i < n; i++) {
				ww[j] += w[j][i];
				d[i] += w[j][i];
			}
		
			// alpha[k] is the column's sum over positive-weight records divided by the group's
			// weight total, the mean when weights are 0 or 1; zero-weight entries are set to 0,
			// the rest centred.
			for (k = q[j]; k < q[j + 1]; k++) {
				alpha[k] = 0.0;
				double temp=0.0;
				for (i = 0; i < n; i++) {
					if(w[j][i]>0)
						temp += x[k][i];
					else
						x[k][i]=0;
				}
				temp /= ww[j];
				alpha[k] = temp;
				for (i = 0; i < n; i++) {
					if(w[j][i]>0)
						x[k][i] -= temp;
				}
			}
			if(q[j+1]-q[j]==1){
				qrr[j] = new double[1];
				qrr[j][0]=0.0;
				for (i = 0; i < n; i++) {
					if(w[j][i]>0)
						qrr[j][0] += x[q[j]][i] * x[q[j]][i];
				}
				qrr[j][0] = Math.sqrt(qrr[j][0]);
				// A group without spread (bunsan false) is left out of a and b, and its beta is
				// not divided by the norm.
				if (qrr[j][0] < 1.E-7) {
					bunsan[j]=false;
					for(i=0;i<n;i++){
						x[q[j]][i]=0.0;
					}
				}else{
					for(i=0;i<n;i++){
						if(w[j][i]>0)
							x[q[j]][i] /= qrr[j][0];
					}
				}
			}else if(q[j+1]-q[j]==2){
				// qrr holds r11 at 0, r12 at 2, r22 at 3, column-major. r22 uses the raw dot
				// products before r11 is square-rooted, and qrr[j][2] is divided by r11 only after
				// x is updated, since that update needs the raw dot product.
				qrr[j] = new double[2*2];
				qrr[j][0]=qrr[j][1]=qrr[j][2]=qrr[j][3]=0.0;
				for (i = 0; i < n; i++) {
					if(w[j][i]>0){
						qrr[j][0] += x[q[j]][i] * x[q[j]][i];
						qrr[j][2] += x[q[j]+1][i] * x[q[j]][i];
						qrr[j][3] += x[q[j]+1][i] * x[q[j]+1][i];
					}
				}
				qrr[j][3] -= qrr[j][2]*qrr[j][2]/qrr[j][0]; qrr[j][3] = Math.sqrt(qrr[j][3]);
				qrr[j][0] = Math.sqrt(qrr[j][0]);
				for(i=0;i<n;i++){
					if(w[j][i]>0){
						x[q[j]][i] /= qrr[j][0];
						x[q[j]+1][i] =  (x[q[j]+1][i]-x[q[j]][i]*qrr[j][2]/qrr[j][0])/qrr[j][3];
					}
				}
				qrr[j][2] /= qrr[j][0];
			}else{
				// QR decomposition
				qrr[j] = new double[(q[j+1]-q[j])*(q[j+1]-q[j])];
				int k1 = q[j+1]-q[j];
				double[] a = new double[k1*n];
				int _a_offset=0;
				int lda = n;
				double tau[] = new double[k1];
				int _tau_offset=0;
				double work1[] = new double[k1];
				int _work_offset=0;
				int lwork = k1;
				intW info = new intW(0);
				// The group's centred columns, column-major with leading dimension n.
				for(int ii=0;ii<k1;ii++)
					for(i=0;i<n;i++)
						a[ii*n+i]=x[q[j]+ii][i];
				// dgeqrf leaves R in a's upper triangle and Householder vectors below it; lwork k1
				// is the minimum it and dorgqr accept.
				Dgeqrf.dgeqrf(n, k1, a, _a_offset, lda, tau, _tau_offset, work1, _work_offset, lwork, info);
				// Column ii, rows 0 to ii, of R go into a k1-by-k1 column-major qrr; the lower
				// part stays 0.
				for(int ii=0;ii<k1;ii++){
					for(int jj=0;jj<ii+1;jj++){
						qrr[j][ii*k1+jj]=a[ii*n+jj];
					}
				}
				
				// dorgqr expands the reflectors into the n-by-k1 orthonormal factor in a.
				Dorgqr.dorgqr(n, k1, k1, a, _a_offset, lda, tau, _tau_offset, work1, _work_offset, lwork, info);
				// The orthonormal columns replace the group's columns, as in the cases above.
				for(int ii=0;ii<k1;ii++)
					for(i=0;i<n;i++)
						x[q[j]+ii][i]=a[ii*n+i];
			}
		}
		double[] a = new double[(n-1)*(n-1)];
		double[] b = new double[(n-1)*(n-1)];
		// Stored as a[i*(n-1)+j] with j up to i, the upper triangle Dsygv1 reads. a sums x_li x_lj
		// over columns of groups with spread where both records have positive weight; b subtracts
		// w_ki w_kj / ww_k for each such group and adds d_i on the diagonal.
		for(i=0;i<n-1;i++){
			for(j=0;j<i+1;j++){
				a[i*(n-1)+j]=0.0;
				b[i*(n-1)+j]=0.0;
				for(k=0;k<p;k++){
					if(bunsan[k]){
						for(l=q[k];l<q[k+1];l++){
							if(w[k][i]>0 && w[k][j]>0){
								a[i*(n-1)+j] += x[l][i]*x[l][j];
							}
						}
						b[i*(n-1)+j] -= w[k][i]*w[k][j]/ww[k];
					}
				}
			}
			b[i*(n-1)+i] += d[i]; //diag
		}
		// Prints the leading 5-by-5 triangles, which needs n of at least 6.
		printMatrix(a, 5,5,n-1);
		printMatrix(b, 5,5,n-1);
	
		double[] eta= new double[n-1];
		double[] xi = new double[n];
		double[] beta = new double[Q];
		int dim = 1; double[] maxev = new double[n];
		Encoding.Dsygv1(a,b,n-1,n-1,eta,dim,maxev);// eta - (n-1)*1 vector
		// Largest of the n-1 ascending eigenvalues.
		double maxEv = maxev[n-2];
		
		// xi takes eta, 0 for the last record, minus sum(eta)/n, so it sums to zero: eta {1,2}
		// with n 3 gives {0,1,-1} before dividing by maxEv.
		for(i=0;i<n;i++){
			if(i<n-1){
				xi[i]=eta[i];
			}else
				xi[i]=0;
			for(j=0;j<n-1;j++){
				xi[i] -= eta[j] / n;
			}
			xi[i]/=maxEv;
		}
		for(j=0;j<p;j++){
			k=q[j+1]-q[j];//k dimension
			// One column: beta projects xi on the normalised column and divides by its norm and
			// maxEv; without spread x is all zero, so beta stays 0.
			if(k==1){
				beta[q[j]]=0.0;
				for(i=0;i<n;i++){
					beta[q[j]] += x[q[j]][i]*xi[i];					
				}
				if(bunsan[j]){
					beta[q[j]] = beta[q[j]]/qrr[j][0]/maxEv;
				}
			}else if(k==2){
				double tmp[] = new double[k];
				tmp[0]=tmp[1]=0.0;
				for (i = 0; i < n; i++) {
					tmp[0] += x[q[j]][i] * xi[i];
					tmp[1] += x[q[j]+1][i] * xi[i];
				}
				// Back-substitution of R beta = Q'xi: beta2 = t2/r22, beta1 = (t1 - r12
				// beta2)/r11, each divided by maxEv.
				beta[q[j]] = (tmp[0] / qrr[j][0] - qrr[j][2]*tmp[1] / qrr[j][0] / qrr[j][3]) / maxEv;
				beta[q[j]+1] = tmp[1] / qrr[j][3] / maxEv;
			}else{
				String uplo="U";
				String trans="N";
				String diag="N";
				int lda = k;
				int _b_offset=0;
				int ldb = k;
				int i1 = 1;
				// Back substitution through the group's triangular factor, as for two columns.
				double tmp[] = new double[k];
				for(l=0;l<k;l++)
					for(i=0;i<n;i++)
						tmp[l] += x[q[j]+l][i] * xi[i];
				intW info = new intW(0);
				// tmp is overwritten with the solution; qrr is upper triangular, not transposed,
				// non-unit diagonal.
				Dtrtrs.dtrtrs(uplo, trans, diag, k, i1, qrr[j], 0, lda, tmp, _b_offset, ldb, info);
				for(l=0;l<k;l++)
					beta[q[j]+l] = tmp[l] / maxEv;
			}
		}

		for(i=0;i<n;i++){
			meanVector[i] = 0.0;
		}
		
		// The caller's array receives the eigenvalues.
		Util.copy(maxev, mev);
		rtemp=0;
		r=0;
		l=0;
		for(j=0;j<p;j++){
			double alpha2=0.0, temp=0.0;
			for(i=0;i<n;i++){
				temp += xi[i]*w[j][i];
			}
			temp /= ww[j];
			for(k=q[j];k<q[j+1];k++){
				alpha2 -= alpha[k]*beta[k];
			}
			// Location is the group's weighted mean of xi minus the column means dotted with beta;
			// the scales follow from column 1.
			locationAndScale[j][0]=alpha2+temp;
			for(k=q[j];k<q[j+1];k++){
				locationAndScale[j][k-q[j]+1]=beta[l];
				l++;
			}
			double[] allWeight=null;
			rtemp=r;
			
			for(i=0;i<n;i++){
				r=rtemp;
				y[j][i]=0.0;
			
				for(k=q[j];k<q[j+1];k++){
				if(allWeight != null)
				y[j][i]=y[j][i]+x[k][i]/allWeight[i]*beta[r];
					r++;
				}
				y[j][i] += alpha2;
			// meanVector averages the groups' y weighted by w over the record total d; records
			// with d 0 get no contribution.
			if(d[i]>0)
				meanVector[i]=meanVector[i]+y[j][i]*w[j][i]/d[i];
			}
		}
		
		double meanMean=0.0;
		double ddd=0.0;
		for(i=0;i<n;i++){
		if(d[i] > 0){
				meanMean += meanVector[i];
				ddd++;
			}
		}
		// With no record of positive total weight, ddd is 0 and meanMean becomes NaN.
		meanMean /=ddd;
	for(i=0;i<n;i++)
			meanVector[i] =(meanVector[i]-meanMean)/maxEv+meanMean;
	}
	
	
	/**
	 * @param xx 
	 * A = [X]_ij
	 * t(X_i)X_j 
	 * (ncol x nrow) Matrix(double[][];)
	 * @param ww
	 * W_icolumn
	 * (ncol x nrow) Matrix(double[][];)
	 * @param y
	 * Y_ij=X^T*eta-1vector*mu
	 * (ncol x nrow) Matrix(double[][];)
	 * @param n
	 * nrow (the number of rows)
	 * @param p
	 * the number of groups
	 * @param q
	 * group vector
	 * @param Q
	 * total dimension
	 * @param dim
	 * dimension for feature space
	 * @param locationAndSca
	 * location (column 0) and scales of each group
	 */
	void transform(double xx[][], double ww[][], double[][] y, double[] meanVector, int n, int p,int[] q, int Q, int dim,double[] mev,double[][] locationAndSca) {
		// Weights x, drops columns without variance, and collects weighted cross products in a11,
		// a12, a22 and b. ginv and ca then eliminate the group locations, giving a22 = a12' a11+
		// a12 - a22 and a12 = a11+ a12, and Dsygv1 gives beta. Locations are a12' beta, scales are
		// beta with 0 for dropped columns, and y and meanVector are evaluated per record. clone
		// copies only the outer arrays, so the rows are cloned too and the weighting below leaves
		// the caller's rows as they were.
		double[][] w = (double[][])ww.clone();
		double[][] x = (double[][]) xx.clone();
		for(int i=0;i<p;i++){
			w[i] = (double[])ww[i].clone();
		}
		for(int i=0;i<Q;i++){
			x[i] = (double[]) xx[i].clone();
		}

		int i, j, k, l, R = 0, r, s, rtemp, stemp;
		l = r = s = 0;
		double[] betaTemp = new double[Q];
		double[] d = new double[n];// diag
		double[] tempa = new double[p * p];
		double[] diagb = new double[Q];
		int[] qordered = new int[p + 1];
		double[] a11 = new double[p * p];
		double a12[] = new double[p * Q];
		double a22[] = new double[Q * Q];
		double b[] = new double[Q * Q];
		double maxev[] = new double[Q];
		maxev[0]=0;
		double maxEv=Double.NEGATIVE_INFINITY;
		double[] beta = new double[Q];

		for (j = 0; j < p; j++) {

		}

		for (i = 0; i < n; i++) {
			d[i] = 0.0;
			for (j = 0; j < p; j++) {
				try{
				d[i] += w[j][i];
				}catch(Exception e){
				}
				// Each value is multiplied by its group's weight for that record, so later sums
				// over x are weighted.
				for (k = q[j]; k < q[j + 1]; k++){
					x[k][i] *= w[j][i];
				}
			}
		}

		for(j=0;j<p;j++){
			for (k = q[j]; k < q[j + 1]; k++) {
				// Weighted sum of squares minus squared sum over the group's weight total; x
				// (1,2,3) with weights 1 gives 14 - 36/3 = 2. Columns with diagb not above 0 are
				// left out of every matrix; R counts the rest.
				diagb[k]= ip(x[k], x[k], n) - sum(x[k], n)*sum(x[k], n)/sum(w[j], n);
			}
		}
		R = 0;
		for (j = 0; j < Q; j++)
			if (diagb[j] > 0)
				R++;
		
		r = s = rtemp =stemp= 0;

		// r runs over kept columns of group i and s over those of group j, giving compact indices
		// with leading dimension Q, written only for s up to r; qordered[i] is where group i
		// starts. Pairs from different groups get a22 = -sum x_k x_l / d and b 0.
		for (i = 0; i < p; i++) {
			rtemp = r;
			qordered[i] = rtemp;
			s = 0;
			for (j = 0; j <= i; j++) {
				stemp = s;
				r = rtemp;
				if (i > j) {
					a11[i * p + j] = -wip(w[i],w[j], d, n);
					for (k = q[i]; k < q[i + 1]; k++) {
						if (diagb[k] > 0) {
							s = stemp;
							for (l = q[j]; l < q[j + 1]; l++) {
								if (diagb[l] > 0) {
									a22[r * Q + s] = -wip(x[k], x[l], d,n);
									b[r * Q + s] = 0.0;
									s++;
								}
							}
							r++;
						}
					}
				} else {
					// Diagonal block: a11 adds the group's weight total, a22 adds back sum x_k sum
					// x_l / sum w_j, and b is the within-group cross product over 1/w_j less that
					// same term.
					a11[i * p + j] = -wip(w[i],w[j], d, n) + sum(w[j], n);
					for (k = q[i]; k < q[i + 1]; k++) {
						if (diagb[k] > 0) {
							s = stemp;
							for (l = q[j]; l <= k; l++) {
								if (diagb[l] > 0) {
									a22[r * Q + s] = -wip(x[k], x[l], d,n)+sum(x[k], n)*sum(x[l], n)/sum(w[j], n);
									b[r * Q + s] = wip(x[k], x[l], w[j], n)-sum(x[k], n)*sum(x[l], n)/sum(w[j], n);
									s++;
								}
							}
							r++;
						}
					}
				}
			}
			// a12 row r, column j: sum of w_j x_k / d, minus the column's own sum when it belongs
			// to group j.
			for (j = 0; j < p; j++) {
				r = rtemp;
				if (i == j) {
					for (k = q[i]; k < q[i + 1]; k++) {
						if (diagb[k] > 0) {
							a12[r * p + j] = wip(w[j], x[k], d,n) - sum(x[k], n);
							r++;
						}
					}
				} else {
					for (k = q[i]; k < q[i + 1]; k++) {
						if (diagb[k] > 0) {
							a12[r * p + j] = wip(w[j], x[k], d,n);
							r++;
						}
					}
				}
			}
		}

		// i equals p here, so the last slot receives the total kept count R.
		qordered[i] = r;
		// a11 = ginv(a11)
		ginv(a11, p, tempa);
		ca(a11, a12, a22, p, Q);
		
		// Only the leading R-by-R block is solved; dim selects eigenvector column R-dim.
		Encoding.Dsygv1(a22, b, Q, R, beta, dim, maxev);

		// Largest eigenvalue, whatever dim is.
		maxEv=maxev[R-1];
		for (i = 0; i < n; i++)
			meanVector[i] = 0.0;
		// The caller's array receives the eigenvalues.
		Util.copy(maxev, mev);
		rtemp = 0;
		r = 0;
		l = 0;
		for (j = 0; j < p; j++) {
			double temp = 0.0;
			// a12 now holds a11+ a12, so temp is row j of that product times beta.
			for (k = 0; k < R; k++) {
				temp += a12[p * k + j] * beta[k];
			}
			// temp = location of group j
			locationAndSca[j][0] = temp;
			for (k = q[j]; k < q[j + 1]; k++) {
				if (diagb[k] > 0) {
					locationAndSca[j][k - q[j] + 1] = beta[l];
					l++;
				} else{
					locationAndSca[j][k - q[j] + 1] = 0.0;
				}
			}
			rtemp = r;
			for (i = 0; i < n; i++) {

				r = rtemp;
				y[j][i] = 0.0;
				// beta is read in kept-column order, the order used when numbering a22's rows.
				for (k = q[j]; k < q[j + 1]; k++) {
					if (diagb[k] > 0) {
						y[j][i] = y[j][i]+ x[k][i] * beta[r];
						r++;
					} else {
						locationAndSca[j][k - q[j] + 1] = 0.0;
					}
				}
				y[j][i] += temp;
				if (d[i] > 0)
					meanVector[i] += y[j][i] * w[j][i] / d[i];
			}
		}
		
		double meanMean=0.0; int numberOfNonNARecords=0;
		for(i=0;i<n;i++){
			if(d[i]>0){
				meanMean += meanVector[i];
				numberOfNonNARecords++;
			}
		}
		// If no record has positive total weight, the count is 0 and meanMean is NaN.
		meanMean /=numberOfNonNARecords;
		
		for(i=0;i<n;i++){
			meanVector[i] =(meanVector[i]-meanMean)/maxEv+meanMean;
		}
		
		return;
	}


	boolean updateRho(double[] rho, double[][] D1, double[] beta, double[] suba, double[] mev, double[] g, int[] q, int[] indexOfNL, int[] activeSet, int R, int Q, double accele){		
		int i,j,k,l,kk;
		// The selection below tests activeSet against 1, so this count matches it only when
		// entries are 0 or 1.
		int numberOfActive = sum(activeSet);
		
		double[] hesse= new double[numberOfActive*numberOfActive];
		double[][] middle = new double[numberOfActive][R];
		double[] gg = new double[numberOfActive];
		boolean flag=true;
		
		int[] indexOfNLActive = new int[numberOfActive];
		int[] activeIndexOfD = new int[numberOfActive];
		
		kk=0;
		for (i = 0; i < indexOfNL.length; i++) {
			if(activeSet[i]==1){
				activeIndexOfD[kk] = i;
				indexOfNLActive[kk] = indexOfNL[i];
				gg[kk] = g[i];
				kk++;
			}
		}
		
		// middle[i][j] = v_j' D_i beta over the active group's columns, v_j being column j of suba
		// with leading dimension R; D1 is indexed by constraint position, the column range by its
		// group.
		for( i=0;i<numberOfActive;i++){
			for( j=0;j<R;j++){
				middle[i][j]=0;
				for (k = q[indexOfNLActive[i]]; k < q[indexOfNLActive[i]+1]; k++)
					for (l = q[indexOfNLActive[i]]; l < q[indexOfNLActive[i]+1]; l++)
						middle[i][j] += suba[k+R*j]*D1[activeIndexOfD[i]][k-q[indexOfNLActive[i]]+(l-q[indexOfNLActive[i]])*(q[indexOfNLActive[i]+1]-q[indexOfNLActive[i]])]*beta[l];
			}
		}
		// hesse sums 2 accele middle_i middle_j / (mev[R-1] - mev[k]) over the eigenvalues below
		// the largest, which must be strictly above them all.
		for( i=0;i<numberOfActive;i++){
			for( j=0;j<numberOfActive;j++){
				hesse[i+j*numberOfActive]=0.0;
				for( k=0;k<R-1;k++){
					hesse[i+j*numberOfActive] += accele*2.*middle[i][k]*middle[j][k]/(mev[R-1]-mev[k]);
				}
			}
		}

		String uplo="U";
		int b_offset=0, a_offset=0;
		intW info = new intW(0);

		// dpotrs solves with the Cholesky factor, which dpotrf writes over hesse.
		Dpotrf.dpotrf(uplo, numberOfActive, hesse, a_offset, numberOfActive, info);
		Dpotrs.dpotrs(uplo, numberOfActive, 1, hesse, a_offset,numberOfActive, gg, b_offset, numberOfActive, info);

		// gg now holds the step added to the active rho values in order; any rho below zero,
		// active or not, is reset to 0 and deactivated, and the return value becomes false.
		kk=0;
		for (i = 0; i < indexOfNL.length; i++) {
			if(activeSet[i]==1){
				rho[i] = rho[i] + gg[kk];
				kk++;
			}
			if(rho[i]<0){
				rho[i]=0;
				activeSet[i] = 0;
				flag=false;
			}
		}
		return flag;
	}

	
	
	/**
	 * Sum of a_i b_i / c_i over entries with c_i above 0; with c the record totals d, records of
	 * no weight drop out.
	 */
	double wip(double a[], double b[], double c[], int m){// m is length
		double res = 0.0;
		for(int i=0;i<m;i++){
			if(c[i]>0)
			res += a[i]*b[i]/c[i];
		}
		return res;
	}
	
	/**
	 * a' C b for C stored column-major m-by-m.
	 */
	double wip2(double a[], double b[], double c[], int m){
		double res = 0.0;
		for(int i=0;i<m;i++){
			for(int j=0;j<m;j++)
				res += a[i]*b[j]*c[i+j*m];
		}
		return res;
	}	
}
