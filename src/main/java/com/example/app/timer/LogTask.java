package com.example.app.timer;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.example.app.utils.Params;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时上传错误日志: the lines Params.logBean collected go to the backend, and are dropped once sent.
 */
public class LogTask extends PeriodicTask {
    private static final LogTask INSTANCE = new LogTask();

    private LogTask() {
        super("LogTask", 60);
    }

    public static LogTask getInstance() {
        return INSTANCE;
    }

    @Override
    void run() {
        List<String> lines;
        synchronized (Params.logList) {
            lines = new ArrayList<>(Params.logList);
        }
        if (lines.isEmpty()) {
            return;
        }
        try {
            Params.backend("/logs", JSON.toJSONString(lines));
            synchronized (Params.logList) {
                Params.logList.subList(0, lines.size()).clear();
            }
        } catch (Exception e) {
            // kept for the next run; logging it through Params.logBean would only add to the pile
            Log.e("LogTask", "send logs: " + e.getMessage());
        }
    }
}
