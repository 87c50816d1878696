/*
 * Runs periodic background account refreshes through the Android job scheduler and turns their
 * results into usage notifications. scheduleUpdate registers one periodic job. When it fires,
 * onStartJob picks the auto-update accounts whose last refresh is old enough and starts an
 * AccountUpdateTask for each, all sharing one PendingTasks counter passed as the update tag. The
 * listener callbacks receive that tag back: start raises the counter, and complete or fail lower
 * it through finishJob, which reports the job finished once it returns to zero. complete also
 * checks data and call-minute thresholds and starts a cache refresh.
 */
package net.valsaro.miandroigo.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import daltevel.Account;
import daltevel.AccountRepository;
import daltevel.AccountSnapshot;
import daltevel.AccountUpdateTask;
import daltevel.AppPreferences;
import daltevel.CacheRefreshTask;
import daltevel.DebugTracer;
import daltevel.DownloadTracker;
import daltevel.HttpStatusException;
import daltevel.InvoiceCalculator;
import daltevel.Logger;
import daltevel.NotificationHelper;
import daltevel.ReminderScheduler;
import daltevel.SummaryStats;
import daltevel.UnauthorizedException;
import daltevel.DateUtils;

/**
 * Servicio que actualiza la cuenta en background.
 */
@TargetApi(21)
public class UpdateJobService extends JobService implements AccountUpdateTask.AccountUpdateListener {

	/**
	 * Counts the update tasks still outstanding for one job run and carries the JobParameters
	 * needed to report its end; increment and decrement are synchronized so concurrent callbacks
	 * on the same counter don't lose updates.
	 */
	static class PendingTasks {
		private int count = 0;
		public JobParameters jobParameters;

		public PendingTasks(final JobParameters jobParameters, final int count) {
			this.jobParameters = jobParameters;
			this.count = count;
		}

		public synchronized int decrement () {
			return --count;
		}

		public synchronized void increment () {
			++count;
		}

		public int getCount () {
			return count;
		}
	}

