/*
 * Reads dc, vdc, dsname and requestId from the job's data map and loads the request as SYSTEM. It
 * then sends a separate mail to each recipient, with the same attachment and with <<RECIPIENT>>
 * and <<OWNER>> filled in per mail. The request is marked completed and saved only after every
 * send has returned. If any step throws, the status and end date are left as they were and the
 * next event is not triggered.
 */
package com.velnevia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that mails a request's output file to its addresses, users and roles, with the subject
 * and body of its email template when it has one, then completes the request and fires its
 * on-success event. Any failure ends the run with a JobExecutionException for MailJobListener.
 */
public class MailJob implements Job {

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		Map<String,Object> dataMap=ctx.getJobDetail().getJobDataMap().getWrappedMap();
		// A missing dc or vdc falls back to Default, the same value the DAOs treat as meaning the
		// unprefixed tables.
		String dc=(dataMap.containsKey("dc"))?dataMap.get("dc").toString():"Default";
		String vdc=(dataMap.containsKey("vdc"))?dataMap.get("vdc").toString():"Default";
		String dsname=dataMap.containsKey("dsname") && dataMap.get("dsname")!=null?dataMap.get("dsname").toString():null;
		RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request=rdao.getRequest((Integer) dataMap.get("requestId"), "SYSTEM");
		try {
			FileFolderDAO fdao=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);
			// E.g. output_name sales and format pdf give sales.pdf in both default texts.
			String report=request.getOutput_name()+"."+request.getOutput_format();
			String subject="Report "+report;
			String body="Please find attached the report "+report+" of request "+request.getId()+".";
			if(request.getEmail_templateId()>0)
			{
				// The template file's data entry is turned to text and parsed again as JSON. A
				// missing subject or description gives an empty text, not the default.
				JSONObject template=new JSONObject(AccessChecker.readJson(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc
						+fdao.getAbsoluteFilePath(request.getEmail_templateId())).get("data").toString());
				subject=template.has("subject")?template.get("subject").toString():"";
				body=template.has("description")?template.get("description").toString():"";
			}
			List<String> attachments=Collections.singletonList(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc
					+fdao.getAbsoluteFilePath(request.getOutput_id()));
			// recipient name and address: the part before "@" names an address
			List<String[]> recipients=new ArrayList<String[]>();
			if(StringUtils.isNotBlank(request.getEmail_address()))
			{
				for(String address:request.getEmail_address().split(","))
					recipients.add(new String[] {StringUtils.substringBefore(address.trim(), "@"), address.trim()});
			}
			List<Map<String,Object>> entities=new ArrayList<Map<String,Object>>();
			if(StringUtils.isNotBlank(request.getEmail_toUsers()))
				entities.addAll(DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).getUsersByNames(request.getEmail_toUsers()));
			if(StringUtils.isNotBlank(request.getEmail_toRoles()))
				entities.addAll(DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRolesByNames(request.getEmail_toRoles()));
			for(Map<String,Object> entity:entities)
				recipients.add(new String[] {entity.get("name").toString(), entity.get("email").toString()});
			EmailSender emailSender=new EmailSender();
			// Sends stop at the first failure, so recipients earlier in the list have already been
			// mailed when the exception is rethrown.
			for(String[] recipient:recipients)
			{
				// E.g. a subject Report for <<RECIPIENT>> sent to the row named ann reads Report
				// for ann.
				emailSender.send(subject.replace("<<RECIPIENT>>", recipient[0]).replace("<<OWNER>>", request.getUserName()),
						body.replace("<<RECIPIENT>>", recipient[0]).replace("<<OWNER>>", request.getUserName()),
						Arrays.asList(recipient[1]), null, attachments);
			}
		} catch (Exception e) {
			AuditLogger.log(0,2, MailJob.class, e.getMessage(), e);
			throw new JobExecutionException(e);
		}
		request.setStatus("COMPLETED");
		request.setEndDate(Calendar.getInstance().getTime());
		rdao.updateRequest(request);
		//To trigger event on success.
		if(request.getOnSuccessNextJobId()>0)
		{
			// triggerEvent gets the request's own user, the on-success id and this job's dc, vdc
			// and dsname; dsname is null when the data map had none.
			RequestService rs=(RequestService)SchedulerProvider.getBean("r");
			rs.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc, dsname);
		}
	}
}
