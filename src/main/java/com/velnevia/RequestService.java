/*
 * Manages scheduled requests: it checks user privileges, writes audit entries, and turns request
 * records into database rows, side files in the repository folder and Quartz jobs, and later
 * cancels, deletes, reruns, clones or event-triggers them. Each method fetches a RequestDao or
 * FileFolderDao from DaoFactory for the given dc and vdc, and the class has no fields. addRequest
 * is the hub: addGroupRequest, reRunRequest, cloneRequest and triggerEvent all build a record map
 * and pass it through it. Job and trigger names built in addRequest are rebuilt by cancelRequest,
 * deleteRequest and cancelRecurringRequest through ReportScheduler.recurringJobKey, so both sides
 * must stay in step. Group dataset and report-bursting runs keep their group data in .gds and .br
 * files that reRunRequest reads back.
 */
package com.velnevia;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

public class RequestService {

	/**
	 * This Method is used to get Request List by Group Id
	 * 
	 * @param groupId
	 * @param owner
	 * @return List<Request> : list of requests
	 */
	public List<Request> getRequestByGroupId(String groupId, String owner, String dc, String vdc) {
		// Passes straight through to the DAO; any filtering by owner is left to
		// getRequestsByGroupId.
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestsByGroupId(groupId, owner);
	}

	/**
	 * This Method is used to get status by Request Id
	 * 
	 * @param requestId
	 * @param userName
	 * @return Map<String,Object> : contains status and file id if present
	 */
	public Map<String, Object> getRequestStatus(int requestId, String userName, String dc, String vdc) {
		Map<String, Object> response = new HashMap<String, Object>();
		RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		// The status goes into the map first because the branch below reads it back; if the DAO
		// returns null, toString throws and the exception reaches the caller, since this method
		// has no catch.
		response.put("status", requestDao.getStatus(requestId));
		// The comparison ignores case, so "completed" also triggers the file lookup; for every
		// other status the map holds only "status".
		if ("COMPLETED".equalsIgnoreCase(response.get("status").toString())) {
			// The request row is read with "SYSTEM" as owner, while the file id below is resolved
			// under the caller's userName, using the stored output path, name and format in the
			// REPORTS category.
			Request request = requestDao.getRequestById(requestId, "SYSTEM");
			response.put("fileId", DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileIdByPath("REPORTS",
					request.getOutput_path(), request.getOutput_name(), request.getOutput_format(), userName));
		}
		return response;
	}

	/**
	 * This Method is used to get request by request id
	 * 
	 * @param requestId
	 * @param userName
	 * @param owner
	 * @return Request
	 */
	public Request getRequestById(int requestId, String userName, String owner, String dc, String vdc) {
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestById(requestId, owner);
	}