	/**
	 * Per-user-name count of unauthorized failures recorded by fail; being static, it outlives any
	 * single service instance for the life of the process.
	 */
	private static HashMap<String, Integer> failureCounts = new HashMap<>();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		DownloadTracker.from(this).register(this);
	}	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadTracker.from(this).unregister(this);
	}

	@Override
	public boolean onStartJob(JobParameters params) {

		Logger.log("Start job from job scheduler 2!!");
		
		boolean newTasksStarted = false;
		
		List<Account> accs = AppPreferences.getInstance(this).getAccounts(true);
		long now = System.currentTimeMillis();
		
		List<Account> mustUpdate = new ArrayList<Account>();
		
		for (Account acc : accs) {
			if (acc.getConfiguration().isAutoUpdate()) {
				
				long interval = now - acc.getConfiguration().getLastUpdate();
				
				// An account is due once 80% of its configured frequency has passed, so a job
				// firing slightly early still refreshes it; a frequency of 3,600,000 gives
				// 2,880,000, and a last update 3,000,000 ms ago qualifies.
				double maxInterval =  (double)acc.getConfiguration().getAutoUpdateFrequency() * 0.8D; 
				
				if (interval > maxInterval) {
					String msg = "Se debe mandar a actualizar cuenta " + acc.getUserName() + "...";
					Logger.log(msg); DebugTracer.trace(msg);
					mustUpdate.add(acc);
				} else {
					String msg = "Demasiado pronto para actualizar la cuenta " + acc.getUserName() + "...";
					Logger.log(msg); DebugTracer.trace(msg);
				}
			}
		}		
		
		if (mustUpdate.size() > 0) {
			newTasksStarted = true;
			
			// The counter starts at 0 and is raised by the start callback; every task shares this
			// one instance as its tag so the last one to report can end the job.
			PendingTasks jobCache = new PendingTasks(params, 0);
			
			for (Account acc : mustUpdate) {
				AccountUpdateTask task = new AccountUpdateTask(this, acc, jobCache);
				
				task.execute();
			}
		}
		
		// True tells the scheduler that work continues elsewhere and jobFinished will be called
		// later; false means nothing was due and the run ends immediately.
		return newTasksStarted;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning true asks the scheduler to reschedule the job when it is stopped before
		// finishing.
		return true;
	}	
	
    /**
     * getAllPendingJobs covers every job this app has scheduled, so any pending job counts, not
     * only the one with id 1.
     */
    private static boolean hasNoPendingJobs(JobScheduler jobScheduler) {
    	
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        
        return jobs == null || jobs.size() <= 0;
    }	
    
    
    private static JobInfo buildJobInfo(Context ctx) {
        ComponentName jobService = new ComponentName(ctx.getApplicationContext(), 
        		UpdateJobService.class);
        
        // The fixed id 1 identifies the update job; scheduling again with the same id replaces the
        // existing job.
        JobInfo.Builder builder = new JobInfo.Builder(1, jobService);
        builder.setPeriodic(ReminderScheduler.getInterval());
        
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        
        return builder.build();
    }    
	
	
	/**
	 * Synchronized on the class so two concurrent callers can't both see an empty queue and
	 * schedule twice.
	 */
	public static synchronized void scheduleUpdate(Context ctx) {
		JobScheduler jobScheduler = (JobScheduler)
                ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		
        if (hasNoPendingJobs(jobScheduler)) {
        	Logger.log("Update job sent to Job Scheduler");
        	
        	JobInfo job = buildJobInfo(ctx);
        	jobScheduler.schedule(job);
        } else {
        	Logger.log("Update job already exists");
        }		
	}


	/**
	 * Raises the shared counter only when the tag is a PendingTasks; tags of any other kind are
	 * ignored.
	 */
	@Override
	public synchronized void start(Account account, Object updateTag) {
		PendingTasks jobCache = toPendingTasks(updateTag);
		
		if (jobCache != null) {
			jobCache.increment();
		}		
	}


	@Override
	public void complete(Account account, AccountSnapshot snapshot,
			Object updateTag) {

		PendingTasks jobCache = toPendingTasks(updateTag);
		
		// Results carrying another kind of tag are ignored and leave the counter untouched.
		if (jobCache == null) {
			return;
		}
		
		Logger.log("Pues onUpdateContentTaskFinishedOK!!");
		
		int callMinutes = -1;
		
		float dataUsed = snapshot.getAccount().getData();
		
		if (snapshot.getAccount().hasCallFlatRate() && account != null && account.getConfiguration().isVoiceWarn()) {
			
			SummaryStats stats = snapshot.getSummaryStats();
			
			if (stats == null) {
				snapshot.setDetailedCalls(AccountRepository.getInstance(this).getEntries(account));
				stats = InvoiceCalculator.computeSummaryStats(snapshot);
				
				snapshot.setSummaryStats(stats);
			}
			
			// Integer division truncates, so 125 seconds of flat-rate calls give 2 minutes;
			// callMinutes stays -1 without a call flat rate or with voice warnings off, which
			// skips the voice check below.
			callMinutes = stats.monthCallFlatRateSeconds / 60;
		}
		
		long millis = System.currentTimeMillis();
		
		// At most one data notification per window: the previous one must be older than
		// DateUtils.getWarningTimeLimit(), and the time is stored after showing it so later runs
		// in the window stay silent.
		if (dataUsed > 0 && 
				account != null && 
				account.getConfiguration().isDataWarn() &&
				account.getConfiguration().getDataWarnNotifLastUpdate() < DateUtils.getWarningTimeLimit() && 
				dataUsed > 0 && 
				dataUsed >= account.getConfiguration().getDataWarnAmount()) {
			
			Logger.log("Service:: Warn data!! Warn data!!");
			
			NotificationHelper.showDataNotification(this, account.getUserName(), dataUsed, account.getConfiguration().getDataWarnAmount());
			account.getConfiguration().setDataWarnNotifLastUpdate(millis);
		}
		
		if (callMinutes > 0 && 
				account != null && 
				account.getConfiguration().isVoiceWarn()) {
			
			boolean timeAllowed = account.getConfiguration().getVoiceWarnNotifLastUpdate() < DateUtils.getWarningTimeLimit();
			
			if (callMinutes > 0 && 
					callMinutes >= account.getConfiguration().getVoiceWarnAmount() &&
					timeAllowed) {
				Logger.log("Service:: Warn voice!! Warn voice!!");
				NotificationHelper.showVoiceNotification(this, account.getUserName(), callMinutes, account.getConfiguration().getVoiceWarnAmount());
				account.getConfiguration().setVoiceWarnNotifLastUpdate(millis);
			}
		}
		
		Logger.log("Pues onUpdateContentTaskFinishedOK!! : 2 wid");
		
		//Actualiza el widget
		CacheRefreshTask cacheTask = new CacheRefreshTask();
		cacheTask.execute(this);

		// Lowers the counter; whichever task reports last ends the job run.
		finishJob(toPendingTasks(updateTag));

		Logger.log("Pues onUpdateContentTaskFinishedOK!!: 3 post fin");
	}


	@Override
	public void fail(Account account, Exception error, Object updateTag) {
		PendingTasks jobCache = toPendingTasks(updateTag);
		
		if (jobCache == null) {
			return;
		}
		
        if (error instanceof HttpStatusException) {
        	if (error instanceof UnauthorizedException) {
    			// Missing or negative entries restart at 0, so the first unauthorized failure for
    			// a user stores 1.
    			Integer count = failureCounts.get(account.getUserName());
    			
        		if (count == null || count < 0) {
        			count = 0;
        		}
            	
        		++count;
        		
        		failureCounts.put(account.getUserName(), count);
            	
            }
        }		
        
		// Failures lower the counter too, so a run in which every task fails still ends the job.
		finishJob(toPendingTasks(updateTag));
	}	
	
	
	/**
	 * jobFinished fires only when a decrement lands exactly on zero, so each complete or fail
	 * needs a matching earlier start on the same PendingTasks; false asks for no reschedule of
	 * this run.
	 */
	private synchronized void finishJob(PendingTasks jobCache) {
		Logger.log("Pues finish!!");
		if (jobCache.decrement() == 0) {
			Logger.log("JOB FINISHED!!: this.jobFinished(this.jobCache, false);");
			jobFinished(jobCache.jobParameters, false);
		}
		
		Logger.log("Pues finish 2!!: " + jobCache.getCount());		
	}


	private static PendingTasks toPendingTasks (Object updateTag) {
		
		// Returns null for any tag that is not a PendingTasks, which the callbacks treat as a
		// result that doesn't belong to this job.
		if (updateTag == null || !(updateTag instanceof PendingTasks)) {
			return null;
		}
		
		return (PendingTasks) updateTag;
	}
	
}
