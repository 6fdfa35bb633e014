/*
 * Holds the outcome of an authentication call: a result and an errors string set at construction,
 * plus error field, error value, username and password that start null and change only through
 * setters. Three enums give the string keys for request parameters, top-level response fields and
 * per-field error entries.
 */
package com.torbebex.buildings.model;

public class Authentication {

	private String result;
	private String errField;
	private String errValue;
	private String username;
	private String password;
	private String errors;

	/**
	 * Only result and errors are set here; errors has no setter, so it keeps this value for the
	 * object's whole life.
	 */
	public Authentication(String result, String errors) {
		
		this.result = result;
		this.errors = errors;
	}

	public String getResult() {
    	return result;
    }

	public void setResult(String result) {
    	this.result = result;
    }

	public String getErrField() {
    	return errField;
    }

	public void setErrField(String errField) {
    	this.errField = errField;
    }

	public String getErrValue() {
    	return errValue;
    }

	public void setErrValue(String errValue) {
    	this.errValue = errValue;
    }

	
	public String getUsername() {
    	return username;
    }

	public void setUsername(String username) {
    	this.username = username;
    }

	public String getPassword() {
    	return password;
    }

	public void setPassword(String password) {
    	this.password = password;
    }

	public String getErrors() {
    	return errors;
    }

	/**
	 * getName returns the wire key, not the constant name: USERNAME gives auth_user.
	 */
	public enum AUTH_PARAMS {

		USERNAME		   ("auth_user"),
		PASSWORD 	 	   ("auth_pass"),
		FACEBOOK_ID 	   ("facebook_access_token");
	
		private String name;
		
		AUTH_PARAMS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	public enum RESPONSE_COLUMNS {

		STATUS		   ("status"),
		ERROR	  	   ("error");

		private String name;
		
		RESPONSE_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	public enum RESPONSE_ERR_COLUMNS {

		USERNAME	   ("username"),
		PASSWORD  	   ("password"),
		OTHER  	   	   ("other");

		private String name;
		
		RESPONSE_ERR_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum
}
