/*
 * Runs one scheduled archive pass as a Quartz job. It loads the request named in the job data and
 * marks both the request and its ARCHIVE task as running. It passes per-format cutoff dates to the
 * file DAO to archive files, writes an audit entry for each archived file, and records COMPLETED
 * or FAILED on both task and request. Recurring and Advanced runs queue their next occurrence
 * first, and a successful run can start a follow-on job.
 */
package com.velnevia;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ArchiveJob implements Job {

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
				
		Map<String,Object> data=ctx.getJobDetail().getJobDataMap().getWrappedMap();
		// dc and vdc fall back to "Default" when the job data lacks the key; they select the DAOs
		// and are passed on to the scheduler, the audit log and the follow-on job.
		String dc=data.containsKey("dc")?data.get("dc").toString():"Default";
		String vdc=data.containsKey("vdc")?data.get("vdc").toString():"Default";		
		// A missing key and a null value both give null, which is only handed on to the follow-on
		// job.
		String datasourceName = data.containsKey("dsname") && data.get("dsname")!=null?data.get("dsname").toString():null;
		RequestDao rdao=DaoFactory.getRequestDao(AppConfig.DATABASE,dc,vdc);
		// The request is read as the SYSTEM user, and requestId must be stored as an Integer in
		// the job data, as the cast requires.
		Request request=rdao.getRequest((Integer)data.get("requestId"), "SYSTEM");
		//Recurring jobs: handle the next occurrence
		if("Recurring".equals(data.get("frequency").toString()) || "Advanced".equals(data.get("frequency").toString()))		
		{
			// The next occurrence is scheduled before any work starts, so it is queued even when
			// this run later fails.
			ReportScheduler.scheduleNextRecurrence(request, ctx, dc, vdc);
		}
		request.setStartDate(Calendar.getInstance().getTime());
		request.setStatus("RUNNING");
		rdao.updateRequest(request);
		RequestTaskBean rt = rdao.getRequestTask(request.getId(), "ARCHIVE");
		rt.setStatus("STARTED");
		rt.setComments("Archive Job start Executing");
		// The trial count rises by one on every start of the task, e.g. 2 becomes 3.
		rt.setTrial(rt.getTrial()+1);
		rt.setStartTime(Calendar.getInstance().getTime());
		rdao.updateRequestTask(rt);
		
		// Only RuntimeException is caught here; the status writes above sit outside this block, so
		// a failure in them leaves no FAILED record.
		try {
			Map<String,Object> settings=new HashMap<String,Object>();
			settings.put("owner",request.getUserName());
			// Each format's setting is read from the global configuration and unboxed to int; a
			// positive value, e.g. 30, becomes PurgeTimeCalculator.getArchiveDate(30), while 0 or
			// less stores null under that key.
			settings.put("pdfArchiveTime",(int)AppConfig.allConfiguration.get("archive-pdf")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-pdf")):null);
			settings.put("documentArchiveTime",(int)AppConfig.allConfiguration.get("archive-rptdocument")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-rptdocument")):null);
			settings.put("docxArchiveTime",(int)AppConfig.allConfiguration.get("archive-docx")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-docx")):null);
			settings.put("xlsxArchiveTime",(int)AppConfig.allConfiguration.get("archive-xlsx")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-xlsx")):null);
			settings.put("phtmlArchiveTime",(int)AppConfig.allConfiguration.get("archive-phtml")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-phtml")):null);
			settings.put("htmlArchiveTime",(int)AppConfig.allConfiguration.get("archive-html")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-html")):null);
			settings.put("xlsArchiveTime",(int)AppConfig.allConfiguration.get("archive-xls")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-xls")):null);
			settings.put("prptdocumentArchiveTime",(int)AppConfig.allConfiguration.get("archive-prptdocument")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-prptdocument")):null);
			settings.put("jsonArchiveTime",(int)AppConfig.allConfiguration.get("archive-json")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-json")):null);
			settings.put("csvArchiveTime",(int)AppConfig.allConfiguration.get("archive-csv")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-csv")):null);
			settings.put("rtfArchiveTime",(int)AppConfig.allConfiguration.get("archive-rtf")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-rtf")):null);
			settings.put("txtArchiveTime",(int)AppConfig.allConfiguration.get("archive-txt")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-txt")):null);
			settings.put("pptxArchiveTime",(int)AppConfig.allConfiguration.get("archive-pptx")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-pptx")):null);
			settings.put("cdsArchiveTime",(int)AppConfig.allConfiguration.get("archive-cds")>0?PurgeTimeCalculator.getArchiveDate((int)AppConfig.allConfiguration.get("archive-cds")):null);
		
			FileFolderDAO fdao=DaoFactory.getFileFolderDao(AppConfig.DATABASE,dc,vdc);
			fdao.archiveFiles(settings);
		
			// The archived files are read only after archiveFiles returns, and each returned row's
			// id gets one ARCHIVE audit entry under the request owner's name.
			List<Map<String,Object>> listMap=fdao.getArchivedFiles();
			if(listMap!=null && !listMap.isEmpty())
			{
				for(Map<String,Object> map:listMap)
				{
					AuditLogger.logAction(map.get("id").toString(), "FILE",AuditLogger.AuditAction.ARCHIVE,request.getUserName(),"File id:"+map.get("id").toString()+" archived by USER:"+request.getUserName(),null,null,dc,vdc);
				}
			}
		} catch (RuntimeException e) {
			// the run failed: its task and request say so
			rt.setStatus("FAILED");
			rt.setComments("Archive Job failed");
			rt.setEndTime(Calendar.getInstance().getTime());
			rdao.updateRequestTask(rt);
			request.setStatus("FAILED");
			request.setEndDate(Calendar.getInstance().getTime());
			rdao.updateRequest(request);
			// Wrapping the exception lets Quartz see the run as failed, after the FAILED state has
			// already been saved.
			throw new JobExecutionException(e);
		}
		
		// Success is recorded only once the whole archive block returns without an exception.
		rt.setStatus("COMPLETED");
		rt.setComments("Archive Job Executed");
		rt.setEndTime(Calendar.getInstance().getTime());
		rdao.updateRequestTask(rt);
		request.setStatus("COMPLETED");
		request.setEndDate(Calendar.getInstance().getTime());
		rdao.updateRequest(request);
		//To trigger event on success.
		if(request.getOnSuccessNextJobId()>0)
		{
			// The follow-on job starts only after the request is saved as COMPLETED, and it
			// receives this job's data source name.
			RequestService rs=(RequestService)SchedulerProvider.getBean("r");
			// Triggering the next job here
			rs.triggerEvent(request.getUserName(), request.getOnSuccessNextJobId(), false, dc, vdc, datasourceName);	
		}
	}

}
