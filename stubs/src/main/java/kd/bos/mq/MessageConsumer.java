// Stands in for the host platform: a queue consumer, registered in mq-consumers.properties.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message);
}
