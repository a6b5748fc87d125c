/*
 * Carries an output template job's template file URI, charset name and tail count from the
 * workflow node to the job that runs it.
 */
package it.velrotix.integration.outputtemplate.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

public class OutputTemplateJobBean extends IntegrationJobBean {
        private static final long serialVersionUID = 1L;
        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        /**
         * Stored as a URI: the helper relativizes it and the job resolves it back to a file.
         */
        private URI templateFile;

        private String charset;
        private int tail;

        /**
         * Equality covers only templateFile, charset and tail, and two nulls count as equal;
         * superclass fields are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OutputTemplateJobBean)) return false;

            OutputTemplateJobBean that = (OutputTemplateJobBean) o;

            if (tail != that.tail) return false;
            if (charset != null ? !charset.equals(that.charset) : that.charset != null) return false;
            return templateFile != null ? templateFile.equals(that.templateFile) : that.templateFile == null;

        }

        /**
         * Hash is consistent with equals over the same three fields, with nulls counting as 0. For
         * example, a null URI, a null charset and tail 3 give (0*31+0)*31+3 = 3.
         */
        @Override
        public int hashCode() {
            int result = templateFile != null ? templateFile.hashCode() : 0;
            result = 31 * result + (charset != null ? charset.hashCode() : 0);
            result = 31 * result + tail;
            return result;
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

        public int getTail() {
            return tail;
        }

        public void setTail(int tail) {
            this.tail = tail;
        }
    }
