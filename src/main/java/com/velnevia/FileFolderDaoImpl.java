/*
 * Runs named-parameter SQL and SimpleJdbcInsert statements against the file, privilege and
 * output-type tables of one vdc, whose names all carry the prefix set by init, so init must run
 * before any other method. Each query method clears and refills the shared params map and sql
 * field, so one instance serves one caller at a time. archiveFiles and purgeFiles select old files
 * through findOldFiles and keep the result in a field, which the matching getter returns until the
 * next call.
 */
package com.velnevia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Data access for repository files. A file's filePath is its path below the vdc folder of the
 * repository, e.g. "/john/Reports/sales.pdf".
 */
public class FileFolderDaoImpl implements FileFolderDAO {
    NamedParameterJdbcTemplate namedJdbcTemplate;
    SimpleJdbcInsert fileInsert,privilegeInsert,outputTypeInsert;
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    String departmentPrefix=null,vdc=null;
    List<Map<String,Object>> archivedFiles,purgedFiles;

    public void init(DataSource dataSource,String dc,String vdc)
    {
        this.vdc=vdc;
        // The Default vdc uses the bare table names; any other vdc prefixes them, e.g. vdc Sales
        // gives Sales_ai_file.
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        namedJdbcTemplate=new NamedParameterJdbcTemplate(dataSource);
        fileInsert=new SimpleJdbcInsert(dataSource)
                .withTableName(departmentPrefix+"ai_file").usingGeneratedKeyColumns("id");
        privilegeInsert=new SimpleJdbcInsert(dataSource)
                .withTableName(departmentPrefix+"ai_file_privilege").usingGeneratedKeyColumns("id");
        outputTypeInsert=new SimpleJdbcInsert(dataSource)
                .withTableName(departmentPrefix+"ai_file_output_type").usingGeneratedKeyColumns("id");
    }

    @Override
    public int addFile(Map<String, Object> file, List<PrivilegeBean> privileges) {
        // The file row is inserted first so its generated id can be stamped on each privilege
        // before the privilege rows go in.
        int id=fileInsert.executeAndReturnKey(file).intValue();
        if(privileges!=null)
        {
            for(PrivilegeBean privilege:privileges)
            {
                privilege.setFileId(id);
                privilegeInsert.execute(new BeanPropertySqlParameterSource(privilege));
            }
        }
        // Exactly one output-type row is written per file, taken from the file map's format entry.
        outputTypeInsert.execute(new MapSqlParameterSource("fileId", id).addValue("outputType", file.get("format")));
        return id;
    }

    @Override
    public String getAbsoluteFilePath(int fileId) {
        params.clear();
        params.put("id", fileId);
        sql="select filePath from "+departmentPrefix+"ai_file where id=:id";
        List<String> paths=namedJdbcTemplate.queryForList(sql, params, String.class);
        return paths.isEmpty()?null:paths.get(0);
    }

    @Override
    public int getFileIdByPath(String category, String path, String name, String format, String user) {
        params.clear();
        params.put("category", category);
        params.put("folder", path);
        params.put("name", name);
        params.put("format", format);
        params.put("owner", user);
        // max(id) returns one row even when nothing matches, with null in that case, which becomes
        // 0 below. If several rows match, the highest id wins.
        sql="select max(id) from "+departmentPrefix+"ai_file where category=:category and folder=:folder and name=:name"
                + " and format=:format and owner=:owner";
        Integer id=namedJdbcTemplate.queryForObject(sql, params, Integer.class);
        return id==null?0:id;
    }

    @Override
    public boolean hasFileAccess(int fileId, String user) {
        params.clear();
        params.put("id", fileId);
        params.put("user", user);
        // Access is granted to the owner, or to a user named as entityId in any privilege row of
        // the file. An unknown file id counts 0 and gives false.
        sql="select count(*) from "+departmentPrefix+"ai_file f where f.id=:id and (f.owner=:user or exists (select 1 from "
                + departmentPrefix+"ai_file_privilege p where p.fileId=f.id and p.entityId=:user))";
        return namedJdbcTemplate.queryForObject(sql, params, Integer.class)>0;
    }

