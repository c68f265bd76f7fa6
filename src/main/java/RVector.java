/*
 * Vector of double arrays whose clone copies every array, not just references.
 */
import java.util.Vector;

class RVector extends Vector {
	
	public RVector() {
		super();
	}

	public Object clone() {
		RVector ans = new RVector();
		for(int a=0; a<size(); a++)
			ans.add(((double[])this.elementAt(a)).clone());
		return ans;
	}
}
