package com.velnevia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.beanutils.PropertyUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.KeyMatcher;

/**
 * Puts the requests' jobs into the Quartz scheduler and keeps the task rows and the recurring
 * series of requests that the jobs work on.
 */
public class ReportScheduler {

	/**
	 * Stores vars' jobClass under jobName/jobGroupName with the other entries as job data, and
	 * triggers it: now (rightNow), by the cron expression sched_pattern (Recurring, Advanced) or, as
	 * for a retry, at startDate. Returns the first fire time.
	 */
	@SuppressWarnings("unchecked")
	public Date scheduleJob(Map<String,Object> vars) {
		try {
			Scheduler scheduler=SchedulerProvider.getScheduleFactory().getScheduler();
			String jobName=vars.get("jobName").toString();
			String jobGroup=vars.get("jobGroupName").toString();
			JobKey jobKey=new JobKey(jobName, jobGroup);
			JobDataMap data=new JobDataMap(vars);
			data.remove("jobClass");
			JobDetail job=JobBuilder.newJob((Class<? extends Job>) vars.get("jobClass")).withIdentity(jobKey).usingJobData(data).build();
			// a retry scheduled while the job's trigger completes must not take that trigger's key
			TriggerKey triggerKey=new TriggerKey(jobName, jobGroup);
			if(scheduler.checkExists(triggerKey))
				triggerKey=new TriggerKey(jobName+"-"+System.nanoTime(), jobGroup);
			TriggerBuilder<Trigger> trigger=TriggerBuilder.newTrigger().withIdentity(triggerKey).forJob(jobKey);
			String frequency=String.valueOf(vars.get("frequency"));
			if(vars.containsKey("rightNow")?Boolean.TRUE.equals(vars.get("rightNow")):"rightNow".equals(frequency))
			{
				// a second from now, so that the caller has stored the request before its job reads it
				trigger.startAt(DateBuilder.futureDate(1, IntervalUnit.SECOND));
			}
			else if(("Recurring".equals(frequency) || "Advanced".equals(frequency)) && vars.get("sched_pattern")!=null)
			{
				trigger.withSchedule(CronScheduleBuilder.cronSchedule(vars.get("sched_pattern").toString())
						.inTimeZone(TimeZone.getTimeZone(vars.get("timeZone").toString())));
				if(vars.get("validFrom")!=null)
					trigger.startAt((Date) vars.get("validFrom"));
				trigger.endAt((Date) vars.get("validTo"));
			}
			else
			{
				trigger.startAt((Date) vars.get("startDate"));
			}
			JobListener listener=(JobListener) vars.get("jobListener");
			if(listener!=null)
			{
				// jobs share listeners by name, so an already registered one gets this job's key too
				ListenerManager listeners=scheduler.getListenerManager();
				if(listeners.getJobListener(listener.getName())==null)
					listeners.addJobListener(listener, KeyMatcher.keyEquals(jobKey));
				else
					listeners.addJobListenerMatcher(listener.getName(), KeyMatcher.keyEquals(jobKey));
			}
			if(Boolean.TRUE.equals(vars.get("reSchedule")) && scheduler.checkExists(jobKey))
			{
				scheduler.addJob(job, true, true);
				return scheduler.scheduleJob(trigger.build());
			}
			return scheduler.scheduleJob(job, trigger.build());
		} catch (SchedulerException e) {
			AuditLogger.log(0,2, ReportScheduler.class, e.getMessage(), e);
			throw new IllegalStateException(e);
		}
	}

	/** Stores a NoOpJob under that key, to fire now; it stays until cancelJob deletes it. */
	public void scheduleJob(String jobName, String jobGroup) {
		try {
			JobDetail job=JobBuilder.newJob(NoOpJob.class).withIdentity(jobName, jobGroup).storeDurably().build();
			Trigger trigger=TriggerBuilder.newTrigger().withIdentity(jobName, jobGroup).startNow().build();
			SchedulerProvider.getScheduleFactory().getScheduler().scheduleJob(job, Collections.singleton(trigger), true);
		} catch (SchedulerException e) {
			AuditLogger.log(0,2, ReportScheduler.class, e.getMessage(), e);
		}
	}

	public void cancelJob(String jobName, String jobGroup) {
		try {
			SchedulerProvider.getScheduleFactory().getScheduler().deleteJob(new JobKey(jobName, jobGroup));
		} catch (SchedulerException e) {
			AuditLogger.log(0,2, ReportScheduler.class, e.getMessage(), e);
		}
	}

	/** Writes the task rows that the request's jobs look up, SCHEDULED with no trial. */
	public void schedule(Request request, String dc, String vdc) {
		RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		if("Archive".equals(request.getRequestFor()))
			addTask(rdao, request, "ARCHIVE");
		if("Purge".equals(request.getRequestFor()))
			addTask(rdao, request, "PURGE");
		if(request.getApprovalRequired()==1)
			addTask(rdao, request, "REPORTAPPROVED");
	}

