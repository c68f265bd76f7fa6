/*
 * Finds grid cells that lie on contour levels. getContourPoints smooths the grid with blur, then
 * asks atLevel, which tries isIsect for each level, whether a cell's 3x3 neighbourhood is mixed
 * around that level. pIsect and inList are not called within this class.
 */
import java.util.Vector;

public class ContourPlotter {

	public final static int[] start = {-1,-1};

	/**
	 * Returns [row, col] cells of the blurred grid that touch any of the levels. With inside
	 * set, it also adds originally nonzero cells whose blurred value falls below levels[0], so
	 * levels must then be non-empty.
	 */
	public static int[][] getContourPoints(int[][] data, int[] levels, boolean inside) {
		int[][] orig = null;
		if (inside) orig = data;
		data = blur(data);
		Vector v = new Vector();
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				// orig is set only when inside is true, and the && keeps it from being read
				// otherwise. A cell that passes both tests is added twice.
				if (inside && orig[i][j] > 0 && data[i][j] < levels[0]) {
					v.add(new int[] {i,j});
				}
				if (atLevel(data,i,j,levels))
					v.add(new int[] {i,j});
			}
		}
		// The Vector of points is copied into a plain n-by-2 array, in the order the cells were
		// scanned row by row.
		int[][] retval = new int[v.size()][2];
		for (int i = 0; i < v.size(); i++) {
			int[] pt = (int[])v.elementAt(i);
			retval[i][0] = pt[0];
			retval[i][1] = pt[1];
		}
		return retval;
	}

	/**
	 * Box average over a 5x5 window, truncated to int. Cells within two of any edge stay 0.
	 * Example: a lone 100 inside zeros gives 100/25 = 4 in each of the 25 cells around it. The
	 * grid must be rectangular and non-empty, since its width comes from data[0].
	 */
	public static int[][] blur(int[][] data) {
		int[][] newData = new int[data.length][data[0].length];
		int out = 2;
		double div = (2*out+1)*(2*out+1);
		for (int i = out; i < data.length-out; i++) {
			for (int j = out; j < data[i].length-out; j++) {
				double total = 0d;
				for (int k = i-out; k <= i+out; k++) {
					for (int l = j-out; l <= j+out; l++) {
						total+=data[k][l];
					}
				}
				newData[i][j] = (int)(total/div);
			}
		}
		return newData;
	}
	
	public static boolean inList(Vector v, int[] pt) {
		for (int i = 0; i < v.size(); i++) {
			int[] test = (int[])v.elementAt(i);
			if (test[0] == pt[0] && test[1] == pt[1]) return true;
		}
		return false;
	}

	/**
	 * Returns the first neighbour, tried in a fixed order (up, down, up-left, up-right, down-left,
	 * down-right, left, right), whose value lies strictly on the other side of r from data[i][j].
	 * It returns null if there is none. Values equal to r never count.
	 */
	public static int[] pIsect(int[][] data, int i, int j, int r) {
		int[] pt = null;
		if (i != 0 && (data[i][j] > r && data[i-1][j] < r ||
			data[i][j] < r && data[i-1][j] > r)) {
			pt = new int[] {i-1,j};
		} else if (i != data.length-1 && (data[i][j] > r && data[i+1][j] < r ||
			data[i][j] < r && data[i+1][j] > r)) {
			pt = new int[] {i+1,j};
		} else if (j != 0 && i != 0 && (data[i][j] > r && data[i-1][j-1] < r ||
			data[i][j] < r && data[i-1][j-1] > r)) {
			pt = new int[] {i-1,j-1};
		} else if (j != data[0].length-1 && i != 0 && (data[i][j] > r && 
			data[i-1][j+1] < r ||
			data[i][j] < r && data[i-1][j+1] > r)) {
			pt = new int[] {i-1,j+1};
		} else if (i != data.length-1 && j != 0 && (data[i][j] > r && data[i+1][j-1] < r ||
			data[i][j] < r && data[i+1][j-1] > r)) {
			pt = new int[] {i+1,j-1};
		} else if (j != data[0].length-1 && i != data.length-1 && (data[i][j] > r && 
			data[i+1][j+1] < r ||
			data[i][j] < r && data[i+1][j+1] > r)) {
			pt = new int[] {i+1,j+1};
		} else if (j != 0 && (data[i][j] > r && data[i][j-1] < r ||
			data[i][j] < r && data[i][j-1] > r)) {
			pt = new int[] {i,j-1};
		} else if (j != data[0].length-1 && (data[i][j] > r && data[i][j+1] < r ||
			data[i][j] < r && data[i][j+1] > r)) {
			pt = new int[] {i,j+1};
		}
		return pt;
	}

	/**
	 * Edge cells are always false. Otherwise the cell is on level r unless all nine neighbourhood
	 * values are below r, all are above r, or all equal r. Example: eight below and one equal
	 * gives true.
	 */
	public static boolean isIsect(int[][] data, int i, int j, int r) {
		if (i == 0 || j == 0 || i == data.length - 1 || j == data[0].length - 1)
			return false;
		int bd = 0, gd = 0, sd = 0;
		for (int k = i-1; k <= i+1; k++)
			for (int l = j-1; l <= j+1; l++) 
				if (data[k][l] < r) bd++;
				else if (data[k][l] > r) gd++;
				else sd++;
		if (bd == 9 || gd == 9 || sd == 9) return false;
		return true;
	}

	public static boolean atLevel(int[][] data, int i, int j, int[] levels) {
		for (int k = 0; k < levels.length; k++)
			if (isIsect(data,i,j,levels[k])) return true;
		return false;
	}
}
