package it.velrotix.integration.catia.remote;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the CATScripts that CATIA runs in batch mode for the macro adapter: here the introspection script, which
 * opens the document and writes its parameters to the results file as a <code>catiaparameters</code> element (the
 * same XML that the COM adapter builds), one <code>parameter</code> element for each parameter.
 */
public class CatiaScript {

    /**
     * The script languages that CATIA's SystemService runs, with their CATIA code.
     */
    public enum CATScriptLanguage {
        CATVBALanguage(1);

        private final int code;

        CATScriptLanguage(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private File document;

    /**
     * Sets the document that the scripts open.
     */
    public void setDocument(File document) {
        this.document = document;
    }

    /**
     * Writes the introspection script: it opens the document, takes the parameters of its part, product or
     * analysis (by the document's extension) and writes them to results.
     *
     * @param script the script to write
     * @param results the XML file that the script writes
     * @param signature the introspection's signature, kept on the root element
     */
    public void createIntrospectionScript(File script, File results, String signature) throws IOException {
        String name = document.getName().toLowerCase();
        String root = name.endsWith(".catproduct") ? "Product" : name.endsWith(".catanalysis") ? "Analysis" : "Part";
        try (PrintWriter writer = new PrintWriter(script, "US-ASCII")) {
            writer.println("Language=\"VBSCRIPT\"");
            writer.println("");
            writer.println("Function XmlText(value)");
            writer.println("    Dim s, i, c");
            writer.println("    s = Replace(Replace(Replace(\"\" & value, \"&\", \"&amp;\"), \"<\", \"&lt;\"), \"\"\"\", \"&quot;\")");
            // Beyond ASCII, characters become references, whatever code page the text stream writes.
            writer.println("    For i = Len(s) To 1 Step -1");
            writer.println("        c = AscW(Mid(s, i, 1))");
            writer.println("        If c < 0 Or c > 127 Then s = Left(s, i - 1) & \"&#x\" & Hex(c) & \";\" & Mid(s, i + 1)");
            writer.println("    Next");
            writer.println("    XmlText = s");
            writer.println("End Function");
            writer.println("");
            writer.println("Sub CATMain()");
            writer.println("Set document = CATIA.Documents.Open(\"" + quote(document.getAbsolutePath()) + "\")");
            writer.println("Set parameters = document." + root + ".Parameters");
            writer.println("Set fileObj = CATIA.FileSystem.CreateFile(\"" + quote(results.getAbsolutePath()) + "\", True)");
            writer.println("Set textStr = fileObj.OpenAsTextStream(\"ForWriting\")");
            writer.println("textStr.Write \"<catiaparameters signature=\"\"\" & XmlText(\"" + quote(signature) + "\") & \"\"\">\" & vbLf");
            writer.println("For i = 1 To parameters.Count");
            writer.println("    Set parameter = parameters.Item(i)");
            writer.println("    textStr.Write \"<parameter name=\"\"\" & XmlText(parameter.Name) & \"\"\" comment=\"\"\" & XmlText(parameter.Comment)"
                    + " & \"\"\" hidden=\"\"\" & LCase(parameter.Hidden) & \"\"\" readonly=\"\"\" & LCase(parameter.ReadOnly)"
                    + " & \"\"\" typename=\"\"\" & XmlText(TypeName(parameter)) & \"\"\" valueasstring=\"\"\" & XmlText(parameter.ValueAsString)"
                    + " & \"\"\"/>\" & vbLf");
            writer.println("Next");
            writer.println("textStr.Write \"</catiaparameters>\" & vbLf");
            writer.println("textStr.Close");
            writer.println("CATIA.Quit");
            writer.println("End Sub");
        }
    }

    /**
     * @return the text as the inside of a CATScript string
     */
    private static String quote(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder quoted = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted.append("\"\"");
            } else if (c > 127) {
                quoted.append("\" & ChrW(").append((int) c).append(") & \"");
            } else {
                quoted.append(c);
            }
        }
        return quoted.toString();
    }
}
