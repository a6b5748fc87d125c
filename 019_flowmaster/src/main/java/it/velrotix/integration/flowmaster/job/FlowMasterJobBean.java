/*
 * Holds the FlowMaster settings of one job: database properties, the selected network's properties
 * and name, a network finder flag and a list of network properties. FlowMasterIntegrationHelper
 * fills the first three when creating the bean and sets the flag during introspection. equals and
 * hashCode both cover all five fields.
 */
package it.velrotix.integration.flowmaster.job;

import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.util.ArrayList;

public class FlowMasterJobBean extends IntegrationJobBean {

    private FlowMasterDatabaseProperties databaseProperty;

    private FlowMasterNetworkProperties networkProperty;

    private String networkName;

    /**
     * Stays false unless configureBean sets it while introspection is active.
     */
    private boolean isNetworkFinder = false;

    /**
     * Null until setNetworkList is called; equals and hashCode handle null.
     */
    private ArrayList<FlowMasterNetworkProperties> networkList;

    private static final long serialVersionUID = 1L;

    public FlowMasterJobBean() {

        super();

    }

    /**
     * instanceof also accepts subclasses, and no fields of IntegrationJobBean are compared. Each
     * field uses a null-safe test: two nulls match, and null against non-null does not. The list
     * comparison relies on ArrayList.equals, which compares elements in order using
     * FlowMasterNetworkProperties.equals.
     */
    @Override
    public boolean equals(Object o) {

        if( this == o ) {
            return true;

        }
        if( !( o instanceof FlowMasterJobBean ) ) {
            return false;

        }

        FlowMasterJobBean that = (FlowMasterJobBean) o;

        if( isNetworkFinder != that.isNetworkFinder ) {
            return false;

        }
        if( databaseProperty != null ? !databaseProperty.equals( that.databaseProperty ) : that.databaseProperty != null ) {
            return false;

        }
        if( networkList != null ? !networkList.equals( that.networkList ) : that.networkList != null ) {
            return false;

        }
        if( networkName != null ? !networkName.equals( that.networkName ) : that.networkName != null ) {
            return false;

        }
        if( networkProperty != null ? !networkProperty.equals( that.networkProperty ) : that.networkProperty != null ) {
            return false;

        }

        return true;

    }

    /**
     * Combines the same fields as equals with the factor 31, so equal beans get equal hashes. The
     * order differs from equals, which does not matter. Example: all fields null and the flag true
     * gives 0, 0, 0, then 31*0+1=1, then 31*1+0=31.
     */
    @Override
    public int hashCode() {

        int result = databaseProperty != null ? databaseProperty.hashCode() : 0;
        result = 31 * result + ( networkProperty != null ? networkProperty.hashCode() : 0 );
        result = 31 * result + ( networkName != null ? networkName.hashCode() : 0 );
        result = 31 * result + ( isNetworkFinder ? 1 : 0 );
        result = 31 * result + ( networkList != null ? networkList.hashCode() : 0 );
        return result;

    }

    public FlowMasterDatabaseProperties getDatabaseProperty() {

        return databaseProperty;

    }

    public void setDatabaseProperty(FlowMasterDatabaseProperties databaseProperty) {

        this.databaseProperty = databaseProperty;

    }

    public FlowMasterNetworkProperties getNetworkProperty() {

        return networkProperty;

    }

    public void setNetworkProperty(FlowMasterNetworkProperties networkProperty) {

        this.networkProperty = networkProperty;

    }

    public String getNetworkName() {

        return networkName;

    }

    public void setNetworkName(String networkName) {

        this.networkName = networkName;

    }

    public boolean isNetworkFinder() {

        return isNetworkFinder;

    }

    public void setNetworkFinder(boolean networkFinder) {

        isNetworkFinder = networkFinder;

    }

    /**
     * Returns the stored list itself, so changing it changes this bean's equality and hash.
     */
    public ArrayList<FlowMasterNetworkProperties> getNetworkList() {

        return networkList;

    }

    public void setNetworkList(ArrayList<FlowMasterNetworkProperties> networkList) {

        this.networkList = networkList;

    }

}
