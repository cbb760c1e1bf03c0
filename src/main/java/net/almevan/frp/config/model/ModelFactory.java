package net.almevan.frp.config.model;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

import net.almevan.frp.config.Configurator;
import net.almevan.log.Log;

/**
 * Loads file and configure the Model.
 */
public class ModelFactory {
    /**
     * Our logger
     */
    private Log log = Log.getLogFor(getClass());

    /**
     * The singleton
     */
    private static ModelFactory modelFactory;

    /**
     * Our configurator
     */
    private Configurator configurator = Configurator.getInstance();

    /**
     * The configuration file
     */
    private String modelFile = new StringBuffer().append(configurator.getEtcDir()).append("configuration.xml").toString();

    /**
     * The configuration extension file
     */
    private String modelExtFile = new StringBuffer().append(configurator.getEtcDir()).append("configuration_ext.xml").toString();

    /**
     * The model
     */
    private Model model = null;

    /**
     * The model extension
     */
    private ModelExt modelExt = null;

    /**
     * Private constructor (singleton)
     */
    private ModelFactory(final boolean create) throws Exception {
        // With create false, a load failure escapes the constructor and getInstance returns null.
        loadModel(create);
    }

    /**
     * Load the model.
     * 
     * @param create
     *        true if an empty configuration can be created
     */
    private void loadModel(final boolean create) throws Exception {
        FileReader fr = null;

        try {
            fr = new FileReader(modelFile);
            // If reading fails, model keeps what it held before. On refresh, that is the last
            // model read.
            model = Model.unmarshal(fr);
            log.debug("Configuration has been loaded");
        } catch (Exception loadError) {
            if (create == false) {
                // This exit also skips the extension file, so modelExt is not reread either.
                throw loadError;
            }
            log.debug("Creating default Configuration", loadError);
            try {
                // A failure here is logged, and thrown on if no model exists.
                createDefaultModel();
            } catch (Exception createError) {
                log.error(createError.getMessage());
                if (model == null) {
                    throw createError;
                }
            }
        } finally {
            if (fr != null) {
                // An IOException from close leaves loadModel with that exception, even after a
                // successful read.
                fr.close();
                fr = null;
            }
        }

        FileReader fr2 = null;

        try {
            fr2 = new FileReader(modelExtFile);
            // On failure modelExt keeps its previous value, which is null on first load.
            modelExt = ModelExt.unmarshal(fr2);
            log.debug("Configuration extention has been loaded");
        } catch (Exception ignore) {
            // a missing or unreadable extension is not fatal
        } finally {
            if (fr2 != null) {
                fr2.close();
                fr2 = null;
            }
        }
    }

    /**
     * Create a new configuration, keeping any existing file as ".old"
     */
    private void createDefaultModel()
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException, java.io.IOException {
        File file = new File(modelFile);

        if (file.exists()) {
            File oldFile = new File(new StringBuffer().append(modelFile).append(".old").toString());
            if (oldFile.exists()) {
                // Only one backup is kept. An older .old is removed before the current file takes
                // its name.
                oldFile.delete();
            }
            file.renameTo(oldFile);
        }

        LanMaster lanMaster = new LanMaster();
        lanMaster.setLanID(configurator.getLanID());
        lanMaster.setConsoleHostName(InetAddress.getLocalHost().getCanonicalHostName());
        lanMaster.setLanName(lanMaster.getConsoleHostName());
        model = new Model();
        model.setLanMaster(lanMaster);
        model.setVersion(configurator.getVersion());
        log.debug("Creating default Model");
        // save raises the sequence from 0, so a new file is written with sequence 1.
        save();
        log.warn("A new configuration was created");
    }

    /**
     * Returns the singleton of this factory, creating a default
     * configuration if none can be loaded
     */
    public static synchronized ModelFactory getInstance() {
        if (modelFactory == null) {
            try {
                // The first successful call fixes the instance, whatever create is. After a
                // failure null is returned, and the next call tries again.
                modelFactory = new ModelFactory(true);
            } catch (Exception e) {
                modelFactory = null;
            }
        }
        return modelFactory;
    }

    /**
     * Returns our singleton. (create tells whether a new
     * configuration may be created when none can be loaded)
     */
    public static synchronized ModelFactory getInstance(final boolean create) {
        if (modelFactory == null) {
            try {
                modelFactory = new ModelFactory(create);
            } catch (Exception e) {
                modelFactory = null;
            }
        }
        return modelFactory;
    }

    /**
     * Save the model
     */
    public void save() {
        FileWriter fw = null;

        try {
            // we increment the sequence
            long currSequence = model.getSequence();
            // The sequence rises before validation and writing, so a failed save still leaves it
            // one higher in memory. For example, a model loaded with 7 is written with 8.
            model.setSequence(++currSequence);
            model.validate();
            fw = new FileWriter(modelFile);
            model.marshal(fw);
        } catch (Exception e) {
            // Errors are logged, not thrown; save has no result to report them.
            log.error(new StringBuffer().append("Cannot marshal the Model tree: ").append(e.getMessage()).toString());
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ie) {
                    log.error(ie.getMessage());
                }
            }
        }
    }

    /**
     * Returns the model
     */
    public Model getModel() {
        return model;
    }

    /**
     * Returns the model extension
     */
    public ModelExt getModelExt() {
        return modelExt;
    }

    /**
     * Refresh the model
     */
    public void refresh() {
        try {
            // Rereads both files but never creates defaults. If the main file cannot be read, the
            // current model stays in place.
            loadModel(false);
        } catch (Exception e) {
            log.error(new StringBuffer().append("Model refresh failed: ").append(e.getMessage()).toString());
        }
    }
}
