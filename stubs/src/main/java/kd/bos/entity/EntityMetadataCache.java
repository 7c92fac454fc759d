// Stands in for the host platform's metadata cache. Entity metadata is read from the classpath files
// platform-entities.txt (the platform's entities) and ict-entities.txt (the module's), in this format:
//   entity <name> <table> [basedata]                      starts an entity ("basedata": a BasedataEntityType)
//     <property> [<column>] [long|int|string|bool|date|decimal] [-> <entity>|-]
//                                                         column defaults to "f" + property, type to string;
//                                                         "->" makes a reference (its column holds the target's id;
//                                                         "-" = a reference to no entity, only its id is usable)
//     entry <name> <child table> <parent-id column>       starts an entry collection; the lines after it that
//       <property> ...                                    are indented deeper belong to the entry
//   "#" starts a comment; "id" is the primary key.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;

public class EntityMetadataCache {
    private static final String[] FILES = {"platform-entities.txt", "ict-entities.txt"};
    private static final List<String> TYPES = Arrays.asList("long", "int", "string", "bool", "date", "decimal");
    private static Map<String, MainEntityType> types;

    /** The cached type of the entity; throws when the entity is unknown. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = registry().get(name);
        if (t == null) {
            throw new IllegalArgumentException("entity metadata not found: " + name);
        }
        return t;
    }

    /** True when metadata for the entity exists. */
    public static boolean exists(String name) {
        return registry().containsKey(name);
    }

    private static synchronized Map<String, MainEntityType> registry() {
        if (types == null) {
            Map<String, MainEntityType> m = new HashMap<>();
            for (String file : FILES) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        EntityMetadataCache.class.getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8))) {
                    parse(r, m);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read entity metadata: " + e.getMessage(), e);
                }
            }
            types = m;
        }
        return types;
    }

    private static void parse(BufferedReader r, Map<String, MainEntityType> m) throws IOException {
        MainEntityType entity = null;
        EntryProp entry = null;
        int entryIndent = 0;
        String line;
        while ((line = r.readLine()) != null) {
            String text = line.replaceAll("#.*", "");
            if (text.trim().isEmpty()) {
                continue;
            }
            int indent = text.length() - text.replaceAll("^\\s+", "").length();
            String[] t = text.trim().split("\\s+");
            if ("entity".equals(t[0])) {
                entity = t.length > 3 ? new BasedataEntityType(t[1], t[2]) : new MainEntityType(t[1], t[2]);
                m.put(t[1], entity);
                entry = null;
            } else if ("entry".equals(t[0])) {
                entry = new EntryProp();
                entry.setName(t[1]);
                entry.setAlias(t[3]);
                entry.setItemType(new DynamicObjectType(t[1], t[2]));
                entity.addProperty(entry);
                entryIndent = indent;
            } else {
                if (entry != null && indent <= entryIndent) {
                    entry = null;
                }
                (entry != null ? entry.getItemType() : entity).addProperty(property(t));
            }
        }
    }

    private static DynamicProperty property(String[] t) {
        int i = 1;
        String column = "f" + t[0];
        String type = "string";
        if (i < t.length && !TYPES.contains(t[i]) && !"->".equals(t[i])) {
            column = t[i++];
        }
        if (i < t.length && TYPES.contains(t[i])) {
            type = t[i++];
        }
        DynamicProperty p;
        if (i < t.length) {   // "-> <entity>|-"
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId("-".equals(t[i + 1]) ? null : t[i + 1]);
            p = ref;
        } else {
            p = "long".equals(type) ? new LongProp() : new DynamicProperty();
            p.setDataType(type);
        }
        p.setName(t[0]);
        p.setAlias(column);
        return p;
    }
}
