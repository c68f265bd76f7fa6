import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
* <p>Title: GraphicsV</p>
* <p>Description: Generate a file using the Java 2D commands into SVG or WMF.</p>
*/

public class GraphicsV extends Graphics2D implements Cloneable {

	File out;
	Graphics2D superior;
	JComponent comp;
	int format;
	StringBuffer contents;
	String transform;
	int tx, ty;
	ByteArrayOutputStream storCont;
	ByteArrayOutputStream storHeader;
	int nObj, maxSize, brushNum;
	GraphicsV parent; // the graphics a copy from create() was made of, or null

	//Colors
	Color c;
	Font f;

	// Formats
	public static final int SVG = 1;
	public static final int WMF = 2;

	/**
	* This constructor creates a new Graphics instance using the
	* component provided as parameter.
	* The output file is written by <code>output</code> and may be overwritten.
	*/
	public GraphicsV(File out, JComponent comp, int format) {
		this.out = out;
		// getGraphics returns null when the component is not displayable, and most methods here
		// then throw NullPointerException.
		superior = (Graphics2D)comp.getGraphics();
		this.comp = comp;
		this.format = format;
		transform = "";
		tx = 0;
		ty = 0;

		c = Color.black;
		f = new Font("Dialog", Font.PLAIN, 12);

		contents = new StringBuffer(100000);

		storCont = new ByteArrayOutputStream();
		storHeader = new ByteArrayOutputStream();
		nObj = 0;
		maxSize = 0;
		brushNum = -1;

		// In WMF mode records go straight into storCont; both headers are built and prepended only
		// in output().
		if (format == GraphicsV.SVG) {
			// Header
			contents.append("<?xml version = \"1.0\" standalone = \"yes\"?>\n");
			contents.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG April 1999//EN\"\n");
			contents.append("\"http://www.w3.org/Graphics/SVG/svg-19990412.dtd\">\n");
			contents.append("<svg width=\"" + comp.getWidth() + "px\" height=\"" + comp.getHeight() + "px\">\n");
		} else {
			// MetaFile
			// Set up Mapping Mode (anisotropic)
			writeRecord(MAPMODE, new int[] {8}, true, null);

			// Set up Origin
			int[] origin = {0, 0};
			// With reverse set, origin and extent are stored as y, then x, that is height before
			// width.
			int[] extent = {comp.getWidth(), comp.getHeight()};
			writeRecord(WINORG, origin, true, null);
			// ... and Extension
			writeRecord(WINEXT, extent, true, null);

			// Set up Background Mode (opaque)
			writeRecord(BKGMODE, new int[] {2}, true, null);

			// Set up first Color
			setColor(c);
		}


	}

	/*
	* Output the SVG (or the metafile) and finish the contents of the file.
	* Clean up.
	*/
	public void output() {
		// Documents must be complete and correctly formed in themselves, with open /
		// closing parts of tags, for example
		if (format == GraphicsV.SVG) {
			contents.append("</svg>\n");
		} else {
			// EOF must be written before the header is built, so that the file size and maxSize
			// include it. The file size adds 20 header words to the record words: 1000 bytes of
			// records give 520. checkSum XORs everything in storHeader at the moment it is called,
			// so it must come after the ten words before it and before the standard header.
			try {
				// Generate end of MetaFile
				writeRecord(EOF, new int[] {}, true, null);

				// Placeable Metafile Header
				// Identification
				writeInt(storHeader, 0x9ac6cdd7);
				// Handle (always 0)
				writeShort(storHeader, 0x0000);

				// Upper left point
				writeShort(storHeader, 0x0000);
				writeShort(storHeader, 0x0000);

				// Lower right point: the size of the component
				writeShort(storHeader, comp.getWidth());
				// Width and height are read again here, so the component should keep the size it
				// had when the constructor wrote WINEXT.
				writeShort(storHeader, comp.getHeight());

				// Units per inch
				writeShort(storHeader, 96);
				// Reserved
				writeInt(storHeader, 0x00000000);

				// Checksum of the placeable header
				writeShort(storHeader, checkSum(storHeader.toByteArray()));

				// Standard Header
				// Type of MetaFile (1 = memory metafile)
				writeShort(storHeader, 0x0001);
				// Header size in words (18 bytes)
				writeShort(storHeader, 0x0009);
				// Windows version (0x0300)
				writeShort(storHeader, 0x0300);
				// Size of file in words
				writeInt(storHeader, (storCont.size() / 2) + 9 + 9 + 2);
				// Number of objects (IN number of resources used)
				// brushNum is the index of the last created object, so after n objects it is n -
				// 1, and -1 with none.
				writeShort(storHeader, brushNum + 1);
				// Biggest Record (IN words)
				writeInt(storHeader, maxSize);
				// Reserved
				writeShort(storHeader, 0x0000);
			} catch (IOException ex) {
			}
		}

		// Delete the file
		out.delete();
		// Print information into the file
		// The file is deleted first because "rw" mode does not truncate: a shorter output
		// would otherwise keep the tail of an older file. It is closed even when a write fails.
		try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
			// The SVG text is written as UTF-8, the encoding its XML declaration implies.
			if (format == GraphicsV.SVG)
				file.write(contents.toString().getBytes("UTF-8"));
			else {
				// Write header
				file.write(storHeader.toByteArray());
				// Write contents
				file.write(storCont.toByteArray());
			}
		} catch (IOException ioE) {
			System.out.println(ioE.toString());
		}
		superior.dispose();

