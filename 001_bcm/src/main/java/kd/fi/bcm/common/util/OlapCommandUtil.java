/*
 * Adjusts OLAP command objects through reflection. It adds a fixed source measure to save and
 * computing commands, sets or clears a lock-based readonly expression on metadata commands, and in
 * dev mode checks that a source measure was set. Whether a model has a measure is asked of
 * OlapServiceHelper, which the static block looks up by name. The class therefore fails to
 * initialise if OlapServiceHelper or its checkMeasure(String, String) method cannot be found.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class OlapCommandUtil{
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,OlapCommandUtil.class);

    private static final Method checkMeasure;
    private static final Class<?> olapServiceHelper;
    public static final String UNCHECKSOURCE = "unchecksource";
    static {
        try {
            olapServiceHelper = (Class<?>) Class.forName("kd.fi.bcm.business.serviceHelper.OlapServiceHelper");

            checkMeasure = olapServiceHelper.getMethod("checkMeasure", String.class, String.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public static void addSourceMeasure(String modelNum, CommandInfo cmd ,OlapSourceEnum type) {
        addSourceMeasure(modelNum,cmd,type.getType());
    }
    /**
     * Does nothing unless the model has the source measure. A save command with exactly one
     * measure other than the money field is left alone, as is a computing command whose main
     * measure is not money. Otherwise addFixedMeasure receives the source field and the type, and
     * any error is only logged.
     */
    public static void addSourceMeasure(String modelNum, CommandInfo info,Integer type) {
        if(checkMeasure(modelNum, FacTabFieldDefEnum.FIELD_SOURCE.getField())){
            //仅在涉及金额度量时添加溯源固定度量
            try {
                if (info instanceof SaveCommandInfo) {
                    List<String> measures = ((SaveCommandInfo) info).getMeasures();
                    if (measures.size() == 1 && !FacTabFieldDefEnum.FIELD_MONEY.getField().equals(measures.get(0))) {
                        return;
                    }
                }
                if (info instanceof ComputingCommandInfo
                        && !FacTabFieldDefEnum.FIELD_MONEY.getField().equals(((ComputingCommandInfo) info).getMainMeaName())) {
                    return;
                }

                Method method = info.getClass().getMethod("addFixedMeasure", String.class, Object.class);
                method.invoke(info, FacTabFieldDefEnum.FIELD_SOURCE.getField(),type);
            } catch (Throwable e) {
                logger.error("addFixedMeasure fail."+ThrowableHelper.toString(e));
            }
        }

    }

    /**
     * Failures are only logged, so a command without setReadonlyExpression is left unchanged.
     * Passing false sets an empty expression.
     */
    public static void setReadonlyExpression(MetadataCommandInfo cmd, boolean readonly) {
        try {
            Method method = cmd.getClass().getMethod("setReadonlyExpression", String.class);
            method.invoke(cmd, readonly ? "[__Measures__.FLock] == 1" : "");
        } catch (Throwable e) {
            logger.error("setReadonlyExpression fail."+ThrowableHelper.toString(e));
        }
    }

    /**
     * The Class object is passed as target, which Method.invoke ignores for a static method. Any
     * failure returns false.
     */
    public static boolean checkMeasure(String modelNum,String measure) {
        try {
            return (boolean)checkMeasure.invoke(olapServiceHelper,modelNum,measure);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Skipped when ThreadCache holds an UNCHECKSOURCE entry. Otherwise it acts only for models
     * with the source measure and only when the system property bcm.dev is "true". An empty fixed
     * measure list raises KDBizException, which the catch wraps in RuntimeException along with any
     * reflection error.
     */
    public static void checkIsSetSource(String modelNum, CommandInfo info) {
        if(ThreadCache.get(UNCHECKSOURCE) != null) return;
        if(checkMeasure(modelNum, FacTabFieldDefEnum.FIELD_SOURCE.getField())){
            try {
                if("true".equals(System.getProperty("bcm.dev"))){
                    Method getFixedMeasures = info.getClass().getMethod("getFixedMeasures");
                    List<?> invoke = (List<?>) getFixedMeasures.invoke(info);
                    if(invoke.size() == 0){
                        throw new KDBizException(ResManager.loadKDString("此操作没有设置多维溯源。", "OlapCommandUtil_1",
                                "fi-bcm-common", new Object[0]));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

}
