// Stand-in for the host's start: the host's part. Boots the platform stand-in from a JSON data file, sets the request
// context, runs the entries named (in order, joined by "then", each its own request) and, once the work they handed to
// the thread pools has ended, prints their results and the rows and cube cells the run changed, then ends the process.
//   java host.Start DATA.json service NAME METHOD ARGS_JSON   (ARGS_JSON: the arguments as a JSON array)
//   java host.Start DATA.json task CLASS PARAMS_JSON
//   java host.Start DATA.json upgrade CLASS
//   java host.Start DATA.json mq TYPE MESSAGE_JSON   (TYPE: an MQMessageTypeEnum name; MESSAGE_JSON: the message values)
//   java host.Start DATA.json call CLASS.METHOD ARGS_JSON [INSTANCE_JSON]
//     (INSTANCE_JSON: {"new": constructor arguments, "setter": its arguments, ...}, for an instance method)
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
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
import com.alibaba.fastjson.parser.Feature;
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
            System.err.println("usage: DATA.json ENTRY [then ENTRY ...], ENTRY: service NAME METHOD ARGS_JSON_ARRAY | task CLASS PARAMS_JSON"
                    + " | upgrade CLASS | mq TYPE MESSAGE_JSON | call CLASS.METHOD ARGS_JSON [INSTANCE_JSON]");
            System.exit(2);
        }
        boot(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Map<String, Map<String, Map<String, Object>>> before = DataStore.snapshot();
        Map<String, Map<String, Object>> cellsBefore = kd.bos.olap.server.OlapServer.snapshot();
        List<Object> results = new ArrayList<>();
        int status = 0;
        try {
            for (int from = 1, to; from < args.length; from = to + 1) {
                to = java.util.Arrays.asList(args).subList(from, args.length).indexOf("then");
                to = to < 0 ? args.length : from + to;
                results.add(run(args[from], java.util.Arrays.copyOfRange(args, from + 1, to)));
                // each entry is its own request: its caches end with it, as the host's do
                kd.bos.cache.ThreadCache.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        // the work the entries handed to the pools, not waited for by them, runs to its end first
        kd.bos.threads.impl.ThreadPoolImpl.awaitSubmitted();
        for (Object result : results) {
            System.out.println("result: " + printed(result));
        }
        printChanges(before, DataStore.snapshot());
        kd.bos.olap.server.OlapServer.changes(cellsBefore, kd.bos.olap.server.OlapServer.snapshot()).forEach(System.out::println);
        System.exit(status);
    }

    private static String printed(Object result) {
        try {
            return JSON.toJSONString(printable(result), SerializerFeature.WriteMapNullValue);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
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
            if (ctx.getString("sessionId") != null) {
                // the logged-in session of the context, as the host's login stores it
                rc.setGlobalSessionId(ctx.getString("sessionId"));
                kd.bos.session.SessionDAO session = kd.bos.session.SessionDAOFactory.getSessionDAO(ctx.getString("sessionId"));
                session.setAttribute("userId", rc.getUserId());
                session.setAttribute("userName", rc.getUserName());
                session.setAttribute("orgId", String.valueOf(rc.getOrgId()));
                session.setAttribute("accountId", rc.getAccountId());
                session.setAttribute("tenantId", rc.getTenantId());
            }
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
                values.replaceAll((k, v) -> longs(v));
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
                Map.Entry<Executable, Object[]> m = fitting(type.getMethods(), args[0].substring(dot + 1), json);
                Object target = Modifier.isStatic(m.getKey().getModifiers()) ? null
                        : instance(type, args.length > 2 ? JSON.parseObject(args[2], Feature.OrderedField) : new JSONObject());
                return invoke(target, m.getKey(), m.getValue());
            }
            default:
                throw new IllegalArgumentException("Unknown entry kind " + mode);
        }
    }

    /**
     * The instance a call runs on: made through the constructor that takes the arguments under "new", else the default
     * constructor, else the class's getInstance(); then each other key names a method called with its arguments, in order.
     */
    private static Object instance(Class<?> type, JSONObject spec) throws Exception {
        Object target;
        if (spec.containsKey("new")) {
            target = construct(type, spec.getJSONArray("new"));
        } else if (java.util.Arrays.stream(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
            target = type.getConstructor().newInstance();
        } else {
            target = type.getMethod("getInstance").invoke(null);
        }
        for (String name : spec.keySet()) {
            if (!"new".equals(name)) {
                Map.Entry<Executable, Object[]> m = fitting(type.getMethods(), name, spec.getJSONArray(name));
                invoke(target, m.getKey(), m.getValue());
            }
        }
        return target;
    }

    /** An object made through the first public constructor that takes the given arguments. */
    private static Object construct(Class<?> type, JSONArray json) throws Exception {
        Map.Entry<Executable, Object[]> c = fitting(type.getConstructors(), type.getName() + " constructor", json);
        return invoke(null, c.getKey(), c.getValue());
    }

    /**
     * The first of the methods (of the name) or constructors that takes the JSON arguments, with the arguments made;
     * when none does, the failure of the last one tried.
     */
    private static Map.Entry<Executable, Object[]> fitting(Executable[] candidates, String name, JSONArray json) throws Exception {
        Exception failure = new NoSuchMethodException(name + " with " + json.size() + " arguments");
        for (Executable e : candidates) {
            if ((e instanceof Constructor || e.getName().equals(name)) && e.getParameterCount() == json.size()) {
                try {
                    return new java.util.AbstractMap.SimpleEntry<>(e, arguments(e, json));
                } catch (RuntimeException x) {
                    failure = x; // the arguments fit another one, if any
                }
            }
        }
        throw failure;
    }

    /** Whole numbers of a task's parameters as the job hands them over: as Long (ids), also inside lists and maps. */
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(e -> list.add(longs(e)));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, e) -> map.put(k, longs(e)));
            return map;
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

    static Object[] arguments(Executable m, JSONArray json) throws Exception {
        Type[] types = declaredTypes(m);
        Object[] values = new Object[json.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(types[i], json.get(i));
        }
        return values;
    }

    /** The parameter types as declared: a public class's bridge to a method of its package-private superclass lost them. */
    private static Type[] declaredTypes(Executable m) {
        for (Class<?> c = m.getDeclaringClass().getSuperclass(); m instanceof Method && ((Method) m).isBridge() && c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getGenericParameterTypes();
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        return m.getGenericParameterTypes();
    }

    /**
     * An argument of the type from its JSON: a data object from {"entity": NAME, "id": ID}, loaded from the store (also
     * as a list's or array's elements); a Table from an object of rows to objects of columns; a Map with whole numbers
     * as Long; an object of the program from an array through the constructor that takes it, or from an object field by
     * field when it has no default constructor (also as a list's elements).
     */
    @SuppressWarnings("unchecked")
    private static Object value(Type type, Object json) throws Exception {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] elements = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (json == null) {
            return null;
        }
        if (raw == DynamicObject.class) {
            JSONObject ref = (JSONObject) json;
            if (ref.containsKey("new")) {
                // a data object not yet stored (an adjustment to save): made and filled as the data file's rows
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(ref.getString("entity")));
                fill(d, ref.getJSONObject("new"));
                return d;
            }
            return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
        }
        if ((raw.isArray() && raw.getComponentType() == DynamicObject.class) || (elements.length == 1 && elements[0] == DynamicObject.class)) {
            List<Object> rows = raw.isArray() || raw.isInterface() ? new ArrayList<>() : (List<Object>) raw.getConstructor().newInstance();
            for (Object o : (JSONArray) json) {
                rows.add(value(DynamicObject.class, o));
            }
            return raw.isArray() ? rows.toArray(new DynamicObject[0]) : rows;
        }
        if ("com.google.common.collect.Table".equals(raw.getName())) {
            Object table = Class.forName("com.google.common.collect.HashBasedTable").getMethod("create").invoke(null);
            Method put = raw.getMethod("put", Object.class, Object.class, Object.class);
            for (Map.Entry<String, Object> row : ((JSONObject) json).entrySet()) {
                for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                    put.invoke(table, value(elements[0], row.getKey()), value(elements[1], cell.getKey()), value(elements[2], cell.getValue()));
                }
            }
            return table;
        }
        if (Map.class.isAssignableFrom(raw) && elements.length == 2 && elements[1].getTypeName().contains(DynamicObject.class.getName())) {
            // a map to data objects (rows by their adjustment's id): keys and values as arguments of their types
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                map.put(value(elements[0], e.getKey()), value(elements[1], e.getValue()));
            }
            return map;
        }
        if (Map.class.isAssignableFrom(raw)) {
            return com.alibaba.fastjson.util.TypeUtils.cast(longs(json), type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("new") && program(raw)) {
            // an object of the program made as a call's instance: {"new": [constructor arguments], "setter": [arguments], ...}
            return instance(raw, (JSONObject) json);
        }
        if (json instanceof JSONArray && program(raw) && !raw.isArray() && !Collection.class.isAssignableFrom(raw)) {
            return construct(raw, (JSONArray) json);
        }
        if (fieldBased(type)) {
            // an argument class without a default constructor (BizRuleExecParam), also as a list's elements: filled field by field;
            // a field of an interface type (a tree node's children) takes its class from "@type"; whole numbers in untyped
            // fields (member ids in an Object[]) as Long
            return com.alibaba.fastjson2.JSON.parseObject(JSON.toJSONString(json), type, com.alibaba.fastjson2.JSONReader.Feature.FieldBased,
                    com.alibaba.fastjson2.JSONReader.Feature.SupportAutoType, com.alibaba.fastjson2.JSONReader.Feature.UseLongForInts);
        }
        return com.alibaba.fastjson.util.TypeUtils.cast(json, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }

    private static boolean program(Class<?> type) {
        return !type.isPrimitive() && !type.isEnum() && !type.getName().startsWith("java.");
    }

    private static boolean fieldBased(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] elements = ((ParameterizedType) type).getActualTypeArguments();
            if (elements.length == 1 && fieldBased(elements[0])) {
                return true;
            }
            // a generic class of the program (Pair<String[], Object>) by its own class
            type = ((ParameterizedType) type).getRawType();
        }
        if (!(type instanceof Class) || !program((Class<?>) type)) {
            return false;
        }
        return java.util.Arrays.stream(((Class<?>) type).getConstructors()).noneMatch(c -> c.getParameterCount() == 0);
    }

    static Object invoke(Object target, Executable m, Object[] args) throws Exception {
        try {
            return m instanceof Method ? ((Method) m).invoke(target, args) : ((Constructor<?>) m).newInstance(args);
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
        try {
            // a result set of the program (MDResultSet) by its rows
            return v == null || v instanceof Map || !program(v.getClass()) ? v : printable(v.getClass().getMethod("getRows").invoke(v));
        } catch (ReflectiveOperationException e) {
            return v;
        }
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
