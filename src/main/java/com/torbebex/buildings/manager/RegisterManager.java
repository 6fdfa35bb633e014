/*
 * Holds one Register in memory for the single shared instance. isRegistrationSuccesfull needs set
 * to have received a non-null Register; it is true only when getResult() is "true" in any letter
 * case.
 */
package com.torbebex.buildings.manager;

import com.torbebex.buildings.model.Register;

public class RegisterManager {

	private static RegisterManager instance = null;

	/**
	 * The Singleton static method
	 */
	public synchronized static RegisterManager getInstance() {
		if (instance == null) {
			instance = new RegisterManager();
		}
		
		return instance;
	}
	
	private Register reg = null;
	
	public void set(Register reg){
		this.reg = reg;
	}
	
	public Register getRegistration(){
		return reg;
	}

	public boolean isRegistrationSuccesfull(){
		return Boolean.parseBoolean(reg.getResult());
	}
	
}
