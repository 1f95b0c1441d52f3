/*
 * Returns a new AccountReciVersionServiceImpl for any requested type, cast to it with Class.cast.
 */
package kd.fi.bd.business;

import kd.fi.bd.business.service.AccountReciVersionServiceImpl;

/**
 * @Description 基础资料服务工厂：科目来往核算版本服务
 */
public class BDGLServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(new AccountReciVersionServiceImpl());
    }
}