	private void addTask(RequestDao rdao, Request request, String taskName) {
		RequestTaskBean task=new RequestTaskBean();
		task.setRequestId(request.getId());
		task.setTaskName(taskName);
		task.setStatus("SCHEDULED");
		rdao.insertRequestTask(task);
	}

	/** For the next occurrence of a recurring request: its tasks, and the series' job pointed at it. */
	public void scheduleRequest(Request request, String dc, String vdc) {
		schedule(request, dc, vdc);
		String[] key=recurringJobKey(request.getRequestFor());
		try {
			Scheduler scheduler=SchedulerProvider.getScheduleFactory().getScheduler();
			JobDetail job=scheduler.getJobDetail(new JobKey(key[0]+request.getRecurringId(), key[1]));
			if(job!=null)
			{
				job.getJobDataMap().put("requestId", request.getId());
				scheduler.addJob(job, true, true);
			}
		} catch (SchedulerException e) {
			AuditLogger.log(0,2, ReportScheduler.class, e.getMessage(), e);
		}
	}

	/* name prefix and group of a recurring request's job, as RequestService names them; without
	 * "Rec_" the prefix names the job of a request that is not recurring */
	static String[] recurringJobKey(String requestFor) {
		switch (String.valueOf(requestFor)) {
		case "ExecuteMerge": return new String[] {"Rec_ExecuteMerge-", "ExecuteMergeGroup"};
		case "ExecuteDataset": return new String[] {"Rec_ExecuteDataset-", "ExecuteDatasetGroup"};
		case "Cleaner": return new String[] {"Rec_Cleaner-", "CleanerGroup"};
		case "Archive": return new String[] {"Rec_Archive-", "ArchiveGroup"};
		case "Purge": return new String[] {"Rec_Purge-", "PurgeGroup"};
		case "ExecuteAnaDash": return new String[] {"Rec_AnaDash-", "AnaDashGroup"};
		case "ALERTSEXECUTION": return new String[] {"Rec_Alert-", "AlertGroup"};
		case "NOTEBOOKRUN": return new String[] {"Rec_Notebook-", "NotebookGroup"};
		default: return new String[] {"Rec_Report-", "ReportGroup"};
		}
	}