		// Free memory!
		contents = null;
		// After this, drawing calls that append to contents or storCont throw
		// NullPointerException, so output() must be the last call.
		storCont = null;
		storHeader = null;
	}

	/*
	* Get the hexadecimal color (#RRGGBB) from the color as parameter,
	* as used by SVG. The alpha component is ignored.
	*/
	public String getHTMLColor(Color c) {
		// A leading 1 keeps the zeros of the red part; it is cut off afterwards
		String str = Integer.toHexString((int)((1)*Math.pow(16, 6)
				+ c.getRed() * Math.pow(16, 4)
				+ c.getGreen() * Math.pow(16, 2)
				+ c.getBlue() * Math.pow(16, 0))).toUpperCase();
		// The leading 1 forces seven hex digits: red 255, green 0, blue 10 give 1FF000A, returned
		// as "#FF000A".
		return "#" + str.substring(1);
	}

	/*
	* Get a binary-encoded (ColorRef) version of the color
	*/
	public byte[] getBinaryColor(Color c) {
		// Four bytes in the order red, green, blue, 0. Null is returned only if writing fails.
		byte[] color = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
			DataOutputStream out = new DataOutputStream(baos);
			out.writeByte(c.getRed());
			out.writeByte(c.getGreen());
			out.writeByte(c.getBlue());
			out.writeByte(0);
			color = baos.toByteArray();
		} catch (IOException ex) {
		}
		return color;
	}

	/*
	* Get the name bytes (with pitch & family) for the fonts
	* Return Arial if not found
	*/
	public byte[] getFontName(Font f) {
		byte[] font;

		// The family is matched in any case; any other family falls back to the first
		// array. Both arrays have an even length, which the word count in writeRecord needs.
		if (f.getFamily().equalsIgnoreCase("dialog")) {
			// Arial
			font = new byte[] {65,114,105,97,108,0,0,48};
		} else if (f.getFamily().equalsIgnoreCase("serif")) {
			// Times New Roman
			font = new byte[] {84,105,109,101,115,32,78,101,119,32,82,111,109,97,110,0,0,-109};
		} else {
			System.out.println("Error: Font Family Not Recognized: " + f.getFamily());
			// Again Arial
			font = new byte[] {65,114,105,97,108,0,0,48};
		}

		return font;
	}

	/*
	* Generate the checksum (XOR of all words) for the placeable MetaFile header,
	* returned in little-endian order
	*/
	public int checkSum(byte[] bite) {
		// Create input streams
		ByteArrayInputStream bais = new ByteArrayInputStream(bite);
		DataInputStream in = new DataInputStream(bais);
		int k = 0;

		try {
			// The header is read as big-endian shorts until EOFException ends the loop; a trailing
			// odd byte would be dropped. Because the header bytes are little-endian, each short
			// read here is byte-swapped, and so is their XOR.
			for (;;) {
				short current = in.readShort();
				k ^= current;
			}
		} catch (EOFException ex) {
			// Swap the bytes of the result
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream obj = new DataOutputStream(baos);

				obj.writeShort(k);

				byte[] temp = baos.toByteArray();
				// Swapping back gives the XOR of the true words, which writeShort then stores
				// little-endian like every other field.
				byte[] intS = new byte[] {temp[1], temp[0]};

				ByteArrayInputStream bais2 = new ByteArrayInputStream(intS);
				DataInputStream in2 = new DataInputStream(bais2);
				int answer = in2.readShort();

				return answer;
			} catch (IOException ioE) {
			}
		} catch (IOException ex) {
		}

		return 0;
	}


	/*
	* Get the description of the font
	*/
	public String getFontStyle(int fontStyle) {
		// Only an exact BOLD or ITALIC style maps; BOLD | ITALIC gives the empty string.
		if (fontStyle == Font.BOLD)
			return("font-weight=\"bold\"");
		else if (fontStyle == Font.ITALIC)
			return("font-style=\"italic\"");
		else
			return("");
	}

	/*
	* Write a WMF record: size, type and parameters.
	* A parameter of -1 is replaced by the bytes of buff.
	*/
	public void writeRecord(int recType, int[] values, boolean reverse, byte[] buff) {
		// Record size is counted in 16-bit words: two for the size field itself, one for the type
		// and one per value. A BRUSH record with {0, -1, 0} and 4 color bytes is 3 + 3 + (4 / 2 -
		// 1) = 7 words.
		try {
			// Record size in words
			int size = 3 + values.length;

			// The -1 placeholder was already counted as one word, so buff adds its length in words
			// minus one. buff must have an even length, or the stored size is one byte short;
			// getBytes and getBinaryColor both return even lengths.
			if (buff != null) size += ((buff.length / 2) - 1);

			// maxSize feeds the biggest-record field of the header, so every record, EOF included,
			// must pass through here.
			if (size > maxSize) maxSize = size;

			writeInt(storCont, size);
			writeShort(storCont, recType);

			// With reverse set, values are written last to first, so callers list parameters in
			// the reverse of file order: MOVETO {x, y} is stored as y, then x.
			if (reverse) {
				for(int i = values.length - 1; i >= 0; i--) {
					if (values[i] != -1)
						writeShort(storCont, values[i]);
					else
						storCont.write(buff);
				}
			} else {
				for(int i = 0; i < values.length; i++) {
					if (values[i] != -1)
						writeShort(storCont, values[i]);
					else
						storCont.write(buff);
				}
			}

			nObj++;
		} catch (IOException ex) {
			System.out.println("Error in WMF generation!");
		}
	}

	/*
	* Write a short value in little-endian order
	*/
	public void writeShort(ByteArrayOutputStream dbaos, int r)
	throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream obj = new DataOutputStream(baos);
		obj.writeShort(r);

		byte[] temp = baos.toByteArray();

		if (temp.length != 2) {
			System.out.println("Weird behavior from ByteArrayOutputStream!");
			return;
		}

		// DataOutputStream writes big-endian, so the two bytes are swapped. Only the low 16 bits
		// survive: 0xFFFFFFFF writes FF FF, and 0x12345 writes 45 23.
		byte[] reversed = new byte[] {temp[1], temp[0]};

		dbaos.write(reversed);
	}

	/*
	* Write an int value in little-endian order
	*/
	public void writeInt(ByteArrayOutputStream dbaos, int r)
	throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream obj = new DataOutputStream(baos);
		obj.writeInt(r);

		byte[] temp = baos.toByteArray();

		if (temp.length != 4) {
			System.out.println("Weird behavior from ByteArrayOutputStream!");
			return;
		}

		// 0x01020304 is written as 04 03 02 01.
		byte[] reversed = new byte[] {temp[3], temp[2], temp[1], temp[0]};

		dbaos.write(reversed);
	}

	/*
	* Get a byte version of the string (with even length)
	*/
	public byte[] getBytes(String text) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeBytes(text);

			// A zero byte pads odd lengths, so "abc" becomes 4 bytes. The padding is not part of
			// the string length that callers pass on.
			if ((out.size() % 2) != 0)
				out.writeByte(0);

			bytes = baos.toByteArray();
		} catch (IOException ex) {
		}
		return bytes;
	}

	/*
	* Write and select a brush (solid when filling, null otherwise)
	* and a pen, both with the current color
	*/
	public void writeBrushAndPen(boolean fill) {
		// The objects are numbered from 0, increasing by 1 for each one created

		// Create Brush
		if (fill)
			// Solid brush
			writeRecord(BRUSH, new int[] {0, -1, 0}, true, getBinaryColor(c));
		else
			// Null brush
			writeRecord(BRUSH, new int[] {0, -1, 1}, true, getBinaryColor(c));

		// Object indices follow creation order from 0, so brushNum must be incremented exactly
		// once for each BRUSH, PEN or FONT record. Objects are never deleted, so each call raises
		// the index by two.
		brushNum++;
		// Select it
		writeRecord(SELECT, new int[] {brushNum}, true, null);

		// Create Pen (solid, with width 0, in the current color)
		writeRecord(PEN, new int[] {-1, 0, 0, 0}, true, getBinaryColor(c));

		brushNum++;
		// Select it
		writeRecord(SELECT, new int[] {brushNum}, true, null);
	}

	/*
	* Translate Graphics's program into SVG or WMF
	*/
	public void draw(Shape s) {
		if (s instanceof Line2D) {
			// Coordinates are truncated toward zero by the int cast before tx and ty are added, so
			// 2.9 becomes 2. Unlike GeneralPath and Arc2D, these shapes do not use the transform
			// of superior.
			Line2D l = (Line2D)s;

			if (format == GraphicsV.SVG) {
				// Line or point?
				if ((l.getX1() == l.getX2()) && (l.getY1() == l.getY2())) {
					// A single point is drawn as a tiny rectangle
					contents.append("<rect x=\"" + ((int)l.getX1() + tx) + "\" y=\"" + ((int)l.getY1() + ty) +
							"\" width=\"0.5\"" +
							" height=\"0.5\"" +
							" stroke=\"" + getHTMLColor(c) + "\" fill=\"none\" />\n");
				} else {
					contents.append("<line x1=\"" + ((int)l.getX1() + tx) + "\" y1=\"" + ((int)l.getY1() + ty) +
							"\" x2=\"" + ((int)l.getX2() + tx) + "\" y2=\"" + ((int)l.getY2() + ty) +
							"\" stroke=\"" + getHTMLColor(c) + "\" />\n");
				}
			} else {
				// Using the default: transparent brush
				writeBrushAndPen(false);

				// Move To
				writeRecord(MOVETO, new int[] {(int)l.getX1() + tx, (int)l.getY1() + ty},
						true, null);
				// Line To
				writeRecord(LINETO, new int[] {(int)l.getX2() + tx, (int)l.getY2() + ty},
						true, null);

			}

		} else if (s instanceof Ellipse2D) {
			Ellipse2D e = (Ellipse2D)s;

			if (format == GraphicsV.SVG) {
				// This is half the width: an ellipse at x 0 with width 10 has center 5 and rx 5.
				double rx = e.getMaxX() - e.getCenterX();
				double ry = e.getMaxY() - e.getCenterY();

				contents.append("<ellipse cx=\"" + ((int)e.getCenterX() + tx) + "\" cy=\"" + ((int)e.getCenterY() + ty) +
						"\" rx=\"" + (int)rx + "\"" +
						" ry=\"" + (int)ry + "\"" +
						" stroke=\"" + getHTMLColor(c) + "\" fill=\"none\" />\n");
			} else {
				// Using the default: transparent brush
				writeBrushAndPen(false);

				// Ellipse
				writeRecord(ELLIPSE, new int[] {(int)e.getMinX() + tx, (int)e.getMinY() + ty,
						(int)e.getMaxX() + tx, (int)e.getMaxY() + ty},
						true, null);
			}

		} else if (s instanceof Rectangle2D) {
			Rectangle2D e = (Rectangle2D)s;

			if (format == GraphicsV.SVG) {
				contents.append("<rect x=\"" + ((int)e.getMinX() + tx) + "\" y=\"" + ((int)e.getMinY() + ty) +
						"\" width=\"" + (int)e.getWidth() + "\"" +
						" height=\"" + (int)e.getHeight() + "\"" +
						" stroke=\"" + getHTMLColor(c) + "\" fill=\"none\" />\n");
			} else {
				// After reversal, RECTANGLE stores bottom, right, top, left.
				writeBrushAndPen(false);

				// Rectangle
				writeRecord(RECTANGLE, new int[] {(int)e.getMinX() + tx, (int)e.getMinY() + ty,
						(int)e.getMaxX() + tx, (int)e.getMaxY() + ty},
						true, null);
			}

		} else if (s instanceof GeneralPath) {
			// Get superior's transformation -- define using superior
			AffineTransform originalTransform = superior.getTransform();
			// Get a segment-to-segment iterator
			PathIterator seg = ((GeneralPath)s).getPathIterator(originalTransform);

			// The iterator already applies the transform of superior, and tx and ty are added on
			// top. Each MOVETO adds a point just like LINETO, so several subpaths are joined into
			// one polyline.
			if (format == GraphicsV.SVG) {
				// Using polyline for SVG
				contents.append("<polyline fill=\"none\" stroke=\"" + getHTMLColor(c) +
						"\" points=\"");

				// Only MOVETO and LINETO give points; curve segments are reported and dropped.
				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append(x + "," + y + " ");
					} else if (type == PathIterator.SEG_MOVETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append(x + "," + y + " ");
					} else if (type == PathIterator.SEG_CLOSE) {
						// Close adds no point
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}

					seg.next();
				}

				contents.append("\" />\n");
			} else {
				// First get all points, then write the number of points
				// (first element) followed by the coordinates
				Vector points = new Vector();

				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						points.add(new int[] {(int)data[0] + tx, (int)data[1] + ty});
					} else if (type == PathIterator.SEG_MOVETO) {
						points.add(new int[] {(int)data[0] + tx, (int)data[1] + ty});
					} else if (type == PathIterator.SEG_CLOSE) {
						// Close adds no point
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}

					seg.next();
				}

				// Add the rest of the points
				int[] data = new int[(points.size() * 2) + 1];
				// First: Total number of points (int)
				data[0] = points.size();
				// Actual points
				int coordPlace = 1;
				// The layout is the count, then the x, y pairs, kept in this order because reverse
				// is false: 3 points give the 7-element array {3, x1, y1, x2, y2, x3, y3}.
				for(int i = 0; i < points.size(); i++) {
					int[] temp = (int[])points.elementAt(i);
					data[coordPlace] = temp[0];
					data[coordPlace + 1] = temp[1];

					coordPlace += 2;
				}
				// Using the default: transparent brush
				writeBrushAndPen(false);
				// Generate polyline
				writeRecord(POLYLINE, data, false, null);
			}
		} else if (s instanceof Arc2D) {
			Arc2D e = (Arc2D)s;

			if (format == GraphicsV.SVG) {
				// Unlike the WMF branch, SVG follows the curve segments of the arc, with the
				// transform of superior applied.
				AffineTransform originalTransform = superior.getTransform();
				// Get a segment-to-segment iterator
				PathIterator seg = e.getPathIterator(originalTransform);

				contents.append("<path d=\"");

				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append("L" + x + "," + y + " ");
					} else if (type == PathIterator.SEG_MOVETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append("M" + x + "," + y + " ");
					} else if (type == PathIterator.SEG_CLOSE) {
						contents.append("Z");
					} else if (type == PathIterator.SEG_CUBICTO) {
						int cx1 = (int)data[0] + tx;
						int cy1 = (int)data[1] + ty;
						int cx2 = (int)data[2] + tx;
						int cy2 = (int)data[3] + ty;
						int x = (int)data[4] + tx;
						int y = (int)data[5] + ty;

						contents.append("C" + cx1 + "," + cy1 + " " + cx2 + "," + cy2 + " " + x + "," + y + " ");
					} else if (type == PathIterator.SEG_QUADTO) {
						int cx1 = (int)data[0] + tx;
						int cy1 = (int)data[1] + ty;
						int cx2 = (int)data[2] + tx;
						int cy2 = (int)data[3] + ty;

						contents.append("Q" + cx1 + "," + cy1 + " " + cx2 + "," + cy2 + " ");
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}
					seg.next();
				}

				contents.append("\" fill=\"none\" stroke=\"" + getHTMLColor(c) + "\" />\n");
			} else {
				writeBrushAndPen(false);

				// From the parameters, generate the Pie Slice with the beginning and end
				Rectangle2D r = e.getBounds();
				// With reverse set, the PIE values are stored as end point y, x (the second
				// radial), then start point y, x (the first), then the bounds bottom, right, top, left.
				Point2D sp = e.getStartPoint();
				Point2D ep = e.getEndPoint();

				// Pie
				writeRecord(PIE, new int[] {(int)r.getMinX() + tx, (int)r.getMinY() + ty,
						(int)r.getMaxX() + tx, (int)r.getMaxY() + ty,
						(int)sp.getX() + tx, (int)sp.getY() + ty,
						(int)ep.getX() + tx, (int)ep.getY() + ty},
						true, null);
			}
		} else {
			System.out.println("Shape not supported: " + s.getClass());
		}
	}

	public void fill(Shape s) {
		if (s instanceof Ellipse2D) {
			Ellipse2D e = (Ellipse2D)s;

			if (format == GraphicsV.SVG) {
				double rx = e.getMaxX() - e.getCenterX();
				double ry = e.getMaxY() - e.getCenterY();

				contents.append("<ellipse cx=\"" + ((int)e.getCenterX() + tx) + "\" cy=\"" + ((int)e.getCenterY() + ty) +
						"\" rx=\"" + (int)rx + "\"" +
						" ry=\"" + (int)ry + "\"" +
						" stroke=\"" + getHTMLColor(c) + "\" fill=\"" + getHTMLColor(c) + "\" />\n");
			} else {
				writeBrushAndPen(true);

				// Ellipse
				writeRecord(ELLIPSE, new int[] {(int)e.getMinX() + tx, (int)e.getMinY() + ty,
						(int)e.getMaxX() + tx, (int)e.getMaxY() + ty},
						true, null);
			}

		} else if (s instanceof Rectangle2D) {
			Rectangle2D e = (Rectangle2D)s;

			if (format == GraphicsV.SVG) {
				contents.append("<rect x=\"" + ((int)e.getMinX() + tx) + "\" y=\"" + ((int)e.getMinY() + ty) +
						"\" width=\"" + (int)e.getWidth() + "\"" +
						" height=\"" + (int)e.getHeight() + "\"" +
						" stroke=\"" + getHTMLColor(c) + "\" fill=\"" + getHTMLColor(c) + "\" />\n");
			} else {
				writeBrushAndPen(true);

				// Rectangle
				writeRecord(RECTANGLE, new int[] {(int)e.getMinX() + tx, (int)e.getMinY() + ty,
						(int)e.getMaxX() + tx, (int)e.getMaxY() + ty},
						true, null);
			}

		} else if (s instanceof GeneralPath) {
			// Get superior's transformation -- define using superior
			AffineTransform originalTransform = superior.getTransform();
			// Get a segment-to-segment iterator
			PathIterator seg = ((GeneralPath)s).getPathIterator(originalTransform);

			if (format == GraphicsV.SVG) {
				// Using polygon for SVG
				contents.append("<polygon fill=\"" + getHTMLColor(c) + "\" stroke=\"" + getHTMLColor(c) +
						"\" points=\"");

				// Don't get confused: MOVETO starts the path
				// and LINETO follows it
				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append(x + "," + y + " ");
					} else if (type == PathIterator.SEG_MOVETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append(x + "," + y + " ");
					} else if (type == PathIterator.SEG_CLOSE) {
						// Close adds no point
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}

					seg.next();
				}

				contents.append("\" />\n");
			} else {
				// First get all points, then write the number of points
				// (first element) followed by the coordinates
				Vector points = new Vector();

				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						points.addElement(new int[] {(int)data[0] + tx, (int)data[1] + ty});
					} else if (type == PathIterator.SEG_MOVETO) {
						points.addElement(new int[] {(int)data[0] + tx, (int)data[1] + ty});
					} else if (type == PathIterator.SEG_CLOSE) {
						// Close adds no point
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}

					seg.next();
				}

				// Add the rest of the points
				int[] data = new int[(points.size() * 2) + 1];
				// First: Total number of points (int)
				data[0] = points.size();
				// Actual points
				int coordPlace = 1;
				for(int i = 0; i < points.size(); i++) {
					int[] temp = (int[])points.elementAt(i);
					data[coordPlace] = temp[0];
					data[coordPlace + 1] = temp[1];

					coordPlace += 2;
				}
				// Using the default: opaque brush
				writeBrushAndPen(true);
				// Generate polygon
				writeRecord(POLYGON, data, false, null);
			}
		} else if (s instanceof Arc2D) {
			Arc2D e = (Arc2D)s;

			if (format == GraphicsV.SVG) {
				AffineTransform originalTransform = superior.getTransform();
				// Get a segment-to-segment iterator
				PathIterator seg = e.getPathIterator(originalTransform);

				contents.append("<path d=\"");

				while (!seg.isDone()) {
					// Get the information about the current point in the shape
					double data[] = new double[6];
					int type = seg.currentSegment(data);

					if (type == PathIterator.SEG_LINETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append("L" + x + "," + y + " ");
					} else if (type == PathIterator.SEG_MOVETO) {
						int x = (int)data[0] + tx;
						int y = (int)data[1] + ty;
						contents.append("M" + x + "," + y + " ");
					} else if (type == PathIterator.SEG_CLOSE) {
						contents.append("Z");
					} else if (type == PathIterator.SEG_CUBICTO) {
						int cx1 = (int)data[0] + tx;
						int cy1 = (int)data[1] + ty;
						int cx2 = (int)data[2] + tx;
						int cy2 = (int)data[3] + ty;
						int x = (int)data[4] + tx;
						int y = (int)data[5] + ty;

						contents.append("C" + cx1 + "," + cy1 + " " + cx2 + "," + cy2 + " " + x + "," + y + " ");
					} else if (type == PathIterator.SEG_QUADTO) {
						int cx1 = (int)data[0] + tx;
						int cy1 = (int)data[1] + ty;
						int cx2 = (int)data[2] + tx;
						int cy2 = (int)data[3] + ty;

						contents.append("Q" + cx1 + "," + cy1 + " " + cx2 + "," + cy2 + " ");
					} else {
						System.out.println("Path Segment type not supported: " + type);
					}
					seg.next();
				}

				contents.append("\" fill=\"" + getHTMLColor(c) + "\" stroke=\"" + getHTMLColor(c) + "\" />\n");
			} else {
				writeBrushAndPen(true);

				// From the parameters, generate the Pie Slice with the beginning and end
				Rectangle2D r = e.getBounds();
				Point2D sp = e.getStartPoint();
				Point2D ep = e.getEndPoint();

				// Pie
				writeRecord(PIE, new int[] {(int)r.getMinX() + tx, (int)r.getMinY() + ty,
						(int)r.getMaxX() + tx, (int)r.getMaxY() + ty,
						(int)sp.getX() + tx, (int)sp.getY() + ty,
						(int)ep.getX() + tx, (int)ep.getY() + ty},
						true, null);
			}

		} else {
			System.out.println("Shape not supported: " + s.getClass());
		}
	}

	public void drawString(String str, float x, float y) {
		if (format == GraphicsV.SVG) {
			contents.append("<text x=\"" + ((int)x + tx) + "\" y=\"" + ((int)y + ty) +
					"\" font-family=\"" + f.getFamily() +
					"\" font-size=\"" + f.getSize() +
					"\" " + getFontStyle(f.getStyle()) +
					" fill=\"" + getHTMLColor(c) + "\"");
			// & is replaced first, so the ampersands of the later entities are not escaped again.
			// A null string is written as "null".
			contents.append(" >");
			// Escape the markup characters of the text
			contents.append(String.valueOf(str).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</text>\n");
		} else {
			// WMF version

			// First of all check if we have bold
			int bold;
			// Weight 700 applies only to an exact BOLD style. BOLD | ITALIC gets 400, and since
			// fontS[0] is set only for an exact ITALIC, that font comes out plain.
			if (f.getStyle() == Font.BOLD) bold = 700;
			else bold = 400;

			// Create the font
			int[] fontData = {f.getSize(),	// Height
					0,	// Width
					0,	// Escapement
					0, // Orientation
					bold,	// Weight
					0xFFFFFFFF}; // Italic, Underline, Strikeout and the rest

			// Name of the font
			byte[] fontName = getFontName(f);
			// Generate italic, underline, strikeout, character set and precision bytes
			byte[] fontS = new byte[8 + fontName.length];
			// Italic
			fontS[0] = 0;
			if (f.getStyle() == Font.ITALIC)
				fontS[0] = 1;
			// Underline
			fontS[1] = 0;
			// StrikeOut
			fontS[2] = 0;
			// Character Set (all have same)
			fontS[3] = 0;
			// Output Precision = Default
			fontS[4] = 0;
			// Clip Precision = Default
			fontS[5] = 0;
			// Quality = Default
			fontS[6] = 0;
			// Pitch & Family
			fontS[7] = 34;

			// The last element of fontData is -1 and is replaced by fontS. With an 8-byte name the
			// record is 3 + 6 + (16 / 2 - 1) = 16 words.
			for (int i = 0; i < fontName.length; i++) fontS[i + 8] = fontName[i];

			// Create the font object
			writeRecord(FONT, fontData, false, fontS);

			// Each call creates and selects a new font object, which takes the next index.
			brushNum++;

			// Selection
			writeRecord(SELECT, new int[] {brushNum}, false, null);

			// Color information
			writeRecord(TXTCOL, new int[] {-1}, true, getBinaryColor(c));

			// Alignment (Baseline)
			writeRecord(TXTALI, new int[] {0x0018}, true, null);

			// textBytes.length includes the padding byte, but "abc" is passed with length 3.
			byte[] textBytes = getBytes(str);

			// Text
			// Already in reverse order!
			writeRecord(TEXT, new int[] {(int)y + ty, // Starting point
					(int)x + tx, // Starting point
					str.length(), // String length
					0, 0xFFFFFFFF}, false, textBytes);

		}
	}


	public void drawString(String str, int x, int y) {
		drawString(str, (float)x, (float) y);
	}

	/*
	* Return a copy that records into the same file, with its own origin, color and font
	*/
	public Graphics create() {
		try {
			GraphicsV copy = (GraphicsV)clone();
			copy.superior = (Graphics2D)superior.create();
			copy.parent = this;
			return copy;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	/*
	* Get font metrics using this graphics' font
	*/
	public FontMetrics getFontMetrics() {
		// Metrics come from the font f of this object, not from the font of superior.
		return superior.getFontMetrics(f);
	}

	/*
	* Set the color
	*/
	public void setColor(Color c) {
		// The color is only stored; each draw or fill reads c when it writes its own output.
		this.c = c;
	}

	/*
	* Get the color
	*/
	public Color getColor() {
		return c;
	}

	/*
	* Set the font
	*/
	public void setFont(Font f) {
		this.f = f;
	}

	/*
	* Get the font
	*/
	public Font getFont() {
		return f;
	}

	/*
	* Rotate by a certain angle; in SVG a zero angle closes the rotated group
	*/
	public void rotate(double theta) {
		//Converting to SVG
		if (format == GraphicsV.SVG) {
			// The angle is converted to degrees, so PI / 2 gives 90. Each nonzero rotation opens a
			// group that only a later rotate(0) closes, so calls must be paired. The group alone
			// rotates what is drawn in it. In WMF no record is written; only superior is rotated,
			// and GeneralPath and Arc2D coordinates then pick that up.
			if (theta != 0)
				contents.append("<g transform=\"rotate(" + theta * 180 / Math.PI + ")\">");
			else
				contents.append("</g>");
		} else {
			superior.rotate(theta);
		}
	}

	/*
	* Setup the origin to another place
	*/
	public void translate(double x, double y) {
		// Offsets are truncated and then summed, so translate(0.6, 0) twice leaves tx at 0.
		// superior is not translated; only the shapes recorded here follow tx and ty.
		tx += (int)x;
		ty += (int)y;
	}

	/*
	* Pass the stroke to the underlying graphics
	*/
	public void setStroke(Stroke s) {
		superior.setStroke(s);

	}

	/*
	* Paint is not supported; it is only printed
	*/
	public void setPaint(Paint paint) {
		// The paint is not kept, so getPaint still returns the paint of superior.
		System.out.println(paint);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		superior.drawString(iterator, x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		superior.drawString(iterator, x, y);
	}

	public FontRenderContext getFontRenderContext() {
		return superior.getFontRenderContext();
	}

	public void clip(Shape s) {
		superior.clip(s);
	}

	public Stroke getStroke() {
		return superior.getStroke();
	}

	public Color getBackground() {
		return superior.getBackground();
	}

	public void setBackground(Color color) {
		superior.setBackground(color);
	}

	public Composite getComposite() {
		return superior.getComposite();
	}

	public Paint getPaint() {
		return superior.getPaint();
	}

	public AffineTransform getTransform() {
		return superior.getTransform();
	}

	public void setTransform(AffineTransform affinetransform) {
		superior.setTransform(affinetransform);
	}

	public void transform(AffineTransform affinetransform) {
		superior.transform(affinetransform);
	}

	public void shear(double x, double y) {
		superior.shear(x, y);
	}

	public void scale(double sx, double sy) {
		superior.scale(sx, sy);
	}

	public void rotate(double theta, double x, double y) {
		superior.rotate(theta, x, y);
	}

	public void translate(int i, int j) {
		translate((double) i, (double) j);
	}

	public RenderingHints getRenderingHints() {
		return superior.getRenderingHints();
	}

	public void addRenderingHints(Map map) {
		superior.addRenderingHints(map);
	}

	public void setRenderingHints(Map map) {
		superior.setRenderingHints(map);
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key key) {
		return superior.getRenderingHint(key);
	}

	public void setRenderingHint(java.awt.RenderingHints.Key key, Object obj) {
		superior.setRenderingHint(key, obj);
	}

	public void setComposite(Composite composite) {
		superior.setComposite(composite);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return superior.getDeviceConfiguration();
	}

	@SuppressWarnings("deprecation")
	public boolean hit(Rectangle rectangle, Shape shape, boolean flag) {
		return superior.hit(rectangle, shape, flag);
	}


	public void drawGlyphVector(GlyphVector glyphvector, float x, float y) {
		superior.drawGlyphVector(glyphvector, x, y);
	}

	public void drawRenderableImage(RenderableImage renderableimage, AffineTransform affinetransform) {
		superior.drawRenderableImage(renderableimage, affinetransform);
	}

	public void drawRenderedImage(RenderedImage renderedimage,
			AffineTransform affinetransform) {
		superior.drawRenderedImage(renderedimage, affinetransform);
	}

	public void drawImage(BufferedImage bufferedimage, BufferedImageOp bufferedimageop, int x, int y) {
		superior.drawImage(bufferedimage, bufferedimageop, x, y);
	}

	public boolean drawImage(Image image, AffineTransform affinetransform, ImageObserver imageobserver) {
		return superior.drawImage(image, affinetransform, imageobserver);
	}

	/**
	 * Calling dispose does not write the file; only output() does.
	 */
	public void dispose() {
		// A copy from create() hands the WMF counts it raised back to the graphics it was made of
		if (parent != null) {
			parent.nObj = nObj;
			parent.maxSize = maxSize;
			parent.brushNum = brushNum;
			superior.dispose();
		}
	}

	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color color, ImageObserver imageobserver) {
		return superior.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, color, imageobserver);
	}

	public boolean drawImage(Image image, int x, int y, int width, int height,
			Color color, ImageObserver imageobserver) {
		return superior.drawImage(image, x, y, width, height, color, imageobserver);
	}

	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver imageobserver) {
		return superior.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, imageobserver);
	}

	public boolean drawImage(Image image, int x, int y, Color color, ImageObserver imageobserver)
	{
		return superior.drawImage(image, x, y, color, imageobserver);
	}

	public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver imageobserver) {
		return superior.drawImage(image, x, y, width, height, imageobserver);
	}

	public boolean drawImage(Image image, int x, int y, ImageObserver imageobserver) {
		return superior.drawImage(image, x, y, imageobserver);
	}

	/**
	 * This and the following int-based drawing methods go straight to superior: they are not
	 * recorded and they ignore tx and ty.
	 */
	public void fillPolygon(int x[], int y[], int numPoints) {
		superior.fillPolygon(x, y, numPoints);
	}

	public void drawPolygon(int x[], int y[], int numPoints) {
		superior.drawPolygon(x, y, numPoints);
	}

	public void drawPolyline(int x[], int y[], int numPoints) {
		superior.drawPolyline(x, y, numPoints);
	}

	public void fillArc(int x, int y, int width, int height, int arcAngle, int endAngle) {
		superior.fillArc(x, y, width, height, arcAngle, endAngle);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		superior.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillOval(int x, int y, int width, int height) {
		superior.fillOval(x, y, width, height);
	}

	public void drawOval(int x, int y, int width, int height) {
		superior.drawOval(x, y, width, height);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		superior.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		superior.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void clearRect(int x, int y, int width, int height) {
		superior.clearRect(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height) {
		superior.fillRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		superior.drawLine(x1, y1, x2, y2);
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		superior.copyArea(x, y, width, height, dx, dy);
	}

	public void setClip(int x, int y, int width, int height) {
		superior.setClip(x, y, width, height);
	}

	public void setClip(Shape shape) {
		superior.setClip(shape);
	}

	public Shape getClip() {
		return superior.getClip();
	}

	public void clipRect(int x, int y, int width, int height) {
		superior.clipRect(x, y, width, height);
	}

	public Rectangle getClipBounds() {
		return superior.getClipBounds();
	}

	public FontMetrics getFontMetrics(Font font) {
		return superior.getFontMetrics(font);
	}

	public void setXORMode(Color color) {
		superior.setXORMode(color);
	}

	public void setPaintMode() {
		superior.setPaintMode();
	}

	// The record types for the various windows-functions
	public static final int MAPMODE = 0x0103;
	public static final int WINORG = 0x020B;
	public static final int WINEXT = 0x020C;
	public static final int BKGMODE = 0x0102;
	public static final int BKGCOLOR = 0x0201;

	/**
	 * EOF has no parameters, so its record is 3 words long.
	 */
	public static final int EOF = 0x0000;
	public static final int SELECT = 0x012D;
	public static final int BRUSH = 0x02FC;
	// Pens
	public static final int PEN = 0x02FA;
	public static final int MOVETO = 0x0214;
	public static final int LINETO = 0x0213;
	public static final int ELLIPSE = 0x0418;
	public static final int RECTANGLE = 0x041B;
	// Polygons
	public static final int POLYLINE = 0x0325;
	public static final int POLYGON = 0x0324;
	// Pie
	public static final int PIE = 0x081A;

	// Font
	public static final int FONT = 0x02FB;
	public static final int TXTCOL = 0x0209;
	// Text alignment
	public static final int TXTALI = 0x012E;
	// Text
	public static final int TEXT = 0x0A32;

}
