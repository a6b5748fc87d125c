/*
 * Serializable holder of FlowMaster database connection settings; each field starts at a public
 * default constant. The default database password is computed at class load: the default database
 * username is encrypted with VelrotixPassport and Base64-encoded, with an empty string if that
 * fails. equals and hashCode use ten of the twelve fields. computeDatabaseSignature builds a key
 * from server, project and database. toString lists every field.
 */
package it.velrotix.integration.flowmaster.props;

import com.jidesoft.utils.Base64;

import it.velrotix.util.VelrotixPassport;

import java.io.Serializable;

public class FlowMasterDatabaseProperties implements Serializable {

    public static final String DEFAULT_DB_USERNAME = "dbo";

    /**
     * DEFAULT_DB_USERNAME is a compile-time constant, so it is already available when this static
     * initializer calls getDBPasswordDefault.
     */
    public static final String DEFAULT_DB_PASSWORD = getDBPasswordDefault();

    public static final boolean DEFAULT_WINAUTHENTICATION = true;

    public static final String DEFAULT_DB_PROVIDER = "SqlDatabase";

    public static final String DEFAULT_SERVER_NAME = "";

    public static final String DEFAULT_DATABASE_NAME = "Flowmaster";

    public static final String DEFAULT_PROJECT_NAME = "Flowmaster";

    public static final String DEFAULT_USERNAME = "";

    public static final String DEFAULT_PASSWORD = "";

    public static final boolean DEFAULT_REMOVE_RESULTS = true;

    public static final int DEFAULT_PORT_NUMBER = 1521;

    public static final int DEFAULT_LICENSE_ID = 1;

    /**
     * Every field starts at its DEFAULT_ constant, and the setters store whatever they are given,
     * including null.
     */
    private String serverName = DEFAULT_SERVER_NAME;

    private String database = DEFAULT_DATABASE_NAME;

    private String projectName = DEFAULT_PROJECT_NAME;

    private String userName = DEFAULT_USERNAME;

    private String password = DEFAULT_PASSWORD;

    /**
     * removeResult and dbProviderType are left out of equals and hashCode, so two objects that
     * differ only in these compare equal.
     */
    private boolean removeResult = DEFAULT_REMOVE_RESULTS;

    private String dbProviderType = DEFAULT_DB_PROVIDER;

    private String dbUserName = DEFAULT_DB_USERNAME;

    private String dbPassword = DEFAULT_DB_PASSWORD;

    private boolean winAuthentication = DEFAULT_WINAUTHENTICATION;

    private int portNumber = DEFAULT_PORT_NUMBER;

    private int licenseID = DEFAULT_LICENSE_ID;

    public FlowMasterDatabaseProperties() {

        super();

    }

    /**
     * Encodes the username with the platform default charset through getBytes(). Any exception
     * from encryption or encoding yields an empty string, so class initialization does not fail
     * here.
     */
    private static String getDBPasswordDefault() {

        String ret;

        try {

            ret = Base64.encodeBytes( VelrotixPassport.encrypt( DEFAULT_DB_USERNAME.getBytes() ) );

        } catch (Exception e) {

            ret = "";

        }

        return ret;

    }

    /**
     * Calls equals on this object's String fields, so those fields must not be null here. The
     * other side's password goes through getPassword, which turns null into an empty string.
     */
    public boolean equals(Object obj) {

        if( obj instanceof FlowMasterDatabaseProperties ) {

            FlowMasterDatabaseProperties casted = (FlowMasterDatabaseProperties) obj;

            // &= evaluates every comparison and does not stop at the first mismatch.
            boolean equals = serverName.equals( casted.getServerName() );
            equals &= database.equals( casted.getDatabase() );
            equals &= projectName.equals( casted.getProjectName() );
            equals &= userName.equals( casted.getUserName() );
            equals &= password.equals( casted.getPassword() );
            equals &= licenseID == casted.getLicenseID();

            equals &= dbUserName.equals( casted.getDbUserName() );
            equals &= dbPassword.equals( casted.getDbPassword() );
            equals &= winAuthentication == casted.isWinAuthentication();
            equals &= portNumber == casted.getPortNumber();

            return equals;

        } else {

            return false;

        }

    }

