/*
 * Holds one loaded data set: its file, text keywords, parameter descriptions, event values and
 * index. The constructor sets name through getName. A null name therefore becomes the first of
 * several text keywords found, in a fixed order, or else the file name.
 */
import java.io.File;
import java.util.Hashtable;

class FACSData {
	Hashtable text;
	int[][] data;
	FParameter[] params;
	String name;
	String filename;
	File f;
	int index;
	
	public FACSData(int index, File f, String name, Hashtable text, FParameter[] params, int[][] data) {
		this.index = index;
		this.f = f;
		this.name = name;
		filename = f.getName();
		this.text = text;
		this.data = data;
		this.params = params;
		this.name = this.getName();
	}
	
	public String getName() {
		if (name != null) return name;
		if (text.containsKey("SAMPLE ID")) return (String)text.get("SAMPLE ID");
		if (text.containsKey("CELLS")) return (String)text.get("CELLS");
		if (text.containsKey("COM")) return (String)text.get("COM");
		if (text.containsKey("SMNO")) return (String)text.get("SMNO");
		if (text.containsKey("SRC")) return (String)text.get("SRC");
		if (text.containsKey("PROJ")) return (String)text.get("PROJ");
		return filename;
	}
}
