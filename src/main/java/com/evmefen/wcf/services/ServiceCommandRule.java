/*
 * Holds a URL pattern string, a command class name and an options map, all set by a
 * package-private constructor, so only classes in this package can create a rule.
 */
package com.evmefen.wcf.services;

import java.util.Map;

public class ServiceCommandRule {
	
	public String urlRegex;
	
	public String serviceCommandClassName;
	
	public Map<String, Object> serviceCommandOptions;
	
	ServiceCommandRule(String urlRegex, String serviceCommandClassName, Map<String, Object> serviceCommandOptions) {
		this.urlRegex = urlRegex;
		this.serviceCommandClassName = serviceCommandClassName;
		this.serviceCommandOptions = serviceCommandOptions;
	}
	
}
