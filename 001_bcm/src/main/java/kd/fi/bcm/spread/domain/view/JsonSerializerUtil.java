package kd.fi.bcm.spread.domain.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.fi.bcm.spread.model.HeadObject;

/**
 * Writes a report (SpreadManager) as JSON and reads it back: every field of the object graph by
 * name, objects of an open type with their class ("@class"). Stored text may also come gzip
 * compressed and Base64 encoded behind a "base64" prefix.
 */
public class JsonSerializerUtil {

    private static final String BASE64_PREFIX = "base64";

    private static final ObjectMapper MAPPER = createMapper();

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager sm) {
        try {
            return MAPPER.writeValueAsString(sm);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SpreadManager toSpreadManager(String data) {
        try {
            return MAPPER.readValue(uncompress(data), SpreadManager.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of a "base64"-prefixed, gzip-compressed value; any other text as it is. */
    public static String uncompress(String data) {
        if (data == null || !data.startsWith(BASE64_PREFIX)) {
            return data;
        }
        byte[] zipped = Base64.getDecoder().decode(data.substring(BASE64_PREFIX.length()).trim());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Fields only, no getters or creators; HeadObject keeps its data in fields, not as map entries. */
    @JsonFormat(shape = JsonFormat.Shape.OBJECT)
    private abstract static class HeadObjectMixin {
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.configure(MapperFeature.INFER_CREATOR_FROM_CONSTRUCTOR_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL,
                JsonTypeInfo.As.PROPERTY);
        mapper.addMixIn(HeadObject.class, HeadObjectMixin.class);
        SimpleModule module = new SimpleModule();
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc,
                    BeanDeserializerBuilder builder) {
                if (beanDesc.getBeanClass().getName().startsWith("kd.fi.bcm.")) {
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
            this.constructor = constructorOf(beanDesc.getBeanClass());
        }

        private static Constructor<?> constructorOf(Class<?> cls) {
            try {
                Constructor<?> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                return c;
            } catch (NoSuchMethodException e) {
                try {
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
