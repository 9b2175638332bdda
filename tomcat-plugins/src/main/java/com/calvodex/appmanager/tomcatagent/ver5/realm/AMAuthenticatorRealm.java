package com.calvodex.appmanager.tomcatagent.ver5.realm;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APMMultiFactorAuthUtil;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.MyThreadLocal;
import com.adventnet.appmanager.util.UserCreationUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.plugin.PluginUtil;
import com.calvodex.appmanager.plugin.RequestUtil;
import com.calvodex.appmanager.tomcat.principal.APMUserPrincipal;
import com.me.apm.usermanagement.util.DefaultAuthenticationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.sql.DataSource;

import org.apache.catalina.Server;
import org.apache.catalina.realm.RealmBase;
import org.joor.Reflect;

/**
 * Overrides RealmBase's two-argument authenticate to do the whole check itself, so the password
 * and principal lookups below are stubs. openDBConnection needs dataSourceName to be set through
 * setDataSourceName before the first login, because it looks that name up in the server's global
 * naming context.
 */
public final class AMAuthenticatorRealm extends RealmBase {

    protected static final String CLASSNAME = "AMAuthenticatorRealm";
    /**
     * JNDI name of the DataSource in the server's global naming context; openDBConnection resolves
     * it on every login.
     */
    protected String dataSourceName = null;

    /**
     * Returns no stored password, so any RealmBase path that compares against getPassword finds
     * nothing to match; logins only succeed through the overridden authenticate(String,String).
     */
    @Override
    protected String getPassword(String username) {
        return null;
    }

