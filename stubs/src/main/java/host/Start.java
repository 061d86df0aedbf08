// Stand-in for the host's start: the host's part. Boots the platform stand-in from a JSON data file, sets the request
// context, runs one entry and prints its result and the rows and cube cells the run changed.
//   java host.Start DATA.json service NAME METHOD ARGS_JSON   (ARGS_JSON: the arguments as a JSON array)
//   java host.Start DATA.json task CLASS PARAMS_JSON
//   java host.Start DATA.json upgrade CLASS
//   java host.Start DATA.json mq TYPE MESSAGE_JSON   (TYPE: an MQMessageTypeEnum name; MESSAGE_JSON: the message values)
//   java host.Start DATA.json call CLASS.METHOD ARGS_JSON
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityStore;

public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: DATA.json (service NAME METHOD ARGS_JSON_ARRAY | task CLASS PARAMS_JSON | upgrade CLASS"
                    + " | mq TYPE MESSAGE_JSON | call CLASS.METHOD ARGS_JSON)");
            System.exit(2);
        }
        boot(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Map<String, Map<String, Map<String, Object>>> before = DataStore.snapshot();
        Map<String, Map<String, Object>> cellsBefore = kd.bos.olap.server.OlapServer.snapshot();
        Object result = run(args[1], java.util.Arrays.copyOfRange(args, 2, args.length));
        System.out.println("result: " + JSON.toJSONString(printable(result), SerializerFeature.WriteMapNullValue));
        printChanges(before, DataStore.snapshot());
        kd.bos.olap.server.OlapServer.changes(cellsBefore, kd.bos.olap.server.OlapServer.snapshot()).forEach(System.out::println);
    }

    /** Fills the store from a data file and sets the request context. */
    public static void boot(String json) {
        DataStore.reset();
        kd.bos.cache.ThreadCache.clearAll();
        kd.bos.olap.server.OlapServer.reset();
        kd.bos.cache.CacheFactory.clearAll();
        kd.bos.mq.MQFactory.get().reset();
        JSONObject data = JSON.parseObject(json);
        JSONObject ctx = data.getJSONObject("context");
        RequestContext rc = RequestContext.create();
        if (ctx != null) {
            rc.setUserId(ctx.getString("userId") == null ? "0" : ctx.getString("userId"));
            rc.setUserName(ctx.getString("userName") == null ? "" : ctx.getString("userName"));
            rc.setOrgId(ctx.getLongValue("orgId"));
            rc.setAccountId(ctx.getString("accountId") == null ? "" : ctx.getString("accountId"));
            rc.setTenantId(ctx.getString("tenantId") == null ? "" : ctx.getString("tenantId"));
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                for (Object o : tables.getJSONArray(table)) {
                    insertRow(table, (JSONObject) o);
                }
            }
        }
        kd.bos.olap.server.OlapServer.load(data.getJSONObject("cubes"));
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object o : entities.getJSONArray(entity)) {
                    DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                    fill(d, (JSONObject) o);
                    rows.add(d);
                }
                EntityStore.save(rows.toArray());
            }
        }
    }

    private static void fill(DynamicObject d, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = d.getDataEntityType().findProperty(e.getKey());
            if (p != null && p.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = d.getDynamicObjectCollection(e.getKey());
                for (Object o : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) o);
                }
            } else if (p != null && p.getKind() == DynamicProperty.Kind.DATE && e.getValue() != null) {
                d.set(e.getKey(), ((JSONObject) values).getDate(e.getKey()));
            } else {
                d.set(e.getKey(), e.getValue());
            }
            if ("id".equals(e.getKey())) {
                DataStore.seenId(EntityStore.toLong(e.getValue()));
            }
        }
    }

    private static void insertRow(String table, JSONObject row) {
        if (!kd.bos.db.DB.exitsTable(null, table)) {
            DataStore.createTable(table, row);
        }
        List<Object> params = new ArrayList<>(row.values());
        EntityStore.update("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(params.size(), "?")) + ")", params);
    }

    /** Runs one entry as the host would start it. */
    public static Object run(String mode, String... args) throws Exception {
        switch (mode) {
            case "service": {
                Object service = kd.bos.servicehelper.DispatchServiceHelper.getService(args[0]);
                JSONArray json = args.length > 2 ? JSON.parseArray(args[2]) : new JSONArray();
                Method m = kd.bos.servicehelper.DispatchServiceHelper.findMethod(service.getClass(), args[1], json.size());
                return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("fi", "bcm", args[0], args[1], arguments(m, json));
            }
            case "task": {
                Object task = Class.forName(args[0]).getDeclaredConstructor().newInstance();
                Map<String, Object> params = args.length > 1 ? JSON.parseObject(args[1]) : new LinkedHashMap<>();
                params.replaceAll((k, v) -> longs(v));
                task.getClass().getMethod("execute", RequestContext.class, Map.class).invoke(task, RequestContext.get(), params);
                return params;
            }
            case "upgrade": {
                Object service = Class.forName(args[0]).getDeclaredConstructor().newInstance();
                return invoke(service, service.getClass().getMethod("upgrade"), new Object[0]);
            }
            case "mq": {
                // published through the program's publisher to the queue its type goes to, and consumed there
                Class<?> typeEnum = Class.forName("kd.fi.bcm.common.mq.MQMessageTypeEnum");
                Class<?> messageType = Class.forName("kd.fi.bcm.common.mq.MQMessage");
                Object type = typeEnum.getMethod("valueOf", String.class).invoke(null, args[0]);
                Object message = messageType.getConstructor(typeEnum).newInstance(type);
                Map<String, Object> values = args.length > 1 ? new java.util.HashMap<>(JSON.parseObject(args[1])) : new java.util.HashMap<>();
                messageType.getMethod("setSendMessage", Map.class).invoke(message, values);
                String queue = MQ_QUEUES.getOrDefault(args[0], "bcm_queue");
                Class.forName("kd.fi.bcm.common.mq.MQCommonPublisher").getMethod("publishMessage", messageType, boolean.class, String.class)
                        .invoke(null, message, false, queue);
                return "published to fi." + queue + ": " + kd.bos.mq.MQFactory.get().getPublished("fi", queue).size() + " message(s)";
            }
            case "call": {
                int dot = args[0].lastIndexOf('.');
                Class<?> type = Class.forName(args[0].substring(0, dot));
                JSONArray json = args.length > 1 ? JSON.parseArray(args[1]) : new JSONArray();
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(args[0].substring(dot + 1)) && m.getParameterCount() == json.size()) {
                        Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                        return invoke(target, m, arguments(m, json));
                    }
                }
                throw new NoSuchMethodException(args[0] + " with " + json.size() + " arguments");
            }
            default:
                throw new IllegalArgumentException("Unknown entry kind " + mode);
        }
    }

    /** Whole numbers of a task's parameters as the job hands them over: as Long (ids), also inside lists. */
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(e -> list.add(longs(e)));
            return list;
        }
        return v;
    }

    /** The queue of each message type that MQCommonPublisher does not send to bcm_queue. */
    private static final Map<String, String> MQ_QUEUES = new LinkedHashMap<>();

    static {
        MQ_QUEUES.put("Type_DataCollect", "bcm_datacollect");
        MQ_QUEUES.put("Type_DIIntegration", "di");
        MQ_QUEUES.put("Type_DIIntegrationBat", "di");
        MQ_QUEUES.put("Type_TraceLogMsg", "bcm_tracelog");
        MQ_QUEUES.put("Type_AdjustDimOperationLogMsg", "bcm_adjustdimopertracelog");
    }

    static Object[] arguments(Method m, JSONArray json) {
        Object[] values = new Object[json.size()];
        for (int i = 0; i < values.length; i++) {
            Type type = m.getGenericParameterTypes()[i];
            // an argument class without a default constructor (BizRuleExecParam), also as a list's elements: filled field by field
            values[i] = fieldBased(type) ? com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(json.get(i)), type,
                    com.alibaba.fastjson2.JSONReader.Feature.FieldBased) : json.getObject(i, type);
        }
        return values;
    }

    private static boolean fieldBased(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] elements = ((ParameterizedType) type).getActualTypeArguments();
            return elements.length == 1 && fieldBased(elements[0]);
        }
        if (!(type instanceof Class) || ((Class<?>) type).isPrimitive() || ((Class<?>) type).isEnum()
                || ((Class<?>) type).getName().startsWith("java.")) {
            return false;
        }
        return java.util.Arrays.stream(((Class<?>) type).getConstructors()).noneMatch(c -> c.getParameterCount() == 0);
    }

    static Object invoke(Object target, Method m, Object[] args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** A result as plain maps and lists, data objects by their fields. */
    public static Object printable(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            DynamicObject d = (DynamicObject) v;
            d.getDataEntityType().getProperties().forEach(p -> m.put(p.getName(), printable(d.values().get(p.getName().toLowerCase()))));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) v).forEach(o -> l.add(printable(o)));
            return l;
        }
        if (v instanceof Object[]) {
            return printable(java.util.Arrays.asList((Object[]) v));
        }
        return v;
    }

    /** Prints the rows added (+) and removed (-) by table. */
    public static void printChanges(Map<String, Map<String, Map<String, Object>>> before, Map<String, Map<String, Map<String, Object>>> after) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> t : after.entrySet()) {
            Map<String, Map<String, Object>> old = before.getOrDefault(t.getKey(), new LinkedHashMap<>());
            for (Map.Entry<String, Map<String, Object>> r : old.entrySet()) {
                if (!t.getValue().containsKey(r.getKey())) {
                    System.out.println("- " + t.getKey() + " " + r.getKey());
                }
            }
            for (Map.Entry<String, Map<String, Object>> r : t.getValue().entrySet()) {
                if (!old.containsKey(r.getKey())) {
                    System.out.println("+ " + t.getKey() + " " + r.getKey());
                }
            }
        }
    }
}