	/**
	 * The request as a record that RequestService.addRequest accepts again, with its parameters and,
	 * for a recurring request, its schedule; null when there is no such request.
	 */
	public Map<String,Object> getRequestMap(int requestId, String dc, String vdc) {
		RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request=rdao.getRequestById(requestId, "SYSTEM");
		if(request==null)
			return null;
		Map<String,Object> record=new HashMap<String,Object>();
		try {
			for(Map.Entry<String,Object> property:PropertyUtils.describe(request).entrySet())
			{
				if(property.getValue()!=null && !"class".equals(property.getKey()))
					record.put(property.getKey(), property.getValue());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Map<String,Object> parameters=new HashMap<String,Object>();
		Map<String,Object> types=new HashMap<String,Object>();
		for(RequestParameterBean parameter:rdao.getParameters(requestId))
		{
			parameters.put(parameter.getParamName(), parameter.getParamValue());
			types.put(parameter.getParamName(), parameter.getParamType());
		}
		record.put("parameterObject", parameters);
		record.put("parameterTypeObject", types);
		if(request.getRecurringId()>0)
		{
			RecurringRequest recurring=rdao.getRecurringRequest(request.getRecurringId(), "SYSTEM");
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			record.put("sched_pattern", recurring.getSched_pattern());
			if(recurring.getDescription()!=null)
				record.put("description", recurring.getDescription());
			record.put("scheduleTime", recurring.getScheduleTime()==null?"":new SimpleDateFormat("HH:mm:ss").format(recurring.getScheduleTime()));
			record.put("validFrom", recurring.getStartDate()==null?"":format.format(recurring.getStartDate()));
			record.put("validTo", recurring.getEndDate()==null?"":format.format(recurring.getEndDate()));
		}
		return record;
	}

	/** Runs each named task's job now for its request: ARCHIVE, PURGE or REPORTAPPROVED. */
	public void reExecute(List<Map<String,Object>> requestList, String dc, String vdc) {
		Map<String,Class<? extends Job>> jobs=Map.of("ARCHIVE", ArchiveJob.class, "PURGE", PurgeJob.class,
				"REPORTAPPROVED", ReportApprovalJob.class);
		for(Map<String,Object> task:requestList)
		{
			Map<String,Object> vars=new HashMap<String,Object>();
			vars.put("jobName", task.get("taskName")+"-"+task.get("requestId"));
			vars.put("jobGroupName", "ReExecuteGroup");
			vars.put("jobClass", jobs.get(task.get("taskName").toString()));
			vars.put("rightNow", true);
			vars.put("reSchedule", true);
			vars.put("frequency", "rightNow");
			vars.put("requestId", Integer.valueOf(task.get("requestId").toString()));
			vars.put("dc", dc);
			vars.put("vdc", vdc);
			scheduleJob(vars);
		}
	}

	/**
	 * For a Recurring or Advanced request that has no next occurrence yet: creates it, schedules it
	 * and updates the recurring request, or closes the series when it ends.
	 */
	public static void scheduleNextRecurrence(Request request, JobExecutionContext ctx, String dc, String vdc) {
		scheduleNextRecurrence(request, ctx.getNextFireTime(), dc, vdc);
	}

	/** The same for the series' next fire at nextFireTime. */
	public static void scheduleNextRecurrence(Request request, Date nextFireTime, String dc, String vdc) {
		RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		// nextCreated 0 means the successor is not created yet. It is set to 1 below, so a
		// retry of this same request does not create a second successor.
		if(0==request.getNextCreated())
		{
			RecurringRequest recRequest=rdao.getRecurringRequest(request.getRecurringId(), "SYSTEM");
			// The series ends when there is no next fire time or the next fire time falls
			// after the end date. Without an end date the series never ends here.
			if(recRequest.getEndDate()!=null && (nextFireTime==null || nextFireTime.compareTo(recRequest.getEndDate())>0))
			{
				//COMPLETED
				//no more scheduling required - job is last of the group.
				recRequest.setStatus("COMPLETED");
																
				recRequest.setNextRuntime(null);
				recRequest.setRequestId(request.getId());
				recRequest.setLastRunTime(Calendar.getInstance().getTime());
				
			}
			else
			{
				//RUNNING
			Request r=new Request();
			// Each occurrence opens a new group, numbered one above the current maximum.
			r.setGroupId(rdao.getMaxGroupId()+1);
			r.setGroupName(request.getGroupName());
			r.setFrequency(request.getFrequency());
			r.setStatus("WAITING");
			r.setStartDate(nextFireTime);
			r.setUserName(request.getUserName());
			r.setCreated_by(request.getCreated_by());
			r.setCreated_on(Calendar.getInstance().getTime());
			r.setLast_updated_by(request.getLast_updated_by());
			r.setFileId(request.getFileId());
			r.setReportEndUser(request.getReportEndUser());
			r.setOutput_path(request.getOutput_path());
			r.setOutput_name(request.getOutput_name());
			r.setOutput_suffix(request.getOutput_suffix());
			r.setOutput_privileges(request.getOutput_privileges());
			r.setOutput_visibility(request.getOutput_visibility());
			r.setOutput_format(request.getOutput_format());
			r.setDelivery_path(request.getDelivery_path());
			r.setRequestFor(request.getRequestFor());
			r.setNo_of_try_runReport(request.getNo_of_try_runReport());
			r.setTry_frequency_runReport(request.getTry_frequency_runReport());
			r.setRecurringId(request.getRecurringId());
			// The copy starts with nextCreated 0, so its own run creates the following
			// occurrence.
			r.setNextCreated(0);
								
			r.setEmail_required(request.getEmail_required());
			// Email, approval and group-approval details are copied only when their flag is 1.
			if(1==r.getEmail_required())
			{
				r.setEmail_address(request.getEmail_address());
				r.setEmail_toUsers(request.getEmail_toUsers());
				r.setEmail_toRoles(request.getEmail_toRoles());
				r.setEmail_templateId(request.getEmail_templateId());
				r.setNo_of_try_email(request.getNo_of_try_email());
				r.setTry_frequency_email(request.getTry_frequency_email());
			}
			r.setApprovalRequired(request.getApprovalRequired());
			if(1==r.getApprovalRequired())
			{
				r.setApprovalTo_entity(request.getApprovalTo_entity());
				r.setApprovalTo_id(request.getApprovalTo_id());
				r.setNo_of_try_approval(request.getNo_of_try_approval());
				r.setTry_frequency_approval(request.getTry_frequency_approval());
			}
			r.setGroupApprovalRequired(request.getGroupApprovalRequired());
			if(1==r.getGroupApprovalRequired())
			{
				r.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
				r.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
				r.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
				r.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
			}
			int id=rdao.createRequest(r);
			r.setId(id);
			//Creating RequestParameter same as parent one
			List<RequestParameterBean> paras=rdao.getRequestParameters(request.getId());
			if(paras!=null && !paras.isEmpty())
			{
				for(RequestParameterBean param:paras)
				{
					// The parent's parameter rows are re-keyed to the new request id before
					// saving.
					param.setRequestId(id);
				}
				rdao.saveRequestParameters(paras);
			}
								
				new ReportScheduler().scheduleRequest(r, dc,vdc);//create new job
				
				recRequest.setNextRuntime(nextFireTime);
				recRequest.setRequestId(request.getId());
				recRequest.setStatus("RUNNING");
				recRequest.setLastRunTime(Calendar.getInstance().getTime());
				
				request.setNextCreated(1);
				rdao.updateRequest(request);//update the nextCreated status to 1 on DB.				
				
			}
			
			// The recurring request is saved in both the COMPLETED and RUNNING branches.
			rdao.updateRecurringRequest(recRequest);//Update Recurring Request
		}
	}

}
