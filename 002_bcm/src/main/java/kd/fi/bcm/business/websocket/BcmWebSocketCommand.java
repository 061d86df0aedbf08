/*
 * Holds a WebSocket command: a message type, a client selector, a page id, a consumer, a list of
 * command tags and a property map. The view is not kept; only its page id is stored, and
 * getMainView and getWsView look it up in the current session, so setWsView must run first.
 * toByteSerialized turns the object into a string, and deSerializedBytes rebuilds it from Base64
 * text through an object stream that only resolves listed classes.
 */
package kd.fi.bcm.business.websocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BcmWebSocketCommand implements Serializable {

    /**
     * Stays null until getPkId first runs, then holds one generated id, so repeated calls return
     * the same value.
     */
    private String pkId;
    /**
     * WebSocket消息类型,默认 CONSOLE
     */
    private String wsMsgType = BcmWebSocketManger.CONSOLE_SIGN;

    /**
     * 用于指定接收消息客户端
     */
    private String identifyType;

    /**
     * Null until setWsView runs; each view lookup resolves this id against SessionManager's
     * current session at call time.
     */
    private String wsMainPageId;

    private final WebSocketConsumer consumer = new WebSocketConsumer();

    /**
     * 操作标识列表
     */
    private final List<Object> commandList = new CopyOnWriteArrayList<>();

    /**
     * ConcurrentHashMap rejects null keys and values, so setProperity with either null throws
     * NullPointerException.
     */
    private final Map<String, Object> properities = new ConcurrentHashMap<>();

    public BcmWebSocketCommand() {
        super();
    }
    /**
     * A null argument is accepted here; getWsMsgType later replaces it with CONSOLE_SIGN.
     */
    public BcmWebSocketCommand(String wsMsgType) {
        this.wsMsgType = wsMsgType;
    }
    public void addCommandTag(Object commandTag) {
        this.commandList.add(commandTag);
    }

    public IFormView getMainView() {
        return SessionManager.getCurrent().getView(this.wsMainPageId);
    }

    public WebSocketConsumer getConsumer() {
        return consumer;
    }

    /**
     * Falls back to CONSOLE_SIGN and writes it back, so, for example, new
     * BcmWebSocketCommand(null) reports the console type.
     */
    public String getWsMsgType() {
        if (this.wsMsgType == null) {
            this.wsMsgType = BcmWebSocketManger.CONSOLE_SIGN;
        }
        return wsMsgType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public String getPkId() {
        if (this.pkId == null) {
            this.pkId = GlobalIdUtil.genStringId();
        }
        return pkId;
    }

    /**
     * Returns the live map, so callers' changes alter this command.
     */
    public Map<String, Object> properities() {
        return properities;
    }

    public void setProperity(String key, Object val) {
        this.properities.put(key, val);
    }
    public IFormView getWsView() {
        return SessionManager.getCurrent().getView(wsMainPageId);
    }

    /**
     * Requires a non-null view; only its page id is kept.
     */
    public void setWsView(IFormView wsView) {
        this.wsMainPageId = wsView.getPageId();
    }

    public List<Object> getCommandList() {
        return commandList;
    }

    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }
    /**
     * Any failure, such as invalid Base64, a forbidden class or a failed cast, is caught and
     * rethrown as a RuntimeException, so the declared ClassNotFoundException never escapes
     * directly.
     */
    public static BcmWebSocketCommand deSerializedBytes(String json) throws ClassNotFoundException {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(Base64.getDecoder().decode(json));
            // 创建对象输入流
            try (ObjectInput oi = new BcmWebSocketCommand.BcmWebSocketCommandInputStream(is)) {
                // 从对象输入流中读取对象
                return (BcmWebSocketCommand) oi.readObject();
            }
        } catch (Exception e) {
            throw new RuntimeException("byte convert to  Object fail", e);
        }

    }

    public static class BcmWebSocketCommandInputStream extends ObjectInputStream {
        /**
         * 命令序列化形式用到的类：命令、消费者、操作标识列表与属性表（含其内部类），以及标识与属性值的基本类型
         */
        private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(BcmWebSocketCommand.class.getName(),
                WebSocketConsumer.class.getName(), CopyOnWriteArrayList.class.getName(), ConcurrentHashMap.class.getName(),
                "[Ljava.util.concurrent.ConcurrentHashMap$Segment;", "java.util.concurrent.ConcurrentHashMap$Segment",
                "java.util.concurrent.locks.ReentrantLock", "java.util.concurrent.locks.ReentrantLock$Sync",
                "java.util.concurrent.locks.ReentrantLock$NonfairSync", "java.util.concurrent.locks.AbstractQueuedSynchronizer",
                "java.util.concurrent.locks.AbstractOwnableSynchronizer", Number.class.getName(), Boolean.class.getName(),
                Character.class.getName(), Byte.class.getName(), Short.class.getName(), Integer.class.getName(),
                Long.class.getName(), Float.class.getName(), Double.class.getName()));

        public BcmWebSocketCommandInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Called for each class descriptor in the stream, superclasses included, so one unlisted
         * name stops the whole read.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // 只允许命令序列化形式用到的类，其他类不加载
            if (!ALLOWED_CLASSES.contains(desc.getName())) {
                throw new ClassNotFoundException(desc.getName() + " forbidden!");
            }
            // 调用默认resolveClass方法
            return super.resolveClass(desc);
        }
    }
}
