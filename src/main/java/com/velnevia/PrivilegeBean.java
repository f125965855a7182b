/*
 * Carries one privilege entry through ReportFileSaver to FileFolderDAO.addFile. ReportExecutionJob
 * builds one for each ';'-separated output_privileges entry, takes entityId and privilege from the
 * two ':'-separated halves, and leaves fileId null.
 */
package com.velnevia;

/**
 * A privilege that a user or role holds on a file.
 */
public class PrivilegeBean {

    private String entityId;
    private String privilege;
    private Integer fileId;

    public PrivilegeBean() {
    }

    public PrivilegeBean(String entityId, String privilege, Integer fileId) {
        this.entityId = entityId;
        this.privilege = privilege;
        this.fileId = fileId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }
}
