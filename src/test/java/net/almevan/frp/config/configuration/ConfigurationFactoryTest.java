package net.almevan.frp.config.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.almevan.security.PasswordService;

import org.junit.Test;

/** Tests run in target/test-run, which holds the shipped etc/properties.xml. */
public class ConfigurationFactoryTest {

    @Test
    public void shippedPropertiesLoadAndSavedLanIdSurvivesRefresh() throws Exception {
        ConfigurationFactory factory = ConfigurationFactory.getInstance();
        factory.refresh();
        Configuration conf = factory.getConfiguration();
        Global global = conf.getGlobal();
        assertTrue(PasswordService.getInstance().passwordValid(global.getPassword(), "admin"));
        assertEquals(9110, conf.getMulticast().getGroup(0).getPort());
        String shipped = global.getLAN_ID();

        global.setLAN_ID("LAN9");
        factory.save();
        global.setLAN_ID("unsaved");
        factory.refresh();
        assertEquals("LAN9", factory.getConfiguration().getGlobal().getLAN_ID());

        factory.getConfiguration().getGlobal().setLAN_ID(shipped);
        factory.save();
    }
}
