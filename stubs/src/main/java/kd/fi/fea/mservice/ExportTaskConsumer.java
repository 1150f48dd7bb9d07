// Stands in for the export service outside this project: consumes fi.fea.task_queue and writes each sub-task's file.
package kd.fi.fea.mservice;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ExportTaskConsumer implements MessageConsumer {
    private static final long EXPIRE_MILLIS = 7L * 24 * 3600 * 1000;

    @Override
    public void onMessage(Object message) {
        Map<?, ?> body = (Map<?, ?>) message;
        DynamicObject task = DataStore.load("fea_export_task", body.get("exportId"));
        if (task == null) {
            return;
        }
        DynamicObjectCollection entries = task.getDynamicObjectCollection("taskentry");
        DynamicObject entry = entries.stream().filter(e -> QFilter.eq(e.getPkValue(), body.get("subTask")))
                .findFirst().orElse(null);
        if (entry == null) {
            task.set("taskstatus", "D");
            DataStore.save(task);
            return;
        }
        String ext = "csv".equals(body.get("fileType")) ? "csv" : "xml";
        Charset charset = "2".equals(body.get("encoding")) ? Charset.forName("GBK") : StandardCharsets.UTF_8;
        String content = "csv".equals(ext)
                ? "zipname,org,beginPeriod,endPeriod\n" + entry.getString("zipname") + "," + entry.getString("org.name")
                        + "," + body.get("beginPeriod") + "," + body.get("endPeriod") + "\n"
                : "<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>\n<export zipname=\""
                        + entry.getString("zipname") + "\" org=\"" + entry.getString("org.name") + "\" beginPeriod=\""
                        + body.get("beginPeriod") + "\" endPeriod=\"" + body.get("endPeriod") + "\"/>\n";
        String path = "fea/" + task.getPkValue() + "/" + entry.getPkValue() + "." + ext;
        FileService.upload(path, content.getBytes(charset));
        entry.set("file", path);
        entry.set("fileexpiretime", new Date(System.currentTimeMillis() + EXPIRE_MILLIS));
        entry.set("subtaskstatus", "C");
        long done = entries.stream().filter(e -> "C".equals(e.getString("subtaskstatus"))).count();
        task.set("totalprocess", (int) (done * 100 / entries.size()));
        task.set("taskstatus", done == entries.size() ? "C" : "B");
        DataStore.save(task);
    }
}
