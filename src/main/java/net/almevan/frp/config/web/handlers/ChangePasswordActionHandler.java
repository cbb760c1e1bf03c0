/*
 * Changes the administrator password stored in the global configuration. verify checks the
 * submitted current password against the stored encrypted one and that the new password equals its
 * re-entry, returning a localized message or null. action encrypts the new password with
 * PasswordService, stores it in the Global section, saves the configuration through
 * ConfigurationFactory and reports "OK" under errorMsg.
 */
package net.almevan.frp.config.web.handlers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.config.configuration.Configuration;
import net.almevan.frp.config.configuration.ConfigurationFactory;
import net.almevan.frp.config.configuration.Global;
import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.log.Log;
import net.almevan.security.PasswordService;

public class ChangePasswordActionHandler implements ActionHandler {
    private Log log = null;

    public ChangePasswordActionHandler() {
        log = Log.getLogFor(getClass());
    }

    @Override
    public Map action(Map requestParams, HttpSession httpSession) throws ConfigException {
        String curPassword = (String) requestParams.get("cur_password");
        String newPassword = (String) requestParams.get("new_password");
        String rnewPassword = (String) requestParams.get("reenter_new_password");

        Map retVal = new HashMap();

        ConfigurationFactory configurationFactory;
        Configuration configuration;
        Global global;

        configurationFactory = ConfigurationFactory.getInstance();
        configuration = configurationFactory.getConfiguration();
        global = configuration.getGlobal();

        PasswordService passwordService;

        passwordService = PasswordService.getInstance(log);

        // The stored value is the encrypted form, which verify later compares candidates against
        // through passwordValid.
        global.setPassword(passwordService.encrypt(newPassword));

        configurationFactory.save();

        // On success errorMsg carries "OK" rather than an error text.
        retVal.put("errorMsg", "OK");

        log.info("Admin password successfully changed.");

        return retVal;
    }

    public Object verify(Map requestParams, HttpSession httpSession) {
        String retVal = null;
        Configurator configurator = Configurator.getInstance();
        Locale locale = configurator.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("Message", locale);

        String curPassword = (String) requestParams.get("cur_password");
        String newPassword = (String) requestParams.get("new_password");
        String rnewPassword = (String) requestParams.get("reenter_new_password");

        PasswordService passwordService;

        passwordService = PasswordService.getInstance(log);

        ConfigurationFactory configurationFactory;
        Configuration configuration;
        Global global;

        configurationFactory = ConfigurationFactory.getInstance();
        configuration = configurationFactory.getConfiguration();
        global = configuration.getGlobal();

        // passwordValid is given the stored encrypted value and the plain candidate typed by the
        // user.
        if (!passwordService.passwordValid(global.getPassword(), curPassword)) {
            retVal = bundle.getString("error.wrong_password");
        }

        // Checked after the current password, so when both checks fail the mismatch message is the
        // one returned; new_password must be present, or equals cannot be called on it.
        if (!newPassword.equals(rnewPassword)) {
            retVal = bundle.getString("error.pwd_doesnt_match");
        }

        // Either failure is logged once as a warning, without the submitted values.
        if (retVal != null) {
            log.warn("Attempt to set invalid password");
        }

        return retVal;
    }
}
