package kd.bos.ext.fi.thread;

/** Stand-in for the host platform: the kinds of task. */
public enum TaskType {
    GL_RECIPROCAL_INIT_END_INIT_SERVICE, GL_RECIPROCAL_UNACCCURRENT_UPDATE
}
