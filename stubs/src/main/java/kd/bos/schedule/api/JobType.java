// Stand-in for the platform: kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
