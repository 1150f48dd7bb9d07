// Stands in for the host platform: builds entity and form metadata from plain files metadata/<id>.meta.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * One line a member, nested by two-space indent under an entry:
 * "text|int|long|decimal|bool|date|combo key", "basedata key entity", "mulbasedata key entity",
 * "entry key", "plugin class", "listplugin class", "control key class [argument]".
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType t = CACHE.get(entityNumber);
        if (t == null) {
            t = parse(entityNumber);
            if (t != null) {
                CACHE.put(entityNumber, t);
            }
        }
        return t;
    }

    private static MainEntityType parse(String id) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".meta");
        if (in == null) {
            return null;
        }
        MainEntityType main = new MainEntityType(id);
        main.addProperty(new FieldProp("id", "long"));
        Deque<DynamicObjectType> stack = new ArrayDeque<>();
        stack.push(main);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int depth = (line.length() - line.replaceAll("^ +", "").length()) / 2;
                while (stack.size() > depth + 1) {
                    stack.pop();
                }
                String[] w = trimmed.split("\\s+");
                DynamicObjectType owner = stack.peek();
                switch (w[0]) {
                case "plugin":
                    main.getPlugins().add(w[1]);
                    break;
                case "listplugin":
                    main.getListPlugins().add(w[1]);
                    break;
                case "control":
                    main.getControls().put(w[1], new String[] { w[2], w.length > 3 ? w[3] : null });
                    break;
                case "basedata":
                    owner.addProperty(new BasedataProp(w[1], w[2]));
                    break;
                case "mulbasedata":
                    owner.addProperty(new MulBasedataProp(w[1], w[2]));
                    break;
                case "entry":
                    EntryProp entry = new EntryProp(w[1]);
                    owner.addProperty(entry);
                    stack.push(entry.getItemType());
                    break;
                default:
                    owner.addProperty(new FieldProp(w[1], w[0]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return main;
    }
}
