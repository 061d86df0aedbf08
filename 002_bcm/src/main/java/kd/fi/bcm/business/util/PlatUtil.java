/*
 * Helpers around the current operation context and database transactions: run a consumer in a new
 * or joined transaction, marking rollback on any throwable before rethrowing it, or run a consumer
 * while discarding its exceptions.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PlatUtil {


    /**
     * 获取当前操作方法
     */
    public static String getOpMethod() {

        return OperationContext.get().getOpMethod();
    }


    public static void executeWithTX(Consumer<TXHandle> consumer) {
        // Always opens a separate transaction; on failure it is marked for rollback before
        // try-with-resources closes it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                consumer.accept(txHandle);
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    public static void executeWithTXNew(Consumer<TXHandle> consumer) {
        // Joins the caller's transaction or starts one if none is active.
        try (TXHandle txHandle = TX.required()) {
            try {
                consumer.accept(txHandle);
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }


    public static void executeIgoredExc(Consumer<Throwable> consumer) {
        try {
            // The consumer receives null; Exceptions are dropped, but Errors still propagate.
            consumer.accept(null);
        } catch (Exception e) {

        }

    }

}
