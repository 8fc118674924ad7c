package com.mobie.lib_tool.bean;

/**
 * An answer to a command: {"cmd":C,"response":{…}}.
 */
public class CmdResponseInfo {
    private String cmd;
    private Object response;

    public CmdResponseInfo(String cmd, Object response) {
        this.cmd = cmd;
        this.response = response;
    }
}
