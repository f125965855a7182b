/*
 * A mutable bean for one user of a department. It holds identity and login fields, names, status
 * and email, links to a backup user and a manager, one int per module option, and display
 * preferences. Every field is set only through its setter, with no checks and no conversion of any
 * value.
 */
package com.velnevia;

/**
 * A user of a department with the options (rights) per module.
 */
public class UserBean {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String userName;
    private String department;
    /**
     * Returned exactly as it was set; this bean does not transform the value.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String status;
    private String email;
    /**
     * Kept as Strings, unlike the int id, so matching them against getId needs a conversion by the
     * caller.
     */
    private String backupUserId;
    private String managerUserId;
    /**
     * Each option is an int that defaults to 0 on a new bean; this bean gives no meaning to the
     * values.
     */
    private int dashboardOption;
    private int alertsOption;
    private int reportOption;
    private int mergeReportOption;
    private int adhocOption;
    private int resourceOption;
    private int quickRunOption;
    private int mappingOption;
    private int messageOption;
    private int datasetOption;
    private int parameterOption;
    private int annotationOption;
    private int notificationOption;
    private int requestOption;
    private int adminOption;
    private int scheduleOption;
    /**
     * Free text; nothing in this bean limits its values.
     */
    private String userType;
    /**
     * Under the JavaBeans naming rule, getLanding_page gives the property name "landing_page", so
     * any mapping by property name must use the underscore form; default_dashboard works the same
     * way.
     */
    private String landing_page;
    /**
     * Strings, not booleans, so a caller must interpret their text.
     */
    private String showname;
    private String showimage;
    private String default_dashboard;
    /**
     * Locale and timezone stay as plain text and are never parsed into Locale or TimeZone objects
     * here.
     */
    private String locale;
    private String timezone;
    /**
     * A String kept apart from the int notificationOption; the two are separate fields that can be
     * set independently.
     */
    private String notification;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores any value, including null or an empty string.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBackupUserId() {
        return backupUserId;
    }

    public void setBackupUserId(String backupUserId) {
        this.backupUserId = backupUserId;
    }

    public String getManagerUserId() {
        return managerUserId;
    }

    public void setManagerUserId(String managerUserId) {
        this.managerUserId = managerUserId;
    }

    public int getDashboardOption() {
        return dashboardOption;
    }

    public void setDashboardOption(int dashboardOption) {
        this.dashboardOption = dashboardOption;
    }

    public int getAlertsOption() {
        return alertsOption;
    }

    public void setAlertsOption(int alertsOption) {
        this.alertsOption = alertsOption;
    }

    public int getReportOption() {
        return reportOption;
    }

    public void setReportOption(int reportOption) {
        this.reportOption = reportOption;
    }

    public int getMergeReportOption() {
        return mergeReportOption;
    }

    public void setMergeReportOption(int mergeReportOption) {
        this.mergeReportOption = mergeReportOption;
    }

    public int getAdhocOption() {
        return adhocOption;
    }

    public void setAdhocOption(int adhocOption) {
        this.adhocOption = adhocOption;
    }

    public int getResourceOption() {
        return resourceOption;
    }

    public void setResourceOption(int resourceOption) {
        this.resourceOption = resourceOption;
    }

    public int getQuickRunOption() {
        return quickRunOption;
    }

    public void setQuickRunOption(int quickRunOption) {
        this.quickRunOption = quickRunOption;
    }

    public int getMappingOption() {
        return mappingOption;
    }

    public void setMappingOption(int mappingOption) {
        this.mappingOption = mappingOption;
    }

    public int getMessageOption() {
        return messageOption;
    }

    public void setMessageOption(int messageOption) {
        this.messageOption = messageOption;
    }

    public int getDatasetOption() {
        return datasetOption;
    }

    public void setDatasetOption(int datasetOption) {
        this.datasetOption = datasetOption;
    }

    public int getParameterOption() {
        return parameterOption;
    }

    public void setParameterOption(int parameterOption) {
        this.parameterOption = parameterOption;
    }

    public int getAnnotationOption() {
        return annotationOption;
    }

    public void setAnnotationOption(int annotationOption) {
        this.annotationOption = annotationOption;
    }

    public int getNotificationOption() {
        return notificationOption;
    }

    public void setNotificationOption(int notificationOption) {
        this.notificationOption = notificationOption;
    }

    public int getRequestOption() {
        return requestOption;
    }

    public void setRequestOption(int requestOption) {
        this.requestOption = requestOption;
    }

    public int getAdminOption() {
        return adminOption;
    }

    public void setAdminOption(int adminOption) {
        this.adminOption = adminOption;
    }

    public int getScheduleOption() {
        return scheduleOption;
    }

    public void setScheduleOption(int scheduleOption) {
        this.scheduleOption = scheduleOption;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLanding_page() {
        return landing_page;
    }

    public void setLanding_page(String landing_page) {
        this.landing_page = landing_page;
    }

    public String getShowname() {
        return showname;
    }

    public void setShowname(String showname) {
        this.showname = showname;
    }

    public String getShowimage() {
        return showimage;
    }

    public void setShowimage(String showimage) {
        this.showimage = showimage;
    }

    public String getDefault_dashboard() {
        return default_dashboard;
    }

    public void setDefault_dashboard(String default_dashboard) {
        this.default_dashboard = default_dashboard;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }
}
