/*
 * Runs script code inside the application. getTypeName evaluates a small inline VBA function on a
 * parameter to obtain its type name. executeMacro runs the "CATMain" entry of a script file. Both
 * build a variant safe array for the arguments and release it, together with the result, in
 * finally blocks.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.integration.catia.remote.CatiaScript;

import java.io.File;

public class SystemService extends ActiveXAdapter {
	
	/**
	 * The library type handed to ExecuteScript together with the macro's parent folder.
	 */
	private static final int catScriptLibraryTypeDirectory = 1;
	
	public SystemService(Variant systemService) {
		super(systemService);
	}
	
	/**
	 * Builds the source of a one-line VBA function that returns TypeName of its argument. The
	 * function name here must match the "getTypeName" entry name passed to Evaluate.
	 */
	public static String getTypeNameMacro() {
		
		String s = "Function getTypeName(obj As Variant) as String\n";
		s = s + "    getTypeName=TypeName(obj)\n";
		s = s + "End Function\n";
		return s;
	}
	
	public String getTypeName(CatiaParameter param) throws Exception {
		
		Variant variant = null;
		SafeArray args = null;
		try {	
			// element type 12 is VT_VARIANT
			args = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 12, 1);
			// Slot 0 holds the parameter's own variant, so the function receives the parameter
			// object itself.
			args.setVariant(0, param.getVariant());
			variant = callMethod("Evaluate", getTypeNameMacro(), CatiaScript.CATScriptLanguage.CATVBALanguage.getCode(), "getTypeName", args);
			return variant.getString();
		}
		finally {
			if (variant != null) variant.safeRelease();
			if (args != null) args.safeRelease();
		}
	}
	
	public void executeMacro(File newMacroFile) throws Exception {
		
		SafeArray sa = null;
		Variant variant = null;		
		try {
			
			// A zero-length variant array: CATMain gets no arguments, but the array argument is
			// still supplied.
			sa = ActiveXObjectBuilderFactory.defaultBuilder().newSafeArray((short) 12, 0);
			// The file is split into its folder and bare name. For example, "macros/run.CATScript"
			// gives folder "macros" and name "run.CATScript".
			variant = callMethod("ExecuteScript", newMacroFile.getParent(), catScriptLibraryTypeDirectory, newMacroFile.getName(), "CATMain", sa);
		}
		finally {
			if (variant != null) variant.safeRelease();
			if (sa != null) sa.safeRelease();
		}
	}
}
