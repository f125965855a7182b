/*
 * Declares the data access for users and the rows around them: backup users, user roles, tokens,
 * attributes and preferences, licenses and user records. Lookups take names, groups and machine
 * names as plain Strings, and changes go through either a UserBean or a map of columns.
 * Implementations decide what each int result means.
 */
package com.velnevia;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes users, backup users, user roles and licenses.
 */
public interface UserDao {

    public UserBean getUserByName2(String userNameIN);

    public List<UserBean> getAllUsers2(String searchString);

    public int addUser2(UserBean user);

    public int deleteUser2(String userNameIN);

    /**
     * The password-changed flag travels apart from the bean because UserBean has no field that
     * records whether its password was edited.
     */
    public int updateUser2(UserBean user, boolean passwordChanged);

    /**
     * Takes a loose map, unlike updateUser2, so the keys a caller puts in must match what the
     * implementation reads.
     */
    public int updateUserDisplay(Map<String, Object> param);

    public String findUserToken(String userName, String userGroup, String passPhrase);

    public String getUserToken(String userName, String userGroup, String passPhrase, String pipelineId);

    public int updateUserAttributes(Map<String, Object> attrMap, String userName);

    public Map<String, Object> getUserRole(String name, String group);

    public int deleteUserRole(String name, String group);

    public UserBean getUserByRole(String user_role, String user_roleName);

    /**
     * Takes all the names as one String, the same shape that RoleDao's getRolesByNames splits on
     * commas.
     */
    public List<Map<String, Object>> getUsersByNames(String users);

    public List<Map<String, Object>> getAdmins();

    public List<Map<String, Object>> getUserRoleList();

    public int deleteBackupUser(String userNameIN);

    public Map<String, Object> getUserRoleDetails(String user_role, String user_roleName);

    public int addLicense(LicenseBean license);

    public LicenseBean getLicenseByMachine(String machineName);

    public int updateLicense(Map<String, Object> license);

    public LicenseBean getPrimaryLicense();

    public int updateLicenseStatus(String machineName, String status);

    public int updateLicenseFile(Map<String, Object> license);

    public int updateLicenseToken(String token);

    public List<LicenseBean> getActiveLicenses();

    /**
     * Also takes its names as a single String rather than a list.
     */
    public int deactivateUsersExcept(String users);

    /**
     * Returns an int, not a boolean, so callers compare the number themselves.
     */
    public int userExists(String userName);

    public int updateUserProfile(Map<String, Object> user);

    public int updateUserPreferences(Map<String, Object> params);

    public List<Map<String, Object>> getUserRecords();

    public int addUserRecord(Map<String, Object> userRecord);
}
