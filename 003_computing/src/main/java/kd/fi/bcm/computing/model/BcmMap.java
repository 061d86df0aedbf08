/*
 * Exposes a HashMap-backed KMap to scripts under the name Map; the no-argument constructor starts
 * from an empty HashMap.
 */
package kd.fi.bcm.computing.model;

import java.util.HashMap;

import kd.bos.script.annotations.KSObject;
import kd.bos.script.jsengine.objects.KMap;

@KSObject(name = "Map")
public class BcmMap<K, V> extends KMap<K, V, HashMap<K, V>> {

    public BcmMap() {
        this(new HashMap<K, V>());
    }

    public BcmMap(HashMap<K, V> map) {
        super(map);
    }

}
