package net.almevan.frp.config.model;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import net.almevan.frp.filter.InputFileFilter;
import net.almevan.util.PropertySetter;

import org.junit.Test;

/** etc/configuration_ext.xml is the Castor-bound ModelExt holding the job filters. */
public class ModelExtTest {

    private static final String XML = "<?xml version=\"1.0\"?>\n"
            + "<model-ext><filters-config>\n"
            + " <job-filters><job-id>J1</job-id>\n"
            + "  <job-filter><name>skip-list</name><clazz>net.almevan.frp.filter.InputFileFilter</clazz>\n"
            + "   <param><name>action</name><value>Exclude</value></param>\n"
            + "   <param><name>inputFile</name><value>skip.txt</value></param>\n"
            + "  </job-filter>\n"
            + " </job-filters>\n"
            + "</filters-config></model-ext>\n";

    @Test
    public void jobFilterWithParamsBuildsTheFilter() throws Exception {
        ModelExt modelExt = ModelExt.unmarshal(new StringReader(XML));

        JobFilters jobFilters = modelExt.getFiltersConfig().getJobFilters(0);
        assertEquals("J1", jobFilters.getJobId());
        JobFilter def = jobFilters.getJobFilter(0);
        assertEquals("skip-list", def.getName());
        assertEquals(2, def.getParamCount());

        // as FRPRuntime.makeFileFilter builds it
        Object filter = Class.forName(def.getClazz()).newInstance();
        for (int i = 0; i < def.getParamCount(); i++) {
            new PropertySetter(filter).setProperty(def.getParam(i).getName(), def.getParam(i).getValue());
        }
        assertEquals("Exclude", ((InputFileFilter) filter).getAction());
        assertEquals("./etc/skip.txt", ((InputFileFilter) filter).getInputFile());
    }
}
