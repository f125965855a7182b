/*
 * Tests for the user DAO against the database: adding, finding, updating and deleting users,
 * profiles and preferences under the user access setting, admins and department-specific role
 * tables, licenses, tokens from a token service, widget privileges and the messages built by
 * ServiceException. Tests change entries of AppConfig.allConfiguration, and restoreSettings puts
 * the user access mode and token service URL back after every test so later tests see the default
 * values. The DAO is created for the Default department; a second DAO for "Sales" is used to show
 * that lookups and role deletions are scoped to their department.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UserDaoTest extends TestSupport {
    final UserDao users = DaoFactory.getUserDao(AppConfig.DATABASE, D, D);

    @AfterEach
    void restoreSettings() {
        // Tests below switch these entries; restoring them keeps later tests from inheriting a
        // Secure mode or a dead token URL.
        AppConfig.allConfiguration.put("security-user_access", "Editable");
        AppConfig.allConfiguration.put("token_service-url", "http://127.0.0.1:8099/tokens");
    }

    static UserBean bean(String name, String status) {
        UserBean user = new UserBean();
        user.setUserName(name);
        user.setDepartment(D);
        user.setStatus(status);
        user.setEmail(name + "@velnevia.test");
        user.setPassword("secret");
        return user;
    }

    /**
     * Reads one column of a user's row as text for direct checks of what the DAO wrote.
     */
    String column(String column, String user) {
        return jdbc.queryForObject("select " + column + " from ai_user where userName=?", String.class, user);
    }

    @Test
    void usersAreAddedFoundUpdatedAndDeleted() throws Exception {
        int id = users.addUser2(bean("ann", "Active"));
        users.addUser2(bean("old", "InActive"));
        assertEquals(id, users.getUserByName2("ann").getId());
        // A DAO for the Sales department does not see ann, who was added under Default.
        assertNull(DaoFactory.getUserDao(AppConfig.DATABASE, D, "Sales").getUserByName2("ann"));
        // Two users were added but only the Active one counts, giving 1.
        assertEquals(1, ((UserDaoImpl) users).getUsersCount2());
        UserBean ann = users.getUserByName2("ann");
        ann.setFirstName("Ann");
        ann.setPassword("changed");
        // Updating with false leaves the stored password as it was, so it still reads "secret"
        // while the first name changes.
        assertEquals(1, users.updateUser2(ann, false));
        assertEquals(List.of("Ann", "secret"), List.of(column("firstName", "ann"), column("password", "ann")));
        users.updateUser2(ann, true);
        assertEquals("changed", column("password", "ann"));
        assertEquals(1, users.updateUserDisplay(new HashMap<>(Map.of("userName", "ann", "showname", "Y", "showimage", "N"))));
        assertEquals("Y", column("showname", "ann"));
        assertEquals(List.of(1, 0), List.of(users.userExists("ann"), users.userExists("nobody")));
        jdbc.update("insert into ai_user(userName,department,status) values('sam','Sales','Active')");
        // Of the four names only ann comes back: old is InActive, nobody has no row and sam
        // belongs to Sales.
        assertEquals(List.of(Map.of("name", "ann", "email", "ann@velnevia.test")), users.getUsersByNames("ann,old,nobody,sam"));
        assertEquals(1, users.deleteUser2("old"));
        // After old is deleted, ann and sam remain besides the excluded name, so 2 rows are
        // deactivated across both departments.
        assertEquals(2, users.deactivateUsersExcept("bob"));
        assertEquals("InActive", column("status", "ann"));
    }

    @Test
    void profilesFollowTheUserAccessSetting() throws Exception {
        users.addUser2(bean("ann", "Active"));
        // The bean is turned into a map so profile keys sit next to the user fields.
        Map<String, Object> profile = new HashMap<>(new org.codehaus.jackson.map.ObjectMapper().convertValue(bean("ann", "Active"), Map.class));
        profile.putAll(Map.of("deptcode", D, "requestOption", 2, "managerUserId", "boss", "landing_page", "home"));
        assertEquals(1, users.updateUserProfile(profile));
        assertEquals(List.of("2", "boss"), List.of(column("requestOption", "ann"), column("managerUserId", "ann")));
        AppConfig.allConfiguration.put("security-user_access", "Secure");
        profile.putAll(Map.of("requestOption", 0, "managerUserId", "chief"));
        assertEquals(1, users.updateUserProfile(profile));
        // Under Secure access the request option stays 2 while the manager still changes, so only
        // some fields are locked.
        assertEquals(List.of("2", "chief"), List.of(column("requestOption", "ann"), column("managerUserId", "ann")));
        Map<String, Object> preferences = new HashMap<>(Map.of("username", "ann", "default_dashboard", "d1", "landing_page", "dash",
                "locale", "fr", "timezone", "Europe/Paris", "notification", "on"));
        assertEquals(1, users.updateUserPreferences(preferences));
        assertEquals(List.of("fr", "dash"), List.of(column("locale", "ann"), column("landing_page", "ann")));
    }

    @Test
    void adminsRolesAndBackupUsers() throws Exception {
        UserBean root = bean("root", "Active");
        root.setAdminOption(2);
        users.addUser2(root);
        jdbc.update("insert into ai_role(name,adminOption,department) values('chiefs',2,'Default')");
        // Users with admin option 2 are listed first as USER, followed by roles with admin option
        // 2 as ROLE.
        assertEquals(List.of(Map.of("admins", "root", "type", "USER"), Map.of("admins", "chiefs", "type", "ROLE")), users.getAdmins());
        // A DAO for a department other than Default reads and writes the table name prefixed with
        // that department.
        jdbc.execute("create table if not exists Sales_ai_ldap_user_role like ai_ldap_user_role");
        UserDao sales = DaoFactory.getUserDao(AppConfig.DATABASE, D, "Sales");
        for (String table : List.of("ai_ldap_user_role", "Sales_ai_ldap_user_role")) {
            jdbc.update("insert into " + table + "(user_role,user_roleName) values('ann','analysts')");
        }
        assertEquals(1, sales.deleteUserRole("ann", "analysts"));
        assertNull(sales.getUserRole("ann", "analysts"));
        // The Sales delete touched only the prefixed table; the Default row is still there.
        assertEquals("analysts", users.getUserRole("ann", "analysts").get("user_roleName"));
        jdbc.update("insert into ai_backupuser(userName) values('ann')");
        assertEquals(1, users.deleteBackupUser("ann"));
    }

    @Test
    void licensesAreStoredAndUpdated() throws Exception {
        LicenseBean license = new LicenseBean();
        license.setMachine_name("m1");
        license.setStatus("ACTIVE");
        license.setIs_primary(1);
        assertEquals(1, users.addLicense(license));
        assertEquals("ACTIVE", users.getLicenseByMachine("m1").getStatus());
        assertNull(users.getLicenseByMachine("m2"));
        Map<String, Object> update = new HashMap<>(Map.of("machine_name", "m1", "machine_id", "id1", "status", "ACTIVE", "token", "t1"));
        update.put("last_used", new Date());
        assertEquals(1, users.updateLicense(update));
        assertEquals("id1", users.getPrimaryLicense().getMachine_id());
        Map<String, Object> file = new HashMap<>(Map.of("license_filename", "l.lic", "cpuoruser", "CPU", "token", "t2", "ulimit", 4));
        file.put("created_on", new Date());
        file.put("expiry_date", new Date());
        assertEquals(1, users.updateLicenseFile(file));
        assertEquals(1, users.updateLicenseToken("t3"));
        // The active license carries the token from updateLicenseToken and the file name and user
        // limit from updateLicenseFile.
        assertEquals(List.of("t3", "l.lic", 4), List.of(users.getActiveLicenses().get(0).getToken(),
                users.getActiveLicenses().get(0).getLicense_filename(), users.getActiveLicenses().get(0).getUlimit()));
        assertEquals(1, users.updateLicenseStatus("m1", "EXPIRED"));
        // Once its status is EXPIRED the license no longer counts as active.
        assertEquals(List.of(), users.getActiveLicenses());
    }

    @Test
    void userTokensComeFromTheTokenService() throws Exception {
        // The token the service at the configured URL is expected to return is the hex SHA-256 of
        // the four arguments joined by "|".
        String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("ann|analysts|phrase|p7".getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, users.getUserToken("ann", "analysts", "phrase", "p7"));
        // Pointing the URL at a port from freePort leaves the call without an answer, and the DAO
        // then returns null.
        AppConfig.allConfiguration.put("token_service-url", "http://127.0.0.1:" + MailTestSupport.freePort() + "/tokens");
        assertNull(users.getUserToken("ann", "analysts", "phrase", "p7"));
    }

    @Test
    void widgetPrivilegesAreAddedReadAndDeleted() {
        WidgetPrivilegeDaoImpl widgets = new WidgetPrivilegeDaoImpl();
        widgets.init(DaoFactory.getDataSource(AppConfig.DATABASE), D, D);
        WidgetPrivilegeBean first = new WidgetPrivilegeBean();
        first.setDashboard_id("d1");
        first.setWidget_id("w1");
        WidgetPrivilegeBean second = new WidgetPrivilegeBean();
        second.setDashboard_id("d1");
        second.setWidget_id("w2");
        WidgetPrivilegeBean other = new WidgetPrivilegeBean();
        other.setDashboard_id("d2");
        other.setWidget_id("w1");
        // The batch insert returns one update count per bean, all 1.
        assertArrayEquals(new int[] {1, 1, 1}, widgets.addWidgetPrivileges(List.of(first, second, other)));
        assertEquals("w1", widgets.getWidgetPrivileges("d1", "w1", null).get(0).get("widget_id"));
        assertEquals(1, widgets.getWidgetPrivileges("d1", "w2", null).size());
        // A third argument of "2" matches none of the stored rows, which were added without it.
        assertEquals(List.of(), widgets.getWidgetPrivileges("d1", "w1", "2"));
        assertEquals(1, widgets.deleteWidgetPrivileges("d1", "w1"));
        assertEquals(List.of(), widgets.getWidgetPrivileges("d1", "w1", null));
        // Deleting d1's w1 leaves the same widget under d2 untouched.
        assertEquals(1, widgets.getWidgetPrivileges("d2", "w1", null).size());
    }

    @Test
    void serviceExceptionMessages() {
        // The four-argument constructor builds a brace-wrapped message with unquoted keys and
        // values.
        assertEquals("{code:404,type:X,msg:gone,detailMsg:none}", new ServiceException(404, "X", "gone", "none").getMessage());
        assertEquals("{\"a\":1}", new ServiceException(new JSONObject().put("a", 1)).getMessage());
        // With a JSON object and a detail text, the text is added to the object under detailMsg.
        assertEquals("{\"detailMsg\":\"why\"}", new ServiceException(new JSONObject(), "why").getMessage());
        ServiceException plain = new ServiceException("plain");
        assertEquals(List.of("plain", "plain"), List.of(plain.getMessage(), plain.toString()));
    }
}
