// Stand-in for the host platform's OLAP server: the cubes in memory, one per model (catalog),
// made when first used and filled from the start's data file.
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class OlapServer {

    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    private OlapServer() {
    }

    /** The cube of a catalog, made empty when first used. */
    public static Cube cube(String catalog) {
        return CUBES.computeIfAbsent(catalog, Cube::new);
    }

    public static void reset() {
        CUBES.clear();
    }

    /**
     * Fills cubes from the data file's "cubes" part: by catalog either a list of cells or
     * {"dimensions": {"Entity": "E", ...} (number to short number, in order),
     *  "aggregation": {"Account": {"A": {"A1": 1, "A2": -1}}} (dynamic parents: child to factor),
     *  "readonly": "[__Measures__.FLOCK] == 1", "cells": [...]}.
     * A cell is {"Entity": "E1", "Account": "A1", ..., "measure": "FMONEY", "value": 100}
     * (measure FMONEY when not given).
     */
    @SuppressWarnings("unchecked")
    public static void load(Map<String, ?> cubes) {
        if (cubes == null) {
            return;
        }
        for (Map.Entry<String, ?> e : cubes.entrySet()) {
            Cube cube = cube(e.getKey());
            List<?> cells;
            if (e.getValue() instanceof Map) {
                Map<String, ?> def = (Map<String, ?>) e.getValue();
                Map<String, ?> dims = (Map<String, ?>) def.get("dimensions");
                if (dims != null) {
                    dims.forEach((d, s) -> cube.addDimension(d, s == null ? "" : s.toString()));
                }
                Map<String, ?> agg = (Map<String, ?>) def.get("aggregation");
                if (agg != null) {
                    agg.forEach((dim, parents) -> ((Map<String, ?>) parents).forEach((parent, children) -> {
                        Map<String, BigDecimal> c = new LinkedHashMap<>();
                        ((Map<String, ?>) children).forEach((child, f) -> c.put(child, new BigDecimal(f.toString())));
                        cube.setChildren(dim, parent, c);
                    }));
                }
                if (def.get("readonly") != null) {
                    cube.setReadonlyExpression(def.get("readonly").toString());
                }
                cells = (List<?>) def.get("cells");
            } else {
                cells = (List<?>) e.getValue();
            }
            if (cells == null) {
                continue;
            }
            for (Object o : cells) {
                Map<String, ?> row = (Map<String, ?>) o;
                Map<String, String> point = new LinkedHashMap<>();
                row.forEach((k, v) -> {
                    if (!"measure".equals(k) && !"value".equals(k)) {
                        point.put(k, v == null ? null : v.toString());
                    }
                });
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(row.get("measure") == null ? "FMONEY" : row.get("measure").toString(), row.get("value"));
                cube.write(point, values);
            }
        }
    }

    /** Every cube's cells as text to value. */
    public static Map<String, Map<String, Object>> snapshot() {
        Map<String, Map<String, Object>> s = new TreeMap<>();
        CUBES.forEach((name, cube) -> s.put(name, cube.snapshot()));
        return s;
    }

    /** The cells a run added (+) and removed (-) between two snapshots; a changed cell shows as both. */
    public static List<String> changes(Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> after) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> c : after.entrySet()) {
            Map<String, Object> old = before.getOrDefault(c.getKey(), new LinkedHashMap<>());
            old.forEach((cell, v) -> {
                if (!Objects.equals(v, c.getValue().get(cell))) {
                    lines.add("- cube " + c.getKey() + " " + cell + "=" + v);
                }
            });
            c.getValue().forEach((cell, v) -> {
                if (!Objects.equals(v, old.get(cell))) {
                    lines.add("+ cube " + c.getKey() + " " + cell + "=" + v);
                }
            });
        }
        return lines;
    }
}
