package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Open-dialog filter: folders, tab-separated .txt tables and their .info files.
 */
public class FileFilterForTSV extends FileFilter{
	public FileFilterForTSV(JFileChooser chooser){
	}
	public boolean accept(File f){
		return f.isDirectory() || f.getName().endsWith(".txt") || f.getName().endsWith(".info");
	}
	public String getDescription(){
		return "TSV (*.txt, *.info)";
	}
}
