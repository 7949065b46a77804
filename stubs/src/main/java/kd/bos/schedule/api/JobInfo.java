// Stand-in for the platform: description of a background job to dispatch.
package kd.bos.schedule.api;

public class JobInfo {
    private String appId;
    private String id;
    private JobType jobType;
    private String name;
    private String taskClassname;

    public void setAppId(String appId) { this.appId = appId; }
    public void setId(String id) { this.id = id; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public void setName(String name) { this.name = name; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }

    // Internal getters, read by JobForm.
    public String getName() { return name; }
    public String getTaskClassname() { return taskClassname; }
}
