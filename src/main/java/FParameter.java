/*
 * Describes one parameter and decodes single raw values. read takes the byte order from bt (1
 * big-endian, 2 little-endian) and the type from dt: integers of 2 or 4 bytes for 1, a float for
 * 2, a double for 3, and decimal text for any other value. Other sizes throw ReadException.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FParameter {
	int len;
	int range;
	int amp1;
	double amp2;
	boolean log;
	String lname;
	String sname;
	boolean isLog;
	
	public FParameter(int len, int range, int amp1, double amp2, String lname, String sname) {
		this.len = len;
		this.range = range;
		this.amp1 = amp1;
		if (amp1 == 0) isLog = false;
		else isLog = true;
		this.amp2 = amp2;
		this.lname = lname;
		this.sname = sname;
		// An empty long name falls back to the short name.
		if (lname.equals("")) this.lname = sname;
		// log is true when either amplification value is nonzero, while isLog looks only at amp1.
		if (amp1 == 0 && amp2 == 0d) log = false;
		else log = true;
	}
	
	public int read(byte[] data, int bt, int dt) throws ReadException {
		if (data.length != len) throw new ReadException("Data incorrectly formatted.");
		ByteOrder b;
		if (bt == 1) b = ByteOrder.BIG_ENDIAN;
		else if (bt == 2) b = ByteOrder.LITTLE_ENDIAN;
		else throw new ReadException("3,4,1,2 Byte Order not Supported");
		if (dt == 1) {
			if (len == 2) {
				// getShort is signed, so a negative remainder is moved up by range. Example: bytes
				// 0xFFFF with range 1024 give -1, then 1023. A range of 0 throws
				// ArithmeticException.
				int retval = ByteBuffer.wrap(data).order(b).getShort()%range;
				if (retval < 0) retval+=range;
				return retval;
			}
			if (len == 4) {
				return ByteBuffer.wrap(data).order(b).getInt();
			}
		} else if (dt == 2) {
			if (len == 4) {
				// Float and double values are truncated toward zero.
				return (int)ByteBuffer.wrap(data).order(b).getFloat();
			}
		} else if (dt == 3) {
			if (len == 8) {
				return (int)ByteBuffer.wrap(data).order(b).getDouble();
			}
		} else {
			return Integer.parseInt(new String(data));
		}
		throw new ReadException("Unreadable data type");
	}
}
