/**
 * Names a region and the data indices it applies to, and round-trips them through a dash-separated
 * string. Region 3 with indices {0,2} writes "3-0-2", and no indices writes "3". fromWritable
 * parses either form back, and toString supplies the name shown in lists.
 */
class Gate {
	int[] dataIndices;
	int region;
	String name;
	
	public Gate(int[] dat, int reg, String name) {
		dataIndices = dat;
		region = reg;
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	public String getWritable() {
		String out = region+"-";
		for (int i = 0; i < dataIndices.length; i++)
			out += dataIndices[i]+"-";
		return out.substring(0,out.length()-1);
	}
	
	public static Gate fromWritable(String in, String name) {
		String[] split = in.split("-");
		int region = Integer.parseInt(split[0]);
		int[] arr = new int[split.length-1];
		for (int i = 1; i < split.length; i++)
			arr[i-1] = Integer.parseInt(split[i]);
		return new Gate(arr,region,name);
	}
}
