/*
 * Turns a JSON array of task objects into ActivityTask2 instances. Each instance keeps only the
 * task's id and its probability as a BigDecimal. parseTasks walks the array in order and hands
 * each element to parseTask, so the list it returns has the same length and order as the input.
 */
package com.lorlabex.giftstore.model;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTask2 {

    public String taskId;
    public BigDecimal probability;

    private ActivityTask2 parseTask(JSONObject js) {
        ActivityTask2 task = new ActivityTask2();
        int activityId = js.optInt("activity_id");
        task.taskId = js.optString("activity_task_id");
        int paramX = js.optInt("param_x");
        String desc = js.optString("desc");
        String goTo = js.optString("goto");
        int status = js.optInt("status");
        int process = js.optInt("process");
        String probabilityVal = js.optString("probability_val");

        // A missing or empty probability_val yields zero. Any other text goes straight to the
        // BigDecimal constructor, which throws NumberFormatException on a non-numeric value;
        // nothing here catches it.
        if (!TextUtils.isEmpty(probabilityVal)){
            task.probability = new BigDecimal(probabilityVal);
        }else {
            task.probability = new BigDecimal(0);
        };

        KGLog.i("[sdk-log-gift-store]",task.taskId + " probability_val = " +  task.probability.toPlainString());

        return task;
    }

    public List<ActivityTask2> parseTasks(JSONArray jsonArray) {
        List<ActivityTask2> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject js = jsonArray.optJSONObject(i);
            ActivityTask2 task = this.parseTask(js);
            list.add(task);
        }

        return list;

    }
}