    @Override
    public int isActionUserPrivileged(String user, int action, String module) {
        params.clear();
        params.put("userName", user);
        // The department is the prefix without its trailing underscore, e.g. Sales_ gives Sales.
        // When the prefix is empty, it is Default.
        params.put("deptcode", departmentPrefix.isEmpty() ? "Default" : departmentPrefix.substring(0,departmentPrefix.length()-1));
        // REQUEST rights are the user's requestOption, SCHEDULE rights its scheduleOption.
        sql="select "+("REQUEST".equals(module)?"requestOption":"scheduleOption")
                + " from ai_user where userName=:userName and department=:deptcode";
        List<Integer> options=namedJdbcTemplate.queryForList(sql, params, Integer.class);
        // Returns 1 when the stored option is at least the requested action, else 0. With
        // ACTION_VIEW 1 and ACTION_MODIFY 2, an option of 1 allows view (1>=1) but not modify
        // (1<2), and a user with no row gets 0.
        return !options.isEmpty() && options.get(0)>=action?1:0;
    }

    @Override
    public void archiveFiles(Map<String, Object> settings) {
        archivedFiles=new ArrayList<Map<String,Object>>();
        // Only files not yet archived and owned by the settings' owner entry are picked up; each
        // row's id then feeds the update as :id.
        for(Map<String,Object> file:findOldFiles(settings, "ArchiveTime", " and archived=0 and owner=:owner"))
        {
            sql="update "+departmentPrefix+"ai_file set archived=1 where id=:id";
            namedJdbcTemplate.update(sql, file);
            archivedFiles.add(file);
        }
    }

    @Override
    public List<Map<String, Object>> getArchivedFiles() {
        return archivedFiles;
    }

    @Override
    public void purgeFiles(Map<String, Object> purgeTimes) {
        // Only lists the files and adds absolutePath, changing no rows; e.g. filePath
        // /john/Reports/a.pdf in vdc Sales gives /Sales/john/Reports/a.pdf.
        purgedFiles=findOldFiles(purgeTimes, "PurgeTime", "");
        for(Map<String,Object> file:purgedFiles)
        {
            file.put("absolutePath", "/"+vdc+file.get("filePath"));
        }
    }

    @Override
    public List<Map<String, Object>> getPurgedFiles() {
        return purgedFiles;
    }

    /* files of each "<format><suffix>" entry with a time, last changed before that time */
    private List<Map<String,Object>> findOldFiles(Map<String, Object> times, String suffix, String condition) {
        List<Map<String,Object>> files=new ArrayList<Map<String,Object>>();
        for(Map.Entry<String,Object> time:times.entrySet())
        {
            // Keys not ending in the suffix, such as owner, and entries with a null time are
            // skipped.
            if(time.getKey().endsWith(suffix) && time.getValue()!=null)
            {
                // A key such as pdfArchiveTime gives format pdf; documentPurgeTime maps to the
                // rptdocument format.
                String format=time.getKey().substring(0, time.getKey().length()-suffix.length());
                params.clear();
                params.put("format", "document".equals(format)?"rptdocument":format);
                params.put("time", time.getValue());
                params.put("owner", times.get("owner"));
                sql="select id,filePath from "+departmentPrefix+"ai_file where format=:format and last_modified<:time"+condition;
                files.addAll(namedJdbcTemplate.queryForList(sql, params));
            }
        }
        return files;
    }

    @Override
    public int deleteFile(int fileId) {
        return deleteById("ai_file", "id", fileId);
    }

    @Override
    public int deleteFileOutputTypes(int fileId) {
        return deleteById("ai_file_output_type", "fileId", fileId);
    }

    @Override
    public int deleteFilePrivileges(int fileId) {
        return deleteById("ai_file_privilege", "fileId", fileId);
    }

    private int deleteById(String table, String column, int fileId) {
        params.clear();
        params.put("fileId", fileId);
        // Returns the number of rows deleted, 0 when the id has none. The three delete methods are
        // independent, so callers choose their order.
        sql="delete from "+departmentPrefix+table+" where "+column+"=:fileId";
        return namedJdbcTemplate.update(sql, params);
    }
}
