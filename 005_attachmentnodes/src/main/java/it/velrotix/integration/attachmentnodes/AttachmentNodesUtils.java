/*
 * Loads a fixed resource bundle once per class load and turns its keys into strings or icons;
 * getImageIcon treats the bundle value as a classpath resource path.
 */
package it.velrotix.integration.attachmentnodes;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class AttachmentNodesUtils {
    
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.attachmentnodes.resources.attachment");
    
    public static final ClassLoader CLASS_LOADER = AttachmentNodesUtils.class.getClassLoader();
    
    public static String getString(String key) {
       return RESOURCES.getString(key);
    }
    
    public static ImageIcon getImageIcon(String key) {
        // The bundle value is resolved through this class's class loader, so it must be a
        // classpath-relative path, not a file path.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }
    
}
