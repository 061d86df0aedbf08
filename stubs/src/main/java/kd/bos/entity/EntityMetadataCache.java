// Stand-in for the host platform's entity metadata: the entity types are read from every
// schema/entities.txt on the class path. One line an entity or an entry:
//   entity[=table]: field:kind[=column] ref>entity[=column] ...
//   entity.entry[=table]: ...
//   entity.entry.subentry[=table]: ...
// Kinds: text, mtext, long, int, decimal, date, bool. A field's column is f<name> (f<name>id for a
// reference); the table is t_<entity> (t_<entity>_<entry> for an entry or sub-entry). A multi-reference
// field, name>>entity[=table], is a collection of rows (fpkid, its holder's id column, fbasedataid) whose
// fbasedataid refers to the entity; its table is t_<entity>_<name>. Every entity has id (fid);
// an entry has id (fentryid), seq (fseq) and its parent's fid; a sub-entry (an entry's entry) has id
// (fdetailid), seq (fseq) and its entry's fentryid. A line starting with white space
// carries on the line before; # starts a comment.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    public static final String SCHEMA = "schema/entities.txt";

    private static volatile Map<String, MainEntityType> types;

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = all().get(name.toLowerCase());
        if (t == null) {
            throw new KDBizException("The entity " + name + " is not in " + SCHEMA);
        }
        return t;
    }

    public static boolean exists(String name) {
        return all().containsKey(name.toLowerCase());
    }

    public static Collection<MainEntityType> getAll() {
        return all().values();
    }

    private static Map<String, MainEntityType> all() {
        if (types == null) {
            synchronized (EntityMetadataCache.class) {
                if (types == null) {
                    types = load();
                }
            }
        }
        return types;
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> map = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(SCHEMA);
            while (urls.hasMoreElements()) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    StringBuilder line = new StringBuilder();
                    String s;
                    while ((s = r.readLine()) != null) {
                        int hash = s.indexOf('#');
                        if (hash >= 0) {
                            s = s.substring(0, hash);
                        }
                        if (s.isBlank()) {
                            continue;
                        }
                        if (!Character.isWhitespace(s.charAt(0)) && line.length() > 0) {
                            parse(map, line.toString());
                            line.setLength(0);
                        }
                        line.append(' ').append(s.trim());
                    }
                    if (line.length() > 0) {
                        parse(map, line.toString());
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return map;
    }

    private static void parse(Map<String, MainEntityType> map, String line) {
        int colon = line.indexOf(':');
        String head = line.substring(0, colon).trim();
        String table = null;
        if (head.contains("=")) {
            table = head.substring(head.indexOf('=') + 1).trim();
            head = head.substring(0, head.indexOf('=')).trim();
        }
        head = head.toLowerCase();
        DynamicObjectType type;
        int dot = head.indexOf('.');
        if (dot < 0) {
            MainEntityType main = map.get(head);
            if (main == null) {
                main = new BasedataEntityType(head);
                main.setAlias("t_" + head);
                main.addProperty(new DynamicProperty("id", Kind.LONG, "fid", null));
                map.put(head, main);
            }
            type = main;
        } else {
            MainEntityType main = map.computeIfAbsent(head.substring(0, dot), n -> {
                MainEntityType m = new BasedataEntityType(n);
                m.setAlias("t_" + n);
                m.addProperty(new DynamicProperty("id", Kind.LONG, "fid", null));
                return m;
            });
            type = main;
            for (String entry : head.substring(dot + 1).split("\\.")) {
                DynamicProperty p = type.findProperty(entry);
                if (p == null) {
                    DynamicObjectType et = new DynamicObjectType(entry);
                    et.setAlias("t_" + main.getName() + "_" + entry);
                    et.setParent(type);
                    et.addProperty(new DynamicProperty("id", Kind.LONG, type == main ? "fentryid" : "fdetailid", null));
                    et.addProperty(new DynamicProperty("seq", Kind.INT, "fseq", null));
                    p = new DynamicProperty(entry, Kind.ENTRY, null, null);
                    p.setEntryType(et);
                    type.addProperty(p);
                }
                type = p.getEntryType();
            }
        }
        if (table != null) {
            type.setAlias(table);
        }
        for (String tok : line.substring(colon + 1).trim().split("\\s+")) {
            if (tok.isEmpty()) {
                continue;
            }
            String column = null;
            if (tok.contains("=")) {
                column = tok.substring(tok.indexOf('=') + 1);
                tok = tok.substring(0, tok.indexOf('='));
            }
            DynamicProperty prop;
            if (tok.contains(">>")) {
                String name = tok.substring(0, tok.indexOf('>'));
                DynamicObjectType mt = new DynamicObjectType(name);
                mt.setAlias(column == null ? "t_" + type.getName() + "_" + name : column);
                mt.setParent(type);
                mt.addProperty(new DynamicProperty("id", Kind.LONG, "fpkid", null));
                mt.addProperty(new DynamicProperty("fbasedataid", Kind.REF, "fbasedataid", tok.substring(tok.indexOf(">>") + 2).toLowerCase()));
                prop = new DynamicProperty(name, Kind.ENTRY, null, null);
                prop.setEntryType(mt);
            } else if (tok.contains(">")) {
                String name = tok.substring(0, tok.indexOf('>'));
                prop = new kd.bos.entity.property.BasedataProp(name, column == null ? "f" + name + "id" : column,
                        tok.substring(tok.indexOf('>') + 1).toLowerCase());
            } else {
                String name = tok.contains(":") ? tok.substring(0, tok.indexOf(':')) : tok;
                Kind kind = tok.contains(":") ? Kind.valueOf(tok.substring(tok.indexOf(':') + 1).toUpperCase()) : Kind.TEXT;
                prop = new DynamicProperty(name, kind, column == null ? "f" + name : column, null);
            }
            if (type.findProperty(prop.getName()) == null) {
                type.addProperty(prop);
            }
        }
    }
}
