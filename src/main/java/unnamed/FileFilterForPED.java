package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Open-dialog filter: folders, .ped tables and their .info files.
 */
public class FileFilterForPED extends FileFilter{
	public FileFilterForPED(JFileChooser chooser){
	}
	public boolean accept(File f){
		return f.isDirectory() || f.getName().endsWith(".ped") || f.getName().endsWith(".info");
	}
	public String getDescription(){
		return "PED (*.ped, *.info)";
	}
}
