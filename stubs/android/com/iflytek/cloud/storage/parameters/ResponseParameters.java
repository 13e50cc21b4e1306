/** Stand-in for the cloud storage SDK's ResponseParameters: what an upload answers. */
package com.iflytek.cloud.storage.parameters;

public class ResponseParameters {

	private final String fid;
	private final String fileName;

	public ResponseParameters(String fid, String fileName) {
		this.fid = fid;
		this.fileName = fileName;
	}

	/** The id the file is stored under. */
	public String getFid() {
		return fid;
	}

	/** The name of the uploaded file. */
	public String getFileName() {
		return fileName;
	}
}
