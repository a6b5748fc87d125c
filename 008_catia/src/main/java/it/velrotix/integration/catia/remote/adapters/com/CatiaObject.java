/*
 * The entry point. At construction it creates the "Catia.Application" dispatch through the default
 * builder. It reaches the application object by calling "Application".
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;

public class CatiaObject extends ActiveXAdapter {
    
    public CatiaObject() throws ActiveXException  {
    	super(ActiveXObjectBuilderFactory.defaultBuilder().newDispatch("Catia.Application"));
    }
    
    public CatiaApplication getCatiaApplication() throws Exception {
    	return new CatiaApplication(callMethod("Application"));
    }
}
