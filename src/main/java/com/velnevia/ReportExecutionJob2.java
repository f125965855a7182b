package com.velnevia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job run for a request. For Recurring or Advanced frequencies it first creates and
 * schedules the next occurrence. It then marks this request RUNNING, uses up one try, and builds
 * the output and delivery paths.
 */
public class ReportExecutionJob2 implements InterruptableJob,Job {

	private volatile boolean cancelled = false;
	private volatile Thread executingThread;

	private Request request=null;
	private String reportPath=null;
	RequestDao rdao;

	public ReportExecutionJob2() {
		super();
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		this.executingThread = Thread.currentThread();
		int customFlag=0;
		Integer startingNo=null;
		int reportCount=0;
		int reportCountTotal=0;
		Map<String,Object> dataMap=ctx.getJobDetail().getJobDataMap().getWrappedMap();
		String dc=(dataMap.containsKey("dc"))?dataMap.get("dc").toString():"Default";
		String vdc=(dataMap.containsKey("vdc"))?dataMap.get("vdc").toString():"Default";
		rdao=DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		request=rdao.getRequest((Integer) dataMap.get("requestId"), "SYSTEM");

		Integer nextCreatedMaxId=null;
		// isGroupLast true maps to 1. False, null or a missing key leave null.
		if(dataMap.containsKey("isGroupLast") && dataMap.get("isGroupLast")!=null)
			nextCreatedMaxId=((Boolean)dataMap.get("isGroupLast")==true)?1:null; 
			
		
		// The job data must hold "frequency". Calling toString on a missing key throws
		// NullPointerException.
		if("Recurring".equals(dataMap.get("frequency").toString()) || "Advanced".equals(dataMap.get("frequency").toString()))		
		{
			// nextCreated 0 means the successor is not created yet. It is set to 1 below, so a
			// retry of this same request does not create a second successor.
			if(0==request.getNextCreated())
			{
				RecurringRequest recRequest=rdao.getRecurringRequest(request.getRecurringId(), "SYSTEM");
				// The series ends when there is no next fire time or the next fire time falls
				// after the end date. Without an end date the series never ends here.
				if(recRequest.getEndDate()!=null && (ctx.getNextFireTime()==null || ctx.getNextFireTime().compareTo(recRequest.getEndDate())>0))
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
				r.setStartDate(ctx.getNextFireTime());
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
					
					recRequest.setNextRuntime(ctx.getNextFireTime());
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
		
		
		request.setStatus("RUNNING");
		// This decrement is the try count that ReportFailureListener checks before it schedules a
		// retry.
		request.setNo_of_try_runReport(request.getNo_of_try_runReport()-1);
		rdao.updateRequest(request);
		
			FileFolderDAO fdao=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc,vdc);

			reportPath=AppConfig.REPOSITORYLOCATION_PATH+ "/" + vdc +fdao.getAbsoluteFilePath(Integer.valueOf(request.getFileId()));
			String outFileName=null;
			//Output Suffix code 
			if(request.getOutput_suffix()!=null)
			{ 
				// output_suffix holds a SimpleDateFormat pattern that is replaced on this object
				// by the formatted current time. For example, pattern "HHmm" at 09:30 with name
				// "Sales" gives "Sales 0930".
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
				// Approval-required output goes into the approval category. The request id is
				// appended, and no delivery path is built.
				outputPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
						+ AppConfig.getCategory("APPROVAL")+"/"
						+ outFileName +"_"+ request.getId() + "." + request.getOutput_format();
			}
			else
			{
				// The report end user's folder is used when set, otherwise the requesting user's
				// folder.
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
					outputDelivery=AppConfig.DELIVERY_PATH+request.getDelivery_path()+outFileName+"."+ request.getOutput_format();
					String deliveryDir=AppConfig.DELIVERY_PATH+request.getDelivery_path();
				}
			}
		
	}

}
