package com.dratetia.api.data;

/**
 * One entry of the "tempFiles" reply to a temp-file upload: the name the file was stored under and
 * its location on the server.
 */
public class TempFile {

	private String fileName;
	private String fileLocation;

	public TempFile() {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
}
