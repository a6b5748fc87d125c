/*
 * Loads the DOE plug-in library and, from a plug-in's XML element, builds and configures the
 * plug-in that becomes the default one. init must run before updateDpiPluginWith, since it sets
 * the library that the update instantiates from, replacing any library given to the constructor.
 */
package it.velrotix.integration.trainer.remote;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.plugins.PlugInEventListener;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.util.Registry;

import java.util.concurrent.Executors;

import org.w3c.dom.Node;

public class DoeDesignerIntegration extends PluginIntegration implements PlugInEventListener {

    private PlugInLibrary<DOEPlugIn> plugInLibrary;

    public DoeDesignerIntegration() {
    }

    public DoeDesignerIntegration(PlugInLibrary<DOEPlugIn> plugInLibrary) {
        this.plugInLibrary = plugInLibrary;
    }

    @Override
    public void init() throws Exception {
        ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is switched to this class's loader for the load and restored in the
        // finally block, even when loading throws.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            plugInLibrary = PlugInLibraries.loadDOELibrary();
        } finally {
            Thread.currentThread().setContextClassLoader(previousLoader);
        }
    }

    @Override
    protected void updateDpiPluginWith(Node dpiXml, FrontierDesignDB db) throws Exception {
        // parsing and update settings of the selected plug-in
        String className = dpiXml.getAttributes().getNamedItem("class").getNodeValue();
        DOEPlugIn dpi = plugInLibrary.newInstance(className);
        // A plug-in is installed only if the library creates one and the element carries a
        // selected attribute, whatever its value; otherwise the current default plug-in stays.
        if(dpi != null && dpiXml.getAttributes().getNamedItem("selected") != null){
            defaultPlugIn = dpi;
            ((DOEPlugIn) defaultPlugIn).fpi_setPlugInArgs();
            defaultPlugIn.setProcDir(jobDir);
            defaultPlugIn.setRegistry(new Registry());
            defaultPlugIn.setDesignDB(db);
            defaultPlugIn.fromDOMXMLElement(dpiXml);
            defaultPlugIn.setPregistry();
            defaultPlugIn.setEventExecutor(Executors.newSingleThreadExecutor());
        }
    }
}
