import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and files whose name ends in "." plus ext, in any case. ext has no dot.
 */
class FFileFilter extends FileFilter {
	String description;
	String ext;

	public FFileFilter(String description, String ext) {
		this.description = description;
		this.ext = ext;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("."+ext.toLowerCase());
	}

	public String getDescription() {
		return description;
	}

	public String getExt() {
		return ext;
	}
}
