package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Open-dialog filter: folders, HapMap-style .txt tables and their .info files.
 */
public class FileFilterForHapmap extends FileFilter{
	public FileFilterForHapmap(JFileChooser chooser){
	}
	public boolean accept(File f){
		return f.isDirectory() || f.getName().endsWith(".txt") || f.getName().endsWith(".info");
	}
	public String getDescription(){
		return "HapMap (*.txt, *.info)";
	}
}
