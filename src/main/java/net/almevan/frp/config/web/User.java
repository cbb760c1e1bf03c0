/*
 * Checks a supplied password against the global password from the configuration through
 * PasswordService and turns the outcome into a role string. A match gives ROLE_ADMIN; anything
 * else gives the empty ROLE_PUBLIC. Each instance reads the configuration from
 * ConfigurationFactory once, when it is constructed.
 */
package net.almevan.frp.config.web;

import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.security.PasswordService;

public class User {
	public static final String ROLE_ADMIN = "ADMIN";
    public static final String ROLE_PUBLIC = "";
    
    private static boolean adminLogged = false;
    private Configuration configuration = null;
    
    public User() {
    	ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
		configuration = configurationFactory.getConfiguration();
    }
	
    /**
     * Never returns null: the stored value is passed first and the supplied one second, and any
     * mismatch yields the public role.
     */
    public String authenticatedAs( String password ) {
        String passwd = configuration.getGlobal().getPassword();
        
        PasswordService passwordService = PasswordService.getInstance();
        if(passwordService.passwordValid(passwd,password))
        	return ROLE_ADMIN;
        else
        	return ROLE_PUBLIC;
    }
    
    public static synchronized boolean adminAlreadyLogged() {
    	return adminLogged;
    }
}
