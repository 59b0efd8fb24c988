/*
 * Pairs a token value with its name; the constructor takes the value first, then the name.
 */
package com.evmefen.wcf.services;

public class ServiceCommandToken {

	public String tokenName;
	
	public String token;
	
	public ServiceCommandToken(String token, String tokenName) {
		this.token = token;
		this.tokenName = tokenName;
		
	}
}