    public int hashCode() {

        // Concatenates the same ten fields that equals compares, so equal objects hash equally; a
        // null field appears as the text "null". Field boundaries are lost: server "ab" with
        // database "c" and server "a" with database "bc" give the same hash but are not equal.
        String string = serverName + database + projectName + userName + password + licenseID + dbUserName + dbPassword + winAuthentication + portNumber;

        return string.hashCode();

    }

    /**
     * Example: server "srv" with the default project and database gives
     * "srv_Flowmaster_Flowmaster_". With the default empty server it gives
     * "_Flowmaster_Flowmaster_". The trailing underscore is always present.
     */
    public String computeDatabaseSignature() {

        String signature;

        signature = serverName + "_";
        signature += projectName + "_";
        signature += database + "_";

        return signature;

    }

    public String getDatabase() {

        return database;

    }

    /**
     * Replaces a null password with an empty string and stores it, so this getter can change
     * state; the other getters return null as it was set.
     */
    public String getPassword() {

        if( password == null ) {

            password = "";

        }

        return password;

    }

    public String getProjectName() {

        return projectName;

    }

    public String getServerName() {

        return serverName;

    }

    public String getUserName() {

        return userName;

    }

    public boolean getRemoveResult() {

        return removeResult;

    }

    public void setDatabase(String database) {

        this.database = database;

    }

    public void setPassword(String password) {

        this.password = password;

    }

    public void setProjectName(String projectName) {

        this.projectName = projectName;

    }

    public void setServerName(String serverName) {

        this.serverName = serverName;

    }

    public void setUserName(String userName) {

        this.userName = userName;

    }

    public void setRemoveResult(boolean removeResult) {

        this.removeResult = removeResult;

    }

    public String getDbProviderType() {

        return dbProviderType;

    }

    public void setDbProviderType(String dbProviderType) {

        this.dbProviderType = dbProviderType;

    }

    public String getDbUserName() {

        return dbUserName;

    }

    public void setDbUserName(String dbUserName) {

        this.dbUserName = dbUserName;

    }

    public String getDbPassword() {

        return dbPassword;

    }

    public void setDbPassword(String dbPassword) {

        this.dbPassword = dbPassword;

    }

    public boolean isWinAuthentication() {

        return winAuthentication;

    }

    public void setWinAuthentication(boolean winAuthentication) {

        this.winAuthentication = winAuthentication;

    }

    public int getPortNumber() {

        return portNumber;

    }

    public void setPortNumber(int portNumber) {

        this.portNumber = portNumber;

    }

    public void setLicenseID(int licenseID) {

        this.licenseID = licenseID;

    }

    public int getLicenseID() {

        return licenseID;

    }

    /**
     * Puts each field on its own tab-indented line, including the two fields that equals ignores.
     * The closing "\t>" follows the last value on the same line.
     */
    public String toString() {

        String result = "DB: <";

        result += "\n\tdbProviderType" + " " + dbProviderType;
        result += "\n\tserverName" + " " + serverName;
        result += "\n\tdatabase" + " " + database;
        result += "\n\tprojectName" + " " + projectName;
        result += "\n\tuserName" + " " + userName;
        result += "\n\tpassword" + " " + password;
        result += "\n\tremoveResult" + " " + removeResult;
        result += "\n\tdbUserName" + " " + dbUserName;
        result += "\n\tdbPassword" + " " + dbPassword;
        result += "\n\twinAuthentication" + " " + winAuthentication;
        result += "\n\tportNumber" + " " + portNumber;
        result += "\n\tlicenseID" + " " + licenseID;

        result += "\t>";

        return result;

    }

}
