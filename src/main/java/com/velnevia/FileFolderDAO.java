package com.velnevia;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the repository's file rows, their privileges and output types, and the users'
 * rights per module.
 */
public interface FileFolderDAO {

    public int addFile(Map<String, Object> file, List<PrivilegeBean> privileges);

    public String getAbsoluteFilePath(int fileId);

    public int getFileIdByPath(String category, String path, String name, String format, String user);

    public boolean hasFileAccess(int fileId, String user);

    public int isActionUserPrivileged(String user, int action, String module);

    public void archiveFiles(Map<String, Object> settings);

    public List<Map<String, Object>> getArchivedFiles();

    public void purgeFiles(Map<String, Object> purgeTimes);

    public List<Map<String, Object>> getPurgedFiles();

    public int deleteFile(int fileId);

    public int deleteFileOutputTypes(int fileId);

    public int deleteFilePrivileges(int fileId);
}
