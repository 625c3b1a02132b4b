package com.lorlabex.tools.workflow;

/** One step of a {@link WorkFlow}: an id (for the log) and its worker. */
public class WorkNode {

    private final int mId;
    private final Worker mWorker;

    private WorkNode(int id, Worker worker) {
        mId = id;
        mWorker = worker;
    }

    public static WorkNode build(int id, Worker worker) {
        return new WorkNode(id, worker);
    }

    int getId() {
        return mId;
    }

    Worker getWorker() {
        return mWorker;
    }
}
