// Stands in for the host platform: the message queue; each queue's consumer comes from mq-consumers.properties.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.tx.TX;
import kd.bos.host.Host;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        MessageConsumer consumer = consumer(queue);
        return new MessagePublisher() {
            // A message reaches the consumer at once, on the caller's thread. A real queue
            // delivers it later through the message service. The region argument is ignored.
            public void publish(Object message) {
                consumer.onMessage(copy(message));
            }

            public void publishInDbTranscation(String key, Object message) {
                Object sent = copy(message);
                TX.afterCommit(() -> consumer.onMessage(sent));
            }

            public void close() {
            }
        };
    }

    private static Object copy(Object message) {
        return message instanceof Map ? new HashMap<>((Map<?, ?>) message) : message;
    }

    private static MessageConsumer consumer(String queue) {
        try (InputStream in = MQFactory.class.getResourceAsStream("/mq-consumers.properties")) {
            Properties p = new Properties();
            p.load(in);
            return Host.newInstance(p.getProperty(queue));
        } catch (IOException e) {
            throw new IllegalStateException("No consumer for queue " + queue, e);
        }
    }
}
