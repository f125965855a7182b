/*
 * Runs one request's report as a Quartz job, keeping the request row and its DAO in fields so that
 * cancel() can close the row from any checkpoint. A scheduler thread may call interrupt() while
 * execute() runs. It sets the volatile flag and interrupts the worker thread. execute() checks the
 * flag after the BIRT run, after rendering, and in its general catch. Data moves from the job data
 * map to the request row, then to the report document in the vdc's TEMP folder, the rendered
 * output, the saved file row and an optional delivery copy.
 */
package com.velnevia;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job run for a request. For Recurring or Advanced frequencies it first creates and
 * schedules the next occurrence. It then marks this request RUNNING, uses up one try, and builds
 * the output and delivery paths. It runs the design through BIRT, renders the output, registers it
 * and routes the request: waiting for approval, or as ReportApprovalJob routes an approved report.
 */
public class ReportExecutionJob implements InterruptableJob,Job {

	/**
	 * Written by interrupt() on another thread and read by execute(), hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Null until execute() starts; an interrupt before then only sets the flag.
	 */
	private volatile Thread executingThread;

	private Request request=null;
	private String reportPath=null;
	RequestDao rdao;

	public ReportExecutionJob() {
		super();
	}

	/**
	 * Setting the flag before interrupting the thread means an interrupted BIRT or file call lands
	 * in the general catch with cancelled already true, so the run ends CANCELLED rather than
	 * failing.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		cancelled=true;
		if(executingThread!=null)
			executingThread.interrupt();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		this.executingThread = Thread.currentThread();
		Map<String,Object> dataMap=ctx.getJobDetail().getJobDataMap().getWrappedMap();
		// Missing dc or vdc entries fall back to "Default".
		String dc=(dataMap.containsKey("dc"))?dataMap.get("dc").toString():"Default";
		String vdc=(dataMap.containsKey("vdc"))?dataMap.get("vdc").toString():"Default";
		rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		// requestId must be stored as an Integer in the job data, or this cast fails.
		request=rdao.getRequest((Integer) dataMap.get("requestId"), "SYSTEM");

		// frequency must be present in the job data, since toString() on a missing entry throws.
		// The next occurrence is created before this run, so a failure below does not stop the
		// series.
		if("Recurring".equals(dataMap.get("frequency").toString()) || "Advanced".equals(dataMap.get("frequency").toString()))		
		{
			ReportScheduler.scheduleNextRecurrence(request, ctx, dc, vdc);
		}
		
		
		request.setStatus("RUNNING");
		// The try is spent and saved before the run; a count of 3 is stored as 2 even if the run
		// then fails.
		request.setNo_of_try_runReport(request.getNo_of_try_runReport()-1);
		rdao.updateRequest(request);
		
			FileFolderDAO fdao=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc,vdc);

			// No separator is added between the vdc and the path returned for the file row.
			reportPath=AppConfig.REPOSITORYLOCATION_PATH+ "/" + vdc +fdao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
			String outFileName=null;
			//Output Suffix code 
			if(request.getOutput_suffix()!=null)
			{ 
				// output_suffix holds a date pattern and is overwritten with its formatted value.
				// A pattern such as yyyyMMdd gives a name of output_name, a space, then today's
				// eight digits. The recurrence above copied the pattern before this line replaced
				// it.
				DateFormat dformat= new SimpleDateFormat(request.getOutput_suffix());
				request.setOutput_suffix( dformat.format(new Date()));
				outFileName=request.getOutput_name()+" "+request.getOutput_suffix();
			}
			else
			{
				outFileName=request.getOutput_name();
			}
			String outputPath=null;
			String outputDelivery=null;
			if(request.getApprovalRequired()==1)
			{
				// The request id in the name keeps outputs of different requests apart in the
				// shared approval folder.
				outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
						+ AppConfig.getCategory("APPROVAL")+"/"
						+ outFileName +"_"+ request.getId() + "." + request.getOutput_format();
			}
			else
			{
				// The output goes to the end user's folder when one is set, otherwise to the
				// requester's.
				if(request.getReportEndUser()!=null && !request.getReportEndUser().isEmpty())
				{
				outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
									+ request.getReportEndUser()
									+ AppConfig.getCategory("REPORTS")+ request.getOutput_path() 
									+ outFileName  + "." + request.getOutput_format();
				}
				else
				{
					outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
							+ request.getUserName() 
							+ AppConfig.getCategory("REPORTS")+ request.getOutput_path() 
							+ outFileName  + "." + request.getOutput_format();
				}
				//Delivery to Destination path.
				if(request.getDelivery_path()!=null && !request.getDelivery_path().isEmpty())
				{
					// Delivery is set up only when no approval is needed; the configured path, the
					// request's path and the file name are joined with no separator.
					outputDelivery=AppConfig.DELIVERY_PATH+request.getDelivery_path()+outFileName+"."+ request.getOutput_format();
				}
			}
			// SynchRun output goes to the user's temporary folder, where viewOutputForRequest reads it.
			boolean synchRun="SynchRun".equalsIgnoreCase(request.getRequestFor());
			// SynchRun replaces any path chosen above and drops the date suffix; a delivery copy,
			// if set, is then taken from this temporary file.
			if(synchRun)
			{
				outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + request.getUserName()
						+ AppConfig.getCategory("TEMP") + request.getOutput_path()
						+ request.getOutput_name() + "_" + request.getId() + "." + request.getOutput_format();
			}
			// The intermediate report document is named by request id inside the vdc's TEMP
			// folder.
			String documentPath=AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + AppConfig.getCategory("TEMP")
					+ "/" + request.getId() + ".rptdocument";
			try {
				// run the design with the request's parameters into a report document
				IReportEngine engine=BirtEngineManager.getInstance().getReportEngine(dc, vdc);
				IRunTask runTask=engine.createRunTask(engine.openReportDesign(reportPath));
				for(RequestParameterBean param:rdao.getParameters(request.getId()))
				{
					runTask.setParameterValue(param.getParamName(), param.getParamValue());
				}
				Files.createDirectories(Paths.get(documentPath).getParent());
				runTask.run(documentPath);
				// Errors are read before close().
				List<?> errors=runTask.getErrors();
				runTask.close();
				// A cancelled run ends CANCELLED even when the run reported errors.
				if(!cancelled && !errors.isEmpty())
					throw new JobExecutionException("Report run failed: "+errors.get(0));
				if(cancelled)
				{
					cancel();
					return;
				}
				// render the document by the output format
				Files.createDirectories(Paths.get(outputPath).getParent());
				ReportRenderer renderer=new ReportRenderer(dc, vdc);
				IReportDocument document=renderer.openReportDocument(documentPath);
				String format=request.getOutput_format();
				// html, pdf, docx and xlsx have their own renderers; any other format name is
				// passed to renderFormat.
				if("html".equalsIgnoreCase(format))
					renderer.renderHtml(document, outputPath, null, null, null);
				else if("pdf".equalsIgnoreCase(format))
					renderer.renderPdf(document, outputPath, null, null, null);
				else if("docx".equalsIgnoreCase(format))
					renderer.renderDocx(document, outputPath, null, null, null);
				else if("xlsx".equalsIgnoreCase(format))
					renderer.renderXlsx(document, outputPath, null, null, null);
				else
					renderer.renderFormat(document, format, outputPath, null, null, null);
				document.close();
				// If rendering throws before this line, the report document stays on disk.
				Files.deleteIfExists(Paths.get(documentPath));
				if(!renderer.renderTask.getErrors().isEmpty())
					throw new JobExecutionException("Report render failed: "+renderer.renderTask.getErrors().get(0));
				if(cancelled)
				{
					cancel();
					return;
				}
				// register the output where getAbsoluteFilePath finds it below the vdc folder
				String owner=synchRun || StringUtils.isBlank(request.getReportEndUser())?request.getUserName():request.getReportEndUser();
				if(request.getApprovalRequired()==1)
				{
					// The name matches the file built at the approval path above; no privileges
					// are attached.
					request.setOutput_id(ReportFileSaver.saveFile("APPROVAL", "/", owner, outFileName + "_" + request.getId(),
							format, request.getOutput_visibility(), null, null, dc, vdc));
				}
				else
				{
					List<PrivilegeBean> privileges=new ArrayList<PrivilegeBean>();
					// Entries look like "u1:VIEW;r1:MODIFY", giving two privileges. A null value
					// gives an empty list. An entry without ":" throws and ends in the general
					// catch.
					for(String permission:StringUtils.split(StringUtils.defaultString(request.getOutput_privileges()), ";"))
						privileges.add(new PrivilegeBean(permission.split(":")[0], permission.split(":")[1], null));
					request.setOutput_id(ReportFileSaver.saveFile(synchRun?"TEMP":"REPORTS", request.getOutput_path(), owner,
							synchRun?request.getOutput_name() + "_" + request.getId():outFileName, format,
							request.getOutput_visibility(), privileges, "/"+owner, dc, vdc));
				}
				// The delivery copy is made after the output is registered, and overwrites an
				// earlier file of the same name.
				if(outputDelivery!=null)
				{
					Files.createDirectories(Paths.get(outputDelivery).getParent());
					Files.copy(Paths.get(outputPath), Paths.get(outputDelivery), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (JobExecutionException e) {
				// Run and render errors are logged and rethrown unchanged.
				AuditLogger.log(0,2, ReportExecutionJob.class, e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				// Any other exception during a cancelled run is taken as the cancellation itself.
				if(cancelled)
				{
					cancel();
					return;
				}
				AuditLogger.log(0,2, ReportExecutionJob.class, e.getMessage(), e);
				throw new JobExecutionException(e);
			}
			if(request.getApprovalRequired()==1)
			{
				// the report waits in the approval folder until the approver acknowledges it
				request.setStatus("WAITING");
				// The approval notification's id is kept on the request so the approval step can
				// find it.
				request.setApprovalNotificationId(DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
						.addNotification(new NotificationBean(request.getApprovalTo_id(), request.getApprovalTo_entity(),
								"REPORT:" + outFileName + "." + request.getOutput_format() + " for requestId:" + request.getId()
								+ " is waiting for approval", "APPROVAL", Calendar.getInstance().getTime())));
				rdao.updateRequest(request);
			}
			else
			{
				rdao.updateRequest(request);
				ReportApprovalJob router=new ReportApprovalJob();
				// The router is not run by Quartz here, so it gets this job's DAOs directly.
				router.requestDao=rdao;
				router.notificationDao=DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);
				// dsname is optional and passed as null when absent.
				router.routeAfterApproval(request, dc, vdc,
						dataMap.get("dsname")!=null?dataMap.get("dsname").toString():null);
			}
	}

	/* ends a cancelled run */
	private void cancel() {
		// Reached only from checkpoints after the request was loaded, so request and rdao are set.
		request.setStatus("CANCELLED");
		request.setEndDate(Calendar.getInstance().getTime());
		rdao.updateRequest(request);
	}

}
