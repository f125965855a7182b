package com.velnevia;

import java.util.Calendar;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

/**
 * Quartz listener of MailJob: a failed mail run marks the request FAILED and notifies its user.
 */
public class MailJobListener extends JobListenerSupport {

	public String getName() {
		return "MailJobListener";
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		if(jobException!=null)
		{
			Map<String,Object> dataMap=context.getJobDetail().getJobDataMap().getWrappedMap();
			String dc=(dataMap.containsKey("dc"))?dataMap.get("dc").toString():"Default";
			String vdc=(dataMap.containsKey("vdc"))?dataMap.get("vdc").toString():"Default";
			RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			Request req=rdao.getRequest((Integer) dataMap.get("requestId"), "SYSTEM");
			req.setStatus("FAILED");
			req.setEndDate(Calendar.getInstance().getTime());
			rdao.updateRequest(req);
			DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc).addNotification(new NotificationBean(req.getUserName(), "USER",
					"Fail to mail the report of requestId:"+req.getId(), "INFORMATIVE", Calendar.getInstance().getTime()));
		}
	}
}