	/**
	 * This Method is used to remove request by its id
	 * 
	 * @param request_id
	 * @return int : id of the request removed
	 */
	public int deleteRequest(int request_id, String owner, String dc, String vdc) {
		// The audit entry is written before the privilege check, so denied attempts are logged as
		// well.
		AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("deleterequests").toString(), dc, vdc, "REQUEST",
				String.valueOf(request_id));
		// A return value of exactly 1 from isActionUserPrivileged means allowed; any other value
		// makes this method return -1 without touching the request.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(owner,AppConfig.ACTION_MODIFY,"REQUEST")==1 ) {
		return	DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).removeRequest(request_id);	
		}return -1;
	}

	/**
	 * This Method is used to add new requests for all same group requests
	 * 
	 * @param records    : records for new request
	 * @param userName
	 * @param timeZone
	 * @return List<Map<String,Object>>: status of new requests added
	 */
	public List<Map<String, Object>> addGroupRequest(List<Map<String, Object>> records, String userName,
			String timeZone, String dc, String vdc, String isExUsr, String dsname) {
		try {
			// Logged once for the whole batch, before any record is processed.
			AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("addgrouprequest").toString(), dc, vdc,
					"REQUEST", null);
			// Every record in this batch shares one group id, one above the DAO's value; for
			// example, if nextGroupId returns 41, each record gets groupId 42.
			int groupId = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).nextGroupId() + 1;
			List<Map<String, Object>> responseList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < records.size(); i++) {
				Map<String, Object> record = records.get(i);
				// assign group id that is applicable for all request.
				record.put("groupId", groupId);
				// assign isGroupLast to True for last record of group
				if (i == records.size() - 1) {
					record.put("isGroupLast", true);
				} else {
					record.put("isGroupLast", false);
				}
				// The records are changed in place and passed through addRequest one by one; a
				// null result, from a denied or failed record, is still added, so the response
				// list keeps one entry per input record in the same order.
				responseList.add(addRequest(record, userName, timeZone, dc, vdc, isExUsr, dsname));
			}
			return responseList;
		} catch (Exception e) {
			// Any exception stops the loop and the method returns null, but records already
			// handled by addRequest stay inserted and scheduled.
			AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This Method is used to get additional info for all requests
	 * 
	 * @param requestId
	 * @param userName
	 */
	public Map<String, Object> getAdditionalInfo(int requestId, String userName, String dc, String vdc, String owner) {
		try {
			Map<String, Object> response = new HashMap<String, Object>();
			RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			List<RequestParameterBean> params = requestDao.getParameters(requestId);
			// Read with "SYSTEM" as owner; if no row exists, the getOutput_id call below throws
			// and the catch returns null.
			Request request = requestDao.getRequestById(requestId, "SYSTEM");
			Map<String, Object> paramMap = null;
			Map<String, Object> event = requestDao.getEventOfRequest(requestId);
			if (params != null) {
				paramMap = new HashMap<String, Object>();
				for (RequestParameterBean param : params) {
					// These two parameter names are left out of the returned map; all other stored
					// parameters are copied by name.
					if (!param.getParamName().equals("__AIS_ROLES") && !param.getParamName().equals("__AIS_USERNAME")) {
						paramMap.put(param.getParamName(), param.getParamValue());
					}
				}
			}
			// OUTPUT PATH
			if (request.getOutput_id() != 0) {
				// An output id of 0 means no output file, which yields a null "outputpath".
				String path=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(request.getOutput_id());
				// Removed ROOT(REPOSITORY LOCATION)
			 	response.put("outputpath", path.substring(path.indexOf("/", path.indexOf("/", path.indexOf("/")+1)+1), path.length()));
			} else {
				response.put("outputpath", null);
			}
			// "parameters" holds a map when there are any, otherwise a plain string, so callers
			// must handle both types.
			if (paramMap != null && paramMap.size() != 0) {
				response.put("parameters", paramMap);
			} else {
				response.put("parameters", "Request has no parameters.");
			}
			if (event != null) {
				response.put("eventId", event.get("event_id"));
				// The event's type is looked up by the mapped event_id under the given owner; if
				// that lookup returns null, the method throws and returns null.
				response.put("eventName", requestDao.getEventById(Integer.valueOf(event.get("event_id").toString()), owner).getType());
			} else {
				// -1 marks a request with no event mapping.
				response.put("eventId", -1);
			}
			return response;
		} catch (Exception e) {
			AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This Method is used to get all the requests
	 * 
	 * @param userName
	 * @param fromDate
	 * @param toDate
	 * @param timeZone
	 * @param groupId
	 * @return List<Request> : list of requests
	 */
	public List<Request> getAllRequests(String userName, String fromDate, String toDate, String timeZone, int groupId,
			String dc, String vdc) {
		try {
			// The audit entry is written before the privilege check, so denied reads are also
			// logged.
			AuditLogger.log(userName, "Requested to get all request " + String.valueOf(groupId), dc, vdc, "REQUEST",
					String.valueOf(groupId));
			Date from = null;
			Date to = null;
			// The literal user name "ALL" skips the privilege check; any other user needs a VIEW
			// result of exactly 1, otherwise null is returned.
			if(!userName.equals("ALL") && DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
					.isActionUserPrivileged(userName,AppConfig.ACTION_VIEW,"REQUEST")!=1) {
				return null;
			}
			if (fromDate != null) {
				// Both bounds use the same full date-time pattern and are read in the caller's
				// time zone; a null bound stays null and is passed on to the DAO.
				from = AccessChecker.parseDate("yyyy-MM-dd HH:mm:ss", timeZone, fromDate);
			}
			if (toDate != null) {
				to = AccessChecker.parseDate("yyyy-MM-dd HH:mm:ss", timeZone, toDate);
			}
			// A null time zone is passed on as "SYSTEM".
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequests(userName, from, to, groupId,
					timeZone != null ? timeZone : "SYSTEM");
		} catch (Exception e) {
			AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This Method is used to add report-bursting request.
	 * 
	 * @param request
	 * @param record
	 * @param dc
	 * @param vdc
	 * @return updated Request object
	 */
	public Request addReportBurstingReq(Request request, Map<String, Object> record, String dc, String vdc,
			String timestamp) {
		try {
			Path path = null;
			// The timestamp from addRequest is appended after a space, so the folder and file
			// names match the tempoutputname that addRequest puts in the job data.
			String newOutputName = request.getOutput_name() + " " + timestamp;
			// if approval required
			if (request.getApprovalRequired() == 1) {
				path = repositoryPath(new StringBuilder(AppConfig.REPOSITORYLOCATION_PATH).append("/").append(vdc)
						.append(AppConfig.getCategory("APPROVAL")).append("/").append(newOutputName).toString());

			} else {
				path = repositoryPath(new StringBuilder(AppConfig.REPOSITORYLOCATION_PATH).append("/").append(vdc).append("/")
						.append(StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
								: request.getUserName())
						.append(AppConfig.getCategory("REPORTS")).append(request.getOutput_path()).append(newOutputName)
						.toString());
			}
			// A failure here, such as an already existing folder, is only logged, and the code
			// still goes on to write the file inside it.
			try {
				Files.createDirectory(path);
			} catch (IOException e) {
				AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
			}
			ObjectMapper mapper = new ObjectMapper();
			// groupData is serialised with Jackson and then parsed by JSONObject, so it must be a
			// JSON object; a list or scalar makes JSONObject throw and the method return null.
			String obj = record.get("groupData") != null ? mapper.writeValueAsString(record.get("groupData")) : "{}";
			// CREATE with TRUNCATE_EXISTING replaces any older .br file of the same name; the path
			// passes through repositoryPath, which throws for a location outside the repository.
			Files.write(repositoryPath(path + "/" + newOutputName + ".br"),
					new JSONObject(obj).toString().getBytes("utf-8"), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
			// "gbr" is the marker reRunRequest checks to rebuild a bursting rerun from the .br
			// file.
			request.setOutput_format("gbr");
			return request;
		} catch (Exception e) {
			// On any failure null is returned, and addRequest then carries on with a null request.
			AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This Method is used to add new request
	 * 
	 * @param record
	 * @param owner
	 * @param timeZone
	 * @return Map<String,Object> : contains request id, output file id, requestFor and status
	 */
	public Map<String, Object> addRequest(Map<String, Object> record, String owner, String timeZone, String dc,
			String vdc, String isExUsr, String dsname) {
		// Audit entries are written only when isExUsr is "REPORTS" or "REQUEST", ignoring case; a
		// null isExUsr throws here.
		if (isExUsr.equalsIgnoreCase("REPORTS") || isExUsr.equalsIgnoreCase("REQUEST")) {
			AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("addrequest").toString(), dc, vdc, "REQUEST",
					null);
		}
		// Runs that are not "rightNow" need MODIFY rights on SCHEDULE; without them nothing is
		// inserted and null is returned.
		if(!"rightNow".equals(record.get("frequency")) && DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(owner,AppConfig.ACTION_MODIFY,"SCHEDULE")!=1) {
			AuditLogger.logError(0,0, RequestService.class,
					"Unable to add request. \"scheduleOption\"(=0) not applicable for the USER: userName/owner="+owner+",frequency="+record.get("frequency"), null);
			return null;
		}
		Request request = new Request();
		// The patterns let BeanUtils turn date strings such as "yyyy-MM-dd HH:mm:ss", with or
		// without a zone suffix, into Date properties during populate.
		String datePatterns[] = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss",
				"yyyy-MM-dd HH:mm:ss z", "yyyy-MM-dd z", "HH:mm:ss z" };
		DateConverter dateConverter = new DateConverter();
		dateConverter.setPatterns(datePatterns);
		// ConvertUtils.register replaces the Date converter for BeanUtils conversions at large,
		// not just for this call.
		ConvertUtils.register(dateConverter, Date.class);
		try {
			// Copies every record entry whose key matches a writable Request property, converting
			// values to the property types; keys with no matching property are ignored.
			BeanUtils.populate(request, record);
			if (isExUsr.equalsIgnoreCase("REPORTS") || isExUsr.equalsIgnoreCase("REQUEST")) {
				AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("requestadded").toString(), dc, vdc,
						"REQUEST", request.getFileId());
			}
			// SSO Implementation
			// If SSO Enabled
			if (record.containsKey("ssoFlag") && "true".equalsIgnoreCase(record.get("ssoFlag").toString())) {
				// When ssoFlag is "true", failed SSO access returns an error map rather than null,
				// so callers get a message and code 3001 instead of a silent failure.
				if(!AccessChecker.checkSsoAccess(Integer.valueOf(request.getFileId()), Integer.valueOf(request.getFileId()), owner, dc, vdc)) {
					//If sso access not valid then return error
					Map<String, Object> err=new HashMap<String, Object>();
					err.put("error", AppConfig.allConfiguration.get("sso-sso_error_msg").toString());
					err.put("errorCode", "3001");
					return err;
				}
			}
			// Event requests wait for triggerEvent and get no Quartz job here; every other
			// frequency starts as SCHEDULED.
			if ("Event".equals(request.getFrequency())) {
				request.setStatus("WAITING_FOR_EVENT");
			} else {
				request.setStatus("SCHEDULED");
			}
			// Owner, creator and last updater are all set from the caller, overwriting any values
			// that populate copied from the record.
			request.setUserName(owner);
			request.setCreated_by(owner);
			request.setCreated_on(Calendar.getInstance().getTime());
			request.setLast_updated_by(owner);
			String outputName = null;
			// Day comes before month and the time uses hyphens; the same timestamp names the group
			// folder and file here and in addReportBurstingReq, and reappears in the
			// tempoutputname entries of the job data.
			String timestamp = new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S").format(new Date());
			// if DataSet
			if ("ExecuteDataset".equals(request.getRequestFor()) && record.containsKey("dsgroup")
					&& (boolean) record.get("dsgroup")) {
				outputName = request.getOutput_name() + " " + timestamp;
				// The folder sits under the end user, or the owner, in the DATASETS category below
				// the output path, named by output name plus timestamp.
				Path path = repositoryPath(
						new StringBuilder(AppConfig.REPOSITORYLOCATION_PATH).append("/").append(vdc).append("/")
								.append(
										StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser()
												: request.getUserName())
								.append(AppConfig.getCategory("DATASETS")).append(request.getOutput_path())
								.append(outputName).toString());
				try {
					// An existing folder or other IO failure is only logged, and the write below
					// still runs.
					Files.createDirectory(path);
				} catch (IOException e) {
					AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
				}
				ObjectMapper mapper = new ObjectMapper();
				String obj = record.get("groupObject") != null
						? mapper.writeValueAsString(record.get("groupObject"))
						: "{}";
				Files.write(repositoryPath(path + "/" + outputName + ".gds"),
						new JSONObject(obj).toString().getBytes("utf-8"), StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
				// "stash" is the marker reRunRequest checks to restore dsgroup and the group
				// object from the .gds file.
				request.setOutput_format("stash");
			}
			// if burstingReport
			if ("ReportRun".equals(request.getRequestFor()) && record.containsKey("reportBursting")
					&& (boolean) record.get("reportBursting")) {
				// Replaces the request with the bursting result, which sets the output format to
				// "gbr"; a failure there returns null.
				request = addReportBurstingReq(request, record, dc, vdc, timestamp);
			}
			// insert record in Request table
			RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			// The request row must exist before anything else because its id keys the parameters,
			// the recurring row, the LOV run entry and the job name.
			Integer requestId = requestDao.insertRequest(request);
			// Setting the id also lets the catch block below recognise an already inserted request
			// and mark it FAILED.
			request.setId(requestId);
			// LOV runs keep a chain of runs: for example, if the last stored run has currentRunId
			// 40, the new entry gets previousRunId 40 and currentRunId equal to the new request
			// id.
			if (record.containsKey("requestFor") && record.get("requestFor").equals("LovRun")) {
				Map<String, Object> lov = new HashMap<String, Object>();
				lov.put("lovId", record.get("lov_id"));
				lov.put("lovMappingId", record.get("lov_mapping_id"));
				// lov_row_id must be present, as toString on a missing value throws and the
				// request ends as FAILED.
				lov.put("lovRowId", record.get("lov_row_id").toString());
				lov.put("owner", record.get("reportEndUser"));
				// last lov run information.
				Map<String, Object> oldLov = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getLastLovRun(lov, owner);
				// A missing name is taken from the last run when one exists; otherwise the
				// record's value, possibly null, is used.
				lov.put("name", record.get("name") == null && oldLov != null ? oldLov.get("name") : record.get("name"));
				lov.put("previousRunId", oldLov == null ? null : oldLov.get("currentRunId"));
				lov.put("previousRunTime", oldLov == null ? null : oldLov.get("currentRunTime"));
				lov.put("currentRunId", requestId);
				lov.put("currentRunTime", Calendar.getInstance().getTime());
				lov.put("comments", null);
				DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateLovRequest(lov, owner);
			}
			Date scheduleTime = null;
			Date validFrom = null;
			Date validTo = null;
			Boolean updateFlag = false;
			// recurring request
			if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
				if (record.containsKey("scheduleTime") && !record.get("scheduleTime").toString().isEmpty()) {
					// Time fields are read in the caller's zone; a key that is missing or empty
					// leaves its date null.
					scheduleTime = AccessChecker.parseDate("HH:mm:ss", timeZone,
							record.get("scheduleTime").toString());
				}
				if (record.containsKey("validFrom") && !record.get("validFrom").toString().isEmpty()) {
					validFrom = AccessChecker.parseDate("yyyy-MM-dd HH:mm:ss", timeZone,
							record.get("validFrom").toString());
				}
				if (record.containsKey("validTo") && !record.get("validTo").toString().isEmpty()) {
					validTo = AccessChecker.parseDate("yyyy-MM-dd HH:mm:ss", timeZone,
							record.get("validTo").toString());
				}
				// The recurring row starts as SCHEDULED; sched_pattern is required, as a missing
				// one throws on toString.
				RecurringRequest recurringRequest = new RecurringRequest(requestId, owner,
						record.containsKey("description") && record.get("description").toString() != null
								? record.get("description").toString()
								: null,
						record.get("sched_pattern").toString(), scheduleTime, validFrom, validTo, "SCHEDULED", null,
						null);
				// insert in Recurring_Request table
				Integer recurringId = requestDao.insertRecurringRequest(recurringRequest);
				// The recurring id, not the request id, becomes the job id for recurring and
				// advanced runs further down.
				request.setRecurringId(recurringId);
			}
			// inserted list of parameters
			if (request.getParameterObject() != null) {
				Map<String, Object> parameterMap = request.getParameterObject();
				if (!parameterMap.isEmpty()) {
					List<RequestParameterBean> parameterBeans = new ArrayList<RequestParameterBean>();
					for (String key : parameterMap.keySet()) {
						// Each value is stored as a string, an empty one for null; its type comes
						// from parameterTypeObject when that map has the key, else from the
						// value's runtime class, else String. For example, Integer 5 with no
						// declared type is stored as "5" with "java.lang.Integer".
						parameterBeans.add(new RequestParameterBean(requestId, key,
								parameterMap.get(key) != null ? parameterMap.get(key).toString() : "",
								record.containsKey("parameterTypeObject")
										&& ((Map<String, Object>) record.get("parameterTypeObject"))
												.containsKey(key)
														? (String) ((Map<String, Object>) record.get("parameterTypeObject"))
																.get(key)
														: (parameterMap.get(key) != null
																? parameterMap.get(key).getClass().getName()
																: String.class.getName())));
					}
					requestDao.insertParameters(parameterBeans);
				}
			}
			// Job Scheduler
			ReportScheduler jobScheduler = new ReportScheduler();
			// Called for every request, including Event ones, before the job data below is
			// assembled.
			jobScheduler.schedule(request, dc, vdc);
			Map<String, Object> response = new HashMap<String, Object>();
			response.put("requestId", requestId);
			// outputFileId is always 0 at this point; the status is the one set above, SCHEDULED
			// or WAITING_FOR_EVENT.
			response.put("outputFileId", 0);
			response.put("requestFor", request.getRequestFor());
			response.put("status", request.getStatus());
			if ("Event".equals(request.getFrequency())) {
				// Event requests only get a start date of now and no Quartz job.
				request.setStartDate(Calendar.getInstance().getTime());
			} else {
				// set data to be passed to job in job data map here
				Map<String, Object> jobData = new HashMap<String, Object>();
				String jobName = null;
				String jobGroupName = null;
				Map<String, Object> forGroupDash = null;
				Object jobListener = null;
				Class<?> jobClass = null;
				Map<String, Object> forGroupReport = null;
				jobData.put("dc", dc);
				jobData.put("vdc", vdc);
				jobData.put("dsname", dsname);
				// Recurring and advanced jobs are keyed by the recurring id, so every occurrence
				// of a series shares one job name; other frequencies use the request id.
				int id = "Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())
						? request.getRecurringId()
						: requestId;
				// Each branch picks a job name, group, listener and job class from requestFor;
				// names are prefix plus id, with "Rec_" before recurring ones, for example
				// "Rec_Report-12" for recurring id 12 or "Report-57" for request 57. cancelRequest
				// and deleteRequest rebuild these names, so a change here must be matched there.
				if ("ExecuteMerge".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_ExecuteMerge-" + id;
					} else {
						jobName = "ExecuteMerge-" + id;
					}
					if (record.containsKey("replaceDefault")) {
						jobData.put("replaceDefault", record.get("replaceDefault"));
					}
					jobGroupName = "ExecuteMergeGroup";
					jobListener = new ExecuteMergeListener();
					jobClass = ExecuteMergeJob.class;
				} else if ("ExecuteDataset".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_ExecuteDataset-" + id;
					} else {
						jobName = "ExecuteDataset-" + id;
					}
					if (record.containsKey("replaceDefault")) {
						jobData.put("replaceDefault", record.get("replaceDefault"));
					}
					// The job is told whether this is a dataset group run; when it is,
					// forGroupDash passes the plain output name, the optional suffix and the
					// timestamped folder name used above.
					jobData.put("dsgroup", record.containsKey("dsgroup") ? (boolean) record.get("dsgroup") : false);
					if (record.containsKey("dsgroup") && (boolean) record.get("dsgroup")) {
						forGroupDash = new HashMap<String, Object>();
						forGroupDash.put("outputname", record.get("output_name").toString());
						forGroupDash.put("outputsuffix",
								record.get("output_suffix") != null ? record.get("output_suffix").toString() : null);
						forGroupDash.put("tempoutputname", record.get("output_name").toString() + " " + timestamp);

						jobData.put("forGroupDash", forGroupDash);
					}
					jobGroupName = "ExecuteDatasetGroup";
					jobListener = new ExecuteDatasetListener();
					jobClass = ExecuteDatasetJob.class;
				} else if ("Cleaner".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Cleaner-" + id;
					} else {
						jobName = "Cleaner-" + id;
					}
					jobGroupName = "CleanerGroup";
					// Cleaner, Archive and Purge jobs run without a listener.
					jobListener = null;
					jobClass = CleanerJob.class;
				} else if ("Archive".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Archive-" + id;
					} else {
						jobName = "Archive-" + id;
					}
					jobGroupName = "ArchiveGroup";
					jobListener = null;
					jobClass = ArchiveJob.class;
				} else if ("Purge".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Purge-" + id;
					} else {
						jobName = "Purge-" + id;
					}
					jobGroupName = "PurgeGroup";
					jobListener = null;
					jobClass = PurgeJob.class;
				} else if ("ExecuteAnaDash".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_AnaDash-" + id;
					} else {
						jobName = "AnaDash-" + id;
					}
					jobGroupName = "AnaDashGroup";
					jobListener = new ReportFailureListener();
					jobClass = ReportExecutionJob.class;
				} else if ("ROFEXECUTION".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Report-" + id;
					} else {
						jobName = "Report-" + id;
					}
					if (record.containsKey("replaceDefault")) {
						jobData.put("replaceDefault", record.get("replaceDefault"));
					}
					jobGroupName = "ReportGroup";
					jobListener = new ReportFailureListener();
					jobClass = ReportExecutionJob.class;
					// Alerts Module
				} else if ("ALERTSEXECUTION".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Alert-" + id;
					} else {
						jobName = "Alert-" + id;
					}
					jobGroupName = "AlertGroup";
					jobListener = new AlertListener();
					jobClass = AlertJob.class;
					// Notebook
				} else if ("NOTEBOOKRUN".equals(request.getRequestFor())) {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Notebook-" + id;
					} else {
						jobName = "Notebook-" + id;
					}
					if (record.containsKey("replaceDefault")) {
						jobData.put("replaceDefault", record.get("replaceDefault"));
					}
					jobGroupName = "NotebookGroup";
					jobListener = new NotebookListener();
					jobClass = NotebookJob.class;
				} else {
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = "Rec_Report-" + id;
					} else {
						jobName = "Report-" + id;
					}
					if (record.containsKey("replaceDefault")) {
						jobData.put("replaceDefault", record.get("replaceDefault"));
					}
					jobData.put("reportBursting",
							record.containsKey("reportBursting") ? (boolean) record.get("reportBursting") : false);
					// For bursting runs outputtype comes from report_output_type, which must be in
					// the record; reRunRequest restores it from the .br file before calling here.
					if (record.containsKey("reportBursting") && (boolean) record.get("reportBursting")) {
						forGroupReport = new HashMap<String, Object>();
						forGroupReport.put("outputname", record.get("output_name").toString());
						forGroupReport.put("outputtype", record.get("report_output_type").toString());
						forGroupReport.put("outputsuffix",
								record.get("output_suffix") != null ? record.get("output_suffix").toString() : null);
						forGroupReport.put("tempoutputname", request.getOutput_name() + " " + timestamp);
						jobData.put("forGroupReport", forGroupReport);
					}
					jobGroupName = "ReportGroup";
					jobListener = new ReportFailureListener();
					jobClass = ReportExecutionJob.class;
				}
				jobData.put("jobName", jobName);
				jobData.put("jobGroupName", jobGroupName);
				jobData.put("jobListener", jobListener);
				jobData.put("jobClass", jobClass);
				// schedular details
				updateFlag = record.containsKey("updateFlag")
						? Boolean.valueOf(record.get("updateFlag").toString())
						: false;
				jobData.put("requestId", requestId);
				jobData.put("frequency", request.getFrequency());
				jobData.put("startDate", request.getStartDate());
				jobData.put("reSchedule", updateFlag);
				jobData.put("sched_pattern", request.getSched_pattern());
				// A non-empty timeZone entry in the record wins over the server default; the
				// timeZone argument is not used here.
				jobData.put("timeZone",
						record.containsKey("timeZone") && !record.get("timeZone").toString().isEmpty()
								? record.get("timeZone").toString()
								: AccessChecker.defaultTimeZone());
				if (record.containsKey("isGroupLast")) {
					jobData.put("isGroupLast", record.get("isGroupLast"));
				}
				// Reads frequency from the record, not the bean, and throws if the record has no
				// frequency; the validity window and recurring id are passed only for series.
				if ("Recurring".equals(record.get("frequency").toString())
						|| "Advanced".equals(record.get("frequency").toString())) {
					jobData.put("validFrom", validFrom);
					jobData.put("validTo", validTo);
					jobData.put("recurringId", request.getRecurringId());
					// Marks the job data as belonging to the first execution of the series.
					jobData.put("firstExecutionFlag", true);
				}
				// scheduleJob returns the start date, which is stored on the request and saved by
				// the update below.
				request.setStartDate(jobScheduler.scheduleJob(jobData));
			}
			// A request outside any group becomes its own group by taking its id.
			if (request.getGroupId() == 0) {
				request.setGroupId(request.getId());
			}
			// The second write saves what was set after the insert: id, group id, recurring id and
			// start date.
			requestDao.updateRequest(request);
			AuditLogger.logAction(request.getFileId(), "FILE", AuditLogger.AuditAction.SCHEDULE, request.getUserName(),
					"Report scheduled", null, null, dc, vdc);
			return response;
		} catch (Exception e) {
			// The method still returns null after marking the request failed, so callers see the
			// same result as for a denied request.
			AuditLogger.logError(0, 0, RequestService.class, e.getMessage(), e);
			// an inserted request that could not be scheduled never runs
			if (request != null && request.getId() > 0) {
				request.setStatus("FAILED");
				request.setEndDate(Calendar.getInstance().getTime());
				DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
			}
		}
		return null;
	}

	/**
	 * This Method is used to update request.
	 * 
	 * @param updateRequest
	 */
	public int updateRequest(Request updateRequest, String dc, String vdc) {
		// Audited under the request's created_by value, not the caller's.
		AuditLogger.log(updateRequest.getCreated_by(),AppConfig.USER_LOGS_MSG.getProperty("updaterequestsimple").toString(), dc, vdc,
				"REQUEST", String.valueOf(updateRequest.getId()));
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(updateRequest);
	}

	/**
	 * This Method is used to update recurring request.
	 * 
	 * @param updateRecurringRequest
	 */
	public int updateRecurringRequest(RecurringRequest updateRecurringRequest, String dc, String vdc) {
		// Goes straight to the DAO with no audit entry or privilege check.
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRecurringRequest(updateRecurringRequest);
	}

	/**
	 * This Method is used to get the tasks of requests
	 * 
	 * @param request
	 * @param owner
	 * @param userName
	 * @return List<RequestTaskBean> : list of request task details
	 */
	public List<RequestTaskBean> getRequestTasks(Map<String, Object> request, String owner, String userName, String dc,
			String vdc) {
		// The audit entry comes before the VIEW check, so denied reads are logged too.
		AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requesttask").toString(), dc, vdc, "REQUEST",
				null);
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(userName,AppConfig.ACTION_VIEW,"REQUEST")==1){
		// Expects "requestIds" to hold a list of integers; returns null when VIEW rights are
		// missing.
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestTasks((List<Integer>) request.get("requestIds"),
				owner);
		}
		return null;
	}

	/**
	 * This Method is used to re-execute a task of a request
	 * 
	 * @param requestList
	 * @param owner
	 */
	public void reExecuteTasks(List<Map<String, Object>> requestList, String owner, String dc, String vdc) {
		AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("reexecutetask").toString(), dc, vdc, "REQUEST",
				null);
		ReportScheduler jobScheduler = new ReportScheduler();
		// The whole list is passed to ReportScheduler.reExecute; nothing is checked here besides
		// the audit entry.
		jobScheduler.reExecute(requestList, dc, vdc);
	}

	/**
	 * This Method is used to rerun multiple requests
	 * 
	 * @param ids
	 * @param userName
	 * @param timeZone
	 */
	public int reRunRequest(List<Map<String, Object>> ids, String userName, String timeZone, String dc, String vdc,
			String isExUsr, String dsname) throws ParseException {
		// Returns -1 without MODIFY rights on REQUEST, 0 for a null or empty list, otherwise how
		// many reruns addRequest accepted.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(userName,AppConfig.ACTION_MODIFY,"REQUEST")==1){
		int count = 0;
		if (ids == null || ids.isEmpty()) {
			return count;
		}
		Iterator<Map<String, Object>> itr = ids.iterator();
		ReportScheduler jobScheduler = new ReportScheduler();
		while (itr.hasNext()) {
			Map<String, Object> reqIds = itr.next();
			try {
				// The stored request is loaded as a map and the caller's entries are laid over it,
				// so any key the caller sends, such as frequency, overrides the stored value.
				Map<String, Object> rescheduleRequest = jobScheduler.getRequestMap(
						Integer.valueOf(reqIds.get("rerunId").toString()), dc, vdc);
				rescheduleRequest.putAll(reqIds);
				if (isExUsr.equalsIgnoreCase("REQUEST")) {
					AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("rerunrequest").toString(), dc, vdc,
							"REQUEST", reqIds.get("rerunId").toString());
				}
				// drop entries without value
				Iterator<Map.Entry<String, Object>> entries = rescheduleRequest.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, Object> entry = entries.next();
					if (entry.getValue() == null) {
						entries.remove();
					}
				}
				// requestFor must survive the null filter; without it equals throws, the rerun is
				// skipped and the count is unchanged.
				if (rescheduleRequest.get("requestFor").equals("LovRun")) {
					rescheduleRequest.put("lov_id", reqIds.get("lov_id"));
					rescheduleRequest.put("lov_mapping_id", reqIds.get("lov_mapping_id"));
					// The LOV keys are copied from the caller's map; lov_row_id must be present,
					// as toString on null throws.
					rescheduleRequest.put("lov_row_id", reqIds.get("lov_row_id").toString());
				}
				// reportBurstingRequest
				if (rescheduleRequest.get("output_format").equals("gbr")) {
					rescheduleRequest.put("reportBursting", true);
					// read GBR File
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + (StringUtils
							.isNotBlank((String) rescheduleRequest.get("reportEndUser"))
									? rescheduleRequest.get("reportEndUser").toString()
									: userName)
							+ AppConfig.getCategory("REPORTS") + rescheduleRequest.get("output_path")
							+ rescheduleRequest.get("output_name").toString();
					ObjectMapper mapper = new ObjectMapper();
					byte[] data = Files.readAllBytes(
							repositoryPath(path + "/" + rescheduleRequest.get("output_name").toString() + ".br"));
					TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
					};
					Map<String, Object> groupData = mapper.readValue(data, typeRef);
					// The output type is taken from the "data" object of the stored group data; a
					// file without it throws here.
					Map<String, Object> store = (Map<String, Object>) groupData.get("data");
					rescheduleRequest.put("report_output_type", store.get("report_output_type"));
					rescheduleRequest.put("groupData", groupData);
				}
				// groupExecuteDataset req
				if (rescheduleRequest.get("output_format").equals("stash")) {
					rescheduleRequest.put("dsgroup", true);
					// read gds file
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + (StringUtils
							.isNotBlank((String) rescheduleRequest.get("reportEndUser"))
									? rescheduleRequest.get("reportEndUser").toString()
									: userName)
							+ AppConfig.getCategory("DATASETS") + rescheduleRequest.get("output_path")
							+ rescheduleRequest.get("output_name").toString();
					ObjectMapper mapper = new ObjectMapper();
					byte[] data = Files.readAllBytes(
							repositoryPath(path + "/" + rescheduleRequest.get("output_name").toString() + ".gds"));
					TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
					};
					Map<String, Object> groupObject = mapper.readValue(data, typeRef);
					rescheduleRequest.put("groupObject", groupObject);
				}

				// An immediate rerun drops the fields of the old schedule and series, so
				// addRequest creates a plain one-off run.
				if (rescheduleRequest.get("frequency").equals("rightNow")) {
					if (rescheduleRequest.containsKey("priority"))
						rescheduleRequest.remove("priority");
					if (rescheduleRequest.containsKey("sched_pattern"))
						rescheduleRequest.remove("sched_pattern");
					if (rescheduleRequest.containsKey("startDate"))
						rescheduleRequest.remove("startDate");
					if (rescheduleRequest.containsKey("recurringId"))
						rescheduleRequest.remove("recurringId");
					if (rescheduleRequest.containsKey("nextCreated"))
						rescheduleRequest.remove("nextCreated");
				} else if ("Recurring".equals(rescheduleRequest.get("frequency"))
						|| "Advanced".equals(rescheduleRequest.get("frequency"))) {
					// A series rerun drops the old start and end dates, keeping its pattern so
					// addRequest creates a new recurring row.
					if (rescheduleRequest.containsKey("startDate"))
						rescheduleRequest.remove("startDate");
					if (rescheduleRequest.containsKey("endDate"))
						rescheduleRequest.remove("endDate");
				}
				// Any non-null result counts, including the SSO error map that addRequest returns
				// for denied SSO access.
				if (addRequest(rescheduleRequest, userName, timeZone, dc, vdc, isExUsr, dsname) != null)
					count++;
				AuditLogger.logAction(String.valueOf(reqIds.get("rerunId")), "REQUEST", AuditLogger.AuditAction.RETRY, userName,
						"Request id:" + reqIds.get("rerunId") + " rerun by USER:" + userName, null, null, dc, vdc);
			} catch (Exception e) {
				// A failure affects only this entry; the loop moves on to the next id.
				AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
			}
		}
		return count;
		}else {
			return -1;
		}
	}

	/**
	 * This Method is used to clone multiple records
	 * 
	 * @param ids
	 * @param owner
	 * @param timeZone
	 */
	public int cloneRequest(Map<String, Object> ids, String owner, String timeZone, String dc, String vdc,
			String isExUsr, String dsname) {
		// Returns -1 without MODIFY rights on REQUEST; otherwise 1, even when single clones fail.
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(owner,AppConfig.ACTION_MODIFY,"REQUEST")==1){
		ReportScheduler jobScheduler = new ReportScheduler();
		// The map must hold "ids" as a list of integers; each id is unboxed, so a null element
		// throws before the try and escapes the method.
		for (int requestId : (List<Integer>) ids.get("ids")) {
			try {
				// logging
				if (isExUsr.equalsIgnoreCase("REQUEST")) {
					AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("clonerequest").toString(), dc, vdc,
							"REQUEST", String.valueOf(requestId));
				}
				Map<String, Object> cloneRequest = jobScheduler.getRequestMap(requestId, dc, vdc);
				if (cloneRequest != null) {
					// Passing "REQUEST" as isExUsr makes addRequest write its own audit entries,
					// whatever the caller's isExUsr; the clone keeps the stored frequency, and its
					// result is not checked.
					addRequest(cloneRequest, owner, timeZone, dc, vdc, "REQUEST", dsname);
					AuditLogger.logAction(String.valueOf(requestId), "REQUEST", AuditLogger.AuditAction.CLONE, owner,
							"Request id:" + requestId + " cloned by USER:" + owner, null, null, dc, vdc);
				}
			} catch (Exception e) {
				AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
			}
		}
		}else {
			return -1;
		}
		return 1;
	}

	/**
	 * This Method is used to view output of completed/failed requests
	 * 
	 * @param requestId
	 * @param userName
	 * @return Map<String,Object> : contains output of completed/failed request
	 * @throws Exception
	 */
	public Map<String, Object> viewOutputForRequest(int requestId, String userName, String dc, String vdc)
			throws Exception {
		AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("viewoutputrequest").toString(), dc, vdc,
				"REQUEST", String.valueOf(requestId));
		RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request = requestDao.getRequestById(requestId, "SYSTEM");
		Map<String, Object> map = new HashMap<String, Object>();
		// Only SynchRun requests have viewable output here; for any other kind an empty map is
		// returned.
		if ("SynchRun".equalsIgnoreCase(request.getRequestFor())) {
			// The file lives in the caller's TEMP area and is named output name, underscore,
			// request id and format; for name "sales", id 9 and format "html" that is
			// "sales_9.html".
			String outputFile = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/" + userName + AppConfig
					.getCategory("TEMP")
					+ request.getOutput_path() + request.getOutput_name() + "_" + request.getId() + "."
					+ request.getOutput_format();
			// Called only for its check: a location outside the repository throws IOException,
			// which this method passes on to its caller.
			repositoryPath(outputFile);
			map.put("html", new AccessChecker().readHtml(outputFile));
		}
		return map;
	}

	/**
	 * This Method is used to get all recurring requests
	 * 
	 * @param owner
	 * @param userName
	 * @return List<RecurringRequest> : list of recurring requests
	 */
	public List<RecurringRequest> getAllRecurringRequests(String owner, String userName, String dc, String vdc) {
		AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("allrecurringrequest").toString(), dc, vdc,
				"REQUEST", null);
		// The literal owner "ALL" skips the VIEW check; the audit entry above is written either
		// way.
		if(!owner.equals("ALL") && DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(owner,AppConfig.ACTION_VIEW,"REQUEST")!=1) {
			return null;
		}
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getAllRecurringRequests(owner, userName);
	}

	/**
	 * This Method is used to get last completed request
	 * 
	 * @param recurringId
	 * @param owner
	 * @return Request
	 */
	public Request getLastCompletedRequest(int recurringId, String owner, String dc, String vdc) {
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getLastCompletedRequest(recurringId, owner);
	}

	/**
	 * This Method is used to cancel recurring requests
	 * 
	 * @param recurringIds
	 * @param owner
	 * @return List<Integer> : list of id of cancelled requests
	 */
	public List<Integer> cancelRecurringRequest(Map<String, Object> recurringIds, String owner, String dc,
			String vdc) {
		List<Integer> idList = new ArrayList<Integer>();
		TriggerKey triggerKey = null;
		JobKey jobKey = null;
		Scheduler scheduler = null;
		// A missing, null or empty "ids" list returns an empty list without touching the
		// scheduler.
		if (recurringIds.containsKey("ids") && recurringIds.get("ids") != null
				&& !((List<Integer>) recurringIds.get("ids")).isEmpty()) {
			try {
				scheduler = SchedulerProvider.getScheduleFactory().getScheduler();
			} catch (SchedulerException e) {
				AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
			}

			// If the scheduler cannot be obtained, the error is logged and nothing is cancelled.
			if (scheduler != null) {
				for (int id : (List<Integer>) recurringIds.get("ids")) {
					AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("cancelrecurring").toString(), dc, vdc,
							"REQUEST", String.valueOf(id));
					RecurringRequest recurringRequest = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
							.getRecurringRequest(id, "SYSTEM");
					Request request = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
							.getRequestById(recurringRequest.getRequestId(), "SYSTEM");
					// Only a series with no end date, or one ending in the future, is marked
					// cancelled and listed in the result; an already ended series is still
					// unscheduled below.
					if (recurringRequest.getEndDate() == null
							|| recurringRequest.getEndDate().compareTo(Calendar.getInstance().getTime()) > 0) {
						recurringRequest.setStatus("CANCELLED");
						recurringRequest.setNextRuntime(null);
						recurringRequest.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRecurringRequest(recurringRequest);
						idList.add(id);

						// The series' current request is cancelled too unless it is already final;
						// a waiting request that has an approval notification also loses that
						// notification and its approval trigger.
						if (!Arrays.asList("CANCELLED", "COMPLETED", "FAILED").contains(request.getStatus())) {
							if ("WAITING".equals(request.getStatus()) && ((request.getApprovalRequired() == 1
									&& request.getApprovalNotificationId() > 0)
									|| (request.getGroupApprovalRequired() == 1
											&& request.getGrpApprovalNotificationId() > 0))) {
								if (request.getApprovalNotificationId() > 0) {
									DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
											.deleteNotification(request.getApprovalNotificationId());
									try {
										scheduler.unscheduleJob(new TriggerKey("Approval-" + request.getId(),
												"RequestApprovalGroup"));
									} catch (SchedulerException e) {
										AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
									}
								}
								if (request.getGrpApprovalNotificationId() > 0) {
									DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
											.deleteNotification(request.getGrpApprovalNotificationId());
									try {
										scheduler.unscheduleJob(
												new TriggerKey("GroupApproval-" + request.getId(), "GroupApproval"));
									} catch (SchedulerException e) {
										AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
									}
								}
							}
							DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(request.getId(),
									"CANCELLED");
							request.setStatus("CANCELLED");
							request.setEndDate(Calendar.getInstance().getTime());
							DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						}
					}

					// get JobKey and TriggerKey
					String[] key = ReportScheduler.recurringJobKey(request.getRequestFor());
					triggerKey = new TriggerKey(key[0] + id, key[1]);
					jobKey = new JobKey(key[0] + id, key[1]);
					if (triggerKey != null) {
						try {
							if (scheduler.getTrigger(triggerKey) != null && scheduler.getTrigger(triggerKey)
									.getFireTimeAfter(Calendar.getInstance().getTime()) != null) {
								// When the job's data holds a different request id, the series has
								// moved on to a newer occurrence, and that request is cancelled as
								// well.
								if (scheduler.getJobDetail(jobKey).getJobDataMap().containsKey("requestId")) {
									// The stored value is cast to int, so requestId must be held
									// in the job data as an Integer.
									if (recurringRequest.getRequestId() != (int) scheduler.getJobDetail(jobKey)
											.getJobDataMap().get("requestId")) {
										// cancel the request the job currently holds
										Request requestTmp = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
												.getRequestById(
														(int) scheduler.getJobDetail(jobKey).getJobDataMap()
																.get("requestId"),
														"SYSTEM");
										requestTmp.setStatus("CANCELLED");
										requestTmp.setEndDate(Calendar.getInstance().getTime());
										DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(requestTmp);
										DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
												.updateRequestStatus(requestTmp.getId(), "CANCELLED");
									}
								}
							}
						} catch (SchedulerException e) {
							AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
						}
						try {
							// Unscheduling is attempted whether or not the earlier checks
							// succeeded, and failures are only logged.
							scheduler.unscheduleJob(triggerKey);
						} catch (SchedulerException e) {
							AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
						}
					}
				}
			}
		}
		return idList;
	}

	/**
	 * This Method is used to delete request.
	 * 
	 * @param ids
	 * @param user
	 * @return List<Integer>
	 */
	public List<Integer> deleteRequest(Map<String, Object> ids, String user, String dc, String vdc) {
		List<Integer> deletedList = new ArrayList<Integer>();
		Scheduler scheduler;
		try {
			// A SchedulerException anywhere stops the loop; ids deleted before it are still
			// returned.
			scheduler = SchedulerProvider.getScheduleFactory().getScheduler();
			for (int reqId : (List<Integer>) ids.get("ids")) {
				AuditLogger.log(user, AppConfig.USER_LOGS_MSG.getProperty("deleterequests").toString(), dc, vdc,
						"REQUEST", String.valueOf(reqId));
				Request request = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestById(reqId,
						"SYSTEM");
				// For Event requests only the first event mapping is removed before the request
				// rows.
				if ("Event".equalsIgnoreCase(request.getFrequency())) {
					// delete the event mapping of the request
					List<Map<String, Object>> maps = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
							.getEventRequestMaps(reqId);
					if (maps != null && maps.size() > 0) {
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
								.deleteEventRecord(Integer.valueOf(maps.get(0).get("id").toString()));
					}
					deletedList.add(deleteRequestStmt(request, reqId, dc, vdc));
				} else {
					// get JobKey and TriggerKey: the names that addRequest gave the job
					String jobName = null;
					String jobGroup = null;
					TriggerKey triggerKey = null;
					// recurringJobKey gives the series prefix and job group; dropping "Rec_" gives
					// the one-off name, so "Rec_Report-" with request 57 becomes "Report-57".
					String[] key = ReportScheduler.recurringJobKey(request.getRequestFor());
					if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
						jobName = key[0] + request.getRecurringId();
					} else {
						jobName = key[0].substring("Rec_".length()) + reqId;
					}
					jobGroup = key[1];
					triggerKey = new TriggerKey(jobName, jobGroup);

					// delete
					if ("COMPLETED".equalsIgnoreCase(request.getStatus())
							|| "FAILED".equalsIgnoreCase(request.getStatus())
							|| "CANCELLED".equalsIgnoreCase(request.getStatus())
							|| "SATISFIED".equalsIgnoreCase(request.getStatus())
							|| "NOTSATISFIED".equalsIgnoreCase(request.getStatus())) {
						Trigger trigger = scheduler.getTrigger(triggerKey);
						// For rightNow and Once requests every path deletes the rows, whether or
						// not a trigger is left.
						if ("rightNow".equalsIgnoreCase(request.getFrequency())
								|| "Once".equalsIgnoreCase(request.getFrequency())) {
							if (trigger != null) {
								if (trigger.getFireTimeAfter(Calendar.getInstance().getTime()) == null) {
									// ignore cancelled and completed records , delete them directly
									deletedList.add(deleteRequestStmt(request, reqId, dc, vdc));
								} else {
									// delete for rightNow requests
									deletedList.add(deleteRequestStmt(request, reqId, dc, vdc));
								}
							} else {
								deletedList.add(deleteRequestStmt(request, reqId, dc, vdc));
							}
						} else if ("Recurring".equalsIgnoreCase(request.getFrequency())
								|| ("Advanced".equalsIgnoreCase(request.getFrequency()) && trigger == null)) {
							int reqid = deleteRequestStmt(request, reqId, dc, vdc);
							// check for other requests of the same recurring id
							List<Request> recurringRequests = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
									.findRequestsByRecurringId(request.getRecurringId());
							// The shared recurring row is removed only once no request of the
							// series remains after this deletion.
							if (recurringRequests.size() == 0) {
								// delete the recurringBean also
								DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
										.deleteRecurringRequest(request.getRecurringId());
							}
							deletedList.add(reqid);
						}
					} else {
						// requests not in a final status are deleted directly
						deletedList.add(deleteRequestStmt(request, reqId, dc, vdc));
					}
				}
			}
		} catch (SchedulerException e) {
			AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
		}
		return deletedList;
	}

	/* deletes the parameters, the details and the request itself */
	public int deleteRequestStmt(Request request, int reqId, String dc, String vdc) {
		// Parameters are looked up by the bean's id, but the deletes below use reqId, so both must
		// name the same request.
		List<RequestParameterBean> paramList = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc)
				.getParameters(request.getId());
		if (paramList != null && !paramList.isEmpty()) {
			DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).deleteParameters(reqId);
		}
		// Child rows go first and the request row last; reqId is returned whatever the DAO calls
		// report.
		DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).deleteRequestDetails(reqId);
		DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).removeRequest(reqId);
		return reqId;
	}

	/**
	 * This Method is used to cancel requests
	 * 
	 * @param ids
	 * @param owner
	 * @return List<Integer> : list of id of cancelled requests
	 */
	public List<Integer> cancelRequest(Map<String, Object> ids, String owner, String dc, String vdc) {
		List<Integer> idList = new ArrayList<Integer>();
		TriggerKey triggerKey = null;
		Request request = null;
		Scheduler scheduler;
		try {
			scheduler = SchedulerProvider.getScheduleFactory().getScheduler();
			// A SchedulerException ends the loop; the ids cancelled so far are still returned.
			for (int id : (List<Integer>) ids.get("ids")) {
				AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("cancelrequest").toString(), dc, vdc,
						"REQUEST", String.valueOf(id));
				request = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestById(id, "SYSTEM");
				String jobName = null;
				String jobGroup = null;
				// get JobKey and TriggerKey: the names that addRequest gave the job
				String[] key = ReportScheduler.recurringJobKey(request.getRequestFor());
				if ("Recurring".equals(request.getFrequency()) || "Advanced".equals(request.getFrequency())) {
					jobName = key[0] + request.getRecurringId();
				} else {
					jobName = key[0].substring("Rec_".length()) + id;
				}
				jobGroup = key[1];
				triggerKey = new TriggerKey(jobName, jobGroup);
				// only waiting, scheduled or running requests can be cancelled
				if (!"WAITING".equalsIgnoreCase(request.getStatus()) && !"SCHEDULED".equalsIgnoreCase(request.getStatus())
						&& !"RUNNING".equalsIgnoreCase(request.getStatus())) {
					continue;
				}
				Trigger trigger = scheduler.getTrigger(triggerKey);
				if (!"rightNow".equalsIgnoreCase(request.getFrequency())
						&& !"Once".equalsIgnoreCase(request.getFrequency())) {
					// Series requests, and advanced ones that still have a trigger, are handled by
					// comparing their start date with now.
					if ("Recurring".equalsIgnoreCase(request.getFrequency())
							|| ("Advanced".equalsIgnoreCase(request.getFrequency()) && trigger != null)) {
						// A start date in the past is taken to mean the run is under way: the job
						// is interrupted and listed, but the status is not changed here.
						if (request.getStartDate().compareTo(Calendar.getInstance().getTime()) < 0) {
							// already started, interrupt the running job
							scheduler.interrupt(new JobKey(jobName, jobGroup));
							idList.add(id);
						} else if (request.getStartDate().compareTo(Calendar.getInstance().getTime()) > 0
								&& trigger.getPreviousFireTime() == null) {
							// If a later fire exists, the trigger is moved to it, so the series
							// skips only the cancelled occurrence; for example, with fires at
							// 08:00 and 09:00 the trigger now starts at 09:00.
							if (trigger.getFireTimeAfter(trigger.getNextFireTime()) != null) {
								// reschedule
								Date nextFire = scheduler.rescheduleJob(triggerKey, trigger.getTriggerBuilder()
										.startAt(trigger.getFireTimeAfter(trigger.getNextFireTime())).build());
								request.setStatus("CANCELLED");
								request.setEndDate(Calendar.getInstance().getTime());
								DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
								// the series' job moves on to a new occurrence for the rescheduled fire
								ReportScheduler.scheduleNextRecurrence(request, nextFire, dc, vdc);
								idList.add(id);
							} else {
								// No later fire means this was the last occurrence, so the trigger
								// is removed entirely.
								scheduler.unscheduleJob(triggerKey);
								request.setStatus("CANCELLED");
								request.setEndDate(Calendar.getInstance().getTime());
								DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
								idList.add(id);
							}
						} else {
							scheduler.unscheduleJob(triggerKey);
							request.setStatus("CANCELLED");
							request.setEndDate(Calendar.getInstance().getTime());
							DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
							idList.add(id);
						}
					} else {
						// An advanced request without a trigger has no job to stop; only its
						// stored status changes.
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(id, "CANCELLED");
						request.setStatus("CANCELLED");
						request.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						idList.add(id);
					}
				} else if (trigger != null) {
					// Both a future fire time and a start date not before now are required to
					// count as still waiting.
					if (trigger.getFireTimeAfter(Calendar.getInstance().getTime()) != null
							&& request.getStartDate().compareTo(Calendar.getInstance().getTime()) >= 0) {
						// means schedule time is in future and is waiting for it.
						scheduler.unscheduleJob(triggerKey);
						request.setStatus("CANCELLED");
						request.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(id, "CANCELLED");
						idList.add(id);
					} else {
						// status is RUNNING, need to interrupt the job
						scheduler.interrupt(new JobKey(jobName, jobGroup));
						idList.add(id);
					}
				} else {
					// With no trigger, a request waiting for approval that nobody has approved
					// loses its approval job, if any tries were made, and its notification, and is
					// cancelled.
					if ("WAITING".equalsIgnoreCase(request.getStatus()) && (1 == request.getApprovalRequired())
							&& request.getApprovedBy() == null) {
						if (request.getNo_of_try_approval() > 0) {
							// delete from quartz
							new ReportScheduler().cancelJob("Approval-" + request.getId(), "RequestApprovalGroup");
						}
						// delete the notification for approver of user request
						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
								.deleteNotification(request.getApprovalNotificationId());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(id, "CANCELLED");
						request.setStatus("CANCELLED");
						request.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						idList.add(id);
					}
					// The group approval check follows; if the request was just cancelled above,
					// its status is no longer WAITING and this branch is skipped.
					if ("WAITING".equalsIgnoreCase(request.getStatus())
							&& (1 == request.getGroupApprovalRequired() && (request.getGroupApprovedBy() == null))) {
						if (request.getNo_of_try_groupApproval() > 0) {
							// delete from quartz
							new ReportScheduler().cancelJob("GroupApproval-" + request.getId(), "GroupApproval");
						}
						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc)
								.deleteNotification(request.getGrpApprovalNotificationId());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(id, "CANCELLED");
						request.setStatus("CANCELLED");
						request.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						idList.add(id);
					} else if (0 == (request.getApprovalRequired())) {
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestStatus(id, "CANCELLED");
						request.setStatus("CANCELLED");
						request.setEndDate(Calendar.getInstance().getTime());
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequest(request);
						idList.add(id);
					}
				}
			}
		} catch (SchedulerException e) {
			AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
		}
		return idList;
	}

	/**
	 * This Method is used to get parameter details of request
	 * 
	 * @param requestId
	 * @param owner
	 * @return List<RequestParameterBean> : list of parameter details of request
	 */
	public List<RequestParameterBean> getRequestParameters(int requestId, String owner, String dc, String vdc) {
		// The owner argument is not passed on; the DAO returns every parameter of the request.
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getParameters(requestId);
	}

	/**
	 * This Method is used to add and update event
	 * 
	 * @param eventBean
	 * @param userName
	 * @param isUpdate
	 * @return int : id of the event added/updated
	 */
	public int addUpdateEvent(EventBean eventBean, String userName, int isUpdate, String dc, String vdc) {
		try {
			// Returns -4 without MODIFY rights on SCHEDULE, -1 for a null bean or any exception,
			// and otherwise the event id, which is 0 when an update changed no rows or isUpdate is
			// neither 0 nor 1.
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
					.isActionUserPrivileged(userName,AppConfig.ACTION_MODIFY,"SCHEDULE")==1) {
			if (eventBean != null) {
				// The event is always saved under the caller, overwriting any owner on the bean.
				eventBean.setOwner(userName);
				int eventId = 0;
				if (isUpdate == 0) {
					eventId = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).insertEvent(eventBean);
					AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requestaddevent").toString(), dc, vdc,
							"REQUEST", String.valueOf(eventId));
				} else if (isUpdate == 1) {
					if (DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateEvent(eventBean) > 0) {
						eventId = eventBean.getId();
						AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requestupdateevent").toString(),
								dc, vdc, "REQUEST", String.valueOf(eventId));
					}
				}
				if (eventId > 0) {
					// clear if updating an event
					if (isUpdate == 1) {
						// An update removes the event's request links, so requests must be linked
						// again through updateRequestsForEvent.
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).clearEventRequests(eventId);
					}
					// insert event mails
					if (eventBean.getEventMails() != null) {
						// Mails are inserted for both new and updated events whenever the bean
						// carries a list.
						DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).insertEventMails(eventBean.getEventMails(),
								eventId);
					}
				}
				return eventId;
			} else {
				AuditLogger.logError(0, 2, RequestService.class, "Event details not found while adding/updating event", null);
				return -1;
			}
			}else {
				AuditLogger.logError(0, 0, RequestService.class,"Unable to add/update event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner="+userName, null);
				return -4;
			}
		} catch (Exception e) {
			AuditLogger.logError(0, 2, RequestService.class, e.getMessage(), e);
		}
		return -1;
	}

	/**
	 * This method is to get a list of requestIds of an event
	 * 
	 * @param eventId
	 * @param userName
	 * @return List<Integer>
	 */
	public List<Integer> getRequestsForEvent(int eventId, String userName, String dc, String vdc) {
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getRequestsForEvent(eventId, userName);
	}

	/**
	 * This Method is used to update request for an event.
	 * 
	 * @param updateMap
	 * @param user
	 */
	public int[] updateRequestsForEvent(Map<String, Object> updateMap, String user, String dc, String vdc) {
		AuditLogger.log(user, AppConfig.USER_LOGS_MSG.getProperty("updateeventrequest").toString(), dc, vdc, "REQUEST",
				updateMap.get("eventId").toString());
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(user,AppConfig.ACTION_MODIFY,"SCHEDULE")==1) {
		// Returns null without MODIFY rights on SCHEDULE; requestId is passed on as a string.
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).updateRequestsForEvent((int) updateMap.get("eventId"),
				(String) updateMap.get("requestId"), user);
		}else {
			AuditLogger.logError(0,0, RequestService.class,
					"Unable to update requests for event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner="+user, null);
			return null;
		}
	}

	/**
	 * This method is to get eventBean by event number
	 * 
	 * @param eventNumber
	 * @return EventBean
	 */
	public EventBean getEventByNumber(String userName, String eventNumber, String dc, String vdc) {
		// The lookup runs before the audit entry so the entry can record the found event's id, or
		// null when none is found.
		EventBean eventBean = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getEventByNumber(eventNumber,
				userName);
		AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requesteventnumber").toString(), dc, vdc,
				"REQUEST", eventBean != null ? String.valueOf(eventBean.getId()) : null);
		if (eventBean != null) {
			// Mails are attached only to a found event; null is returned when none is found.
			eventBean.setEventMails(DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getEventMails(eventBean.getId()));
		}
		return eventBean;
	}

	/**
	 * This method is to get eventBean by event id
	 * 
	 * @param eventId
	 * @return EventBean
	 */
	public EventBean getEventById(int eventId, String userName, String dc, String vdc) {
		AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requesteventid").toString(), dc, vdc, "REQUEST",
				String.valueOf(eventId));
		EventBean eventBean = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getEventById(eventId, userName);
		if (eventBean != null) {
			eventBean.setEventMails(DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getEventMails(eventBean.getId()));
		}
		return eventBean;
	}

	/**
	 * This method is to delete event by event id
	 * 
	 * @param eventId
	 * @return int
	 */
	public int deleteEvent(int eventId, String userName, String dc, String vdc) {
		AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requesteventdelete").toString(), dc, vdc,
				"REQUEST", String.valueOf(eventId));
		if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
				.isActionUserPrivileged(userName,AppConfig.ACTION_MODIFY,"SCHEDULE")==1) {
		return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).deleteEvent(eventId, userName);
		}else {
			AuditLogger.logError(0,0, RequestService.class,
					"Unable to delete event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner="+userName, null);
			return -4;
		}
	}

	/**
	 * This method is to get all the events with their mails
	 * 
	 * @return List<EventBean>
	 */
	public List<EventBean> getAllEvents(String owner, String dc, String vdc) {
		RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		List<EventBean> eventBeanList = requestDao.getAllEvents(owner);
		if (eventBeanList != null) {
			for (EventBean eventBean : eventBeanList) {
				// Each event gets its mails with one extra DAO call per event.
				eventBean.setEventMails(requestDao.getEventMails(eventBean.getId()));
			}
		}
		return eventBeanList;
	}

	/**
	 * This method is to trigger request for an event
	 * 
	 * @param userName
	 * @param event    : event number or event id
	 * @param isNumber : true if event is an event number
	 * @return List<Map<String,Object>> : responses of the requests triggered
	 */
	public List<Map<String, Object>> triggerEvent(String userName, Object event, boolean isNumber, String dc,
			String vdc, String dsname) {
		try {
			// Needs MODIFY rights on SCHEDULE; otherwise an error is logged and null returned.
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
					.isActionUserPrivileged(userName,AppConfig.ACTION_MODIFY,"SCHEDULE")==1) {
			List<Integer> requestIds = null;
			RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
			// event must be a String when isNumber is true and an Integer otherwise, or the cast
			// throws and null is returned.
			EventBean eventBean = isNumber ? requestDao.getEventByNumber((String) event, userName)
					: requestDao.getEventById((int) event, userName);
			if (eventBean == null) {
				AuditLogger.logError(0,2, RequestService.class,
						"No event found in application metadata:"+(isNumber ? "event_no=" : "event_id=")+ event+" owner="+userName, null);
				return null;
			}
			// Linked requests are found by the same key type used for the event lookup.
			requestIds = isNumber ? requestDao.getRequestIdsByEventNo((String) event, userName)
					: requestDao.getRequestsForEvent((int) event, userName);
			List<Map<String, Object>> responseList = null;
			if (requestIds != null && !requestIds.isEmpty()) {
				responseList = new ArrayList<Map<String, Object>>();
				Map<String, Object> response = null;
				for (int clonedRequestId : requestIds) {
					ReportScheduler reportScheduler = new ReportScheduler();
					// Each linked request serves as a template: its stored fields are copied into
					// a fresh record for a new run.
					Map<String, Object> cloneRecord = reportScheduler.getRequestMap(clonedRequestId, dc, vdc);
					if (cloneRecord != null) {
						// Forcing "rightNow" makes each trigger a one-off immediate run and skips
						// the scheduling privilege check inside addRequest, which this method has
						// already made.
						cloneRecord.put("frequency", "rightNow");
						try {
							// Runs use the "SYSTEM" time zone; a null result from addRequest is
							// still added to the response list.
							response = addRequest(cloneRecord, userName, "SYSTEM", dc, vdc, "REQUEST", dsname);
							responseList.add(response);
							// logging
							AuditLogger.log(userName, AppConfig.USER_LOGS_MSG.getProperty("requesteventtrigger").toString(), dc, vdc,
									"REQUEST", String.valueOf(clonedRequestId));
							AuditLogger.logAction(String.valueOf(clonedRequestId), "REQUEST", AuditLogger.AuditAction.TRIGGERED,
									userName,
									"Request triggered for event:request_id=" + clonedRequestId + "," + (isNumber
											? "event_no="
											: "event_id=") + event + ",owner:" + userName,
									null, null, dc, vdc);
						} catch (Exception e) {
							AuditLogger.logError(0,2, RequestService.class,"Error while triggering event:" + (isNumber ? "event_no=" : "event_id=")
									+ event + ",requestId=" + clonedRequestId + ",owner=" + userName+"-----"+e.getMessage(), e);
							continue;
						}
					} else {
						AuditLogger.logError(0,2, RequestService.class,
								"Clone not found for request:requestId=" + clonedRequestId + ",owner=" + userName, null);
					}
				}
			} else {
				AuditLogger.logError(0,2, RequestService.class,"No associated requests for the event:"
						+ (isNumber ? "event_no=" : "event_id=") + event+" owner="+userName, null);
			}
			// email trigger start
			//trigger email only if associated
			if (eventBean.getEmail_templateId() > 0) {
				List<EventMail> eventMails=requestDao.getEventMails(eventBean.getId());
				if(eventMails!=null && !eventMails.isEmpty()) {
					String templateFile = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
							.getAbsoluteFilePath(eventBean.getEmail_templateId());
					if (StringUtils.isBlank(templateFile)) {
						AuditLogger.logError(0,2, RequestService.class,
								"record not found in application metadata: id=" + eventBean.getEmail_templateId(), null);
						// Template problems end the method early but still return the runs already
						// triggered.
						return responseList;
					}
					if (!Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + templateFile).toFile().exists()) {
						AuditLogger.logError(0,2, RequestService.class,
								"Email template not found in repository: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/"
										+ vdc + templateFile,
								null);
						return responseList;
					}
					String path = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + templateFile;
					JSONObject json;
					try {
						// The template text comes from the "data" entry of the JSON file; subject
						// and description default to empty strings.
						json = new JSONObject(AccessChecker.readJson(path).get("data").toString());
					} catch (JSONException e) {
						AuditLogger.logError(0,2, RequestService.class,
								"Invalid email template content: path=" + AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + path, e);
						return responseList;
					}
					String subject = json.has("subject") ? json.get("subject").toString() : "";
					String description = json.has("description") ? json.get("description").toString() : "";
					String users = null;
					String roles = null;
					List<String> recipients = null;
					EmailSender emailSender = new EmailSender();
					for (EventMail e : eventMails) {
						recipients = new ArrayList<String>();
						recipients.add(e.getRecipient());
						// EXTERNAL recipients are mailed one by one, with the text before the "@"
						// replacing the recipient placeholder; a recipient without "@" makes
						// subSequence throw, which is logged, and the loop moves to the next mail.
						if ("EXTERNAL".equalsIgnoreCase(e.getEntity())) {
							try {
								emailSender.send(subject.replace("<<RECIPIENT>>", e.getRecipient().subSequence(0,e.getRecipient().indexOf("@")))
										.replace("<<OWNER>>", userName),
										description.replace("<<RECIPIENT>>", e.getRecipient().subSequence(0,e.getRecipient().indexOf("@")))
										.replace("<<OWNER>>", userName), 
										recipients, null, null);
							} catch (Exception ex) {
								AuditLogger.logError(0,2, RequestService.class,"Error while sending email:email=" + e.getRecipient()+"-----"+ex.getMessage(), ex);
								continue;
							}
						} else if ("USER".equalsIgnoreCase(e.getEntity())) {
							// User and role names are joined with commas for one lookup each; the
							// names "u1" then "u2" give "u1" and then "u1,u2".
							users = (users == null ? "" : users + ",") + e.getRecipient();
						} else if ("ROLE".equalsIgnoreCase(e.getEntity())) {
							roles = (roles == null ? "" : roles + ",") + e.getRecipient();
						}
					}
					List<Map<String, Object>> tempRecipients = null;
					// user and role, email fetch and compile
					if (StringUtils.isNotBlank(users)) {
						tempRecipients = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).getUsersByNames(users);
					}
					if (StringUtils.isNotBlank(roles)) {
						if (tempRecipients == null) {
							// Role results are appended to the user results, so a person listed
							// both ways receives two mails.
							tempRecipients = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRolesByNames(roles);
						} else {
							tempRecipients.addAll(DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getRolesByNames(roles));
						}
					}
					if (tempRecipients != null) {
						for (Map<String, Object> tempRecipient : tempRecipients) {
							recipients = new ArrayList<String>();
							recipients.add(tempRecipient.get("email").toString());
							try {
								// Each looked-up entry must hold "email" and "name"; a failed send
								// is logged and the loop goes on.
								emailSender.send(subject.replace("<<RECIPIENT>>", tempRecipient.get("name").toString())
										.replace("<<OWNER>>", userName),
										description.replace("<<RECIPIENT>>", tempRecipient.get("name").toString())
										.replace("<<OWNER>>", userName), 
										recipients, null, null);
							} catch (Exception ex) {
								
								AuditLogger.logError(0,2, RequestService.class,"Error while sending email:email=" + tempRecipient.get("email").toString()+"-----"+ex.getMessage(), ex);
							}
						}
					}
				}
			}
			// email trigger end
			return responseList;
			}else {
				AuditLogger.logError(0,0, RequestService.class,
						"Unable to trigger event. \"scheduleOption\"(=0) not applicable for the USER: userName/owner="+userName, null);
				return null;	
			}
		} catch (Exception e) {
			AuditLogger.logError(0,2, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	public List<Map<String, Object>> getAllManagementByLovId(int lovId, String userName, String owner, String dc,
			String vdc) {
		try {
			// Passes straight to the DAO; any exception is logged and null returned.
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getManagementByLovId(lovId, userName, owner);
		} catch (Exception e) {
			AuditLogger.logError(0,2, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * This method is to add comments in report-management
	 * 
	 * @param map
	 * @return int
	 */
	public int addCommentsInRptMngt(Map<String, Object> map, String dc, String vdc) {
		try {
			// Returns the DAO result, or 0 when an exception is logged.
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).addComments(map);
		} catch (Exception e) {
			AuditLogger.logError(0,2, RequestService.class, e.getMessage(), e);
		}
		return 0;
	}

	public ReportManagementBean getRequestLovData(int request_id, String owner, String dc, String vdc, String isExUsr) {
		try {
			// Audited under the DATASETS category, and only when isExUsr is "REQUEST", ignoring
			// case.
			if (isExUsr.equalsIgnoreCase("REQUEST")) {
				AuditLogger.log(owner, AppConfig.USER_LOGS_MSG.getProperty("getlovdatareq").toString(), dc, vdc,
						"DATASETS", String.valueOf(request_id));
			}
			return DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc).getLovData(request_id, owner);
		} catch (Exception e) {
			AuditLogger.logError(0,2, RequestService.class, e.getMessage(), e);
		}
		return null;
	}

	/* returns the path for the location, which has to lie inside the repository folder */
	private static Path repositoryPath(String location) throws IOException {
		// Both paths are made absolute and normalised before the comparison, so ".." parts cannot
		// leave the base; with base "/repo", the location "/repo/v/../../x" normalises to "/x" and
		// throws.
		Path base = Paths.get(AppConfig.REPOSITORYLOCATION_PATH).toAbsolutePath().normalize();
		Path target = Paths.get(location);
		if (!target.toAbsolutePath().normalize().startsWith(base)) {
			throw new IOException("Path outside repository: " + location);
		}
		// Returns the path as given, not the normalised form, after the check has passed.
		return target;
	}
}
