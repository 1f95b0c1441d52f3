/*
 * Returns a new ReciprocalServiceImpl for any requested type, cast to it with Class.cast.
 */
package kd.fi.gl.business;

import kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl;

/**
 * @Description 总账服务工厂：往来服务
 */
public class GLServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(new ReciprocalServiceImpl());
    }
}
