// Stand-in for the host platform's serialization helpers: objects to JSON text and back, by Jackson.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule()
                    .addSerializer(kd.bos.dataentity.entity.DynamicObject.class, new DynamicObjectSerializer()));

    /**
     * A data object as the platform writes it: its fields by name, a referenced object as its own
     * fields (their references by id only), an entry as the array of its rows.
     */
    static final class DynamicObjectSerializer extends com.fasterxml.jackson.databind.ser.std.StdSerializer<kd.bos.dataentity.entity.DynamicObject> {

        private static final long serialVersionUID = 1L;

        DynamicObjectSerializer() {
            super(kd.bos.dataentity.entity.DynamicObject.class);
        }

        @Override
        public void serialize(kd.bos.dataentity.entity.DynamicObject value, com.fasterxml.jackson.core.JsonGenerator gen,
                com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
            write(value, gen, provider, true);
        }

        private static void write(kd.bos.dataentity.entity.DynamicObject d, com.fasterxml.jackson.core.JsonGenerator gen,
                com.fasterxml.jackson.databind.SerializerProvider provider, boolean deep) throws IOException {
            gen.writeStartObject();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)) {
                    continue;
                }
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p;
                String name = property.getName();
                gen.writeFieldName(name);
                if (property.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY) {
                    gen.writeStartArray();
                    for (Object row : d.getDynamicObjectCollection(name)) {
                        write((kd.bos.dataentity.entity.DynamicObject) row, gen, provider, deep);
                    }
                    gen.writeEndArray();
                } else if (property.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF) {
                    Object ref = d.get(name);
                    if (ref instanceof kd.bos.dataentity.entity.DynamicObject && deep) {
                        write((kd.bos.dataentity.entity.DynamicObject) ref, gen, provider, false);
                    } else if (ref instanceof kd.bos.dataentity.entity.DynamicObject) {
                        gen.writeStartObject();
                        gen.writeFieldName("id");
                        provider.defaultSerializeValue(((kd.bos.dataentity.entity.DynamicObject) ref).get("id"), gen);
                        gen.writeEndObject();
                    } else {
                        provider.defaultSerializeValue(ref, gen);
                    }
                } else if (property.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.MTEXT) {
                    gen.writeString(d.getString(name));
                } else {
                    provider.defaultSerializeValue(d.get(name), gen);
                }
            }
            gen.writeEndObject();
        }
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mapper the JSON helpers use (unknown properties ignored). */
    public static ObjectMapper getObjectMapper2() {
        return MAPPER;
    }

    /** A serializable object as Base64 text of its Java serialization. */
    public static String serializeToBase64(Object value) {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The object of Base64 text made by serializeToBase64. */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        try {
            return json == null ? null
                    : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
