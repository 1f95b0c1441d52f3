package kd.fi.gl.example;

import kd.bos.context.RequestContext;
import kd.fi.gl.service.ReciprocalInitEndInitService;
import kd.fi.gl.service.ReciprocalInitEndInitServiceImpl;

/**
 * The host's part of a start: sets the request's user (setting userId, default 1), calls the
 * service method named by the first argument with the JSON of the second, and prints the result.
 * The database is the setting db.url.
 */
public class ReciprocalInitHost {

    public static void main(String[] args) throws Exception {
        RequestContext.get().setUserId(System.getProperty("userId", "1"));
        ReciprocalInitEndInitService service = new ReciprocalInitEndInitServiceImpl();
        System.out.println(ReciprocalInitEndInitService.class.getMethod(args[0], String.class).invoke(service, args[1]));
    }
}
