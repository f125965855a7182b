package com.velnevia;

/**
 * Reads and writes the notifications sent to users and roles.
 */
public interface NotificationDao {

    public int addNotification(NotificationBean notification);

    public NotificationBean getNotification(int id, String owner);

    public int deleteNotification(int id);
}
