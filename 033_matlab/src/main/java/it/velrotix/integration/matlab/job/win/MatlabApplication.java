/*
 * Wraps the Matlab COM automation server as an ActiveX dispatch object. The constructor turns a
 * version number into a ProgID and creates the object, and each method forwards to a named COM
 * method or property through the inherited callMethod and putBooleanProperty. Matrices travel as
 * two 2-D SafeArrays of doubles, one for the real part and one for the imaginary part. Every
 * SafeArray, Variant or returned value created here is released with safeRelease, in a finally
 * block where the call can throw.
 */
package it.velrotix.integration.matlab.job.win;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

/**
 * Mapping of {@code it.velrotix.activex} to Matlab Application COM library.
 * 
 */
public class MatlabApplication extends ActiveXAdapter {
	
	/**
	 * Set this value to automatically load the default Matlab version.
	 */
	public static int MATLAB_VERSION_DEFAULT = -1;

	
	public MatlabApplication(int version) throws ActiveXException{
		super(ActiveXObjectBuilderFactory.defaultBuilder().newDispatch(decodeVersion(version)));
	}
	
	/**
	 * Maps a version to a ProgID by its first digit. 0 or less, and 70 or more, give the plain
	 * single-instance name. 6 gives "Matlab.Application.6", 45 gives "Matlab.Application.4" and 65
	 * gives "Matlab.Application.Single.6".
	 */
	private static String decodeVersion(int version) {
		String result;
		if (version <= 0)
			result = "Matlab.Application.Single";
		else if (version < 53)
			result = "Matlab.Application." + Integer.toString(version).charAt(0);
		else if (version >= 70 )
			result = "Matlab.Application.Single";
		else
			result = "Matlab.Application.Single." + Integer.toString(version).charAt(0);
		return result;
	}

	/**
	 * The caller's arrays must already have the variable's shape. The SafeArrays are sized from
	 * row 0, and the copy loop follows realArray's row lengths. So both arrays need at least one
	 * row, and imagArray needs at least realArray's dimensions.
	 */
	public void getFullMatrix(String name, String workspace, double[][] realArray, double[][] imagArray) throws Exception{
		// 5 is the variant type code for double
		SafeArray realSArray = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, realArray.length,realArray[0].length);
		SafeArray imagSArray = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, imagArray.length,imagArray[0].length);
		
		// Unlike putFullMatrix, this method passes the SafeArrays wrapped in Variants. The values
		// are read back from the SafeArrays after the call returns.
		Variant realSArrayVariant = ActiveXObjectBuilderFactory.defaultBuilder().newVariant(realSArray,true);
		Variant imagSArrayVariant = ActiveXObjectBuilderFactory.defaultBuilder().newVariant(imagSArray,true);

	    try{
	    	callMethod("getFullMatrix",name,workspace,realSArrayVariant,imagSArrayVariant);
	    	
	    	for(int r=0;r<realArray.length;r++)
		    	for(int c=0;c<realArray[r].length;c++){
		    	     realArray[r][c] = realSArray.getDouble(r, c);
		    		 imagArray[r][c] = imagSArray.getDouble(r, c);
		    	}
		} finally {
			realSArray.safeRelease();
			imagSArray.safeRelease();
			realSArrayVariant.safeRelease();
			imagSArrayVariant.safeRelease();
		}
	}
	
	public void putFullMatrix(String name, String workspace, double[][] realArray, double[][] imagArray) throws Exception{
		SafeArray realSArray = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, realArray.length,realArray[0].length);
		SafeArray imagSArray = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 5, imagArray.length,imagArray[0].length);

	    for(int r=0;r<realArray.length;r++)
		    for(int c=0;c<realArray[r].length;c++){
		    	    realSArray.setDouble(r, c, realArray[r][c]);
		    		imagSArray.setDouble(r, c, imagArray[r][c]);
		    }
	    
	    try {
	    	callMethod("putFullMatrix",name,workspace,realSArray,imagSArray);
		} finally {
			realSArray.safeRelease();
			imagSArray.safeRelease();
		}
	    
	}
	
	/**
	 * Returns the Variant's string, which is the text Matlab prints for the command. The Variant
	 * is released even if reading it fails.
	 */
	public String execute(String command) throws Exception{
		Variant variant = callMethod("execute",command);
		try {
			return variant.getString();
		} finally{
			variant.safeRelease();
		}
	}
	
	public void quit() throws Exception{
		callMethod("Quit").safeRelease();
	}
	
	public void maximizeCommandWindow() throws Exception{
		callMethod("MaximizeCommandWindow").safeRelease();
	}
	
	public void minimizeCommandWindow() throws Exception{
		callMethod("MinimizeCommandWindow").safeRelease();
	}	
	
	public void setVisible(boolean visible) throws Exception{
		putBooleanProperty("Visible", visible);
	}
	
}
