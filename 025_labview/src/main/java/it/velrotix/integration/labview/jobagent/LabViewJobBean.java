/*
 * Holds one job's settings: a model URI, whether the VI is visible, the running VI name, an intro
 * mode number and an intro VI name, each with a getter and setter. equals and hashCode both cover
 * the same five fields, so equal beans always hash alike. Fields inherited from IntegrationJobBean
 * play no part in either, because neither calls super.
 */
package it.velrotix.integration.labview.jobagent;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class LabViewJobBean extends IntegrationJobBean {

    @ZipTransfer
    @Introspectable
    private java.net.URI model;

    private boolean VIVisible;
    private String runningVI;
    private int introMode;
    private String introVI;

    /**
     * Pinned at 1 so the serialized form stays compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LabViewJobBean)) return false;

        final LabViewJobBean labViewJobBean = (LabViewJobBean) o;

        if (VIVisible != labViewJobBean.VIVisible) return false;
        if (introMode != labViewJobBean.introMode) return false;
        // Two null strings or URIs count as equal here; a null against a non-null value does not.
        if (introVI != null ? !introVI.equals(labViewJobBean.introVI) : labViewJobBean.introVI != null) return false;
        if (model != null ? !model.equals(labViewJobBean.model) : labViewJobBean.model != null) return false;
        if (runningVI != null ? !runningVI.equals(labViewJobBean.runningVI) : labViewJobBean.runningVI != null)
            return false;

        return true;
    }

    /**
     * Chains fields in a fixed order with a multiplier of 31. For example, with every field null,
     * false or 0 except introMode = 3, the steps give 0, 0, 0, 3 and then 93.
     */
    public int hashCode() {
        int result;
        result = (model != null ? model.hashCode() : 0);
        // The boolean adds 1 when true and 0 when false.
        result = 31 * result + (VIVisible ? 1 : 0);
        result = 31 * result + (runningVI != null ? runningVI.hashCode() : 0);
        result = 31 * result + introMode;
        result = 31 * result + (introVI != null ? introVI.hashCode() : 0);
        return result;
    }

    public URI getModel() {
        return model;
    }

    public void setModel(URI model) {
        this.model = model;
    }

    public boolean isVIVisible() {
        return VIVisible;
    }

    public void setVIVisible(boolean VIVisible) {
        this.VIVisible = VIVisible;
    }

    public String getRunningVI() {
        return runningVI;
    }

    public void setRunningVI(String runningVI) {
        this.runningVI = runningVI;
    }

    public int getIntroMode() {
        return introMode;
    }

    public void setIntroMode(int introMode) {
        this.introMode = introMode;
    }

    public String getIntroVI() {
        return introVI;
    }

    public void setIntroVI(String introVI) {
        this.introVI = introVI;
    }


}
