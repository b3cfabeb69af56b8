package de.allezo.io.file;

import de.allezo.io.file.data.importer.DataImporterExcelXLS;
import de.allezo.io.file.data.importer.DataImporterExcelXLSX;
import de.allezo.io.file.project.exporter.ProjectExporterPLSP;
import de.allezo.io.file.project.importer.ProjectImporterPLSP;
import de.allezo.io.file.results.exporter.ReportExporterHTML;
import de.allezo.io.file.results.exporter.ReportExporterPDF;
import de.allezo.io.file.results.exporter.ReportExporterXLS;

/**
 * The file types of each kind of file the program reads or writes, the default type first. Each
 * FileType exists once, so types can be compared by identity.
 */
public enum FileTypeAssociation {
	/**
	 * XLSX comes first and is therefore the default for data imports.
	 */
	DataImport(new FileType(DataImporterExcelXLSX.class, "xlsx"), new FileType(DataImporterExcelXLS.class, "xls")),
	ProjectImport(new FileType(ProjectImporterPLSP.class, "plsp")),
	ProjectExport(new FileType(ProjectExporterPLSP.class, "plsp")),
	ResultsExportExcel(new FileType(ReportExporterXLS.class, "xls")),
	ResultsExportHTML(new FileType(ReportExporterHTML.class, "html")),
	ResultsExportPDF(new FileType(ReportExporterPDF.class, "pdf"));

	private final FileType[] fileTypes;

	FileTypeAssociation(FileType... fileTypes) {
		this.fileTypes = fileTypes;
	}

	public FileType getDefaultFileType() {
		// Every constant has at least one type, or this index would fail.
		return fileTypes[0];
	}

	/**
	 * The type with this extension (without the dot, any case), or null.
	 */
	public FileType getByFileExtension(String extension) {
		if (extension == null)
			return null;
		// The first match in declaration order wins; each constant searches only its own types.
		for (FileType t : fileTypes)
			for (String e : t.getFileExtensions())
				if (e.equalsIgnoreCase(extension))
					return t;
		return null;
	}

	/**
	 * The type for the text after the file name's last dot, or null.
	 */
	public FileType getByFilename(String filename) {
		// A null name throws. Only the last dot counts: "report.v2.xlsx" gives "xlsx", while
		// "data.old/file" gives "old/file", which matches nothing.
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? null : getByFileExtension(filename.substring(dot + 1));
	}
}
