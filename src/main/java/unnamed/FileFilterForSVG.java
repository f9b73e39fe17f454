/*
 * A FileFilter that a JFileChooser queries to list only directories and SVG names.
 */
package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Save-dialog filter: folders and .svg files.
 */
public class FileFilterForSVG extends FileFilter{
	public FileFilterForSVG(JFileChooser chooser){
	}
	public boolean accept(File f){
		// endsWith is case-sensitive, so "x.SVG" stays hidden.
		return f.isDirectory() || f.getName().endsWith(".svg");
	}
	public String getDescription(){
		return "SVG (*.svg)";
	}
}
