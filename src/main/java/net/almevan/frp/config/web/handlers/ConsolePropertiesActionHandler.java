/*
 * Handles the console page for email alert settings. The `action` method reads request parameters
 * for the "save" or "Test Email" actions and copies them onto the shared `LanMaster` model. It
 * then builds a map of the current settings for the page to display. `verify` checks the same
 * parameters and returns a localized error message or null. `testEMail` sends one message through
 * `SMTPProvider` and turns any failure into an error string.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.email.SMTPProvider;
import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.model.LanMaster;
import net.almevan.frp.config.model.ModelFactory;
import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.security.TwoWayEncrDecr;

public class ConsolePropertiesActionHandler implements ActionHandler {
	
	Log log = Log.getLogFor(getClass());
	
	/**
	 * Returns the display map on every call. Any action is applied to `lanMaster` first, so the
	 * returned values reflect what was just submitted. An unknown or missing action only reads the
	 * model.
	 */
	public Map action(Map requestParams, HttpSession httpSession) throws ConfigException {
		Map retVal = new HashMap();
		Configurator configurator = Configurator.getInstance();
		// `ModelFactory` is a singleton, so the `LanMaster` fetched here is the same one later
		// persisted by `modelFactory.save()`.
		LanMaster lanMaster = ModelFactory.getInstance().getModel().getLanMaster();
		
		Object objAction = requestParams.get("action");
		if (objAction != null) {
			String action = ((String)objAction).trim();
			// String parameters are set only when present, so absent fields keep their earlier
			// values. Checkbox-style fields (`emailAuthEnabled`, `ssl_enabled`) are turned on by
			// the key's mere presence, whatever its value. When the key is absent they are turned
			// off.
			if (action.equalsIgnoreCase("save")) {
				Object objAlertEmailServer = requestParams.get("alert_email_server");
				if (objAlertEmailServer != null) lanMaster.setAlertEmailServer((String)objAlertEmailServer);
				Object objAlertToEmailAddr = requestParams.get("alert_to_email");
				if (objAlertToEmailAddr != null) lanMaster.setAlertToEmailAddr((String)objAlertToEmailAddr);
				Object objAlertEmailSubj = requestParams.get("alert_email_subject");
				if (objAlertEmailSubj != null) lanMaster.setAlertEmailSubj((String)objAlertEmailSubj);
				Object objFromEmailAddr = requestParams.get("alert_from_email");
				if (objFromEmailAddr != null) lanMaster.setAlertFromEmailAddr((String)objFromEmailAddr);
				Object objAlertLevel = requestParams.get("alert_level");
				if (objAlertLevel != null) lanMaster.setAlertEmailLevel(objAlertLevel.toString());
				Object objAlertFreq = requestParams.get("alert_freq");
				if (objAlertFreq != null) {
					String alertFreq = (String)objAlertFreq;
					// One leading zero is removed before storing, so "05" is stored as "5" and
					// "15" as "15". The display section adds the zero back.
					lanMaster.setAlertEmailFreq(alertFreq.startsWith("0") ? alertFreq.substring(1) : alertFreq);
				} 
				
				Object objAuthEnabled = requestParams.get("emailAuthEnabled");
				if (objAuthEnabled != null) {
					lanMaster.setEmailAuthEnabled(true);
				} else {
					lanMaster.setEmailAuthEnabled(false);
				}

				// A missing username or password clears the stored value to an empty string rather
				// than leaving it unchanged.
				Object objAuthUsername = requestParams.get("username");
				if (objAuthUsername != null) {
					lanMaster.setEmailUsername(objAuthUsername.toString());
				} else {
					lanMaster.setEmailUsername("");
				}
				
				Object objAuthPassword = requestParams.get("password");
				if (objAuthPassword != null) {
					// The password is encrypted with a key built from the LAN ID. The display
					// section reverses this with the same LAN ID to show the plain password.
					TwoWayEncrDecr twoWayEncrDecr = new TwoWayEncrDecr(lanMaster.getLanID());
					twoWayEncrDecr.setLog(log);
					String encrPassword = twoWayEncrDecr.encrypt(objAuthPassword.toString());
					lanMaster.setEmailPassword(encrPassword);
				} else {
					lanMaster.setEmailPassword("");
				}
				
				Object objSSLEnabled = requestParams.get("ssl_enabled");
				if (objSSLEnabled != null) {
					lanMaster.setSslEnabled(true);
				} else {
					lanMaster.setSslEnabled(false);
				}
				
				Object objSMTPPort = requestParams.get("smtp_port");
				if (objSMTPPort != null) {
					// `parseInt` throws `NumberFormatException` for a non-numeric port. That
					// exception propagates out of `action`, because only `ConfigException` is
					// declared and nothing here catches it.
					int smtpPort = Integer.parseInt(objSMTPPort.toString());
					lanMaster.setSmtpPort(smtpPort);
				}
				
				ModelFactory modelFactory = ModelFactory.getInstance();
				// Persists all the changes made above to the shared model. The XML dump that
				// follows is logging only, and its failure is ignored so that a completed save is
				// not reported as an error.
				modelFactory.save();
				
				log.info("Email notification properties successfully saved.");
				try {
					log.info("Email notification properties (in XML format): " + Utils.getObjectAsXML(lanMaster));
				} catch (Exception ignore) {
				}
			} else if (action.equalsIgnoreCase("Test Email")) {
				// The raw request values are kept in locals for the send. The password stays in
				// plain text here, since the SMTP login needs the readable value.
				String server = (String)requestParams.get("alert_email_server");
				String emailTo = (String)requestParams.get("alert_to_email");
				String emailFrom = (String)requestParams.get("alert_from_email");
				
				Object objAuthEnabled = requestParams.get("emailAuthEnabled");
				boolean authEnabled = false;
				if (objAuthEnabled != null) {
					authEnabled = true;
				}

				String userName = "";
				Object objAuthUsername = requestParams.get("username");
				if (objAuthUsername != null) {
					userName = objAuthUsername.toString();
				}
				String password = "";
				Object objAuthPassword = requestParams.get("password");
				if (objAuthPassword != null) {
					password = objAuthPassword.toString();
				}
				Object objSSLEnabled = requestParams.get("ssl_enabled");
				boolean sslEnabled = false;
				if (objSSLEnabled != null) {
					sslEnabled = true;
				}
				
				lanMaster.setSslEnabled(sslEnabled);
				
				// Requires `smtp_port` to be present and numeric. A null value throws
				// `NullPointerException` and a non-number throws `NumberFormatException`.
				int smtpPort = Integer.parseInt(requestParams.get("smtp_port").toString());
				lanMaster.setSmtpPort(smtpPort);
				
				//get all other data
				Object objAlertEmailServer = requestParams.get("alert_email_server");
				if (objAlertEmailServer != null) lanMaster.setAlertEmailServer((String)objAlertEmailServer);
				Object objAlertToEmailAddr = requestParams.get("alert_to_email");
				if (objAlertToEmailAddr != null) lanMaster.setAlertToEmailAddr((String)objAlertToEmailAddr);
				Object objAlertEmailSubj = requestParams.get("alert_email_subject");
				if (objAlertEmailSubj != null) lanMaster.setAlertEmailSubj((String)objAlertEmailSubj);
				Object objFromEmailAddr = requestParams.get("alert_from_email");
				if (objFromEmailAddr != null) lanMaster.setAlertFromEmailAddr((String)objFromEmailAddr);
				Object objAlertLevel = requestParams.get("alert_level");
				if (objAlertLevel != null) lanMaster.setAlertEmailLevel(objAlertLevel.toString());
				Object objAlertFreq = requestParams.get("alert_freq");
				if (objAlertFreq != null) {
					String alertFreq = (String)objAlertFreq;
					lanMaster.setAlertEmailFreq(alertFreq.startsWith("0") ? alertFreq.substring(1) : alertFreq);
				} 				
				
				// Mirrors the save branch so the redisplayed form shows what was tested. Only the
				// in-memory model is updated; no save call follows in this branch.
				if (objAuthEnabled != null) {
					lanMaster.setEmailAuthEnabled(true);
				} else {
					lanMaster.setEmailAuthEnabled(false);
				}
				
				if (objAuthUsername != null) {
					lanMaster.setEmailUsername(objAuthUsername.toString());
				} else {
					lanMaster.setEmailUsername("");
				}
				
				if (objAuthPassword != null) {
					TwoWayEncrDecr twoWayEncrDecr = new TwoWayEncrDecr(lanMaster.getLanID());
					String encrPassword = twoWayEncrDecr.encrypt(objAuthPassword.toString());
					lanMaster.setEmailPassword(encrPassword);
				} else {
					lanMaster.setEmailPassword("");
				}

				// A null result means the send succeeded. Otherwise the exception message is
				// placed in the session under `errorMsg` for the page to show.
				String error = testEMail(server, smtpPort, emailFrom, emailTo, sslEnabled, authEnabled, userName, password);
				
				log.info("Email Notification test completed with status: " + error);
				if (error != null) httpSession.setAttribute("errorMsg", error);
			}
		}

		// Display section. Keys are added only for non-null model values, except the two flags and
		// the port, which are always put.
		String serverName = configurator.getHttpHost();
		retVal.put("server_name", serverName);

		String ip = configurator.getHttpIP();
		retVal.put("ip_address", ip); 
		
		retVal.put("version", FRPGlobals.getInstance().getAppVersion());  
		
		if(lanMaster.getAlertEmailServer() != null){
			retVal.put("alert_email_server", lanMaster.getAlertEmailServer());
		}
		if(lanMaster.getAlertEmailSubj() != null){
			retVal.put("alert_email_subject", lanMaster.getAlertEmailSubj());
		}		 
		if(lanMaster.getAlertFromEmailAddr() != null){
			retVal.put("alert_from_email", lanMaster.getAlertFromEmailAddr());
		}	
		if(lanMaster.getAlertToEmailAddr() != null){
			retVal.put("alert_to_email", lanMaster.getAlertToEmailAddr());
		}	 
		// Pads single-digit frequencies back to two characters. Stored "5" parses to 5, which is
		// below 10, so "05" is shown. A non-numeric value leaves `tmp` at 15, so it is shown
		// unchanged.
		if(lanMaster.getAlertEmailFreq() != null) {
			int tmp = 15;
			try {
				tmp = Integer.parseInt(lanMaster.getAlertEmailFreq());
			} catch (Exception ignore) {}
			if (tmp < 10){
				retVal.put("alert_freq", "0" + lanMaster.getAlertEmailFreq());
			}else{
		        retVal.put("alert_freq", lanMaster.getAlertEmailFreq());
			}
		}						 
		if(lanMaster.getAlertEmailLevel() != null){
			retVal.put("alert_level", lanMaster.getAlertEmailLevel());
		}	
		if (lanMaster.getEmailAuthEnabled()) {
			retVal.put("alert_auth_enabled", Boolean.TRUE);
		} else {
			retVal.put("alert_auth_enabled", Boolean.FALSE);
		}
		if (lanMaster.getEmailUsername() != null){
			retVal.put("alert_username", lanMaster.getEmailUsername());
		}
		// Decrypts the stored password with the LAN ID key so the form can show it. An empty
		// stored password is still passed to `decrypt`.
		if (lanMaster.getEmailPassword() != null) {
			TwoWayEncrDecr twoWayEncrDecr = new TwoWayEncrDecr(lanMaster.getLanID());
			String decrPassword = twoWayEncrDecr.decrypt(lanMaster.getEmailPassword());
			retVal.put("alert_password", decrPassword);
		}		
		if (lanMaster.getSslEnabled()) {
			retVal.put("ssl_enabled", Boolean.TRUE);
		} else {
			retVal.put("ssl_enabled", Boolean.FALSE);
		}
		// Boxed because the map holds objects. The port is shown even when the request never set
		// it.
		retVal.put("smtp_port", new Integer(lanMaster.getSmtpPort()));
		
		return retVal;
	}
	
	/**
	 * Returns null when every check passes, otherwise a message from the `Message` bundle in the
	 * configured locale. Each check assigns `retVal` without returning, so when several fail the
	 * last one wins. For example, a "to" address without "@" plus a non-numeric port yields the
	 * `smtp_port` message.
	 */
	public Object verify(Map requestParams, HttpSession httpSession) {
		String retVal = null;
		Configurator configurator = Configurator.getInstance();
		Locale locale = configurator.getLocale();
		ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);


		Object objFromEmailAddr = requestParams.get("alert_from_email");
		Object objAlertEmailSubj = requestParams.get("alert_email_subject");		
		Object objAlertToEmailAddr = requestParams.get("alert_to_email");
		Object objAlertEmailServer = requestParams.get("alert_email_server");
		// Blank or whitespace-only values are treated as missing, so the checks below only need
		// null tests.
		if(objFromEmailAddr != null && "".equals(objFromEmailAddr.toString().trim())) objFromEmailAddr = null;
		if(objAlertEmailSubj != null && "".equals(objAlertEmailSubj.toString().trim())) objAlertEmailSubj = null;
		if(objAlertToEmailAddr != null && "".equals(objAlertToEmailAddr.toString().trim())) objAlertToEmailAddr = null;
		if(objAlertEmailServer != null && "".equals(objAlertEmailServer.toString().trim())) objAlertEmailServer = null;

		// A missing server, subject, "to" or "from" is reported only when the other three fields
		// are present. A form with all four blank therefore passes. The single `&` evaluates every
		// operand, which is harmless since each is a plain null test.
		if(objAlertEmailServer == null & (objAlertToEmailAddr!=null) & objAlertEmailSubj != null & objFromEmailAddr != null){
			// Email server name is blank
			retVal = bundle.getString("consoleprops.emailserv");
		}
		// A present address is rejected only for lacking "@". The `equals("")` test can never be
		// true here, because blank values were nulled above.
		if(objAlertToEmailAddr != null){
			String alertToEmailAddr = (String)objAlertToEmailAddr ;
			if(alertToEmailAddr.indexOf("@") < 0 && !alertToEmailAddr.equals(""))retVal = bundle.getString("consoleprops.emailaddr") ;
		}else if(objAlertEmailServer != null & objAlertEmailSubj != null & objFromEmailAddr != null){
			retVal = bundle.getString("consoleprops.emailaddrnotexist");
		}
		if(objAlertEmailSubj == null & objAlertEmailServer != null & objAlertToEmailAddr != null & objFromEmailAddr != null){
			retVal = bundle.getString("consoleprops.emailsubj");
		
		}
		
		if(objFromEmailAddr != null){
			String alertFromEmailAddr = (String)objFromEmailAddr;
			if(alertFromEmailAddr.indexOf("@") < 0 && !alertFromEmailAddr.equals(""))retVal = bundle.getString("consoleprops.emailaddr") ;
		}else if(objAlertEmailServer != null & objAlertToEmailAddr != null & objAlertEmailSubj != null){
			retVal = bundle.getString("consoleprops.fromemailaddr");
		}
		requestParams.get("alert_level");
		Object objAlertFreq = requestParams.get("alert_freq");
		if(objAlertFreq != null && "".equals(objAlertFreq.toString().trim())) objAlertFreq = null;
		// A blank frequency is an error only when "to", subject and "from" are all filled. A
		// non-blank frequency must parse as an integer, so "05" passes and "5m" fails.
		if(objAlertFreq == null){
			if(objAlertToEmailAddr != null & objAlertEmailSubj != null & objFromEmailAddr != null){
			  retVal = bundle.getString("consoleprops.emailfreqalert");
			}
		}else{
			try{
				Integer.parseInt((String)objAlertFreq);
			}catch(NumberFormatException nfe){
			  retVal = bundle.getString("consoleprops.emailfreqalert");
			}
		}
		
		// The port is optional here. It is flagged only if supplied and not an integer, so a
		// missing port passes `verify` even though the Test Email branch needs it.
		Object objSMTPPort = requestParams.get("smtp_port");
		if (objSMTPPort != null) {
			try {
				Integer.parseInt(objSMTPPort.toString());
			} catch (Exception ex) {
				retVal = bundle.getString("consoleprops.smtp_port");
			}
		}
		
		return retVal;
	}
	
	/**
	 * Sends one test message and returns null on success or the exception's message on any
	 * failure. The failure message may itself be null, in which case the caller sets no session
	 * error.
	 */
	private String testEMail(String server, int smtpPort, String emailFrom, String emailTo, boolean sslEnabled, boolean authEnabled, String userName, String password) {
		Configurator configurator = Configurator.getInstance();
		String appType = null;
		// Maps the configured application type to the name used in the message and subject. An
		// unmatched type leaves `appType` null, and string concatenation then writes "null" into
		// the text.
		if (configurator.getApplicationType().equals("ALMEVAN_FRP")) {
			appType = "FileReplicationPro";
		} else if (configurator.getApplicationType().equals("GUARDIAN")) {
			appType = "S2S";
		} else if (configurator.getApplicationType().equals("SNAPOS")) {
			appType = "Snap";
		} else if (configurator.getApplicationType().equals("SNAPOTHER")) {
			appType = "Snap";
		}

		String message = "This is a test email sent from the " + appType + " configuration management console. " +
				"It confirms that the email settings you configured in " + appType + " are correct.";
		SMTPProvider provider = new SMTPProvider(server, smtpPort, sslEnabled, emailTo, null, message, emailFrom, appType + " Test Email");
		// Credentials are attached, with PLAIN authentication, only when auth is enabled.
		// Otherwise the username and password are ignored.
		if (authEnabled) {
			provider.setAuthMethod(SMTPProvider.AUTH_PLAIN);
			provider.setUsername(userName);
			provider.setPassword(password);
		}
		try {
			provider.send();
			return null;
		} catch (Exception e) {
			log.error(e.getMessage());
			return e.getMessage();
		}
	}
}
