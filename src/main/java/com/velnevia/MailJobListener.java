package com.velnevia;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

/**
 * Quartz listener of MailJob: a failed mail run spends one of the request's mail tries and runs
 * MailJob again while tries remain; then it marks the request FAILED and notifies its user.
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
			NotificationDao ntf=DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			// the failed mail spends a try; while tries remain, MailJob runs again after try_frequency_email
			req.setNo_of_try_email(req.getNo_of_try_email()-1);
			if(req.getNo_of_try_email()>0 && req.getTry_frequency_email()!=null)
			{
				rdao.updateRequest(req);
				Map<String,Object> vars=new HashMap<String,Object>(dataMap);
				vars.put("jobListener", new MailJobListener());
				vars.put("jobClass", MailJob.class);
				vars.put("rightNow", false);
				vars.put("startDate", PurgeTimeCalculator.getRetryDate(req.getTry_frequency_email()));
				vars.put("reSchedule", true);
				new ReportScheduler().scheduleJob(vars);
				ntf.addNotification(new NotificationBean(req.getUserName(), "USER", "Requested to re-mail the report of requestId:"+req.getId()
						+".You have "+(req.getNo_of_try_email()-1)+" more trials to re-mail the report", "INFORMATIVE", Calendar.getInstance().getTime()));
				return;
			}
			req.setStatus("FAILED");
			req.setEndDate(Calendar.getInstance().getTime());
			rdao.updateRequest(req);
			ntf.addNotification(new NotificationBean(req.getUserName(), "USER",
					"Fail to mail the report of requestId:"+req.getId(), "INFORMATIVE", Calendar.getInstance().getTime()));
		}
	}
}
