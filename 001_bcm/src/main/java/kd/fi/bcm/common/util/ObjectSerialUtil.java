/*
 * Turns objects into text and back in two ways: Java serialization encoded as Base64, and JSON
 * through fastjson. Before serialization, objects implementing ISupportGZip are GZip-compressed
 * and their Base64 text gets a marker prefix. The reader checks that prefix to decide whether to
 * decompress, so toByteSerialized and deSerializedBytes must be used as a pair. For JSON, a Guava
 * Multimap is written through its key-to-collection view and read back as an ArrayListMultimap. IO
 * and class-loading failures are rethrown as KDBizException carrying the underlying message.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.exception.KDBizException;

/**
 * 对象序列化：Java 序列化成 Base64 文本（实现 {@link ISupportGZip} 的对象先压缩）与 JSON 文本
 */
public class ObjectSerialUtil {

    /** 压缩过的序列化文本的前缀 */
    private static final String GZIP_PREFIX = "gz:";

    private ObjectSerialUtil() {
    }

    /**
     * 对象以 Java 序列化写成 Base64 文本；null 为 null
     */
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        // Compression is chosen from the object's type, so the same class always gives prefixed
        // output; the reader relies only on the prefix.
        boolean gzip = obj instanceof ISupportGZip;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object stream wraps the GZip stream. Closing both at the end of the try block writes
        // the GZip trailer, which is why the bytes are read out only after the block.
        try (OutputStream out = gzip ? new GZIPOutputStream(bytes) : bytes;
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException("serialize fail: " + e.getMessage());
        }
        String text = Base64.getEncoder().encodeToString(bytes.toByteArray());
        // The prefix is added after encoding, so it never becomes part of the Base64 payload.
        return gzip ? GZIP_PREFIX + text : text;
    }

    /**
     * {@link #toByteSerialized} 写成的文本读回对象；空文本为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Uncompressed output cannot start with the prefix, because ':' is not in the standard
        // Base64 alphabet.
        boolean gzip = text.startsWith(GZIP_PREFIX);
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // this catch does not wrap.
        byte[] data = Base64.getDecoder().decode(gzip ? text.substring(GZIP_PREFIX.length()) : text);
        try (InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(in)) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("deserialize fail: " + e.getMessage());
        }
    }

    /**
     * 文本以 GZip 压缩后写成 Base64
     */
    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZip stream writes its trailer, so the bytes are encoded only after the try
        // block. The result carries no prefix.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("gzip fail: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * 对象写成 JSON；多值映射按 键 -> 值列表 写
     */
    public static String toJson(Object obj) {
        // asMap gives key -> collection of values, which JSON writes as an object whose values are
        // arrays, e.g. {"a":[1,2]}.
        if (obj instanceof Multimap) {
            return JSON.toJSONString(((Multimap<?, ?>) obj).asMap());
        }
        return JSON.toJSONString(obj);
    }

    /**
     * JSON 读成对象；多值映射（ArrayListMultimap）由 键 -> 值列表 读回，整数值为 Long
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String json, Class<T> type) {
        // Null or empty JSON gives null, whatever the target type.
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Any Multimap type that is asked for, interfaces included, is answered with an
        // ArrayListMultimap with String keys.
        if (Multimap.class.isAssignableFrom(type)) {
            ArrayListMultimap<String, Object> map = ArrayListMultimap.create();
            JSONObject obj = JSON.parseObject(json);
            for (Map.Entry<String, Object> e : obj.entrySet()) {
                // Each element of a JSON array becomes a separate value. Any other value, null
                // included, becomes a single value under its key.
                List<Object> values = e.getValue() instanceof JSONArray ? (JSONArray) e.getValue() : java.util.Collections.singletonList(e.getValue());
                for (Object v : values) {
                    // Integer values are widened to Long, so {"a":[1,2]} reads back as a -> [1L,
                    // 2L].
                    map.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
                }
            }
            return (T) map;
        }
        // Every type other than a Multimap goes straight to fastjson's typed parsing.
        return JSON.parseObject(json, type);
    }
}
