/*
 * Keeps the rule database up to date through a scheduled background job. scheduleUpdate either
 * cancels job 1 when auto-update is off or registers it as a persisted daily job that needs
 * charging, an idle device and an unmetered network. onStartJob runs a RuleUpdateTask with freshly
 * loaded configuration. Both task completion and cancellation call jobFinished, asking for a
 * reschedule while pendingCount is above zero. onStopJob cancels the task that onStartJob stored.
 */
package com.renritix.sdns.vpn.db;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import settings.ConfigStore;
import settings.Configuration;

import update.RuleUpdateTask;

public class RuleDatabaseUpdateJobService extends JobService {

    public RuleUpdateTask updateTask;

    public static boolean scheduleUpdate(Context context, Configuration config) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!config.ruleSettings.autoUpdate) {
            // Cancelling job 1 always reports success.
            jobScheduler.cancel(1);
            return true;
        } else {
            ComponentName serviceName = new ComponentName(context, RuleDatabaseUpdateJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                    .setRequiresCharging(
                            true)
                    .setRequiresDeviceIdle(
                            true)
                    .setRequiredNetworkType(
                            JobInfo
                                    .NETWORK_TYPE_UNMETERED)
                    .setPersisted(
                            true)
                    .setPeriodic(
                            TimeUnit.DAYS
                                    .toMillis(1))
                    .build();
            int resultCode = jobScheduler.schedule(jobInfo);
            // False when the scheduler rejects the job.
            return resultCode == JobScheduler.RESULT_SUCCESS;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        this.updateTask = new RuleUpdateTask(this, ConfigStore.load(this), true) {
            @Override
            public void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                // Requests a reschedule only when some updates are still pending.
                jobFinished(params, updateTask.pendingCount() > 0);
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super
                        .onPostExecute(aVoid);
                jobFinished(params, updateTask.pendingCount() > 0);
            }
        };

        updateTask.execute();
        // True keeps the job alive until jobFinished is called from the task callbacks.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Relies on updateTask having been set by the preceding onStartJob call.
        updateTask.cancel(true);
        // Return true to reschedule the job
        return updateTask.pendingCount() > 0;
    }
}
