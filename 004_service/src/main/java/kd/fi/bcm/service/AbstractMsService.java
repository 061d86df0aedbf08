/*
 * Base for the microservices that run a request as a given user and check that user's rights on a
 * model. validModelPerm checks whichever user id the request context holds, so calling
 * resetCurrentUser first makes it check that user.
 */
package kd.fi.bcm.service;

import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * 微服务基类：切换请求用户、校验体系权限
 */
public abstract class AbstractMsService {

    /**
     * 以申请人身份执行本次请求
     */
    protected void resetCurrentUser(Long userId) {
        RequestContext ctx = RequestContext.get();
        ctx.setUserId(String.valueOf(userId));
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[] {new QFilter("id", QCP.equals, userId)});
        // An id with no bos_user row still becomes the current user, with an empty name.
        ctx.setUserName(user == null ? "" : user.getString("name"));
    }

    /**
     * 当前用户能否操作该体系：体系不存在或用户不是体系管理员时返回提示
     */
    protected Optional<String> validModelPerm(String modelNum) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] {new QFilter("number", QCP.equals, modelNum)});
        if (model == null) {
            // The localized message has %s filled with the model number that was asked for.
            return Optional.of(String.format(ResManager.loadKDString("体系%s不存在。", "AbstractMsService_0", "fi-bcm-service", new Object[0]), modelNum));
        }
        // The model is passed on by its id as text, not by the number the caller gave.
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), model.getString("id"))) {
            return Optional.of(String.format(ResManager.loadKDString("当前用户没有体系%s的权限。", "AbstractMsService_1", "fi-bcm-service", new Object[0]), modelNum));
        }
        // An empty result means the user may operate on the model.
        return Optional.empty();
    }
}
