/*
 * Holds what one registration call sent and what the server answered, and names the JSON keys used
 * to build the request and read the reply. The two enums tie each form field and reply column to
 * its wire name, and errors is keyed by those same field names.
 */
package com.torbebex.buildings.model;

import java.util.HashMap;

/**
 * Holds the result of a registration call, together with the values that were sent. On failure
 * errors maps a REGISTER_PARAMS name to the server's message for that field; on success it is
 * null.
 */
public class Register {

	private String result;
	private String username;
	private String password;
	private String email;
	private HashMap<String, String> errors;
	private String firstName;
	private String lastName;

	/**
	 * Stores every argument as given, with no checks; errors keeps the caller's map rather than a
	 * copy of it.
	 */
	public Register(String result, String username, String password, String email,
			HashMap<String, String> errors, String firstName, String lastName) {

		this.result = result;
		this.username = username;
		this.password = password;
		this.email = email;
		this.errors = errors;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * "true" or "false".
	 */
	public String getResult() {
    	return result;
    }

	public HashMap<String, String> getErrors() {
    	return errors;
    }

	/**
	 * The form field names of a registration request, which are also the keys of the reply's
	 * error object.
	 */
	public enum REGISTER_PARAMS {

		USERNAME		   ("username"),
		PASSWORD 	 	   ("password"),
		E_MAIL 	 	   	   ("email"),
		FIRST_NAME 	 	   ("first_name"),
		LAST_NAME 	 	   ("last_name");
	
		private String name;
		
		REGISTER_PARAMS(String val){name = val;}
		
		/**
		 * Returns the wire name, which is not the constant's name(): E_MAIL sends "email" and
		 * FIRST_NAME sends "first_name".
		 */
		public String getName(){return name;}
	}//enum

	/**
	 * The top-level keys of a registration response.
	 */
	public enum RESPONSE_COLUMNS {

		STATUS		   ("status"),
		ERROR	  	   ("error");

		private String name;
		
		RESPONSE_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum
}