    /**
     * Returns no principal for a bare user name; principals are built only after a credential
     * check in the authenticate methods.
     */
    @Override
    protected Principal getPrincipal(String username) {
        return null;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Returns the authenticated principal, or null on wrong credentials, on a missing connection
     * or on an SQLException. A connection opened from the data source is closed here on success. A
     * connection taken from the fallback pool is left open on the success paths.
     */
    @Override
    public Principal authenticate(String username, String credentials) {
        Principal principal = null;
        Connection dbConnection = null;
        try {
            boolean isAMConnectionPool = false;
            // If the JNDI lookup or getConnection fails, openDBConnection returns null, which
            // leads into the pool fallback below.
            dbConnection = openDBConnection();
            if ((dbConnection == null) || (dbConnection != null && dbConnection.isClosed())) {
                container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: dbConnection is null or closed : " + ((dbConnection != null && dbConnection.isClosed()) ? "true" : "false") + " for " + username + " username. So going to try with AMConnectionPool");
                try {
                    // The pool class is resolved by name at run time and its getConnection is
                    // called reflectively. Any failure is printed and leaves dbConnection null, so
                    // the check below ends the login with null.
                    Class requiredClass = Class.forName("com.adventnet.appmanager.db.AMConnectionPool");
                    dbConnection = (Connection) requiredClass.getMethod("getConnection").invoke(new Object[0]);
                    // Marks the connection as coming from the pool, so the success paths below
                    // skip closeDBConnection for it.
                    isAMConnectionPool = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (dbConnection == null) {
                    return null;
                }
            }

            // The two internal account names skip business hours, directory binds and the role
            // tables. They get a fixed role from validateInternalUsers instead. Both the name and
            // the credentials must be non-null to take this path.
            if ((username != null) && (credentials != null) && (("reportadmin".equals(username)) || ("systemadmin_enterprise".equals(username)))) {
                principal = validateInternalUsers(dbConnection, username, credentials);
                if(!isAMConnectionPool)
                    closeDBConnection(dbConnection);
                return principal;
            }

            // The general path. Helpers called from here may insert users, group ownerships and
            // API keys, or rewrite password hashes, all on this same connection.
            principal = authenticate(dbConnection, username, credentials);
            // With auto-commit off, this commit makes the rows written during the login permanent
            // before the connection is closed or left to the pool.
            if (!dbConnection.getAutoCommit()) {
                dbConnection.commit();
            }
            if(!isAMConnectionPool)
                closeDBConnection(dbConnection);
        } catch (SQLException e) {
            // An SQLException here comes from the connection calls in this method (isClosed,
            // getAutoCommit, commit), because the inner authenticate catches its own exceptions.
            // The connection is closed and the login fails with null.
            container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: Exception occured while authenticating  for the " + username + " username. Error Message: " + e.getMessage());
            if (dbConnection != null) {
                closeDBConnection(dbConnection);
            }
            return null;
        } finally {
            dbConnection = null;
        }
        return principal;
    }

    /**
     * Main check for ordinary users. It first decides between local and directory login from the
     * name's prefix and whether any domain controllers exist. It then applies business hours
     * (outside plugin mode) and validates the credentials by API key, local password or directory
     * bind. Finally it reads the role list and user id for loginUserName. Any exception leads to
     * null, and so does a failed check.
     */
    protected Principal authenticate(Connection dbConnection, String username, String credentials) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList<String> list = null;
        boolean adAuth = false, isPlugin = false, validated = false;
        Long loggedIn_userId = null;
        try {
            // Splits on the first backslash only. "3\ann" gives ["3","ann"], and "3\a\b" gives
            // ["3","a\b"]. A name without a backslash stays a single element.
            String userNameArray[] = username.trim().split("\\\\",2);
            // Thread locals outlive a request on pooled threads, so a directory refusal left over
            // from an earlier login on this thread is cleared first.
            isAuthenticationFailure.set(false);
            int domainsCount=0;
            try{
                // If this count query fails, domainsCount stays 0. The prefix is then not stripped
                // and the whole typed string is used as the user name.
                stmt = dbConnection.prepareStatement("select count(ID) as domainsCount from AM_DOMAINCONTROLLERS");
                rs = stmt.executeQuery();
                if(rs.next()){
                    domainsCount=rs.getInt("domainsCount");
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                closeResultSet(rs);
                closePreparedStatement(stmt);
            }
            container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: domainsCount: "+domainsCount +" :: username: "+username);
            // A prefix is honoured only when at least one domain controller row exists. With none,
            // "3\ann" is looked up as the literal name "3\ann".
            if (userNameArray.length > 1 && domainsCount > 0) {
                // "select" and "local" prefixes mean a local-account login with the prefix
                // removed. Any other prefix is treated as a domain ID, which is parsed as an
                // integer further down.
                if (!"select".equals(userNameArray[0]) && !"local".equals(userNameArray[0])) {
                    adAuth = true;
                }
                username = userNameArray[1];
            }
            // In plugin mode the business-hours check is skipped, and local logins try the API-key
            // table before the password table.
            isPlugin=PluginUtil.isPlugin();
            container.getLogger().error("AMAuthenticatorRealm :: authenticate() :: isPlugin: "+isPlugin+ " :: adAuth: "+adAuth);
            // Business hours are checked before the password. A user outside the configured hours
            // is refused even with correct credentials, and validateBusinessHours also records
            // them in the business-hours cache.
            if(!isPlugin) {
                validated = validateBusinessHours(dbConnection, username);
                if (!validated) {
                    return null;
                }
            }
            // Starts as the stripped typed name. validateCredentials,
            // validateCredentialsUsingOPMDB and adAuthenticate overwrite it with the spelling
            // found in the database or directory, and the role queries below use that value.
            loginUserName.set(username);
            if (!adAuth) {
                // Plugin mode tries the API key first. Only if that fails does it check the local
                // password table, restricted to accounts with no domain mapping.
                if(isPlugin){
                    validated = validateCredentialsUsingOPMDB(username,credentials);
                    if(!validated) {
                        container.getLogger().error("[PLUGINAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username " + username + " using apikey table. Proceed with validating using APM DB");
                        validated = validateCredentials(dbConnection, username, credentials,adAuth);
                        if (!validated) {
                            container.getLogger().error("[PLUGINAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username " + username);
                            return null;
                        }
                    }
                }else {
                    // Passing adAuth false makes validateCredentials ignore accounts mapped to a
                    // domain. A domain user therefore cannot log in with only a local password
                    // unless the name carries a domain prefix.
                    validated = validateCredentials(dbConnection, username, credentials, adAuth);
                    if (!validated) {
                        container.getLogger().error("AMAuthenticatorRealm : Authentication failure for username " + username);
                        return null;
                    }
                }
            } else if (!DBUtil.isSuperAdmin(username)) {
                // When the bind or user creation fails, the login stops if the directory
                // explicitly refused the password. Otherwise, for example when the server is
                // unreachable or no mapping exists, it falls back to the locally stored password.
                if (!adAuthenticate(dbConnection, username, credentials, userNameArray[0])) {
                    if (isAuthenticationFailure.get()) {
                        return null;
                    }
                    // adAuth is true here, so domain-mapped accounts are included. Such a password
                    // is present only if it was stored earlier, for instance through the
                    // STOREADPASSWORD handling in adAuthenticate.
                    validated = validateCredentials(dbConnection, username, credentials, adAuth);
                    if (!validated) {
                        container.getLogger().error("[PLUGINAUTHENTICATION] AMAuthenticatorRealm : Authentication failure for username " + username);
                        return null;
                    }
                }
            } else if (DBUtil.isSuperAdmin(username)) {
                return null;
            }
            // Role names handed to the principal. Tomcat's role checks run against this list.
            list = new ArrayList<String>();
            if (adAuth) {
                // For directory logins, the roles come from the account mapped to this exact
                // domain ID, joined with its group rows. The rows are ordered by group name and
                // only the first is used.
                String loginCheckQuery = "select AM_UserPasswordTable.USERID,GROUPNAME,RESTRICTEDADMIN,PERMISSION from AM_UserPasswordTable,AM_UserGroupTable,AM_DOMAINCONTROLLERS,AM_DOMAINUSER_MAPPER where AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME and AM_DOMAINCONTROLLERS.ID=AM_DOMAINUSER_MAPPER.DOMAINID and AM_DOMAINUSER_MAPPER.USERID=AM_UserPasswordTable.USERID and AM_UserPasswordTable.USERNAME = ? and AM_DOMAINUSER_MAPPER.DOMAINID=? order by GROUPNAME";
                stmt = dbConnection.prepareStatement(loginCheckQuery);
                stmt.setString(1, loginUserName.get());
                // A prefix that is not a number throws NumberFormatException here at the latest,
                // and the outer catch returns null.
                stmt.setInt(2, Integer.parseInt(userNameArray[0]));
                rs = stmt.executeQuery();
                String loginGroupName=null;
                int delegatedAdmin=0;
                int loginPermission=0;
                // Reads the first joined row. Its RESTRICTEDADMIN and PERMISSION values decide how
                // an admin group is mapped below.
                if(rs.next()){
                    loggedIn_userId = rs.getLong("USERID");
                    loginGroupName=rs.getString("GROUPNAME");
                    delegatedAdmin=rs.getInt("RESTRICTEDADMIN");
                    loginPermission=rs.getInt("PERMISSION");
                    closeResultSet(rs);

                    // An ADMIN or ENTERPRISEADMIN row with PERMISSION 0 is given a lower role:
                    // OPERATOR when RESTRICTEDADMIN is 0, otherwise USERS. For example, ADMIN with
                    // PERMISSION 0 and RESTRICTEDADMIN 1 gives ["USERS"] (the constants' toString
                    // values).
                    if ((UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginGroupName) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equalsIgnoreCase(loginGroupName)) && loginPermission == 0) {
                        if (delegatedAdmin == 0) {
                            list.add(UserCreationUtil.ROLES.OPERATOR.toString());
                        } else {
                            list.add(UserCreationUtil.ROLES.USERS.toString());
                        }
                    } else {
                        // Any other case keeps the stored group. ADMIN also gets USERS, so ADMIN
                        // with PERMISSION 1 gives [ADMIN, USERS].
                        list.add(loginGroupName);
                        if (UserCreationUtil.ROLES.ADMIN.toString().equalsIgnoreCase(loginGroupName)) {
                            list.add(UserCreationUtil.ROLES.USERS.toString());
                        }
                    }
                }else{
                    // The bind succeeded, but there is no account mapped to this domain, so the
                    // login is refused.
                    return null;
                }
            } else {
                // For local logins, every group row for the name is added, matched
                // case-insensitively and trimmed of padding.
                stmt = dbConnection.prepareStatement("SELECT GROUPNAME FROM AM_UserGroupTable WHERE UPPER(USERNAME)=?");
                stmt.setString(1, username.toUpperCase());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    list.add(rs.getString(1).trim());
                }
                closeResultSet(rs);
                closePreparedStatement(stmt);
                // If no row matches, the user id stays null in the principal.
                stmt = dbConnection.prepareStatement("SELECT USERID FROM AM_UserPasswordTable WHERE UPPER(USERNAME)=?");
                stmt.setString(1, loginUserName.get().toUpperCase());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    loggedIn_userId = rs.getLong("USERID");
                }
            }
            // Switches the thread's language to the stored user's setting before the principal is
            // returned.
            AppManagerUtil.changeLanguageThread(loginUserName.get());
        } catch (Exception ex) {
            // Any exception, including a failed parse or an unexpected null, turns the whole login
            // into a refusal.
            ex.printStackTrace();
            return null;
        } finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
        }
        // The principal carries the stored spelling of the name, the supplied credentials, the
        // role list and the id. The plugin and directory flags let later code tell how the user
        // logged in.
        APMUserPrincipal customUserPrincipal = new APMUserPrincipal(loginUserName.get(), credentials, list, loggedIn_userId);
        customUserPrincipal.setPlugin(isPlugin);
        customUserPrincipal.setADAuth(adAuth);
        return customUserPrincipal;
    }
    /**
     * Checks the credentials as an API key from the database returned by PluginUtil. It reads the
     * key rows for the name, optionally decrypts the stored key and compares it exactly with the
     * credentials. Any exception yields false, and the connection is handed back to PluginUtil in
     * every case.
     */
    private boolean validateCredentialsUsingOPMDB(String username, String credentials) throws SQLException {
        Connection opmanagerConn = null;
        String dbCredentials = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean validated = false;

        try {
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | Proceeding to get OPM DB Connection | credentials is not a null: " + (credentials != null));
            // A separate connection from PluginUtil, not the realm's connection. The finally block
            // releases it through PluginUtil.
            opmanagerConn = PluginUtil.getOpManagerDBConnection();
            String trimmedUsername = username;
            // Drops everything up to the first backslash, so "5\ann" is looked up as "ann".
            if(username.contains("\\"))
                trimmedUsername = username.substring( username.indexOf("\\")+1 );
            stmt = opmanagerConn.prepareStatement("SELECT NAME,APIKEY from ApiKey left join ApiKeyToUserMap on ApiKey.APIKEYID=ApiKeyToUserMap.APIKEYID left join AaaLogin on AaaLogin.USER_ID=ApiKeyToUserMap.USERID where UPPER(AaaLogin.NAME)=?");
            stmt.setString(1, trimmedUsername.toUpperCase());
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | stmt not a null :"+ (stmt != null) +" | trimmedUsername : "+trimmedUsername);
            rs = stmt.executeQuery();
            // With several keys for one user, the last row read wins. The stored NAME replaces
            // loginUserName only when the typed name had no prefix.
            while (rs.next()) {
                if(!username.contains("\\"))
                    loginUserName.set(rs.getString(1));
                dbCredentials = rs.getString(2);
            }
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | dbCredentials taken from DB is not a null: " + (dbCredentials != null));
            // The stored key is decrypted only when RequestUtil reports a version at or above this
            // threshold. Below it, the stored value is compared as read.
            long currentOpmVersion = RequestUtil.getOPMVersion();
            long compatibleOpmVersion = 125468;
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | currentOpmVersion: "+ currentOpmVersion +" compatibleOpmVersion : "+ compatibleOpmVersion);
            if(currentOpmVersion >= compatibleOpmVersion){
                String decryptionKeyForOpmApikey = RequestUtil.getDecryptionKeyForOpmApikey();
                container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | decryptionKeyForOpmApikey is not a null : "+ (decryptionKeyForOpmApikey != null));
                // The key from RequestUtil is Base64 text, decoded to raw bytes for AES-CBC
                // decryption of the stored key.
                byte[] decryptionKey = Base64.getDecoder().decode(decryptionKeyForOpmApikey);
                dbCredentials = AMEncryption.decrypt_AES_CBC_withKey(decryptionKey,dbCredentials);
                container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | dbCredentials after decryption is not a null : "+ (dbCredentials != null));
            }
            // An exact, case-sensitive match. A null stored key gives false, and null credentials
            // throw inside the try, which also gives false.
            validated = credentials.equals(dbCredentials);
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | validated : "+ validated);
        } catch (Exception ex) {
            ex.printStackTrace();
            container.getLogger().error("AMAuthenticatorRealm.validateCredentialsUsingOPMDB() | Exception : "+ ex.getMessage() );
        } finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
            // Runs even when the query or decryption threw.
            PluginUtil.closeOpManagerDBConnection(opmanagerConn);
        }
        return validated;
    }

    /**
     * Binds to the directory configured for domainID with the user's password. For an already
     * mapped user, a successful bind ends the check. For an unknown user, it first checks that
     * first-login creation is allowed and the name is acceptable. It then finds the user's groups
     * in the directory, matches them with the groups imported for the domain, creates the account
     * and gives it ownership of those groups. It returns true on success and sets loginUserName to
     * the final name.
     */
    private boolean adAuthenticate(Connection dbConnection, String username, String credentials, String domainID) {

        // 389 is the standard LDAP port and is used when no row supplies one. userID "0" marks "no
        // local account yet" and is tested again after user creation and before auditing.
        String domianName = "", dnsHost = "", searchBase = "", userID = "0";
        String dn = null;
        int port = 389;
        ResultSet rs = null;
        NamingEnumeration groupanswers = null, answer = null;
        PreparedStatement stmt = null, pst = null;
        String serverAuth = null;
        // Becomes true when no mapping exists for this user and domain. It switches the bind,
        // search and creation logic to first-login mode.
        boolean addNewUser = false;
        String newADUserName = null, newADUserEmail = null;
        String sslenabled = null;
        // Kept as a "true"/"false" string. It decides at the end whether the password is handed to
        // UserCreationUtil.migrateUserPassword.
        String storeADPassword = "false";
        try {
            // Joins the user to its mapping and domain. A hit means an existing domain user, and
            // its stored DN, name spelling and connection settings are used.
            stmt = dbConnection.prepareStatement("select dc.DOMAINNAME,dc.DNSHOST,dc.PORT,dc.DEFAULTNAMINGCONTEXT,upt.USERNAME,upt.USERID,usr.DISTINGUISHEDNAME,dc.AUTHENTICATION,dc.SSLENABLED,dc.STOREADPASSWORD from AM_DOMAINCONTROLLERS dc , AM_UserPasswordTable upt, AM_DOMAINUSER_MAPPER usr where UPPER(upt.USERNAME)=? and upt.USERID=usr.USERID and usr.DOMAINID=dc.ID and dc.ID=?");
            stmt.setString(1, username.toUpperCase());
            stmt.setInt(2, Integer.parseInt(domainID));

            rs = stmt.executeQuery();
            if (rs.next()) {
                domianName = rs.getString(1);
                dnsHost = rs.getString(2);
                port = rs.getInt(3);
                searchBase = rs.getString(4);
                // Replaces the typed name with the stored spelling.
                username = rs.getString(5);
                userID = rs.getString(6);
                dn = rs.getString(7);
                // The stored DN holds HTML entities; they are turned back into the literal
                // characters. For example, CN=a&#39;b becomes CN=a'b. A null DN becomes "", which
                // makes authenticateADUser bind as name@domain.
                dn = dn != null ? dn.replace("&quot;","\"").replace("&#39;","'").replace("&#96;","`").replace("&lt;","<").replace("&gt;",">") : "";
                serverAuth = rs.getString(8);
                // The details map holds only strings, so the integer flags become "true" or
                // "false".
                sslenabled = rs.getInt(9) == 1 ? "true" : "false";
                storeADPassword = rs.getInt(10) == 1 ? "true" : "false";
            } else {
                Statement con = null;
                ResultSet userSet = null;
                String createDomainUser = null;
                try {
                    con = dbConnection.createStatement();
                    // Only an explicit "false" value, in any case, blocks first-login creation. A
                    // missing row, or a failed query (which is printed), allows it.
                    userSet = con.executeQuery("select VALUE from AM_GLOBALCONFIG where NAME='createDomainUser'");
                    if (userSet.next()) {
                        createDomainUser = userSet.getString("VALUE");
                    }
                    // Returning false without a bind leaves isAuthenticationFailure unset, so
                    // authenticate falls back to the local password check.
                    if ("false".equalsIgnoreCase(createDomainUser)) {
                        container.getLogger().error("New domain user creation is set to false");
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeResultSet(userSet);
                    closeStatement(con);
                }
                // The name must pass UserUtil's character rules and must not resolve to a user
                // directory containing path traversal. Either failure refuses creation.
                if (!UserUtil.isValidUserName(username)) {
                    container.getLogger().error("User Name contains some Invalid characters. Invalid UserName :: " + username);
                    return false;
                }
                String userpath = UserUtil.getUserDirectoryForUserName(username);
                if (AMSecurityUtil.checkPathTraversal(userpath)) {
                    container.getLogger().error("User Name with ../ and ..\\ are not allowed. Please provide a different User Name.");
                    return false;
                }
                ResultSet rs1 = null;
                PreparedStatement ps = null;
                try {
                    // Any existing account whose name matches in any letter case, local or mapped
                    // to another domain, blocks creating a second one.
                    ps = dbConnection.prepareStatement("select USERID from AM_UserPasswordTable where UPPER(USERNAME)=?");
                    ps.setString(1, username.toUpperCase());
                    rs1 = ps.executeQuery();
                    if (rs1.next()) {
                        container.getLogger().error("AMAuthenticator : Similiar Username in different case is already present, so failed to create new user on first login "+" :: Given username : " + username);
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeResultSet(rs1);
                    closePreparedStatement(ps);
                }
                // The first query's result set and statement are closed here because both
                // variables are reused for the domain-only lookup.
                addNewUser = true;
                closeResultSet(rs);
                closeStatement(stmt);
                // The user has no mapping, so only the domain's own connection settings are read.
                // The DN stays null, and the bind uses name@domain or the raw name.
                stmt = dbConnection.prepareStatement("select DOMAINNAME,DNSHOST,PORT,DEFAULTNAMINGCONTEXT,AUTHENTICATION,SSLENABLED,STOREADPASSWORD from AM_DOMAINCONTROLLERS where ID=?");
                stmt.setInt(1, Integer.parseInt(domainID));
                rs = stmt.executeQuery();
                if (rs.next()) {
                    domianName = rs.getString("DOMAINNAME");
                    dnsHost = rs.getString("DNSHOST");
                    port = rs.getInt("PORT");
                    searchBase = rs.getString("DEFAULTNAMINGCONTEXT");
                    serverAuth = rs.getString("AUTHENTICATION");
                    sslenabled = rs.getInt("SSLENABLED") == 1 ? "true" : "false";
                    storeADPassword = rs.getInt("STOREADPASSWORD") == 1 ? "true" : "false";
                } else {
                    container.getLogger().error("AMAuthenticator : No Users matching the given username : " + username + " and Domain Id : " + domainID + " present.");
                    return false;
                }
            }
        } catch (Exception ee) {
            // Exceptions in the lookups are printed, and the bind below is still attempted with
            // whatever values were read before the failure.
            ee.printStackTrace();
        } finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
        }

        // This map is the parameter bag shared with authenticateADUser and ldapSearchContext. The
        // key "domianName" is spelled this way in every read and write. authenticateADUser adds
        // the directory attribute names from the configuration file on first use.
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("username", username);
        details.put("credentials", credentials);
        details.put("domianName", domianName);
        details.put("dnsHost", dnsHost);
        details.put("searchBase", searchBase);
        details.put("port", String.valueOf(port));
        details.put("dn", dn);
        details.put("importdata", "userlist");
        details.put("addNewUser", addNewUser + "");
        details.put("sslenabled", sslenabled);
        // "ldap" or "ad" selects the key prefix read from LdapConfiguration.conf, for example
        // "ad.user.primaryAttribute".
        if ("LDAP".equalsIgnoreCase(serverAuth)) {
            details.put("server", "ldap");
        } else {
            details.put("server", "ad");
        }
        // A null context means the bind failed. authenticateADUser has already set
        // isAuthenticationFailure if the server refused the credentials.
        DirContext context = authenticateADUser(details);
        if (context == null) {
            return false;
        }
        // The directory search and group matching run only for first logins. An existing mapped
        // user skips straight to the password-storage step.
        if (addNewUser) {
            container.getLogger().error("AMAuthenticator :Searching User group as New login user " + username + " is available in domain:" + domianName);
            // Searches for the user's own entry. The search base is the domain's default naming
            // context.
            answer = ldapSearchContext(context, details);
            if (answer == null) {
                return false;
            }
            Attributes attrs = null;
            String primarygroupid = null;
            // Uses the first result only, because of the break. If reading one result throws, the
            // exception is printed and the loop moves on to the next result.
            while (answer.hasMoreElements()) {
                try {
                    SearchResult sr = (SearchResult) answer.next();
                    attrs = sr.getAttributes();
                    if (attrs != null) {
                        if (addNewUser) {
                            details.put("dn", sr.getNameInNamespace());
                            // The configured user primary attribute gives the name under which the
                            // account will be created, and the email attribute gives its address.
                            if (attrs != null && attrs.get(details.get("usersamName")) != null) {
                                newADUserName = (String) attrs.get(details.get("usersamName")).get();
                                username = newADUserName;
                                newADUserEmail = (String) attrs.get(details.get("userEmail")).get();
                            }
                        }
                    } else {
                        return false;
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String grouptokenAttribute, groupName;
            ArrayList groupmem = new ArrayList();
            StringBuilder groupSearchFilter = new StringBuilder();
            try {
                // Builds an OR list of the first RDN of each group DN in the configured member-of
                // attributes (semicolon-separated). For example, CN=Ops,OU=G,DC=x adds "(CN=Ops)".
                String[] memberOf = details.get("userMemberOf") != null ? details.get("userMemberOf").split(";") : new String[0];
                String groupid = details.get("userGroupid");
                for (String member : memberOf) {
                    if (attrs.get(member) != null) {
                        NamingEnumeration groupEnum = attrs.get(member).getAll();
                        try {
                            while (groupEnum.hasMoreElements()) {
                                // first RDN of the group DN, ignoring escaped commas
                                final String commonName = ((String) groupEnum.next()).split("(?<!\\\\),", 2)[0];
                                // Backslashes are removed. A DN CN=Smith\, J,OU=G gives the RDN
                                // "CN=Smith\, J" and the term "(CN=Smith, J)".
                                if (commonName.contains("\\")) {
                                    groupSearchFilter.append("(").append(commonName.replace("\\", "")).append(")");
                                } else {
                                    groupSearchFilter.append("(").append(commonName).append(")");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Adds one equality term per configured group member attribute, using the local dn
                // value.
                String[] groupMemberAttribute = details.get("groupMember") != null ? details.get("groupMember").split(";") : new String[0];
                for (String groupMember : groupMemberAttribute) {
                    groupSearchFilter.append("(").append(groupMember).append("=").append(dn).append(")");
                }
                // The user's primary group id attribute, if configured and present, is matched
                // below against each group's token attribute.
                if (groupid != null && attrs.get(groupid) != null) {
                    primarygroupid = (String) attrs.get(groupid).get();
                }
                grouptokenAttribute = details.get("groupTokenId");
                // Runs a group search without groupFilterParam, so every group of the configured
                // classes is returned. Groups whose token equals the primary group id, ignoring
                // case, are added to groupmem by their primary attribute.
                if (grouptokenAttribute != null && primarygroupid != null) {
                    details.put("importdata", "usergroup");
                    groupanswers = ldapSearchContext(context, details);
                    while (groupanswers.hasMoreElements()) {
                        try {
                            SearchResult sr = (SearchResult) groupanswers.next();
                            attrs = sr.getAttributes();
                            if ((attrs != null) && (attrs.get(grouptokenAttribute) != null)) {
                                String groupTokenId = (String) attrs.get(grouptokenAttribute).get();
                                if (groupTokenId.equalsIgnoreCase(primarygroupid) && (attrs != null) && (attrs.get(details.get("groupsamName")) != null)) {
                                    groupName = (String) attrs.get(details.get("groupsamName")).get();
                                    groupmem.add(groupName);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Length over 2 means at least one term such as "(x=y)" was added. With no terms, no
            // account is created, the method returns true, and authenticate then finds no mapped
            // row and refuses.
            if (groupSearchFilter.toString().trim().length() > 2) {
                details.put("importdata", "usergroup");
                details.put("groupFilterParam", groupSearchFilter.toString());
                // Searches for the groups named in the OR filter and collects their primary
                // attribute values into groupmem.
                groupanswers = ldapSearchContext(context, details);
                if (groupanswers == null) {
                    return false;
                }
                String primaryUserGroup = null;
                while (groupanswers.hasMoreElements()) {
                    try {
                        SearchResult sr = (SearchResult) groupanswers.next();
                        attrs = sr.getAttributes();
                        if ((attrs != null) && (attrs.get(details.get("groupsamName")) != null)) {
                            groupName = (String) attrs.get(details.get("groupsamName")).get();
                            groupmem.add(groupName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // On the admin server, admin roles become ENTERPRISEADMIN instead of ADMIN.
                boolean isAdminServer = EnterpriseUtil.isAdminServer();
                String groupname;
                ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
                try {
                    // Lists every group imported for this domain. The outer join fills USERID only
                    // where this user already owns the group, so a null userid means "not yet an
                    // owner".
                    stmt = dbConnection.prepareStatement("select GROUPNAME,AM_USERGROUP_OWNERS.USERID,AM_USERGROUP_CONFIG.GROUPID,AM_USERGROUP_CONFIG.USERLOGINROLE from AM_DOMAINUSERGROUP_MAPPING,AM_USERGROUP_CONFIG left outer join AM_USERGROUP_OWNERS on AM_USERGROUP_OWNERS.GROUPID=AM_USERGROUP_CONFIG.GROUPID AND AM_USERGROUP_OWNERS.USERID=? where AM_DOMAINUSERGROUP_MAPPING.GROUPID=AM_USERGROUP_CONFIG.GROUPID and AM_DOMAINUSERGROUP_MAPPING.DOMAINID=?");
                    stmt.setInt(1, Integer.valueOf(userID));
                    stmt.setInt(2, Integer.valueOf(domainID));

                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        HashMap map = new HashMap();
                        map.put("groupname", rs.getString("GROUPNAME"));
                        map.put("groupid", rs.getString("GROUPID"));
                        map.put("userid", rs.getString("USERID"));
                        map.put("grouprole", rs.getString("USERLOGINROLE"));
                        arr.add(map);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeResultSet(rs);
                    closePreparedStatement(stmt);
                }
                int groupSize = arr.size();

                // A first login is refused when the domain has no imported groups.
                if (groupSize == 0 && addNewUser) {
                    container.getLogger().error("No User Groups are added from the selected Domain");
                    return false;
                }
                Properties auditDetails = new Properties();
                auditDetails.put("userName",username);
                auditDetails.put("domianName",domianName);
                ArrayList<String> userGroupId=new ArrayList<>();
                ArrayList<String> associatedMGId=new ArrayList<>();
                for (int i = 0; i < groupSize; i++) {
                    HashMap map = arr.get(i);
                    groupname = (String) map.get("groupname");
                    // OPERATOR and delegatedAdmin 1 are the defaults for an account created
                    // through a group with any other role.
                    String role = UserCreationUtil.ROLES.OPERATOR.toString();
                    int delegatedAdmin=1;
                    if (groupmem.contains(groupname)) {
                        String userid = (String) map.get("userid");
                        if (userid == null) {
                            if (addNewUser) {
                                String groupRole = (String) map.get("grouprole");
                                // A group whose login role is ADMIN or DELEGATEDADMIN creates an
                                // ADMIN account, or ENTERPRISEADMIN on the admin server.
                                // DELEGATEDADMIN additionally stores RESTRICTEDADMIN as 0. Any
                                // other group role is used as the account role unchanged.
                                if (UserCreationUtil.ROLES.ADMIN.toString().equals(groupRole) || UserCreationUtil.ROLES.DELEGATEDADMIN.toString().equals(groupRole)) {
                                    role = UserCreationUtil.ROLES.ADMIN.toString();
                                    if (isAdminServer) {
                                        role = UserCreationUtil.ROLES.ENTERPRISEADMIN.toString();
                                    }
                                    if(UserCreationUtil.ROLES.DELEGATEDADMIN.toString().equals(groupRole)){
                                        delegatedAdmin=0;
                                    }
                                } else {
                                    role = groupRole;
                                }
                                boolean isValidEmail = UserUtil.isValidEmail(newADUserEmail);
                                // The account is created once, through the first matched imported
                                // group. An email that fails UserUtil.isValidEmail is stored as an
                                // empty string.
                                userID = createADUser(dbConnection, newADUserName, domainID, details.get("dn"), role,delegatedAdmin, isAdminServer, (isValidEmail ? newADUserEmail : ""));
                                auditDetails.put("role",role);
                                auditDetails.put("restrictedAdmin",delegatedAdmin);
                                // createADUser returns "0" when the license limit is reached or
                                // creation failed, and the first login is then refused.
                                if ("0".equalsIgnoreCase(userID.trim())) {
                                    return false;
                                }
                                details.put("username", newADUserName);
                                // Later matched groups only add ownership for the account just
                                // created.
                                addNewUser = false;
                            }
                            Statement insertStmt = null;
                            try {
                                ArrayList<String> ownerIds;
                                String groupid = (String) map.get("groupid");
                                Long userId = Long.valueOf(userID);
                                insertStmt = dbConnection.createStatement();
                                // Lists the group's HAIDs that the user does not already own. Each
                                // one gets its own insert, so a failing row does not stop the
                                // others.
                                ownerIds = getGrouphaids(dbConnection, groupid, userID);
                                String query = "insert into AM_USERGROUP_OWNERS values (" + Long.parseLong(groupid) + "," + (userId) + ")";
                                for (String haid : ownerIds) {
                                    try {
                                        insertStmt.executeUpdate("insert into AM_HOLISTICAPPLICATION_OWNERS values (" + Long.valueOf(haid) + "," + (userId) + ")");
                                        associatedMGId.add(haid);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // The group ownership row is inserted after the HAID rows. A
                                // failure here is printed, and the group id is then left out of
                                // the audit list.
                                insertStmt.executeUpdate(query);
                                userGroupId.add(groupid);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                closeStatement(insertStmt);
                            }
                        }
                    } else {
                        // The user is no longer in this imported group's directory membership, so
                        // existing ownership is removed.
                        String userid = (String) map.get("userid");
                        if (userid != null && !"null".equalsIgnoreCase(userid)) {
                            Statement insertStmt = null;
                            try {
                                Long userId = Long.parseLong(userid);
                                Long groupid = Long.valueOf((String) map.get("groupid"));
                                insertStmt = dbConnection.createStatement();
                                String query = "delete from AM_USERGROUP_OWNERS where GROUPID=" + groupid + " and " + "USERID=" + userId;
                                insertStmt.executeUpdate(query);
                                try {
                                    Long deleteUserId = Long.valueOf(userID);
                                    // Removes the user's HAID ownership for this group's HAIDs,
                                    // except those also mapped to another group the user still
                                    // owns. The group row is deleted first so that the subquery no
                                    // longer counts this group as owned.
                                    String deleteQuery = "delete from AM_HOLISTICAPPLICATION_OWNERS WHERE OWNERID = " + deleteUserId + " AND HAID IN (select HAID from AM_USERGROUP_MAPPING where GROUPID = " + groupid + " and HAID not in (select haid from AM_USERGROUP_MAPPING where GROUPID in (select GROUPID from AM_USERGROUP_OWNERS where USERID=" + deleteUserId + ")))";
                                    insertStmt.executeUpdate(deleteQuery);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                closeStatement(insertStmt);
                            }
                        }

                    }
                }
                // The audit runs only when an account id is known. For example, a userGroupId of
                // [3, 7] is passed as "3, 7", and an empty list as "-".
                if(!"0".equalsIgnoreCase(userID.trim())) {
                    auditDetails.put("userId",userID);
                    String userGroupName=userGroupId.isEmpty()?"-":UserUtil.getUserGroupNameForIds(userGroupId.toString().replace("[","").replace("]",""));
                    String associatedMgName=associatedMGId.isEmpty()?"-":DBQueryUtil.getResourceNameFromIds(associatedMGId.toString().replace("[","").replace("]",""));
                    auditDetails.put("usergroup",userGroupName);
                    auditDetails.put("monitorGroup",associatedMgName);
                    // The thread's user name is set to the new account before the audit record is
                    // written.
                    MyThreadLocal.setUserName(newADUserName);
                    UserUtil.auditForFirstLoginUserCreation(auditDetails);
                }
                // Still true means no imported group matched, so no account was created and the
                // login is refused.
                if (addNewUser) {
                    container.getLogger().error("The user " + newADUserName + " cannot be associated to any groups imported from this Domain ");
                    return false;
                }
            }
        } else {
            container.getLogger().error("AMAuthenticator : Authentication success for user:" + username);
        }
        // When the domain's STOREADPASSWORD flag is 1, every successful bind hands the password to
        // UserCreationUtil.migrateUserPassword for this user.
        if ("true".equalsIgnoreCase(storeADPassword)) {
            UserCreationUtil.migrateUserPassword(dbConnection, username, credentials);
        }
        // The stored or directory spelling of the name becomes the login name that authenticate's
        // role query uses.
        loginUserName.set(details.get("username"));
        return true;
    }

    /**
     * Gives an existing user a random API key when the APIKEY column is null. An existing key is
     * kept, an unknown name changes nothing, and failures are printed, not thrown.
     */
    public void insertAPIKey(Connection dbConnection, String username) throws Exception {
        PreparedStatement statement = null;
        ResultSet rs = null;
        String APIKey = null;
        try {
            statement = dbConnection.prepareStatement(
                    "select APIKEY from AM_UserPasswordTable where UPPER(USERNAME)=?");
            statement.setString(1, username.toUpperCase());
            rs = statement.executeQuery();
            if (rs.next()) {
                APIKey=rs.getString("APIKEY");
                // Only a null key is replaced; an empty string is kept as it is.
                if(APIKey==null){
                    APIKey = AMSecurityUtil.getRandomHexString(32);
                    try{
                        closePreparedStatement(statement);
                        String query = "UPDATE AM_UserPasswordTable SET APIKEY=" + DBQueryUtil.encode("?") + " WHERE UPPER(USERNAME)=?";
                        statement = dbConnection.prepareStatement(query);
                        statement.setString(1, APIKey);
                        statement.setString(2, username.toUpperCase());
                        statement.executeUpdate();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResultSet(rs);
            closePreparedStatement(statement);
        }
    }

    /**
     * Creates a local account for a directory user and maps it to the domain. It returns the new
     * or existing user id as a string, or "0" when the license limit is reached or an insert
     * fails. An exact-case name that already exists gets only a new domain mapping.
     */
    private String createADUser(Connection dbConnection, String newADUserName, String domainID, String dn, String role,int delegatedAdmin, boolean isAdminServer, String email) {
        ResultSet maxSet = null;
        Statement statement = null;
        PreparedStatement ps = null;
        PreparedStatement domainMap = null;
        PreparedStatement userRole = null;
        PreparedStatement domainUserMap = null;

        int maxId = 0;
        int count = 0;
        try {
            statement = dbConnection.createStatement();
            if (isAdminServer) {
                // The union returns two rows, labelled by name: the next id (highest USERID plus
                // one) and the user count excluding the two internal accounts. For example, ids 1,
                // 2 and 5 give a next id of 6. Outside the admin server, only ids below 10000000
                // count toward the next id.
                maxSet = statement.executeQuery("select max(USERID)+1 as value , 'tableid' as name from AM_UserPasswordTable union select  count(*) as value, 'count' as name from AM_UserPasswordTable where USERNAME not in ('reportadmin','systemadmin_enterprise')");
            } else {
                maxSet = statement.executeQuery("select max(USERID)+1 as value , 'tableid' as name from AM_UserPasswordTable WHERE USERID < 10000000 union select  count(*) as value, 'count' as name \tfrom AM_UserPasswordTable where USERNAME not in ('reportadmin','systemadmin_enterprise')");
            }

            // The rows are told apart by their name label, because the union does not guarantee
            // row order.
            while (maxSet.next()) {
                String name = maxSet.getString("name");
                if ("tableid".equalsIgnoreCase(name)) {
                    maxId = maxSet.getInt("value");
                } else {
                    count = maxSet.getInt("value");
                }
            }
            // The limit comes from the am.permitted.Users system property, and -1 means no limit.
            // With a limit of 5 and a count of 5, no account is created and "0" is returned.
            int userCount = Integer.parseInt(System.getProperty("am.permitted.Users"));
            if (userCount != -1 && count >= userCount) {
                container.getLogger().error("License is permitted for only " + userCount + " users");
                return "0";
            }
            ResultSet rs = null;
            PreparedStatement existingUser = null;
            try {
                // Exact-case match, unlike the earlier case-insensitive check in adAuthenticate.
                existingUser = dbConnection.prepareStatement("select USERID from AM_UserPasswordTable where USERNAME=?");
                existingUser.setString(1, newADUserName);
                rs = existingUser.executeQuery();
                if (rs.next()) {
                    String userid = rs.getString("USERID");
                    domainMap = dbConnection.prepareStatement("INSERT INTO AM_DOMAINUSER_MAPPER (USERID,DOMAINID) VALUES (?,?)");
                    domainMap.setLong(1, Long.valueOf(userid));
                    domainMap.setLong(2, Long.valueOf(domainID));
                    domainMap.execute();
                    return userid;
                }
                // The new id is maxId from the count query. The email is escaped through
                // DBQueryUtil before it is bound.
                ps = dbConnection.prepareStatement("INSERT INTO AM_UserPasswordTable (USERID,USERNAME,RESTRICTEDADMIN,EMAILID) values (?,?,?,?)");
                ps.setLong(1, maxId);
                ps.setString(2, newADUserName);
                ps.setInt(3, delegatedAdmin);
                ps.setString(4, DBQueryUtil.addEscapeSequence(email));
                ps.execute();
                // Admin roles get a second row for USERS in the same batch, matching the ADMIN
                // plus USERS pairing that authenticate builds for local logins.
                userRole = dbConnection.prepareStatement("INSERT INTO AM_UserGroupTable VALUES (?,?)");
                userRole.setString(1, newADUserName);
                userRole.setString(2, role);
                userRole.addBatch();
                if (UserCreationUtil.ROLES.ADMIN.toString().equals(role) || UserCreationUtil.ROLES.ENTERPRISEADMIN.toString().equals(role)) {
                    userRole.setString(1, newADUserName);
                    userRole.setString(2, UserCreationUtil.ROLES.USERS.toString());
                    userRole.addBatch();
                }
                userRole.executeBatch();
                // The mapping row also stores the DN, so later logins bind with it instead of
                // name@domain.
                domainUserMap = dbConnection.prepareStatement("INSERT INTO AM_DOMAINUSER_MAPPER VALUES (?,?,?)");
                domainUserMap.setLong(1, maxId);
                domainUserMap.setLong(2, Long.valueOf(domainID));
                domainUserMap.setString(3, dn);
                domainUserMap.execute();
                // After the rows exist, the user mapping, API key and TOTP setup are created for
                // the new id.
                DBUtil.updateUserMapping(newADUserName, String.valueOf(maxId));
                insertAPIKey(dbConnection, newADUserName);
                APMMultiFactorAuthUtil.handleNewUserTOTP((long) maxId);
            } catch (Exception ex) {
                ex.printStackTrace();
                return "0";
            } finally {
                closeResultSet(rs);
                closePreparedStatement(existingUser);
                closePreparedStatement(domainMap);
                closePreparedStatement(userRole);
                closePreparedStatement(domainUserMap);
                closePreparedStatement(ps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSet(maxSet);
            closeStatement(statement);
        }
        // Reached after a successful creation. It returns the new id.
        return String.valueOf(maxId);
    }

    /**
     * Returns the HAIDs mapped to the group that the user does not own yet, as strings. On failure
     * it returns the ones read so far, possibly none.
     */
    private ArrayList<String> getGrouphaids(Connection dbConnection, String groupid, String userID) {
        ResultSet groupMgs = null;
        Statement insertStmt = null;
        ArrayList<String> haids = new ArrayList<String>();
        try {
            insertStmt = dbConnection.createStatement();
            // The ids are parsed to Long before they are concatenated, so a non-numeric id throws
            // and gives an empty list.
            groupMgs = insertStmt.executeQuery("select AM_USERGROUP_MAPPING.HAID from AM_USERGROUP_MAPPING where AM_USERGROUP_MAPPING.GROUPID=" + Long.valueOf(groupid) + " and HAID not in (select HAID from AM_HOLISTICAPPLICATION_OWNERS where OWNERID=" + Long.valueOf(userID) + ")");
            while (groupMgs.next()) {
                haids.add(groupMgs.getString("HAID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSet(groupMgs);
            closeStatement(insertStmt);
        }
        return haids;
    }

    /**
     * Binds to the directory with the user's own password and returns the open context, or null on
     * failure. A refused password sets isAuthenticationFailure, which authenticate reads to decide
     * against the local-password fallback.
     */
    private DirContext authenticateADUser(HashMap details) {
        DirContext ctxGC = null;
        String newUser = "";
        String username = "";
        String host = "";
        try {
            String userprimaryAttribute = (String) details.get("usersamName");
            // The configuration file is read only when the map does not already hold the user
            // attribute name.
            if (userprimaryAttribute == null) {
                loadPropertiesFile(details);
                userprimaryAttribute = (String) details.get("usersamName");
            }
            username = (String) details.get("username");
            String password = (String) details.get("credentials");
            String domain = (String) details.get("domianName");
            host = (String) details.get("dnsHost");
            newUser = (String) details.get("addNewUser");
            int port = Integer.valueOf((String) details.get("port")).intValue();
            String distinguishedName = (String) details.get("dn");
            String server = (String) details.get("server");
            String sslenabled = (String) details.get("sslenabled");
            // Without a stored DN, the bind principal is name@domain. For example, user ann in
            // domain D binds as ann@D.
            if (distinguishedName == null || "".equals(distinguishedName)) {
                distinguishedName = username + "@" + domain;
            }
            // For a first login against an LDAP server, the typed name itself is used as the bind
            // principal.
            if ("true".equalsIgnoreCase(newUser) && ("ldap".equalsIgnoreCase(server))) {
                distinguishedName = username;
            }
            Hashtable environment = new Hashtable();
            // The host and port come from the domain controller row. The SSL flag switches the
            // scheme to ldaps and installs the socket factory named below.
            String ldapurl = "ldap://" + host + ":" + port;
            if ("true".equalsIgnoreCase(sslenabled)) {
                ldapurl = "ldaps://" + host + ":" + port;
                environment.put("java.naming.ldap.factory.socket", "com.adventnet.appmanager.util.DummySSLSocketFactory");
            }
            environment.put("java.naming.provider.url", ldapurl);
            environment.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            environment.put("java.naming.security.authentication", "simple");
            environment.put("java.naming.security.principal", distinguishedName);
            // The environment is logged before the credentials entry is added, so the password is
            // not part of that log line.
            container.getLogger().error("AMAuthenticatorRealm:environment:" + environment);
            environment.put("java.naming.security.credentials", password);
            // Creating the InitialLdapContext performs the simple bind, so a wrong password fails
            // here with an AuthenticationException.
            ctxGC = new InitialLdapContext(environment, null);
        } catch (AuthenticationException auth) {
            // Only an explicit refusal from the server sets the flag. Other failures, such as a
            // connection error, leave it false so that a local fallback can still run.
            isAuthenticationFailure.set(true);
            auth.printStackTrace();
        } catch (Exception ex) {
            container.getLogger().error("AMAuthenticatorRealm: Authentication failed for AD/LDAP user " + username + " host:" + host + " Is New User: " + newUser + " Message:" + ex.toString());
            ex.printStackTrace();
        }
        return ctxGC;
    }

    /**
     * Shared by all threads and realm instances. ldapSearchContext replaces it whenever the
     * configuration gives a user primary attribute, and it is then used in user filters.
     */
    private static String attributeForUser = "sAMAccountName";
    // the login of this thread: its user name and whether the directory refused its credentials
    private static final ThreadLocal<String> loginUserName = ThreadLocal.withInitial(() -> "");
    private static final ThreadLocal<Boolean> isAuthenticationFailure = ThreadLocal.withInitial(() -> false);

    /**
     * Searches the directory either for the user's entry or for groups, depending on the
     * importdata value in details. It requests the configured group, user, email and member-of
     * attributes. It returns the result enumeration, or null when the search throws a
     * NamingException.
     */
    private NamingEnumeration ldapSearchContext(DirContext context, HashMap details) {
        String username = (String) details.get("username");
        String email = (String) details.get("userEmail");
        String userprimaryAttribute = (String) details.get("usersamName");
        String server = (String) details.get("server");
        String searchBase = (String) details.get("searchBase");
        String newUser = (String) details.get("addNewUser");
        String groupPrimaryAttribute = (String) details.get("groupsamName");
        String grouptokenAttribute = (String) details.get("groupTokenId");
        String domainName = (String) details.get("domianName");

        ArrayList atts = new ArrayList();

        // The member-of setting can list several attributes separated by semicolons, and each one
        // is requested.
        String[] memberOf = details.get("userMemberOf") != null ? ((String) details.get("userMemberOf")).split(";") : new String[0];
        String groupid = (String) details.get("userGroupid");
        atts.add(grouptokenAttribute);
        atts.add(groupPrimaryAttribute);
        atts.add(groupid);
        atts.add(userprimaryAttribute);
        atts.add(email);
        for (String member : memberOf) {
            atts.add(member);
        }
        String[] returnedAtts = (String[]) atts.toArray(new String[atts.size()]);

        SearchControls searchCtls = new SearchControls();
        // Subtree scope searches below the search base at any depth.
        searchCtls.setReturningAttributes(returnedAtts);
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        StringBuilder searchFilt = new StringBuilder();

        // Group mode. For example, a group class "group" and a filter of "(CN=Ops)" give
        // "(&(|(objectClass=group))(|(CN=Ops)))". A category or class that is not configured adds
        // nothing.
        if ("usergroup".equalsIgnoreCase((String) details.get("importdata"))) {
            searchFilt.append("(&(|");
            searchFilt.append(objectAttributes("objectCategory", (String) details.get("groupobjectCategory")));
            searchFilt.append(objectAttributes("objectClass", (String) details.get("groupobjectClass")));
            searchFilt.append(")");
            String groupFilter = (String) details.get("groupFilterParam");
            // Without a group filter, the search matches every group of the configured classes.
            // The primary-group token search relies on this.
            if (groupFilter != null && groupFilter.trim().length() > 2) {
                searchFilt.append("(|").append((String) details.get("groupFilterParam")).append(")");
            }
            searchFilt.append(")");
        } else {
            // User mode. For example, classes "user;person", attribute sAMAccountName and name ann
            // give "(&(|(objectClass=user)(objectClass=person))(sAMAccountName=ann))".
            searchFilt.append("(&(|");
            searchFilt.append(objectAttributes("objectCategory", (String) details.get("userobjectCategory")));
            searchFilt.append(objectAttributes("objectClass", (String) details.get("userobjectClass")));
            searchFilt.append(")");
            if (userprimaryAttribute != null) {
                attributeForUser = userprimaryAttribute;
            }
            // For a first LDAP login, the filter keeps only the class terms, and the typed name
            // becomes the search base, so the entry is found under that name.
            if ("true".equalsIgnoreCase(newUser) && ("ldap".equals(server))) {
                searchFilt.append(")");
                searchBase = username;
            } else {
                searchFilt.append("(").append(attributeForUser).append("=").append(username).append("))");
            }
        }
        try {
            container.getLogger().error("AMAuthenticator: Search Context: Domain:" + domainName + " username:" + username + " searchBase:" + searchBase + " searchFilt:" + searchFilt);
            // The search base is the domain's default naming context unless it was replaced above.
            // The userSearchBase from the configuration file is not used here.
            return context.search(searchBase, searchFilt.toString(), searchCtls);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the details map with attribute and class names from LdapConfiguration.conf, read with
     * the server prefix ("ad" or "ldap"). Missing keys are stored as null, and a failure leaves
     * the map partly filled.
     */
    private static HashMap loadPropertiesFile(HashMap paramMap) {
        Properties prop;
        try {
            String server = (String) paramMap.get("server");
            // The file is read again on every call; nothing is cached between logins.
            prop = getConfigFile("LdapConfiguration.conf");
            paramMap.put("userSearchBase", prop.getProperty(server + ".user.searchBase"));
            paramMap.put("groupSearchBase", prop.getProperty(server + ".group.searchBase"));
            paramMap.put("usersamName", prop.getProperty(server + ".user.primaryAttribute"));
            paramMap.put("groupsamName", prop.getProperty(server + ".group.primaryAttribute"));
            paramMap.put("userobjectCategory", prop.getProperty(server + ".user.objectCategory"));
            paramMap.put("userobjectClass", prop.getProperty(server + ".user.objectClass"));
            paramMap.put("groupobjectCategory", prop.getProperty(server + ".group.objectCategory"));
            paramMap.put("groupobjectClass", prop.getProperty(server + ".group.objectClass"));
            paramMap.put("groupMember", prop.getProperty(server + ".group.memberAttribute"));
            paramMap.put("groupTokenId", prop.getProperty(server + ".group.groupTokenAttribute"));
            paramMap.put("groupMemberOf", prop.getProperty(server + ".group.memberofAttribute"));
            paramMap.put("userMemberOf", prop.getProperty(server + ".user.memberofAttribute"));
            paramMap.put("userGroupid", prop.getProperty(server + ".user.groupidAttribute"));
            paramMap.put("userEmail", prop.getProperty(server + ".user.emailAttribute"));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return paramMap;
    }

    /**
     * Loads a file from a conf directory that sits beside the process working directory. It
     * returns an empty Properties object when the file cannot be read, so every later lookup gives
     * null.
     */
    private static Properties getConfigFile(String filename) {
        String temp = new File(".").getAbsolutePath();
        // The absolute path of "." ends in "/." (two characters), which are cut off. A working
        // directory /opt/app/bin gives /opt/app/bin/../conf/LdapConfiguration.conf.
        String nmshome = temp.substring(0, temp.length() - 2);
        String confFile = nmshome + File.separator + ".." + File.separator + "conf" + File.separator + filename;
        Properties prop = new Properties();
        // try-with-resources closes the stream even when load throws.
        try (FileInputStream in = new FileInputStream(new File(confFile))) {
            prop.load(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }

    /**
     * Builds one "(attr=value)" term, or an empty string when the attribute is null or blank.
     */
    private static String searchParams(String attr, String searchtext) {
        StringBuilder searchFilter = new StringBuilder();
        try {
            if (attr == null || attr.trim().length() <= 0) {
                return "";
            }
            searchFilter.append("(").append(attr).append("=").append(searchtext).append(")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return searchFilter.toString();
    }

    /**
     * Turns a semicolon-separated value list into one equality term per value. For example,
     * "user;person" gives "(objectClass=user)(objectClass=person)". Null or blank values give "".
     */
    private static String objectAttributes(String obj, String values) {
        StringBuilder objectclass = new StringBuilder();
        try {
            if (values != null && values.trim().length() > 0) {
                String[] objectValues = values.split(";");
                for (String value : objectValues) {
                    objectclass.append(searchParams(obj, value));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return objectclass.toString();
    }

    /**
     * Checks the password against the hash stored in the user table and returns true on a match.
     * The stored spelling of the name goes into loginUserName, and on success outdated hashes are
     * migrated. Any exception gives false.
     */
    private boolean validateCredentials(Connection dbConnection, String username, String credentials, Boolean isADAccount) {
        boolean validated = false;
        String dbCredentials = null;
        String passwordAlgorithm = null;
        String passwordSalt = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer queryDetails = new StringBuffer();
            queryDetails.append("SELECT USERNAME,PASSWORD,ALGORITHM,").append(DBQueryUtil.decodeToString("SALT")).append(" AS SALT FROM AM_UserPasswordTable WHERE UPPER(USERNAME)=?");
            // Local logins exclude every account that has a domain mapping. Directory fallbacks
            // pass true and include those accounts.
            if (!isADAccount) {
                queryDetails.append(" AND AM_UserPasswordTable.USERID NOT IN (SELECT USERID FROM AM_DOMAINUSER_MAPPER)");
            }
            ps = dbConnection.prepareStatement(queryDetails.toString());
            ps.setString(1, username.toUpperCase());
            rs = ps.executeQuery();
            if (rs.next()) {
                // Only a matching row changes loginUserName, and the stored spelling replaces the
                // typed one.
                loginUserName.set(rs.getString(1));
                dbCredentials = rs.getString(2);
                passwordAlgorithm = rs.getString(3);
                // Bcrypt hashes carry their own salt, so the SALT column is read only for other
                // algorithms.
                if (!"bcrypt".equalsIgnoreCase(passwordAlgorithm)) {
                    passwordSalt = rs.getString(4);
                }
            }
            // When SecurityUtil.isValid rejects the stored value, the supplied password is still
            // run through the realm's credential handler before false is returned, so a missing or
            // empty hash still costs a hash computation.
            if (!SecurityUtil.isValid(dbCredentials)) {
                getCredentialHandler().mutate(credentials);
                return validated;
            }
            dbCredentials = dbCredentials.trim();
            // DefaultAuthenticationUtil compares the password with the trimmed stored hash, using
            // the salt and algorithm read from the row.
            validated=DefaultAuthenticationUtil.validateUserPassword(credentials, dbCredentials, passwordSalt, passwordAlgorithm);
            // Rewrites the stored hash only after a successful check and only when
            // UserCreationUtil reports that the algorithm needs migration.
            if(validated &&  UserCreationUtil.isPasswordMigrationNeeded(passwordAlgorithm)) {
                UserCreationUtil.migrateUserPassword(dbConnection, loginUserName.get(), credentials);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
        return validated;
    }

    /**
     * Authenticates the two built-in accounts without the user tables. reportadmin must match the
     * password from DBQueryUtil exactly and gets the REPORTER role. systemadmin_enterprise must
     * pass EnterpriseUtil.authenticateKey and gets ENTERPRISEADMIN. It returns an internal
     * principal with no user id, or null.
     */
    private APMUserPrincipal validateInternalUsers(Connection dbConnection, String username, String credentials) {
        try {
            String reportAdminPassword;
            boolean isValidServerKey = false;
            String ServerRole = null;
            // The default branch is not reached from authenticate, which calls this method only
            // for the two names.
            switch (username) {
                case "reportadmin":
                    reportAdminPassword = DBQueryUtil.getReportAdminPassword();
                    // A null stored password never matches.
                    if (reportAdminPassword != null && reportAdminPassword.equals(credentials)) {
                        isValidServerKey = true;
                        ServerRole = "REPORTER";
                    }
                    break;
                case "systemadmin_enterprise":
                    // The role is set before the key check but is used only when the key is valid.
                    isValidServerKey = EnterpriseUtil.authenticateKey(credentials, false);
                    ServerRole = UserCreationUtil.ROLES.ENTERPRISEADMIN.toString();
                    break;
                default:
                    container.getLogger().error("AMAuthenticatorRealm  :: validateInternalUsers() :: Invalid Internal Username: " + username);
                    break;
            }
            // The principal is flagged as internal and carries a one-element role list.
            if (isValidServerKey) {
                APMUserPrincipal customUserPrincipal = new APMUserPrincipal(username, credentials, new ArrayList<>(Arrays.asList(new String[]{ServerRole})),null);
                customUserPrincipal.setInternalUser(true);
                return customUserPrincipal;
            } else {
                container.getLogger().error("AMAuthenticatorRealm :: validateInternalUsers() :: Authentication failure for " + username + " username");
            }
        } catch (Exception ex) {
            container.getLogger().error("AMAuthenticatorRealm :: validateInternalUsers() :: Exception occured while validating for " + username + " username");
            ex.printStackTrace();

        }
        return null;
    }

    /**
     * Returns false only when business hours are enabled globally, the user is not the super
     * admin, the user has a business-hours mapping and the check reports the current time as
     * outside it. Any exception while checking gives true.
     */
    private boolean validateBusinessHours(Connection dbConnection, String userName) {
        boolean toReturn = true;
        // With the feature off or for the super admin, the user is let through without a query and
        // the cache is not touched.
        if (DBUtil.getGlobalConfigValueasBoolean("am.admin.usermgmt.businessHours.enabled") && !DBUtil.isSuperAdmin(userName)) { // No I18N
            ResultSet rs = null;
            PreparedStatement ps = null;
            String query = "SELECT BH.BUSINESSHOURSID, BH.BUSINESSHOURSTYPE FROM AM_USER_BUSINESSHOURSMAPPER BH JOIN AM_UserPasswordTable UP ON UP.USERID=BH.USERID WHERE UPPER(UP.USERNAME)=?"; // NO I18N
            try {
                ps = dbConnection.prepareStatement(query); // No I18N
                ps.setString(1, userName.toUpperCase());
                rs = ps.executeQuery();
                // Only the first mapping row is used. A user without a mapping passes and is
                // removed from the business-hours cache.
                if (rs.next()) {
                    Long businessHoursId = rs.getLong("BUSINESSHOURSID");
                    int businessHoursType = rs.getInt("BUSINESSHOURSTYPE");
                    Class businessHours = Class.forName("com.adventnet.appmanager.fault.AMThresholdApplier");// No I18N
                    // The check class is loaded by name and its checkforBussinessHour method is
                    // called through jOOR with the mapping id and type.
                    toReturn = (Boolean) Reflect.on(businessHours).call("checkforBussinessHour", new Object[]{businessHoursId, businessHoursType}).get();// No I18N
                    // A pass removes the name from UserUtil's business-hours cache, and a refusal
                    // adds it.
                    if (toReturn) {
                        UserUtil.removeUserFromBusinessHoursCache(userName);
                    } else {
                        UserUtil.addUserToBusinessHoursCache(userName);
                        container.getLogger().error("AMAuthenticatorRealm : User tried to Login other than the configured Business Hours for username: " + userName + " :: Associated Business Hours Id: " + businessHoursId + " :: Business Hours Type: " + businessHoursType);// No I18N
                    }
                } else {
                    UserUtil.removeUserFromBusinessHoursCache(userName);
                }
            } catch (Exception e) {
                // A failed query or reflective call is printed, and the login is allowed.
                e.printStackTrace();
            } finally {
                closeResultSet(rs);
                closePreparedStatement(ps);
            }

        }
        return toReturn;
    }

    /**
     * Reaches Tomcat's Server through the first registered MBeanServer, then looks up
     * dataSourceName in its global naming context and opens a connection. It returns null when any
     * step throws, including when no MBeanServer exists.
     */
    protected Connection openDBConnection() {
        try {
                MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
                // Catalina:type=Server is the MBean under which Tomcat registers its Server. Its
                // managedResource attribute is the Server object itself.
                ObjectName name = new ObjectName("Catalina", "type", "Server");
                Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
                Context context = server.getGlobalNamingContext();
                // The name is resolved in the server-wide naming context, not a web application's
                // context.
                DataSource dataSource = (DataSource) context.lookup(dataSourceName);
                return dataSource.getConnection();
        } catch (Exception e) {
            container.getLogger().error("AMAuthenticatorRealm :: openConnection() :: Exception occured while opening the DB Connection. Error Message: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null-safe. A failed close is logged and printed, not thrown.
     */
    protected void closeDBConnection(Connection dbConnection) {
        try {
            if (dbConnection == null) {
                return;
            }
            dbConnection.close();
        } catch (SQLException e) {
            container.getLogger().error("AMAuthenticator : closeConnection() :: Exception occured during while closing DB Connection. Error Message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null-safe close. Failures are printed, not thrown, so the helper can run in finally blocks
     * without replacing an earlier exception.
     */
    public void closePreparedStatement(PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null-safe close for plain statements. Failures are printed, not thrown.
     */
    public void closeStatement(Statement st) {
        try {
            if (st != null) {
                st.close();
                st = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null-safe close for result sets. Failures are printed, not thrown.
     */
    public void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
