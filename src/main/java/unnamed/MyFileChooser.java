/*
 * Configures a multi-selecting JFileChooser with five custom filters built once in the
 * constructor; setSave and setOpen swap which of them are offered.
 */
package unnamed;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class MyFileChooser extends JFileChooser{
	
	private FileFilterForTSV tsv;
	private FileFilterForPED ped;
	private FileFilterForHapmap hapmap;
	private FileFilterForSVG svg;
	private FileFilterForPNG png;
	
	public MyFileChooser(File file){
		super(file);
		// Multi-selection lets callers read several files through getSelectedFiles.
		super.setMultiSelectionEnabled(true);
		tsv = new FileFilterForTSV(this);
		hapmap = new FileFilterForHapmap(this);
		svg = new FileFilterForSVG(this);
		png = new FileFilterForPNG(this);
		ped = new FileFilterForPED(this);
		this.setSelectedFile(new File("."));
	}
	
	public void setSave(){
		// Clearing first keeps the save and open filter sets from mixing; each set is offered on
		// top of whatever resetChoosableFileFilters restores.
		this.resetChoosableFileFilters();
		this.addChoosableFileFilter(svg);
		this.addChoosableFileFilter(png);
	}	
	
	public void setOpen(){
		// The same filter objects are reused on every switch, so a filter chosen by
		// setFileFilterHapmap or setFileFilterTSV is one of these.
		this.resetChoosableFileFilters();
		this.addChoosableFileFilter(hapmap);
		this.addChoosableFileFilter(ped);
		this.addChoosableFileFilter(tsv);
	}
	
	public void setFileFilterSVG(){
		super.setFileFilter(svg);
	}
	
	public void setFileFilterPNG(){
		super.setFileFilter(png);
	}
	
	public void setFileFilterHapmap(){
		super.setFileFilter(hapmap);
	}
	
	public void setFileFilterTSV(){
		super.setFileFilter(tsv);
	}

	public FileFilter getFileFilterSVG(){
		return svg;
	}
	
	public FileFilter getFileFilterPNG(){
		return png;
	}
}
