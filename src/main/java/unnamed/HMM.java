/*
 * Runs one scaled forward-backward pass over a five-step chain whose steps have 3, 4, 5, 3 and 2
 * states, with random row-normalised transition matrices and a fixed observation per step, then
 * prints the joint posterior of the states at the third and fourth steps.
 */
package unnamed;

public class HMM {
	
	double[][][] transitions;
	int[] stateSizes = {3, 4, 5, 3, 2};
	double[] delta = {0.3, 0.5 ,0.2};
	double[][] alpha, beta;
	
	HMM (){
		
		double[] gamma = new double[6];
		alpha = new double[stateSizes.length][];
		beta = new double[stateSizes.length][];
		for(int i = 0; i < stateSizes.length; i++){
			alpha[i] = new double[stateSizes[i]];
			beta[i] = new double[stateSizes[i]];
		}
		transitions = new double[4][][];
		transitions[0] = new double[3][4];
		transitions[1] = new double[4][5];
		transitions[2] = new double[5][3];
		transitions[3] = new double[3][2];
		
		for(int i = 0; i < 4; i++){
			for(int j = 0; j < stateSizes[i]; j++){
				double tot = 0.;
				for(int k = 0; k < stateSizes[i+1]; k++){
					// Whole numbers 0 to 100 are drawn and each row divided by its sum, so every
					// row sums to 1.
					transitions[i][j][k] = Math.round(Math.random()*100);
					tot += transitions[i][j][k];
				}
				for(int k = 0; k < stateSizes[i+1]; k++){
					transitions[i][j][k] /= tot;
				}
			}
			Util.print(transitions[i],i+"\n");
		}
		
		int[] x = {0,0,1,1,1};
		
		// Each alpha row is normalised after it is filled and its earlier sum kept in gamma, which
		// the backward pass divides by so beta stays on the same scale.
		gamma[0] = 0.;
		for(int i = 0; i < stateSizes[0]; i++){
			alpha[0][i] = delta[i]*indicator(i,x[0]);
			gamma[0] += alpha[0][i];
		}
		norm(alpha[0]);
		
		for(int i = 0; i < 4; i++){
			gamma[i+1] = 0.;
			for(int j = 0; j < stateSizes[i+1]; j++){
				alpha[i+1][j] = 0.;
				for(int k = 0; k < stateSizes[i]; k++){
					alpha[i+1][j] += alpha[i][k]*indicator(j,x[i+1])*transitions[i][k][j];
				}
				gamma[i+1] += alpha[i+1][j]; 
			}
			norm(alpha[i+1]);
		}
		gamma[5] = 1.;
		
		for(int i = 0; i < stateSizes[4]; i++){
			beta[4][i] = 1.;
		}
		for (int i = 4; i >= 1; i--) {
			for(int j = 0; j < stateSizes[i-1]; j++){
				beta[i-1][j] = 0.;
				for(int k = 0; k < stateSizes[i]; k++){
					beta[i-1][j] += beta[i][k]*indicator(k,x[i])*transitions[i-1][j][k];
				}
				beta[i-1][j] /= gamma[i]; 
			}
		}
		
		Util.print(gamma,"gamma=");
		Util.print(alpha,"");
		Util.print(beta,"");
		
		double[][] p34 = new double[stateSizes[2]][stateSizes[3]];
		
		for(int j = 0; j < stateSizes[2]; j++){
			for(int k = 0; k < stateSizes[3]; k++){
				p34[j][k] = alpha[2][j]*beta[3][k]*indicator(k,x[3])*transitions[2][j][k]/gamma[3]; 
			}
		}
		Util.print(p34,"");
	}

	/**
	 * Returns 1 when state and observation agree, 0 when both are non-negative and differ, and 1
	 * when either is negative, so a negative observation allows every state: indicator(2, -1) is
	 * 1.
	 */
	double indicator(int i, int k){
		if(i==k){
			return 1.;
		}else{
			if(i>=0 && k >=0){
				return 0.;
			}else{
				return 1.;
			}
		}
	}
	
	/**
	 * Divides in place by the total; a zero total yields NaN entries.
	 */
	void norm(double[] x){
		double tot = 0.;
		for(int i = 0;i < x.length; i++){
			tot += x[i];
		}
		for(int i = 0; i < x.length; i++){
			x[i] /= tot;
		}
	}
	
	
	public static void main(String[] args) {
		new HMM();
	}

}
