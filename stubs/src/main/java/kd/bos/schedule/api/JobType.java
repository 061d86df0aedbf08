// Stand-in for the platform's kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    /** Run at once for a user who waits for it. */
    REALTIME,
    /** Run by the schedule in the background. */
    BIZ
}
