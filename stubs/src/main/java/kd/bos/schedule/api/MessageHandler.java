// Stand-in for the platform's handler of the control messages a running job receives.
package kd.bos.schedule.api;

public interface MessageHandler {

    /** Handles a message sent to the running job ("stop" asks it to stop). */
    void onMessage(String message);
}
