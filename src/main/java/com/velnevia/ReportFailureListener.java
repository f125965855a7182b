/*
 * Reacts after a Quartz job ends with an exception and does nothing otherwise. It reloads the
 * job's request, tells the owner the run failed and, depending on updateJobMapFlag, either closes
 * the recurring record or points the stored job at the next request. It then either schedules a
 * delayed rerun of ReportExecutionJob with this listener attached, or, with no tries left, marks
 * the request failed and starts its on-fail job.
 */
package com.velnevia;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;

public class ReportFailureListener implements JobListener {
	
	/**
	 * getName returns this value, the name under which Quartz knows the listener.
	 */
	public static final String LISTENER_NAME = "AnaDashJobListener";

	public String getName() {
		return LISTENER_NAME;
	}

	public void jobToBeExecuted(JobExecutionContext ctx) {
	}

	public void jobExecutionVetoed(JobExecutionContext ctx) {
	}

	@SuppressWarnings("unchecked")
	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException jobException) {
		
		if(jobException!=null)
		{
			Map<String,Object> dataMap=context.getJobDetail().getJobDataMap().getWrappedMap();
			String dc=(dataMap.containsKey("dc"))?dataMap.get("dc").toString():"Default";
			String vdc=(dataMap.containsKey("vdc"))?dataMap.get("vdc").toString():"Default";		
			NotificationDao ntf=DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
			RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			Request req=rdao.getRequest((Integer) dataMap.get("requestId"), "SYSTEM");
			ntf.addNotification(new NotificationBean(req.getUserName(), "USER", "Fail to execute the Analytics in format:" + req.getOutput_format(), "INFORMATIVE",Calendar.getInstance().getTime()));
			
			if(dataMap.containsKey("updateJobMapFlag"))
			{
				// Flag 1 closes the recurring record: its status becomes COMPLETED, it gets no
				// next run time, and it is linked to this request and stamped with the request's
				// start date.
				if((Integer)dataMap.get("updateJobMapFlag")==1)
				{
					//update jobMap table.
					RecurringRequest rr=rdao.getRecurringRequest(req.getRecurringId(), "SYSTEM");
					rr.setStatus("COMPLETED");
					rr.setNextRuntime(null);
					rr.setRequestId(req.getId());
					rr.setLastRunTime(req.getStartDate());
					rdao.updateRecurringRequest(rr);
				}
				else if((Integer)dataMap.get("updateJobMapFlag")==2)
				{
					try {
						//update jobMap table.
						JobDetail job=context.getJobDetail();
						// The job data's requestId is replaced by nextCreatedId and the job is
						// re-added with replace set, so its next firing works on that request; req
						// still holds the request loaded above.
						job.getJobDataMap().put("requestId",((Integer) dataMap.get("nextCreatedId")).intValue());
						context.getScheduler().addJob(job, true);//replace:overwrite the existing job.
					} catch (SchedulerException e) {
						AuditLogger.log(0,2, ReportFailureListener.class, e.getMessage(),e);
						e.printStackTrace();
					}
				
				}
			}

			// A retry needs both a positive try count and a try frequency. The new job reuses the
			// name AnaDash-<id>, fires at PurgeTimeCalculator.getRetryDate of that frequency, and
			// carries a fresh listener so that a failing retry comes back here.
			if(req.getNo_of_try_runReport() > 0 && req.getTry_frequency_runReport()!=null)
			{
				 
				//create a trigger for next definition
				Map<String,Object> data=new HashMap<String,Object>();
				data.put("jobName", "AnaDash-"+req.getId());
				data.put("jobGroupName", "AnaDashGroup");
					data.put("jobListener",new ReportFailureListener());
					data.put("jobClass",ReportExecutionJob.class);
					data.put("rightNow",false);
					data.put("startDate", PurgeTimeCalculator.getRetryDate(req.getTry_frequency_runReport()));
					data.put("reSchedule",true);
					data.put("requestId", req.getId());
					data.put("dc", dc);
					data.put("vdc", vdc);
					data.put("frequency", req.getFrequency());
					new ReportScheduler().scheduleJob(data);//create new job
				
				// The message shows one less than the stored count, e.g. 3 tries reads as 2 more
				// trials.
				ntf.addNotification(new NotificationBean(req.getUserName(), "USER", "Requested to re-execute the Report reportId:"+req.getFileId()+".You have "+(req.getNo_of_try_runReport()-1)+" more trials to re-execute the report", "INFORMATIVE",Calendar.getInstance().getTime()));
			}
			else 
			{
					// With no retry, request and report status both become FAILED before the owner
					// is told.
					req.setStatus("FAILED");
					req.setReportStatus("FAILED");
					req.setEndDate(Calendar.getInstance().getTime());
					rdao.updateRequest(req);//Mark the Request as failed
	
					ntf.addNotification(new NotificationBean(req.getUserName(), "USER", "Sorry you have no more trials to re-execute the report", "INFORMATIVE",Calendar.getInstance().getTime()));	
					//To trigger event on failure.
					if(req.getOnFailNextJobId()>0)
					{
						RequestService rs=(RequestService)SchedulerProvider.getBean("r");
						// The on-fail job is given null as its data source name.
						rs.triggerEvent(req.getUserName(), req.getOnFailNextJobId(), false,dc, vdc, null);
					}
				
			}
		
		}
	}

}
