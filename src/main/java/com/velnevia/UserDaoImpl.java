/*
 * Reads and writes user, backup-user, LDAP role and license rows through Spring JDBC templates.
 * init must run first, since it derives the department prefix and builds the template and insert
 * helpers the methods use. User queries are mostly limited to one department by a department code
 * column, and role queries by a prefixed table name. License and backup-user queries, and a few
 * user queries, span every department. Most methods reuse the shared params map and sql field,
 * clearing params before filling it, so calls on one instance must not overlap.
 */
package com.velnevia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class UserDaoImpl implements UserDao{
    DataSource dataSource;
    NamedParameterJdbcTemplate namedJdbcTemplate;
    SimpleJdbcInsert userInsert,backupUserInsert,tableInsert,licenseInsert;
    /**
     * Shared named-parameter map; most methods clear it first, and updateUser2 replaces it with a
     * fresh map.
     */
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    String tablePrefix=null,departmentPrefix=null;
    /**
     * Maps a name of "Default" (any case) to an empty prefix and any other name N to "N_"; dc
     * feeds tablePrefix and vdc feeds departmentPrefix.
     */
    public void init(DataSource dataSource,String dc,String vdc)
    {   
        // prefixes end with "_"; the department code is the prefix without it
        this.tablePrefix=dc.equalsIgnoreCase("Default")?"":dc+"_";
        // This prefix also yields the department code used in the user queries, e.g. vdc "Sales"
        // gives "Sales_" and the code "Sales".
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        this.dataSource=dataSource;
        namedJdbcTemplate=new NamedParameterJdbcTemplate(this.dataSource);
        // Both inserters target fixed, unprefixed table names and report the database-generated id
        // column.
        userInsert=new SimpleJdbcInsert(this.dataSource)
                .withTableName("ai_user").usingGeneratedKeyColumns("id");
        
        backupUserInsert=new SimpleJdbcInsert(this.dataSource)
                .withTableName("ai_backupuser").usingGeneratedKeyColumns("id");
        
    }
    @Override
    public UserBean getUserByName2(String userNameIN) {
        params.clear();
        params.put("userName", userNameIN);
        // An empty prefix maps back to "Default", so a vdc of "default" in any case matches rows
        // whose department is exactly "Default". The other user methods below compute deptcode the
        // same way.
        params.put("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        try {
            AuditLogger.log(1,1, UserDaoImpl.class, "getUserByName() userNameIN:"+userNameIN, null);
            sql="select u.* from ai_user u where u.userName=:userName and u.department=:deptcode";
            // queryForObject needs exactly one row. None raises EmptyResultDataAccessException,
            // which is logged and turned into null. More than one raises
            // IncorrectResultSizeDataAccessException, which propagates. Columns map onto UserBean
            // properties by name.
            return (UserBean) namedJdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper(UserBean.class));
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, UserDaoImpl.class, "User doesnt exist with name:"+userNameIN, ex);
        }
        return null;
    }

    @Override
    public List<UserBean> getAllUsers2(String searchString) {
        AuditLogger.log(1,1, UserDaoImpl.class, "getAllUsers()", null);
        return null;
    }
    
    public int getUsersCount2() {
        AuditLogger.log(1,1, UserDaoImpl.class, "getUsersCount()", null);
        params.clear();
        // Counts Active users in every department, not just the configured one.
        sql="SELECT count(*) FROM ai_user where status = 'Active'";
        return namedJdbcTemplate.queryForObject(sql, params, Integer.class);
    }

    @Override
    public int addUser2(UserBean user) {
        AuditLogger.log(1,1, UserDaoImpl.class, "addUser()", null);
        SqlParameterSource param=new BeanPropertySqlParameterSource(user);
        // Columns of ai_user are filled from same-named UserBean properties, and the returned
        // value is the generated id.
        return userInsert.executeAndReturnKey(param).intValue();
    }

    @Override
    public int deleteUser2(String userNameIN) {
        try
        {
            AuditLogger.log(1,1, UserDaoImpl.class, "deleteUser() userName:"+userNameIN, null);
            sql="Delete from ai_user where userName=:userName and department=:deptcode";
            MapSqlParameterSource param=new MapSqlParameterSource("userName",userNameIN);
            param.addValue("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
            // Returns the number of rows removed, 0 when no user of that name exists in the
            // department.
            return namedJdbcTemplate.update(sql, param);
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, UserDaoImpl.class, "deleteUser() userName:"+userNameIN, ex);
        }
        return 0;
    }

    @Override
    public int updateUser2(UserBean user,boolean passwordChanged) {
        params.clear();
        ObjectMapper objectMapper=new ObjectMapper();
        // Jackson turns each bean property into a map entry, so every :name in the statement must
        // match a UserBean property; the field now points at this new map.
        params=objectMapper.convertValue(user, Map.class);
        // Stored as the string "true" or "false" because the CASE compares it with the literal
        // 'true'. With false, the password column is set to its current value, so the stored
        // password is kept.
        params.put("pwdChngFlag", String.valueOf(passwordChanged));
        params.put("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        int result=0;
        try
        {   
            AuditLogger.log(1,1, UserDaoImpl.class, "updateUser() userName:"+user.getUserName(), null);
            // the password is kept out of the log
            Map<String,Object> loggedDetails=new HashMap<String,Object>(params);
            loggedDetails.remove("password");
            AuditLogger.log(1,0, UserDaoImpl.class, "updateUser() userDetails:"+loggedDetails, null);
            sql="update ai_user set firstName=:firstName,lastName=:lastName,status=:status,email=:email,backupUserId=:backupUserId,managerUserId=:managerUserId,"
                    + " dashboardOption=:dashboardOption,alertsOption=:alertsOption,reportOption=:reportOption,mergeReportOption=:mergeReportOption,adhocOption=:adhocOption,resourceOption=:resourceOption,"
                    + "quickRunOption=:quickRunOption,mappingOption=:mappingOption,messageOption=:messageOption,datasetOption=:datasetOption,parameterOption=:parameterOption,"
                    + "annotationOption=:annotationOption,notificationOption=:notificationOption,requestOption=:requestOption,adminOption=:adminOption,scheduleOption=:scheduleOption,"
                    + "userType=:userType,landing_page=:landing_page,password=(case when 'true'=:pwdChngFlag then :password else password end) where userName=:userName and department=:deptcode";
            result=namedJdbcTemplate.update(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, UserDaoImpl.class, "updateUser() userName:"+user.getUserName(), ex);
        }
        return result;
    }

    @Override
    public int updateUserDisplay(Map<String,Object> param) {
        // Adds deptcode to the caller's own map, which must also supply userName, showname and
        // showimage.
        param.put("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        int result=0;
        try
        {   AuditLogger.log(1,1, UserDaoImpl.class, "updateUser() userName:"+param.get("userName"), null);
            sql="update ai_user set showname=:showname,showimage=:showimage where userName=:userName and department=:deptcode";
            result=namedJdbcTemplate.update(sql, param);
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, UserDaoImpl.class, "updateUser() userName:"+param.get("userName"), ex);
        }
        return result;
    }
    @Override
    public String findUserToken(String userName,String userGroup,String passPhrase) {
        return null;
    }
    
    /**
     * Asks ApiClient for tokens for a single pipeline and returns the token field of the first
     * element of the JSON array reply. An empty array makes get(0) throw; that, like any call or
     * parse failure, is logged and yields null.
     */
    @Override
    public String getUserToken(String userName,String userGroup,String passPhrase,String pipelineId) {
        String authToken=null;
        try{
            AuditLogger.log(0,0, this, "UserDAO getUserToken /t userName"+userName, null);
            List<String> pipelineIds=new ArrayList<String>();
            pipelineIds.add(pipelineId);
            String resp=new ApiClient().fetchUserTokens(userName, userGroup, passPhrase, pipelineIds);
            List<HashMap<String,Object>> tokens=new ObjectMapper().readValue(resp, new TypeReference<List<HashMap<String,Object>>>(){});
            if(tokens!=null)
            {
                authToken=tokens.get(0).get("token").toString();
                AuditLogger.log(0,0, this, "UserDAO getUserToken got token", null);
            }
        }
        catch(Exception ex)
        {
            AuditLogger.log(0,2, UserDaoImpl.class, ex.getMessage(), ex);
            return null;
        }
        return authToken;
    }

    @Override
    public int updateUserAttributes(Map<String,Object> attrMap,String userName) {
        int rows=0;
        return rows;
    }
    /**
     * The role table name carries the department prefix, e.g. "Sales_ai_ldap_user_role", or plain
     * "ai_ldap_user_role" for Default. One row comes back as a column map; no row gives null.
     */
    @Override
    public Map<String,Object> getUserRole(String name,String group) {
        params.clear();
        params.put("user_role", name);
        params.put("user_roleName", group);
        try
        {
            sql="Select * from "+departmentPrefix+"ai_ldap_user_role where user_role=:user_role And user_roleName=:user_roleName";
            return namedJdbcTemplate.queryForMap(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            return null;
        }
    }
    @Override
    public int deleteUserRole(String name,String group) {
        params.clear();
        params.put("user_role", name);
        params.put("user_roleName", group);
        try
        {
            sql="delete from "+departmentPrefix+"ai_ldap_user_role where user_role=:user_role And user_roleName=:user_roleName";
            // Returns the count of role rows removed from the prefixed table.
            return namedJdbcTemplate.update(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            
        }
        return 0;
    }

    @Override
    public UserBean getUserByRole(String user_role,String user_roleName){
        return null;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> getUsersByNames(String users) {
        params.clear();
        // The comma list is split without trimming and expanded into the IN clause, so "a,b" binds
        // two values while "a, b" looks for " b". Only Active users of the department are
        // returned, as name/email maps, and no match gives an empty list.
        params.put("users", Arrays.asList(users.split(",")));
        params.put("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        try
        {
            sql="Select userName as name,email from ai_user where userName in (:users) and department=:deptcode  and status='Active'";
            return namedJdbcTemplate.queryForList(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            
        }
        return null;
    }

    @Override
    public List<Map<String,Object>> getAdmins() {
        params.put("deptcode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        try
        {
            // Unions the users and roles of the department whose adminOption is 2; the type column
            // tells them apart as 'USER' or 'ROLE'.
            sql="select userName as admins,'USER' as type from ai_user where adminOption=2 and department=:deptcode union select name as admins,'ROLE' as type from ai_role  where adminOption=2 and department=:deptcode";
            return namedJdbcTemplate.queryForList(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            return null;
        }
    }

    @Override
    public List<Map<String,Object>> getUserRoleList() {
        return null;
    }
    @Override
    public int deleteBackupUser(String userNameIN) {
        params.clear();
        params.put("userNameIN", userNameIN);
        try
        {
            // Backup-user rows are matched by name alone, across departments.
            sql="delete from ai_backupuser where userName=:userNameIN";
            return namedJdbcTemplate.update(sql, params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, UserDaoImpl.class, ex.getMessage(), ex);
        }
        return 0;
    }
    @Override
    public Map<String,Object> getUserRoleDetails(String user_role,String user_roleName) {
        return null;
    }
    @Override
    public int addLicense(LicenseBean license) {
        // A new inserter is built on every call; execute returns the affected row count, not the
        // generated id.
        this.licenseInsert=new SimpleJdbcInsert(dataSource)
                .withTableName("ai_license").usingGeneratedKeyColumns("id");
        AuditLogger.log(1,1,UserDaoImpl.class , "Machine Added", null);
        SqlParameterSource param=new BeanPropertySqlParameterSource(license);
        return licenseInsert.execute(param);        
    }
    @Override
    public LicenseBean getLicenseByMachine(String machineName) {
        params.clear();
        params.put("machine_name", machineName);
        try{
            sql="select * from ai_license where machine_name=:machine_name";
            return (LicenseBean) namedJdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper(LicenseBean.class));
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2,UserDaoImpl.class, ex.getMessage(), ex);
            return null;
        }
    }
    @Override
    public int updateLicense(Map<String,Object> license) {
        // The caller's map must carry machine_id, last_used, status, token and machine_name; only
        // the row for that machine changes.
        sql="update ai_license set machine_id=:machine_id,last_used=:last_used,status=:status,token=:token where machine_name=:machine_name";
        return namedJdbcTemplate.update(sql, license);
    }
    @Override
    public LicenseBean getPrimaryLicense() {
        try{
            sql="select * from ai_license where is_primary=1";
            // Uses a plain JdbcTemplate because no parameters are bound; as with queryForObject
            // above, exactly one row must have is_primary=1.
            return (LicenseBean) new JdbcTemplate(dataSource).queryForObject(sql, new BeanPropertyRowMapper(LicenseBean.class));
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2,UserDaoImpl.class, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public int updateLicenseStatus(String machineName, String status) {
        params.clear();
        params.put("machine_name", machineName);
        params.put("status", status);
        // Stamps last_used with the JVM's current time.
        params.put("last_used", Calendar.getInstance().getTime());
        sql="update ai_license set last_used=:last_used,status=:status where machine_name=:machine_name";
        return namedJdbcTemplate.update(sql, params);
    }
    
    @Override
    public int updateLicenseFile(Map<String,Object> license) {
        // With no WHERE clause, the license file fields are written to every ai_license row.
        sql="update ai_license set license_filename=:license_filename,created_on=:created_on,"
                + "cpuoruser=:cpuoruser,token=:token,ulimit=:ulimit,expiry_date=:expiry_date";
        return namedJdbcTemplate.update(sql, license);
    }

    @Override
    public int updateLicenseToken(String token) {
        params.clear();
        params.put("token", token);
        // Likewise sets the same token on every license row.
        sql="update ai_license set token=:token";
        return namedJdbcTemplate.update(sql, params);
    }
    
    @Override
    public List<LicenseBean> getActiveLicenses() {
        sql="select * from ai_license where status='ACTIVE'";
        // Matches the upper-case status 'ACTIVE' exactly, unlike the 'Active' used for users.
        return namedJdbcTemplate.query(sql, new BeanPropertyRowMapper(LicenseBean.class));
    }
    @Override
    public int deactivateUsersExcept(String users) {
        params.clear();
        params.put("users", Arrays.asList(users.split(",")));
        // Marks as InActive every user, in any department, whose name is not in the comma list;
        // names are split untrimmed as in getUsersByNames.
        sql="update ai_user set status='InActive' where userName not in (:users)";
        return namedJdbcTemplate.update(sql, params);
    }
    
    @Override
    public int userExists(String userName) {
        params.clear();
        params.put("username", userName);
        sql="select * from ai_user where userName=:username";
        // Returns 1 when any ai_user row has that name in any department, else 0.
        if(namedJdbcTemplate.queryForList(sql, params).size()==0)
            return 0;
        else
            return 1;
    }
    @Override
    public int updateUserProfile(Map<String, Object> user) {
        // The column set depends on the security-user_access setting: Editable also updates the
        // option columns, while Secure updates only backup, manager, user type and landing page.
        // The map must hold deptcode itself, since this method adds none.
        if(AppConfig.allConfiguration.get("security-user_access").toString().equals("Editable"))
        sql="update ai_user set backupUserId=:backupUserId,managerUserId=:managerUserId,"
                + " dashboardOption=:dashboardOption,alertsOption=:alertsOption,reportOption=:reportOption,mergeReportOption=:mergeReportOption,adhocOption=:adhocOption,resourceOption=:resourceOption,"
                + "quickRunOption=:quickRunOption,mappingOption=:mappingOption,messageOption=:messageOption,datasetOption=:datasetOption,parameterOption=:parameterOption,"
                + "annotationOption=:annotationOption,notificationOption=:notificationOption,requestOption=:requestOption,adminOption=:adminOption,scheduleOption=:scheduleOption,"
                + "userType=:userType,landing_page=:landing_page where userName=:userName and department=:deptcode";
        else if(AppConfig.allConfiguration.get("security-user_access").toString().equals("Secure"))
            sql="update ai_user set backupUserId=:backupUserId,managerUserId=:managerUserId, userType=:userType,landing_page=:landing_page where userName=:userName and department=:deptcode";
        return namedJdbcTemplate.update(sql, user);
    }

    @Override
    public int updateUserPreferences(Map<String, Object> params) {
        // Puts the code into the caller's map under deptCode, the key this statement binds, while
        // its WHERE matches on the username key.
        params.put("deptCode", !departmentPrefix.equals("") && departmentPrefix!=null ? departmentPrefix.substring(0,departmentPrefix.length()-1) : "Default");
        sql="update ai_user set default_dashboard=:default_dashboard,landing_page=:landing_page,locale=:locale,"
                + "timezone=:timezone,notification=:notification where username=:username and department=:deptCode";
        return namedJdbcTemplate.update(sql, params);
    }
    @Override
    public List<Map<String, Object>> getUserRecords() {
        return null;
    }
    @Override
    public int addUserRecord(Map<String, Object> userRecord) {
        return 0;
    }

    
}
