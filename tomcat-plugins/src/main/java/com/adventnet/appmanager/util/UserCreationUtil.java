package com.adventnet.appmanager.util;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Roles of the Applications Manager users and the move of stored passwords to bcrypt.
 */
public class UserCreationUtil
{
	public enum ROLES
	{
		ADMIN, ENTERPRISEADMIN, DELEGATEDADMIN, OPERATOR, USERS
	}

	/** Passwords kept with an older salted hash are moved to bcrypt at their next login. */
	public static boolean isPasswordMigrationNeeded(String passwordAlgorithm)
	{
		// A null or any other algorithm name counts as needing migration. Case is ignored.
		return !"bcrypt".equalsIgnoreCase(passwordAlgorithm);
	}

	public static void migrateUserPassword(Connection dbConnection, String userName, String password)
	{
		// SALT is cleared because a bcrypt hash carries its own salt. Every row whose name differs
		// only in case is updated. On failure the exception is only printed and the old hash
		// stays.
		try (PreparedStatement ps = dbConnection.prepareStatement("UPDATE AM_UserPasswordTable SET PASSWORD=?, ALGORITHM='bcrypt', SALT=NULL WHERE UPPER(USERNAME)=?"))
		{
			ps.setString(1, BCrypt.hashpw(password, BCrypt.gensalt()));
			ps.setString(2, userName.toUpperCase());
			ps.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
