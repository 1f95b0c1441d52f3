/*
 * Three operations, each taking a JSON string and replying with a string.
 */
package kd.fi.gl.service;

/**
 * @Description 来往科目初始化结束初始化服务
 */
public interface ReciprocalInitEndInitService {

    String getAcctCurrentData(String jsonData);

    String initCurrentBalance(String jsonData);

    String unInitCurrentBalance(String jsonData);
}
