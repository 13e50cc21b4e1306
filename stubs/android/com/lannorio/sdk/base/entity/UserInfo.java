/** Stand-in for the platform SDK's UserInfo: the signed-in account plus the game's server and role. */
package com.lannorio.sdk.base.entity;

public class UserInfo {

	public String serverID;
	public String serverName;
	public String serverType;
	public String username;
	public String roleID;

	private String operation;
	private String uid;
	private String token;

	public UserInfo() {
	}

	/** operation "1" for a login, "2" for an account switch. */
	public UserInfo(String operation, String uid, String token) {
		this.operation = operation;
		this.uid = uid;
		this.token = token;
	}

	public String getOperation() {
		return operation;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}
}
