package com.lorlabex.tools.workflow;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs its nodes one after another. Each node is started on the main thread (posted to the main
 * handler, never inside the previous node's call) and the next one starts only after the current
 * node's onCompleted(), which may come later and from any thread. A second onCompleted() of the
 * same node does nothing; a node that never completes stops the flow there.
 */
public class WorkFlow {

    private static final String TAG = "[sdk-log-workflow]";

    private final List<WorkNode> mNodes;

    private WorkFlow(List<WorkNode> nodes) {
        mNodes = nodes;
    }

    public void start() {
        runNode(0);
    }

    private void runNode(final int index) {
        if (index >= mNodes.size()) {
            return;
        }
        ThreadPools.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final WorkNode node = mNodes.get(index);
                final AtomicBoolean completed = new AtomicBoolean(false);
                KGLog.d(TAG, "[WorkFlow|runNode]==> start node ", node.getId());
                node.getWorker().doWork(new IWorkNode() {
                    @Override
                    public void onCompleted() {
                        if (completed.compareAndSet(false, true)) {
                            KGLog.d(TAG, "[WorkFlow|runNode]==> node completed ", node.getId());
                            runNode(index + 1);
                        }
                    }
                });
            }
        });
    }

    public static class Builder {

        private final List<WorkNode> mNodes = new ArrayList<>();

        public Builder addNode(WorkNode node) {
            mNodes.add(node);
            return this;
        }

        public WorkFlow build() {
            return new WorkFlow(new ArrayList<>(mNodes));
        }
    }
}
