/*
 * Turns a SpreadManager object graph into JSON text and back through one ObjectMapper that
 * createMapper builds once. The mapper reads and writes fields only. It tags values of non-final
 * declared types with their class, and gives each non-enum kd.fi.bcm object a running integer id,
 * so shared and cyclic references are written once. HeadObject and maps keyed by program objects
 * get their own serializer and deserializer pairs, and FieldInstantiator creates program objects
 * that have no Jackson-visible creator. toSpreadManager sends its input through uncompress first,
 * so plain JSON and prefixed Base64 gzip text are both accepted.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.ObjectIdInfo;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.MapType;

import kd.fi.bcm.spread.model.HeadObject;

/**
 * Writes a report (SpreadManager) as JSON and reads it back: every field of the object graph by
 * name, objects of an open type with their class ("@class"), each of the program's objects once
 * with an id ("@id") that later references to it give. A class read back must be one of the
 * program's (kd.fi.bcm) or of java.lang, java.math or java.util. Stored text may also come gzip
 * compressed and Base64 encoded behind a "base64" prefix.
 */
public class JsonSerializerUtil {

    /**
     * Compared with startsWith in uncompress; everything after it is taken as the Base64 body.
     */
    private static final String BASE64_PREFIX = "base64";

    /**
     * Built once when the class loads and shared by toJson and toSpreadManager; a configured
     * ObjectMapper can be used from several threads, so it should not be reconfigured after this
     * point.
     */
    private static final ObjectMapper MAPPER = createMapper();

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager sm) {
        try {
            return MAPPER.writeValueAsString(sm);
        } catch (IOException e) {
            // Jackson's checked IOException is rethrown unchecked, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }

    public static SpreadManager toSpreadManager(String data) {
        try {
            // uncompress runs first, so a compressed value and plain JSON text are parsed the same
            // way.
            return MAPPER.readValue(uncompress(data), SpreadManager.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of a "base64"-prefixed, gzip-compressed value; any other text as it is. */
    public static String uncompress(String data) {
        // Text without the prefix, including null and the empty string, comes back unchanged; the
        // prefix check is case-sensitive.
        if (data == null || !data.startsWith(BASE64_PREFIX)) {
            return data;
        }
        // trim removes surrounding whitespace, which the basic decoder would reject; a body that
        // is not valid Base64 makes decode throw IllegalArgumentException, and nothing here
        // catches it.
        byte[] zipped = Base64.getDecoder().decode(data.substring(BASE64_PREFIX.length()).trim());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Copies in 8192-byte chunks until read reports the end of the stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The decompressed bytes are always decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A header object is written as its members by dimension (it keeps them outside its map entries). */
    private static final class HeadObjectSerializer extends StdSerializer<HeadObject> {

        private static final long serialVersionUID = 1L;

        HeadObjectSerializer() {
            super(HeadObject.class);
        }

        @Override
        public void serialize(HeadObject value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Hands a LinkedHashMap copy of the member map to the provider's default serializer,
            // so the members are written keyed by dimension, in the map's iteration order.
            provider.defaultSerializeValue(new LinkedHashMap<>(value.getAllMemberMap()), gen);
        }

        @Override
        public void serializeWithType(HeadObject value, JsonGenerator gen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            // typeSer is ignored, so no class property is written for a header;
            // HeadObjectDeserializer also ignores type information, and the two must stay in step.
            serialize(value, gen, provider);
        }
    }

    /** Whether map keys of the type are the program's objects, which a JSON object cannot key by. */
    private static boolean isObjectKey(JavaType keyType) {
        // Example: a key type that is a kd.fi.bcm class gives true, while String keys or a program
        // enum give false and keep Jackson's normal JSON-object form.
        return keyType.getRawClass().getName().startsWith("kd.fi.bcm.") && !keyType.isEnumType();
    }

    /** A map keyed by the program's objects is written as a list of [key, value] pairs. */
    private static final class EntryListSerializer extends StdSerializer<Map<?, ?>> {

        private static final long serialVersionUID = 1L;

        EntryListSerializer(JavaType type) {
            super(type);
        }

        @Override
        public void serialize(Map<?, ?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Each entry becomes a nested two-element array; keys and values both go through the
            // provider, so they follow the same typing and object-id rules as other fields.
            gen.writeStartArray();
            for (Map.Entry<?, ?> e : value.entrySet()) {
                gen.writeStartArray();
                provider.defaultSerializeValue(e.getKey(), gen);
                provider.defaultSerializeValue(e.getValue(), gen);
                gen.writeEndArray();
            }
            gen.writeEndArray();
        }

        @Override
        public void serializeWithType(Map<?, ?> value, JsonGenerator gen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            // Type information is ignored, matching EntryListDeserializer, so the pair list
            // carries no class wrapper.
            serialize(value, gen, provider);
        }
    }

    /** Reads a map written by EntryListSerializer into a new map of the field's kind. */
    private static final class EntryListDeserializer extends StdDeserializer<Map<Object, Object>> {

        private static final long serialVersionUID = 1L;

        /**
         * Kept to choose the concrete map class, and the key and content types that each pair is
         * read as.
         */
        private final JavaType mapType;

        EntryListDeserializer(JavaType mapType) {
            super(mapType);
            this.mapType = mapType;
        }

        @Override
        public Map<Object, Object> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // An interface or abstract declared type, such as Map, is read into a LinkedHashMap; a
            // concrete class is created through its no-argument constructor.
            Map<Object, Object> map = mapType.getRawClass().isInterface() || java.lang.reflect.Modifier.isAbstract(
                    mapType.getRawClass().getModifiers()) ? new LinkedHashMap<>() : newMap();
            // Reading must start on the outer array; any other token, such as a JSON object,
            // fails.
            if (p.currentToken() != JsonToken.START_ARRAY) {
                throw new IOException("a list of [key, value] pairs expected for " + mapType);
            }
            // Token walk for [[k1,v1],[k2,v2]]: the loop sees the inner START_ARRAY and nextToken
            // moves onto k1; readValue leaves the parser on k1's last token, so nextToken moves to
            // v1 and then to the inner END_ARRAY. The loop's nextToken then reaches the next pair
            // or the outer END_ARRAY, which ends it.
            while (p.nextToken() == JsonToken.START_ARRAY) {
                p.nextToken();
                Object key = ctxt.readValue(p, mapType.getKeyType());
                p.nextToken();
                Object value = ctxt.readValue(p, mapType.getContentType());
                p.nextToken();
                // A repeated key replaces the earlier value, as Map.put does.
                map.put(key, value);
            }
            return map;
        }

        @SuppressWarnings("unchecked")
        private Map<Object, Object> newMap() throws IOException {
            try {
                // A class whose no-argument constructor is missing or not accessible fails here as
                // IOException.
                return (Map<Object, Object>) mapType.getRawClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
                throws IOException {
            return deserialize(p, ctxt);
        }
    }

    /** Reads a header object back from its members by dimension. */
    private static final class HeadObjectDeserializer extends StdDeserializer<HeadObject> {

        private static final long serialVersionUID = 1L;

        HeadObjectDeserializer() {
            super(HeadObject.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public HeadObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole value is read untyped, so a JSON object becomes a map from dimension key
            // to member value; when members is null, an empty header is returned.
            Map<String, Object> members = (Map<String, Object>) ctxt.readValue(p, Object.class);
            HeadObject head = new HeadObject();
            if (members != null) {
                // Each member value is cast to a map; a member in any other shape throws
                // ClassCastException.
                members.forEach((dim, member) -> head.addMember(dim, (Map<String, Object>) member));
            }
            return head;
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
                throws IOException {
            return deserialize(p, ctxt);
        }
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Together with the next line, only fields of any visibility are read and written;
        // getters, setters and is-getters are ignored, so computed properties never reach the
        // JSON.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Stops Jackson from picking a @ConstructorProperties constructor as the creator, leaving
        // creation to FieldInstantiator.
        mapper.configure(MapperFeature.INFER_CREATOR_FROM_CONSTRUCTOR_PROPERTIES, false);
        // Properties in the text that the class lacks are skipped instead of failing the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Objects with no serializable fields are written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // NON_FINAL adds an @class property to each value whose declared type is not final; when
        // reading, the validator accepts only subtypes whose class names start with these
        // prefixes, so any other class named in @class fails.
        mapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("kd.fi.bcm.")
                .allowIfSubType("java.lang.").allowIfSubType("java.math.").allowIfSubType("java.util.").build(),
                ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            private static final long serialVersionUID = 1L;

            @Override
            public ObjectIdInfo findObjectIdInfo(Annotated ann) {
                // Every non-enum kd.fi.bcm class gets an integer id under @id, counted from 1;
                // later references to the same object write only that number, and every other
                // class keeps its own annotations.
                if (ann instanceof AnnotatedClass && ann.getRawType().getName().startsWith("kd.fi.bcm.")
                        && !ann.getRawType().isEnum()) {
                    return new ObjectIdInfo(PropertyName.construct("@id"), null,
                            ObjectIdGenerators.IntSequenceGenerator.class, null);
                }
                return super.findObjectIdInfo(ann);
            }
        });
        SimpleModule module = new SimpleModule();
        // HeadObject is handled only by its own pair of classes, and updateBuilder below leaves it
        // out for the same reason.
        module.addSerializer(HeadObject.class, new HeadObjectSerializer());
        module.addDeserializer(HeadObject.class, new HeadObjectDeserializer());
        module.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifyMapSerializer(SerializationConfig config, MapType valueType,
                    BeanDescription beanDesc, JsonSerializer<?> serializer) {
                // Both modifiers use the same isObjectKey test, so a map is read back in the same
                // form it was written.
                return isObjectKey(valueType.getKeyType()) ? new EntryListSerializer(valueType) : serializer;
            }
        });
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyMapDeserializer(DeserializationConfig config, MapType type,
                    BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                return isObjectKey(type.getKeyType()) ? new EntryListDeserializer(type) : deserializer;
            }


            @Override
            public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc,
                    BeanDeserializerBuilder builder) {
                // Every other kd.fi.bcm bean gets FieldInstantiator; HeadObject is skipped because
                // its own deserializer builds it.
                if (beanDesc.getBeanClass().getName().startsWith("kd.fi.bcm.") && beanDesc.getBeanClass() != HeadObject.class) {
                    builder.setValueInstantiator(new FieldInstantiator(config, beanDesc));
                }
                return builder;
            }
        });
        mapper.registerModule(module);
        return mapper;
    }

    /**
     * Makes the program's objects the way Java serialization does: through the class's no-argument
     * constructor when it has one, else without running any of its constructors; the fields are
     * then filled from the text.
     */
    private static final class FieldInstantiator extends StdValueInstantiator {

        private static final long serialVersionUID = 1L;

        private final transient Constructor<?> constructor;

        FieldInstantiator(DeserializationConfig config, BeanDescription beanDesc) {
            super(config, beanDesc.getType());
            // The constructor is looked up once per bean type, when its deserializer is built, not
            // once per object.
            this.constructor = constructorOf(beanDesc.getBeanClass());
        }

        private static Constructor<?> constructorOf(Class<?> cls) {
            try {
                // setAccessible lets even a private no-argument constructor be used.
                Constructor<?> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                return c;
            } catch (NoSuchMethodException e) {
                try {
                    // Without a no-argument constructor, the serialization factory yields a
                    // constructor that allocates the class but runs only Object's constructor.
                    // Field initialisers therefore do not run, and fields keep their default
                    // values until Jackson fills them from the text.
                    Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory()
                            .newConstructorForSerialization(cls, Object.class.getDeclaredConstructor());
                    c.setAccessible(true);
                    return c;
                } catch (NoSuchMethodException e2) {
                    throw new IllegalStateException(e2);
                }
            }
        }

        @Override
        public boolean canCreateUsingDefault() {
            // Reporting true makes Jackson call createUsingDefault and then set the fields one by
            // one from the text.
            return true;
        }

        @Override
        public boolean canInstantiate() {
            return true;
        }

        @Override
        public Object createUsingDefault(DeserializationContext ctxt) throws IOException {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot make " + constructor.getDeclaringClass().getName(), e);
            }
        }
    }
}
