/*
 * Maps a list of requested permission states to the handler that matches members in that combined
 * state. Keys are the permission values joined with "#". Three single states and two pairs are
 * registered, each with one shared handler instance.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.PermEnum;

public class PermHandlerStrategy {
    private static final Map<String, IPermHandler> permMap = new ImmutableMap.Builder<String, IPermHandler>()
            .put(String.valueOf(PermEnum.NOPERM.getValue()), new NoPermHandler())
            .put(String.valueOf(PermEnum.READONLY.getValue()), new ReadPermHandler())
            .put(String.valueOf(PermEnum.READWRITE.getValue()), new WritePermHandler())
            .put(Lists.newArrayList(PermEnum.NOPERM, PermEnum.READONLY).stream().map(t -> String.valueOf(t.getValue())).collect(Collectors.joining("#")), new NoAndReadPermHandler())
            .put(Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE).stream().map(t -> String.valueOf(t.getValue())).collect(Collectors.joining("#")), new ReadAndWritePermHandler())
            .build();
    /**
     * Sorts the states by value, highest first, before joining, so a pair key matches only if its
     * registered order is also descending by value. An empty list gives an empty key, and a
     * duplicate or unregistered combination also finds nothing; both cases throw KDBizException.
     */
    public static IPermHandler getStrategy(List<PermEnum> permEnum) {
        String key = permEnum.stream().sorted(new Comparator<PermEnum>() {
            @Override
            public int compare(PermEnum o1, PermEnum o2) {
                return o2.getValue() - o1.getValue();
            }
        }).map(t -> String.valueOf(t.getValue())).collect(Collectors.joining("#"));
        IPermHandler iPermHandler = permMap.get(key);
        if (Objects.isNull(iPermHandler)) {
            throw new KDBizException(ResManager.loadKDString("不支持的权限类型。", "PermHandlerStrategy_1", "fi-bcm-business", new Object[0]));
        }
        return iPermHandler;
    }
}
