// Stands in for the host platform: publishes messages to a queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    /** Sent only when the surrounding database transaction commits. */
    void publishInDbTranscation(String key, Object message);

    void close();
}
