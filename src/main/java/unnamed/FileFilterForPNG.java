/*
 * A FileFilter that a JFileChooser queries to list only directories and PNG names.
 */
package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Save-dialog filter: folders and .png files.
 */
public class FileFilterForPNG extends FileFilter{
	public FileFilterForPNG(JFileChooser chooser){
	}
	public boolean accept(File f){
		// endsWith is case-sensitive, so "x.PNG" stays hidden.
		return f.isDirectory() || f.getName().endsWith(".png");
	}
	public String getDescription(){
		return "PNG (*.png)";
	}
}
