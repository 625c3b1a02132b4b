/*
 * Supplies four workflow steps for gift store start-up, each a WorkNode whose Worker marks the
 * node done by calling onCompleted. The init and delay steps complete at once. The popup step, and
 * the check step when the config is not ready, hand a Cancelable to the shared config and stay
 * open until its cancel runs. All steps reach the store through KGGiftStore.get() and its config,
 * so those must exist before any worker runs.
 */
package com.lorlabex.giftstore.helper;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.GiftStoreConfig.Cancelable;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.workflow.IWorkNode;
import com.lorlabex.tools.workflow.WorkNode;
import com.lorlabex.tools.workflow.Worker;

import org.json.JSONObject;

public final class InitWorkNodes {
    public WorkNode buildInitStep() {
        return WorkNode.build(2, new Worker() {
            @Override
            public void doWork(IWorkNode node) {
                // Completes as soon as callbackInitData returns, so any work that call starts
                // asynchronously is not waited for.
                KGGiftStore.get().callbackInitData();
                node.onCompleted();
            }
        });
    }

    public WorkNode buildPopupStep() {
        return WorkNode.build(1, new Worker() {
            @Override
            public void doWork(IWorkNode node) {
                // The node is not completed here; it stays pending until the config invokes this
                // polling task's cancel.
                KGGiftStore.get().getConfig().setPollingTask(new Cancelable() {
                    @Override
                    public void cancel() {
                        // The node completes before the popup callback is sent. The callback,
                        // {"code":0,"message":"ok","data":{"type":"popup"}}, goes out only to a
                        // registered callback, when popupType is non-zero or a tab is selected.
                        node.onCompleted();
                        if (KGGiftStore.get().getConfig().popupType != 0 || KGGiftStore.get().getConfig().getSelectedTab() != null) {
                            JSONObject response = new JSONObject();
                            JsonUtil.put(response, "code", 0);
                            JsonUtil.put(response, "message", "ok");

                            JSONObject data = new JSONObject();
                            JsonUtil.put(data, "type", "popup");
                            JsonUtil.put(response, "data", data);

                            if (KGGiftStore.get().getCallback() != null) {
                                KGGiftStore.get().getCallback().onGiftStoreCallback(response);
                            }
                        }
                    }
                });
            }
        });
    }

    public WorkNode buildDelayStep() {
        return WorkNode.build(4, new Worker() {
            @Override
            public void doWork(IWorkNode node) {
                // The node completes at once, and countdownTask then runs on the main thread about
                // 3000 ms later.
                node.onCompleted();
                ThreadPools.getInstance().getMainHandler().postDelayed(KGGiftStore.get().getConfig().countdownTask, 3000);
            }
        });
    }

    public WorkNode buildCheckStep() {
        return WorkNode.build(3, new Worker() {
            @Override
            public void doWork(IWorkNode node) {
                // When the config is not ready yet, completion is deferred to the pending task's
                // cancel, which the config is left to call.
                if (KGGiftStore.get().getConfig().isReady()) {
                    node.onCompleted();
                } else {
                    KGGiftStore.get().getConfig().setPendingTask(new Cancelable() {
                        @Override
                        public void cancel() {
                            node.onCompleted();
                        }
                    });
                }
            }
        });
    }

}
