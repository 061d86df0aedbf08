// Stand-in for the host platform's message queues: a message published to a queue (region and
// queue name) is delivered in this process, on the publishing thread, to the consumers registered
// for the queue. Consumers are registered by class name in the class-path resources
// META-INF/bcm-mq-consumers.properties ("region.queue = consumer class", a class implementing
// MessageConsumer, several separated by commas) or at run time with registerConsumer. A consumer
// that fails is logged (the message counts as denied and is delivered once more); every published
// message is kept per queue (getPublished).
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {

    static final String CONFIG = "META-INF/bcm-mq-consumers.properties";
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<MessageConsumer>> consumers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> published = new ConcurrentHashMap<>();
    private volatile boolean configured;

    public static MQFactory get() {
        return INSTANCE;
    }

    private static String queueKey(String region, String queue) {
        return region + "." + queue;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new SimplePublisher(region, queue);
    }

    /** Registers a consumer of the queue, after those of the configuration. */
    public void registerConsumer(String region, String queue, MessageConsumer consumer) {
        configure();
        consumers.computeIfAbsent(queueKey(region, queue), k -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    /** The messages published to the queue so far, in order. */
    public List<Object> getPublished(String region, String queue) {
        List<Object> list = published.get(queueKey(region, queue));
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Forgets the published messages and broadcasts, and the consumers registered at run time. */
    public synchronized void reset() {
        kd.bos.mq.broadcast.BroadcastService.reset();
        published.clear();
        consumers.clear();
        configured = false;
    }

    private synchronized void configure() {
        if (configured) {
            return;
        }
        configured = true;
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(CONFIG);
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                for (String queue : p.stringPropertyNames()) {
                    for (String type : p.getProperty(queue).split(",")) {
                        MessageConsumer consumer = type.trim().isEmpty() ? null : instance(type.trim());
                        if (consumer != null) {
                            consumers.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(consumer);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("mq consumer configuration unreadable", e);
        }
    }

    /** The configured consumer, or null (logged) when its class is missing or is no consumer. */
    private static MessageConsumer instance(String type) {
        try {
            return (MessageConsumer) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            LOG.error("mq consumer " + type + " cannot be made: " + e);
            return null;
        }
    }

    void deliver(String region, String queue, Object message) {
        configure();
        String key = queueKey(region, queue);
        published.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(message);
        List<MessageConsumer> list = consumers.get(key);
        if (list == null || list.isEmpty()) {
            LOG.info("mq " + key + ": no consumer, message kept");
            return;
        }
        String messageId = UUID.randomUUID().toString();
        for (MessageConsumer consumer : list) {
            Acker acker = new Acker();
            consume(consumer, message, messageId, false, acker);
            if (acker.denied) {
                consume(consumer, message, messageId, true, new Acker());
            }
        }
    }

    private static void consume(MessageConsumer consumer, Object message, String messageId, boolean resend, Acker acker) {
        try {
            consumer.onMessage(message, messageId, resend, acker);
        } catch (RuntimeException e) {
            LOG.error("mq consumer " + consumer.getClass().getName() + " failed on " + messageId, e);
            acker.denied = !resend;
        }
    }

    static final class Acker implements MessageAcker {
        boolean denied;

        @Override
        public void ack(String messageId) {
            denied = false;
        }

        @Override
        public void deny(String messageId) {
            denied = true;
        }

        @Override
        public void discard(String messageId) {
            denied = false;
        }
    }

    final class SimplePublisher implements MessagePublisher {
        private final String region;
        private final String queue;

        SimplePublisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            deliver(region, queue, message);
        }

        @Override
        public void publishInDbTranscation(DBRoute route, Object message) {
            // The route is ignored and the message is delivered at once, even if the transaction
            // later rolls back. The platform's publisher instead sends it only when that
            // transaction commits.
            deliver(region, queue, message);
        }

        @Override
        public void close() {
            // A simple publisher holds no connection.
        }
    }
}
