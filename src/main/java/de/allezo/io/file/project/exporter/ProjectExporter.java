/*
 * Picks the exporter of a file type and runs it, and builds Save and Save As on top of that. The
 * static exportProject casts the type's exporter to ProjectExporter, so that exporter must be one.
 * save targets the project's own path and name with the default type's first extension. saveAs
 * first sets the file name's extension and moves the project's name and path to match it. Both
 * mark the project saved only once the export returns without an exception.
 */
package de.allezo.io.file.project.exporter;

import de.allezo.io.file.Exporter;
import de.allezo.io.file.FileType;
import de.allezo.io.file.FileTypeAssociation;
import de.allezo.model.Project;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

public abstract class ProjectExporter  implements Exporter {
	public abstract void exportProject(Project p, File f) throws XMLStreamException, FactoryConfigurationError, IOException;
	
	public static void exportProject(Project p, File f, FileType exportType) throws XMLStreamException, FactoryConfigurationError, IOException {
		ProjectExporter exporter = (ProjectExporter) exportType.getExporter();
		exporter.exportProject(p, f);
	}
	
	public static void save(Project p) throws XMLStreamException, FactoryConfigurationError, IOException {
		FileType t = FileTypeAssociation.ProjectExport.getDefaultFileType();
		String filename = p.getName() + "." + t.getFileExtensions()[0];
		
		File f = new File(p.getPath(), filename);
		
		save(p, f, t);
		p.setSaved();
	}
	
	public static void saveAs(Project p, File f, FileType filetype) throws XMLStreamException, FactoryConfigurationError, IOException {
		// The last dot splits name from extension. "a.b" where b belongs to the chosen type stays
		// as it is, with name "a". "a.txt" of another type becomes "a.txt.<ext>", with name
		// "a.txt". "a" becomes "a.<ext>".
		int separatorPos = f.getName().lastIndexOf(".");
		boolean hasExtension = -1 != separatorPos;
		String name;
    	
    	if(!hasExtension) {
    		String extension = filetype.getFileExtensions()[0];
    		name = f.getName();
    		
    		f = new File(f.getParentFile(), name + "." + extension);
		} else {
			String extension = f.getName().substring(separatorPos + 1, f.getName().length());
			name = f.getName().substring(0, separatorPos);
			
			if(FileTypeAssociation.ProjectExport.getByFileExtension(extension) != filetype) {
				extension = filetype.getFileExtensions()[0];
				name = f.getName();
				
				f = new File(f.getParentFile(), name + "." + extension);
			}
		}
    	
    	p.setName(name);
    	p.setPath(f.getParentFile());
    	
    	save(p, f, filetype);
    	p.setSaved();
	}
	
	private static void save(Project p, File f, FileType filetype) throws XMLStreamException, FactoryConfigurationError, IOException {
		exportProject(p, f, filetype);
	}
}
