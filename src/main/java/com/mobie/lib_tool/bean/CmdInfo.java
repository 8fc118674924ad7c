package com.mobie.lib_tool.bean;

/**
 * A command message: {"cmd":C,"request":{…}} from the desktop, {"cmd":C,"response":{…}} from the phone.
 */
public class CmdInfo {
    public static final String KEY_CMD = "cmd";
    public static final String KEY_REQUEST = "request";
    public static final String KEY_RESPONSE = "response";

    private String cmd;
    private Object request;
    private Object response;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
