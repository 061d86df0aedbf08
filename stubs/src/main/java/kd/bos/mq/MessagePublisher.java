// Stand-in for the host platform's queue publisher.
package kd.bos.mq;

import kd.bos.db.DBRoute;

public interface MessagePublisher {

    void publish(Object message);

    /** Publishes as part of the current database transaction. */
    void publishInDbTranscation(DBRoute route, Object message);

    void close();
}
