// Stand-in for the platform: state of one run of a job (a JSON bean).
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    /** Internal: for building it and reading it back from JSON. */
    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
