package com.lorlabex.tools.workflow;

/** What a {@link Worker} gets: it calls onCompleted() once its step is done, from any thread. */
public interface IWorkNode {

    void onCompleted();
}
