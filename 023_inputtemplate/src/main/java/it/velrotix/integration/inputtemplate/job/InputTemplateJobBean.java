/*
 * Serializable carrier for the template settings sent from the workflow side to the job: template
 * file URI, charset name, tab size and line separator. equals and hashCode use exactly these four
 * fields, so two beans with the same settings compare equal whatever their base class state.
 */
package it.velrotix.integration.inputtemplate.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.util.LineSeparator;

import java.net.URI;

public class InputTemplateJobBean extends IntegrationJobBean {

    private static final long serialVersionUID = 1L;

    /**
     * Relative URI set by the helper; the job resolves it before reading the file.
     */
    private URI templateFile;
    private String charset;
    private int tabSize;
    private LineSeparator lineSeparator;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InputTemplateJobBean)) {
            return false;
        }

        InputTemplateJobBean that = (InputTemplateJobBean) o;

        if (tabSize != that.tabSize) {
            return false;
        }
        // Null-aware comparison: two null charsets are equal, while a null and a non-null charset
        // are not; templateFile below follows the same rule.
        if (charset != null ? !charset.equals(that.charset) : that.charset != null) {
            return false;
        }
        // LineSeparator values are compared by reference, which gives the same result as equals
        // for enum constants.
        if (lineSeparator != that.lineSeparator) {
            return false;
        }
        if (templateFile != null ? !templateFile.equals(that.templateFile) : that.templateFile != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order templateFile, charset, tabSize, lineSeparator with
        // multiplier 31, using 0 for nulls. For example, all fields null with tabSize 4 give 0,
        // then 0, then 31*0+4 = 4, then 31*4+0 = 124.
        int result = templateFile != null ? templateFile.hashCode() : 0;
        result = 31 * result + (charset != null ? charset.hashCode() : 0);
        result = 31 * result + tabSize;
        result = 31 * result + (lineSeparator != null ? lineSeparator.hashCode() : 0);
        return result;
    }


    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public URI getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(URI templateFile) {
        this.templateFile = templateFile;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getTabSize() {
        return tabSize;
    }

    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
    }

    public LineSeparator getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(LineSeparator lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
}
