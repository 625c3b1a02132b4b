package com.lorlabex.tools.workflow;

/** The work of one step. It runs on the main thread; the step ends at node.onCompleted(). */
public interface Worker {

    void doWork(IWorkNode node);
}
