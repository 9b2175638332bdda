/*
 * Wraps a Tomcat GenericPrincipal to also carry a numeric user id and seven login-mode flags. The
 * id is fixed by the constructor, while each flag starts false and is set afterwards through its
 * setter. getDetailsToPrint turns the name, the roles and part of this state into one line of
 * text.
 */
package com.calvodex.appmanager.tomcat.principal;

import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;

public class APMUserPrincipal extends GenericPrincipal{

    private static final long serialVersionUID = 1L;
    /**
     * Only the constructor assigns this, and there is no setter; as a Long it can be null when the
     * caller passes null.
     */
    private Long userId;
    
    /**
     * The flags are plain fields with no rules between them, so any mix of true and false values
     * can be set.
     */
    private boolean isTFALogin = false;
    private boolean isInternalUser = false;
    private boolean isPlugin = false;
    private boolean isADAuth = false;
    private boolean isSAMLLogin = false;
    private boolean isPasswordUpdateRequired = false;
    private boolean isPasswordExpired = false;
    
    public Long getUserId() {
        return this.userId;
    }


    /**
     * The name, password and roles go to GenericPrincipal, and the role checks of the parent class
     * work on them.
     */
    public APMUserPrincipal(String name, String password, List<String> roles, Long user_id) {
        super(name, password, roles);
        this.userId = user_id;
    }


    public boolean isTFALogin()
    {
        return isTFALogin;
    }


    public void setTFALogin(boolean isTFALogin)
    {
        this.isTFALogin = isTFALogin;
    }


    public boolean isInternalUser()
    {
        return isInternalUser;
    }


    public void setInternalUser(boolean isInternalUser)
    {
        this.isInternalUser = isInternalUser;
    }


    public boolean isPlugin()
    {
        return isPlugin;
    }


    public void setPlugin(boolean isPlugin)
    {
        this.isPlugin = isPlugin;
    }


    public boolean isADAuth()
    {
        return isADAuth;
    }


    public void setADAuth(boolean isADAuth)
    {
        this.isADAuth = isADAuth;
    }


    public boolean isSAMLLogin()
    {
        return isSAMLLogin;
    }


    public void setSAMLLogin(boolean isSAMLLogin)
    {
        this.isSAMLLogin = isSAMLLogin;
    }
    
    public boolean isPasswordUpdateRequired()
    {
        return isPasswordUpdateRequired;
    }


    public void setPasswordUpdateRequired(boolean isPasswordUpdateRequired)
    {
        this.isPasswordUpdateRequired = isPasswordUpdateRequired;
    }

    public boolean isPasswordExpired()
    {
        return isPasswordExpired;
    }

    public void setPasswordExpired(boolean isPasswordExpired)
    {
        this.isPasswordExpired = isPasswordExpired;
    }

    /**
     * Uses the name and roles fields inherited from GenericPrincipal; for example, name bob with
     * roles admin and user gives "APMUserPrincipal - User Name : 'bob', Roles : [admin,user],
     * userId:5, isPlugin:false, ..." and then the other flags.
     */
    public String getDetailsToPrint() {

        StringBuilder sb = new StringBuilder("APMUserPrincipal - User Name : '");
        sb.append(name).append("', Roles : [");
        for (int i = 0; i < roles.length; i++) {
            sb.append(roles[i]);
            // The comma goes only between entries, so a single role prints with no comma and an
            // empty array prints as "[]".
            if (i != roles.length - 1) {
                sb.append(",");
            }
        }
        // The SAML and password flags are not part of this text.
        sb.append( "], userId:"+userId+", isPlugin:"+isPlugin+", isInternalUser:"+isInternalUser+", isADAuth:"+isADAuth+", isTFALogin:"+isTFALogin);
        
        return sb.toString();
    }


}
