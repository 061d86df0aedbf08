/*
 * Rebuilds a TraceLogMsg from the serialized "tracelogmsg" string in the message and asks it to
 * save itself; an absent or empty string saves nothing.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.trace.TraceLogMsg;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

public class TraceLogMsgConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String ctx = (String) message.getSendMessageValue("tracelogmsg", null);

        if (StringUtils.isNotEmpty(ctx)) {
            TraceLogMsg traceLogMsg = (TraceLogMsg) ObjectSerialUtil.deSerializedBytes(ctx);
            traceLogMsg.save();
        }

    }
}
